/*
 * Builds byte-array commands for the wristband and passes them to the Bluetooth server reached
 * through the application object. Each command method fills a fixed header and appends any
 * payload, which may be converted from hex strings, date fields or UTF-16 text. It then hands the
 * bytes to sendOrder. Frames keep their built length through CreateOrder or are zero-padded to 20
 * bytes through CreateOrder20. The static sending methods rely on mApp, which is set only when
 * getInstance first builds the singleton, so getInstance must run before countStep or sendOrder. A
 * long SMS is not sent here; formatLBagData splits it into frames that are returned to the caller.
 */
package com.brivofen.playtime.thumb.blueService;

import android.util.Log;

import com.brivofen.playtime.thumb.MyApplication;
import com.brivofen.playtime.thumb.utils.BleProtocolUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 设备简易指令工厂(挂断电话，接听电话等短小指令方法写在这里);
 * 需向手环发送短小指令就调本类里的方法;
 */

public class OrderFactory {
	/**
	 * Static and shared by the instance and static methods. It stays null until the first
	 * getInstance call.
	 */
	private static MyApplication mApp;
	private static OrderFactory mOrderFactory;
	private OrderFactory(MyApplication app){
		mApp = app;
	}

	//------------------------------------------------------------------------
	/**
	 * 获取OrderFactory唯一实例
	 * @param app 全局上下文对象
	 * @return   OrderFactory唯一实例
	 */
	public synchronized static OrderFactory getInstance(MyApplication app){
		// Only the first caller's app is stored. The argument on later calls is ignored.
		if(mOrderFactory==null){
			mOrderFactory = new OrderFactory(app);
		}
		return mOrderFactory;
	}

	/**
	 * 长帧数据传送完毕返回19的指令
	 * @param allLength  整个长帧数据包的长度
	 * @param bagLength  分包的长度
	 */
	public  void sendSendOrder19(int allLength,int bagLength){
		// The hex length is left-padded so the last four characters give two bytes. For example,
		// 300 becomes "0000012c", then "012c", so hBit is 0x01 and lBit is 0x2C. Lengths above
		// 0xFFFF lose their high digits.
		String length ="0000"+Integer.toHexString(allLength);
		byte[] temp = length.substring(length.length()-4, length.length()).getBytes();
		byte hBit = uniteBytes(temp[0], temp[1]);
		byte lBit = uniteBytes(temp[2], temp[3]);
		// The high and low length bytes appear twice in this frame.
		byte[] bytes = {0x5A,0x19,0x00,(byte) 0xFF,0x00,0x00,hBit,lBit,hBit,lBit};
		sendOrder(CreateOrder(bytes));

		// The log line prints the 20-byte padded form, not the 10 bytes actually sent.
		Log.i("发送了19指令",  BleProtocolUtil.bytes2HexString(CreateOrder20(bytes)));
	}

	/**
	 * 接收方接收完毕长帧数据，返回19的指令
	 */
	public void  receiverSendOrder19(){
		byte[] bytes = {0x5A,0x19,0x00,(byte) 0xFF,0x01};
		sendOrder(CreateOrder(bytes));
	}


	/**
	 * 发送拨打电话指令
	 * @param inTelNum 电话号码
	 */
	public  void sendCallOutOrder(String inTelNum){
		String telStr = BleProtocolUtil.convertNum(inTelNum);
		// HexString2Bytes packs each character pair into one byte, so an odd trailing character is
		// dropped.
		byte[] telNumberBytes = HexString2Bytes(telStr);
		// Byte count of the packed number, e.g. 12 hex chars give 6.
		byte  len  =  BleProtocolUtil.getByteHexLen(telStr.length()/2);
		byte bytes[] = {0x5A,0x19,0x00,0x00,0x08,0x00,len};
		sendOrder(CreateOrder(bytes, telNumberBytes));

		// The frame is built a second time only for the log line.
		Log.i("打出的电话",BleProtocolUtil.bytes2HexString(CreateOrder(bytes, telNumberBytes)));
	}

	/**
	 * 发送接听电话指令
	 */
	public  void sendAnswerPhoneOrder(){
		byte bytes[] = {0x5A,0x19,0x00,0x00,0x09,0x00,0x00};
		sendOrder(CreateOrder(bytes));
	}

	/**
	 * 发送挂断电话指令
	 */
	public  void sendHangOffOrder(){
		byte bytes[] = {0x5A,0x19,0x00,0x00,0x0A,0x00,0x00};
		sendOrder(CreateOrder(bytes));
	}

	/**
	 * 发送短信指令
	 * @param inTelNum 电话号码
	 * @param inSmsBody 短信内容
	 */
	public  ArrayList<byte []> sendSMSOrder(String inTelNum,String inSmsBody){
		String telStr = BleProtocolUtil.convertNum(inTelNum);
		byte[] temTelNumberBytes = HexString2Bytes(telStr);
		byte  telLen  =  BleProtocolUtil.getByteHexLen(telStr.length()/2);
		byte[] smsBody  =  str2Unicode(inSmsBody);
		// Counts the number bytes, one number-length byte and the text bytes. For example, a
		// 6-byte number and 3 characters (6 bytes) give 13, which still fits one frame.
		int allLen = temTelNumberBytes.length + 1 + smsBody.length ;
		ArrayList<byte []> outBytes = new ArrayList<byte []>();
		if(allLen<=13){
			// This equals allLen + 7, so at the 13 limit the frame is exactly 20 bytes.
			int length = temTelNumberBytes.length+8+smsBody.length;
			byte sendData[] = new byte[length];
			for(int i=0;i<length;i++)
				sendData[i] = 0;
			sendData[0] = 0X5A;
			sendData[1] = 0X19;
			sendData[2] = 0X00;
			sendData[3] = 0X00;
			sendData[4] = 0X0B;
			sendData[5] = 0X00;
			sendData[6] = BleProtocolUtil.getByteHexLen(allLen);
			sendData[7] = telLen;
			for(int j=0;j<temTelNumberBytes.length;j++)
				sendData[j+8] = temTelNumberBytes[j];
			for(int k=0;k<smsBody.length;k++)
				sendData[k+8+temTelNumberBytes.length] = smsBody[k];
			// The short form is both sent here and returned in the list.
			sendOrder(sendData);

			Log.i("发送短信测试",BleProtocolUtil.bytes2HexString(sendData));
			outBytes.add(sendData);
		}else{
			// 超长短信按长帧分包返回，由调用方发送
			String length ="0000"+Integer.toHexString(allLen);
			byte[] temp = length.substring(length.length()-4, length.length()).getBytes();
			byte hBit = uniteBytes(temp[0], temp[1]);
			byte lBit = uniteBytes(temp[2], temp[3]);
			// Payload layout: a marker byte, two length bytes, the number-length byte, the number,
			// then the text. The resulting frames are only returned, so the caller must send each
			// one.
			byte[] bytes = new byte[temTelNumberBytes.length + 4 + smsBody.length];
			bytes[0] = 0X0B;
			bytes[1] = hBit;
			bytes[2] = lBit;
			bytes[3] = telLen;
			System.arraycopy(temTelNumberBytes, 0, bytes, 4, temTelNumberBytes.length);
			System.arraycopy(smsBody, 0, bytes, 4+temTelNumberBytes.length, smsBody.length);
			ArrayList<byte[]> smsByteList = formatLBagData(bytes);
			outBytes.addAll(smsByteList);
		}
		return outBytes;
	}

	/**
	 *  对时指令
	 */
	public  void sendSetDateOrder(){
		Date date = new Date();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmmss");
		String strTime = simpleDateFormat.format(date);
		String hexStr  = "";
		// Each two-digit field of yyMMddHHmmss becomes one byte holding its value; for example, 45
		// becomes "2d".
		for(int i=0;i<strTime.length();i+=2){
			String temp = Integer.toHexString(Integer.parseInt(strTime.substring(i, i+2)));
			if(temp.length()<2)
				temp = "0" + temp;
			hexStr  = hexStr  + temp;
		}
		byte[] content = HexString2Bytes(hexStr);
		// The header is followed by the six time bytes.
		byte bytes[] = {0x5A,0x19,0x00,0x00,0x0C,0x00,0x07,0x01};
		sendOrder(CreateOrder(bytes,content));
	}

	/**
	 * 发送app端对挂断情况的响应（response）
	 * @param getResult  0x01 已收到    0x02 已收到，已挂断
	 */
	public void responseCallLog(byte getResult){
		byte bytes[] = {0x5A,0x19,0x00,0x00,0x0E,0x00,0X01,getResult};
		sendOrder(CreateOrder(bytes));
	}

	/**
	 * 关闭/打开 广播功能的开关
	 * @param isBroadcastTel       0x00:来电广播打开 0X01：来电广播关闭
	 * @param isBroadcastTime      0x00:时间广播打开 0X01：时间广播关闭
	 */
	public void sendSwitchCtr(byte isBroadcastTel , byte isBroadcastTime ){
		byte bytes[] = {0x5A,0x19,0x00,0x00,0x0F,0x00,0X02,isBroadcastTel,isBroadcastTime};
		sendOrder(CreateOrder(bytes));
	}

	/**
	 *  发送紧急联系人号码
	 * @param inTelNum 电话号码
	 */
	public void sendFamilyNumberOrder(String inTelNum)
	{
		String temp = BleProtocolUtil.convertNum(inTelNum);
		byte len = BleProtocolUtil.getByteHexLen(temp.length() / 2);
		byte bytes[] = {0x5A, 0x19, 0x00, 0x00, 0x10, 0x00, len};
		byte[] telNumberBytes = HexString2Bytes(temp);

		Log.i("发送了设置情亲号码指令",BleProtocolUtil.bytes2HexString(CreateOrder(bytes, telNumberBytes)));
		sendOrder(CreateOrder(bytes, telNumberBytes));
	}

	/**
	 *  查询电量指令
	 */
	public void queryBatteryLevel(){
		byte bytes[] = {0x5A,0x0D,0x00,(byte) 0x80};
		sendOrder(CreateOrder(bytes));
	}

	/**
	 * 发送计步指令
	 */
	public static void countStep(){
		Date date = new Date();
		// Uses the Date getters, giving a two-digit year and a 1-based month. countStep is static
		// and still needs mApp to have been set.
		String year = getHexByDate((date.getYear()+1900)%100);
		String month = getHexByDate(date.getMonth()+1);
		int yesterdayLast = date.getDate()-1;
		getHexByDate(yesterdayLast);
		String today  = getHexByDate(date.getDate());

		// The header is followed by year, month and day written twice, for 9 bytes that
		// CreateOrder20 pads to 20.
		String strTime =  "5A0300" + year+month+today+
							year+month+today;
		sendOrder(CreateOrder20(BleProtocolUtil.HexStr2Bytes(strTime)));
	}

	/**
	 * 收到指令后的响应，以5A开头回复。
	 */
	public void send5BReply(){
		byte bytes[] = {0x5A,0x05};
        sendOrder(CreateOrder20(bytes));
	}

    /**
     * 设备上传电池电量
     */
    public void ElectricityOrder(){
        byte bytes[] = {0x5A,0x19,0x00,0x00,0x11,0x00,0x00};
        sendOrder(CreateOrder(bytes));
    }

    /**
     * app主动查询设备信息
     */
    public void DeviceInfo(){
        byte bytes[] = {0x5A,0x10,0x00};
        sendOrder(CreateOrder(bytes));
	}


	/**
	 *  发送同步个人信息指令
	 */
	public void sendSyncPrmOrder(){
		Log.i("wodaol", "sendSyncPrmOrder");
		Date date = new Date();
		String year = getHexByDate((date.getYear()+1900)%100);
		String month = getHexByDate(date.getMonth()+1);
		String day = getHexByDate(date.getDate());
		String hour = getHexByDate(date.getHours());
		String minute = getHexByDate(date.getMinutes());
		String second = getHexByDate(date.getSeconds());

		// The header plus six date-time bytes makes 9 bytes, padded to 20.
		String strTime =  "5A0100" + year+month+day+
				hour+minute+second;
		sendOrder(CreateOrder20(BleProtocolUtil.HexStr2Bytes(strTime)));
	}
	//------------------------------------------------------------------------

	/**
	 * 发送到手环端
	 *
	 * @param inOrder 指令数据
	 */
	public static void sendOrder(byte[] inOrder) {
		// Requires mApp to have been set by getInstance first, or this dereference throws
		// NullPointerException.
		mApp.mBlueManage.mBlueServer.sendOrder(inOrder);
	}


	/**
	 * Returns a copy of the array with the same length. An empty input yields null rather than an
	 * empty array.
	 */
	public static byte[] CreateOrder(byte[] orderPrm) {
		byte[] bytes = new byte[orderPrm.length];
		int len = orderPrm.length;
		
		if(len==0){
			bytes = null;
		}else{
			for(int i=0;i<len;i++){
				bytes[i] = orderPrm[i];
			}
		}
		return bytes;
	}

	/**
	 * 生成固定20个字节的命令，手环是按照20字节处理
	 * @param orderPrm 指令内容
	 * @return 补零到20字节的指令，内容为空时返回null
     */
	public static byte[] CreateOrder20(byte[] orderPrm){
		// Input must be at most 20 bytes, since it is copied into a fixed 20-byte array.
		byte[] bytes = new byte[20];
		int len = orderPrm.length;
		if(len==0){
			return null;
		}else{
			for(int i=0;i<len;i++){
				bytes[i] = orderPrm[i];
			}
			for (int i = len; i < 20; i++) {
				bytes[i] = 0;
			}
		}
		return bytes;
	}
	

	

	/**
	 * Joins the header and payload. An empty header returns null even when the payload is not
	 * empty.
	 */
	public static byte[] CreateOrder(byte[] orderPrm, byte[] telBytes) {
		byte[] bytes = new byte[orderPrm.length + telBytes.length];

		int len = orderPrm.length;
		if (len == 0) {
			return null;
		} else {
			for (int i = 0; i < len; i++) {
				bytes[i] = orderPrm[i];
			}
			for (int i = len; i < (len + telBytes.length); i++) {
				bytes[i] = telBytes[i - len];
			}
		}
		return bytes;
	}

	/**
	 * 16进制字符串转成byte数组
	 *
	 * @param src 16进制字符串
	 * @return byte数组
	 */
	private byte[] HexString2Bytes(String src) {
		// Every character must be a hex digit, or uniteBytes throws NumberFormatException through
		// Byte.decode.
		int len = src.length() / 2;
		byte[] tmp = src.getBytes();
		byte[] ret = new byte[len];
		for (int i = 0; i < len; i++) {
			ret[i] = uniteBytes(tmp[i * 2], tmp[i * 2 + 1]);
		}
		return ret;
	}

	/**
	 * 两个十六进制字符合并成一个byte
	 *
	 * @param src0 高位字符
	 * @param src1 低位字符
	 * @return byte
	 */
	private byte uniteBytes(byte src0, byte src1) {
		// Each character is parsed as one hex digit. The first is shifted into the high nibble,
		// and since the nibbles do not overlap, XOR acts as OR; '1' and 'a' give 0x1A.
		byte _b0 = Byte.decode("0x" + new String(new byte[]{src0}));
		_b0 = (byte) (_b0 << 4);
		byte _b1 = Byte.decode("0x" + new String(new byte[]{src1}));
		byte ret = (byte) (_b0 ^ _b1);
		return ret;
	}

	/**
	 * Each UTF-16 char becomes two big-endian bytes; for example, 'A' (0x41) becomes "0041", which
	 * gives 0x00, 0x41.
	 */
	private byte[] str2Unicode(String inStr) {
		byte[] strBytes = new byte[inStr.length() * 2];
		for (int i = 0; i < inStr.length(); i++) {
			char charc = inStr.charAt(i);
			String unicodeCharc = Integer.toHexString(charc);
			// Chars below 0x1000 are padded to four hex digits.
			while (unicodeCharc.length() < 4) unicodeCharc = "0" + unicodeCharc;
			byte[] temp = unicodeCharc.getBytes();
			byte hBit = uniteBytes(temp[0], temp[1]);
			byte lBit = uniteBytes(temp[2], temp[3]);
			strBytes[i * 2] = hBit;
			strBytes[i * 2 + 1] = lBit;
		}
		return strBytes;
	}

	/**
	 * 将长帧短信数据包，整合为标准的一包20个byte形式，并计算long包CRC
	 *
	 * @param allByte 所有分包数据
	 * @return Long短信的分包数据
	 */
	private ArrayList<byte[]> formatLBagData(byte[] allByte) {
		// The CRC covers the whole payload and is computed before splitting.
		short crc = BleProtocolUtil.crcCcitt(allByte);
		ArrayList<byte[]> content = new ArrayList<byte[]>();
		// The payload is cut into 17-byte slices after one 10-byte header frame. For 40 bytes, mod
		// is 6 and there are 4 frames: the header, two 20-byte frames and a 9-byte last frame. For
		// 34 bytes, mod is reset to 17, so the last frame is a full 20 bytes.
		int mod = allByte.length % 17;
		int arrayCount;
		if (mod == 0) {
			arrayCount = allByte.length / 17 + 1;
			mod = 17;
		} else {
			arrayCount = allByte.length / 17 + 2;
		}
		for (int i = 0; i < arrayCount; i++) {
			byte bytes[];
			if (i == 0) {
				bytes = new byte[10];
			} else if (i == arrayCount - 1) {
				bytes = new byte[mod + 3];
			} else {
				bytes = new byte[20];
			}
			for (int k = 0; k < bytes.length; k++) {
				if (k == 0)
					bytes[0] = (byte) 0x5A;
				else if (k == 1)
					bytes[1] = 0x05;
				else if (k == 2) {
					// The last frame is marked 0xFF. The others are numbered from 1, so the header
					// is 1 and data frames are 2, 3 and so on.
					if (i == arrayCount - 1) {
						bytes[2] = (byte) 0xFF;
					} else {
						bytes[2] = (byte) (i + 1);
					}
				} else {
					// Header layout: bytes 3–4 hold the length high/low, bytes 5–6 are zero, bytes
					// 7–8 hold the CRC and byte 9 is 0x19. The else branch is reached at k equal
					// to 3 or 5.
					if (i == 0) {
						if (k == 4)
							bytes[4] = (byte) allByte.length;
						else if (k == 6)
							bytes[6] = 0x00;
						else if (k == 7 || k == 8) {
							bytes[7] = (byte) (crc >>> 8);
							bytes[8] = (byte) (crc & 0x00FF);
						} else if (k == 9)
							bytes[9] = 0x19;
						else {
							bytes[3] = (byte) (allByte.length >>> 8);
							bytes[5] = 0x00;
						}
					} else {
						// Data frame i holds payload bytes from (i−1)*17. The index check leaves
						// any byte past the payload at zero.
						int index = (i - 1) * 17 + k - 3;
						if (index < allByte.length)
							bytes[k] = allByte[index];
					}
				}
			}
			content.add(bytes);
		}
		return content;
	}

	/**
	 * Pads single digits with a leading zero, so 12 gives "0c". Values above 255 give more than
	 * two digits.
	 */
	public static String getHexByDate(int inContent){
		 String temp = Integer.toHexString(inContent);
		 if(temp.length()<2){
			temp = "0" + temp;}
		return temp;
	}
}
