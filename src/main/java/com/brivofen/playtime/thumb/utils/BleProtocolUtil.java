/*
 * Static helpers for the device's hex frame format. They cover byte and hex conversion, phone
 * number packing, CRC, step sums and dates. getSmsModel decodes an SMS frame into an SmsModel,
 * looking up the sender in the contacts.
 */
package com.brivofen.playtime.thumb.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.brivofen.playtime.thumb.bean.SmsModel;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

/**
 * 拇机蓝牙协议的编解码工具
 */
public class BleProtocolUtil {

	/**
	 * byte数组转成小写16进制字符串，如 {0x5A,0x0B} 得 "5a0b"
	 */
	public static String bytes2HexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xFF stops negative bytes from sign extending, so (byte)0xA5 prints as
			// a5, not ffffffa5.
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * 16进制字符串(大小写均可)转成byte数组
	 */
	public static byte[] HexStr2Bytes(String src) {
		// An odd-length input loses its last hex digit.
		byte[] ret = new byte[src.length() / 2];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (byte) Integer.parseInt(src.substring(i * 2, i * 2 + 2), 16);
		}
		return ret;
	}

	/**
	 * 号码打包：每字节两位数字，位数为奇数时末尾补f，如 "12345" 得 "12345f"
	 */
	public static String convertNum(String num) {
		return num.length() % 2 == 0 ? num : num + "f";
	}

	/**
	 * convertNum的逆过程：去掉补位的f
	 */
	public static String reverseConvertNum(String hex) {
		// Only one trailing f is removed, upper or lower case, so 12345F gives 12345.
		return hex.toLowerCase().endsWith("f") ? hex.substring(0, hex.length() - 1) : hex;
	}

	/**
	 * 长度值转成一个字节
	 */
	public static byte getByteHexLen(int len) {
		// Keeps only the low eight bits, so 300 becomes 44.
		return (byte) len;
	}

	/**
	 * CRC-16/CCITT (poly 0x1021 reflected, init 0, as in Kermit): "123456789" gives 0x2189
	 */
	public static short crcCcitt(byte[] bytes) {
		int crc = 0;
		for (byte b : bytes) {
			crc ^= b & 0xFF;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
			}
		}
		return (short) crc;
	}

	/**
	 * 记步数据求和：每两个字节(高位在前)为一个步数，补零的部分不计
	 */
	public static int countStep(String data) {
		int sum = 0;
		// Each step count is four hex digits, and a tail of one to three digits is ignored; for
		// example 000a0014 sums to 10 + 20 = 30.
		for (int i = 0; i + 4 <= data.length(); i += 4) {
			sum += Integer.parseInt(data.substring(i, i + 4), 16);
		}
		return sum;
	}

	/**
	 * 六个字节 yy MM dd HH mm ss (sendSetDateOrder写入的格式)转成日期
	 */
	public static Date getDateByHex(String hex) {
		byte[] b = HexStr2Bytes(hex.substring(0, 12));
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		// The year byte is added to 2000, and the month byte is reduced by one because Calendar
		// months start at 0; clear() leaves the milliseconds at zero.
		calendar.set(2000 + b[0], b[1] - 1, b[2], b[3], b[4], b[5]);
		return calendar.getTime();
	}

	/**
	 * 解析短信内容 "0b LLLL 号码长度 号码 内容"，内容为UTF-16大端编码
	 * @param type 短信类型，"1"为收到的
	 */
	public static SmsModel getSmsModel(Context context, String content, String type) {
		// LLLL counts the bytes after itself, and the number-length byte counts the packed
		// number's bytes. For sender 12345 and body A, the content 0b00060312345f0041 gives end 18
		// and bodyStart 14.
		int end = 6 + Integer.parseInt(content.substring(2, 6), 16) * 2;
		int bodyStart = 8 + Integer.parseInt(content.substring(6, 8), 16) * 2;
		String address = reverseConvertNum(content.substring(8, bodyStart));
		String body = new String(HexStr2Bytes(content.substring(bodyStart, end)), StandardCharsets.UTF_16BE);
		// The time is when the phone decoded the frame, not one carried in it.
		return new SmsModel(getContactName(context, address), address, body, type, System.currentTimeMillis());
	}

	/**
	 * 通讯录中该号码的联系人名，没有时返回号码本身
	 */
	private static String getContactName(Context context, String number) {
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		if (cursor == null) {
			return number;
		}
		try {
			// The first matching contact's name wins, and the cursor is closed on every path.
			return cursor.moveToFirst() ? cursor.getString(0) : number;
		} finally {
			cursor.close();
		}
	}
}
