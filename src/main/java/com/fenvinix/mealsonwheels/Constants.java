package com.fenvinix.mealsonwheels;

import java.util.Date;

/**
 * App-wide state shared by the version check and the location service.
 */
public class Constants {
    /**
     * Version state the server reports for this app version: OK, BETTER_VERSION, NEW_FEATURE or
     * INCOMPATIBLE. Set from the sign-in answer; DeliveryMapUtil.checkVersioning acts on it.
     */
    public static String NEW_VERSION = "OK";
    /**
     * The version state the driver was last told about, so each message shows only once.
     */
    public static String VERSION_MESSAGE = "OK";
    /**
     * When the new-feature dialog was last shown; null when no reminder is pending.
     */
    public static Date VERSION_DATE;
    /**
     * How the server places geofences for this driver, read from mainPrefs by LocationService.
     */
    public static String geofenceType = "SEQUENCED";
}
