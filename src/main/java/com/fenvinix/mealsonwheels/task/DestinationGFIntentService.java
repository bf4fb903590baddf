/*
 * Handles geofence events as queued background work. Each event is first filtered against the
 * application-wide last trigger time, then every triggering geofence's request id is split into a
 * key and a status, and the key is mapped through the suPrefs preferences to one or more delivery
 * ids. RECALC only broadcasts DMGeofence, and any other status goes to sendStatusChange, which
 * posts to the server and reports through DMGeofence and status_sent broadcasts. The approach and
 * rating calls are queued Volley requests, while the status update itself is a blocking call made
 * on the work thread.
 */
package com.fenvinix.mealsonwheels.task;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenvinix.mealsonwheels.DeliveryMapApplication;
import com.fenvinix.mealsonwheels.model.APIResponse;
import com.fenvinix.mealsonwheels.model.GeofenceErrorMessages;
import com.fenvinix.mealsonwheels.util.APIAdapter;
import com.fenvinix.mealsonwheels.util.CustomJsonObjectRequest;
import com.fenvinix.mealsonwheels.util.DeliveryMapUtil;
import com.fenvinix.mealsonwheels.util.Util;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DestinationGFIntentService extends JobIntentService {

    static final String TAG = "GeofenceService";
    /**
     * Reloaded from the application on each piece of work, so the application object holds the
     * time that persists between events.
     */
    private Date lastGeofenceTrigger;
    private boolean significantTrigger = true;
    /**
     * JobIntentService needs the same job id for every enqueue of this class; enqueueWork always
     * passes 1.
     */
    private static int JOB_ID = 1;

    public DestinationGFIntentService() {

    }

    /**
     * The intent should carry the geofencing event that onHandleWork decodes.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, DestinationGFIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // check for false positive triggers, so we don't send redundant status change calls
        lastGeofenceTrigger = ((DeliveryMapApplication)getApplication()).getLastGeofenceTrigger();
        // With no earlier trigger recorded the event always counts; the application time is
        // written only inside the significant branch below.
        if (lastGeofenceTrigger == null) {
            lastGeofenceTrigger = new Date();
            significantTrigger = true;
        } else if (new Date().getTime() - lastGeofenceTrigger.getTime() < 4000) {
            // less than 4 seconds between current trigger and last, so don't consider it
            significantTrigger = false;
        } else {
            significantTrigger = true;
        }

        // A trigger within 4 seconds of the previous one is dropped, for example 1000 ms then 3500
        // ms; only a significant trigger resets the stored time, and a later one counts again.
        if (significantTrigger) {
            ((DeliveryMapApplication)getApplication()).setLastGeofenceTrigger(new Date());

            // An event error is logged as text and the whole event is dropped, though the trigger
            // time has already been updated above.
            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
            if (geofencingEvent.hasError()) {
                String errorMessage = GeofenceErrorMessages.getErrorString(this, geofencingEvent.getErrorCode());
                Log.e(TAG, errorMessage);
                return;
            }

            // Get the transition type
            int geofenceTransition = geofencingEvent.getGeofenceTransition();

            // Get the geofences that were triggered. A single event can trigger multiple geofences.
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

            // Get the transition details as a String.
            String geofenceTransitionDetails = getGeofenceTransitionDetails(
                    this,
                    geofenceTransition,
                    triggeringGeofences
            );

            // Each request id must look like key:status and is split at the first colon; an id
            // without a colon makes indexOf return -1 and substring throw. The key is looked up in
            // suPrefs and used itself when nothing is stored, so 17:ENROUTE1 with nothing stored
            // gives delivery id 17 and status ENROUTE1.
            for (Geofence geofence : triggeringGeofences) {
                String guidType = geofence.getRequestId();
                Log.d(TAG, guidType);
                int guidTypeDivider = guidType.indexOf(":");
                String guidTypeOne = guidType.substring(0, guidTypeDivider);
                String currentGuid = getSharedPreferences("suPrefs", Context.MODE_PRIVATE).getString(guidTypeOne, guidTypeOne);
                String statusTypeFull = guidType.substring(guidTypeDivider+1);

                // A stored value with a dash is only acted on for approach and recalculate
                // statuses; any other status skips this geofence, and the others still count.
                if (currentGuid.contains("-") && !(statusTypeFull.equals("MODE3_APPR") || statusTypeFull.equals("RECALC"))) {
                    continue;
                }

                // A stored value such as "12, 13" becomes [12, 13], the split pattern dropping
                // spaces around commas; any part that is not an integer makes parseInt throw,
                // which ends the work before the remaining geofences are handled.
                List<Integer> deliveryIdList = new ArrayList<>();
                if (currentGuid.contains(",")) {
                    List<String> deliveryStrArr = Arrays.asList(currentGuid.split("\\s*,\\s*"));
                    for (String deliveryId : deliveryStrArr) {
                        deliveryIdList.add(Integer.parseInt(deliveryId));
                    }
                } else {
                    deliveryIdList.add(Integer.parseInt(currentGuid));
                }

                // RECALC asks listeners to refresh through DMGeofence and sends nothing to the
                // server; the parsed ids are not used for it.
                if (statusTypeFull.equals("RECALC")) {
                    Intent localIntent = new Intent();
                    localIntent.setAction("DMGeofence");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("from", "DestGFIntent 1");
                    sendBroadcast(localIntent);
                } else {
                    sendStatusChange(statusTypeFull, deliveryIdList);
                }
            }

            // Log the transition details.
            Log.i(TAG, geofenceTransitionDetails);
        }
    }

    /**
     * Maps a geofence status to a server call for the given delivery ids and broadcasts the
     * outcome; an empty id list sends nothing.
     */
    public void sendStatusChange(String statusType, List<Integer> deliveryIdList) {
        if (deliveryIdList.size() == 0) {
            return;
        }
        try {
            String status = statusType;
            // Statuses with a trailing 1 are sent without it and marked as safety triggers, so
            // ENROUTE1 goes out as ENROUTE with trigger type safety; other statuses in the update
            // call go out unchanged with trigger type geofence.
            int safetyTrigger = 0;
            if (status.equals("ENROUTE1")) {
                status = "ENROUTE";
                safetyTrigger = 1;
            }
            if (status.equals("DELIVERED1")) {
                status = "DELIVERED";
                safetyTrigger = 1;
            }
            // MODE3_APPR posts to the approach endpoint with the device id, the route id when set
            // and the current group's GUID, but no delivery ids. The request is queued and its
            // callbacks broadcast DMGeofence on success and failure alike, only the from tag
            // differing.
            if (status.equals("MODE3_APPR")) {
                final String url = getApp().getBaseUrl() + "widgetserver/apiDM/approach";
                JSONObject params = new JSONObject();
                params.put("apikey", "YOUR_API_KEY");
                params.put("deviceId", DeliveryMapApplication.deviceId);
                if (getApp().getCurrentUser().getRouteId() != null && !getApp().getCurrentUser().getRouteId().isEmpty()) {
                    params.put("routeId", getApp().getCurrentUser().getRouteId());
                }
                params.put("groupGUID", getApp().getCurrentGroup().getGuid());
                params = DeliveryMapUtil.addLogInfo(this, params);
                CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(
                        Request.Method.POST,
                        url,
                        params,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Util.longLog(TAG, response != null ? "Volley Response: \n" + response.toString() : "Volley Response: \n");
                                Intent localIntent = new Intent();
                                localIntent.setAction("DMGeofence");
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                localIntent.putExtra("from", "DestGFIntent 2");
                                sendBroadcast(localIntent);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                error.printStackTrace();
                                Util.longLog(TAG, error.networkResponse != null ? "Volley Response: \n" + error.networkResponse.toString() : "Volley Response: \n");
                                Intent localIntent = new Intent();
                                localIntent.setAction("DMGeofence");
                                localIntent.putExtra("from", "DestGFIntent 3");
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                sendBroadcast(localIntent);
                            }
                        }
                );

                getApp().addRequestToQueue(jsObjRequest);
            } else {
                // Any other status goes to order_status_update as a blocking call; when reached
                // from onHandleWork it runs on the JobIntentService worker thread, not the main
                // thread.
                String url = getApp().getBaseUrl() + "widgetserver/apiDM/order_status_update";
                JSONObject params = new JSONObject();
                // One id is sent as a number and several as a JSON array under the same deliveryId
                // key, so the server sees 17 or [12,13].
                if (deliveryIdList.size() == 1) {
                    params.put("deliveryId", deliveryIdList.get(0));
                } else {
                    JSONArray idArr = new JSONArray();
                    for (int i : deliveryIdList) {
                        idArr.put(i);
                    }
                    params.put("deliveryId", idArr);
                }
                params.put("apikey", "YOUR_API_KEY");
                params.put("deviceId", DeliveryMapApplication.deviceId);
                if (getApp().getCurrentUser().getRouteId() != null && !getApp().getCurrentUser().getRouteId().isEmpty()) {
                    params.put("routeId", getApp().getCurrentUser().getRouteId());
                }
                params.put("status", status);
                params = DeliveryMapUtil.addLogInfo(this, params);
                // Added after addLogInfo, so the trigger object lands on whatever params object
                // that call returns.
                params.put("trigger",
                        DeliveryMapUtil.createTriggerObject(
                                this,
                                safetyTrigger == 1 ? "safety" : "geofence"
                        )
                );
                APIResponse response = APIAdapter.getResponseWithJson(url, "POST", params);

                // A transport error or a non-200 code is only logged; no broadcast follows, so
                // listeners hear nothing about a failed update.
                if (response.isError()) {
                    Log.d("LocationService", "Problem with Response");
                } else {
                    if (response.getResponseCode() != 200) {
                        Log.d(TAG, "Error JSON: " + response.getResponseBody());
                    } else {
                        // Listeners of status_sent get the plain status, then a DMGeofence
                        // broadcast follows: directly for most statuses, or after the rating
                        // request succeeds for DELIVERED.
                        sendBroadcast(status);
                        Log.d(TAG, "Status Update Success");

                        if (status.equals("DELIVERED")) {
                            // A delivered order also gets a rating request with rate 0 and an
                            // empty note for the same ids and route; a JSONException while
                            // building it is printed and the request is still queued with whatever
                            // fields were set.
                            JSONObject params2 = new JSONObject();
                            try {
                                if (deliveryIdList.size() == 1) {
                                    params2.put("deliveryId", deliveryIdList.get(0));
                                } else {
                                    JSONArray idArr = new JSONArray();
                                    for (int i : deliveryIdList) {
                                        idArr.put(i);
                                    }
                                    params2.put("deliveryId", idArr);
                                }
                                params2.put("apikey", "YOUR_API_KEY");
                                params2.put("deviceId", DeliveryMapApplication.deviceId);
                                if (getApp().getCurrentUser().getRouteId() != null && !getApp().getCurrentUser().getRouteId().isEmpty()) {
                                    params2.put("routeId", getApp().getCurrentUser().getRouteId());
                                }
                                params2.put("rate", 0);
                                params2.put("note", "");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(
                                    Request.Method.POST,
                                    getApp().getBaseUrl() + "widgetserver/apiDM/order_rate",
                                    params2,
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            Util.longLog(TAG, response != null ? "Volley Response: \n" + response.toString() : "Volley Response: \n");
                                            Intent localIntent = new Intent();
                                            localIntent.setAction("DMGeofence");
                                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                            localIntent.putExtra("from", "DestGFIntent 4");
                                            sendBroadcast(localIntent);
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // A rating failure is only logged, unlike the approach
                                            // call, so no DMGeofence broadcast follows it.
                                            error.printStackTrace();
                                            Util.longLog(TAG, error.networkResponse != null ? "Volley Response: \n" + error.networkResponse.toString() : "Volley Response: \n");
                                        }
                                    }
                            );

                            getApp().addRequestToQueue(jsObjRequest);
                        } else {
                            Intent localIntent = new Intent();
                            localIntent.setAction("DMGeofence");
                            localIntent.putExtra("from", "DestGFIntent 5");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sendBroadcast(localIntent);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Catches every exception raised while building or sending the requests, so a failed
            // update never propagates to onHandleWork.
            e.printStackTrace();
        }
    }

    /**
     * Joins the request ids of the triggered geofences into one string.
     *
     * @param context               The app context.
     * @param geofenceTransition    The ID of the geofence transition.
     * @param triggeringGeofences   The geofence(s) triggered.
     * @return                      The request ids, separated by ", ".
     */
    private String getGeofenceTransitionDetails(
            Context context,
            int geofenceTransition,
            List<Geofence> triggeringGeofences) {

        // Get the Ids of each geofence that was triggered.
        ArrayList<String> triggeringGeofencesIdsList = new ArrayList<>();
        for (Geofence geofence : triggeringGeofences) {
            triggeringGeofencesIdsList.add(geofence.getRequestId());
        }
        return TextUtils.join(", ",  triggeringGeofencesIdsList);
    }

    /**
     * Overloads the platform sendBroadcast with a String: wraps the status in a status_sent intent
     * under the response extra, while calls with an Intent still reach the platform method.
     */
    public void sendBroadcast(String response) {
        Intent localIntent = new Intent();
        localIntent.setAction("status_sent");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("response", response);
        sendBroadcast(localIntent);
    }

    public DeliveryMapApplication getApp() {
        // Assumes the app runs with DeliveryMapApplication as its Application class; otherwise the
        // cast throws.
        return (DeliveryMapApplication) getApplication();
    }
}
