package com.fenvinix.mealsonwheels.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in driver. Saved as JSON in the mainPrefs preferences, so the driver stays signed in
 * across restarts until logout clears mainPrefs.
 */
public class User {
    public static final String USER_PREFS = "mainPrefs";
    public static final String USER_JSON = "user";

    private Task task;
    private StatBlock stats;
    private String fullName;
    private String vehicleNum;
    private String routeId;
    private List<Group> groups;
    private int userId;
    private String sessionId;

    /**
     * A new user starts with a fresh day's Task, zeroed stats and no groups.
     */
    public User(){
        // Gson calls this no-arg constructor, so fields missing from saved JSON keep these
        // defaults. A loaded user never lacks task, stats or groups unless the JSON holds null for
        // them.
        task = new Task();
        stats = new StatBlock();
        groups = new ArrayList<>();
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public StatBlock getStats() {
        return stats;
    }

    public void setStats(StatBlock stats) {
        this.stats = stats;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getVehicleNum() {
        return vehicleNum;
    }

    public void setVehicleNum(String vehicleNum) {
        this.vehicleNum = vehicleNum;
    }

    public String getRouteId() {
        return routeId;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Writes the whole user, task and stats included, to mainPrefs.
     */
    public void saveUser(Context context){
        SharedPreferences prefs = context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
        // apply is asynchronous. Readers of mainPrefs in this process see the new value at once,
        // and the disk copy follows later.
        prefs.edit().putString(USER_JSON, new Gson().toJson(this)).apply();
    }

    /**
     * Returns the saved user, or null when none is saved (never signed in, or signed out).
     */
    public static User loadUser(Context context){
        SharedPreferences prefs = context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
        // The default "" makes an absent key and an empty stored value both mean that no user is
        // saved.
        String userJson = prefs.getString(USER_JSON, "");
        if (userJson.isEmpty()) {
            return null;
        }
        // Each call parses a new object, so changes to it persist only after saveUser.
        return new Gson().fromJson(userJson, User.class);
    }
}
