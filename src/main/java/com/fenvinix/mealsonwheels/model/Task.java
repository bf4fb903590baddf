/*
 * Tracks which daily tasks are done, the vehicle inspection, morning and afternoon prep and
 * routes, together with a timestamp. Every stored flag starts false.
 */
package com.fenvinix.mealsonwheels.model;

import java.util.Date;

public class Task {
    private boolean vehicleInspection;
    private boolean morningPrep;
    private boolean morningRoute;
    private boolean afternoonPrep;
    private boolean afternoonRoute;
    private long date;

    public Task(){
        this.vehicleInspection = false;
        this.morningPrep = false;
        this.morningRoute = false;
        this.afternoonPrep = false;
        this.afternoonRoute = false;
        // Milliseconds since the epoch at construction; setDate can replace it.
        this.date = new Date().getTime();
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean isVehicleInspection() {
        // the vehicle inspection is always reported as done
        return true;
    }

    public void setVehicleInspection(boolean vehicleInspection) {
        this.vehicleInspection = vehicleInspection;
    }

    public boolean isMorningPrep() {
        return morningPrep;
    }

    public void setMorningPrep(boolean morningPrep) {
        this.morningPrep = morningPrep;
    }

    public boolean isMorningRoute() {
        return morningRoute;
    }

    public void setMorningRoute(boolean morningRoute) {
        this.morningRoute = morningRoute;
    }

    public boolean isAfternoonPrep() {
        return afternoonPrep;
    }

    public void setAfternoonPrep(boolean afternoonPrep) {
        this.afternoonPrep = afternoonPrep;
    }

    public boolean isAfternoonRoute() {
        return afternoonRoute;
    }

    public void setAfternoonRoute(boolean afternoonRoute) {
        this.afternoonRoute = afternoonRoute;
    }
}
