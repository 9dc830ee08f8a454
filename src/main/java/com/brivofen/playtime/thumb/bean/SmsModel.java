/*
 * Immutable record of one SMS, filled once by the constructor; BleProtocolUtil.getSmsModel builds
 * it from a device frame and MessageFragment shows its name, body and date.
 */
package com.brivofen.playtime.thumb.bean;

/**
 * 一条短信：联系人名(无联系人时为号码)、号码、内容、类型("1"为收到的)和时间(毫秒)
 */
public class SmsModel {
	private String name;
	private String address;
	private String body;
	private String type;
	private long date;

	public SmsModel(String name, String address, String body, String type, long date) {
		this.name = name;
		this.address = address;
		this.body = body;
		this.type = type;
		this.date = date;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getBody() {
		return body;
	}

	public String getType() {
		return type;
	}

	public long getDate() {
		return date;
	}
}
