/*
 * Only ok and notes change after construction, because the id and title have no setters. toString
 * renders all four values on one line.
 */
package com.fenvinix.mealsonwheels.model;

/**
 * One vehicle inspection question. ok stays false until the driver answers OK, and notes start
 * empty.
 */
public class SurveyQuestion {
    private String id;
    private String title;
    private boolean ok = false;
    private String notes = "";

    public SurveyQuestion(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public String getNotes() {
        return notes;
    }

    /**
     * Replaces the empty default with any value, null included, so readers of getNotes may get
     * null.
     */
    public void setNotes(String notes) {
        this.notes = notes;
    }

    @Override
    public String toString() {
        return "SurveyQuestion{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", ok=" + ok +
                ", notes='" + notes + '\'' +
                '}';
    }
}
