/*
 * Builds a fake order-list response for testing: a JSON object holding geofence parameters, a
 * version status and an array of generated orders. makeFakeOrderList caches the serialized string
 * in static fields and rebuilds it only when none exists or the requested count changes. Each
 * order comes from createFakeOrderJson, which parses a fixed template in which only the id varies.
 */
package com.fenvinix.mealsonwheels.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryMapTest {
    /**
     * Count the cached fakeList was built for; it is compared on every call to decide whether to
     * rebuild.
     */
    public static int num;
    /**
     * Serialized JSON from the last build; null until the first call.
     */
    public static String fakeList;
    public static String makeFakeOrderList(int num) throws JSONException {
        // Calling with 3 and then 3 again returns the same cached string; calling with 5 next
        // rebuilds it with order ids 0 to 4. A count of 0 or less gives an empty orders array.
        if (fakeList == null || DeliveryMapTest.num != num) {
            JSONObject respObj = new JSONObject();
            // Parsed from a literal below so that geofenceParams is nested as a JSON object, not
            // stored as a string.
            String geofenceParams = "{" +
                    "    \"modeType\": \"DMCOURIER\"," +
                    "    \"mode\": \"SUPERUNIVERSAL\"," +
                    "    \"clusterInclusive\": \"200\"," +
                    "    \"clusterExclusive\": \"400\"," +
                    "    \"drawApproaching\": false," +
                    "    \"moreOrders\": false" +
                    "  }";

            JSONArray orders = new JSONArray();
            for (int i = 0; i < num; i++) {
                orders.put(createFakeOrderJson(i));
            }
            respObj.put("geofenceParams", new JSONObject(geofenceParams));
            respObj.put("versionStatus", "OK");
            respObj.put("orders", orders);
            // Both cache fields are set only after the whole object has been built, so a
            // JSONException thrown earlier leaves the previous cache in place.
            fakeList = respObj.toString();
            DeliveryMapTest.num = num;
        }
        return fakeList;
    }

    /**
     * Every order shares the same courier, recipient, addresses and waypoint. Only the top-level
     * id comes from the argument, so ids differ while the rest of each order is identical.
     */
    public static JSONObject createFakeOrderJson(int id) throws JSONException {
        String jsonStr = "{\"id\":"+String.valueOf(id)+
                ",\"geofence\":true,\"originRadius\":300,\"approachingRadius\":1600,\"destinationRadius\":300,\"courierId\":892,\"courierStatusLabel\":\"New\",\"courier\":{\"id\":892,\"created\":1433863671000,\"updated\":1486068782000,\"nickname\":\"jsample1\",\"guid\":\"5226c77c-d9bf-1004-8c3c-008e1a37cd24\",\"lang\":\"en\",\"email\":\"jsample@mail.example\",\"firstname\":\"Jane\",\"lastname\":\"Sample\",\"fullname\":\"Jane Sample\",\"photo\":\"2016%2F4%2F12%2F0a5f53a0-438c-4f08-b24f-6f6e123288c5.jpeg\",\"photoEncoded\":\"2016%2F4%2F12%2F0a5f53a0-438c-4f08-b24f-6f6e123288c5.jpeg\",\"activated\":true,\"phone\":\"(555) 010-0000\",\"devices\":[{\"type\":\"Phone\",\"subType\":\"Cell\",\"value\":\"(555) 010-0000\",\"isDefault\":\"1\"}],\"isCallEnabled\":true},\"courierName\":\"Jane Sample\",\"courierPhone\":\"(555) 010-0000\",\"courierPhotoURL\":\"https://files.example/dssb/uploadimg/2016%2F4%2F12%2F0a5f53a0-438c-4f08-b24f-6f6e123288c5.jpeg\",\"courierGroupGuid\":\"202b2d55-cb9e-4ad8-ad99-8c8f25ccb655\",\"courierDeviceId\":\"86enroute-b68b688cf8587124\",\"noText\":false,\"recipientStatusLabel\":\"New\",\"recipient\":{\"id\":892,\"created\":1433863671000,\"updated\":1486068782000,\"nickname\":\"jsample1\",\"guid\":\"5226c77c-d9bf-1004-8c3c-008e1a37cd24\",\"lang\":\"en\",\"email\":\"jsample@mail.example\",\"firstname\":\"Jane\",\"lastname\":\"Sample\",\"fullname\":\"Jane Sample\",\"photo\":\"2016%2F4%2F12%2F0a5f53a0-438c-4f08-b24f-6f6e123288c5.jpeg\",\"photoEncoded\":\"2016%2F4%2F12%2F0a5f53a0-438c-4f08-b24f-6f6e123288c5.jpeg\",\"activated\":true,\"phone\":\"(555) 010-0000\",\"devices\":[{\"type\":\"Phone\",\"subType\":\"Cell\",\"value\":\"(555) 010-0000\",\"isDefault\":\"1\"}],\"isCallEnabled\":true},\"recipientId\":892,\"recipientName\":\"Jane Sample\",\"recipientPhone\":\"+15550100000\",\"recipientEmail\":\"jsample+1@mail.example\",\"deliveryAddress\":{\"line1\":\"100 Example Rd\",\"city\":\"Atlanta\",\"region\":\"GA\",\"postalCode\":\"30327\"},\"deliveryLocation\":{\"lat\":33.862955,\"lng\":-84.44120199999998},\"recipientGUID\":\"9342e5ea-8ec7-49ae-b134-58afb09de352\",\"wayPoints\":[{\"id\":3606,\"name\":\"1 Ilmee (W1)\",\"phone\":\"+16785551234\",\"line1\":\"1000 Cobb Pkwy N\",\"city\":\"Marietta\",\"region\":\"GA\",\"postalCode\":\"30062\",\"location\":{\"lat\":33.976352,\"lng\":-84.5463},\"area\":{\"id\":1,\"guid\":\"ca916b57-3c2a-11e5-a29d-0e5a9f0c2a83\",\"driverGroup\":\"202b2d55-cb9e-4ad8-ad99-8c8f25ccb655\",\"customerGroup\":\"9342e5ea-8ec7-49ae-b134-58afb09de352\"}}],\"deliveryStartTime\":\"02/02/17 9:00 PM\",\"createdDate\":\"02/02/2017 09:00 PM\",\"createdDate2\":\"Today 09:00 PM\",\"deliveryStartTimeWeb\":\"09:00 PM\",\"status\":\"NEW\",\"reason\":null,\"extension\":{},\"orderNumber\":\"ORD-491839\",\"orderCreated\":1486069216000,\"orderUpdated\":1486069216000,\"canReassignDriver\":true,\"additionalETA\":0,\"rate\":null}";
        // Parsing the template on each call gives every order its own JSONObject, so an array of
        // several orders holds no shared instance.
        return new JSONObject(jsonStr);
    }
}
