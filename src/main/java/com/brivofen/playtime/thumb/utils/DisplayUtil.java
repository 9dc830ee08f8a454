/*
 * Converts dp to pixels and sizes dialogs relative to the screen width.
 */
package com.brivofen.playtime.thumb.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;

public class DisplayUtil {

	/**
	 * dp转px，四舍五入
	 */
	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 70dp at density 2.75 gives
		// 192.5 + 0.5, so 193.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 设置dialog的宽度为屏幕宽度的ratio倍
	 */
	public static void setDialogwidth(Context context, Dialog dialog, float ratio) {
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		// A ratio of 0.8 on a 1080-pixel-wide screen gives 864.
		params.width = (int) (context.getResources().getDisplayMetrics().widthPixels * ratio);
		dialog.getWindow().setAttributes(params);
	}
}
