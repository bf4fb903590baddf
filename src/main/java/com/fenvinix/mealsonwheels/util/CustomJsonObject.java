/*
 * JSONObject subclass whose optString just defers to the inherited version.
 */
package com.fenvinix.mealsonwheels.util;

import org.json.JSONObject;

public class CustomJsonObject extends JSONObject {

    public String optString(String key) {
        return super.optString(key);
    }
}
