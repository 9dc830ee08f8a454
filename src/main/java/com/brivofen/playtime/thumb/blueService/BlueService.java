/*
 * Acts as the GATT callback for the device link. connect finds the bonded device by name,
 * onConnectionStateChange starts service discovery, and onServicesDiscovered keeps the write
 * characteristic and turns on notifications. mWriteCharacteristic doubles as the connected flag
 * for sendOrder: discovery sets it and any other state change clears it.
 */
package com.brivofen.playtime.thumb.blueService;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brivofen.playtime.thumb.R;
import com.brivofen.playtime.thumb.utils.BleProtocolUtil;

import java.util.UUID;

/**
 * 与拇机的BLE GATT连接：连接名为R.string.ble_device_name的已配对设备，接收其通知特征的数据，
 * 指令写到其写特征。收到的每帧转成小写16进制，带allContent广播出去：
 * 5a05长帧经ReTransCheck拼好后、5a19帧从第4字节起的内容，类型0b的作为SMS_NOTIFY_BROADCAST
 * (有序广播)，其他作为DEVICE_NOTIFY_BROADCAST；其余的帧整帧作为OUT_TRANSFER_BROADCAST。
 */
public class BlueService extends BluetoothGattCallback {
	private static final String TAG = "BlueService";
	public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	/**
	 * The standard Client Characteristic Configuration descriptor, written to make the device send
	 * notifications.
	 */
	public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private Context mContext;
	private ReTransCheck mReTransCheck;
	private BluetoothGatt mGatt;
	private BluetoothGattCharacteristic mWriteCharacteristic;

	public BlueService(Context context) {
		mContext = context;
		mReTransCheck = new ReTransCheck(this);
	}

	/**
	 * 连接已配对的拇机，已连接或没有蓝牙时什么也不做
	 */
	public void connect() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (mGatt != null || adapter == null) {
			return;
		}
		String name = mContext.getString(R.string.ble_device_name);
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			// Devices with no name never match, since equals with null is false.
			if (name.equals(device.getName())) {
				// With autoConnect true the system keeps reconnecting to the device; mGatt stays
				// set, so later connect calls return at once.
				mGatt = device.connectGatt(mContext, true, this);
				return;
			}
		}
		Log.i(TAG, "没有已配对的" + name);
	}

	/**
	 * 指令写到设备，未连接时丢弃
	 */
	public void sendOrder(byte[] order) {
		if (mWriteCharacteristic == null) {
			Log.i(TAG, "未连接，丢弃指令 " + BleProtocolUtil.bytes2HexString(order));
			return;
		}
		mWriteCharacteristic.setValue(order);
		// mGatt is non-null here because the write characteristic is only found after connect has
		// set it.
		mGatt.writeCharacteristic(mWriteCharacteristic);
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			gatt.discoverServices();
		} else {
			// Any state other than connected drops the write characteristic, so orders are
			// discarded until discovery runs again.
			mWriteCharacteristic = null;
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		BluetoothGattService service = gatt.getService(SERVICE_UUID);
		if (service == null) {
			return;
		}
		mWriteCharacteristic = service.getCharacteristic(WRITE_UUID);
		BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
		// Both steps are needed: the local flag routes notifications to this callback, and the
		// descriptor write tells the device to send them.
		if (notify != null && gatt.setCharacteristicNotification(notify, true)) {
			BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CONFIG_UUID);
			if (config != null) {
				config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(config);
			}
		}
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		// The hex is lower case, so the prefix checks below must use lower-case digits.
		String frame = BleProtocolUtil.bytes2HexString(characteristic.getValue());
		if (frame.startsWith("5a05")) {
			// 每个长帧从头帧开始用新的ReTransCheck，它会清空上一包的分包
			if (frame.startsWith("5a0501")) {
				mReTransCheck = new ReTransCheck(this);
			}
			mReTransCheck.addTempValue(frame);
			// Content goes out only once every part has arrived, whether this frame is the last
			// one or a retransmission has been opened.
			if ((mReTransCheck.isEnd(frame) || mReTransCheck.isOpenReTrans()) && mReTransCheck.isReceiveAllContent()) {
				sendContent(mReTransCheck.getLongBagContents());
			}
		} else if (frame.startsWith("5a19")) {
			// Drops the first four bytes (eight hex digits), so a content starting with 0b is then
			// routed as an SMS.
			sendContent(frame.substring(8));
		} else {
			broadcast("OUT_TRANSFER_BROADCAST", frame, false);
		}
	}

	private void sendContent(String content) {
		if (content.startsWith("0b")) {
			// Ordered, so receivers run one at a time by priority and any of them may abort it.
			broadcast("SMS_NOTIFY_BROADCAST", content, true);
		} else {
			broadcast("DEVICE_NOTIFY_BROADCAST", content, false);
		}
	}

	private void broadcast(String action, String content, boolean ordered) {
		Intent intent = new Intent(action);
		intent.putExtra("allContent", content);
		if (ordered) {
			mContext.sendOrderedBroadcast(intent, null);
		} else {
			mContext.sendBroadcast(intent);
		}
	}
}
