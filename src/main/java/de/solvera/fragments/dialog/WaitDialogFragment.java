/*
 * Shows a timed waiting dialog for one step of a flow. It contains a headline and subline, a
 * swipeable gallery of images, a progress bar that fills over the screen's wait interval, and one
 * button per choice of the current state. A TimerHandler ticks every 50 ms and calls
 * incrementProgress, which advances the bar and the countdown text until the maximum is reached.
 * At that point it stops the handler, raises the state's visit count in FlowActivity and enables
 * every choice button. Tapping a button dismisses the dialog and posts the chosen next State on
 * the event bus, where the fragment itself is registered only between onResume and onPause.
 */
package de.solvera.fragments.dialog;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.solvera.R;
import de.solvera.activities.FlowActivity;
import de.solvera.adapter.TimedDialogAdapter;
import de.solvera.flow.State;
import de.solvera.model.Device;
import de.solvera.model.Image;
import de.solvera.model.Screen;
import de.obvovan.lib.backend.util.BusProvider;
import de.solvera.util.TrackingUtil;
import de.solvera.widget.ArrowButton;
import de.solvera.widget.PageIndicatorView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WaitDialogFragment extends DialogFragment
{
	/**
	 * Progress is counted in 50 ms ticks; these two constants convert the interval in seconds to
	 * ticks and elapsed ticks back to seconds.
	 */
	private static final int S_IN_MS = 1000;
	private static final int INCREMENT_STEPS_IN_MS = 50;

	private ProgressBar progressBarView;
	private TimerHandler timerHandler;
	private ViewPager viewPager;
	private PageIndicatorView pageIndicatorView;
	private Screen screen;
	private Device device;
	private State state;

	private LinearLayout buttonBar;
	private ImageView prevButton;
	private ImageView nextButton;


	private TextView waitSublineView;
	private ViewGroup pagerContainer;
	private TextView headlineView;
	private TextView sublineView;
	private View imageDivider;
	private State nextState = null;

	/**
	 * The device, screen and state are passed as Serializable arguments and read back in onCreate
	 * under the same keys.
	 */
	public static WaitDialogFragment newInstance(Device _device, Screen _screen, State _state)
	{
		WaitDialogFragment frag = new WaitDialogFragment();
		Bundle args = new Bundle();
		args.putSerializable("device", _device);
		args.putSerializable("screen", _screen);
		args.putSerializable("state", _state);
		frag.setArguments(args);

		return frag;
	}

	@Override
	public void onCreate(Bundle _savedInstanceState)
	{
		super.onCreate(_savedInstanceState);
		device = (Device) getArguments().getSerializable("device");
		screen = (Screen) getArguments().getSerializable("screen");
		state = (State) getArguments().getSerializable("state");
		setStyle(STYLE_NO_TITLE, R.style.Dialog);
		// A dialog the system restores is not shown through show(), so its timer starts here.
		if (timerHandler == null)
		{
			timerHandler = new TimerHandler(this);
			timerHandler.sendEmptyMessageAtTime(1, INCREMENT_STEPS_IN_MS);
		}
	}

	@Override
	public View onCreateView(LayoutInflater _inflater, @Nullable ViewGroup _container, @Nullable Bundle _savedInstanceState)
	{
		View v = _inflater.inflate(R.layout.fragment_dialog_wait, _container, false);

		headlineView = (TextView) v.findViewById(R.id.headline);
		sublineView = (TextView) v.findViewById(R.id.subline);

		waitSublineView = (TextView) v.findViewById(R.id.wait_subline);
		pagerContainer = (ViewGroup) v.findViewById(R.id.timed_dialog_pager_container);
		progressBarView = (ProgressBar) v.findViewById(R.id.progress_timer);

		viewPager = (ViewPager) v.findViewById(R.id.timed_dialog_pager_vp);
		nextButton = (ImageView) v.findViewById(R.id.timed_dialog_pager_next_btn);
		prevButton = (ImageView) v.findViewById(R.id.timed_dialog_pager_prev_btn);

		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Keeps the pager from moving past the last image; the previous button below does
				// the same at the first image.
				if (viewPager.getCurrentItem() + 1 < viewPager.getAdapter().getCount())
				{
					viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
				}
			}
		});
		prevButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (viewPager.getCurrentItem() - 1 > -1)
				{
					viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
				}
			}
		});

		pageIndicatorView = (PageIndicatorView) v.findViewById(R.id.timed_dialog_pager_indicator);

		imageDivider = v.findViewById(R.id.image_divider);
		buttonBar = (LinearLayout) v.findViewById(R.id.button_bar);
		// One button per entry of the state's choices map, labelled with its key, in the map's
		// iteration order.
		for (final Map.Entry<String, State> entry : state.getChoices().entrySet())
		{
			if (nextState == null) nextState = entry.getValue();

			ArrowButton btn = (ArrowButton) getLayoutInflater(_savedInstanceState).inflate(R.layout.fragment_green_button, buttonBar, false);
			btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View _v)
				{
					// Tracking is ended and dismissal requested before the chosen State is posted
					// on the bus.
					TrackingUtil.trackTimedActionEnd(getActivity(), screen.getTracking());
					dismiss();
					BusProvider.getBus().post(entry.getValue());
				}
			});
			btn.setText(entry.getKey());
			buttonBar.addView(btn);

			// The cast requires the host to be a FlowActivity, and the map must hold an entry for
			// this state's id because the value is unboxed to int. A count of 0 means the wait has
			// never run to the end, so the button stays disabled until incrementProgress enables
			// it; on a later visit it is enabled at once.
			int visitCount = ((FlowActivity) getActivity()).getVisitedNodes().get(state.getId());
			if (visitCount <= 0)
			{
				btn.setEnabled(false);
			}
			else
			{
				btn.setEnabled(true);
			}
		}

		return v;
	}

	@Override
	public void show(FragmentManager _manager, String _tag)
	{
		super.show(_manager, _tag);
		// The timer starts when the dialog is shown through this method, or in onCreate when it is
		// restored; the expired flag and the weak reference end it.
		timerHandler = new TimerHandler(this);
		timerHandler.sendEmptyMessageAtTime(1, INCREMENT_STEPS_IN_MS);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle _savedInstanceState)
	{
		super.onActivityCreated(_savedInstanceState);

		if (!TextUtils.isEmpty(screen.getHeadline()))
		{
			headlineView.setText(Html.fromHtml(screen.getHeadline()));
		}
		if (!TextUtils.isEmpty(screen.getSubline()))
		{
			sublineView.setText(Html.fromHtml(screen.getSubline()));
		}

		// For example, a wait interval of 10 s gives 10 * 1000 / 50 = 200 ticks, so the bar fills
		// after 200 calls to incrementProgress.
		progressBarView.setMax(screen.getWaitInterval() * S_IN_MS / INCREMENT_STEPS_IN_MS);

		List<String> imagePathList = new ArrayList<>();

		// Without images the whole pager area is hidden, though the adapter below is still set,
		// with an empty array.
		if (screen.getImages() != null && screen.getImages().size() > 0)
		{
			for (Image img : screen.getImages())
			{
				String pathName = img.getImagePath(getActivity(), device);
				imagePathList.add(pathName);
			}
		}
		else
		{
			pagerContainer.setVisibility(View.GONE);
		}

		/* resize image container to be the aspect ratio 16/9*/
		getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// Runs after the first layout pass, when the pager's width is known; a width of
				// 1080 px gives a height of (int)(1080 * 0.5625) = 607. The listener then removes
				// itself so later layouts don't repeat this.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
				params.height = (int) (viewPager.getMeasuredWidth() * (9f / 16f));

				// The removal method was renamed in API 16, so older versions need the deprecated
				// name.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
					getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				else
				{
					//noinspection deprecation
					getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});

		viewPager.setAdapter(new TimedDialogAdapter(getActivity(), imagePathList.toArray(new String[imagePathList.size()])));
		pageIndicatorView.setViewPager(viewPager);
		pageIndicatorView.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}

			@Override
			public void onPageSelected(int _position)
			{
				// The arrows switch to their inactive drawables on the first and last page; clicks
				// there are already ignored by the guards in onCreateView.
				if (_position == viewPager.getAdapter().getCount() - 1)
				{
					nextButton.setImageResource(R.drawable.btn_arrow_right_inactive);
				}
				else
				{
					nextButton.setImageResource(R.drawable.device_next_selector);
				}

				if (_position == 0)
				{
					prevButton.setImageResource(R.drawable.btn_arrow_left_inactive);
				}
				else
				{
					prevButton.setImageResource(R.drawable.device_prev_selector);
				}
			}
		});
		// The pager starts on page 0, so the back arrow is set inactive before any page change
		// arrives.
		prevButton.setImageResource(R.drawable.btn_arrow_left_inactive);
		// A single image needs no paging controls, so the arrows, the indicator and the divider
		// are all hidden.
		if (imagePathList.size() == 1)
		{
			prevButton.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
			pageIndicatorView.setVisibility(View.GONE);
			imageDivider.setVisibility(View.GONE);
		}

	}

	@Override
	public void onPause()
	{
		// Paired with the registration in onResume, so no bus events reach the dialog while it is
		// paused.
		BusProvider.getBus().unregister(this);
		super.onPause();
	}

	@Override
	public void onResume()
	{
		BusProvider.getBus().register(this);
		super.onResume();
		// Tracking starts on every resume; a choice button ends it.
		TrackingUtil.trackTimedActionStart(getActivity(), screen.getTracking());
	}

	private void incrementProgress()
	{
		// Ticks can arrive after the fragment is detached or before its view exists; both checks
		// turn such ticks into no-ops.
		if (getActivity() != null && progressBarView != null)
		{
			if (progressBarView.getProgress() < progressBarView.getMax())
			{
				progressBarView.incrementProgressBy(1);


				if (screen.getWaitSubline() != null)
				{
					// The wait subline is a format string that receives the whole seconds left.
					// With a 10 s interval at progress 30, 30 * 50 / 1000 = 1 second has elapsed,
					// so 9 is shown.
					waitSublineView.setText(String.format(screen.getWaitSubline(), (screen.getWaitInterval() - (progressBarView.getProgress() * INCREMENT_STEPS_IN_MS / S_IN_MS))));
				}
			}
			else
			{
				// The tick loop ends because handleMessage reschedules only while the expired flag
				// is false; removing pending messages also drops any tick already queued.
				timerHandler.removeCallbacksAndMessages(null);
				timerHandler.setExpired(true);
				((FlowActivity) getActivity()).getVisitedNodes().put(state.getId(), ((FlowActivity) getActivity()).getVisitedNodes().get(state.getId()) != 0 ? ((FlowActivity) getActivity()).getVisitedNodes().get(state.getId()) + 1 : 1);
				progressBarView.setProgressDrawable(getResources().getDrawable(R.drawable.timed_progress_bar_done));
				for (int i = 0; i < buttonBar.getChildCount(); i++)
				{
					buttonBar.getChildAt(i).setEnabled(true);
				}
				if (screen.getWaitSubline() != null)
				{
					// A separate end text is used when present; otherwise the countdown format is
					// filled with 0.
					waitSublineView.setText(screen.getWaitSublineEnd() != null ? screen.getWaitSublineEnd() : String.format(screen.getWaitSubline(), 0));
				}
			}
		}
	}

	/**
	 * Holds the fragment only through a weak reference, so queued messages don't keep it alive.
	 * Once it is collected or the timer has expired, handleMessage stops rescheduling and the loop
	 * ends.
	 */
	public final static class TimerHandler extends Handler
	{
		private boolean mExpired = false;
		WeakReference<WaitDialogFragment> mParent;


		public TimerHandler(WaitDialogFragment _parent)
		{
			mParent = new WeakReference<>(_parent);
		}

		public void setExpired(boolean _expired)
		{
			mExpired = _expired;
		}

		@Override
		public void handleMessage(Message msg)
		{
			WaitDialogFragment fr = mParent.get();
			if (!mExpired && fr != null)
			{
				fr.incrementProgress();
				// The loop continues only through this self-rescheduling: each handled tick queues
				// the next one 50 ms later.
				this.sendEmptyMessageDelayed(1, INCREMENT_STEPS_IN_MS);
			}
		}

	}
}
