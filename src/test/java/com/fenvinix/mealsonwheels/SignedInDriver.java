package com.fenvinix.mealsonwheels;

import com.fenvinix.mealsonwheels.model.Delivery;
import com.fenvinix.mealsonwheels.model.DevPrefs;
import com.fenvinix.mealsonwheels.model.Group;
import com.fenvinix.mealsonwheels.model.User;
import com.fenvinix.mealsonwheels.util.APIAdapter;

import org.json.JSONObject;

import java.util.ArrayList;

import stubserver.StubApiServer;

/**
 * Points the app at a test's stub server and signs the stub's sample driver in there, keeping
 * what LoginPassActivity keeps of the answer: the device id, the saved user and its group.
 */
public final class SignedInDriver {

    private SignedInDriver() {
    }

    /**
     * @return the stub's sign-in answer
     */
    public static JSONObject signIn(DeliveryMapApplication app, StubApiServer stub) throws Exception {
        // Active dev prefs make getBaseUrl return the stub's URL; this must come before the
        // sign-in request.
        app.setDevPrefs(new DevPrefs(stub.getBaseUrl(), true, false, false, DevPrefs.DEMO_NONE, ""));
        // The stub's sample driver and password.
        JSONObject login = new JSONObject().put("phone", "5550100").put("dialCode", "+1").put("password", "driver1")
                .put("deviceInfo", new JSONObject().put("appVersion", "2.0.4"));
        JSONObject answer = new JSONObject(APIAdapter.getResponseWithJson(app.getBaseUrl() + "widgetserver/apiDM/login", "POST", login).getResponseBody());
        // Later requests read this static device id.
        DeliveryMapApplication.deviceId = answer.getString("deviceId");
        User user = new User();
        user.setSessionId(answer.getString("sessionId"));
        user.setUserId(answer.getInt("userId"));
        user.setRouteId(answer.getString("routeId"));
        user.setFullName(answer.getString("fullName"));
        user.setVehicleNum(answer.getString("vehicleNumber"));
        Group group = new Group();
        // Only the first group from the answer is kept.
        group.setGuid(answer.getJSONArray("groups").getJSONObject(0).getString("guid"));
        user.getGroups().add(group);
        // Saved so isLoggedIn finds the session; also set as current, since requests read the
        // route and group from there.
        user.saveUser(app);
        app.setCurrentUser(user);
        app.setCurrentGroup(group);
        return answer;
    }

    /**
     * The orders file that LocationService's sync writes, read the way the app reads it.
     */
    public static ArrayList<Delivery> loadOrders(DeliveryMapApplication app) throws Exception {
        APIAdapter.getStreamWithJson(app.getBaseUrl() + "widgetserver/apiDM/orders", "POST",
                new JSONObject().put("deviceId", DeliveryMapApplication.deviceId).put("groupGUID", "grp-north"), app);
        return app.loadDeliveries();
    }
}
