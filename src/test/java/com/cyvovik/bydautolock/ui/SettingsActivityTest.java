/*
 * One Robolectric test of the settings screen, using the application's shared StorageManager.
 * Picking the fifth cooldown entry stores 120 seconds. Picking a theme radio button stores its
 * mode and switches AppCompat's default night mode at once.
 */
package com.cyvovik.bydautolock.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatDelegate;

import com.cyvovik.bydautolock.BydAutoLockApplication;
import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings: a theme pick takes effect at once, a cooldown pick is stored as seconds. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void themePickAppliesNightModeAndCooldownIsStoredInSeconds() {
        StorageManager storage = ((BydAutoLockApplication) RuntimeEnvironment.getApplication()).getStorageManager();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((Spinner) settings.findViewById(R.id.sp_unlock_cooldown)).setSelection(4);
        // Idling the main looper lets the spinner deliver its selection callback, which writes the
        // cooldown for position 4.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(120, storage.getUnlockCooldownSeconds());

        settings.findViewById(R.id.rb_theme_dark).performClick();
        // The dark choice is stored as mode 2 and applied as MODE_NIGHT_YES.
        assertEquals(2, storage.getThemeMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Switching to light right after shows the mode changes on each click, not only on the
        // first.
        settings.findViewById(R.id.rb_theme_light).performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }
}
