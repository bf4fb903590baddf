/*
 * Each test starts a fresh stub server and signs its sample driver in through SignedInDriver, so
 * the device id, saved user, group and dev prefs all point at that server. Private helpers rebuild
 * the request bodies the app's service sends and post them through APIAdapter. syncOrders first
 * streams the orders reply into storage and then has the application load it, so tests that read
 * deliveries depend on that order.
 */
package com.fenvinix.mealsonwheels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fenvinix.mealsonwheels.model.APIResponse;
import com.fenvinix.mealsonwheels.model.Changes;
import com.fenvinix.mealsonwheels.model.Delivery;
import com.fenvinix.mealsonwheels.model.DevPrefs;
import com.fenvinix.mealsonwheels.model.StatBlock;
import com.fenvinix.mealsonwheels.model.User;
import com.fenvinix.mealsonwheels.util.APIAdapter;
import com.fenvinix.mealsonwheels.util.DeliveryMapUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;

import stubserver.StubApiServer;

/**
 * The app's own calls against the stub server: the order sync, status changes, stats, the
 * inspection upload, and the settings and sign-in state the service relies on.
 */
@RunWith(RobolectricTestRunner.class)
public class DeliveryMapApplicationTest {
    private StubApiServer stub;
    private DeliveryMapApplication app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port; the tests reach it through the base URL it
        // reports.
        stub = StubApiServer.start(0);
        app = (DeliveryMapApplication) RuntimeEnvironment.getApplication();
        SignedInDriver.signIn(app, stub);
    }

    @After
    public void tearDown() {
        stub.stop();
        // deviceId is static, so resetting it keeps one test's id, such as the refused-sync test's
        // replacement, from reaching the next.
        DeliveryMapApplication.deviceId = null;
    }

    @Test
    public void ordersLoadIntoTheDeliveriesAndAStatusChangeComesBackWithTheNextSync() throws Exception {
        ArrayList<Delivery> deliveries = syncOrders();
        assertEquals(6, deliveries.size());
        // loadDeliveries installs the very list it returns as the current deliveries.
        assertSame(deliveries, app.getCurrentDeliveries());
        assertEquals("ACCEPTED", find(deliveries, 5002).getStatus());
        assertTrue(find(deliveries, 5002).isMorning());
        assertFalse(find(deliveries, 5005).isMorning());

        // queued as MainActivity does, then sent as LocationService.processStatusChange does
        Changes changes = app.getCurrentChanges();
        Changes.Change change = changes.getNewChange(5002);
        change.setStatus("DELIVERED");
        // The queued change stays until a sync shows the server state matches, which
        // removeProcessedChanges checks below.
        changes.addChange(change, app);
        assertEquals(200, sendStatus(5002, "DELIVERED").getResponseCode());

        deliveries = syncOrders();
        assertEquals("DELIVERED", find(deliveries, 5002).getStatus());
        // Once 5002 reads DELIVERED from the server, its queued change counts as processed and is
        // dropped.
        changes.removeProcessedChanges(deliveries, app);
        assertTrue(changes.getChanges().isEmpty());
    }

    @Test
    public void userStatsAreCountedFromTheDriversOrders() throws Exception {
        // The expected counts combine these three changes with the starting statuses in the stub's
        // data; ENROUTE counts as active.
        sendStatus(5001, "DELIVERED");
        sendStatus(5004, "CANCELLED");
        sendStatus(5003, "ENROUTE");

        // This fills the current user's StatBlock in place, which is why the stats are read back
        // from the user.
        DeliveryMapUtil.getUserStats(app);

        StatBlock stats = app.getCurrentUser().getStats();
        StatBlock.Stats today = stats.getSpecificStat("today");
        assertEquals(1, today.getOrdersDelivered());
        assertEquals(1, today.getOrdersCanceled());
        assertEquals(1, today.getOrdersActive());
        assertEquals(2, today.getOrdersAccepted());
        assertEquals(1, today.getOrdersNew());
        // the data file's earlier deliveries this year (42) plus today's
        assertEquals(43, stats.getSpecificStat("year-to-date").getOrdersDelivered());
    }

    @Test
    public void aRefusedOrFailedCallIsAnError() throws Exception {
        // An unknown device id is refused with 401, and the body carries the reason.
        APIResponse refused = post("widgetserver/apiDM/stats", new JSONObject().put("deviceId", "unknown"));
        assertTrue(refused.isError());
        assertEquals(401, refused.getResponseCode());
        assertTrue(refused.getResponseBody().contains("invalid device id"));

        // A failed connection comes back as an error response rather than an exception.
        assertTrue(APIAdapter.getResponseWithJson("http://localhost:1/", "POST", new JSONObject()).isError());
    }

    @Test
    public void aRefusedOrderSyncKeepsTheLastOrdersAndSignsTheDriverOut() throws Exception {
        syncOrders();
        SharedPreferences mainPrefs = app.getSharedPreferences("mainPrefs", Context.MODE_PRIVATE);
        // commit writes synchronously, so the later check sees the key as it was set here.
        mainPrefs.edit().putString("mode", "DRIVER").commit();
        DeliveryMapApplication.deviceId = "no-longer-known";

        // Still 6: the refused sync leaves the orders stored by the first sync for loadDeliveries
        // to read.
        assertEquals(6, syncOrders().size());
        assertFalse(mainPrefs.contains("mode"));
        boolean invalidId = false;
        for (Intent intent : Shadows.shadowOf(app).getBroadcastIntents()) {
            // The flags are OR-ed over every recorded broadcast, since other broadcasts may be
            // sent as well.
            invalidId |= intent.getBooleanExtra("invalidId", false);
        }
        assertTrue(invalidId);
    }

    @Test
    public void baseUrlIsTheSettingUnlessActiveDevPrefsHoldAValidUrl() {
        String setting = app.getString(R.string.base_url);
        // The second argument turns the dev prefs on; while it is off, even a valid URL is
        // ignored.
        app.setDevPrefs(new DevPrefs("http://devbox.example:9000", false, false, false, DevPrefs.DEMO_NONE, ""));
        assertEquals(setting, app.getBaseUrl());
        // The prefs are active but the URL does not parse, so the setting is used again.
        app.setDevPrefs(new DevPrefs("not a url", true, false, false, DevPrefs.DEMO_NONE, ""));
        assertEquals(setting, app.getBaseUrl());
        app.setDevPrefs(new DevPrefs("http://devbox.example:9000", true, false, false, DevPrefs.DEMO_NONE, ""));
        // The returned base gets a trailing slash, so endpoints can be appended directly.
        assertEquals("http://devbox.example:9000/", app.getBaseUrl());
    }

    @Test
    public void signedInOnlyWhileASavedUserHasASession() {
        assertTrue(app.isLoggedIn());
        // Saving a user without a session replaces the saved one, and isLoggedIn then reports
        // false.
        new User().saveUser(app);
        assertFalse(app.isLoggedIn());
    }

    @Test
    public void pendingChangesSurviveARestart() {
        // A separate Changes instance persists the change through the app, and getCurrentChanges
        // reads it back as it would after a restart.
        Changes saved = new Changes();
        Changes.Change change = saved.getNewChange(5001);
        change.setStatus("CANCELLED");
        saved.addChange(change, app);

        assertEquals("CANCELLED", app.getCurrentChanges().getChanges().get(0).getStatus());
    }

    /** The order request of LocationService.orderStreamJsonResponse, then the app's own load. */
    private ArrayList<Delivery> syncOrders() throws Exception {
        JSONObject obj = new JSONObject().put("apikey", "YOUR_API_KEY")
                .put("deviceId", DeliveryMapApplication.deviceId)
                .put("routeId", app.getCurrentUser().getRouteId())
                .put("groupGUID", app.getCurrentGroup().getGuid())
                .put("pullOrders", true);
        // The streamed reply is stored where loadDeliveries reads it on the next line.
        APIAdapter.getStreamWithJson(app.getBaseUrl() + "widgetserver/apiDM/orders", "POST",
                DeliveryMapUtil.addLogInfo(app, obj), app);
        return app.loadDeliveries();
    }

    private APIResponse sendStatus(int deliveryId, String status) throws Exception {
        JSONObject obj = new JSONObject().put("apikey", "YOUR_API_KEY")
                .put("deviceId", DeliveryMapApplication.deviceId)
                .put("routeId", app.getCurrentUser().getRouteId())
                .put("deliveryId", deliveryId)
                .put("status", status);
        obj = DeliveryMapUtil.addLogInfo(app, obj);
        // The trigger is added after addLogInfo, naming geofence as the cause.
        obj.put("trigger", DeliveryMapUtil.createTriggerObject(app, "geofence"));
        return post("widgetserver/apiDM/order_status_update", obj);
    }

    private APIResponse post(String endpoint, JSONObject obj) {
        return APIAdapter.getResponseWithJson(app.getBaseUrl() + endpoint, "POST", obj);
    }

    private static Delivery find(ArrayList<Delivery> deliveries, int serverId) {
        for (Delivery delivery : deliveries) {
            if (delivery.getServerId() == serverId) {
                return delivery;
            }
        }
        // The missing id fails the test here, instead of as a null dereference later.
        throw new AssertionError("no delivery " + serverId);
    }
}
