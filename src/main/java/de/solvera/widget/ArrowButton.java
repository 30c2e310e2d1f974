package de.solvera.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

public class ArrowButton extends FontButton
{
	private Drawable mRightDrawable;
	private int mDistance;
	
	public ArrowButton(Context _context, AttributeSet _attrs, int _defStyle) {
		super(_context, _attrs, _defStyle);
		setImageTextDistance(5);
	}

	public ArrowButton(Context _context, AttributeSet _attrs) {
		super(_context, _attrs);
		setImageTextDistance(5);
	}

	public ArrowButton(Context _context) {
		super(_context);
		
		setImageTextDistance(5);
	}

	/**
	 * Only keeps the right drawable and never calls super, so the superclass does not draw any
	 * compound drawable; onDraw paints this one itself.
	 */
	@Override
	public void setCompoundDrawables(Drawable _left, Drawable _top,Drawable _right, Drawable _bottom) {
		mRightDrawable = _right;
	}
	
	public void setImageTextDistance(int distanceInDp)
	{
		Resources r = getResources();
		mDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
		                                                distanceInDp, r.getDisplayMetrics());
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Without a right drawable there is no arrow, only the text.
		if (mRightDrawable == null) {
			super.onDraw(canvas);
			return;
		}
    	canvas.save();
    	
    	mRightDrawable.setAlpha(0); //hide the arrow at first and ...
    	// Shifts the text left by half the arrow plus 2px so text and arrow are centred together;
    	// a 20px arrow gives -12.
    	canvas.translate( (mRightDrawable.getIntrinsicWidth() / 2+2)*-1, 0);
		super.onDraw(canvas);//... draw the text without the space of the arrow
    	canvas.restore();
    	
    	canvas.save();

    	//calculate the real Width of the String
    	int widthOfText = getMaxWidth(getText().toString(), getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - mRightDrawable.getIntrinsicWidth()/ 2);
    	int maxTextWidth = (int) getPaint().measureText(getText().toString());

    	//if there is no line break (by the user) and the text has to be broken, break at hyphen or space
    	if(widthOfText != maxTextWidth && getLineCount() < 2)
    	{    		    		
    		String text = getText().toString();
    		int possibleBreak = Math.max(text.lastIndexOf(" "), text.lastIndexOf("-"));
    		
			if(possibleBreak > 0)
			{					
				//set the text as a newline; the separator starts the second line, where getMaxWidth
				//breaks again to measure the first line for the arrow
    			text = text.substring(0,possibleBreak) + "\n" + text.substring(possibleBreak, text.length());
    			setText(text);
    		}
    	}
    	
    	// Right edge of the centred text plus the gap; e.g. 200px view, 100px text, 10px gap, 20px
    	// arrow gives 152.
    	int left = (getMeasuredWidth() + widthOfText) / 2 + mDistance - mRightDrawable.getIntrinsicWidth() / 2 + 2;
    	   	   	
    	canvas.translate(left, (getHeight() - mRightDrawable.getIntrinsicHeight()) / 2);
		mRightDrawable.setAlpha(255);
    	mRightDrawable.draw(canvas);
    	
    	canvas.restore();
	}
	
	/**
	 * Drops the last word until the text fits; with no break after index 0, returns _maxSize.
	 */
	private int getMaxWidth(String _text,int _maxSize)
	{
		int textWidth = (int) getPaint().measureText(_text);
		
		if(textWidth >= _maxSize)
		{			
			int possibleBreak = Math.max(_text.lastIndexOf(" "), _text.lastIndexOf("-"));
			
			if(possibleBreak > 0)
			{					
    			_text = _text.substring(0, possibleBreak);			
    			textWidth = getMaxWidth(_text, _maxSize);
		    }
			else
			{
				textWidth = _maxSize;
			}
		}			
		
		return textWidth;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int height = getMeasuredHeight();
		
		if(mRightDrawable != null)
		{
			// Grows the height so the arrow and vertical padding fit.
			height = Math.max(height, (mRightDrawable.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom()));
			setMeasuredDimension(getMeasuredWidth(), height);
		}
	}
}
