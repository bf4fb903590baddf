/*
 * Collects statistics per reporting period in a map keyed by each Stats object's type string, such
 * as today or year-to-date. Stats is an inner class, so callers outside get instances from
 * createNewStats, fill them through setters, then store them with addStats, which replaces any
 * earlier entry of the same type. getSpecificStat reads an entry back and never returns null.
 */
package com.fenvinix.mealsonwheels.model;

import java.util.HashMap;
import java.util.Map;

public class StatBlock {
    /**
     * Keyed by Stats.getType(); getStatBlock returns this map itself, so callers can change it
     * directly.
     */
    private Map<String,Stats> statBlock;

    public StatBlock(){
        statBlock = new HashMap<>();
    }

    public Stats createNewStats(){
        // Stats is a non-static inner class and needs an enclosing StatBlock, which this method
        // supplies; the new object is not added to the map.
        return new Stats();
    }

    public void addStats(Stats stats){
        // The type must be set before adding because it is the key; a Stats with no type is stored
        // under the null key, which HashMap allows, and a second Stats of the same type replaces
        // the first.
        if(statBlock.containsKey(stats.getType()))
            statBlock.remove(stats.getType());
        statBlock.put(stats.getType(), stats);
    }

    public Stats getSpecificStat(String statType){
        // On a miss a fresh Stats is returned with a null type and every counter at 0; it is not
        // stored, so changes to it are lost unless it is passed to addStats.
        if(statBlock.containsKey(statType)){
            return statBlock.get(statType);
        }else{
            return new Stats();
        }
    }

    public Map<String, Stats> getStatBlock() {
        return statBlock;
    }

    public class Stats {
        /**
         * Period names used as map keys; nothing in the class checks that a type is one of them.
         */
        public final static String TYPE_TODAY = "today";
        public final static String TYPE_WTD = "week-to-date";
        public final static String TYPE_MTD = "month-to-date";
        public final static String TYPE_YTD = "year-to-date";
        public final static String TYPE_TOTAL = "total";

        private String type;
        private int kilosDriven;
        private int clockHours;
        private int ordersNew;
        private int ordersRejected;
        private int ordersAccepted;
        private int ordersActive;
        private int ordersDelivered;
        private int ordersCanceled;
        private int ordersCompleted;
        private int topSpeed;

        public Stats() {
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public int getKilosDriven() {
            return kilosDriven;
        }

        public void setKilosDriven(int kilosDriven) {
            this.kilosDriven = kilosDriven;
        }

        public int getClockHours() {
            return clockHours;
        }

        public void setClockHours(int clockHours) {
            this.clockHours = clockHours;
        }

        public int getOrdersNew() {
            return ordersNew;
        }

        public void setOrdersNew(int ordersNew) {
            this.ordersNew = ordersNew;
        }

        public int getOrdersRejected() {
            return ordersRejected;
        }

        public void setOrdersRejected(int ordersRejected) {
            this.ordersRejected = ordersRejected;
        }

        public int getOrdersAccepted() {
            return ordersAccepted;
        }

        public void setOrdersAccepted(int ordersAccepted) {
            this.ordersAccepted = ordersAccepted;
        }

        public int getOrdersActive() {
            return ordersActive;
        }

        public void setOrdersActive(int ordersActive) {
            this.ordersActive = ordersActive;
        }

        public int getOrdersDelivered() {
            return ordersDelivered;
        }

        public void setOrdersDelivered(int ordersDelivered) {
            this.ordersDelivered = ordersDelivered;
        }

        public int getOrdersCanceled() {
            return ordersCanceled;
        }

        public void setOrdersCanceled(int ordersCanceled) {
            this.ordersCanceled = ordersCanceled;
        }

        public int getOrdersCompleted() {
            return ordersCompleted;
        }

        public void setOrdersCompleted(int ordersCompleted) {
            this.ordersCompleted = ordersCompleted;
        }

        public int getTopSpeed() {
            return topSpeed;
        }

        public void setTopSpeed(int topSpeed) {
            this.topSpeed = topSpeed;
        }
    }
}
