/*
 * Adds and removes one circular geofence around a coordinate through the Play services
 * GeofencingClient. Both operations use the same PendingIntent, which is built once and cached,
 * and which delivers transitions as broadcasts to GeofenceBroadcastReceiver. registerGeofence
 * rejects coordinates near (0, 0), asks for the old geofence to be removed, then adds one that
 * never expires and fires on enter and exit.
 */
package com.cyvovik.bydautolock.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GeofenceManager {
    private static final String TAG = "GeofenceManager";
    /**
     * Every registration reuses this fixed request id, so at most one parking geofence is meant to
     * exist at a time.
     */
    public static final String GEOFENCE_ID = "vehicle_parking_geofence";
    /**
     * A device within 150 metres of the registered point counts as inside.
     */
    private static final float GEOFENCE_RADIUS_METERS = 150.0f;

    private final GeofencingClient geofencingClient;
    private final Context context;
    /**
     * Created lazily by getGeofencePendingIntent and reused, so add and remove always refer to the
     * same PendingIntent.
     */
    private PendingIntent geofencePendingIntent;

    public GeofenceManager(Context context) {
        // Keeps the application context, so a long-lived manager holds no reference to an
        // Activity.
        this.context = context.getApplicationContext();
        this.geofencingClient = LocationServices.getGeofencingClient(context);
    }

    public Task<Void> registerGeofence(double latitude, double longitude) {
        // Rejects only when both values are under 0.1 degrees: (0.05, 0.05) is refused, while
        // (0.05, 30.0) is accepted. The failure comes back as a failed Task, not a thrown
        // exception, so callers see it in their listeners.
        if (Math.abs(latitude) < 0.1 && Math.abs(longitude) < 0.1) {
            Log.w(TAG, "Cannot register geofence: invalid coordinates (" + latitude + ", " + longitude + ")");
            return Tasks.forException(new IllegalArgumentException("Invalid coordinates"));
        }

        // Drop any existing geofence before adding the new one
        removeGeofence();

        Geofence geofence = new Geofence.Builder()
                .setRequestId(GEOFENCE_ID)
                .setCircularRegion(
                        latitude,
                        longitude,
                        GEOFENCE_RADIUS_METERS
                )
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setNotificationResponsiveness(5000)
                .build();

        GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofence(geofence)
                .build();

        return geofencingClient.addGeofences(geofencingRequest, getGeofencePendingIntent());
    }

    public Task<Void> removeGeofence() {
        // Removes every geofence that was registered with this PendingIntent, not just the one
        // under GEOFENCE_ID.
        return geofencingClient.removeGeofences(getGeofencePendingIntent());
    }

    private PendingIntent getGeofencePendingIntent() {
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }

        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        // FLAG_MUTABLE is required from Android S, because Play services adds the event extras to
        // the Intent; without it, the receiver would get no geofencing data.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }

        // Request code 0 with the same explicit Intent matches an existing PendingIntent, so a new
        // manager instance can still remove a geofence added by an earlier one.
        geofencePendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
        return geofencePendingIntent;
    }
}
