/*
 * Main screen that wires the Bluetooth data to the tabs. onCreate registers the two broadcast
 * receivers that handle what BlueService sends and fills the shared badge list. It adds the phone,
 * message and discover fragments to one frame and shows only the one whose tab is checked. It then
 * starts the Bluetooth link and an update check. TAB_IDS, BADGE_IDS and mFragments are parallel by
 * index, and both receivers are unregistered in onDestroy.
 */
package com.brivofen.playtime.thumb;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RadioGroup;

import com.brivofen.playtime.thumb.blueService.BleReceiver;
import com.brivofen.playtime.thumb.discover.DiscBroadcastReceiver;
import com.brivofen.playtime.thumb.discover.DiscoverFragment;
import com.brivofen.playtime.thumb.message.MessageFragment;
import com.brivofen.playtime.thumb.phone.PhoneFragment;
import com.brivofen.playtime.thumb.utils.UpdateManager;
import com.brivofen.playtime.thumb.widget.BadgeView;

/**
 * 主界面：电话、信息、发现三个标签页
 */
public class MainActivity extends BaseActivity {
	private static final int[] TAB_IDS = { R.id.button1, R.id.button2, R.id.button3 };
	private static final int[] BADGE_IDS = { R.id.bt_mrg1_cover, R.id.bt_mrg2_cover, R.id.bt_mrg3_cover };
	/**
	 * Static, so getMessageFragment returns the fragment of the most recently created
	 * MainActivity, or null before the first onCreate.
	 */
	private static MessageFragment mMessageFragment;

	public BleReceiver mBleReceiver;
	public DiscBroadcastReceiver mDiscReceiver;
	private Fragment[] mFragments;

	public static MessageFragment getMessageFragment() {
		return mMessageFragment;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		SharedPreferences shared = getSharedPreferences("muji", Context.MODE_PRIVATE);

		mDiscReceiver = new DiscBroadcastReceiver(this, mApp, shared, shared.edit());
		// Must happen before the fragments are added, because DiscoverFragment builds its view
		// from the tip views in mApp.mTipMenu.
		mApp.mTipMenu = mDiscReceiver.getTipMenu();
		mBleReceiver = new BleReceiver(this);
		IntentFilter filter = new IntentFilter("DEVICE_NOTIFY_BROADCAST");
		filter.addAction("OUT_TRANSFER_BROADCAST");
		registerReceiver(mDiscReceiver, filter);
		// The copy keeps the first filter's two actions. As a result mBleReceiver hears
		// DEVICE_NOTIFY, OUT_TRANSFER and SMS_NOTIFY broadcasts, while mDiscReceiver hears only
		// the first two.
		IntentFilter bleFilter = new IntentFilter(filter);
		bleFilter.addAction("SMS_NOTIFY_BROADCAST");
		registerReceiver(mBleReceiver, bleFilter);

		// Cleared first so a recreated activity holds only its own three badge views, in tab
		// order.
		mApp.mBadgeBts.clear();
		for (int id : BADGE_IDS) {
			mApp.mBadgeBts.add((BadgeView) findViewById(id));
		}
		mMessageFragment = new MessageFragment();
		mFragments = new Fragment[] { new PhoneFragment(), mMessageFragment, new DiscoverFragment() };
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		for (Fragment fragment : mFragments) {
			transaction.add(R.id.tab_frame, fragment);
		}
		transaction.commit();
		RadioGroup tabs = (RadioGroup) findViewById(R.id.rgp);
		// All three fragments were added visible, so this hides the two whose tabs are unchecked;
		// a checked id matching no tab hides them all.
		showTab(tabs.getCheckedRadioButtonId());
		tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				showTab(checkedId);
			}
		});

		// connect returns at once when a link already exists, so a recreated activity does not
		// open a second one.
		mApp.mBlueManage.mBlueServer.connect();
		new UpdateManager(this, shared.getString("app_version", UpdateManager.getVersion(this))).checkLeanCloud();
	}

	private void showTab(int checkedId) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		for (int i = 0; i < TAB_IDS.length; i++) {
			if (TAB_IDS[i] == checkedId) {
				transaction.show(mFragments[i]);
			} else {
				transaction.hide(mFragments[i]);
			}
		}
		transaction.commit();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mBleReceiver);
		unregisterReceiver(mDiscReceiver);
		super.onDestroy();
	}
}
