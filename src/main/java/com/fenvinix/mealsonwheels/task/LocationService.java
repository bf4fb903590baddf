/*
 * Runs as a sticky Android service that streams the driver's position to a server and keeps
 * delivery geofences in step with the current order list. onCreate puts it in the foreground on
 * Android O and later, then calls startOnce, which clocks in locally if needed, subscribes to
 * network and GPS updates, registers the STOP and DMGeofence receivers, and schedules setGeofences
 * every five minutes. Each fix goes through onLocationChanged and isBetterLocation into
 * sendLocation, which posts it on a background thread no more than once per two seconds.
 * setGeofences downloads orders, reconciles pending local changes through isSynced, stores the
 * list in the application object and rebuilds the Play services geofences. Results go out as
 * broadcasts limited to this package, and stopCommand can report a final "stopped" fix before the
 * service shuts down.
 */
package com.fenvinix.mealsonwheels.task;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.fenvinix.mealsonwheels.Constants;
import com.fenvinix.mealsonwheels.DeliveryMapApplication;
import com.fenvinix.mealsonwheels.R;
import com.fenvinix.mealsonwheels.model.APIResponse;
import com.fenvinix.mealsonwheels.model.Changes;
import com.fenvinix.mealsonwheels.model.Delivery;
import com.fenvinix.mealsonwheels.model.Group;
import com.fenvinix.mealsonwheels.model.User;
import com.fenvinix.mealsonwheels.util.APIAdapter;
import com.fenvinix.mealsonwheels.util.DeliveryMapUtil;
import com.fenvinix.mealsonwheels.util.JsonReaderAdapter;
import com.fenvinix.mealsonwheels.util.Util;
import com.fenvinix.mealsonwheels.viewcontroller.LoginPassActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationListener itself, so both provider subscriptions made in startOnce call back
 * into this service's onLocationChanged, onStatusChanged and provider callbacks.
 */
public class LocationService extends Service implements LocationListener {

    public static final String TAG = "LocationService";
    /**
     * Id for the ongoing foreground notification; displayPermissionNot posts under id 0, so a
     * permission notice never replaces this one.
     */
    public static final int NOTIFICATION_ID = 1001;
    /**
     * Sent as the "apikey" field in every request body this service builds.
     */
    private static final String API_KEY = "YOUR_API_KEY";
    public LocationManager locationManager;
    /**
     * Last fix accepted by isBetterLocation; each new fix is measured against it, and it only
     * moves when a fix is accepted.
     */
    public Location previousBestLocation = null;
    /**
     * Set only after the server answers 200; stopCommand prefers it for the final "stopped"
     * report.
     */
    public Location previousReportedLocation = null;
    public Location currentLocation = null;
    /**
     * 120,000 ms; a fix more than this far ahead of or behind the baseline is decided on age
     * alone.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    /**
     * 30,000 ms; the minimum age gap a network fix needs to replace the baseline.
     */
    private static final int THIRTY_SECONDS = 1000 * 30;
    /**
     * Intent from the latest onStartCommand, handed to BootReceiver.completeWakefulIntent on each
     * later fix; it is null until onStartCommand runs.
     */
    private Intent serviceIntent;
    /**
     * Rebuilt from scratch on every registerGeofences call, which is synchronized so that two
     * refreshes cannot interleave their edits.
     */
    private List<Geofence> mGeofenceList = new ArrayList<>();
    private boolean sendingStatus = false;
    /**
     * Cached so that removeGeofences and addGeofences in registerGeofences refer to the same
     * PendingIntent.
     */
    private PendingIntent mGeofencePendingIntent;
    /**
     * Created once in startOnce and shut down by both stopCommand and onDestroy.
     */
    ScheduledExecutorService scheduleTaskExecutor;

    /**
     * Listens for action "instruction"; only the extra value "STOP" acts, and it asks stopCommand
     * to send a final location first.
     */
    BroadcastReceiver instructions = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String instruction = intent.getExtras().getString("instruction");
            if ("STOP".equals(instruction)) {
                stopCommand(true);
            }
        }
    };

    /**
     * Counts consecutive setGeofences passes in which isSynced returned false. Trace: the first
     * two failures push it to 1 and 2 and retry; the third makes it 3, which is not below 3, so
     * the stored list is used and the counter resets.
     */
    private int syncRetries = 0;
    private static final int MAX_SYNC_RETRIES = 3;

    @Override
    public void onCreate() {
        super.onCreate();

        // On Android 8.0 and later the service shows an ongoing notification through
        // startForeground; tapping it opens LoginPassActivity. Earlier versions skip this.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Intent notificationIntent = new Intent(this, LoginPassActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "foreground");
            builder.setSmallIcon(R.drawable.notifications_icon_white)
                    .setContentTitle(getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.foregroundMessage)))
                    .setContentText(getString(R.string.foregroundMessage))
                    .setContentIntent(pendingIntent);

            startForeground(NOTIFICATION_ID, builder.build());
        }

        // Runs after startForeground, so the foreground notification is already up when
        // subscriptions and timers start.
        startOnce();
    }

    public void startOnce() {
        SharedPreferences prefs = getSharedPreferences(User.USER_PREFS, Context.MODE_PRIVATE);
        // Loaded on every start because registerGeofences reads Constants.geofenceType to choose
        // between per-order APPROACHING geofences and the single sequenced approach geofence.
        Constants.geofenceType = prefs.getString("geofenceType", "SEQUENCED");
        // Clocking in first matters because sendLocation and setGeofences both stop the service
        // when the app is not clocked in, and the scheduled task below runs at once.
        if (!getApp().isClockedIn()) {
            localClockIn();
        }

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (checkLocationPermission()) {
            // A minimum interval of 2,000 ms with zero minimum distance asks for updates by time
            // only; fixes from both providers reach the same listener and compete in
            // isBetterLocation.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000L, 0.0f, this);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 0, this);
        } else{
            // Without fine location permission, a notice is posted and the service is stopped
            // without a final report.
            displayPermissionNot("Location");
            stopCommand(false);
        }

        // With both providers off no fix can arrive, so the UI is told through a
        // "locationDisabled" response broadcast.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            sendResponseBroadcast("locationDisabled");
        }

        IntentFilter intentFilter = new IntentFilter("instruction");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered as not exported, so only broadcasts from inside this app reach these
        // receivers; onDestroy unregisters both.
        ContextCompat.registerReceiver(this, instructions, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter orderReceiverFilter = new IntentFilter("DMGeofence");
        orderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // A "DMGeofence" broadcast forces an order download and geofence rebuild outside the
        // five-minute timer.
        ContextCompat.registerReceiver(this, geofenceReceiver, orderReceiverFilter, ContextCompat.RECEIVER_NOT_EXPORTED);


        // The null check keeps a repeated startOnce from adding a second schedule. An initial
        // delay of 0 triggers the first order download immediately; setGeofences then moves the
        // real work onto another background thread.
        if (scheduleTaskExecutor == null) {
            scheduleTaskExecutor = Executors.newScheduledThreadPool(5);
            scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    setGeofences("timer");
                }
            }, 0, 5, TimeUnit.MINUTES);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound, only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.serviceIntent = intent;
        Log.d("Location Service", "StartCommand flag: " + flags);
        // START_STICKY has the system recreate the service after it is killed, possibly with a
        // null intent, which is why onLocationChanged checks serviceIntent for null.
        return START_STICKY;
    }


    public DeliveryMapApplication getApp(){
        return (DeliveryMapApplication)getApplication();
    }

    /**
     * Decides whether location should replace currentBestLocation. Example: baseline GPS fix at
     * t=0 with 10 m accuracy, new GPS fix at t=5 s with 15 m accuracy: timeDelta 5,000 is not
     * significant, accuracyDelta 5 is less accurate but not by more than 200, and the provider
     * matches, so the result is true.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
// A new location is always better than no location
            return true;
        }
        if (location == null) {
            return false;
        }

// Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;
// If it's been more than two minutes since the current location, use the new location
// because the user has likely moved.

        if (isSignificantlyNewer) {
            return true;
// If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

// Check whether the new location fix is more or less accurate


        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
// Check if the old and new location are from the same provider

        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());
// Network fixes only count as better once at least thirty seconds newer
        if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            return ((location.getTime() - currentBestLocation.getTime()) >= THIRTY_SECONDS);
        }
// Otherwise combine timeliness and accuracy
        if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Null-tolerant comparison: two null providers count as the same provider, while one null and
     * one named provider do not.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // locationManager is assigned in startOnce, which onCreate always calls, before this runs.
        locationManager.removeUpdates(this);
        unregisterReceiver(instructions);
        unregisterReceiver(geofenceReceiver);

        if (scheduleTaskExecutor != null){
            // shutdownNow interrupts the periodic task; stopCommand may already have called it,
            // and calling it on an executor that is already shut down has no further effect.
            scheduleTaskExecutor.shutdownNow();
        }
        Log.v("STOP_SERVICE", "DONE");
    }

    /**
     * When sendShutdown is true, a final "stopped" report goes out, preferring the last location
     * the server accepted; it is still subject to sendLocation's two-second spacing and is posted
     * asynchronously. A false value, used when not clocked in or lacking permission, just tears
     * down, which also ends the recursion through sendLocation.
     */
    public void stopCommand(boolean sendShutdown) {
        if (previousReportedLocation != null && sendShutdown) {//ie. we successfully got location at some point
            sendLocation(previousReportedLocation, "stopped");
        } else if (sendShutdown && checkLocationPermission()) {
            Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (gpsLocation != null || networkLocation != null) {
                // One fix may be null here: a null network fix makes isBetterLocation return true,
                // so the GPS fix is sent; a null GPS fix returns false, so the network fix is
                // sent.
                if (isBetterLocation(gpsLocation, networkLocation)) {
                    sendLocation(gpsLocation, "stopped");
                } else {
                    sendLocation(networkLocation, "stopped");
                }
            }
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Passing true removes the foreground notification as well.
            stopForeground(true);
        }
        // Tells listeners on "location_response" that tracking has ended before stopSelf triggers
        // onDestroy.
        sendResponseBroadcast("shutdown");
        if (scheduleTaskExecutor != null){
            scheduleTaskExecutor.shutdownNow();
        }
        stopSelf();

    }

    /**
     * Package-limited broadcast on action "location_response" whose "response" extra is one of
     * locationDisabled, tracking, outOfService or shutdown.
     */
    public void sendResponseBroadcast(String response) {
        Intent intent = new Intent();
        intent.setAction("location_response");
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("response", response);
        sendBroadcast(intent);
    }


    /**
     * Posts one fix with a report status of active, stopped or failed. Spacing check example: last
     * successful post at 10,000 ms and a call at 11,500 ms give 1,500 ms, so the fix is dropped.
     * The stamp is updated only after a 200 reply, so failed posts do not hold back later ones.
     */
    public void sendLocation(final Location loc, final String status) {
        long timeSinceLastPost = System.currentTimeMillis() - getApp().getLastLocationSent();
        if (timeSinceLastPost < 2000L) {
            Log.d(TAG, "Interval too short, not reporting location");
            return;
        }

        // A logged-out or clocked-out state ends tracking with no final report.
        if (!getApp().isClockedIn() || !getApp().isLoggedIn()) {
            stopCommand(false);
            return;
        }
        Util.performOnBackgroundThread(new Runnable() {
            @Override
            public void run() {

                String url = getApp().getBaseUrl() + "ls/apiLocation/location";

                // With no network, the fix is dropped without a retry; the next accepted fix tries
                // again.
                if (Util.isNetworkAvailable(LocationService.this)) {
                    APIResponse response;

                    StringBuilder sb = new StringBuilder();
                    sb.append("Latitude: ").append(loc.getLatitude());
                    sb.append("\n Longitude: ").append(loc.getLongitude());
                    sb.append("\n Timestamp: ").append(loc.getTime());
                    sb.append("\n Time: ").append((new Date(loc.getTime())).toString());
                    sb.append("\n Accuracy: ").append(loc.getAccuracy());
                    sb.append("\n Provider: ").append(loc.getProvider());
                    sb.append("\n Extras");
                    if (loc.getExtras() != null) {
                        for (String key : loc.getExtras().keySet()) {
                            if (loc.getExtras().get(key) != null) {
                                sb.append("\n ").append(key).append(": ").append(loc.getExtras().get(key).toString());
                            }
                        }
                    }
                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        sb.append("\n Nanos: ").append(loc.getElapsedRealtimeNanos());
                    }

                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("apikey", API_KEY);
                        // routeId is included only when the current user has a non-empty one; the
                        // same rule is used for the order, status and rating requests.
                        obj.put("deviceId", DeliveryMapApplication.deviceId);
                        if (getApp().getCurrentUser().getRouteId() != null && !getApp().getCurrentUser().getRouteId().isEmpty()){
                            obj.put("routeId", getApp().getCurrentUser().getRouteId());
                        }

                        obj.put("latitude", loc.getLatitude());
                        obj.put("longitude", loc.getLongitude());
                        obj.put("accuracy", loc.getAccuracy());
                        // heading is the bearing in degrees, speed is in metres per second,
                        // altitude is in metres, and locationTime is the fix time in epoch
                        // milliseconds.
                        obj.put("heading", loc.getBearing());
                        obj.put("speed", loc.getSpeed());
                        obj.put("altitude", loc.getAltitude());
                        obj.put("locationTime", loc.getTime());
                        obj.put("reportStatus", status);
                        // addLogInfo returns the object to send, so the result is reassigned.
                        obj = DeliveryMapUtil.addLogInfo(LocationService.this, obj);
                        Log.d(TAG, "Location request: \n" + obj.toString(2));
                        response = APIAdapter.getResponseWithJson(url, "POST", obj);

                        int responseCode = response.getResponseCode();
                        Log.d("LocationActivity", "Response Code: " + responseCode + " " + response.getResponseMessage());
                        Log.d(TAG, "Accuracy: " + loc.getAccuracy());
                        // A non-200 reply changes no state; the server's "apiError" text is logged
                        // when the body is valid JSON.
                        if (responseCode != 200) {
                            String errorJSON = response.getResponseBody();
                            Log.d("LocationActivity", "Error JSON: " + errorJSON);
                            if (Util.isJSONValid(errorJSON)) {
                                JSONObject errorResponse = new JSONObject(errorJSON);
                                if (errorResponse.has("apiError")) {
                                    Log.d("LocationActivity", "Error: " + errorResponse.getString("apiError"));
                                }

                            }

                        } else {
                            // Only a 200 reply moves the reported baseline, the application's
                            // current location and the spacing stamp.
                            previousReportedLocation = loc;
                            getApp().setCurrentLocation(loc);
                            getApp().setLastLocationSent(System.currentTimeMillis());
                            String jsonString = response.getResponseBody();
                            if (Util.isJSONValid(jsonString)) {
                                JSONObject jObj = new JSONObject(jsonString);
                            }
                        }
                    } catch (JSONException e) {
                        // A JSON failure abandons this post only; tracking continues.
                        e.printStackTrace();
                        return;
                    }
                }
            }
        });
    }

    /**
     * Holds the epoch-millisecond start time of the order download in progress, or -1 when none is
     * running.
     */
    private long gettingOrders = -1;

    /**
     * Downloads the order list, reconciles pending local changes, and then stores, geofences and
     * announces the result; fromPass only labels the log line. The network and parsing work runs
     * on Util.performOnBackgroundThread, so callers return at once.
     */
    private void setGeofences(final String fromPass) {
        Log.d(TAG, "SET GEO CALLED FROM: " + fromPass);
        if (!getApp().isClockedIn() || !getApp().isLoggedIn()) {
            stopCommand(false);
            return;
        }

        // Without storage write permission a notice is posted and this refresh is skipped; the
        // timer tries again five minutes later.
        if (!checkWritePermission()){
            displayPermissionNot("Write to storage");
            return;
        }

            Util.performOnBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    gettingOrders = System.currentTimeMillis();
                    long startTime = System.currentTimeMillis();
                    try {
                        SharedPreferences prefs = getSharedPreferences(User.USER_PREFS, Context.MODE_PRIVATE);

                        // Keeps a group GUID available across runs: an existing current group is
                        // saved to preferences, otherwise one is rebuilt from the saved GUID.
                        // orderStreamJsonResponse reads getCurrentGroup().getGuid() and needs
                        // this.
                        if (getApp().getCurrentGroup() != null) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("groupGuid", getApp().getCurrentGroup().getGuid());
                            editor.apply();
                        }else{
                            Group tempGroup = new Group();
                            // When several groups match the saved GUID the last one wins; when
                            // none match, a new Group carrying only the saved GUID, which may be
                            // empty, is used.
                            for (Group g: getApp().getCurrentUser().getGroups()) {
                                if (prefs.getString("groupGuid", "").equals(g.getGuid())){
                                    tempGroup = g;
                                }
                            }
                            tempGroup.setGuid(prefs.getString("groupGuid",""));
                            getApp().setCurrentGroup(tempGroup);
                        }

                        String url = getApp().getBaseUrl() + "widgetserver/apiDM/orders";
                        boolean firstCall = prefs.getBoolean("FIRST_ORDER_CALL", true);
                        // The flag is cleared before the download, so only the very first request
                        // ever sends pullOrders true, even if that request fails.
                        prefs.edit().putBoolean("FIRST_ORDER_CALL", false).apply();
                        Constants.NEW_VERSION = "OK";

                        ArrayList<Delivery> newOrdersList = null;
                        // A null stream leaves newOrdersList null; isSynced then returns false
                        // whenever changes are pending, which leads to a retry.
                        InputStream orderStream = orderStreamJsonResponse(url, firstCall);
                        if (orderStream != null) {
                            try {
                                newOrdersList = JsonReaderAdapter.parseDeliveryJson(orderStream);
                            } finally {
                                orderStream.close();
                            }
                        }

                        // On failure this pass starts a fresh setGeofences task and returns
                        // without storing or broadcasting; after three failed passes the saved
                        // delivery list is used and pending changes wait for the next refresh.
                        if (!isSynced(newOrdersList)) {
                            Util.longLog(TAG,"NOT SYNCED " + syncRetries);
                            syncRetries++;
                            if (syncRetries < MAX_SYNC_RETRIES) {
                                gettingOrders = -1;
                                setGeofences("sync fail " + syncRetries);
                                return;
                            }
                            //load old delivery list because we can't sync the changes
                            syncRetries = 0;
                            newOrdersList = getApp().loadDeliveries();
                        }
                        syncRetries = 0;
                        // Order matters: the application gets the list first, then geofences are
                        // rebuilt from it, and only then are listeners told "ordersReady".
                        getApp().setCurrentDeliveries(newOrdersList);
                        registerGeofences(newOrdersList);
                        broadcastOrders();
                        gettingOrders = -1;
                    } catch (Exception e) {
                        e.printStackTrace();
                        getApp().setDevString(e.toString());
                        broadcastOrders();
                        gettingOrders = -1;
                    }
                    long totalTime = System.currentTimeMillis() - startTime;
                    Log.i(TAG, "Total parse time: " + String.valueOf(totalTime));

                    gettingOrders = -1;

                }
            });
    }

    /**
     * Replaces the registered geofences with those the orders of the current route (morning while
     * it has open orders, then afternoon) call for, with request ids "<serverId>:<STATUS>" as
     * DestinationGFIntentService reads them: leaving the pickup of an order not yet on its way
     * sends ENROUTE (safety trigger); entering the approaching circle of an order on its way sends
     * APPROACHING, or, when geofenceType is SEQUENCED, the approach call (MODE3_APPR) for the next
     * stop only, once no stop is being approached; leaving the destination of an approached order
     * sends DELIVERED (safety trigger).
     */
    private synchronized void registerGeofences(ArrayList<Delivery> orders) {
        // A null list leaves the currently registered geofences in place.
        if (orders == null) {
            return;
        }
        mGeofenceList.clear();
        // True when any morning order is neither DELIVERED nor CANCELLED. Example: morning A
        // DELIVERED and afternoon B ENROUTE give false, so only afternoon orders are geofenced.
        boolean morningRoute = false;
        for (Delivery d : orders) {
            morningRoute |= d.isMorning() && !"DELIVERED".equals(d.getStatus()) && !"CANCELLED".equals(d.getStatus());
        }
        // Works on a sorted copy, so the caller's list order is untouched; Delivery's natural
        // order decides which ENROUTE order gets the single sequenced geofence.
        ArrayList<Delivery> sorted = new ArrayList<>(orders);
        Collections.sort(sorted);
        boolean nextStopSet = false;
        for (Delivery d : sorted) {
            // Orders that are not geofenced, that belong to the other half of the day, or that
            // have a null status get "", which matches no branch below.
            String status = d.isGeofence() && d.isMorning() == morningRoute && d.getStatus() != null ? d.getStatus() : "";
            Location destination = d.getDestinationAddress().getGeoPoint();
            if (status.equals("NEW") || status.equals("ACCEPTED") || status.equals("WAITING")) {
                // The first waypoint is read only when getSize() is positive.
                if (d.getSize() > 0) {
                    addGeofence(d.getServerId() + ":ENROUTE1", d.getWaypointAddresses().get(0).getGeoPoint(), d.getOriginSize(), Geofence.GEOFENCE_TRANSITION_EXIT);
                }
            } else if (status.equals("ENROUTE") && !"SEQUENCED".equals(Constants.geofenceType)) {
                addGeofence(d.getServerId() + ":APPROACHING", destination, d.getApproachingSize(), Geofence.GEOFENCE_TRANSITION_ENTER);
            } else if (status.equals("ENROUTE") && !nextStopSet) {
                addGeofence(d.getServerId() + ":MODE3_APPR", destination, d.getApproachingSize(), Geofence.GEOFENCE_TRANSITION_ENTER);
                nextStopSet = true;
            } else if (status.equals("APPROACHING") || status.equals("AT_LOCATION")) {
                addGeofence(d.getServerId() + ":DELIVERED1", destination, d.getDestinationSize(), Geofence.GEOFENCE_TRANSITION_EXIT);
                nextStopSet = true;
            }
        }
        GeofencingClient geofencingClient = LocationServices.getGeofencingClient(this);
        // All geofences tied to this PendingIntent are removed before the new set is added, so the
        // registration replaces the old one; an empty list leaves no geofences at all. The
        // returned Tasks are not checked.
        geofencingClient.removeGeofences(getGeofencePendingIntent());
        if (!mGeofenceList.isEmpty()) {
            geofencingClient.addGeofences(new GeofencingRequest.Builder().addGeofences(mGeofenceList).build(), getGeofencePendingIntent());
        }
    }

    /**
     * A null point is skipped silently; radius is in metres, and the region stays registered until
     * the next removeGeofences, since it never expires.
     */
    private void addGeofence(String requestId, Location point, int radius, int transition) {
        if (point != null) {
            mGeofenceList.add(new Geofence.Builder()
                    .setRequestId(requestId)
                    .setCircularRegion(point.getLatitude(), point.getLongitude(), radius)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(transition)
                    .build());
        }
    }

    /**
     * Play services deliver geofence transitions to GeofenceBroadcastReceiver, which hands them to
     * DestinationGFIntentService.
     */
    private PendingIntent getGeofencePendingIntent() {
        if (mGeofencePendingIntent == null) {
            Intent intent = new Intent(this, GeofenceBroadcastReceiver.class);
            // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent across calls, which
            // lets removeGeofences match it.
            mGeofencePendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return mGeofencePendingIntent;
    }

    /**
     * Handles "DMGeofence" requests; it clocks in first because setGeofences would otherwise stop
     * the service, and it appends an optional "from" extra to the log label.
     */
    BroadcastReceiver geofenceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!getApp().isClockedIn()){
                localClockIn();
            }
            String from = "receiver";
            if(intent.hasExtra("from")){
                from += " " + intent.getStringExtra("from");
            }
            setGeofences(from);
        }
    };



    /**
     * Drops the changes already reflected in the new orders list and submits the remaining
     * status and rating changes.
     *
     * @param ordersList the freshly downloaded orders
     * @return true if there are no pending changes left to submit,
     * false if the list is null or if pending changes had to be submitted
     */
    public boolean isSynced(ArrayList<Delivery> ordersList) {
        // Example: two pending changes, one already reflected in the download;
        // removeProcessedChanges leaves one, it is submitted and the result is false, so
        // setGeofences downloads again and the next pass finds nothing left and returns true.
        Changes changes = getApp().getCurrentChanges();
        if (changes == null) {
            Log.d(TAG, "no changes, return true to keep new list1");
            return true;
        } else {
            Log.d(TAG, changes.toString());
        }

        if (ordersList == null) {
            Log.d(TAG, "newOrders null or doesn't have orders array, return false to try again");
            return false;
        }

        // Prunes against the freshly downloaded list; the rest of this method then runs on
        // setGeofences' background thread, with synchronous network calls.
        changes.removeProcessedChanges(ordersList, this);

        if (changes.getChanges().size() == 0) {//if no changes, update the list and resume the regular program
            Log.d(TAG, "no changes, return true to keep new list2");
            return true;
        }else{
            broadcastSync();
        }

        boolean startedUpdate = false;
        // Iterates over a copy, so the loop does not walk the live change list.
        ArrayList<Changes.Change> modifiedChanges = new ArrayList<>(changes.getChanges());
        for (Changes.Change c : modifiedChanges) {
            // A null status means no status change is pending, and a rating of -1 means no rating
            // is pending; both are reset to these values after a successful send.
            if (c.getStatus() != null) {
                Util.longLog(TAG, "Change for id: " + c.getId() + "Status: " + c.getStatus());
                processStatusChange(c);
            }
            if (c.getRating() != -1) {
                Util.longLog(TAG, "Change for id: " + c.getId() + "Rating: " + c.getRating() + "\nRating Note: " + c.getRatingNote());
                processRatingChange(c);
            }
            // Set for every remaining change, including one with neither field pending, so any
            // leftover change yields false even when every submission succeeds.
            startedUpdate = true;
        }

        return !startedUpdate;
    }

    /**
     * Builds the order request, lets APIAdapter write the reply to tempOrderList.json, and returns
     * a stream over that file, or null when it is absent; the caller must close the stream.
     * getCurrentGroup() must be non-null, which setGeofences ensures.
     */
    public InputStream orderStreamJsonResponse(String url, boolean firstCall) throws JSONException, ParseException, IOException {

        JSONObject obj = new JSONObject();
        obj.put("apikey", API_KEY);
        obj.put("deviceId", DeliveryMapApplication.deviceId);
        if (getApp().getCurrentUser().getRouteId() != null && !getApp().getCurrentUser().getRouteId().isEmpty()){
            obj.put("routeId", getApp().getCurrentUser().getRouteId());
        }
        obj.put("groupGUID", getApp().getCurrentGroup().getGuid());
        // True only on the first request after the FIRST_ORDER_CALL preference is set, as read in
        // setGeofences.
        obj.put("pullOrders", firstCall);
        obj = DeliveryMapUtil.addLogInfo(this, obj);

        Log.d(TAG, "Order Request: " + obj.toString(2));
        // the response is written to tempOrderList.json
        APIAdapter.getStreamWithJson(url, "POST", obj, this);

        String inputPath = getFilesDir().getPath() + "/tempOrderList.json";

        File input = new File(inputPath);
        if (input.exists()) {
            return new FileInputStream(inputPath);
        }
        return null;
    }

    /**
     * The three broadcasts below and localClockIn share the action "DMOrderNotification" and
     * differ only in extras: message ordersReady or syncing, error with text, or clockIn true.
     */
    private void broadcastOrders() {
        Intent handlerIntent = new Intent();
        handlerIntent.setAction("DMOrderNotification");
        handlerIntent.putExtra("message", "ordersReady");
        handlerIntent.setPackage(getPackageName());
        handlerIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(handlerIntent);
    }

    private void broadcastSync() {
        Intent handlerIntent = new Intent();
        handlerIntent.setAction("DMOrderNotification");
        handlerIntent.putExtra("message", "syncing");
        handlerIntent.setPackage(getPackageName());
        handlerIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(handlerIntent);
    }

    private void broadcastError(String function) {
        Intent handlerIntent = new Intent();
        handlerIntent.setAction("DMOrderNotification");
        handlerIntent.putExtra("error", function);
        handlerIntent.setPackage(getPackageName());
        handlerIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(handlerIntent);
    }

    @Override
    public void onLocationChanged(Location location) {

        if (serviceIntent != null) {
            // Called for every fix while serviceIntent is set, not only the first.
            BootReceiver.completeWakefulIntent(serviceIntent);
        }

        if (location == null) return;
        // A fix stamped ahead of the device clock is pulled back to now; otherwise a few seconds
        // of skew would make it look newer in isBetterLocation and would be reported as
        // locationTime.
        if (location.getTime() > System.currentTimeMillis()) {
            location.setTime(System.currentTimeMillis());
        }

        // "tracking" is broadcast for every non-null fix, whether or not it is accepted.
        sendResponseBroadcast("tracking");
        // Each fix is compared with the last one that passed.
        if (isBetterLocation(location, previousBestLocation)) {
            previousBestLocation = location;
            currentLocation = location;
            sendLocation(location, "active");
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        // Only OUT_OF_SERVICE is handled; it reports that provider's last known fix with status
        // "failed".
        switch (i) {
            case LocationProvider.OUT_OF_SERVICE:
                sendResponseBroadcast("outOfService");
                if (checkLocationPermission()) {
                    Location location = locationManager.getLastKnownLocation(s);
                    if (location != null) {
                        sendLocation(location, "failed");
                    }
                }
                break;
        }

    }

    @Override
    public void onProviderEnabled(String s) {
        // The same GPS-enabled toast is shown whichever provider was turned on.
        Toast.makeText(getApplicationContext(), getString(R.string.toastGpsEnabled), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProviderDisabled(String s) {
        // Turning off either subscribed provider shows a toast and reports that provider's last
        // known fix as "stopped", but the service keeps running.
        Toast.makeText(getApplicationContext(), getString(R.string.toastGpsDisabled), Toast.LENGTH_SHORT).show();
        sendResponseBroadcast("locationDisabled");
        if (checkLocationPermission()) {
            Location location = locationManager.getLastKnownLocation(s);
            if (location != null) {
                sendLocation(location, "stopped");
            }
        }
    }

    public boolean checkLocationPermission() {
        // Checks fine location only; sendLocation callers and stopCommand rely on it before
        // calling getLastKnownLocation.
        int res = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (res == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    public boolean checkWritePermission(){
        int res = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (res == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Uses the "high_importance" channel on Android O and later; posting under id 0 makes repeated
     * notices replace each other, and auto-cancel clears the notice when it is tapped.
     */
    public void displayPermissionNot(String permissionType){

        NotificationCompat.Builder notificationBuilder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(this, "high_importance");
        }else{
            notificationBuilder = new NotificationCompat.Builder(this);
        }

        Intent notificationIntent = new Intent(this, LoginPassActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification perNot = notificationBuilder.setSmallIcon(R.drawable.notifications_icon_white)
                .setContentTitle(getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText("App needs permission: " + permissionType + " to function properly. please adjust your settings."))
                .setContentText("App needs permission: " + permissionType + " to function properly. please adjust your settings.")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(0,perNot);
    }

    /**
     * Sets the clocked-in flag on the application object and broadcasts clockIn=true so listening
     * screens can reflect it.
     */
    private void localClockIn(){
        getApp().setClockedIn(true);
        Intent intent = new Intent();
        intent.setAction("DMOrderNotification");
        intent.putExtra("clockIn", true);
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    /**
     * Sends one status change synchronously on the calling thread, which is setGeofences'
     * background thread via isSynced. On a 200 reply it broadcasts "id:status" on status_sent and
     * clears the status, so the change counts as done.
     */
    public void processStatusChange(final Changes.Change statusChange){
        sendingStatus = true;
        JSONObject requestJson = new JSONObject();
        final String url = getApp().getBaseUrl() + "widgetserver/apiDM/order_status_update";

        try{
            requestJson.put("apikey", API_KEY);
            requestJson.put("deviceId", DeliveryMapApplication.deviceId);
            if (getApp().getCurrentUser().getRouteId() != null && !getApp().getCurrentUser().getRouteId().isEmpty()){
                requestJson.put("routeId", getApp().getCurrentUser().getRouteId());
            }
            requestJson.put("deliveryId", statusChange.getId());
            requestJson.put("status", statusChange.getStatus());

            requestJson = DeliveryMapUtil.addLogInfo(this, requestJson);
            // The trigger object is labelled "geofence" for every status update sent from here.
            requestJson.put("trigger", DeliveryMapUtil.createTriggerObject(this, "geofence"));

            Log.d(TAG, "Status update: " + requestJson.toString(2));
        }catch (JSONException e){
            e.printStackTrace();
            broadcastError("There was a problem while updating");
        }
        try {
            APIResponse response = APIAdapter.getResponseWithJson(url, "POST", requestJson);

            String responseStr = response.getResponseBody();
            Log.d(TAG, responseStr);
            if (response.getResponseCode() != 200){
                Log.d(TAG, "Status Change Error: " + responseStr);
                broadcastError("There was a problem while updating");
            } else{
                // This calls the String overload defined below, not Context.sendBroadcast(Intent).
                sendBroadcast(statusChange.getId() + ":" + statusChange.getStatus());
                Log.d(TAG, "Status change success");
                statusChange.setStatus(null);
            }

        } catch (Exception e) {
            e.printStackTrace();
            broadcastError("There was a problem while updating");
        }
        sendingStatus = false;
    }

    /**
     * Sends one rating change synchronously; a null note is sent as an empty string. When the
     * status change of the same entry succeeded earlier in the loop, its status is already null,
     * so the success broadcast reads "id:null".
     */
    public void processRatingChange(final Changes.Change ratingChange){
        sendingStatus = true;
        JSONObject requestJson = new JSONObject();
        final String url = getApp().getBaseUrl() + "widgetserver/apiDM/order_rate";

        try{
            requestJson.put("apikey", API_KEY);
            requestJson.put("deviceId", DeliveryMapApplication.deviceId);
            if (getApp().getCurrentUser().getRouteId() != null && !getApp().getCurrentUser().getRouteId().isEmpty()){
                requestJson.put("routeId", getApp().getCurrentUser().getRouteId());
            }
            requestJson.put("deliveryId", ratingChange.getId());
            requestJson.put("rate", ratingChange.getRating());
            if (ratingChange.getRatingNote() != null) {
                requestJson.put("note", ratingChange.getRatingNote());
            }else{
                requestJson.put("note", "");
            }
            requestJson = DeliveryMapUtil.addLogInfo(this, requestJson);

            Log.d(TAG, "Rating update: " + requestJson.toString(2));
        }catch (JSONException e){
            e.printStackTrace();
            broadcastError("There was a problem while updating");
        }
        try {
            APIResponse response = APIAdapter.getResponseWithJson(url, "POST", requestJson);

            String responseStr = response.getResponseBody();
            Log.d(TAG, responseStr);
            if (response.getResponseCode() != 200){
                Log.d(TAG, "Rating Change Error: " + responseStr);
                broadcastError("There was a problem while updating");
            } else{
                sendBroadcast(ratingChange.getId() + ":" + ratingChange.getStatus());
                Log.d(TAG, "Rating change success");
                // Resetting to -1 marks the rating as sent, which is how isSynced tells that no
                // rating is pending.
                ratingChange.setRating(-1);
            }

        } catch (Exception e) {
            e.printStackTrace();
            broadcastError("There was a problem while updating");
        }
        sendingStatus = false;
    }

    /**
     * Overloads Context.sendBroadcast by parameter type, wrapping the text as the "response" extra
     * on a package-limited "status_sent" intent.
     */
    public void sendBroadcast(String response) {
        Intent intent = new Intent();
        intent.setAction("status_sent");
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("response", response);
        sendBroadcast(intent);
    }


}
