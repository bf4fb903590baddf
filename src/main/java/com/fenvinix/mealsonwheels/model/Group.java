package com.fenvinix.mealsonwheels.model;

/**
 * A driver group the user belongs to; its guid scopes the orders and stats calls.
 */
public class Group {
    /**
     * Both fields stay null until set, so a bare Group has no guid to scope calls with.
     */
    private String guid;
    private String name;

    public Group(){
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
