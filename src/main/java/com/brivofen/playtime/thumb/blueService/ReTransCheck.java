/*
 * Collects incoming long-frame packets as lowercase hex strings, tracks which data frames have
 * arrived and requests missing ones. A header packet starting "5a0501" records the length, a
 * two-byte field later echoed in requests, the CRC text and a type, and resets tracking through
 * initCheckMap. Each other packet is stored under its first six hex characters. When an end packet
 * arrives while any expected frame is still false, beginDropReTrans sends a bitmap of the frame
 * states. getLongBagContents joins the stored payloads in insertion order. The maps and bagOrder
 * are static, so all instances share them, and each constructor call replaces the maps.
 */
package com.brivofen.playtime.thumb.blueService;

import com.brivofen.playtime.thumb.utils.BleProtocolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 长帧分包数据的接收校验与丢包重传请求
 */
public class ReTransCheck {
	private BlueService bleService;
	private static  Map<String,Boolean> mCheckMap;
	private static Map<String,String> mTempContent;
	private static String bagOrder;
	private String orderType = null;
	private String mCrcOfBag;
	private int bagLength;
	private boolean isOpenReTrans = false;
	public ReTransCheck(BlueService thiz){
		bleService = thiz;
		mCheckMap  = new HashMap<String, Boolean>();
		mTempContent = new LinkedHashMap<String, String>() ;
    }
	
	private void initCheckMap(String bagLen){
		// bagLen is two hex bytes. Frames expected equal ceil(len/17), e.g. 0x0028 = 40 gives keys
		// 5a0502, 5a0503, 5a05ff. The previous bag's frames are dropped first.
		mCheckMap.clear();
		mTempContent.clear();
		int len = Integer.parseInt(bagLen, 16);
		int mapLen;
		if(len%17 == 0){
			mapLen = len/17 ;
		}else{     
			mapLen = (len/17)+1;
		}
		for(int i=0;i<mapLen;i++){
			String key;
			if(i==(mapLen-1)){
				key= "5a05ff";
			}else{
				key = "5a05" + OrderFactory.getHexByDate(i+2);
			}
			mCheckMap.put(key, false);
			mTempContent.put(key, "");
		}
	}
	
	/**
	 * Keys are compared as lowercase hex, so values must arrive in that form.
	 */
	public void addTempValue(String value){
	    if(value != null && value.length() >= 6){
	    	String orderHead = value.substring(0, 6);
	    	if(orderHead.equals("5a0501")){
	    		if(value.length() < 20){
	    			return;
	    		}
	    		// Header fields by hex offset: 6–10 length, 10–14 echoed field, 14–18 CRC, 18–20
	    		// type. A header shorter than 20 characters is ignored.
	    		mCrcOfBag = value.substring(14, 18);
	    		bagLength = Integer.parseInt(value.substring(6, 10), 16);
	    		bagOrder = value.substring(10, 14);
	    		initCheckMap(value.substring(6,10));
	    		orderType = value.substring(18, 20);
	    	}else{
	    		// A key not created by initCheckMap is still added, which grows both maps.
	    		mCheckMap.put(orderHead, isCorrect(value));
	    		mTempContent.put(orderHead, value.substring(6, value.length()));
	        	// A request goes out only once an end packet ("f0" or "ff") arrives.
	        	if(isEnd(value) && !isReceiveAllContent()){
	        		beginDropReTrans();
	        		isOpenReTrans = true;
	    		} 
	    	}
	    }
	}
	
	private void  beginDropReTrans(){
		Set<String> keySet = mCheckMap.keySet();
		int bytesSize ;
		// One bitmap byte covers eight frames, rounded up; for example, 3 keys need 1 byte.
		if(keySet.size()%8 ==0){
			bytesSize = keySet.size()/8;
		}else{
			bytesSize = keySet.size()/8 + 1;
		}
		byte[] bitBytes = new byte[bytesSize];
		List<Boolean> bitList = new ArrayList<Boolean>();
		for(int i=0;i<bytesSize*8;i++){
			bitList.add(true);
		}
		for(String key:keySet){
			if(!mCheckMap.get(key)){
			    // Subtracting 2 puts frame 02 at bit 0. The range check skips indices outside the
			    // list, such as the 253 produced by the "ff" key in a short bag.
			    int index = Integer.parseInt(key.substring(key.length()-2,key.length()),16)-2;
			    if(index >= 0 && index < bitList.size()){
			        bitList.set(index, false);
			    }
			}
		}
		// Flags are packed eight per byte, least-significant bit first; true means the frame was
		// received.
		for(int i=0,j=0;i<bitList.size();i+=8){
			bitBytes[j++] = toByte(bitList.subList(i, i+8).toArray());
		}
		
        bleService.sendOrder(CreateOrder(bitBytes));
	}
	
	/**
	 * Builds a 20-byte reply: 5b 05 00, the two bytes of bagOrder, the bitmap, then zeros. A
	 * header packet must have set bagOrder first, and the bitmap must fit in 15 bytes.
	 */
	private static byte[] CreateOrder(byte[] orderPrm) {
		byte[] bytes = new byte[20];
		int len = orderPrm.length;
		
		if(len==0){
			return null;
		} else{
			bytes[0] = 0x5b;
			bytes[1] = 0x05;
			bytes[2] = 0x00;
			byte order[] = BleProtocolUtil.HexStr2Bytes(bagOrder);
			bytes[3] = order[0];
			bytes[4] = order[1];
			for(int i=0;i<len;i++){
				bytes[i+5] = orderPrm[i];
			}
			for(int i=5 + len;i<20;i++)
				bytes[i] = 0;
		}
		return bytes;
	}
	
	/**  
	 * Boolean数组转成二进制byte类型
	 * @param bitList 八位的boolean数据
	 * @return 二进制byte
	 */
	private byte toByte(Object [] bitList){
		if(bitList==null||bitList.length<=0){
			return 0;
		}
		byte result = 0;
		int temp = 1;
		// Bit i is set when flag i is true, so [true, false, true] gives 0b101, which is 5.
		for(int i=0;i<Math.min(bitList.length, 8);i++){
			if((Boolean)bitList[i]) result += temp;
			temp = temp << 1;
		}
		return result;
	}
	
	public boolean isReceiveAllContent(){
		// Returns true on an empty map, for example before any header has arrived.
		for (String key : mCheckMap.keySet()) {
			if (!mCheckMap.get(key)) {
				return false;
			}
		}
		return true;
	}
	
	private Boolean isCorrect(String value){
		//this method should be implemented.
		return true;
	} 
	
	/**
     * 是否开启重传模式
     * @return 开启为true,否则false;
     */
    public boolean isOpenReTrans(){
    	return isOpenReTrans;
    }
    
	public String getLongBagContents() {
		String allContents = "";
		// orderType is null until a header packet arrives, so this call needs one to have been
		// received.
		if(getOrderType().equals("19")){   // 如果是接收到长帧数据包 发送19包的返回命令
			byte[] order = {0x5a,0x19,0x00,0x00,0x06,0x00,0x01,0x01};
			bleService.sendOrder(CreateOrderL(order));
		}
		// LinkedHashMap keeps the order from initCheckMap, so payloads join by frame number. Any
		// extra keys are appended after them.
		for (String key  : mTempContent.keySet()) {
			allContents += mTempContent.get(key);
		}
		return allContents;
	}
	
	public boolean isEnd(String value){
		boolean isEnd = false;
		if(value != null && value.length() >= 6){
			// The fifth and sixth hex characters are the frame-number byte.
			String end = value.substring(4, 6);
			isEnd = end.equals("f0")|| end.equals("ff");
		}
		return isEnd;
	}

	public String getOrderType() {
		return orderType;
	}

	public static byte[] CreateOrderL(byte[] orderPrm) {
		// Copies the array unchanged. An empty input yields null.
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
}
