/*
 * Drives the device link under Robolectric: tests start the activity through AppTest, feed hex
 * frames with deviceSends as if the device had sent them, and check what the app shows, posts,
 * logs or writes back, read with lastWritten. SMS frames come from smsFrames, and the tests only
 * count, drop or reorder them. The last tests call ReTransCheck and BleProtocolUtil directly, with
 * no activity.
 */
package com.brivofen.playtime.thumb.blueService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import com.brivofen.playtime.thumb.AppTest;
import com.brivofen.playtime.thumb.MainActivity;
import com.brivofen.playtime.thumb.utils.BleProtocolUtil;
import com.brivofen.playtime.thumb.widget.MyImageButtonPath;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

public class DeviceLinkTest extends AppTest {
    /**
     * Eighteen characters at two bytes each make a bag of 4 header bytes, 6 of number and 36 of
     * text, while seven copies give 4 + 6 + 252 = 262.
     */
    private static final String LONG_BODY = "拇机长短信测试，超过十三个字节的内容";

    /**
     * Fails unless exactly one notification exists, so a later message that added a second one
     * instead of replacing the first would show.
     */
    private Notification onlyNotification() {
        List<Notification> all = notifications().getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void stepFramesShowTheirSumInTheStepsTip() throws Exception {
        MyImageButtonPath steps = start().mApp.mTipMenu[0];
        // The frames carry 0x0064 + 0x0032 = 150 and then 0x0100 + 0x00c8 = 456; the second sum
        // replaces the first rather than adding to it.
        deviceSends("5a0d0000" + "00640032" + "00000000");
        assertEquals("150", steps.getPath());
        deviceSends("5a03001612" + "0100" + "00c8");
        assertEquals("456", steps.getPath());
    }

    @Test
    public void batteryFramesShowLevelChargingAndError() throws Exception {
        MainActivity activity = start();
        MyImageButtonPath battery = activity.mApp.mTipMenu[1];
        // These frames differ only in their last three bytes; the error case accepts either text,
        // so the test does not pin which one the app picks.
        deviceSends("5a190000" + "110003" + "000004");
        assertEquals("60%", battery.getPath());
        deviceSends("5a190000" + "110003" + "010106");
        assertEquals("正在充电", battery.getPath());
        deviceSends("5a190000" + "110003" + "000009");
        assertTrue(Arrays.asList("请关机充电", "查询错误").contains(battery.getPath()));
    }

    @Test
    public void ordersReachTheDeviceAsTheirBytes() throws Exception {
        start();
        // Five digits are padded by convertNum to 10086f, three bytes, which is the 03 length byte
        // before it.
        OrderFactory.getInstance(app).sendCallOutOrder("10086");
        assertEquals("5a1900000800" + "03" + "10086f", lastWritten());
    }

    @Test
    public void longSmsFramesComeOutWholeAndAreAcknowledged() throws Exception {
        start();
        // The second bag is over 255 bytes long, so its length takes both header bytes.
        for (String body : new String[] { LONG_BODY, LONG_BODY.repeat(7) }) {
            for (String frame : smsFrames("13812345678", body)) {
                deviceSends(frame);
            }
            // Each whole bag must be acknowledged and give one notification with sender and full
            // body, the longer bag included.
            assertEquals("5a19000006000101", lastWritten());
            Notification sms = onlyNotification();
            assertEquals("13812345678", sms.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(body, sms.extras.getString(Notification.EXTRA_TEXT));
        }
    }

    @Test
    public void missingFrameIsAskedForAndTheResentFrameCompletesTheBag() throws Exception {
        start();
        List<String> frames = smsFrames("13812345678", LONG_BODY);
        // Dropping the third of four frames leaves a gap the app must report before it can join
        // the text.
        assertEquals(4, frames.size());
        String lost = frames.remove(2);
        for (String frame : frames) {
            deviceSends(frame);
        }
        // Bit 1, the frame numbered 03, is the one missing.
        assertEquals("5b0500" + "0000" + "fd" + "0000000000000000000000000000", lastWritten());
        // Resending only the lost frame is enough to complete the bag.
        deviceSends(lost);
        assertEquals(LONG_BODY, onlyNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aShorterBagAfterALongerOneJoinsOnlyItsOwnFrames() {
        // The longer bag's frames go in first, so any of its leftovers joined into the result
        // would break the equality below.
        ReTransCheck check = new ReTransCheck(new BlueService(app));
        List<String> shorter = smsFrames("13812345678", "回家吃饭");
        for (String frame : smsFrames("13812345678", LONG_BODY)) {
            check.addTempValue(frame);
        }
        for (String frame : shorter) {
            check.addTempValue(frame);
        }
        assertTrue(check.isReceiveAllContent());
        // The text is frames 1 and 2 of the shorter bag, each without its first six hex digits,
        // three bytes.
        assertEquals(shorter.get(1).substring(6) + shorter.get(2).substring(6), check.getLongBagContents());
    }

    @Test
    public void codecRules() {
        // Only an odd count of digits gets an f: eleven digits become six bytes, ten stay as they
        // are; a trailing uppercase F is also dropped.
        assertEquals("13812345678f", BleProtocolUtil.convertNum("13812345678"));
        assertEquals("1381234567", BleProtocolUtil.convertNum("1381234567"));
        assertEquals("13812345678", BleProtocolUtil.reverseConvertNum("13812345678F"));
        assertEquals("1381234567", BleProtocolUtil.reverseConvertNum("1381234567"));
        // The nine-digit string is the usual CRC check input, so this value pins which CCITT
        // variant is computed.
        assertEquals((short) 0x2189, BleProtocolUtil.crcCcitt("123456789".getBytes()));
        // 0xffff + 0x0002 = 65537 = 0x10001, so the counts are added without wrapping at 16 bits.
        assertEquals(0x10001, BleProtocolUtil.countStep("ffff0002" + "000000"));
        // Mixed-case hex is read, and written back in lower case.
        assertEquals("5a0bff", BleProtocolUtil.bytes2HexString(BleProtocolUtil.HexStr2Bytes("5A0bFf")));
    }

    @Test
    public void deviceRepliesAreLoggedWithTheirValues() throws Exception {
        start();
        // Clearing first makes get(0) the line these frames cause.
        ShadowLog.clear();
        // Each byte is a hex field: 0x10 is 16, 0x0c 12, 0x1f 31, 0x17 23, 0x3b 59, 0x3a 58; the
        // 0c reply logs under 设置, the 0d reply under shez.
        deviceSends("5a190000" + "0c0007" + "01" + "100c1f173b3a");
        deviceSends("5a190000" + "0d0007" + "01" + "100c1f173b3a");
        // The single byte 03 is logged as a count.
        deviceSends("5a190000" + "100001" + "03");
        assertEquals("接收成功，设备的当前日期时间：2016-12-31 23:59:58", ShadowLog.getLogsForTag("设置").get(0).msg);
        assertEquals("修改成功，设备的当前日期时间：2016-12-31 23:59:58", ShadowLog.getLogsForTag("shez").get(0).msg);
        assertEquals("3个", ShadowLog.getLogsForTag("亲情号码设置").get(0).msg);
    }
}
