/*
 * Sign-in screen: it sends phone, dial code, password and device info to the login endpoint on a
 * background thread and handles the answer on the UI thread. loginResult checks the version state,
 * then builds and saves a User with its groups, drops the previous driver's deliveries, and writes
 * mode, deviceId and geofenceType to the user preferences. enterApp starts LocationService and
 * MainActivity and finishes this screen. When checkVersioning raised its dialog for NEW_FEATURE,
 * entry waits for onWindowFocusChanged after the dialog closes.
 */
package com.fenvinix.mealsonwheels.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvinix.mealsonwheels.Constants;
import com.fenvinix.mealsonwheels.DeliveryMapApplication;
import com.fenvinix.mealsonwheels.R;
import com.fenvinix.mealsonwheels.model.APIResponse;
import com.fenvinix.mealsonwheels.model.CountryDialCode;
import com.fenvinix.mealsonwheels.model.Group;
import com.fenvinix.mealsonwheels.model.Task;
import com.fenvinix.mealsonwheels.model.User;
import com.fenvinix.mealsonwheels.task.LocationService;
import com.fenvinix.mealsonwheels.util.APIAdapter;
import com.fenvinix.mealsonwheels.util.CountryCodeAdapter;
import com.fenvinix.mealsonwheels.util.DeliveryMapUtil;
import com.fenvinix.mealsonwheels.util.FontLoader;
import com.fenvinix.mealsonwheels.util.Util;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Launcher screen: the driver signs in with a phone number (with its dial code) and a password.
 * A driver who is already signed in goes straight on, as after a sign-in.
 */
public class LoginPassActivity extends Activity {

    private static final String TAG = "LoginPassActivity";
    private static final String API_KEY = "YOUR_API_KEY";
    private DeliveryMapApplication app;
    private List<CountryDialCode> dialCodes;
    private CountryDialCode selectedCode;
    /**
     * Set when entry must wait for the version dialog to close; onWindowFocusChanged clears it
     * when it acts.
     */
    private boolean enterWhenFocused = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (DeliveryMapApplication) getApplication();
        // Returns before setContentView, so on this path no layout or listeners are ever set up.
        if (app.isLoggedIn()) {
            enterApp();
            return;
        }
        setContentView(R.layout.login_pass_activity);
        // The first default code starts selected; getDefaultCodes must give at least one, or
        // get(0) throws.
        dialCodes = CountryDialCode.getDefaultCodes();
        selectedCode = dialCodes.get(0);

        FontLoader fontLoader = FontLoader.getInstance(this);
        ((TextView) findViewById(R.id.loginTitle)).setTypeface(fontLoader.getRobotoBold());
        ((Button) findViewById(R.id.loginSignInBtn)).setTypeface(fontLoader.getRobotoMedium());
        ((Button) findViewById(R.id.loginDialCodeBtn)).setText(selectedCode.getDialCode());

        findViewById(R.id.loginDialCodeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseDialCode();
            }
        });
        findViewById(R.id.loginSignInBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    /**
     * Lists the dial codes with the current one marked; the picked one shows on the button.
     */
    private void chooseDialCode() {
        CountryCodeAdapter adapter = new CountryCodeAdapter(this, R.layout.simple_cc_item, dialCodes, selectedCode);
        new AlertDialog.Builder(this)
                .setTitle(R.string.loginDialCodeTitle)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes dialCodes directly, because the adapter was built on that
                        // same list.
                        selectedCode = dialCodes.get(which);
                        ((Button) findViewById(R.id.loginDialCodeBtn)).setText(selectedCode.getDialCode());
                    }
                })
                .show();
    }

    private void signIn() {
        // The phone is trimmed, while the password below is sent exactly as typed, spaces
        // included.
        final String phone = ((EditText) findViewById(R.id.loginPhone)).getText().toString().trim();
        final String password = ((EditText) findViewById(R.id.loginPassword)).getText().toString();
        // The password only has to be non-empty, so a password of spaces passes while a blank
        // phone is refused.
        if (!Util.isStringValid(phone) || password.isEmpty()) {
            showMessage(getString(R.string.loginEmptyField));
            return;
        }
        // Clears any earlier message before the new attempt.
        showMessage("");
        setBusy(true);
        // Read on the UI thread before the worker starts, so picking another code while waiting
        // cannot change this request.
        final String dialCode = selectedCode.getDialCode();
        Util.performOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                // Stays null when building the JSON fails; loginResult shows the generic failure
                // for null.
                APIResponse response = null;
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("apikey", API_KEY);
                    obj.put("phone", phone);
                    obj.put("dialCode", dialCode);
                    obj.put("password", password);
                    // The device info is turned into JSON text by Gson and parsed back, so it
                    // nests as an object rather than as a string.
                    obj.put("deviceInfo", new JSONObject(new Gson().toJson(
                            DeliveryMapUtil.getDeviceInfo(LoginPassActivity.this, ""))));
                    response = APIAdapter.getResponseWithJson(app.getBaseUrl() + "widgetserver/apiDM/login", "POST", obj);
                } catch (JSONException e) {
                    Log.e(TAG, "Could not build the login request", e);
                }
                final APIResponse loginResponse = response;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The button is enabled again before the result is handled, so a refused
                        // sign-in can be retried at once.
                        setBusy(false);
                        loginResult(loginResponse);
                    }
                });
            }
        });
    }

    /**
     * A refusal shows the server's apiError. A good answer sets the version state first, so an
     * INCOMPATIBLE app stays out before anything is saved.
     */
    private void loginResult(APIResponse response) {
        // Failure covers no response, an error response, or a body that is not JSON. Only a JSON
        // body can supply apiError: an error body {"apiError":"Wrong password"} shows that text,
        // while one without apiError, or with it null, keeps loginFailed.
        if (response == null || response.isError() || !Util.isJSONValid(response.getResponseBody())) {
            String message = getString(R.string.loginFailed);
            if (response != null && Util.isJSONValid(response.getResponseBody())) {
                try {
                    message = Util.optJSONString(new JSONObject(response.getResponseBody()), "apiError", message);
                } catch (JSONException e) {
                    Log.e(TAG, "Unreadable login error", e);
                }
            }
            showMessage(message);
            return;
        }
        try {
            JSONObject answer = new JSONObject(response.getResponseBody());
            // A missing or null versionState counts as OK.
            Constants.NEW_VERSION = Util.optJSONString(answer, "versionState", "OK");
            // checkVersioning gives VERSION_DATE a new Date only when it shows the version dialog
            Date versionDateBefore = Constants.VERSION_DATE;
            // A false result refuses entry before the user, groups or preferences are written.
            if (!DeliveryMapUtil.checkVersioning(this)) {
                showMessage(getString(R.string.loginIncompatible));
                return;
            }

            User user = new User();
            user.setSessionId(Util.optJSONString(answer, "sessionId"));
            // optInt gives 0 when userId is missing or not a number.
            user.setUserId(answer.optInt("userId"));
            user.setFullName(Util.optJSONString(answer, "fullName"));
            user.setVehicleNum(Util.optJSONString(answer, "vehicleNumber"));
            user.setRouteId(Util.optJSONString(answer, "routeId"));
            List<Group> groups = new ArrayList<>();
            JSONArray groupArray = answer.optJSONArray("groups");
            // A missing groups array leaves the list empty and the user is saved with no groups.
            for (int i = 0; groupArray != null && i < groupArray.length(); i++) {
                Group group = new Group();
                // An element that is not an object throws here, before anything is saved, and ends
                // in loginFailed below.
                group.setGuid(Util.optJSONString(groupArray.getJSONObject(i), "guid"));
                group.setName(Util.optJSONString(groupArray.getJSONObject(i), "name"));
                groups.add(group);
            }
            user.setGroups(groups);
            user.setTask(new Task());
            user.saveUser(this);
            app.setCurrentUser(user);
            // only this driver's orders are held: the last driver's are dropped until the first sync
            app.setCurrentDeliveries(null);
            // The stored order list is removed along with the in-memory one.
            deleteFile("tempOrderList.json");
            // With no groups the current group is not touched here and stays as it was.
            if (!groups.isEmpty()) {
                app.setCurrentGroup(groups.get(0));
            }

            // Kept both in the static field, read by request code such as MainActivity.postJson,
            // and in the preferences below.
            DeliveryMapApplication.deviceId = Util.optJSONString(answer, "deviceId");
            SharedPreferences.Editor editor = getSharedPreferences(User.USER_PREFS, Context.MODE_PRIVATE).edit();
            editor.putString("mode", "DRIVER");
            editor.putString("deviceId", DeliveryMapApplication.deviceId);
            // Falls back to Constants.geofenceType when the answer has none or null.
            editor.putString("geofenceType", Util.optJSONString(answer, "geofenceType", Constants.geofenceType));
            editor.apply();

            // != compares references, not times, so any new Date object counts as a change even if
            // its time were equal.
            if (Constants.NEW_VERSION.equals("NEW_FEATURE") && Constants.VERSION_DATE != versionDateBefore) {
                // the version dialog is up; the app opens once it is closed
                enterWhenFocused = true;
            } else {
                enterApp();
            }
        } catch (JSONException e) {
            Log.e(TAG, "Unreadable login answer", e);
            showMessage(getString(R.string.loginFailed));
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus also comes back after other dialogs close; the flag makes this act only once.
        if (hasFocus && enterWhenFocused) {
            enterWhenFocused = false;
            enterApp();
        }
    }

    private void enterApp() {
        // The service starts before MainActivity opens, and finish() takes the sign-in screen off
        // the back stack.
        startService(new Intent(this, LocationService.class));
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void setBusy(boolean busy) {
        findViewById(R.id.loginProgress).setVisibility(busy ? View.VISIBLE : View.GONE);
        findViewById(R.id.loginSignInBtn).setEnabled(!busy);
    }

    private void showMessage(String message) {
        TextView messageView = findViewById(R.id.loginMessage);
        messageView.setText(message);
        // An empty message hides the view, so no blank line is left on the form.
        messageView.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
