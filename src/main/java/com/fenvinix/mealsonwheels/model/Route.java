/*
 * Models a delivery route: an id, name, date and status plus deliveries grouped into a list of
 * lists. contains and equals look through every group, getNextActiveOrder walks the groups in
 * order to find the first delivery still to be done, and compareTo orders routes by date.
 */
package com.fenvinix.mealsonwheels.model;

import java.util.ArrayList;
import java.util.List;

public class Route implements Comparable<Route> {
    public static final int STATUS_PENDING = 100;
    public static final int STATUS_ACCEPTED = 101;
    public static final String MORN_ID = "morn";
    public static final String AFT_ID = "afternoon";

    /**
     * Outer list holds groups of deliveries; order matters because getNextActiveOrder scans group
     * by group, then within each group.
     */
    private List<List<Delivery>> deliveries = new ArrayList<List<Delivery>>();
    private String id;
    private String name;
    private long date;
    /**
     * New routes start pending; nothing in this class moves them to STATUS_ACCEPTED.
     */
    private int status = STATUS_PENDING;

    public List<List<Delivery>> getDeliveries() {
        return deliveries;
    }

    public void setDeliveries(List<List<Delivery>> deliveries) {
        this.deliveries = deliveries;
    }

    public boolean contains(Delivery delivery) {
        boolean contains = false;
        // Checks every group without stopping early; the result is true if any group holds an
        // element equal to the delivery under its equals method.
        for (List<Delivery> list : deliveries) {
            if (list.contains(delivery)) {
                contains = true;
            }
        }
        return contains;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public Delivery getNextActiveOrder(){
        for(int i=0;i<getDeliveries().size(); i++){
            for(Delivery delivery: getDeliveries().get(i)){
                // A delivery is active when its status is neither DELIVERED nor CANCELLED and it
                // is not suspended; with no such delivery, or no groups at all, null is returned.
                if((!delivery.getStatus().equals("DELIVERED")&&
                        !delivery.getStatus().equals("CANCELLED"))&&
                        !delivery.isSuspended()){
                    return delivery;
                }
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        // a route equals another if it contains all of the other route's deliveries
        if (obj != null && obj instanceof Route) {
            Route targetRoute = (Route) obj;

            List<Delivery> ownDeliveries = new ArrayList<>();
            for (List<Delivery> deliveryList : getDeliveries()) {
                ownDeliveries.addAll(deliveryList);
            }

            List<Delivery> otherDeliveries = new ArrayList<>();
            for (List<Delivery> otherDeliveryList : targetRoute.getDeliveries()) {
                otherDeliveries.addAll(otherDeliveryList);
            }

            // Grouping, order and duplicates make no difference, only membership; a route with no
            // deliveries is equal to from any route, since containsAll of an empty list is true.
            return ownDeliveries.containsAll(otherDeliveries);
        } else {
            return false;
        }
    }

    @Override
    public int compareTo(Route other) {
        // Ascending by date, so sorting puts the earliest route first; routes with the same date
        // compare as 0.
        return Long.compare(this.getDate(), other.getDate());
    }
}
