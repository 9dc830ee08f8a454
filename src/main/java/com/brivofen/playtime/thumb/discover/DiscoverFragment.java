/*
 * Builds the discover page by adding the tip views from mApp.mTipMenu to a row, each 70dp square.
 * The third tip asks for an emergency number when clicked. The number is stored under
 * familyNumber, sent to the device and shown masked.
 */
package com.brivofen.playtime.thumb.discover;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brivofen.playtime.thumb.BaseActivity;
import com.brivofen.playtime.thumb.MainActivity;
import com.brivofen.playtime.thumb.R;
import com.brivofen.playtime.thumb.blueService.OrderFactory;
import com.brivofen.playtime.thumb.utils.DisplayUtil;
import com.brivofen.playtime.thumb.widget.MyImageButtonPath;

/**
 * 发现页：显示DiscBroadcastReceiver生成的三个提示，点紧急联系人可设置号码
 */
public class DiscoverFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout ray = (LinearLayout) inflater.inflate(R.layout.fragment_discover, container, false);
		final MainActivity act = (MainActivity) getActivity();
		int size = DisplayUtil.dip2px(act, 70);
		for (MyImageButtonPath tip : act.mApp.mTipMenu) {
			ray.addView(tip, new LinearLayout.LayoutParams(size, size));
		}
		// Index 2 of mTipMenu is the emergency contact tip.
		final MyImageButtonPath familyTip = act.mApp.mTipMenu[2];
		familyTip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				act.askNumber(new BaseActivity.OnNumberListener() {
					@Override
					public void onNumber(String number) {
						act.getSharedPreferences("muji", Context.MODE_PRIVATE).edit()
								.putString("familyNumber", number).commit();
						OrderFactory.getInstance(act.mApp).sendFamilyNumberOrder(number);
						// hideFourNumber masks the middle digits, so 13812345678 shows as
						// 138****5678; invalidate redraws the tip with its new path.
						familyTip.setPath(act.mDiscReceiver.hideFourNumber(number));
						familyTip.invalidate();
					}
				});
			}
		});
		return ray;
	}
}
