/*
 * Only the two-argument constructor exists, so the view can be inflated from layout XML but cannot
 * be built from a Context alone.
 */
package com.valrotec.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A marquee only scrolls while its TextView has focus, so this one always reports focus.
 */
public class MarqueeTextView extends TextView {

	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isFocused() {
		return true;
	}
}
