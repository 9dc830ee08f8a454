/*
 * Tab badge text view; MainActivity collects three of them in mApp.mBadgeBts, and show() only
 * makes one visible.
 */
package com.brivofen.playtime.thumb.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A tab's badge, hidden until show() is called.
 */
public class BadgeView extends TextView {

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void show() {
		setVisibility(VISIBLE);
	}
}
