/*
 * Drives BydVehicleService against the FakeBydCloud stand-in: login and vehicle list, status,
 * control commands changing the car, refusals of a wrong password or PIN, and session expiry.
 */
package com.cyvovik.bydautolock.bydapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyvovik.bydautolock.model.VehicleStatus;
import com.cyvovik.bydautolock.stubs.FakeBydCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class BydVehicleServiceTest {
    /**
     * The PIN registered for the account in setUp; control calls pass it, and
     * wrongPasswordPinOrVinIsRefused passes a different one to be refused.
     */
    private static final String PIN = "123456";
    private FakeBydCloud cloud;
    private BydVehicleService service;
    /**
     * Set only by the session listener's onSessionExpired, so expiredSessionIsReported can see
     * that the service told its listener.
     */
    private boolean expired;

    /** Collects one callback's outcome. */
    private static class Result<T> implements BydApiCallback<T> {
        T value;
        String error;
        /**
         * done is set on both paths, so call() stops waiting on success and on failure alike;
         * value stays null after an error and error stays null after a success.
         */
        boolean done;

        @Override public void onSuccess(T result) { value = result; done = true; }
        @Override public void onError(String message, Exception e) { error = message; done = true; }
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets its own cloud with one account owning two cars, and its base URL is put
        // in the system property before the service is constructed.
        cloud = FakeBydCloud.start(0);
        cloud.addAccount("driver", "secret", PIN, "VIN1", "VIN2");
        System.setProperty("bydapi.baseUrl", cloud.getBaseUrl());
        service = new BydVehicleService(BydConfig.china());
        // Session updates are ignored here; only expiry is recorded.
        service.setSessionListener(new BydVehicleService.SessionListener() {
            @Override public void onSessionUpdated(String uid, String st, String et) { }
            @Override public void onSessionExpired() { expired = true; }
        });
    }

    @After
    public void tearDown() {
        // Clearing the property keeps later tests from being pointed at this test's stopped cloud.
        System.clearProperty("bydapi.baseUrl");
        cloud.stop();
    }

    /** Starts a call and runs the main looper until its callback has arrived. */
    private <T> Result<T> call(Consumer<BydApiCallback<T>> start) throws InterruptedException {
        Result<T> r = new Result<>();
        start.accept(r);
        // Polls up to 500 times at 10 ms, about five seconds, running posted main-looper work each
        // round so a callback delivered on the main thread can arrive; the assert then fails
        // instead of returning an unfinished Result.
        for (int i = 0; i < 500 && !r.done; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("callback arrived", r.done);
        return r;
    }

    private void login() throws InterruptedException {
        assertNotNull(this.<String>call(cb -> service.login("driver", "secret", cb)).value);
    }

    @Test
    public void loginListsVinsAndStatusShowsCarState() throws Exception {
        login();
        Result<List<String>> vins = call(service::fetchVehicleList);
        assertEquals(Arrays.asList("VIN1", "VIN2"), vins.value);
        // The account made in setUp is reported with permission status owner.
        assertEquals("owner", service.getPermissionStatus());

        // The cloud's car fields are changed directly, and the status call must report exactly
        // these values.
        FakeBydCloud.Car car = cloud.car("VIN2");
        car.battery = 64;
        car.rangeKm = 321;
        car.doorsLocked = false;
        VehicleStatus s = this.<VehicleStatus>call(cb -> service.fetchVehicleStatus("VIN2", false, cb)).value;
        assertEquals(64, s.getBatteryPercentage());
        assertEquals(321.0, s.getDrivingRange(), 0.01);
        // doorsLocked set to false comes back as a confirmed unlock.
        assertTrue(s.isConfirmedUnlocked());
    }

    @Test
    public void commandsChangeCarState() throws Exception {
        login();
        FakeBydCloud.Car car = cloud.car("VIN1");
        car.windowsOpen = true;
        car.engineOn = true;
        // The control calls only return a Boolean, so each command is checked against the car's
        // own fields; only unlock's return value is asserted.
        assertTrue(this.<Boolean>call(cb -> service.unlock("VIN1", PIN, cb)).value);
        assertFalse(car.doorsLocked);
        this.<Boolean>call(cb -> service.lock("VIN1", PIN, cb));
        assertTrue(car.doorsLocked);
        this.<Boolean>call(cb -> service.closeWindows("VIN1", PIN, cb));
        assertFalse(car.windowsOpen);
        this.<Boolean>call(cb -> service.turnOffEngine("VIN1", PIN, cb));
        assertFalse(car.engineOn);
    }

    @Test
    public void wrongPasswordPinOrVinIsRefused() throws Exception {
        // A refused login reaches onError: value stays null and a message is set.
        Result<String> badLogin = call(cb -> service.login("driver", "wrong", cb));
        assertNull(badLogin.value);
        assertNotNull(badLogin.error);

        login();
        Result<Boolean> badPin = call(cb -> service.unlock("VIN1", "000000", cb));
        assertEquals("wrong PIN", badPin.error);
        // The refused PIN left the car still locked.
        assertTrue(cloud.car("VIN1").doorsLocked);
        // OTHER is not a VIN of this account, so the cloud refuses it before any PIN matters.
        assertEquals("unknown VIN", this.<Boolean>call(cb -> service.unlock("OTHER", PIN, cb)).error);
    }

    @Test
    public void expiredSessionIsReported() throws Exception {
        login();
        // Once the cloud forgets its sessions, the next call fails with an HTTP 401 message and
        // the service also reports expiry to its listener.
        cloud.expireSessions();
        Result<VehicleStatus> r = call(cb -> service.fetchVehicleStatus("VIN1", false, cb));
        assertTrue(r.error.startsWith("HTTP 401"));
        assertTrue(expired);
    }
}
