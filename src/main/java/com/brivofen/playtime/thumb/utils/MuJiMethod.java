/*
 * Process-wide singleton for the device's call and SMS actions. callIn shows an incoming-call
 * dialog whose two buttons send hang-up or answer orders. A multi-frame SMS built by sendSMS is
 * held until the device asks for it, and sendLSMS then writes the frames followed by the 19 order.
 */
package com.brivofen.playtime.thumb.utils;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brivofen.playtime.thumb.BaseActivity;
import com.brivofen.playtime.thumb.MyApplication;
import com.brivofen.playtime.thumb.R;
import com.brivofen.playtime.thumb.blueService.OrderFactory;
import com.brivofen.playtime.thumb.discover.DiscDialog;

import java.util.ArrayList;

/**
 * 拇机的来电、短信操作
 */
public class MuJiMethod {
	private static MuJiMethod mMuJiMethod;
	private MyApplication mApp;
	/**
	 * 等设备来要的长短信分包，没有时为null
	 */
	private ArrayList<byte[]> mLSmsBytes;

	private MuJiMethod(MyApplication app) {
		mApp = app;
	}

	/**
	 * The first caller's application is kept; later callers' activities are ignored.
	 */
	public synchronized static MuJiMethod getInstance(BaseActivity act) {
		if (mMuJiMethod == null) {
			mMuJiMethod = new MuJiMethod(act.mApp);
		}
		return mMuJiMethod;
	}

	/**
	 * 来电：显示号码，挂断或接听
	 */
	public void callIn(Context context, String number) {
		final DiscDialog dialog = new DiscDialog(context, R.style.myDialogStyle);
		dialog.showDialog(number, "来电", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OrderFactory.getInstance(mApp).sendHangOffOrder();
				dialog.dismiss();
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OrderFactory.getInstance(mApp).sendAnswerPhoneOrder();
				dialog.dismiss();
			}
		});
		((TextView) dialog.findViewById(R.id.tv_dialogble_cancel)).setText("挂断");
		((TextView) dialog.findViewById(R.id.tv_dialogble_confirm)).setText("接听");
	}

	/**
	 * 发短信：短的直接发出，长的分包留着等设备来要(sendLSMS)
	 */
	public void sendSMS(String number, String body) {
		ArrayList<byte[]> frames = OrderFactory.getInstance(mApp).sendSMSOrder(number, body);
		if (frames.size() > 1) {
			// A new long SMS replaces any held one, while a single-frame SMS leaves what is held
			// untouched.
			mLSmsBytes = frames;
		}
	}

	/**
	 * 设备来要长短信时发出全部分包，再发19指令
	 */
	public void sendLSMS() {
		if (mLSmsBytes == null) {
			return;
		}
		int allLength = 0;
		for (int i = 0; i < mLSmsBytes.size(); i++) {
			OrderFactory.sendOrder(mLSmsBytes.get(i));
			if (i > 0) {
				// The first frame is not counted, and each later frame adds its length minus 3.
				// Frames of 20, 20 and 10 bytes give 17 + 7 = 24, with a count of 3.
				allLength += mLSmsBytes.get(i).length - 3;
			}
		}
		OrderFactory.getInstance(mApp).sendSendOrder19(allLength, mLSmsBytes.size());
		// Cleared so a repeated request sends nothing.
		mLSmsBytes = null;
	}
}
