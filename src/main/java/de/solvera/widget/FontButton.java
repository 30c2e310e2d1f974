/*
 * Button subclass that only forwards the three standard view constructors, so it can be inflated
 * from layouts or created in code.
 */
package de.solvera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button of the app's screens; it keeps the theme's font, as no other is named.
 */
public class FontButton extends Button
{
	public FontButton(Context _context, AttributeSet _attrs, int _defStyle) {
		super(_context, _attrs, _defStyle);
	}

	public FontButton(Context _context, AttributeSet _attrs) {
		super(_context, _attrs);
	}

	public FontButton(Context _context) {
		super(_context);
	}
}
