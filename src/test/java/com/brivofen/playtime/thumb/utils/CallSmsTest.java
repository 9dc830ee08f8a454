/*
 * Checks the call and SMS paths under Robolectric: device frames fed through deviceSends must
 * bring up the incoming-call dialog, SMS notifications, the message list and badge, and a long
 * outgoing SMS must wait for the device's request before it is written. Call transfer is driven by
 * taps on PhoneFragment.mCallPhone and a number dialog, dials GSM forwarding codes, keeps its
 * state in the muji preferences and is ended by a charging frame, which also saves its duration as
 * a sport_info record.
 */
package com.brivofen.playtime.thumb.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivofen.playtime.thumb.AppTest;
import com.brivofen.playtime.thumb.MainActivity;
import com.brivofen.playtime.thumb.R;
import com.brivofen.playtime.thumb.phone.PhoneFragment;

import org.junit.Test;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class CallSmsTest extends AppTest {
    /**
     * The battery frame the tests below use to end a call transfer.
     */
    private static final String CHARGING = "5a190000" + "110003" + "000106";

    /** The number the app dialed last, null where it dialed nothing. */
    private String dialed() {
        // getNextStartedActivity removes the intent it returns, so each started call is seen once
        // and the next dialed() gives null.
        Intent call = shadowOf(app).getNextStartedActivity();
        return call == null ? null : call.getAction() + " " + call.getData().getSchemeSpecificPart();
    }

    private void enterNumber(String number) {
        // Acts on the dialog opened last, so the caller must have opened the number dialog first.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ed_config_phone)).setText(number);
        dialog.findViewById(R.id.tv_config_confirm).performClick();
    }

    @Test
    public void incomingCallShowsTheNumberAndAnswerIsSent() throws Exception {
        start();
        // Length 06 covers the six number bytes; the f pads eleven digits and must not appear in
        // the dialog.
        deviceSends("5a190000" + "010006" + "13812345678f");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("13812345678", ((TextView) dialog.findViewById(R.id.dialog_bigtitle)).getText().toString());
        dialog.findViewById(R.id.tv_dialogble_confirm).performClick();
        // Confirming must write the answer order and close the dialog.
        assertEquals("5a190000090000", lastWritten());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void smsIsNotifiedWithTheContactsNameListedAndBadged() throws Exception {
        RoboCursor contact = new RoboCursor();
        contact.setColumnNames(Collections.singletonList(ContactsContract.PhoneLookup.DISPLAY_NAME));
        contact.setResults(new Object[][] { { "妈妈" } });
        // The lookup answers only for this number's filter URI, so the contact name becomes the
        // title only if the app looks the sender up.
        shadowOf(app.getContentResolver()).setCursor(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, "13812345678"), contact);
        MainActivity activity = start();
        deviceSends(smsFrames("13812345678", "回家").get(0));

        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("妈妈", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("回家", notification.extras.getString(Notification.EXTRA_TEXT));
        // Badge 1 and the message list both reflect the one stored message.
        assertEquals(View.VISIBLE, activity.mApp.mBadgeBts.get(1).getVisibility());
        ListView list = (ListView) activity.findViewById(R.id.lv_message_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("回家", activity.mApp.mAllSms.get(0).getBody());

        // A newline and Cyrillic letters have fewer than four hex digits.
        deviceSends(smsFrames("13812345678", "Жы\n").get(0));
        // The notification at index 0 must now carry the new text, decoded from its shorter hex.
        assertEquals("Жы\n", notifications().getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void smsWithAnEmptyBodyPostsNothing() throws Exception {
        MainActivity activity = start();
        // Length 07 is the byte 06 plus six number bytes, leaving no body, so nothing may be
        // posted, stored or badged.
        deviceSends("5a190000" + "0b0007" + "06" + "13812345678f");
        assertTrue(notifications().getAllNotifications().isEmpty());
        assertTrue(activity.mApp.mAllSms.isEmpty());
        assertEquals(View.GONE, activity.mApp.mBadgeBts.get(1).getVisibility());
    }

    @Test
    public void longSmsIsHeldUntilTheDeviceAsksForIt() throws Exception {
        MainActivity activity = start();
        String body = "这是一条要分成好几帧发送的长短信";
        List<String> frames = smsFrames("13812345678", body);
        // Clearing drops what start() wrote, so written holds only what the send causes.
        written.clear();

        MuJiMethod.getInstance(activity).sendSMS("13812345678", body);
        // sendSMS alone writes nothing; the frames wait for the device.
        assertTrue(written.isEmpty());

        deviceSends("5a1300");
        // The frames, then the 19 order with the bag's length: 4 header bytes, 6 of number, 2 a char.
        frames.add("5a1900ff0000" + "002a" + "002a");
        // The body has 16 characters: 4 + 6 + 16 × 2 = 42 = 0x2a, the value written twice.
        assertEquals(frames, written);
        // A second request finds nothing left, so the count of written frames stays the same.
        deviceSends("5a1300");
        assertEquals(frames.size(), written.size());
    }

    @Test
    public void callTransferStartsOnTapAndEndsByChargingOrTap() throws Exception {
        start();
        SharedPreferences muji = app.getSharedPreferences("muji", Context.MODE_PRIVATE);

        // The first tap opens the number dialog; **21*number# is the GSM code that turns on
        // unconditional call forwarding.
        PhoneFragment.mCallPhone.performClick();
        enterNumber("13900000000");
        assertEquals(Intent.ACTION_CALL + " **21*13900000000#", dialed());
        assertTrue(muji.getBoolean("isTransfer", false));
        assertEquals(R.drawable.icon_call_changed, shadowOf(PhoneFragment.mCallPhone.getBackground()).getCreatedFromResId());
        // Moving startTime 90 seconds back makes the saved duration about 90 without waiting.
        muji.edit().putLong("startTime", System.currentTimeMillis() - 90000).commit();

        // Charging must dial ##21#, the GSM code that cancels the forwarding, and the null after
        // it shows it was dialed once.
        deviceSends(CHARGING);
        assertEquals(Intent.ACTION_CALL + " ##21#", dialed());
        assertNull(dialed());
        assertEquals(R.drawable.icon_call_change, shadowOf(PhoneFragment.mCallPhone.getBackground()).getCreatedFromResId());
        // AVObject saves the sport_info/local record as this file from its own thread, hence the
        // wait.
        final File saved = new File(records.getRoot(), "sport_info/local.properties");
        waitFor(saved::exists);
        Properties total = new Properties();
        try (FileInputStream in = new FileInputStream(saved)) {
            total.load(in);
        }
        // Compared as doubles with a delta of 1, so 89 to 91 seconds pass.
        assertEquals(90, Integer.parseInt(total.getProperty("total_duration_call_transfer")), 1);

        // Later taps skip the dialog: the stored number is dialed again, and a second tap cancels
        // and clears isTransfer.
        PhoneFragment.mCallPhone.performClick();
        assertEquals(Intent.ACTION_CALL + " **21*13900000000#", dialed());
        PhoneFragment.mCallPhone.performClick();
        assertEquals(Intent.ACTION_CALL + " ##21#", dialed());
        assertFalse(muji.getBoolean("isTransfer", true));
    }

    @Test
    public void chargingWithNoTransferDialsNothing() throws Exception {
        start();
        // With no transfer on, charging must not dial the cancel code.
        deviceSends(CHARGING);
        assertNull(dialed());
    }
}
