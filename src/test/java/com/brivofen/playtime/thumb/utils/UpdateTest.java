/*
 * Tests the update check and APK download against a local HttpServer serving 300000 random bytes.
 * record() writes an app_update_info record in the folder layout AVObject reads, naming the
 * server's URL; start() runs the check, and the tests answer the DiscDialog and wait for the
 * installer intent, comparing the saved file byte for byte. One test makes the server pause
 * halfway so the download can be stopped through the control broadcast and resumed with a Range
 * request; others cover no update, no network, a failed query and the older progress-dialog
 * download.
 */
package com.brivofen.playtime.thumb.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.brivofen.playtime.thumb.AppTest;
import com.brivofen.playtime.thumb.MainActivity;
import com.brivofen.playtime.thumb.R;
import com.brivofen.playtime.thumb.discover.DiscDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class UpdateTest extends AppTest {
    /**
     * Refilled with the same seed before each test, so every test serves the same bytes.
     */
    private static final byte[] APK = new byte[300000];
    /**
     * The installer intent must point at this file, and it must end up holding APK.
     */
    private final File apk = new File(Environment.getExternalStorageDirectory(), "ThumbAndroid.apk");
    /**
     * Counted down by the resume step of the pausing test, or by stopServer so a held handler
     * thread ends.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Read on the server's handler thread, hence volatile.
     */
    private volatile boolean holdHalf;
    private HttpServer server;

    /** Serves APK on 127.0.0.1, honouring Range; with holdHalf the first answer stops halfway until released. */
    @Before
    public void serveApk() throws IOException {
        new Random(1).nextBytes(APK);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // mResult is static, so it is reset here, or a previous test's result would satisfy this
        // test's waits.
        UpdateManager.mResult = UpdateManager.ERROR;
        // Port 0 lets the system pick a free port, which record() reads back into the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ThumbAndroid.apk", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // All non-digits are stripped, so bytes=150000- gives 150000; only open-ended ranges
            // are understood.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // The announced length is always the rest of the file from the offset, even for an
            // answer that pauses.
            exchange.sendResponseHeaders(range == null ? 200 : 206, APK.length - from);
            try (OutputStream body = exchange.getResponseBody()) {
                // Only a request from byte 0 pauses, after 300000 / 2 = 150000 bytes; a resumed
                // request is served whole.
                int end = holdHalf && from == 0 ? APK.length / 2 : APK.length;
                body.write(APK, from, end - from);
                body.flush();
                // Without a release within 10 seconds the rest is never sent and the body closes
                // short.
                if (end < APK.length && release.await(10, TimeUnit.SECONDS)) {
                    body.write(APK, end, APK.length - end);
                }
            } catch (IOException | InterruptedException e) {
                // the app stopped reading
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Releasing first lets a paused handler finish before the server stops.
        release.countDown();
        server.stop(0);
    }

    private void record(String version) throws IOException {
        File folder = new File(records.getRoot(), "app_update_info");
        folder.mkdirs();
        try (FileWriter out = new FileWriter(new File(folder, "1.properties"))) {
            out.write("version=" + version + "\ndespcription=\\u4fee\\u590d\\u95ee\\u9898\napkurl=http://127.0.0.1:"
                    + server.getAddress().getPort() + "/ThumbAndroid.apk\n");
        }
    }

    private DiscDialog updateDialog() throws InterruptedException {
        // The check answers on other threads, so the dialog appears later.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DiscDialog);
        return (DiscDialog) ShadowDialog.getLatestDialog();
    }

    private void assertInstallerStartedWithTheWholeFile() throws Exception {
        // Peeking leaves the intent in place, so the get below returns that same one.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
        // The file must hold all 300000 bytes in order, not just the right length.
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void newerVersionIsOfferedAndConfirmSavesItDownloadsAndInstalls() throws Exception {
        record("2.0");
        start();
        DiscDialog dialog = updateDialog();
        assertEquals("温馨提示", ((TextView) dialog.findViewById(R.id.dialog_bigtitle)).getText().toString());
        assertEquals("2.0修复问题", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());

        dialog.findViewById(R.id.tv_dialogble_confirm).performClick();
        SharedPreferences muji = app.getSharedPreferences("muji", Context.MODE_PRIVATE);
        // Confirming stores the offered version and a check date in the muji preferences.
        assertEquals("2.0", muji.getString("app_version", ""));
        assertFalse(muji.getString("app_checkdate", "").isEmpty());
        assertInstallerStartedWithTheWholeFile();
        // No notification may remain once the installer has started.
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void installedVersionOffersNothing() throws Exception {
        // Offering the installed version must end in NO_UPDATE; idle runs posted work so a dialog,
        // if any, would exist.
        record(UpdateManager.getVersion(app));
        start();
        waitFor(() -> UpdateManager.mResult == UpdateManager.NO_UPDATE);
        idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void noNetworkOrAFailedQueryIsRecorded() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the result is already set when start() returns, so it is read
        // without waiting.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = start();
        assertEquals(2, UpdateManager.mResult); // NET_DISCON

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // A records folder that does not exist makes AVObject.classFolder throw, and AVQuery hands
        // that error to the callback, which must record SER_IN_ERROR.
        System.setProperty(AVObject.RECORDS_SETTING, new File(records.getRoot(), "missing").getPath());
        new UpdateManager(activity, "1.0").checkLeanCloud();
        waitFor(() -> UpdateManager.mResult == UpdateManager.SER_IN_ERROR);
    }

    @Test
    public void stoppedDownloadResumesToTheWholeFile() throws Exception {
        // Touching the notification while no download exists does nothing.
        UpdateManager.downloadHandler = null;
        app.sendBroadcast(new Intent(UpdateManager.DOWNLOAD_CONTRO_BROADCAST));
        idle();

        holdHalf = true;
        record("2.0");
        start();
        updateDialog().findViewById(R.id.tv_dialogble_confirm).performClick();
        // Waits until the paused server has delivered its first half.
        waitFor(() -> apk.length() >= APK.length / 2);
        // Notification 110 must be ongoing while the download runs.
        Notification progress = notifications().getNotification(110);
        assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // The control broadcast stops the running download; HttpHandler leaves its loop at the
        // next check of stopped.
        app.sendBroadcast(new Intent(UpdateManager.DOWNLOAD_CONTRO_BROADCAST));
        idle();
        assertTrue(UpdateManager.downloadHandler.isStop());
        // Releasing lets the blocked read return; the stopped loop then exits, fails, and the
        // notification must offer to continue.
        release.countDown();
        waitFor(() -> notifications().getNotification(110).extras.getString(Notification.EXTRA_TEXT).contains("继续"));

        // This broadcast resumes: the new request asks for the bytes after what the file holds,
        // and the server answers 206 without pausing.
        app.sendBroadcast(new Intent(UpdateManager.DOWNLOAD_CONTRO_BROADCAST));
        assertInstallerStartedWithTheWholeFile();
    }

    @Test
    public void progressDialogFormDownloadsAndInstalls() throws Exception {
        record("2.0");
        MainActivity activity = start();
        // Dismissing the offered dialog makes the latest dialog afterwards the progress one.
        updateDialog().dismiss();
        new UpdateManager(activity, "1.0").showDownloadDialog_bak();
        assertInstallerStartedWithTheWholeFile();
        // The progress dialog must close once the installer starts.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
