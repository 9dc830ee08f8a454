/*
 * Wraps the single BlueService that MyApplication creates for the process.
 */
package com.brivofen.playtime.thumb.blueService;

import android.content.Context;

/**
 * 持有与拇机的蓝牙连接
 */
public class BlueManage {
	public BlueService mBlueServer;

	public BlueManage(Context context) {
		mBlueServer = new BlueService(context);
	}
}
