/*
 * Turns local broadcasts carrying hex-encoded device messages into updates of three tip buttons
 * built at construction: step count in slot 0, battery in slot 1 and emergency contact in slot 2.
 * Step messages put the count from BleProtocolUtil.countStep into slot 0. Battery notifications go
 * through setElectricityPercent, which sets the text and icon of slot 1. When the device is
 * charging, it also calls CancelCallTransfer, which can end an active call transfer using the
 * shared preferences and editor passed in.
 */
package com.brivofen.playtime.thumb.discover;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.brivofen.playtime.thumb.MyApplication;
import com.brivofen.playtime.thumb.R;
import com.brivofen.playtime.thumb.phone.PhoneFragment;
import com.brivofen.playtime.thumb.utils.BleProtocolUtil;
import com.brivofen.playtime.thumb.widget.MyImageButtonPath;

import java.util.Date;

public class DiscBroadcastReceiver extends BroadcastReceiver {
	
	/**
	 * Three slots whose index also picks the icon in ITEM_DRAWABLES; onReceive and updateTipMenu
	 * expect slots 0 and 1 to have been filled by CreateTipMenu.
	 */
	public MyImageButtonPath[] mTipMenu;
	public SharedPreferences.Editor mEditor;
	private static final int[] ITEM_DRAWABLES = { R.drawable.disc_record,
			R.drawable.disc_charge_100, R.drawable.disc_sos };
	/**
	 * Indexed by battery level minus one for levels 1 to 6; the last entry serves both the
	 * charging state and unknown levels.
	 */
	private static final int[] ELECTRIC_DRAWABLES = {
			R.drawable.disc_charge_10,
			R.drawable.disc_charge_20,
			R.drawable.disc_charge_40,
			R.drawable.disc_charge_60,
			R.drawable.disc_charge_80,
			R.drawable.disc_charge_100,
			R.drawable.disc_charging };
	
	private MyApplication mApp;
	private Activity mAct;
	private SharedPreferences mShared;
	
	public DiscBroadcastReceiver(Activity act, MyApplication app, SharedPreferences shared, SharedPreferences.Editor editor) {
		mAct = act;
		mApp = app;
		mShared = shared;
		mEditor = editor;
		
		// mShared must already be set here, because CreateTipMenu reads the stored family number
		// for slot 2.
		mTipMenu = new MyImageButtonPath[3];
		CreateTipMenu();
	}

	public MyImageButtonPath[] getTipMenu() {
		return mTipMenu;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		
		int stepNum = 0;
		/*透传广播*/
		if ("OUT_TRANSFER_BROADCAST".equals(action)) 
		{
			String receiverContent = intent.getStringExtra("allContent");
			if (receiverContent == null || receiverContent.length() < 4) {
				return;
			}
			int orderType;
			try {
				// The second byte, as two hex characters, is the order type; for example "A10D..."
				// gives 13, and a non-hex pair ends handling silently.
				orderType = Integer.parseInt(receiverContent.substring(2, 4), 16);
			} catch (NumberFormatException e) {
				return;
			}
			
			Log.i("onReceive", "orderType："+receiverContent.substring(2, 4));
			switch (orderType) 
			{
			case 3:
				Log.i("BleReceiver", "记步");
				// Type 3 carries step data after a 10-character header, type 13 after an
				// 8-character one; messages too short for their header leave the shown count
				// untouched.
				if (receiverContent.length() < 10) {
					break;
				}
				stepNum = BleProtocolUtil.countStep(receiverContent.substring(10, receiverContent.length()));
				mTipMenu[0].setPath(String.valueOf(stepNum));
				mTipMenu[0].invalidate();
				break;
			case 13:
				Log.i("BleReceiver", "记步");
				if (receiverContent.length() < 8) {
					break;
				}
				stepNum = BleProtocolUtil.countStep(receiverContent.substring(8, receiverContent.length()));
			mTipMenu[0].setPath(String.valueOf(stepNum));
			mTipMenu[0].invalidate();
			break;
			default:
				break;
				}
				
		}		
		/*设备主动发送消息*/
		else if("DEVICE_NOTIFY_BROADCAST".equals(action)) 
		{
			String receiverContent = intent.getStringExtra("allContent");
			
			if (receiverContent == null || receiverContent.length() < 6) {
				return;
			}
			int orderType;
			int orderLen;
			try {
				// Layout is one type byte, then a two-byte length counted in bytes, so the payload
				// spans orderLen*2 hex characters from index 6; for "110003010104" the type is 17,
				// the length 3 and the payload "010104".
				orderType = Integer.parseInt(receiverContent.substring(0, 2), 16);
				orderLen = Integer.parseInt(receiverContent.substring(2, 6), 16);
			} catch (NumberFormatException e) {
				return;
			}
			
			Log.i("onReceive", "orderLen："+orderLen+"  orderType："+receiverContent.substring(0, 2));
			// Messages shorter than their declared length are dropped whole rather than cut.
			if (orderLen < 0 || receiverContent.length() < 6+orderLen*2) {
				return;
			}
			String orderContent = receiverContent.substring(6, 6+orderLen*2);
			
			switch (orderType) 
			{
			case 17://电量
			{
				if (orderContent.length() < 6) {
					break;
				}
				String notifyType = orderContent.substring(0, 2);
				if (notifyType.equals("00")) 
				{
					Log.i("BleReceiver", "查询返回");
				}else if (notifyType.equals("01")) 
				{
					Log.i("BleReceiver", "设备主动发送");	
				}
				
				int electricityLevel;
				try {
					// The third payload byte is the battery level; in the "010104" example it is
					// 4, shown as 60%.
					electricityLevel = Integer.parseInt(orderContent.substring(4, 6), 16);//电量档位
				} catch (NumberFormatException e) {
					break;
				}
				setElectricityPercent(electricityLevel);
				
				// A second byte of 01 means charging, which overwrites the level just shown with
				// the charging text and icon and may end a call transfer.
				if (orderContent.substring(2, 4).equals("01")) //充电状态
				{
					setElectricityPercent(111);
				}
				break;
			}
			default:
				break;
			}
		}
	}
	
	public void CreateTipMenu() {
		for (int i = 0; i < mTipMenu.length; i++) {
			if (i == 0) {
				mTipMenu[i] = creatTipItem("0","今日记步", i);
			}
			if (i == 1) {
				mTipMenu[i] = creatTipItem("未连接", "拇机电量",i);
			}
			if (i == 2) {
				// With no stored family number, slot 2 shows a masked placeholder instead.
				String familyNumber = mShared.getString("familyNumber", "");
				if("".equals(familyNumber)){
					mTipMenu[i] = creatTipItem("000****0000", "紧急联系人",i);
				}else{
					mTipMenu[i] = creatTipItem(hideFourNumber(familyNumber), "紧急联系人",i);
				}
			}
		}
	}

	public MyImageButtonPath creatTipItem(String content, String title, int i) {
		MyImageButtonPath item = new MyImageButtonPath(mApp);

		item.setSrcText(content, title);
		item.setImageResource(ITEM_DRAWABLES[i]);
		item.setBackgroundResource(R.color.transparent);
		return item;
	}
	private void setElectricityPercent(int el)
	{
		// Levels 1 to 6 map to fixed percentages; 111 is the charging marker passed by onReceive,
		// and any other value, including 0, shows the error text with the charging icon.
		switch (el) 
		{
		case 1:
			updateTipMenu("10%", ELECTRIC_DRAWABLES[0]);
			break;
		case 2:
			updateTipMenu("20%", ELECTRIC_DRAWABLES[1]);
			break;
		case 3:
			updateTipMenu("40%", ELECTRIC_DRAWABLES[2]);
			break;
		case 4:
			updateTipMenu("60%", ELECTRIC_DRAWABLES[3]);
			break;
		case 5:
			updateTipMenu("80%", ELECTRIC_DRAWABLES[4]);
			break;
		case 6:
			updateTipMenu("100%", ELECTRIC_DRAWABLES[5]);
			break;
		case 111:
			updateTipMenu("正在充电", ELECTRIC_DRAWABLES[6]);
			String number = mShared.getString(mApp.mCurrentUser.getUsername(), "");
			CancelCallTransfer(number);
			break;
		default:
			updateTipMenu("查询错误", ELECTRIC_DRAWABLES[6]);
			break;
		}
		
	}
	private void updateTipMenu(String percent, int drawableId)
	{
		mTipMenu[1].setPath(percent);
		mTipMenu[1].setImageResource(drawableId);
		mTipMenu[1].invalidate();
	}
	/**
	 * 取消呼转
	 */
	public void CancelCallTransfer(String callTransfernum){
		// Acts only while a transfer is flagged and the phone screen's call button exists;
		// otherwise nothing is dialled, logged or saved.
		boolean isTransfer = mShared.getBoolean("isTransfer", false);
		if(isTransfer && PhoneFragment.mCallPhone != null){
			String number = Uri.encode(mApp.mStrPrefix[1]);
			Intent intent = new Intent(Intent.ACTION_CALL,
					Uri.parse("tel:" + number));
			mEditor.putBoolean("isTransfer", false);
			
			long startTime = mShared.getLong("startTime", 0);
			if(startTime != 0 && mApp.mSportInfo != null){
				// Whole seconds elapsed since the stored start time; for example, a start 90,500
				// ms earlier adds 90 to the total_duration_call_transfer counter.
				int seconds = (int)((new Date().getTime()-startTime)/1000);
    			Log.i("本次呼转时长：", seconds+"");
    			mApp.mSportInfo.increment("total_duration_call_transfer", seconds);
    			mApp.mSportInfo.saveInBackground();
			}
			PhoneFragment.mCallPhone.setBackgroundResource(R.drawable.icon_call_change);
			// Writes the cleared isTransfer flag, and any other pending edits, before the call
			// activity starts.
			mEditor.commit();
			
			mAct.startActivity(intent);
		}
	}
	/**
	 * 隐藏四位号码
	 */
	public String hideFourNumber(String number){
		// Numbers of 10 or more characters keep the first three, hide positions 3 to 6 and keep
		// the rest, so "13812345678" becomes "138****5678"; shorter ones are returned unchanged.
		if(number.length() >= 10){
			String temp = number.substring(0, 3);
			temp += "****";
			temp += number.substring(7, number.length());
			return temp;
		}else{
			return number;
		}
	}
}
