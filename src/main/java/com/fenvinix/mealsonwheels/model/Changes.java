/*
 * Holds pending per-delivery edits (status, rating and rating note), each keyed by a delivery id,
 * and keeps them in SharedPreferences as one JSON string so they can be restored. Every add or
 * remove rewrites the whole stored JSON, and loadChanges rebuilds the object from it.
 * removeProcessedChanges takes a fresh list of deliveries, clears each pending field the delivery
 * already matches, and drops entries that are fully matched or whose delivery is gone.
 */
package com.fenvinix.mealsonwheels.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class Changes {
    public static final String TAG = "Changes";

    /**
     * Name of the preferences file and the key inside it; saveChanges, loadChanges and
     * clearChanges all open the same file.
     */
    public static String CHANGE_PREFS = "saveChangePrefs";
    public static String CHANGE_JSON = "changeJson";

    /**
     * addChange merges into an existing entry with the same id instead of adding a second one.
     */
    List<Change> changes;

    public Changes(){
        changes = new ArrayList<>();
    }

    /**
     * This holder class keeps track of any status or field changed
     */
    public class Change{
        private int id;
        /**
         * -1 stands for "no rating"; addChange skips it when merging and removeProcessedChanges
         * resets to it once the delivery matches.
         */
        private int rating = -1;
        private String ratingNote;
        private String status;

        public  Change(int id){
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        @Override
        public String toString() {
            return "Change{" +
                    "id=" + id +
                    ", status='" + status + '\'' +
                    ", rating=" + rating +
                    "', ratingNote=" + ratingNote + '\'' +
                    '}';
        }

        public int getRating() {
            return rating;
        }

        public void setRating(int rating) {
            this.rating = rating;
        }

        public String getRatingNote() {
            return ratingNote;
        }

        public void setRatingNote(String ratingNote) {
            this.ratingNote = ratingNote;
        }
    }

    /**
     * Change is a non-static inner class, so it can only be created through an enclosing Changes
     * instance, which this factory supplies.
     */
    public Change getNewChange(int id){
        return new Change(id);
    }

    public List<Change> getChanges() {
        return changes;
    }

    /**
     * Add a new change to the list, checking the delivery id's to see if the driver has already
     * made any changes
     *
     * @param change
     */
    public void addChange(Change change, Context context){
        // A null status, a rating of -1 or a null or empty note leaves the stored value untouched,
        // so a note can't be cleared this way. Example: stored {id 7, status S, rating 4} merged
        // with {id 7, rating -1, note "late"} keeps S and 4 and gains the note.
        boolean exists = false;
        // The loop doesn't stop at the first match, so every entry with this id is updated.
        for(Change c : changes){
            if(change.getId() == c.getId()) {
                exists = true;
                if(change.getStatus() != null)
                    c.setStatus(change.getStatus());
                if(change.getRating() != -1) {
                    c.setRating(change.getRating());
                }
                if(change.getRatingNote() != null && !change.getRatingNote().isEmpty()) {
                    c.setRatingNote(change.getRatingNote());
                }
            }
        }

        if(!exists)
            changes.add(change);
        // Persists on every call, including when only an existing entry was merged.
        saveChanges(context);
    }

    public void removeChange(int id, Context context){
        removeChange(id, context, true);
    }

    /**
     * Remove an associated change from this list
     *
     * @param id
     */
    public void removeChange(int id, Context context, boolean save){
        // If more than one entry has this id, the last one found is removed and the others stay.
        Change change = null;
        for(Change c : changes){
            if(c.getId() == id)
                change = c;
        }
        if(change != null){
            changes.remove(change);
        }
        // The flag lets batch removal skip the per-item write and save once at the end.
        if(save)
            saveChanges(context);
    }

    public void removeChanges(List<Change> changesToRemove, Context context){
        for (Change c : changesToRemove){
            removeChange(c.getId(), context, false);
        }
        saveChanges(context);
    }

    /**
     * Removes changes that have already been processed remotely by updating the list of
     * deliveries. If any changes that have been fulfilled still exist, remove them from the list.
     *
     * @param deliveries
     * @param context
     */
    public void removeProcessedChanges(List<Delivery> deliveries, Context context){
        // Matches are collected first and removed afterwards, because removing from the list
        // inside the for-each loop would throw ConcurrentModificationException.
        List<Change> changesToRemove = new ArrayList<>();
        for(Change change : getChanges()){
            boolean changeExists = false;

            for(Delivery d : deliveries){
                if(d.getServerId() == change.getId()){
                    changeExists = true;
                    // A status the server already reports is cleared on the pending change.
                    if(d.getStatus().equals(change.getStatus())) {
                        change.setStatus(null);
                        Log.d(TAG, "Delivery and change the same, removing " + change.getId());
                    }
                    // Equal ratings reset the change to -1. Example: delivery rating 5 and change
                    // rating 5 leaves the change with rating -1.
                    if(d.getRating() == change.getRating()){
                        change.setRating(-1);
                    }
                    // An entry goes only when both status and rating are reconciled; a leftover
                    // rating note does not keep it.
                    if(change.getStatus() == null && change.getRating() == -1){
                        changesToRemove.add(change);
                    }
                }
            }
            if(!changeExists && !changesToRemove.contains(change)) {
                // The change in question doesn't have a matching delivery
                // anymore, so remove the change from the pending list
                Log.d(TAG, "Change not found, removing " + change.getId());
                changesToRemove.add(change);
            }
        }
        // Removes by id and writes the preferences once.
        removeChanges(changesToRemove, context);
    }

    /**
     * Save the current status of this Changes to app prefs to survive any fatal errors
     * @param context
     */
    public void saveChanges(Context context){
        SharedPreferences prefs =
                context.getSharedPreferences(CHANGE_PREFS, Context.MODE_PRIVATE);

        Gson gson = new Gson();
        // Gson skips static fields by default, so only the changes list is written.
        String changeJson = gson.toJson(this);
        Log.d(TAG, changeJson);
        // apply() commits in memory at once and writes to disk in the background, without
        // reporting failure.
        prefs.edit().putString(CHANGE_JSON, changeJson).apply();
    }

    public static Changes loadChanges(Context context){
        SharedPreferences prefs =
                context.getSharedPreferences(CHANGE_PREFS, Context.MODE_PRIVATE);

        // With nothing saved the default is an empty string, for which Gson returns null, so
        // callers must handle a null result.
        String changesJson = prefs.getString(CHANGE_JSON, "");
        //noinspection UnnecessaryLocalVariable
        Changes returnChanges = new Gson().fromJson(changesJson, Changes.class);
        return returnChanges;
    }

    public static void clearChanges(Context context){
        SharedPreferences prefs =
                context.getSharedPreferences(CHANGE_PREFS, Context.MODE_PRIVATE);

        // Clears every key in this preferences file, not only CHANGE_JSON.
        prefs.edit().clear().apply();
    }

    @Override
    public String toString() {
        // Entries are joined with no separator; an empty list gives an empty string.
        StringBuilder sb = new StringBuilder();
        for(Change c : changes)
            sb.append(c.toString());
        return sb.toString();
    }
}
