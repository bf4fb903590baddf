/*
 * Runs the driver's background path end to end under Robolectric against a new stub server for
 * each test. signIn signs driver 101 in, writes the signed-in-driver keys into "mainPrefs" and
 * grants location permission, and only then do tests start LocationService through startService.
 * Tests then feed it location fixes, network changes, boot broadcasts or hand-built geofence
 * transition intents. Results are checked both in the application's memory and in the stub's own
 * orders answer. Sync and send work finishes off the test thread, so checks poll through waitFor,
 * which idles the main looper between tries. Geofence state is read by reflection from the
 * service's private mGeofenceList.
 */
package com.fenvinix.mealsonwheels.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenvinix.mealsonwheels.DeliveryMapApplication;
import com.fenvinix.mealsonwheels.SignedInDriver;
import com.fenvinix.mealsonwheels.model.Changes;
import com.fenvinix.mealsonwheels.model.Delivery;
import com.fenvinix.mealsonwheels.util.APIAdapter;
import com.google.android.gms.location.Geofence;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubApiServer;

/**
 * LocationService, BootReceiver and the geofence path against the stub server, whose driver 101
 * has morning stops 5001-5004 and afternoon stops 5005-5006, all picked up at the kitchen
 * (39.7817, -89.6501).
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    private StubApiServer stub;
    private DeliveryMapApplication app;
    /**
     * Holds each LocationService controller made by startService so stop() can destroy them; a
     * sync thread left running from one test can still broadcast into the next.
     */
    private final List<ServiceController<LocationService>> services = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        // A new stub for every test means status changes one test sends to it do not carry into
        // the next.
        stub = StubApiServer.start(0);
        app = (DeliveryMapApplication) RuntimeEnvironment.getApplication();
        JSONObject answer = SignedInDriver.signIn(app, stub);
        // These keys mark a signed-in driver: mode DRIVER, the device id, and the geofence type
        // the sign-in answer gave. commit() writes them before returning, so they are on disk
        // before any service or receiver reads them.
        app.getSharedPreferences("mainPrefs", Context.MODE_PRIVATE).edit().putString("mode", "DRIVER")
                .putString("deviceId", DeliveryMapApplication.deviceId).putString("geofenceType", answer.getString("geofenceType")).commit();
        // Granted in setup, before any test starts a service, so LocationService runs with
        // location access from its first call.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stop() {
        // Services are destroyed before the stub stops, so none is left working against a server
        // that has gone away.
        for (ServiceController<LocationService> service : services) {
            service.destroy();
        }
        stub.stop();
    }

    @Test
    public void locationFixReachesTheStub() throws Exception {
        LocationService service = startService();
        // A fix a little north-east of the kitchen, stamped with the current time.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.79);
        fix.setLongitude(-89.64);
        fix.setTime(System.currentTimeMillis());
        service.onLocationChanged(fix);

        // Polls until the application records a send time above zero; the looper is idled
        // meanwhile so answers can be delivered.
        waitFor(() -> app.getLastLocationSent() > 0);
        assertEquals(fix, app.getCurrentLocation());
    }

    @Test
    public void orderSyncFillsDeliveriesAndRegistersGeofences() throws Exception {
        LocationService service = startService();
        // a sync thread left from an earlier test may broadcast into this one, so the deliveries
        // that this service's sync sets are waited for too
        waitFor(() -> ordersReadyBroadcast() && app.getCurrentDeliveries() != null);

        // Six is the four morning stops plus the two afternoon stops.
        assertEquals(6, app.getCurrentDeliveries().size());
        // only the morning route's stops, which leave the kitchen
        assertEquals(Arrays.asList("5001:ENROUTE1", "5002:ENROUTE1", "5003:ENROUTE1", "5004:ENROUTE1"), geofenceIds(service));
        // The first circle is 5001's: 100 m around the kitchen, firing on EXIT, which is when the
        // driver leaves.
        Geofence pickup = geofences(service).get(0);
        assertEquals(100f, pickup.getRadius(), 0);
        assertEquals(39.7817, pickup.getLatitude(), 1e-6);
        assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT, pickup.getTransitionTypes());
    }

    @Test
    public void changeQueuedOfflineIsSentWhenTheNetworkIsBack() throws Exception {
        // The current network is saved so it can be put back after the offline step.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the change is added while offline, so it can only reach the stub
        // once the service runs with the network back.
        shadowOf(cm).setActiveNetworkInfo(null);
        Changes changes = app.getCurrentChanges();
        Changes.Change change = changes.getNewChange(5002);
        change.setStatus("DELIVERED");
        changes.addChange(change, app);

        // The network is restored before the service starts, so the service finds the queued
        // change and a way to send it.
        shadowOf(cm).setActiveNetworkInfo(online);
        startService();

        // Success is checked in three places: the local delivery, the stub's record, and an empty
        // change queue.
        waitFor(() -> "DELIVERED".equals(deliveryStatus(5002)));
        assertEquals("DELIVERED", stubStatus(5002));
        assertTrue(app.getCurrentChanges().getChanges().isEmpty());
    }

    @Test
    public void bootStartsTheServiceOnlyForASignedInDriver() {
        // Clearing the static deviceId means the receiver can only learn that a driver is signed
        // in from the preferences written in signIn.
        DeliveryMapApplication.deviceId = null;
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling delivers the broadcast to BootReceiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With mainPrefs emptied, the second boot finds no signed-in driver. getNextStartedService
        // removes what it returns, so the null below means nothing new was started.
        app.getSharedPreferences("mainPrefs", Context.MODE_PRIVATE).edit().clear().commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void leavingTheKitchenSendsEnrouteAndRefreshesTheStops() throws Exception {
        LocationService service = startService();
        // Waits for the four morning pickup circles before faking the exit from the kitchen.
        waitFor(() -> geofenceIds(service).size() == 4);
        Intent event = transition(Geofence.GEOFENCE_TRANSITION_EXIT, geofences(service));

        // The receiver only schedules DestinationGFIntentService as a job. The test checks that
        // job is pending, then runs the handler itself on the same intent.
        new GeofenceBroadcastReceiver().onReceive(app, event);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(DestinationGFIntentService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
        Robolectric.buildService(DestinationGFIntentService.class).create().get().onHandleWork(event);

        // 5004, the last of the four, is checked at the stub as proof the whole batch went
        // ENROUTE.
        assertEquals("ENROUTE", stubStatus(5004));
        // sequenced: only the next stop gets the approaching circle
        waitFor(() -> geofenceIds(service).equals(Arrays.asList("5001:MODE3_APPR")));
        // After the refresh, 5001 is ENROUTE locally and is the only stop with a circle, now 1609
        // m.
        assertEquals("ENROUTE", deliveryStatus(5001));
        assertEquals(1609f, geofences(service).get(0).getRadius(), 0);
    }

    @Test
    public void approachIsSentAndATriggerWithinFourSecondsIsDropped() throws Exception {
        // Marks 5001 and 5002 ENROUTE at the stub before the service starts, so its first sync
        // already builds 5001's approaching circle.
        JSONObject enroute = new JSONObject().put("deviceId", DeliveryMapApplication.deviceId)
                .put("deliveryId", new JSONArray("[5001,5002]")).put("status", "ENROUTE");
        APIAdapter.getResponseWithJson(app.getBaseUrl() + "widgetserver/apiDM/order_status_update", "POST", enroute);
        LocationService service = startService();
        waitFor(() -> geofenceIds(service).contains("5001:MODE3_APPR"));

        // An ENTER on 5001's approaching circle alone moves it to APPROACHING and swaps its circle
        // for the DELIVERED1 one.
        Robolectric.buildService(DestinationGFIntentService.class).create().get()
                .onHandleWork(transition(Geofence.GEOFENCE_TRANSITION_ENTER, geofences(service).subList(0, 1)));
        waitFor(() -> geofenceIds(service).contains("5001:DELIVERED1"));
        assertEquals("APPROACHING", stubStatus(5001));
        // the next stop gets its approaching circle only once this one is done
        assertFalse(geofenceIds(service).contains("5002:MODE3_APPR"));

        // A trigger stamped now puts the next event inside the four-second window, so the EXIT is
        // dropped and 5001 stays APPROACHING.
        app.setLastGeofenceTrigger(new Date());
        DestinationGFIntentService arrivals = Robolectric.buildService(DestinationGFIntentService.class).create().get();
        Intent leaving = transition(Geofence.GEOFENCE_TRANSITION_EXIT, geofences(service).subList(0, 1));
        arrivals.onHandleWork(leaving);
        assertEquals("APPROACHING", stubStatus(5001));
        // once four seconds have passed, the same service acts on a trigger again
        app.setLastGeofenceTrigger(new Date(System.currentTimeMillis() - 5000));
        // Stamped 5000 ms back, which is past 4000 ms, so the same EXIT now marks 5001 DELIVERED.
        arrivals.onHandleWork(leaving);
        assertEquals("DELIVERED", stubStatus(5001));
    }

    private LocationService startService() {
        // create() then startCommand(0, 1) runs onCreate and onStartCommand, as a real start
        // would.
        ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        services.add(controller);
        return controller.get();
    }

    /** The intent play services deliver for a transition of these geofences. */
    private static Intent transition(int transitionType, List<Geofence> geofences) {
        // Each geofence is parcelled and marshalled to a byte array, the form the geofence_list
        // extra holds. The cast relies on the built Geofence also being Parcelable.
        ArrayList<byte[]> geofenceList = new ArrayList<>();
        for (Geofence geofence : geofences) {
            Parcel parcel = Parcel.obtain();
            ((Parcelable) geofence).writeToParcel(parcel, 0);
            geofenceList.add(parcel.marshall());
            // marshall() has already copied the bytes out, so the parcel can be recycled at once.
            parcel.recycle();
        }
        return new Intent().putExtra("com.google.android.location.intent.extra.transition", transitionType)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofenceList);
    }

    @SuppressWarnings("unchecked")
    private static List<Geofence> geofences(LocationService service) throws Exception {
        // The list is private to LocationService, so it is reached by reflection.
        Field field = LocationService.class.getDeclaredField("mGeofenceList");
        field.setAccessible(true);
        // The list is copied while holding the service's monitor, so callers get a snapshot that
        // later changes to the service's list do not alter.
        synchronized (service) {
            return new ArrayList<>((List<Geofence>) field.get(service));
        }
    }

    /**
     * Request ids in list order, for example "5001:ENROUTE1", which the tests compare as plain
     * strings.
     */
    private static List<String> geofenceIds(LocationService service) throws Exception {
        List<String> ids = new ArrayList<>();
        for (Geofence geofence : geofences(service)) {
            ids.add(geofence.getRequestId());
        }
        return ids;
    }

    /**
     * Scans every broadcast the application has sent so far, not only those since the last call.
     */
    private boolean ordersReadyBroadcast() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("DMOrderNotification".equals(intent.getAction()) && "ordersReady".equals(intent.getStringExtra("message"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when no deliveries are loaded yet or the id is absent, so waitFor keeps polling
     * instead of throwing.
     */
    private String deliveryStatus(int id) {
        ArrayList<Delivery> deliveries = app.getCurrentDeliveries();
        for (Delivery d : deliveries == null ? new ArrayList<Delivery>() : deliveries) {
            if (d.getServerId() == id) {
                return d.getStatus();
            }
        }
        return null;
    }

    /**
     * Asks the stub's orders endpoint directly for group grp-north, so the result reflects the
     * server whatever the app holds.
     */
    private String stubStatus(int id) throws Exception {
        JSONObject request = new JSONObject().put("deviceId", DeliveryMapApplication.deviceId).put("groupGUID", "grp-north");
        JSONArray orders = new JSONObject(APIAdapter.getResponseWithJson(app.getBaseUrl() + "widgetserver/apiDM/orders", "POST", request)
                .getResponseBody()).getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).getInt("id") == id) {
                return orders.getJSONObject(i).getString("status");
            }
        }
        return null;
    }

    /** Idles the main looper (broadcasts, Volley answers) until the condition holds, for at most 15 s. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 15 s from the first call; the assertion fails the test once a check runs
        // after it.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives background threads time between looper idles.
            Thread.sleep(20);
        }
    }
}
