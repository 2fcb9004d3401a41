package com.cyvovik.bydautolock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.cyvovik.bydautolock.storage.StorageManager;
import com.cyvovik.bydautolock.ui.SettingAuthActivity;
import com.cyvovik.bydautolock.ui.SettingBluetoothActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the real Application and MainActivity, and the two redirects of a new install. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsMainScreenOnceSetUp() {
        StorageManager storage = ((BydAutoLockApplication) RuntimeEnvironment.getApplication()).getStorageManager();
        storage.setHasCredentials(true);
        storage.setDeviceMac("AA:BB:CC:DD:EE:FF");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView battery = activity.findViewById(R.id.tv_vehicle_battery);
        assertEquals(View.VISIBLE, battery.getVisibility());
        assertTrue(battery.getText().toString().contains("88"));
        assertTrue(activity.findViewById(R.id.btn_manual_unlock).isShown());
    }

    @Test
    public void newInstallGoesToLoginThenToDevicePick() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(SettingAuthActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        ((BydAutoLockApplication) RuntimeEnvironment.getApplication()).getStorageManager().setHasCredentials(true);
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(SettingBluetoothActivity.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }
}
