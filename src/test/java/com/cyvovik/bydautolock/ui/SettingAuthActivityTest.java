/*
 * Drives the login screen against a FakeBydCloud shared by the class: send fills the username,
 * password and PIN fields, presses the test-connection button and runs the main looper while the
 * progress overlay shows. One test checks that a missing password or a five-digit PIN is refused
 * before the cloud is asked and that a wrong password leaves nothing stored. The other picks the
 * second brand, logs in and checks what storage keeps and which screen opens. send is public and
 * static so other tests reuse it.
 */
package com.cyvovik.bydautolock.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvovik.bydautolock.BydAutoLockApplication;
import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.storage.StorageManager;
import com.cyvovik.bydautolock.stubs.FakeBydCloud;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Login screen: form checks, a refused login, and a good one that stores the account. */
@RunWith(RobolectricTestRunner.class)
public class SettingAuthActivityTest {
    private static FakeBydCloud cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = FakeBydCloud.start(0);
        // Two VINs on the main account, so the login test can check the stored list and that the
        // first one is selected.
        cloud.addAccount("driver", "secret", "123456", "VIN0000000000001", "VIN0000000000002");
        System.setProperty("bydapi.baseUrl", cloud.getBaseUrl());
    }

    @AfterClass
    public static void stopCloud() {
        System.clearProperty("bydapi.baseUrl");
        cloud.stop();
    }

    /** Fills in and sends the form as a person would, then runs the cloud's replies. */
    public static void send(SettingAuthActivity auth, String username, String password, String pin)
            throws InterruptedException {
        ((TextView) auth.findViewById(R.id.et_username)).setText(username);
        ((TextView) auth.findViewById(R.id.et_password)).setText(password);
        ((TextView) auth.findViewById(R.id.et_pin)).setText(pin);
        auth.findViewById(R.id.btn_test_connection).performClick();
        View overlay = auth.findViewById(R.id.layout_progress_overlay);
        // Waits while the overlay is visible, up to 200 rounds of 10 ms; if the overlay is not
        // shown, as for a form refused on screen, the loop ends on its first check.
        for (int i = 0; i < 200 && overlay.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void formMistakeAndWrongPasswordStayOnScreenWithoutAccount() throws Exception {
        StorageManager storage = ((BydAutoLockApplication) RuntimeEnvironment.getApplication()).getStorageManager();
        // A separate account is used here so the brand check below sees no earlier login for it.
        cloud.addAccount("rider", "secret", "654321", "VIN0000000000003");
        SettingAuthActivity auth = Robolectric.buildActivity(SettingAuthActivity.class).setup().get();
        send(auth, "rider", "", "654321");
        assertEquals(auth.getString(R.string.toast_pin_required), ShadowToast.getTextOfLatestToast());
        send(auth, "rider", "secret", "12345");
        assertEquals(auth.getString(R.string.toast_pin_required), ShadowToast.getTextOfLatestToast());
        // loginBrand stays null: neither faulty form reached the cloud.
        assertNull(cloud.loginBrand("rider"));

        send(auth, "rider", "wrong", "654321");
        assertEquals(auth.getString(R.string.toast_auth_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(storage.hasCredentials());
        // The screen stays open after a refusal.
        assertFalse(auth.isFinishing());
    }

    @Test
    public void loginSendsChosenBrandStoresAccountAndOpensDevicePick() throws Exception {
        StorageManager storage = ((BydAutoLockApplication) RuntimeEnvironment.getApplication()).getStorageManager();
        SettingAuthActivity auth = Robolectric.buildActivity(SettingAuthActivity.class).setup().get();
        ((Spinner) auth.findViewById(R.id.sp_brand_network)).setSelection(1);
        // The spinner's selection is delivered through the looper, so it is run before sending.
        shadowOf(Looper.getMainLooper()).idle();
        send(auth, "driver", "secret", "123456");

        // Brand position 1 reaches the cloud as "1/ocean".
        assertEquals("1/ocean", cloud.loginBrand("driver"));
        assertTrue(storage.hasCredentials());
        assertEquals("secret", storage.getPassword());
        assertEquals("123456", storage.getPin());
        // The user id and sign token come from the cloud's login reply.
        assertEquals("100001", storage.getUserId());
        assertFalse(storage.getSignToken().isEmpty());
        // All VINs are stored comma-joined, and the first becomes the selected one.
        assertEquals("VIN0000000000001,VIN0000000000002", storage.getVins());
        assertEquals("VIN0000000000001", storage.getSelectedVin());
        assertEquals(SettingBluetoothActivity.class.getName(),
                shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
        // Success hands over to the device pick screen and finishes this one.
        assertTrue(auth.isFinishing());
    }
}
