/*
 * Runs MainActivity under Robolectric against a fake cloud that is started once for the whole
 * class, with its base URL set as the bydapi.baseUrl system property. Each scenario logs in
 * through the login-screen helper, stores a device MAC and opens the main screen. The tests then
 * change the fake car's fields, click controls, and poll with idleUntil until the screen or the
 * car reaches the expected state. The fake's car objects persist from one test to the next, so
 * each test sets the car fields it depends on.
 */
package com.cyvovik.bydautolock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvovik.bydautolock.stubs.FakeBydCloud;
import com.cyvovik.bydautolock.ui.SettingAuthActivity;
import com.cyvovik.bydautolock.ui.SettingAuthActivityTest;
import com.cyvovik.bydautolock.ui.SettingBluetoothActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The start and the main screen against the stand-in cloud: the redirects of a new install, the
 * status refresh, the manual controls and the vehicle switcher.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One account holds two VINs so that the switcher test has a second car. VIN2 is the spinner
     * entry at index 1.
     */
    private static final String VIN1 = "VIN0000000000001";
    private static final String VIN2 = "VIN0000000000002";
    private static FakeBydCloud cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = FakeBydCloud.start(0);
        // The account's credentials and PIN are the ones openMain sends, so the login succeeds. A
        // different PIN stored later makes the car refuse commands.
        cloud.addAccount("driver", "secret", "123456", VIN1, VIN2);
        System.setProperty("bydapi.baseUrl", cloud.getBaseUrl());
    }

    @AfterClass
    public static void stopCloud() {
        // The property is cleared so that test classes running afterwards do not reach a stopped
        // server.
        System.clearProperty("bydapi.baseUrl");
        cloud.stop();
    }

    /** Logs in on the login screen, binds a device and opens the main screen. */
    private static MainActivity openMain() throws InterruptedException {
        SettingAuthActivityTest.send(Robolectric.buildActivity(SettingAuthActivity.class).setup().get(),
                "driver", "secret", "123456");
        ((BydAutoLockApplication) RuntimeEnvironment.getApplication()).getStorageManager().setDeviceMac("AA:BB:CC:DD:EE:FF");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The loop runs at most 60 rounds, each advancing the looper by 500 ms and sleeping 20 ms
        // of real time so network threads can finish. If the condition never becomes true, the
        // assert below fails.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void newInstallGoesToLoginThenToDevicePick() {
        // With no credentials the main screen opens the login screen; with credentials but no MAC,
        // it opens the device picker.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(SettingAuthActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        ((BydAutoLockApplication) RuntimeEnvironment.getApplication()).getStorageManager().setHasCredentials(true);
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(SettingBluetoothActivity.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshReplacesCachedStatusWithTheCars() throws Exception {
        FakeBydCloud.Car car = cloud.car(VIN1);
        car.battery = 61;
        car.rangeKm = 321;
        car.doorsLocked = false;
        car.windowsOpen = true;
        MainActivity main = openMain();
        // Before the refresh the screen shows 88 %, not the car's 61 %, so 61 % can only appear
        // through the refresh.
        assertEquals("88 %", text(main, R.id.tv_vehicle_battery));
        assertTrue(main.findViewById(R.id.btn_manual_unlock).isShown());

        main.findViewById(R.id.btn_refresh_status).performClick();
        idleUntil(() -> text(main, R.id.tv_vehicle_battery).equals("61 %"));
        assertTrue(text(main, R.id.tv_vehicle_range).contains("321 km"));
        assertEquals(main.getString(R.string.vehicle_lock_unlocked), text(main, R.id.tv_vehicle_lock));
        assertEquals(main.getString(R.string.vehicle_window_open), text(main, R.id.tv_vehicle_window));
    }

    @Test
    public void manualUnlockThenLockChainClosesWindowsAndStopsEngine() throws Exception {
        FakeBydCloud.Car car = cloud.car(VIN1);
        car.doorsLocked = true;
        MainActivity main = openMain();
        main.findViewById(R.id.btn_manual_unlock).performClick();
        idleUntil(() -> text(main, R.id.tv_vehicle_lock).equals(main.getString(R.string.vehicle_lock_unlocked)));
        assertFalse(car.doorsLocked);

        car.windowsOpen = true;
        car.engineOn = true;
        main.findViewById(R.id.btn_manual_lock).performClick();
        // A single lock click is expected to lock the doors, close the windows and stop the
        // engine.
        idleUntil(() -> car.doorsLocked && !car.windowsOpen && !car.engineOn);

        // With a PIN the car refuses, every step fails and none is reported as done.
        car.doorsLocked = false;
        ((BydAutoLockApplication) RuntimeEnvironment.getApplication()).getStorageManager().setPin("654321");
        // This waits until the earlier lock chain has finished and the button is enabled again,
        // before clicking it.
        idleUntil(() -> main.findViewById(R.id.btn_manual_lock).isEnabled());
        main.findViewById(R.id.btn_manual_lock).performClick();
        idleUntil(() -> main.findViewById(R.id.btn_manual_lock).isEnabled());
        assertFalse(car.doorsLocked);
        // The expected text lists one failure per step of the chain, each with the cloud's wrong
        // PIN reason.
        assertEquals("\u4e00\u952e\u4e0a\u9501\u672a\u5168\u90e8\u6210\u529f\uff1a\u4e0a\u9501\u5931\u8d25 (wrong PIN)"
                + " \u00b7 \u5173\u7a97\u5931\u8d25 (wrong PIN) \u00b7 \u7184\u706b\u5931\u8d25 (wrong PIN)",
                text(main, R.id.tv_last_api_call));
    }

    @Test
    public void switcherStoresSecondCarAndShowsItsStatus() throws Exception {
        cloud.car(VIN2).battery = 42;
        MainActivity main = openMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_vehicle_card).getVisibility());
        ((Spinner) main.findViewById(R.id.sp_selected_vin)).setSelection(1);
        idleUntil(() -> text(main, R.id.tv_vehicle_battery).equals("42 %"));
        assertEquals(VIN2, ((BydAutoLockApplication) RuntimeEnvironment.getApplication()).getStorageManager().getSelectedVin());
    }
}
