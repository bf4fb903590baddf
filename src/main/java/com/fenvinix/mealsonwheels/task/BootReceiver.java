/*
 * Runs on a received broadcast and, when the saved user mode is DRIVER and a device id is known,
 * starts LocationService through the wakeful-receiver path unless a service of that class name is
 * already running. The device id comes from the application's static field when that is valid,
 * else from the user preferences.
 */
package com.fenvinix.mealsonwheels.task;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.fenvinix.mealsonwheels.DeliveryMapApplication;
import com.fenvinix.mealsonwheels.R;
import com.fenvinix.mealsonwheels.model.User;
import com.fenvinix.mealsonwheels.util.Util;

public class BootReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final SharedPreferences prefs = context.getSharedPreferences(User.USER_PREFS, Context.MODE_PRIVATE);
        // An absent mode reads as empty, so nothing happens until a mode has been stored.
        String userMode = prefs.getString("mode", "");
        if (userMode.equals("DRIVER")) {
            String deviceId = "";
            // fetch deviceId from app if we have it
            if (!Util.isStringValid(DeliveryMapApplication.deviceId)) {
                deviceId = prefs.getString("deviceId", "");
            } else {
                deviceId = DeliveryMapApplication.deviceId;
            }
            // The toast shows only when the service is already running; with no device id
            // nothing starts and nothing is shown.
            if (!deviceId.isEmpty() && !isLocationServiceRunning(context)) {
                Intent serviceIntent = new Intent(context, LocationService.class);
                // startWakefulService holds a wake lock until the started service calls
                // completeWakefulIntent, so the service must release it.
                startWakefulService(context, serviceIntent);
            } else if (!deviceId.isEmpty()) {
                Toast.makeText(context, context.getString(R.string.toastLocationRunning), Toast.LENGTH_SHORT).show();
            }
        }
    }


    private boolean isLocationServiceRunning(Context context) {
        boolean isServiceRunning = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matched on the fully qualified class name as a string, so moving or renaming
            // LocationService needs this literal changed too; the loop checks every running
            // service rather than stopping at the first match.
            if ("com.fenvinix.mealsonwheels.task.LocationService".equals(service.service.getClassName())) {
                isServiceRunning = true;
            }
        }
        return isServiceRunning;
    }

}
