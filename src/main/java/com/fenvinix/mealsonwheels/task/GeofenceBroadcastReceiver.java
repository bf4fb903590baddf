package com.fenvinix.mealsonwheels.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the geofence transitions that play services send to LocationService's geofence
 * PendingIntent and hands them to DestinationGFIntentService.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // onReceive runs on the main thread and must return quickly, so the work is handed to a
        // service.
        DestinationGFIntentService.enqueueWork(context, intent);
    }
}
