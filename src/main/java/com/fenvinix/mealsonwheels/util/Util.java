package com.fenvinix.mealsonwheels.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small general helpers: units, dates, JSON, network state, logging and threads.
 */
public class Util {

    /**
     * Logcat cuts a message at about 4000 characters, so longLog writes longer ones in pieces.
     */
    private static final int LOG_CHUNK = 4000;

    /**
     * Converts density-independent pixels to whole screen pixels for this device, for example 10
     * dp is 20 px at density 2.0.
     */
    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel instead of cutting off the fraction, for example 3 dp at
        // density 1.5 is 4.5, which gives 5 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * The day of the given time in the device's zone and language, with weekday, for example
     * "Fri, Jan 5".
     */
    public static String getFormattedDay(Context context, long millis) {
        // The weekday and date are shortened and the year is left out, so the result never shows
        // the year.
        return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_ALL);
    }

    /**
     * True if the text parses as a JSON object or a JSON array; null and empty text are not valid.
     */
    public static boolean isJSONValid(String text) {
        // Null is answered before any parsing is tried.
        if (text == null) {
            return false;
        }
        try {
            // An object is tried first. Text such as "[1,2]" fails here and is tried again as an
            // array. Text such as "42" or "abc" fails both and gives false.
            new JSONObject(text);
        } catch (JSONException e) {
            try {
                new JSONArray(text);
            } catch (JSONException e2) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the device has a connected network.
     */
    public static boolean isNetworkAvailable(Context context) {
        // getSystemService can give null, and that is read as no network.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // With no active network the info is null.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True if the string has some non-blank text.
     */
    public static boolean isStringValid(String s) {
        // Text of blanks only counts as empty, for example "  " gives false.
        return s != null && !s.trim().isEmpty();
    }

    /**
     * Logs a message of any length at debug level, in pieces of at most LOG_CHUNK characters.
     */
    public static void longLog(String tag, String message) {
        // Null is logged as the text "null" instead of failing on length().
        if (message == null) {
            Log.d(tag, "null");
            return;
        }
        // For example 9000 characters go out in pieces of 4000, 4000 and 1000. An empty message
        // logs nothing.
        for (int start = 0; start < message.length(); start += LOG_CHUNK) {
            Log.d(tag, message.substring(start, Math.min(message.length(), start + LOG_CHUNK)));
        }
    }

    /**
     * Name of a TelephonyManager.NETWORK_TYPE_* value, for example "LTE"; unknown values give
     * "UNKNOWN".
     */
    public static String networkString(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "UMTS";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "EVDO_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "EVDO_A";
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "HSPA";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "IDEN";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "EVDO_B";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "EHRPD";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "HSPAP";
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "GSM";
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "TD_SCDMA";
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "IWLAN";
            // Values with no case here, including newer types, fall to "UNKNOWN".
            case TelephonyManager.NETWORK_TYPE_NR:
                return "NR";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * The value at key as a string, or null when the key is missing or holds JSON null.
     */
    public static String optJSONString(JSONObject json, String key) {
        return optJSONString(json, key, null);
    }

    /**
     * The value at key as a string (numbers and booleans are converted), or fallback when the key
     * is missing or holds JSON null. Plain optString would give the text "null" for a JSON null.
     */
    public static String optJSONString(JSONObject json, String key, String fallback) {
        // isNull is true both for a missing key and for JSON null, so both give the fallback. json
        // itself must not be null.
        if (json.isNull(key)) {
            return fallback;
        }
        // Numbers and booleans come back as text here, for example 5 gives "5".
        return json.optString(key, fallback);
    }

    /**
     * Runs the work on a new thread and returns that thread, already started.
     */
    public static Thread performOnBackgroundThread(final Runnable runnable) {
        // The name only labels the thread. The caller may join it, since the thread is returned.
        final Thread t = new Thread(runnable, "MoWBackground");
        t.start();
        return t;
    }

    /**
     * Opens this app's page in the store app, or in the browser when no store app is installed.
     */
    public static void viewAppInStore(Context context) {
        String packageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // A context that is not an Activity has no task to start into, so the store page needs a
        // new one.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The same intent is reused, so the new-task flag stays on. If nothing can open the
            // web address either, this second start throws ActivityNotFoundException to the
            // caller.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(intent);
        }
    }
}
