/*
 * Shows a multi-page manual for one flow state: a pager of the screen's images with previous and
 * next arrows, a per-page subline, and choice buttons that appear only on the last page. Device,
 * screen and state arrive as serialized fragment arguments and are read back in onCreate.
 * onActivityCreated binds the views, sizes the pager and builds one button per choice; clicking a
 * button posts the target State on the shared bus. onResume registers with the bus and returns to
 * the first page, and onPause unregisters again.
 */
package de.solvera.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.solvera.R;
import de.solvera.adapter.ImagePagerAdapter;
import de.solvera.flow.State;
import de.solvera.model.Device;
import de.solvera.model.Screen;
import de.obvovan.lib.backend.util.BusProvider;
import de.solvera.util.Util;
import de.solvera.widget.ArrowButton;
import de.solvera.widget.PageIndicatorView;

import java.util.Map;

public class ManualFragment extends Fragment implements ViewPager.OnPageChangeListener {

    private Device device;
    private Screen screen;
    private State state;

    private TextView headlineView;
    private TextView sublineView;
    private ViewPager viewPager;
    private ImageView nextButton;
    private ImageView prevButton;
    private ViewGroup buttonBar;
    private PageIndicatorView pageIndicatorView;


    /**
     * State serializes its choices recursively through writeObject, so the arguments carry every
     * state reachable from this one.
     */
    public static ManualFragment newInstance(Device _device, Screen _screen, State _state) {
        final ManualFragment simpleFragment = new ManualFragment();
        final Bundle b = new Bundle();
        b.putSerializable("device", _device);
        b.putSerializable("screen", _screen);
        b.putSerializable("state", _state);
        simpleFragment.setArguments(b);
        return simpleFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These keys must match the ones written in newInstance.
        device = (Device) getArguments().getSerializable("device");
        screen = (Screen) getArguments().getSerializable("screen");
        state = (State) getArguments().getSerializable("state");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_manual, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up only when the layout exists; all code after this block uses these
        // fields.
        if (getView() != null) {
            headlineView = (TextView) getView().findViewById(R.id.manual_download_headline_tv);
            sublineView = (TextView) getView().findViewById(R.id.manual_download_subline_tv);
            nextButton = (ImageView) getView().findViewById(R.id.manual_download_device_pager_next_btn);
            prevButton = (ImageView) getView().findViewById(R.id.manual_download_device_pager_prev_btn);

            viewPager = (ViewPager) getView().findViewById(R.id.manual_download_device_pager_vp);
            buttonBar = (ViewGroup) getView().findViewById(R.id.button_bar);
            pageIndicatorView = (PageIndicatorView) getView().findViewById(R.id.manual_download_pager_indicator);

        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int current = viewPager.getCurrentItem();
                // With 3 pages on index 2, 2 + 1 < 3 fails, so the next arrow does nothing on the
                // last page.
                if (current + 1 < viewPager.getAdapter().getCount()) {
                    viewPager.setCurrentItem(current + 1);
                }
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int current = viewPager.getCurrentItem();
                // The move happens only when current is at least 1, so the previous arrow does
                // nothing on the first page.
                if (current - 1 > -1) {
                    viewPager.setCurrentItem(current - 1);
                }
            }
        });

        // The choice bar stays hidden until onPageSelected reaches the last page; the headline is
        // never shown here.
        buttonBar.setVisibility(View.GONE);
        headlineView.setVisibility(View.GONE);

        // Buttons follow the choice map's insertion order, which is the order the choices were
        // parsed; subscribers on the bus decide what to do with the posted State.
        for (final Map.Entry<String, State> entry : state.getChoices().entrySet()) {
            final ArrowButton button = (ArrowButton) getLayoutInflater(savedInstanceState).inflate(R.layout.fragment_green_button, buttonBar, false);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BusProvider.getBus().post(entry.getValue());
                }
            });
            button.setText(entry.getKey());
            buttonBar.addView(button);
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
        // The pager height is set to a 16:9 ratio of the display width, e.g. 1080 * 9 / 16 = 607
        // after integer division.
        params.height = (Util.getDisplayWidth(getActivity()) * 9) / 16;
        viewPager.setLayoutParams(params);
        viewPager.setAdapter(new ImagePagerAdapter(getActivity(), screen.getImages(), device));
        // The first image's subline is shown before any page is selected, so the screen needs at
        // least one image.
        sublineView.setText(Html.fromHtml(screen.getImages().get(0).getSubline()));
        pageIndicatorView.setViewPager(viewPager);
        // Page changes reach onPageSelected through the indicator, which is bound to the pager
        // just above.
        pageIndicatorView.setOnPageChangeListener(this);
        // The pager starts on page 0, where there is no previous page.
        prevButton.setImageResource(R.drawable.btn_arrow_left_inactive);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getBus().register(this);
        // Each time the fragment resumes, the manual returns to its first page. The pager reports
        // no selection when it is on that page already, as with a single page, so it is applied
        // here.
        viewPager.setCurrentItem(0);
        // Calling the selection handler directly also sets the arrows, choice bar and subline for
        // page 0.
        onPageSelected(0);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int _position) {
        // On a single-page manual position 0 is both last and first, so the choices show at once
        // and both arrows look inactive.
        if (_position == viewPager.getAdapter().getCount() - 1) {
            nextButton.setImageResource(R.drawable.btn_arrow_right_inactive);
            buttonBar.setVisibility(View.VISIBLE);
        } else {
            nextButton.setImageResource(R.drawable.device_next_selector);
            buttonBar.setVisibility(View.GONE);
        }

        if (_position == 0) {
            prevButton.setImageResource(R.drawable.btn_arrow_left_inactive);
        } else {
            prevButton.setImageResource(R.drawable.device_prev_selector);
        }

        // The subline follows the selected page, so the image list must have an entry for every
        // pager position.
        sublineView.setText(Html.fromHtml(screen.getImages().get(_position).getSubline()));
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getBus().unregister(this);
    }


}
