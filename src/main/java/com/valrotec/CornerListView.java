/*
 * A plain ListView subclass that can be inflated from layout XML.
 */
package com.valrotec;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The settings menus' list, declared in their layouts.
 */
public class CornerListView extends ListView {

	/**
	 * Layout inflation calls this two-argument constructor.
	 */
	public CornerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
