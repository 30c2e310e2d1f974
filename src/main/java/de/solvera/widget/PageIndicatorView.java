/*
 * Draws one dot per pager page and registers itself as the page listener of a single ViewPager. It
 * redraws when a page is selected and forwards every pager callback to an optional second
 * listener. Nothing is drawn until setViewPager is called, or while the pager has no adapter.
 */
package de.solvera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one dot per page of a {@link ViewPager}, the current page highlighted. Page changes of the
 * pager are passed on to the listener given to {@link #setOnPageChangeListener}.
 */
public class PageIndicatorView extends View implements ViewPager.OnPageChangeListener
{
	private static final int DOT_RADIUS_DP = 4;
	private static final int DOT_GAP_DP = 8;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;

	public PageIndicatorView(Context _context, AttributeSet _attrs, int _defStyle) {
		super(_context, _attrs, _defStyle);
	}

	public PageIndicatorView(Context _context, AttributeSet _attrs) {
		super(_context, _attrs);
	}

	public PageIndicatorView(Context _context) {
		super(_context);
	}

	public void setViewPager(ViewPager _viewPager) {
		// Unhooking from the previous pager keeps stale callbacks from reaching this view. A null
		// argument throws when the listener is added.
		if (mViewPager != null) {
			mViewPager.removeOnPageChangeListener(this);
		}
		mViewPager = _viewPager;
		mViewPager.addOnPageChangeListener(this);
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener _listener) {
		mListener = _listener;
	}

	@Override
	protected void onDraw(Canvas _canvas) {
		super.onDraw(_canvas);
		if (mViewPager == null || mViewPager.getAdapter() == null) {
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		float radius = DOT_RADIUS_DP * density;
		float step = 2 * radius + DOT_GAP_DP * density;
		int count = mViewPager.getAdapter().getCount();
		// This centres the row of dots. With a width of 300 px, density 2 and 3 pages, the radius
		// is 8 and the step is 32, so the centres lie at 118, 150 and 182.
		float x = (getWidth() - (count - 1) * step) / 2;
		for (int i = 0; i < count; i++) {
			mPaint.setColor(i == mViewPager.getCurrentItem() ? Color.rgb(0, 122, 61) : Color.LTGRAY);
			_canvas.drawCircle(x + i * step, getHeight() / 2f, radius, mPaint);
		}
	}

	@Override
	public void onPageScrolled(int _position, float _positionOffset, int _positionOffsetPixels) {
		if (mListener != null) mListener.onPageScrolled(_position, _positionOffset, _positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int _position) {
		// Only a selection triggers a redraw; scrolling alone does not move the highlight.
		invalidate();
		if (mListener != null) mListener.onPageSelected(_position);
	}

	@Override
	public void onPageScrollStateChanged(int _state) {
		if (mListener != null) mListener.onPageScrollStateChanged(_state);
	}
}
