/*
 * Lists the stops of the activity's current route and keeps that list in step with later delivery
 * updates. onCreateView copies the current route into displayRoute, binds it to a GroupedAdapter
 * and scrolls to the next active order. A pull to refresh sends a broadcast asking for an update
 * and sets refreshing, so the next deliveriesReady reloads the screen. Otherwise, deliveriesReady
 * reloads only when deliveriesCurrent finds that the shown route differs from the activity's
 * current route in stops, ordering numbers or note counts.
 */
package com.fenvinix.mealsonwheels.viewcontroller.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvinix.mealsonwheels.R;
import com.fenvinix.mealsonwheels.model.Delivery;
import com.fenvinix.mealsonwheels.model.Route;
import com.fenvinix.mealsonwheels.util.GroupedAdapter;
import com.fenvinix.mealsonwheels.util.Util;

import java.util.ArrayList;
import java.util.List;

public class StopListFragment extends MoWFragment implements SwipeRefreshLayout.OnRefreshListener{

    //*************************************************************************** Members
    public final static String TAG = "StopListFragment";
    private GroupedAdapter adapter;
    private ListView lv;
    /**
     * The route as it was when the view was created. It is compared against the activity's current
     * route on each update.
     */
    private Route displayRoute;
    private boolean morning = true;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set by onRefresh and cleared by the next deliveriesReady, which then reloads without
     * comparing routes.
     */
    boolean refreshing = false;

    //*************************************************************************** Created Methods

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        View currentView = inflater.inflate(R.layout.driver, container, false);
        // The activity must hold a current route before this fragment is shown, since its id is
        // read below.
        displayRoute = getMainActivity().getCurrentRoute();

        refreshLayout = currentView.findViewById(R.id.driverRefresh);
        refreshLayout.setOnRefreshListener(this);

        lv = currentView.findViewById(R.id.deliveryList);

        adapter = new GroupedAdapter(getMainActivity(), displayRoute);
        lv.setAdapter(adapter);

        filterDeliveries();

        // Any route id other than the afternoon id is treated as morning.
        if (displayRoute.getId().equals(Route.AFT_ID))
            morning = false;

        if (morning)
            getMainActivity().changeTitle(getString(R.string.stopListMornTitle));
        else
            getMainActivity().changeTitle(getString(R.string.stopListAftTitle));


        return currentView;
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    //*************************************************************************** Callback Methods

    @Override
    public void onRefresh() {
        // The flag is set before the broadcast, so the reply is handled as a refresh.
        refreshing = true;
        refreshDeliveries("On Refresh");
    }

    @Override
    public void deliveriesReady() {
       if (refreshing) {
           refreshing = false;
           getMainActivity().goToCurrentFragment(false);
       }
        else {
           Log.d(TAG, "deliveriesReady Called");
           // Reloads only when the shown route no longer matches. Identical routes leave the list
           // and its scroll position unchanged.
           if (StopListFragment.deliveriesCurrent(displayRoute, getMainActivity().getCurrentRoute())){
               Log.d(TAG, "Routes Identical, stay put");
           } else {

               getMainActivity().goToCurrentFragment(false);
           }
       }
    }

    @Override
    public void backBtn(){
        // Clears the activity's selected delivery and route before navigating away.
        getMainActivity().setCurrentDelivery(null);
        getMainActivity().setCurrentRoute(null);
        getMainActivity().goToCurrentFragment(true);
    }
    @Override
    public void deliveriesChangedFromForeground() {
        getMainActivity().goToCurrentFragment(false);
    }

    //*************************************************************************** Functional Methods

    private void filterDeliveries(){


        adapter.notifyDataSetChanged();

        // Posted to the list's queue, so the selection runs after the adapter change is handled.
        // It scrolls to the next active order's position, and it dismisses the progress bar even
        // when no order is active.
        lv.post(new Runnable() {
            @Override
            public void run() {
                final Delivery nextToDeliver = displayRoute.getNextActiveOrder();
                if (nextToDeliver != null) {
                    lv.setSelection(adapter.getDeliveryPosition(nextToDeliver.getServerId()));
                }
                getMainActivity().dismissProgressBar();
            }
        });


    }

    /**
     * Asks for fresh deliveries through an implicit broadcast with action DMGeofence; the from
     * extra records which path made the request. The spinner is stopped right away rather than
     * when the reply arrives.
     */
    public void refreshDeliveries(String from){
        Log.d(TAG, "Refreshing Deliveries...");
        Intent updateDeliveries = new Intent();
        updateDeliveries.setAction("DMGeofence");
        updateDeliveries.addCategory(Intent.CATEGORY_DEFAULT);
        updateDeliveries.putExtra("from", "StopList " + from);

        getActivity().sendBroadcast(updateDeliveries);

        setDeliveryUI();
    }

    public void setDeliveryUI(){
            refreshLayout.setRefreshing(false);
            filterDeliveries();
    }

    /**
     * Returns true only if both routes hold the same number of deliveries and every displayed
     * delivery finds a server-id match in the updated route with the same ordering number and note
     * count. Example: displayed ids 1 and 2 against updated ids 1 and 3 have equal sizes, but id 2
     * finds no match, so the result is false.
     */
    public static boolean deliveriesCurrent(Route displayed, Route updated){
        List<Delivery> displayRoute = new ArrayList<>();
        List<Delivery> deliveries = new ArrayList<>();

        for (List<Delivery> l : displayed.getDeliveries()){
            displayRoute.addAll(l);
        }
        for (List<Delivery> l : updated.getDeliveries()){
            deliveries.addAll(l);
        }

        if (displayRoute.size() != deliveries.size()){
            Util.longLog("zStopList", "zdisplayRoute size: " + displayRoute.size() + "\n" +
                    "deliveries size: " + deliveries.size());
            return false;
        }

        // Checking continues after a mismatch, so every discrepancy is logged.
        boolean match = true;
        for (Delivery display : displayRoute) {
            boolean idInList = false;
            for (Delivery doubleCheck : deliveries) {
                if (display.getServerId() == doubleCheck.getServerId()) {
                    if (display.getNotes().size() !=  doubleCheck.getNotes().size()){
                        match = false;
                        Util.longLog("zStopList", "zDisplay Id: " + display.getServerId() + " "
                                + "Display note " + "size: " + display.getNotes().size()+ "\n"
                                + "Update Id: " + doubleCheck.getServerId() + " Update note "
                                + "size: " + doubleCheck.getNotes().size());
                    }
                    if (display.getOrderingNumber() != doubleCheck.getOrderingNumber()){
                        idInList = true;
                        match = false;
                        Util.longLog("zStopList", "zDisplay Id: " + display.getServerId() + " " +
                                "Display order: " + display.getOrderingNumber() + "\n" +
                                "Update Id: " + doubleCheck.getServerId() + " Update order: " +
                                doubleCheck.getOrderingNumber());
                    } else {
                        idInList = true;
                    }
                }
            }
            if (!idInList) {
                Util.longLog("zStopList", "zNo match for id: " + display.getServerId());

                match = false;
            }
        }
        if (match)
            Util.longLog("zStopList", "zNo discrepancies found");
        return match;
    }
}
