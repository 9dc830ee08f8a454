/*
 * Base class for Robolectric tests that run the real app. Before each test it bonds a device with
 * the expected name and points AVObject records at a temporary folder. start launches the main
 * activity and plays the device's side of the GATT connection and discovery. deviceSends feeds
 * frames in, written records each order that reaches the write characteristic, and endProcess
 * clears the static singletons. Subclasses must call start before deviceSends, lastWritten or
 * anything that uses gatt.
 */
package com.brivofen.playtime.thumb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.avos.avoscloud.AVObject;
import com.brivofen.playtime.thumb.blueService.BlueService;
import com.brivofen.playtime.thumb.blueService.OrderFactory;
import com.brivofen.playtime.thumb.utils.BleProtocolUtil;
import com.brivofen.playtime.thumb.utils.MuJiMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as Android does, with Robolectric's Bluetooth shadows playing the bonded device and
 * the LeanCloud replacement keeping its records in a fresh folder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder records = new TemporaryFolder();

    protected MyApplication app;
    protected BluetoothDevice device;
    protected BluetoothGatt gatt;
    /**
     * Its configuration descriptor is added in start, so discovery can turn notifications on.
     */
    protected final BluetoothGattCharacteristic notify =
            new BluetoothGattCharacteristic(BlueService.NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    /** Every order the app hands the device, as hex, in order. */
    protected final List<String> written = new ArrayList<String>();
    /**
     * Overriding setValue catches every order, because BlueService.sendOrder sets the value before
     * it writes.
     */
    private final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BlueService.WRITE_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
        @Override
        public boolean setValue(byte[] value) {
            written.add(BleProtocolUtil.bytes2HexString(value));
            return super.setValue(value);
        }
    };

    @Before
    public void bondDevice() {
        System.setProperty(AVObject.RECORDS_SETTING, records.getRoot().getPath());
        app = (MyApplication) RuntimeEnvironment.getApplication();
        device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        // Must equal R.string.ble_device_name, the only name BlueService.connect picks.
        shadowOf(device).setName(app.getString(R.string.ble_device_name));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
    }

    /** Singletons live as long as the process; each test is a new process. */
    @After
    public void endProcess() throws Exception {
        // Each listed field is static, so set(null, null) clears it; without this the next test
        // would get singletons holding the earlier test's application.
        for (Field field : new Field[] { OrderFactory.class.getDeclaredField("mOrderFactory"),
                OrderFactory.class.getDeclaredField("mApp"), MuJiMethod.class.getDeclaredField("mMuJiMethod") }) {
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Starts the activity that the launcher intent names, and lets the device accept its link. */
    protected MainActivity start() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launcher entry, so the cast below fails if that entry does not
        // name MainActivity.
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs the lifecycle through onResume, so MainActivity.onCreate has already called
        // connect and the device holds the new gatt.
        MainActivity activity = (MainActivity) Robolectric.buildActivity(main, launcher).setup().get();
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(BlueService.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify.addDescriptor(new BluetoothGattDescriptor(BlueService.CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        // The service is registered before the connection is announced, so the discovery that
        // onConnectionStateChange starts finds it.
        shadowOf(gatt).addDiscoverableService(service);
        // Lets setCharacteristicNotification return true, which onServicesDiscovered needs before
        // it writes the descriptor.
        shadowOf(gatt).allowCharacteristicNotification(notify);
        // Drives onConnectionStateChange with the connected state, which starts discovery and sets
        // BlueService's write characteristic.
        shadowOf(gatt).notifyConnection(device.getAddress());
        return activity;
    }

    /** The device notifies the app of one frame, given in hex. */
    protected void deviceSends(String frame) {
        notify.setValue(BleProtocolUtil.HexStr2Bytes(frame));
        // Calls BlueService's callback directly, the same path a real notification takes.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        // Runs queued main-thread work so the broadcasts the frame triggers are handled before the
        // test checks.
        idle();
    }

    /** The frames that sendSMSOrder makes of an SMS, in hex. */
    protected List<String> smsFrames(String number, String body) {
        List<String> frames = new ArrayList<String>();
        for (byte[] frame : OrderFactory.getInstance(app).sendSMSOrder(number, body)) {
            frames.add(BleProtocolUtil.bytes2HexString(frame));
        }
        return frames;
    }

    protected ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    protected String lastWritten() {
        // The bytes of the latest write on the gatt, which is the last order BlueService sent.
        return BleProtocolUtil.bytes2HexString(shadowOf(gatt).getLatestWrittenBytes());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 tries of 10 ms each; the main looper runs after every sleep so that posted
        // work can make the condition true.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Fails the test if the condition never held.
        assertTrue(condition.getAsBoolean());
    }
}
