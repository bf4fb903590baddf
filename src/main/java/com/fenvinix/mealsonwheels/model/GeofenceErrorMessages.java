package com.fenvinix.mealsonwheels.model;

import android.content.Context;

import com.fenvinix.mealsonwheels.R;
import com.google.android.gms.location.GeofenceStatusCodes;

/**
 * Static helper only; it maps geofence status codes to localized text.
 */
public class GeofenceErrorMessages {
    /*
    * Prevents instantiation
    */
    private GeofenceErrorMessages() {
    }
    /**
     * Returns the error code passed in as a localized message. If the error code is not recognized,
     * returns a generic error message.
     * @param context The application context
     * @param errorCode An error code returned from Geofence
     * @return               The message representing the error code, in the current language locale
     */
    public static String getErrorString(Context context, int errorCode)
    {
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return context.getString(R.string.gfeNotAvailable);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return context.getString(R.string.gfeTooMany);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return context.getString(R.string.gfeTooManyIntents);
            // Unrecognized codes, including success codes, fall back to the generic unknown
            // message.
            default:
                return context.getString(R.string.gfeUnknown);
        }
    }
}
