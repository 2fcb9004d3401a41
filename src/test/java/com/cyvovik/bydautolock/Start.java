package com.cyvovik.bydautolock;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvovik.bydautolock.storage.StorageManager;
import com.cyvovik.bydautolock.stubs.FakeBydCloud;
import com.cyvovik.bydautolock.ui.SettingAuthActivity;
import com.cyvovik.bydautolock.ui.SettingAuthActivityTest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): launches the app under Robolectric as a phone would, against the
 * stand-in cloud on this machine: logs in on the login screen with the stand-in's demo account,
 * then opens the main screen, refreshes the car's status and prints what the screen shows.
 * Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static FakeBydCloud cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = FakeBydCloud.start(0);
        cloud.addAccount("13800000000", "demo-password", "123456", "LDEMOVIN000000001");
        System.setProperty("bydapi.baseUrl", cloud.getBaseUrl());
    }

    @Test
    public void launch() throws Exception {
        // First start: the login screen, filled in and sent as a person would.
        SettingAuthActivityTest.send(Robolectric.buildActivity(SettingAuthActivity.class).setup().get(),
                "13800000000", "demo-password", "123456");
        StorageManager storage = ((BydAutoLockApplication) RuntimeEnvironment.getApplication()).getStorageManager();
        storage.setDeviceMac("AA:BB:CC:DD:EE:FF");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_refresh_status).performClick();
        idle(() -> false);
        print(main.getWindow().getDecorView());
        cloud.stop();
    }

    private static void idle(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
