/*
 * Carries an instruction code, one of the four constants, together with a Group and a delivery id;
 * the class only stores these values and leaves acting on them to the code that receives it.
 */
package com.fenvinix.mealsonwheels.model;

public class DetailsMessage {
    public static final int LOG_OUT = 0;
    public static final int CLOCK_OUT = 1;
    public static final int CHANGE_GROUP = 2;
    public static final int RELOAD = 3;

    /**
     * Starts at 0, the value of LOG_OUT, so a message whose instruction is never set reads as
     * LOG_OUT.
     */
    private int instruction;
    private Group group;
    private int deliveryId;

    public int getInstruction() {
        return instruction;
    }

    public void setInstruction(int instruction) {
        this.instruction = instruction;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public int getDeliveryId() {
        return deliveryId;
    }

    public void setDeliveryId(int deliveryId) {
        this.deliveryId = deliveryId;
    }
}
