/*
 * StorageManager: values written through one instance are read back by a new instance on the same
 * Context (as after an app restart), and applyTheme maps the stored theme codes to night modes.
 */
package com.cyvovik.bydautolock.storage;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void valuesSurviveANewInstance() {
        // Four value kinds go through one instance: a string MAC, a string VIN, an int RSSI and a
        // double range.
        StorageManager first = new StorageManager(context);
        first.setDeviceMac("AA:BB:CC:DD:EE:FF");
        first.setSelectedVin("VIN2");
        first.setUnlockRssi(-55);
        first.setCachedRange(321.5);

        // A second instance over the same Context reads them back, as after a restart; the 0.0
        // delta means the range must come back exactly 321.5.
        StorageManager restarted = new StorageManager(context);
        assertEquals("AA:BB:CC:DD:EE:FF", restarted.getDeviceMac());
        assertEquals("VIN2", restarted.getSelectedVin());
        assertEquals(-55, restarted.getUnlockRssi());
        assertEquals(321.5, restarted.getCachedRange(), 0.0);
    }

    @Test
    public void applyThemeMapsStoredCodes() {
        StorageManager storage = new StorageManager(context);
        // Each row pairs a stored theme code with the night mode applyTheme must set: 1 gives
        // light, 2 dark and 0 follow system.
        int[][] codeToMode = {
                {1, AppCompatDelegate.MODE_NIGHT_NO},
                {2, AppCompatDelegate.MODE_NIGHT_YES},
                {0, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM}};
        for (int[] pair : codeToMode) {
            storage.setThemeMode(pair[0]);
            // applyTheme is static and takes only the Context, and the result is read from
            // AppCompatDelegate's process-wide default.
            StorageManager.applyTheme(context);
            assertEquals(pair[1], AppCompatDelegate.getDefaultNightMode());
        }
    }
}
