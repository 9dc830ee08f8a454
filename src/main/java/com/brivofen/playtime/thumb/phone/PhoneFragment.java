/*
 * The phone page's single button toggles call forwarding. The isTransfer preference decides
 * whether a click cancels forwarding through BleReceiver or starts it. The forwarding number is
 * kept per user under the username key and asked for only when none is stored. startCallTransfer
 * dials the GSM code, sets isTransfer and startTime, and switches the button icon.
 */
package com.brivofen.playtime.thumb.phone;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivofen.playtime.thumb.BaseActivity;
import com.brivofen.playtime.thumb.MainActivity;
import com.brivofen.playtime.thumb.R;

import java.util.Date;

/**
 * 电话页：呼叫转移按钮。转移号码存在偏好muji中当前用户名下，第一次使用时输入。
 */
public class PhoneFragment extends Fragment {
	/**
	 * Static, so code outside this fragment can reach the button.
	 */
	public static View mCallPhone;

	private MainActivity mAct;
	private SharedPreferences mShared;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_phone, container, false);
		mAct = (MainActivity) getActivity();
		mShared = mAct.getSharedPreferences("muji", Context.MODE_PRIVATE);
		mCallPhone = view.findViewById(R.id.rb_call);
		// Restores the forwarding icon when forwarding was left on.
		if (mShared.getBoolean("isTransfer", false)) {
			mCallPhone.setBackgroundResource(R.drawable.icon_call_changed);
		}
		mCallPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String user = mAct.mApp.mCurrentUser.getUsername();
				String number = mShared.getString(user, "");
				if (mShared.getBoolean("isTransfer", false)) {
					mAct.mBleReceiver.CancelCallTransfer(number);
				} else if ("".equals(number)) {
					mAct.askNumber(new BaseActivity.OnNumberListener() {
						@Override
						public void onNumber(String number) {
							mShared.edit().putString(user, number).commit();
							startCallTransfer(number);
						}
					});
				} else {
					startCallTransfer(number);
				}
			}
		});
		return view;
	}

	/**
	 * 拨打 mStrPrefix[0] + 号码 + # 开始呼叫转移，并记下开始时间
	 */
	private void startCallTransfer(String number) {
		// Uri.encode turns # into %23, which a tel: URI needs because a bare # starts a fragment;
		// * is left unchanged. For 13800000000 the dialed string is **21*13800000000%23.
		String dialNumber = Uri.encode(mAct.mApp.mStrPrefix[0] + number + "#");
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + dialNumber));
		mShared.edit().putBoolean("isTransfer", true).putLong("startTime", new Date().getTime()).commit();
		mCallPhone.setBackgroundResource(R.drawable.icon_call_changed);
		startActivity(intent);
	}
}
