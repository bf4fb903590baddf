/*
 * Runs the driver's route day through MainActivity against the stub server. setUp signs driver 101
 * in and loads his orders. Tests then open screens by clicking real views, idle the main looper,
 * and check three things: the fragment in mainFragmentContainer, the app's in-memory deliveries,
 * and the stub's orders answer fetched directly. The first test also starts LocationService, whose
 * syncs install new delivery lists. It tells a sync has landed by comparing the current list with
 * one kept earlier, by identity. The other two open the morning stop list with prep already marked
 * done. One acts on stops through dialogs and then checks the stub, stats and points. The other
 * stops the stub to show a change stays queued.
 */
package com.fenvinix.mealsonwheels.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.fenvinix.mealsonwheels.DeliveryMapApplication;
import com.fenvinix.mealsonwheels.R;
import com.fenvinix.mealsonwheels.SignedInDriver;
import com.fenvinix.mealsonwheels.model.Changes;
import com.fenvinix.mealsonwheels.model.Delivery;
import com.fenvinix.mealsonwheels.model.User;
import com.fenvinix.mealsonwheels.task.LocationService;
import com.fenvinix.mealsonwheels.util.APIAdapter;
import com.fenvinix.mealsonwheels.util.DeliveryMapUtil;
import com.fenvinix.mealsonwheels.util.GroupedAdapter;
import com.fenvinix.mealsonwheels.viewcontroller.fragments.DriverDetailsFragment;
import com.fenvinix.mealsonwheels.viewcontroller.fragments.HomeFragment;
import com.fenvinix.mealsonwheels.viewcontroller.fragments.PointsFragment;
import com.fenvinix.mealsonwheels.viewcontroller.fragments.PreparationFragment;
import com.fenvinix.mealsonwheels.viewcontroller.fragments.StatsFragment;
import com.fenvinix.mealsonwheels.viewcontroller.fragments.StopListFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubApiServer;

/**
 * The route day on MainActivity against the stub server: the stub's driver 101 has morning stops
 * 5001-5004 (5002 and 5003 at one address) and afternoon stops 5005-5006.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private StubApiServer stub;
    private DeliveryMapApplication app;
    /**
     * Only the first test starts the service, so teardown destroys it only when set.
     */
    private ServiceController<LocationService> service;

    @Before
    public void signInAndLoadOrders() throws Exception {
        stub = StubApiServer.start(0);
        app = (DeliveryMapApplication) RuntimeEnvironment.getApplication();
        SignedInDriver.signIn(app, stub);
        // loadOrders fills the app's deliveries before any activity is built, so the list is ready
        // before screens read it.
        SignedInDriver.loadOrders(app);
    }

    @After
    public void stopStub() {
        if (service != null) {
            service.destroy();
        }
        stub.stop();
    }

    @Test
    public void prepCompleteSendsEnrouteAndOpensTheStopListAndDetails() throws Exception {
        // the service that sign-in starts syncs the orders, and again after each change sent
        final List<Delivery> loaded = app.getCurrentDeliveries();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getCurrentDeliveries() != loaded;
            }
        });
        // The list from the first sync, kept for the same identity check after the sync that
        // follows the ENROUTE change.
        final List<Delivery> firstSync = app.getCurrentDeliveries();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        assertTrue(shown(activity) instanceof HomeFragment);

        activity.setInspectionComplete();
        activity.findViewById(R.id.homePrepareMornCard).performClick();
        idle();
        assertTrue(shown(activity) instanceof PreparationFragment);
        activity.findViewById(R.id.prepCompleteBtn).performClick();
        // prep counts as done, and the stop list opens, only once the stops are en route
        assertTrue(!app.getCurrentUser().getTask().isMorningPrep() || "ENROUTE".equals(delivery(5004).getStatus()));
        final MainActivity prepared = activity;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(prepared) instanceof StopListFragment;
            }
        });
        assertTrue(User.loadUser(app).getTask().isMorningPrep());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONObject orders = stubOrders();
                // Waits for all four morning stops ENROUTE at the stub, afternoon stop 5005 still
                // ACCEPTED, and a list newer than firstSync showing 5001 ENROUTE locally.
                for (String id : new String[]{"5001", "5002", "5003", "5004"}) {
                    if (!"ENROUTE".equals(orders.getJSONObject(id).getString("status"))) {
                        return false;
                    }
                }
                return "ACCEPTED".equals(orders.getJSONObject("5005").getString("status"))
                        && app.getCurrentDeliveries() != firstSync && "ENROUTE".equals(delivery(5001).getStatus());
            }
        });

        // The morning stops in sequence, the two at one address as one grouped card.
        GroupedAdapter adapter = (GroupedAdapter) ((ListView) activity.findViewById(R.id.deliveryList)).getAdapter();
        // One row per morning stop. Rows 1 and 2, the shared address, have the same grouping id,
        // with the first typed grouped and the second regular. Row 3 has no grouping id.
        assertEquals(4, adapter.getCount());
        assertEquals(5001, ((Delivery) adapter.getItem(0)).getServerId());
        assertEquals(GroupedAdapter.TYPE_GROUPED, adapter.getItemViewType(1));
        assertEquals(GroupedAdapter.TYPE_REGULAR, adapter.getItemViewType(2));
        assertEquals(((Delivery) adapter.getItem(1)).getGroupingId(), ((Delivery) adapter.getItem(2)).getGroupingId());
        assertNull(((Delivery) adapter.getItem(3)).getGroupingId());
        // A card counts the stop's meals (two for 5001, in one pack).
        ListView list = (ListView) activity.findViewById(R.id.deliveryList);
        View card = adapter.getView(0, null, list);
        // The meal line reads the count, then the meal type.
        assertEquals("2 - Hot Regular Meal", ((TextView) card.findViewById(R.id.driverDetMealTypeValue)).getText().toString());
        // A card recycled for stop 4, which has no phone or instructions, keeps none of stop 1's.
        View recycled = adapter.getView(3, adapter.getView(0, null, list), list);
        TextView phone = recycled.findViewById(R.id.driverDetPhoneValue);
        assertEquals("", phone.getText().toString());
        assertFalse(phone.hasOnClickListeners());
        assertEquals("None", ((TextView) recycled.findViewById(R.id.driverDetInstructionsVal)).getText().toString());

        // The card still holds its stop from before the last sync.
        card.findViewById(R.id.driverDetView).performClick();
        idle();
        assertTrue(shown(activity) instanceof DriverDetailsFragment);
        // "Stop 1 of 4" is the stop's place among the four morning stops.
        assertEquals("Stop 1 of 4", ((TextView) activity.findViewById(R.id.mainTitle)).getText().toString());
        // A rotation rebuilds the same screen.
        activity = controller.recreate().get();
        idle();
        assertEquals("Stop 1 of 4", ((TextView) activity.findViewById(R.id.mainTitle)).getText().toString());
        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof StopListFragment);
        // Details asked for just before the stop was cleared hand over to the stop list.
        activity.setCurrentDelivery(delivery(5001));
        activity.goToCurrentFragment(false);
        activity.setCurrentDelivery(null);
        idle();
        assertTrue(shown(activity) instanceof StopListFragment);
        // Back while a sync's answer is still queued on the main thread leads home.
        app.sendBroadcast(new Intent("DMOrderNotification").putExtra("message", "ordersReady").setPackage(app.getPackageName()));
        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof HomeFragment);

        // The service's invalidId broadcast signs the driver out.
        DeliveryMapUtil.appLogoutFromService(app);
        // The logout broadcast reaches the activity on idle; it finishes and starts
        // LoginPassActivity.
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(LoginPassActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void stopActionsReachTheStubAndStatsCountThem() throws Exception {
        final MainActivity activity = openMorningStopList();

        // Delivered: confirm, then the survey refuses a confirm without a face.
        row(activity, 0).findViewById(R.id.driverDetDeliveredBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cdPositiveBtn).performClick();
        Dialog survey = ShadowDialog.getLatestDialog();
        // With no face chosen, confirm leaves the survey open; the neutral face then confirms with
        // rating 3.
        survey.findViewById(R.id.surveyConfirmText).performClick();
        assertTrue(survey.isShowing());
        survey.findViewById(R.id.surveyNuetral).performClick();
        survey.findViewById(R.id.surveyConfirmText).performClick();
        idle();
        assertEquals("DELIVERED", delivery(5001).getStatus());
        assertEquals(3, delivery(5001).getRating());
        // 5003's data calls for the quarterly survey: No, then no follow-up, rates 52.
        row(activity, 2).findViewById(R.id.driverDetDeliveredBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cdPositiveBtn).performClick();
        Dialog quarterly = ShadowDialog.getLatestDialog();
        quarterly.findViewById(R.id.survQ1NoBtn).performClick();
        quarterly.findViewById(R.id.survQ2NoBtn).performClick();
        ((EditText) quarterly.findViewById(R.id.survNotesField)).setText("Seemed tired");
        quarterly.findViewById(R.id.survConfirmText).performClick();
        idle();

        // Not delivered, then undo.
        row(activity, 3).findViewById(R.id.driverDetNotDeliveredBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cdPositiveBtn).performClick();
        idle();
        assertEquals("CANCELLED", delivery(5004).getStatus());
        row(activity, 3).findViewById(R.id.driverDetUndoDelivered).performClick();
        idle();
        assertEquals("ENROUTE", delivery(5004).getStatus());

        // A blank note is refused, a real one is sent.
        row(activity, 3).findViewById(R.id.driverDetNoteButton).performClick();
        Dialog note = ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.noteDiagField)).setText("   ");
        note.findViewById(R.id.noteDiagSubmit).performClick();
        assertEquals(app.getString(R.string.mainNoteEmpty), ShadowToast.getTextOfLatestToast());
        assertTrue(note.isShowing());
        ((EditText) note.findViewById(R.id.noteDiagField)).setText("Ring twice");
        note.findViewById(R.id.noteDiagSubmit).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return delivery(5004).getNotes().contains("Ring twice");
            }
        });

        // Stop 4 moves to the front.
        row(activity, 3).findViewById(R.id.driverDetCustomerLbl).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.orderPickPicker)).setValue(0);
        picker.findViewById(R.id.orderPickDone).performClick();
        idle();
        assertEquals(5004, ((Delivery) ((ListView) activity.findViewById(R.id.deliveryList)).getAdapter().getItem(0)).getServerId());

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONObject orders = stubOrders();
                JSONObject ada = orders.getJSONObject("5001");
                JSONObject dev = orders.getJSONObject("5004");
                JSONObject cleo = orders.getJSONObject("5003").getJSONObject("rating").getJSONObject("courier");
                JSONArray notes = dev.getJSONArray("driverNotes");
                // Moving 5004 to the front makes its sequence 1 and pushes 5001 to 2. The stub
                // must also hold 5001 DELIVERED rated 3, 5003's quarterly rating of 52 with its
                // note, and one note on 5004.
                return "DELIVERED".equals(ada.getString("status"))
                        && ada.getJSONObject("rating").getJSONObject("courier").getInt("rate") == 3
                        && ada.getInt("sequence") == 2 && cleo.getInt("rate") == 52 && "Seemed tired".equals(cleo.optString("note"))
                        && "ENROUTE".equals(dev.getString("status")) && dev.getInt("sequence") == 1
                        && notes.length() == 1 && "Ring twice".equals(notes.getJSONObject(0).getString("note"));
            }
        });
        // What was sent is no longer pending.
        for (Changes.Change c : app.getCurrentChanges().getChanges()) {
            assertNull(c.getStatus());
            assertEquals(-1, c.getRating());
        }

        // Stats and points come from the stub: two delivered today; 42 + 2 delivered, 3 cancelled.
        activity.findViewById(R.id.mainStatsBtn).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(activity) instanceof StatsFragment;
            }
        });
        // Today's total of 2 counts the two deliveries just made, 5001 and 5003.
        assertEquals("2", ((TextView) activity.findViewById(R.id.statsTodayTotalValue)).getText().toString());
        activity.findViewById(R.id.mainPointsBtn).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(activity) instanceof PointsFragment;
            }
        });
        assertEquals("470", ((TextView) activity.findViewById(R.id.pointsMainValue)).getText().toString());

        // Call and directions.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.callRecipient(delivery(5001));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550201", call.getDataString());
        activity.getDirections(delivery(5001));
        Intent directions = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // Directions open a navigation URI built from 5001's coordinates.
        assertEquals("google.navigation:q=39.799,-89.644", directions.getDataString());
    }

    @Test
    public void statusChangeMadeOfflineStaysQueuedForTheService() throws Exception {
        MainActivity activity = openMorningStopList();
        // With the stub stopped, any send to it fails.
        stub.stop();

        activity.notDelivered(delivery(5004));
        ShadowDialog.getLatestDialog().findViewById(R.id.cdPositiveBtn).performClick();
        // A DMGeofence broadcast marked "Main changes sent" means the send attempt has finished,
        // even though it failed.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent i : shadowOf(app).getBroadcastIntents()) {
                    if ("DMGeofence".equals(i.getAction()) && "Main changes sent".equals(i.getStringExtra("from"))) {
                        return true;
                    }
                }
                return false;
            }
        });
        assertEquals("CANCELLED", delivery(5004).getStatus());
        // The change stays queued both on disk and in memory, for the service to send later.
        Changes saved = Changes.loadChanges(app);
        assertEquals(1, saved.getChanges().size());
        assertEquals(5004, saved.getChanges().get(0).getId());
        assertEquals("CANCELLED", app.getCurrentChanges().getChanges().get(0).getStatus());
    }

    private MainActivity openMorningStopList() {
        // Marking morning prep done lets goToCurrentFragment open the stop list for route 0, the
        // morning route, as the assertion below checks.
        app.getCurrentUser().getTask().setMorningPrep(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.setCurrentRoute(activity.getRoutes().get(0));
        activity.goToCurrentFragment(true);
        idle();
        assertTrue(shown(activity) instanceof StopListFragment);
        return activity;
    }

    private View row(MainActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.deliveryList);
        // Passing no view to reuse builds a fresh row bound to current data, so clicks act on
        // up-to-date stops.
        return list.getAdapter().getView(position, null, list);
    }

    private Delivery delivery(int serverId) {
        for (Delivery d : app.getCurrentDeliveries()) {
            if (d.getServerId() == serverId) {
                return d;
            }
        }
        // Throws rather than returning null, so a missing stop fails with its id.
        throw new AssertionError("no delivery " + serverId);
    }

    private static Object shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
    }

    private JSONObject orderRequest() throws Exception {
        return new JSONObject().put("deviceId", DeliveryMapApplication.deviceId).put("groupGUID", "grp-north");
    }

    /**
     * The stub's orders answer, by order id.
     */
    private JSONObject stubOrders() throws Exception {
        // Orders are re-keyed by id as strings, because JSONObject keys are strings, so a test can
        // look up for example "5004".
        JSONArray orders = new JSONObject(APIAdapter.getResponseWithJson(app.getBaseUrl() + "widgetserver/apiDM/orders",
                "POST", orderRequest()).getResponseBody()).getJSONArray("orders");
        JSONObject byId = new JSONObject();
        for (int i = 0; i < orders.length(); i++) {
            byId.put(String.valueOf(orders.getJSONObject(i).getInt("id")), orders.getJSONObject(i));
        }
        return byId;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // 200 rounds of 50 ms plus looper idling, about 10 s. The looper is idled before every
        // check, so queued work runs before the first test of the condition.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not met in 10 s");
    }
}
