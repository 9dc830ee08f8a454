/*
 * Receives broadcasts from a Bluetooth device that carry hex-encoded payloads in the "allContent"
 * extra, and acts on the broadcast action plus a command type parsed from that hex. Device
 * notifications hand incoming calls to MuJiMethod, log clock results and drive the battery
 * indicator in mApp.mTipMenu[1]. Transfer broadcasts update the step count in mApp.mTipMenu[0] or
 * trigger an SMS send. SMS broadcasts show a notification and refresh message data. A charging
 * report leads into CancelCallTransfer, which can end call forwarding by dialing a prefix number
 * and recording how long forwarding lasted.
 */
package com.brivofen.playtime.thumb.blueService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.brivofen.playtime.thumb.BaseActivity;
import com.brivofen.playtime.thumb.MainActivity;
import com.brivofen.playtime.thumb.MyApplication;
import com.brivofen.playtime.thumb.R;
import com.brivofen.playtime.thumb.bean.SmsModel;
import com.brivofen.playtime.thumb.phone.PhoneFragment;
import com.brivofen.playtime.thumb.utils.BaseUtil;
import com.brivofen.playtime.thumb.utils.BleProtocolUtil;
import com.brivofen.playtime.thumb.utils.MuJiMethod;

import java.util.Date;

public class BleReceiver extends BroadcastReceiver {
    private static String TAG = "BleReceiver";
    BaseActivity mAct;
    MyApplication mApp;
    SharedPreferences mShared;
    SharedPreferences.Editor mEditor;
    private String btMessage = "";

    /**
     * The context is cast to BaseActivity, so building this receiver with any other Context type
     * throws ClassCastException.
     */
    public BleReceiver(Context c) {

        if (mAct == null) {
            mAct = (BaseActivity) c;
        }
        mApp = mAct.mApp;
        // mShared and mEditor use the private "muji" preferences file, which holds the
        // call-transfer flag, its start time and the device name stored per user.
        mShared = mAct.getSharedPreferences("muji", Context.MODE_PRIVATE);
        mEditor = mShared.edit();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String receiverContent = null;
        // Device notifications are laid out as two hex chars of command type, then four hex chars
        // of payload length in bytes, then the payload at two hex chars per byte.
        if ("DEVICE_NOTIFY_BROADCAST".equals(action)) {
            receiverContent = intent.getStringExtra("allContent");
            int orderType = Integer.parseInt(receiverContent.substring(0, 2), 16);
            int orderLen = Integer.parseInt(receiverContent.substring(2, 6), 16);
            Log.i("onReceive", "orderLen：" + orderLen + "  orderType：" + receiverContent.substring(0, 2));
            // Example: "110003000106" gives type 0x11, length 3 and payload "000106" (chars 6 to
            // 12). If the string is shorter than its declared length, substring throws.
            String orderContent = receiverContent.substring(6, orderLen * 2 + 6);
            switch (orderType) {
                case 0x01:
                    // The payload is converted back to a phone number and passed to MuJiMethod as
                    // an incoming call.
                    MuJiMethod.getInstance(mAct).callIn(context, BleProtocolUtil.reverseConvertNum(orderContent));
                    Log.i("这里拨入了电话", orderContent);

                    break;

                case 0x0C:

                    // For both clock commands, a first payload byte of "01" marks success and the
                    // remaining hex is the device's date.
                    if (orderContent.substring(0, 2).equals("01")) {
                        String date = orderContent.substring(2, orderContent.length());
                        Date date2 = BleProtocolUtil.getDateByHex(date);
                        String strTime = BaseUtil.getStrTime(date2.getTime() + "");
                        Log.i("设置", "接收成功，设备的当前日期时间：" + strTime);
                    } else {
                        Log.i("设置", "接收失败");
                    }
                    break;
                case 0x0D:
                    if (orderContent.substring(0, 2).equals("01")) {
                        String date = orderContent.substring(2, orderContent.length());
                        Date date2 = BleProtocolUtil.getDateByHex(date);
                        String strTime = BaseUtil.getStrTime(date2.getTime() + "");
                        Log.i("shez", "修改成功，设备的当前日期时间：" + strTime);
                    } else {
                        Log.i("shez", "修改失败");
                    }
                    break;
                case 0x0F:
                    if (orderContent.substring(0, 2).equals("01")) {
                    } else if (orderContent.substring(0, 2).equals("00")) {

                    }
                    break;
                case 0x10:
                    // The first payload byte, parsed from hex, is logged as a count.
                    int haveNumCount = Integer.parseInt(orderContent.substring(0, 2), 16);
                    Log.i("亲情号码设置", haveNumCount + "个");
                    break;
                case 0x11:
                    String flag = orderContent.substring(0, 2);
                    if (flag.equals("00")) {
                        Log.i(TAG, "查询返回");
                    } else if (flag.equals("01")) {
                        Log.i(TAG, "设备主动发送");
                    }
                    // Payload byte three is the battery level 1–6. In the example payload "000106"
                    // it is 6, which is shown as 100%.
                    int electricityLevel = Integer.parseInt(orderContent.substring(4, 6), 16);
                    setElectricityPercent(electricityLevel);

                    // "01" here means the device is charging
                    String chargingFlag = orderContent.substring(2, 4);
                    // This runs after the level has been applied, so a charging device's indicator
                    // ends on the charging state and the percentage just set is replaced.
                    if (chargingFlag.equals("01")) {
                        setElectricityPercent(111);
                    }
                    break;
                default:
                    break;
            }
        } else if ("OUT_TRANSFER_BROADCAST".equals(action)) {

            receiverContent = intent.getStringExtra("allContent");
            // Transfer broadcasts carry the command type in the second byte (hex chars 2–4), not
            // the first.
            int orderType = Integer.parseInt(receiverContent.substring(2, 4), 16);
            Log.i("onReceive", "orderType：" + receiverContent.substring(2, 4));
            switch (orderType) {
                case 0x0D:
                    Log.i(TAG, "记步");
                    // Step data starts at char 8 for command 0x0D but at char 10 for 0x03. Both
                    // are summed by countStep and written to the first tip menu entry.
                    String stepData = receiverContent.substring(8, receiverContent.length());
                    mAct.mApp.mTipMenu[0].setPath(String.valueOf(BleProtocolUtil.countStep(stepData)));
                    mAct.mApp.mTipMenu[0].invalidate();
                    break;
                case 0x03:

                    Log.i(TAG, "记步");
                    String stepData3 = receiverContent.substring(10, receiverContent.length());
                    mAct.mApp.mTipMenu[0].setPath(String.valueOf(BleProtocolUtil.countStep(stepData3)));
                    mAct.mApp.mTipMenu[0].invalidate();
                    break;
                case 19:

                    // Command 19 (0x13) asks MuJiMethod to send an SMS.
                    MuJiMethod.getInstance(mAct).sendLSMS();
                    break;
            }
        } else if ("SMS_NOTIFY_BROADCAST".equals(action)) {
            Log.i("SMS_NOTIFY_BROADCAST", "bleReceiver");
            receiverContent = intent.getStringExtra("allContent");
            SmsModel smsModel = BleProtocolUtil.getSmsModel(mAct, receiverContent, 1 + "");
            // abortBroadcast runs on both branches, so lower-priority receivers of an ordered SMS
            // broadcast never see it. An empty or null body skips the notification and the data
            // refresh.
            if (smsModel.getBody() == null || "".equals(smsModel.getBody())) {
                abortBroadcast();
            } else {
                mAct.showSMSNotify(smsModel.getName(), smsModel.getAddress(), smsModel.getBody());
                mAct.updateAllSmsData(smsModel, null, null, null);
                // Shows the badge at index 1 and re-runs the message fragment's onResume so the
                // new message is picked up.
                mAct.mApp.mBadgeBts.get(1).show();
                MainActivity.getMessageFragment().onResume();
                abortBroadcast();
            }
        }
    }


    /**
     * Indexes 0–5 follow battery levels 1–6. Index 6 is shared by the charging state and by any
     * out-of-range level.
     */
    private static final int[] ELECTRIC_DRAWABLES = {R.drawable.disc_charge_10, R.drawable.disc_charge_20,
            R.drawable.disc_charge_40, R.drawable.disc_charge_60, R.drawable.disc_charge_80, R.drawable.disc_charge_100,
            R.drawable.disc_charging,};

    /**
     * Levels 1–6 map to labels from 10% to 100%. The value 111 is the charging value passed in by
     * onReceive. Any other value, including 0, falls to the default label.
     */
    private void setElectricityPercent(int level) {

        switch (level) {
            case 0x01:
                Ble_electricity("10%", ELECTRIC_DRAWABLES[0]);

                break;
            case 0x02:
                Ble_electricity("20%", ELECTRIC_DRAWABLES[1]);
                break;
            case 0x03:
                Ble_electricity("40%", ELECTRIC_DRAWABLES[2]);
                break;
            case 0x04:
                Ble_electricity("60%", ELECTRIC_DRAWABLES[3]);
                break;
            case 0x05:
                Ble_electricity("80%", ELECTRIC_DRAWABLES[4]);
                break;
            case 0x06:
                Ble_electricity("100%", ELECTRIC_DRAWABLES[5]);
                break;
            case 111:
                Ble_electricity("正在充电", ELECTRIC_DRAWABLES[6]);
                // The device name is read under the current username as the key, with an empty
                // string if nothing is stored.
                String bleName = mShared.getString(mApp.mCurrentUser.getUsername(), "");
                CancelCallTransfer(bleName);
                break;
            default:
                Ble_electricity("请关机充电", ELECTRIC_DRAWABLES[6]);
                break;
        }
    }

    private void Ble_electricity(String percent, int imageId) {

        mAct.mApp.mTipMenu[1].setPath(percent);
        mAct.mApp.mTipMenu[1].setImageResource(imageId);
        mAct.mApp.mTipMenu[1].invalidate();
    }


    /**
     * Copies the parameter bytes into a fixed 20-byte frame and leaves the remaining bytes zero.
     * Empty input returns null, and more than 20 bytes throws ArrayIndexOutOfBoundsException.
     */
    public static byte[] CreateOrder5A(byte[] orderPrm) {
        byte[] beforeOrderData5A = new byte[20];
        int prmLen = orderPrm.length;
        if (prmLen == 0) {
            return null;
        }
        for (int i = 0; i < prmLen; i++) {
            beforeOrderData5A[i] = orderPrm[i];
        }
        for (int i = prmLen; i < beforeOrderData5A.length; i++) {
            beforeOrderData5A[i] = 0x00;
        }
        return beforeOrderData5A;
    }

    public void CancelCallTransfer(String bleName) {
        // Nothing happens unless the "isTransfer" flag is set and the phone fragment's call button
        // exists.
        boolean isTransfer = mShared.getBoolean("isTransfer", false);
        if (isTransfer) {
            if (PhoneFragment.mCallPhone != null) {
                // The prefix at index 1 is URI-encoded into a tel: URI and dialed with
                // ACTION_CALL, which requires the CALL_PHONE permission.
                String dialNumber = mApp.mStrPrefix[1];
                StringBuffer sb = new StringBuffer();
                dialNumber = Uri.encode(dialNumber);
                dialNumber = sb.append("tel:").append(dialNumber).toString();
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(dialNumber));
                mEditor.putBoolean("isTransfer", false);
                long start = mShared.getLong("startTime", 0);
                if (start != 0 && mApp.mSportInfo != null) {
                    Date date = new Date();
                    // Elapsed whole seconds since "startTime", truncated: a start 95,400 ms ago
                    // gives 95. A stored start of 0 or a missing mSportInfo skips recording.
                    int time = (int) ((date.getTime() - start) / 1000);
                    Log.i("本次呼转时长：", time + "");
                    mApp.mSportInfo.increment("total_duration_call_transfer", time);
                    mApp.mSportInfo.saveInBackground();

                }
                PhoneFragment.mCallPhone.setBackgroundResource(R.drawable.icon_call_change);
                // Once the cleared flag is committed, later charging reports skip this block
                // instead of dialing again.
                mEditor.commit();
                mAct.startActivity(intent);

            }
        }
    }

}
