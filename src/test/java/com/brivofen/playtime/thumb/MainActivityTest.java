/*
 * Tests of the main screen. They check the tab labels and discover tips shown after start, and
 * that a tip built from an attribute set draws. They also follow the emergency-contact flow from
 * tip click through the dialog to the saved preference, the device order and the masked label.
 */
package com.brivofen.playtime.thumb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import com.brivofen.playtime.thumb.widget.MyImageButtonPath;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest {

    /** Also the README's start command: prints what the main screen shows. */
    @Test
    public void startShowsTabsAndTips() throws Exception {
        // Saved before start so the third tip shows this number masked.
        app.getSharedPreferences("muji", Context.MODE_PRIVATE).edit().putString("familyNumber", "13812345678").commit();
        MainActivity activity = start();

        StringBuilder screen = new StringBuilder("tabs:");
        for (int id : new int[] { R.id.button1, R.id.button2, R.id.button3 }) {
            screen.append(' ').append(((RadioButton) activity.findViewById(id)).getText());
        }
        ViewGroup discover = (ViewGroup) activity.findViewById(R.id.ll_disc_ray);
        screen.append("\ndiscover tips:");
        for (int i = 0; i < discover.getChildCount(); i++) {
            MyImageButtonPath tip = (MyImageButtonPath) discover.getChildAt(i);
            assertSame(activity.mApp.mTipMenu[i], tip);
            screen.append(' ').append(tip.getPath());
        }
        System.out.println(screen);
        // The tips read as a step count of 0, the not-connected state, and the saved number
        // masked.
        assertEquals("tabs: 电话 信息 发现\ndiscover tips: 0 未连接 138****5678", screen.toString());
        assertSame(activity.mDiscReceiver.getTipMenu(), activity.mApp.mTipMenu);
    }

    @Test
    public void tipInflatedFromALayoutDraws() {
        MyImageButtonPath tip = new MyImageButtonPath(app, Robolectric.buildAttributeSet().build());
        tip.setSrcText("0", "今日记步");
        // Passes as long as drawing onto a 70 by 70 bitmap throws nothing.
        tip.draw(new Canvas(Bitmap.createBitmap(70, 70, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void emergencyContactIsSavedSentAndShownMasked() throws Exception {
        MainActivity activity = start();
        // With no saved number, the tip shows the masked placeholder.
        assertEquals("000****0000", activity.mApp.mTipMenu[2].getPath());

        activity.mApp.mTipMenu[2].performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ed_config_phone)).setText("13812345678");
        dialog.findViewById(R.id.tv_config_confirm).performClick();

        assertEquals("13812345678", app.getSharedPreferences("muji", Context.MODE_PRIVATE).getString("familyNumber", ""));
        // The tail 13812345678f is the number packed by convertNum, with f padding its odd length.
        assertEquals("5a190000100006" + "13812345678f", lastWritten());
        assertEquals("138****5678", activity.mApp.mTipMenu[2].getPath());
    }
}
