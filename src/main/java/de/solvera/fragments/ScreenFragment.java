/*
 * Shows one flow screen: headline, subline, a single image and one button per choice of the flow
 * state. Device and screen are passed as serialized arguments, but only the state id is passed;
 * getState looks the State up through DataService on first use and onPause clears it so it is
 * looked up again. The image is decoded from its local file when that exists, and otherwise
 * Util.fetchAndKeepImage is given the local path, a remote path and the image view. Choice buttons
 * post the target State on the shared bus, with which the fragment is registered between onResume
 * and onPause.
 */
package de.solvera.fragments;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.solvera.R;
import de.solvera.flow.State;
import de.solvera.model.DataService;
import de.solvera.model.Device;
import de.solvera.model.Image;
import de.solvera.model.Screen;
import de.obvovan.lib.backend.util.BusProvider;
import de.solvera.util.Prefs;
import de.solvera.util.Util;
import de.solvera.widget.ArrowButton;

import java.io.File;
import java.util.Map;

public class ScreenFragment extends Fragment {

    private Device mDevice;
    private Screen mScreen;
    private State mState;

    private TextView mHeadlineView;
    private TextView mSublineView;
    private ImageView mImageView;
    private LinearLayout mButtonBar;

    public static ScreenFragment newInstance(final Device _device,
                                             final Screen _screen, final int _stateId) {
        final ScreenFragment simpleFragment = new ScreenFragment();
        final Bundle b = new Bundle();
        b.putSerializable("device", _device);
        b.putSerializable("screen", _screen);
        // The id is boxed to an Integer here and cast back to Integer in getState.
        b.putSerializable("stateId", _stateId);
        simpleFragment.setArguments(b);
        return simpleFragment;
    }

    @Override
    public void onCreate(final Bundle _savedInstanceState) {
        super.onCreate(_savedInstanceState);
        mDevice = (Device) getArguments().getSerializable("device");
        // The state id is not read here; getState reads it from the arguments when the state is
        // first needed.
        mScreen = (Screen) getArguments().getSerializable("screen");
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater _inflater, @Nullable final ViewGroup _container,
                             @Nullable final Bundle _savedInstanceState) {
        return _inflater.inflate(R.layout.fragment_screen, _container, false);
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle _savedInstanceState) {
        super.onActivityCreated(_savedInstanceState);
        if (getView() != null) {
            mHeadlineView = (TextView) getView().findViewById(R.id.headline);
            mSublineView = (TextView) getView().findViewById(R.id.subline);
            mImageView = (ImageView) getView().findViewById(R.id.image);
            mButtonBar = (LinearLayout) getView().findViewById(R.id.button_bar);
        }
        // Empty or missing headline and subline leave whatever text the layout defines.
        if (!TextUtils.isEmpty(mScreen.getHeadline())) {
            mHeadlineView.setText(Html.fromHtml(mScreen.getHeadline()));
        }
        if (!TextUtils.isEmpty(mScreen.getSubline())) {
            mSublineView.setText(Html.fromHtml(mScreen.getSubline()));
        }
        // Only the first image is shown, and nothing is loaded when the list is null or empty.
        if ((mScreen.getImages() != null) && (mScreen.getImages().size() > 0)) {
            final Image image = mScreen.getImages().get(0);
            final String localImagePath = image.getImagePath(getActivity(), mDevice);
            final File imageFile = new File(localImagePath);
            if (imageFile.exists()) {
                mImageView.setImageBitmap(BitmapFactory.decodeFile(localImagePath));
            } else {
                // The remote path is the remote folder for the device's base image, a file
                // separator, and the image's file name.
                final String remoteImagePath = Prefs.getInstance()
                        .getRemoteImagesForDeviceFolder(getActivity().getApplicationContext(),
                                mDevice.getBaseImage())
                        + File.separator + image.getName();
                Util.fetchAndKeepImage(getActivity().getApplicationContext(), localImagePath,
                        remoteImagePath, mImageView);
            }
        }

        // getState is called instead of reading mState, because mState is null after a pause and
        // must be looked up again.
        for (final Map.Entry<String, State> entry : getState().getChoices().entrySet()) {
            final ArrowButton button = (ArrowButton) getLayoutInflater(_savedInstanceState).inflate(
                    R.layout.fragment_screen_button, mButtonBar, false);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    BusProvider.getBus().post(entry.getValue());
                }
            });
            button.setText(entry.getKey());
            mButtonBar.addView(button);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getBus().unregister(this);
        // Dropping the state makes the next getState call fetch it fresh from DataService.
        mState = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getBus().register(this);
    }

    public State getState() {
        // The state is resolved lazily by device id and the stateId argument, and the result is
        // kept until onPause clears it.
        if (mState == null) {
            mState = DataService.getInstance(null).getState(mDevice.getId(),
                    (Integer) getArguments().getSerializable("stateId"));
        }
        return mState;
    }
}
