/*
 * Base for the app's activities. onCreate caches the application as mApp. The helpers post or
 * clear SMS notifications and push a received SMS onto the shared message list. askNumber asks the
 * user for a phone number in a dialog and hands the answer back through OnNumberListener.
 */
package com.brivofen.playtime.thumb;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.EditText;

import com.brivofen.playtime.thumb.bean.SmsModel;

public class BaseActivity extends Activity {
	public MyApplication mApp;

	public interface OnNumberListener {
		void onNumber(String number);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before any subclass code runs, so subclasses must call super.onCreate before they
		// touch mApp.
		mApp = (MyApplication) getApplication();
	}

	/**
	 * 通知栏显示收到的短信
	 */
	public void showSMSNotify(String name, String address, String body) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(name)
				.setContentText(body)
				.setAutoCancel(true);
		// The sender's address hash is the notification id, so a new SMS from the same number
		// replaces its earlier notification while other senders each get their own.
		getNotificationManager().notify(address.hashCode(), builder.build());
	}

	/**
	 * 把收到的短信放到信息页列表的最前面；其余参数没有调用方使用
	 */
	public void updateAllSmsData(SmsModel received, String unused1, String unused2, String unused3) {
		// Inserting at index 0 keeps the list newest first; MessageFragment's adapter shows this
		// same list object.
		mApp.mAllSms.add(0, received);
	}

	public void clearAllNotify() {
		getNotificationManager().cancelAll();
	}

	/**
	 * 弹出dialog_config输入号码，确定时把非空号码交给listener
	 */
	public void askNumber(final OnNumberListener listener) {
		final Dialog dialog = new Dialog(this, R.style.myDialogStyle);
		dialog.setContentView(R.layout.dialog_config);
		final EditText phone = (EditText) dialog.findViewById(R.id.ed_config_phone);
		dialog.findViewById(R.id.tv_config_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.tv_config_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String number = phone.getText().toString().trim();
				// Blank or all-space input leaves the dialog open and never calls the listener;
				// the dialog is dismissed only before a real number is handed on.
				if (!"".equals(number)) {
					dialog.dismiss();
					listener.onNumber(number);
				}
			}
		});
		dialog.show();
	}

	private NotificationManager getNotificationManager() {
		return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}
}
