package com.fenvinix.mealsonwheels.model;

/**
 * An extra item delivered with a meal: how many and what. A number of -1 means the count is
 * unknown (the item came as plain text).
 */
public class SpecialItem {
    /**
     * Both fields are fixed at construction; with no setters, an item never changes.
     */
    private int number;
    private String name;

    public SpecialItem(int number, String name) {
        this.number = number;
        this.name = name;
    }

    public int getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
