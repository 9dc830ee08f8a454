/*
 * Formats a millisecond timestamp string for the message list.
 */
package com.brivofen.playtime.thumb.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BaseUtil {

	/**
	 * 毫秒数转成 yyyy-MM-dd HH:mm:ss
	 * @param millis 毫秒数的字符串
	 */
	public static String getStrTime(String millis) {
		// Uses the default locale and time zone; input that is not a whole number throws
		// NumberFormatException.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(millis)));
	}
}
