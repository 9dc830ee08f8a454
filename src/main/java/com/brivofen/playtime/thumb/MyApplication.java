/*
 * Process-wide state shared by the activities and fragments: the Bluetooth link, the discover
 * tips, the tab badges, the received SMS list and the signed-in user's records. All of it is set
 * up once in onCreate.
 */
package com.brivofen.playtime.thumb;

import android.app.Application;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.brivofen.playtime.thumb.bean.SmsModel;
import com.brivofen.playtime.thumb.blueService.BlueManage;
import com.brivofen.playtime.thumb.blueService.OrderFactory;
import com.brivofen.playtime.thumb.widget.BadgeView;
import com.brivofen.playtime.thumb.widget.MyImageButtonPath;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {
	/**
	 * GSM呼叫转移码：[0]后接号码和#开始无条件转移，[1]取消
	 */
	public String[] mStrPrefix = { "**21*", "##21#" };
	public BlueManage mBlueManage;
	/**
	 * 发现页的三个提示：记步、电量、紧急联系人
	 */
	public MyImageButtonPath[] mTipMenu;
	/**
	 * 各标签页的角标，1为信息
	 */
	public List<BadgeView> mBadgeBts = new ArrayList<BadgeView>();
	/**
	 * 信息页列出的短信，新的在前
	 */
	public List<SmsModel> mAllSms = new ArrayList<SmsModel>();
	public AVUser mCurrentUser;
	/**
	 * 当前用户的统计记录，含呼转总时长 total_duration_call_transfer
	 */
	public AVObject mSportInfo;

	@Override
	public void onCreate() {
		super.onCreate();
		mCurrentUser = AVUser.getCurrentUser();
		// Refers to the sport_info record whose id is the current user's name; nothing is fetched
		// here.
		mSportInfo = AVObject.createWithoutData("sport_info", mCurrentUser.getUsername());
		mBlueManage = new BlueManage(this);
		// Creates the OrderFactory singleton with this application before any activity asks for
		// it.
		OrderFactory.getInstance(this);
	}
}
