package com.fenvinix.mealsonwheels;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;
import android.util.LruCache;
import android.webkit.URLUtil;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.fenvinix.mealsonwheels.model.Changes;
import com.fenvinix.mealsonwheels.model.Delivery;
import com.fenvinix.mealsonwheels.model.DevPrefs;
import com.fenvinix.mealsonwheels.model.Group;
import com.fenvinix.mealsonwheels.model.User;
import com.fenvinix.mealsonwheels.util.CustomImageLoader;
import com.fenvinix.mealsonwheels.util.JsonReaderAdapter;
import com.fenvinix.mealsonwheels.util.Util;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * App-wide state shared by the screens and the background service: the signed-in driver, the
 * current group and deliveries, pending changes, the Volley queue and the server's base URL.
 */
public class DeliveryMapApplication extends Application {
    public static final String TAG = "DeliveryMapApplication";
    private static final String DEV_PREFS = "devPrefs";

    /**
     * The id the server gave this device at sign-in; every API request carries it.
     */
    public static String deviceId;

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private User currentUser;
    private Group currentGroup;
    private ArrayList<Delivery> currentDeliveries;
    private Location currentLocation;
    private Changes currentChanges;
    private Date lastGeofenceTrigger;
    private long lastLocationSent = 0;
    private Bitmap tempPhoto;
    private byte[] tempSignature;
    private boolean clockedIn = false;
    private String devString;

    @Override
    public void onCreate() {
        super.onCreate();
        // after a restart the signed-in driver's device id comes back from the prefs sign-in wrote
        deviceId = getSharedPreferences(User.USER_PREFS, Context.MODE_PRIVATE).getString("deviceId", null);

        // Notification channels exist only from Android 8 (API 26), so older versions skip this
        // step. Creating a channel again with the same id on each start does not reset an
        // importance the user has changed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("foreground",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel("high_importance",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
    }

    /**
     * Created on first use and then reused for the life of the process. Every request and the
     * image loader share this one queue.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    public void addRequestToQueue(Request<?> request) {
        getRequestQueue().add(request);
    }

    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new CustomImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                // With the default sizeOf, LruCache counts entries, not bytes. At most 20 bitmaps
                // are held, whatever their size.
                private final LruCache<String, Bitmap> cache = new LruCache<>(20);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            }, this);
        }
        return imageLoader;
    }

    /**
     * The developer URL when saved DevPrefs are active and hold a valid URL, else the base_url
     * setting. Always ends in "/".
     */
    public String getBaseUrl() {
        String url = getString(R.string.base_url);
        DevPrefs devPrefs = getDevPrefs();
        if (devPrefs != null && devPrefs.isActive() && URLUtil.isNetworkUrl(devPrefs.getUrl())) {
            url = devPrefs.getUrl();
        }
        return url.endsWith("/") ? url : url + "/";
    }

    public DevPrefs getDevPrefs() {
        // The DevPrefs are stored as one JSON string under the key devPrefs in the devPrefs file.
        // The result is null when none was ever saved.
        String json = getSharedPreferences(DEV_PREFS, Context.MODE_PRIVATE).getString(DEV_PREFS, null);
        return json == null ? null : new Gson().fromJson(json, DevPrefs.class);
    }

    public void setDevPrefs(DevPrefs devPrefs) {
        getSharedPreferences(DEV_PREFS, Context.MODE_PRIVATE).edit()
                .putString(DEV_PREFS, new Gson().toJson(devPrefs)).apply();
    }

    public User getCurrentUser() {
        // The user is loaded once and then cached. A later saveUser elsewhere is not seen here
        // unless setCurrentUser is called.
        if (currentUser == null) {
            currentUser = User.loadUser(this);
        }
        return currentUser;
    }

    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }

    /**
     * Signed in while a saved user with a session exists; signing out clears the saved user.
     */
    public boolean isLoggedIn() {
        // This reads the prefs every time instead of the cached currentUser. A sign-out that
        // cleared mainPrefs shows at once, even while currentUser still holds the old object.
        User savedUser = User.loadUser(this);
        return savedUser != null && Util.isStringValid(savedUser.getSessionId());
    }

    public Group getCurrentGroup() {
        return currentGroup;
    }

    public void setCurrentGroup(Group currentGroup) {
        this.currentGroup = currentGroup;
    }

    public ArrayList<Delivery> getCurrentDeliveries() {
        return currentDeliveries;
    }

    public void setCurrentDeliveries(ArrayList<Delivery> currentDeliveries) {
        this.currentDeliveries = currentDeliveries;
    }

    /**
     * Reads the orders file that the last order sync wrote into the current deliveries. When
     * there is no file, or it does not parse, the current deliveries stay as they are.
     */
    public ArrayList<Delivery> loadDeliveries() {
        // APIAdapter.getStreamWithJson writes this file name. If there is no file and no
        // deliveries were ever set, this returns null.
        File orderFile = new File(getFilesDir(), "tempOrderList.json");
        if (orderFile.exists()) {
            try (InputStream in = new FileInputStream(orderFile)) {
                currentDeliveries = JsonReaderAdapter.parseDeliveryJson(in);
            } catch (Exception e) {
                Log.e(TAG, "Could not read the orders file", e);
            }
        }
        return currentDeliveries;
    }

    /**
     * The pending changes, loaded from their saved copy the first time, or new when none is saved.
     */
    public Changes getCurrentChanges() {
        if (currentChanges == null) {
            // Changes are loaded at most once per process. After that, every caller shares and
            // edits the same object.
            currentChanges = Changes.loadChanges(this);
            if (currentChanges == null) {
                currentChanges = new Changes();
            }
        }
        return currentChanges;
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    public long getLastLocationSent() {
        return lastLocationSent;
    }

    public void setLastLocationSent(long lastLocationSent) {
        this.lastLocationSent = lastLocationSent;
    }

    public Date getLastGeofenceTrigger() {
        return lastGeofenceTrigger;
    }

    public void setLastGeofenceTrigger(Date lastGeofenceTrigger) {
        this.lastGeofenceTrigger = lastGeofenceTrigger;
    }

    public Bitmap getTempPhoto() {
        return tempPhoto;
    }

    public void setTempPhoto(Bitmap tempPhoto) {
        this.tempPhoto = tempPhoto;
    }

    public byte[] getTempSignature() {
        return tempSignature;
    }

    public void setTempSignature(byte[] tempSignature) {
        this.tempSignature = tempSignature;
    }

    public boolean isClockedIn() {
        return clockedIn;
    }

    public void setClockedIn(boolean clockedIn) {
        this.clockedIn = clockedIn;
    }

    /**
     * Keeps the last developer diagnostic (for example a failed order sync) and logs it.
     */
    public void setDevString(String devString) {
        this.devString = devString;
        Log.d(TAG, "Dev: " + devString);
    }
}
