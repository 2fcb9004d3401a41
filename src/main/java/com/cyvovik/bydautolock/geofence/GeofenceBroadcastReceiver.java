/*
 * Receives geofence transition broadcasts from Play services and relays enter and exit transitions
 * to AutoLockForegroundService as an Intent whose action is ACTION_ENTER_GEOFENCE or
 * ACTION_EXIT_GEOFENCE. Null or failed events are logged and dropped. GeofenceManager registers
 * the PendingIntent that targets this receiver.
 */
package com.cyvovik.bydautolock.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.cyvovik.bydautolock.log.LogManager;
import com.cyvovik.bydautolock.service.AutoLockForegroundService;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "GeofenceReceiver";

    /**
     * Action strings set on the service Intent, so the service can tell an enter from an exit
     * without reading the geofencing extras itself.
     */
    public static final String ACTION_ENTER_GEOFENCE = "com.cyvovik.bydautolock.action.ENTER_GEOFENCE";
    public static final String ACTION_EXIT_GEOFENCE = "com.cyvovik.bydautolock.action.EXIT_GEOFENCE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // fromIntent can return null, for example when the Intent carries no geofencing data, so
        // the check below must come before any use.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        if (geofencingEvent == null) {
            Log.w(TAG, "Received null GeofencingEvent");
            LogManager.log(TAG, "Received null GeofencingEvent");
            return;
        }

        // An event with an error carries no usable transition, so it is logged with its status
        // code and nothing is sent to the service.
        if (geofencingEvent.hasError()) {
            Log.e(TAG, "GeofencingEvent error code: " + geofencingEvent.getErrorCode());
            LogManager.log(TAG, "GeofencingEvent error: " + geofencingEvent.getErrorCode());
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        Log.i(TAG, "Geofence transition received: " + geofenceTransition);
        // Any transition other than ENTER is labelled EXIT in this log line; only exact ENTER and
        // EXIT values are forwarded below.
        LogManager.log(TAG, "Geofence transition received: " + (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ? "ENTER" : "EXIT"));

        // Forward the transition to AutoLockForegroundService
        Intent serviceIntent = new Intent(context, AutoLockForegroundService.class);
        // Transition values other than ENTER and EXIT fall through both branches, and no service
        // start happens.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            serviceIntent.setAction(ACTION_ENTER_GEOFENCE);
            startServiceHelper(context, serviceIntent);
        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            serviceIntent.setAction(ACTION_EXIT_GEOFENCE);
            startServiceHelper(context, serviceIntent);
        }
    }

    /**
     * From Android O onward, background code must use startForegroundService, and the started
     * service must then call startForeground within the platform's time limit; older versions use
     * plain startService.
     */
    private void startServiceHelper(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
