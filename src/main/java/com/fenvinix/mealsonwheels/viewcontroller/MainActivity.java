/*
 * Single host activity for the driver's day. It swaps MoWFragments in one container according to
 * the user's Task and the held route and delivery, and listens for DMOrderNotification broadcasts
 * between onResume and onPause. Routes are rebuilt from the application's deliveries on each
 * request instead of being cached. Stop actions change statuses, ratings, notes and stop order
 * locally first, redraw through deliveriesChanged, and hand the server calls to the single SENDER
 * thread; after status and rating sends it asks LocationService for a sync, whose ordersReady
 * answer swaps in fresh copies of the held route and delivery.
 */
package com.fenvinix.mealsonwheels.viewcontroller;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.fenvinix.mealsonwheels.DeliveryMapApplication;
import com.fenvinix.mealsonwheels.R;
import com.fenvinix.mealsonwheels.model.APIResponse;
import com.fenvinix.mealsonwheels.model.Changes;
import com.fenvinix.mealsonwheels.model.Delivery;
import com.fenvinix.mealsonwheels.model.Route;
import com.fenvinix.mealsonwheels.model.Task;
import com.fenvinix.mealsonwheels.model.User;
import com.fenvinix.mealsonwheels.util.APIAdapter;
import com.fenvinix.mealsonwheels.util.DeliveryMapUtil;
import com.fenvinix.mealsonwheels.util.DialogAdapter;
import com.fenvinix.mealsonwheels.util.FontLoader;
import com.fenvinix.mealsonwheels.util.Util;
import com.fenvinix.mealsonwheels.viewcontroller.fragments.DriverDetailsFragment;
import com.fenvinix.mealsonwheels.viewcontroller.fragments.HomeFragment;
import com.fenvinix.mealsonwheels.viewcontroller.fragments.InspectionFragment;
import com.fenvinix.mealsonwheels.viewcontroller.fragments.MoWFragment;
import com.fenvinix.mealsonwheels.viewcontroller.fragments.PointsFragment;
import com.fenvinix.mealsonwheels.viewcontroller.fragments.PreparationFragment;
import com.fenvinix.mealsonwheels.viewcontroller.fragments.StatsFragment;
import com.fenvinix.mealsonwheels.viewcontroller.fragments.StopListFragment;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts every MoWFragment of the route day: title bar, fragment container and progress overlay.
 * It holds the current route and delivery, builds the routes from the app's deliveries, keeps the
 * user's Task and carries out the stop actions that the stop cards and the details screen call.
 */
public class MainActivity extends FragmentActivity {

    public static final String TAG = "MainActivity";
    private static final String API_KEY = "YOUR_API_KEY";
    /**
     * Stops whose destinations lie this close (in meters) are grouped into one card.
     */
    private static final int CLUSTER_MIN_METERS = 10;
    /**
     * Upper distance passed with CLUSTER_MIN_METERS to isDeliveryDestinationInCluster, which
     * decides how the two limits combine.
     */
    private static final int CLUSTER_MAX_METERS = 25;
    /**
     * Sends the driver's changes one after another, so the server gets them in the order made
     * (not delivered, then undo).
     */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();

    /**
     * Both null means home; a route alone means its stop list; both set means the details screen
     * (see goToCurrentFragment).
     */
    private Route currentRoute;
    private Delivery currentDelivery;

    /**
     * Messages from LocationService: ordersReady and syncing ("message"), error, clockIn and
     * invalidId.
     */
    BroadcastReceiver orderReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Checked first: an invalid id logs out and ends the screen without handling the other
            // extras.
            if (intent.getBooleanExtra("invalidId", false)) {
                DeliveryMapUtil.appLogoutFromActivity(MainActivity.this);
                finish();
                return;
            }
            if (intent.hasExtra("clockIn")) {
                setClockedInText();
            }
            if (intent.hasExtra("error")) {
                // The overlay is hidden before the error text shows, so the driver is not left
                // behind a spinner.
                dismissProgressBar();
                Toast.makeText(MainActivity.this, intent.getStringExtra("error"), Toast.LENGTH_SHORT).show();
            }
            String message = intent.getStringExtra("message");
            if ("ordersReady".equals(message)) {
                ordersReady();
            } else if ("syncing".equals(message)) {
                showProgressBar();
            }
        }
    };

    /**
     * The fragments read the route and delivery held here, so after a recreation (a rotation)
     * they are not restored by the system but rebuilt from the saved ids.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null keeps the system from restoring the saved fragments; goToCurrentFragment
        // below creates a fresh one instead.
        super.onCreate(null);
        setContentView(R.layout.main_activity);
        if (savedInstanceState != null) {
            // Routes are rebuilt from the app's deliveries, so a route that has no stops any more
            // gives null and the screen falls back to home.
            currentRoute = findRoute(savedInstanceState.getString("routeId", ""));
            // A delivery is restored only together with its route.
            currentDelivery = currentRoute == null ? null : PreviewActivity.findDelivery(getApp(), savedInstanceState.getInt("deliveryId", -1));
        }

        User user = getApp().getCurrentUser();
        // The Task holds one day's progress, so a task from an earlier day starts over.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // getDate is read as epoch milliseconds; a missing task also gets a fresh one.
        if (user.getTask() == null || !day.format(new Date(user.getTask().getDate())).equals(day.format(new Date()))) {
            user.setTask(new Task());
            user.saveUser(this);
        }
        // Only fills in a missing group; a group already chosen, as at sign-in, is kept.
        if (getApp().getCurrentGroup() == null && user.getGroups() != null && !user.getGroups().isEmpty()) {
            getApp().setCurrentGroup(user.getGroups().get(0));
        }

        findViewById(R.id.mainBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        findViewById(R.id.mainInspectionBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(new InspectionFragment(), true);
            }
        });
        findViewById(R.id.mainStatsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toStats(new StatsFragment());
            }
        });
        findViewById(R.id.mainPointsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toStats(new PointsFragment());
            }
        });
        findViewById(R.id.mainSignOutBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signOutDialog();
            }
        });

        // Not animated, since this is a rebuild and not a change the driver asked for.
        goToCurrentFragment(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Ids are saved rather than objects, because onCreate looks them up again in freshly built
        // routes.
        if (currentRoute != null) {
            outState.putString("routeId", currentRoute.getId());
        }
        if (currentDelivery != null) {
            outState.putInt("deliveryId", currentDelivery.getServerId());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered as not exported, so only broadcasts sent by this app reach the receiver.
        IntentFilter filter = new IntentFilter("DMOrderNotification");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(this, orderReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Refreshed here because clockIn broadcasts sent while paused were not heard.
        setClockedInText();
    }

    /**
     * The overlay goes too: the ordersReady that would end a sync overlay is not heard while
     * paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is registered only while the
        // screen is resumed.
        unregisterReceiver(orderReceiver);
        dismissProgressBar();
    }

    @Override
    public void onBackPressed() {
        // Each fragment decides Back itself; the activity's own Back runs only when the container
        // holds no MoWFragment.
        MoWFragment fragment = getShownFragment();
        if (fragment != null) {
            fragment.backBtn();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SIGNATURE_ACTIVITY is the request code acquireSignatureBtn uses, so this matches its
        // result.
        if (requestCode == CaptureSignatureActivity.SIGNATURE_ACTIVITY && resultCode == RESULT_OK
                && data != null && "done".equalsIgnoreCase(data.getStringExtra("status"))) {
            Toast.makeText(this, R.string.signatureSuccess, Toast.LENGTH_SHORT).show();
            // The signature's url arrives with the next order sync.
            refreshDeliveries("signature");
        }
    }

    public DeliveryMapApplication getApp() {
        return (DeliveryMapApplication) getApplication();
    }

    //*************************************************************************** Title bar

    public void changeTitle(String title) {
        ((TextView) findViewById(R.id.mainTitle)).setText(title);
    }

    /**
     * Every fragment change shows the back button again; home hides it.
     */
    public void hideBackBtn() {
        findViewById(R.id.mainBackBtn).setVisibility(View.GONE);
    }

    public void showProgressBar() {
        findViewById(R.id.mainProgressLayout).setVisibility(View.VISIBLE);
    }

    public void dismissProgressBar() {
        findViewById(R.id.mainProgressLayout).setVisibility(View.GONE);
    }

    private void setClockedInText() {
        ((TextView) findViewById(R.id.mainClockedIn)).setText(getApp().isClockedIn() ? R.string.mainClockedIn : R.string.mainClockedOut);
    }

    //*************************************************************************** Navigation

    /**
     * Opens what the driver's state calls for: the inspection while it is not done, then the
     * details of the current delivery, the stop list of the current route, or home.
     *
     * @param animate true when the driver asked for the change, false when new data redraws it
     */
    public void goToCurrentFragment(boolean animate) {
        // The inspection gates everything: until it is done, no route or delivery screen opens
        // even with them held.
        Task task = getApp().getCurrentUser().getTask();
        MoWFragment fragment;
        if (!task.isVehicleInspection()) {
            fragment = new InspectionFragment();
        } else if (currentRoute != null && currentDelivery != null) {
            fragment = new DriverDetailsFragment();
        } else if (currentRoute != null) {
            fragment = new StopListFragment();
        } else {
            fragment = new HomeFragment();
        }
        showFragment(fragment, animate);
    }

    public void toMorningPrep() {
        PreparationFragment fragment = new PreparationFragment();
        fragment.setMorning(true);
        showFragment(fragment, true);
    }

    public void toAfternoonPrep() {
        PreparationFragment fragment = new PreparationFragment();
        fragment.setMorning(false);
        showFragment(fragment, true);
    }

    /**
     * Opens the first preparation that is not done yet and has a route, or else the current
     * fragment.
     */
    public void goToAvailablePrep() {
        Task task = getApp().getCurrentUser().getTask();
        // Morning prep is offered first; each prep is offered only while its route exists, and
        // findRoute leaves out routes with no stops.
        if (!task.isMorningPrep() && findRoute(Route.MORN_ID) != null) {
            toMorningPrep();
        } else if (!task.isAfternoonPrep() && findRoute(Route.AFT_ID) != null) {
            toAfternoonPrep();
        } else {
            goToCurrentFragment(true);
        }
    }

    private void showFragment(MoWFragment fragment, boolean animate) {
        findViewById(R.id.mainBackBtn).setVisibility(View.VISIBLE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animate) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }
        // commitAllowingStateLoss lets changes made from broadcasts and background callbacks go
        // through even after the state was saved; a change lost that way is covered by onCreate
        // rebuilding from the saved ids.
        transaction.replace(R.id.mainFragmentContainer, fragment).commitAllowingStateLoss();
    }

    private MoWFragment getShownFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
        // Null when the container is empty or holds some other kind of fragment.
        return fragment instanceof MoWFragment ? (MoWFragment) fragment : null;
    }

    /**
     * Stats and points both show the user's stats, fetched fresh first.
     */
    private void toStats(final MoWFragment fragment) {
        // The overlay stays while getUserStats blocks the background thread, so the fragment opens
        // with fresh stats.
        showProgressBar();
        Util.performOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                DeliveryMapUtil.getUserStats(getApp());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressBar();
                        showFragment(fragment, true);
                    }
                });
            }
        });
    }

    private void signOutDialog() {
        final Dialog dialog = new Dialog(this);
        DialogAdapter.yesNoDialog(dialog, getString(R.string.mainSignOutConfirm), getString(R.string.mainYes), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // A broadcast limited to this package tells "instruction" receivers to STOP before
                // the logout runs.
                Intent stop = new Intent("instruction");
                stop.addCategory(Intent.CATEGORY_DEFAULT);
                stop.setPackage(getPackageName());
                stop.putExtra("instruction", "STOP");
                sendBroadcast(stop);
                DeliveryMapUtil.appLogoutFromActivity(MainActivity.this);
                finish();
            }
        }, getString(R.string.mainNo), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        }).show();
    }

    //*************************************************************************** Routes

    public Route getCurrentRoute() {
        return currentRoute;
    }

    public void setCurrentRoute(Route currentRoute) {
        this.currentRoute = currentRoute;
    }

    public Delivery getCurrentDelivery() {
        return currentDelivery;
    }

    public void setCurrentDelivery(Delivery currentDelivery) {
        this.currentDelivery = currentDelivery;
    }

    /**
     * Builds the morning and afternoon routes from the current deliveries, in stop order. Stops
     * with the same destination share one inner list and a grouping id, which GroupedAdapter shows
     * as one grouped card. A route with no stops is left out.
     */
    public List<Route> getRoutes() {
        // Every delivery lands on exactly one route: isMorning false puts it on the afternoon
        // route.
        List<Delivery> morning = new ArrayList<>();
        List<Delivery> afternoon = new ArrayList<>();
        if (getApp().getCurrentDeliveries() != null) {
            for (Delivery d : getApp().getCurrentDeliveries()) {
                if (d.isMorning()) {
                    morning.add(d);
                } else {
                    afternoon.add(d);
                }
            }
        }
        List<Route> routes = new ArrayList<>();
        if (!morning.isEmpty()) {
            routes.add(buildRoute(Route.MORN_ID, getString(R.string.mainMornRoute), morning));
        }
        if (!afternoon.isEmpty()) {
            routes.add(buildRoute(Route.AFT_ID, getString(R.string.mainAftRoute), afternoon));
        }
        return routes;
    }

    private Route buildRoute(String id, String defaultName, List<Delivery> deliveries) {
        // Sorts the given list in place by Delivery's natural order, so stops form in that order
        // and its first delivery names the route.
        Collections.sort(deliveries);
        List<List<Delivery>> stops = new ArrayList<>();
        for (Delivery d : deliveries) {
            List<Delivery> stop = null;
            for (List<Delivery> s : stops) {
                // A delivery joins the first earlier stop it fits, and a stop keeps the place of
                // its first member; deliveries A, B, C with C beside A give stops [A, C] and [B].
                if (DeliveryMapUtil.isDeliveryDestinationInCluster(s, d, CLUSTER_MIN_METERS, CLUSTER_MAX_METERS)) {
                    stop = s;
                    break;
                }
            }
            if (stop == null) {
                stop = new ArrayList<>();
                stops.add(stop);
            }
            stop.add(d);
        }
        for (List<Delivery> stop : stops) {
            for (Delivery d : stop) {
                // A shared stop gets the route id, a colon and its first member's server id, for
                // example the route id + ":17" for a stop led by delivery 17; a lone delivery gets
                // null. It is rewritten on every build, so a delivery that leaves a group loses
                // its id.
                d.setGroupingId(stop.size() > 1 ? id + ":" + stop.get(0).getServerId() : null);
            }
        }
        Route route = new Route();
        route.setId(id);
        // Never empty here, as getRoutes skips empty lists; the first sorted delivery's route name
        // wins, and a blank one falls back to the default.
        String name = deliveries.get(0).getRouteName();
        route.setName(Util.isStringValid(name) ? name : defaultName);
        route.setDeliveries(stops);
        return route;
    }

    private Route findRoute(String id) {
        // Builds every route anew, so the result is a fresh Route and not the held one.
        for (Route r : getRoutes()) {
            if (r.getId().equals(id)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Asks LocationService for a fresh order sync; its answer comes back as ordersReady.
     */
    public void refreshDeliveries(String from) {
        Log.d(TAG, "Refreshing deliveries from " + from);
        // Sent only within this package; the from extra labels who asked for the sync.
        Intent intent = new Intent("DMGeofence");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("from", "Main " + from);
        sendBroadcast(intent);
    }

    /**
     * New deliveries replace the held route and delivery with their fresh copies before the shown
     * fragment hears of them.
     */
    private void ordersReady() {
        dismissProgressBar();
        // a fragment change asked for before this answer (Back) is carried out first
        getSupportFragmentManager().executePendingTransactions();
        if (currentDelivery != null) {
            // Swaps in the fresh copy of the held delivery; it becomes null if that delivery is no
            // longer in the list.
            currentDelivery = PreviewActivity.findDelivery(getApp(), currentDelivery.getServerId());
        }
        if (currentRoute != null) {
            // A route that lost all its stops is gone now; the held delivery is dropped and the
            // screen goes to what goToCurrentFragment picks.
            currentRoute = findRoute(currentRoute.getId());
            if (currentRoute == null) {
                currentDelivery = null;
                goToCurrentFragment(false);
                return;
            }
        }
        MoWFragment fragment = getShownFragment();
        // A fragment without a view is not told, since it has nothing to redraw.
        if (fragment != null && fragment.getView() != null) {
            fragment.deliveriesReady();
        }
    }

    /**
     * Redraws the shown fragment after the driver changed a stop here.
     */
    private void deliveriesChanged() {
        if (currentRoute != null) {
            // Unlike ordersReady, a route that is not found keeps the held one here.
            Route updated = findRoute(currentRoute.getId());
            if (updated != null) {
                currentRoute = updated;
            }
        }
        checkForCompleteRoutes();
        MoWFragment fragment = getShownFragment();
        // The details screen is rebuilt rather than told, so it matches the held delivery, or
        // falls back to the stop list when none is held.
        if (fragment instanceof DriverDetailsFragment) {
            goToCurrentFragment(false);
        } else if (fragment != null && fragment.getView() != null) {
            fragment.deliveriesChangedFromForeground();
        }
    }

    /**
     * A route is done when none of its stops is left to deliver.
     */
    public void checkForCompleteRoutes() {
        User user = getApp().getCurrentUser();
        Task task = user.getTask();
        boolean changed = false;
        for (Route r : getRoutes()) {
            boolean done = r.getNextActiveOrder() == null;
            // A route left out of getRoutes because it has no stops leaves its task flag as it
            // was.
            if (r.getId().equals(Route.MORN_ID) && task.isMorningRoute() != done) {
                task.setMorningRoute(done);
                changed = true;
            } else if (r.getId().equals(Route.AFT_ID) && task.isAfternoonRoute() != done) {
                task.setAfternoonRoute(done);
                changed = true;
            }
        }
        // Saved only on a change, so a redraw with nothing new writes nothing.
        if (changed) {
            user.saveUser(this);
        }
    }

    //*************************************************************************** Task

    public void setInspectionComplete() {
        getApp().getCurrentUser().getTask().setVehicleInspection(true);
        getApp().getCurrentUser().saveUser(this);
    }

    public void setMorningPrepComplete() {
        getApp().getCurrentUser().getTask().setMorningPrep(true);
        getApp().getCurrentUser().saveUser(this);
    }

    public void setAfternoonPrepComplete() {
        getApp().getCurrentUser().getTask().setAfternoonPrep(true);
        getApp().getCurrentUser().saveUser(this);
    }

    //*************************************************************************** Status changes

    /**
     * Sets the status on every stop of the route that has not gone past it (delivered and not
     * delivered stops keep theirs). Runs off the UI thread.
     */
    public void sendStatusAll(Route route, String status) {
        List<Changes.Change> changes = new ArrayList<>();
        for (List<Delivery> stop : route.getDeliveries()) {
            for (Delivery d : stop) {
                // Stops already at this status, cancelled stops, and those whose status
                // isStatusOutdated says is past it are skipped.
                if (!status.equals(d.getStatus()) && !"CANCELLED".equals(d.getStatus())
                        && !DeliveryMapUtil.isStatusOutdated(d.getStatus(), status)) {
                    changes.add(changeDelivery(d, status, -1, null));
                }
            }
        }
        // One batch for the whole route, sent in order on SENDER.
        sendChanges(changes);
    }

    /**
     * Applies a status (and a rating with its note unless -1) to the delivery and its current copy
     * at once, and queues it in the app's Changes, which LocationService resends on each sync until
     * the server shows it.
     *
     * @return the queued change for this delivery
     */
    private Changes.Change changeDelivery(Delivery delivery, String status, int rating, String ratingNote) {
        // The route's delivery can be a separate object from the app's current copy; both are
        // updated so the held route and the list agree until the next sync.
        Delivery current = PreviewActivity.findDelivery(getApp(), delivery.getServerId());
        for (Delivery d : new Delivery[]{delivery, current}) {
            if (d != null) {
                d.setStatus(status);
                // -1 leaves the rating as it was.
                if (rating != -1) {
                    d.setRating(rating);
                }
            }
        }
        Changes changes = getApp().getCurrentChanges();
        Changes.Change change = changes.getNewChange(delivery.getServerId());
        change.setStatus(status);
        change.setRating(rating);
        change.setRatingNote(ratingNote);
        changes.addChange(change, this);
        // addChange merges into an entry already held for this delivery.
        for (Changes.Change c : changes.getChanges()) {
            // Ends on the held entry, so sendChanges clears fields on the same object that
            // LocationService resends.
            if (c.getId() == change.getId()) {
                change = c;
            }
        }
        return change;
    }

    /**
     * Sends the changes now, as LocationService's status and rating calls do; a sent field is
     * cleared, and what fails stays queued for the service's next sync.
     */
    private void sendChanges(final List<Changes.Change> changes) {
        SENDER.execute(new Runnable() {
            @Override
            public void run() {
                for (Changes.Change c : changes) {
                    try {
                        // A field is cleared only if no newer change replaced it meanwhile.
                        String status = c.getStatus();
                        if (status != null) {
                            JSONObject obj = new JSONObject();
                            obj.put("deliveryId", c.getId());
                            obj.put("status", status);
                            // For example DELIVERED is sent while an undo sets ENROUTE on the same
                            // entry: the compare fails, so ENROUTE stays queued.
                            if (!postJson("order_status_update", obj).isError() && status.equals(c.getStatus())) {
                                c.setStatus(null);
                            }
                        }
                        int rating = c.getRating();
                        if (rating != -1) {
                            JSONObject obj = new JSONObject();
                            obj.put("deliveryId", c.getId());
                            obj.put("rate", rating);
                            // A missing note is sent as empty text.
                            obj.put("note", c.getRatingNote() != null ? c.getRatingNote() : "");
                            if (!postJson("order_rate", obj).isError() && rating == c.getRating()) {
                                c.setRating(-1);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The sync is asked for once after the whole batch, even when some sends failed.
                refreshDeliveries("changes sent");
            }
        });
    }

    /**
     * Blocking POST to widgetserver/apiDM/ with the device's ids added.
     */
    private APIResponse postJson(String endpoint, JSONObject obj) throws JSONException {
        // Adds to the caller's object, so the logged and sent JSON carry the key and device id.
        obj.put("apikey", API_KEY);
        obj.put("deviceId", DeliveryMapApplication.deviceId);
        String routeId = getApp().getCurrentUser().getRouteId();
        // routeId is left out when null or empty.
        if (routeId != null && !routeId.isEmpty()) {
            obj.put("routeId", routeId);
        }
        Log.d(TAG, endpoint + ": " + obj.toString());
        return APIAdapter.getResponseWithJson(getApp().getBaseUrl() + "widgetserver/apiDM/" + endpoint, "POST", obj);
    }

    //*************************************************************************** Stop actions

    /**
     * Confirm, then the rating survey; its confirm marks the stop delivered with the chosen rating.
     */
    public void markDelivered(final Delivery delivery) {
        // The stop's name is formatted into the question.
        confirm(getString(R.string.mainDeliveredConfirm, delivery.getDestinationAddress().getName()), new Runnable() {
            @Override
            public void run() {
                ratingSurvey(delivery);
            }
        });
    }

    /**
     * Asks the question with Yes and No; Yes runs the action.
     */
    private void confirm(String message, final Runnable yes) {
        final Dialog dialog = new Dialog(this);
        DialogAdapter.confirmationDialog(dialog, message, getString(R.string.mainYes), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                yes.run();
            }
        }, getString(R.string.mainNo), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * The survey the stop's surveyId calls for, else the faces (5 happy, 3 neutral, 1 sad, 0
     * none). A survey only decides the rating and its note; delivered sends them.
     */
    private void ratingSurvey(final Delivery delivery) {
        final Dialog dialog = new Dialog(this);
        // An array so the listeners can set it; -1 means nothing picked yet, which confirm
        // refuses.
        final int[] rating = {-1};
        String name = delivery.getDestinationAddress().getName();
        View.OnClickListener confirm = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rating[0] == -1) {
                    Toast.makeText(MainActivity.this, R.string.mainSurveyPick, Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog.dismiss();
                delivered(delivery, rating[0], null);
            }
        };
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        };
        // Matched in lower case; a null or unknown surveyId falls to the faces.
        switch (delivery.getSurveyId() == null ? "" : delivery.getSurveyId().toLowerCase(Locale.US)) {
            case "quarterly":
                // The rating (50, 51 or 52) holds both answers; the driver's comment is the note.
                DialogAdapter.quarterlySurveyDialog(dialog, this, new DialogAdapter.QuarterlyConfirmListener() {
                    @Override
                    public void onConfirm(int rating, String notes, String answers) {
                        delivered(delivery, rating, notes);
                    }
                }).show();
                break;
            case "0219":
                DialogAdapter.surv0219Dialog(dialog, new DialogAdapter.Survey0219ConfirmListener() {
                    @Override
                    public void onConfirm(int answer) {
                        delivered(delivery, answer, null);
                    }
                }).show();
                break;
            case "thanksgiving":
                // Coded as surv0219Dialog codes its first question: a leading 1, then the answer's
                // place (yes 0, guest 1, no 2, unable 3). 10-13 stay clear of the faces' ratings.
                DialogAdapter.tgSurveyDialog(dialog, getString(R.string.mainTgSurveyText, name), FontLoader.getInstance(this),
                        new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                // For example, checking the guest button (second child, index 1)
                                // gives rating 11.
                                rating[0] = 10 + group.indexOfChild(group.findViewById(checkedId));
                            }
                        }, confirm, close).show();
                break;
            default:
                final int[] faces = {R.id.surveyHappy, R.id.surveyNuetral, R.id.surveySad, R.id.surveyNone};
                final int[] rates = {5, 3, 1, 0};
                View.OnClickListener pick = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        for (int i = 0; i < faces.length; i++) {
                            View face = dialog.findViewById(faces[i]);
                            // The picked face is fully opaque and the others are dimmed to 0.4;
                            // faces and rates are parallel, so tapping surveySad gives rates[2] =
                            // 1.
                            face.setAlpha(faces[i] == view.getId() ? 1f : 0.4f);
                            if (faces[i] == view.getId()) {
                                rating[0] = rates[i];
                            }
                        }
                    }
                };
                // All four faces share one listener, which tells them apart by view id.
                DialogAdapter.surveyDialog(dialog, getString(R.string.mainSurveyText, name), pick, pick, pick, pick, confirm, close).show();
                break;
        }
    }

    private void delivered(Delivery delivery, int rating, String note) {
        // The local status is already DELIVERED when deliveriesChanged redraws, before the server
        // has answered.
        sendChanges(Collections.singletonList(changeDelivery(delivery, "DELIVERED", rating, note)));
        deliveriesChanged();
    }

    public void notDelivered(final Delivery delivery) {
        confirm(getString(R.string.mainNotDeliveredConfirm, delivery.getDestinationAddress().getName()), new Runnable() {
            @Override
            public void run() {
                // Not delivered is recorded as CANCELLED, which sendStatusAll leaves alone
                // afterwards.
                sendChanges(Collections.singletonList(changeDelivery(delivery, "CANCELLED", -1, null)));
                deliveriesChanged();
            }
        });
    }

    public void undoNotDelivered(Delivery delivery) {
        // Undo returns to ENROUTE; SENDER sends it only after any CANCELLED queued before it.
        sendChanges(Collections.singletonList(changeDelivery(delivery, "ENROUTE", -1, null)));
        deliveriesChanged();
    }

    public void addNoteDialog(final Delivery delivery) {
        final Dialog dialog = new Dialog(this);
        DialogAdapter.noteDialog(dialog, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The note is trimmed, so a note of spaces only is refused.
                String note = ((EditText) dialog.findViewById(R.id.noteDiagField)).getText().toString().trim();
                if (note.isEmpty()) {
                    Toast.makeText(MainActivity.this, R.string.mainNoteEmpty, Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog.dismiss();
                sendNote(delivery, note);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        }).show();
    }

    private void sendNote(final Delivery delivery, final String note) {
        // The loading dialog blocks the screen until the send answers.
        final Dialog loading = DialogAdapter.loadingDialog(this, getString(R.string.mainNoteSending));
        loading.show();
        SENDER.execute(new Runnable() {
            @Override
            public void run() {
                boolean sent;
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("deliveryId", delivery.getServerId());
                    obj.put("note", note);
                    sent = !postJson("order_note", obj).isError();
                } catch (JSONException e) {
                    e.printStackTrace();
                    sent = false;
                }
                final boolean noteSent = sent;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // After a rotation this screen's dialogs are gone; the next sync brings the note.
                        if (isDestroyed()) {
                            return;
                        }
                        loading.dismiss();
                        if (!noteSent) {
                            retryDialog(R.string.mainNoteError, new Runnable() {
                                @Override
                                public void run() {
                                    sendNote(delivery, note);
                                }
                            });
                            return;
                        }
                        // Unlike status changes, the note is added locally only after the server
                        // took it.
                        delivery.addNote(note);
                        Delivery current = PreviewActivity.findDelivery(getApp(), delivery.getServerId());
                        // current != delivery keeps the note from being added twice when both are
                        // the same object.
                        if (current != null && current != delivery) {
                            current.addNote(note);
                        }
                        Toast.makeText(MainActivity.this, R.string.mainNoteAdded, Toast.LENGTH_SHORT).show();
                        deliveriesChanged();
                    }
                });
            }
        });
    }

    public void changeStopDialog(Delivery delivery, Route route) {
        // A single stop moves by the same picker as a group of one.
        orderPickerDialog(Collections.singletonList(delivery), route);
    }

    /**
     * The whole group moves together; delivery is its lowest stop.
     */
    public void changeGroupedStopDialog(Delivery delivery, List<Delivery> grouping, Route route) {
        orderPickerDialog(grouping, route);
    }

    /**
     * The picker offers the positions the moved stops can take among the others (1 = first).
     */
    private void orderPickerDialog(final List<Delivery> moving, final Route route) {
        List<Delivery> all = flatten(route);
        // max is the last insert index among the stops that stay; 8 stops with a group of 2 moving
        // gives max 6 and labels 1 to 7.
        final int max = all.size() - moving.size();
        String[] values = new String[max + 1];
        for (int i = 0; i <= max; i++) {
            values[i] = String.valueOf(i + 1);
        }
        final Dialog dialog = new Dialog(this);
        // After it is built, the picker is preset to the first moving stop's current index, held
        // within 0..max since indexOf gives -1 when absent.
        DialogAdapter.pickerDialog(dialog, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker's value is used as the insert index into the list without the moving
                // stops.
                int position = ((NumberPicker) dialog.findViewById(R.id.orderPickPicker)).getValue();
                dialog.dismiss();
                moveStops(moving, position, route);
            }
        }, max, values);
        ((NumberPicker) dialog.findViewById(R.id.orderPickPicker)).setValue(Math.min(Math.max(all.indexOf(moving.get(0)), 0), max));
        dialog.show();
    }

    private static List<Delivery> flatten(Route route) {
        List<Delivery> all = new ArrayList<>();
        for (List<Delivery> stop : route.getDeliveries()) {
            all.addAll(stop);
        }
        return all;
    }

    /**
     * Puts the stops at the position, numbers the route 1..n in its new order and sends that
     * sequence to the server.
     */
    private void moveStops(List<Delivery> moving, int position, Route route) {
        List<Delivery> all = flatten(route);
        // removeAll then addAll at the index: order A B C D with B moved to position 2 gives A C B
        // D.
        all.removeAll(moving);
        all.addAll(position, moving);
        final JSONArray sequences = new JSONArray();
        try {
            for (int i = 0; i < all.size(); i++) {
                Delivery current = PreviewActivity.findDelivery(getApp(), all.get(i).getServerId());
                for (Delivery d : new Delivery[]{all.get(i), current}) {
                    if (d != null) {
                        // Both numbers go 1..n on the route's copy and on the app's copy, so order
                        // and display agree before the server answers.
                        d.setOrderingNumber(i + 1);
                        d.setSequenceNum(i + 1);
                    }
                }
                JSONObject sequence = new JSONObject();
                sequence.put("deliveryId", all.get(i).getServerId());
                sequence.put("sequence", i + 1);
                sequences.put(sequence);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Redrawn before the send, so the new order shows even if the send fails and the retry
        // dialog comes up.
        deliveriesChanged();
        sendSequences(sequences);
    }

    private void sendSequences(final JSONArray sequences) {
        SENDER.execute(new Runnable() {
            @Override
            public void run() {
                boolean sent;
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("sequences", sequences);
                    sent = !postJson("order_sequence", obj).isError();
                } catch (JSONException e) {
                    e.printStackTrace();
                    sent = false;
                }
                // Only failure reaches the UI; success is silent and asks for no sync.
                if (!sent) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            retryDialog(R.string.mainSequenceError, new Runnable() {
                                @Override
                                public void run() {
                                    sendSequences(sequences);
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Retry sends again; the other button gives up.
     */
    private void retryDialog(int message, final Runnable retry) {
        // The send can finish after the activity is gone, when a dialog can no longer be shown.
        if (isDestroyed()) {
            return;
        }
        final Dialog dialog = new Dialog(this);
        DialogAdapter.retryDialog(dialog, getString(message), getString(R.string.mainRetry), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                retry.run();
            }
        }, getString(R.string.mainGiveUp), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        }).show();
    }

    public void callRecipient(Delivery delivery) {
        checkCallPermission(delivery.getDestinationAddress().getPhone());
    }

    public void checkCallPermission(final String phoneNumber) {
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.CALL_PHONE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        // Separators are stripped so the tel: URI holds only digits and dial
                        // symbols.
                        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + PhoneNumberUtils.stripSeparators(phoneNumber)));
                        try {
                            startActivity(call);
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Toast.makeText(MainActivity.this, R.string.mainCallPermission, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest request, PermissionToken token) {
                        // Goes straight on to the system request, without an explanation of its
                        // own.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Turn-by-turn navigation to the stop's location, or to its address when it has none; a map
     * search when no navigation app is there.
     */
    public void getDirections(Delivery delivery) {
        Location location = delivery.getDestinationAddress().getGeoPoint();
        String target;
        // A location at exactly 0,0 is treated as missing.
        if (location != null && (location.getLatitude() != 0 || location.getLongitude() != 0)) {
            target = location.getLatitude() + "," + location.getLongitude();
        } else {
            // Address lines are joined with commas and URI-encoded for the query.
            target = Uri.encode(DeliveryMapUtil.formatAddress(delivery.getDestinationAddress()).replace("\n", ", "));
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + target)));
        } catch (ActivityNotFoundException e) {
            try {
                // geo:0,0?q= asks a map app to search the given text or coordinates.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + target)));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(this, R.string.mainNoDirections, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * CaptureSignature answers with status "done", as CaptureSignatureActivity reads it.
     */
    public void acquireSignatureBtn() {
        Intent intent = new Intent(this, CaptureSignature.class);
        // Needs a held delivery, as on the details screen; with none this throws.
        intent.putExtra("deliveryId", currentDelivery.getServerId());
        startActivityForResult(intent, CaptureSignatureActivity.SIGNATURE_ACTIVITY);
    }

    public void takeAPictureBtn() {
        Intent intent = new Intent(this, CameraActivity.class);
        // Started without a result, so nothing here reacts when the camera screen closes.
        intent.putExtra("deliveryId", currentDelivery.getServerId());
        startActivity(intent);
    }
}
