/*
 * Drives LoginPassActivity against a new stub for each test. A sign-in fills the two fields,
 * clicks the button, then idles the main looper until the activity finishes, shows a message, or
 * the app reports a signed-in driver. Tests then check where the app went (MainActivity and
 * LocationService), what was saved (user, group, mainPrefs), or the refusal shown. Version cases
 * restart the stub on a rewritten copy of its data file. The last test follows a logout and a
 * second driver's sign-in. setUp resets the static Constants version fields because a test sets
 * NEW_VERSION to INCOMPATIBLE.
 */
package com.fenvinix.mealsonwheels.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvinix.mealsonwheels.Constants;
import com.fenvinix.mealsonwheels.DeliveryMapApplication;
import com.fenvinix.mealsonwheels.R;
import com.fenvinix.mealsonwheels.SignedInDriver;
import com.fenvinix.mealsonwheels.model.DevPrefs;
import com.fenvinix.mealsonwheels.model.User;
import com.fenvinix.mealsonwheels.task.LocationService;
import com.fenvinix.mealsonwheels.util.DeliveryMapUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubserver.StubApiServer;

@RunWith(RobolectricTestRunner.class)
public class LoginPassActivityTest {
    private StubApiServer stub;
    private DeliveryMapApplication app;

    @Before
    public void setUp() throws Exception {
        Constants.NEW_VERSION = "OK";
        Constants.VERSION_MESSAGE = "OK";
        app = (DeliveryMapApplication) RuntimeEnvironment.getApplication();
        startStub();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private void startStub() throws Exception {
        stub = StubApiServer.start(0);
        // The DevPrefs point the app at this stub's base URL, which changes with each restart.
        app.setDevPrefs(new DevPrefs(stub.getBaseUrl(), true, false, false, DevPrefs.DEMO_NONE, ""));
    }

    private LoginPassActivity signIn(String phone, String password) throws InterruptedException {
        // setup() takes the new activity through create, start and resume before the fields are
        // filled.
        LoginPassActivity activity = Robolectric.buildActivity(LoginPassActivity.class).setup().get();
        return submit(activity, phone, password);
    }

    private LoginPassActivity submit(LoginPassActivity activity, String phone, String password) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.loginPhone)).setText(phone);
        ((EditText) activity.findViewById(R.id.loginPassword)).setText(password);
        activity.findViewById(R.id.loginSignInBtn).performClick();
        // the answer arrives on a background thread and is shown through the main looper
        for (int i = 0; i < 400 && !activity.isFinishing() && message(activity).isEmpty() && !app.isLoggedIn(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static String message(LoginPassActivity activity) {
        return ((TextView) activity.findViewById(R.id.loginMessage)).getText().toString();
    }

    @Test
    public void sampleDriverSignsInAndReachesMainActivity() throws Exception {
        LoginPassActivity activity = signIn("5550100", "driver1");

        assertTrue(activity.isFinishing());
        // Sign-in starts both MainActivity and LocationService.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(LocationService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        User saved = User.loadUser(app);
        assertEquals(101, saved.getUserId());
        assertEquals("R-7", saved.getRouteId());
        assertEquals("grp-north", app.getCurrentGroup().getGuid());
        assertTrue(app.isLoggedIn());
        SharedPreferences prefs = app.getSharedPreferences("mainPrefs", Context.MODE_PRIVATE);
        assertEquals("DRIVER", prefs.getString("mode", ""));
        assertEquals(DeliveryMapApplication.deviceId, prefs.getString("deviceId", ""));
        // The device id saved in mainPrefs equals the static field, and it is not empty.
        assertFalse(DeliveryMapApplication.deviceId.isEmpty());
        assertEquals("SEQUENCED", prefs.getString("geofenceType", ""));
    }

    @Test
    public void wrongPasswordShowsTheServersRefusal() throws Exception {
        LoginPassActivity activity = signIn("5550100", "wrong");

        // The server's refusal text is shown as sent.
        assertEquals("wrong phone number or password", message(activity));
        assertFalse(activity.isFinishing());
        assertFalse(app.isLoggedIn());
    }

    @Test
    public void emptyFieldIsRefused() throws Exception {
        LoginPassActivity activity = signIn("5550100", "");

        // The message is the app's own string resource, not server text, and no next activity is
        // started.
        assertEquals(app.getString(R.string.loginEmptyField), message(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void chosenDialCodeIsSent() throws Exception {
        LoginPassActivity activity = Robolectric.buildActivity(LoginPassActivity.class).setup().get();
        activity.findViewById(R.id.loginDialCodeBtn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 2 of the dial-code list is "+44", as the button label then shows.
        shadowOf(dialog).clickOnItem(2);
        assertEquals("+44", ((Button) activity.findViewById(R.id.loginDialCodeBtn)).getText().toString());

        // the sample driver's number is a "+1" number, so under "+44" the server refuses it
        submit(activity, "5550100", "driver1");
        assertEquals("wrong phone number or password", message(activity));
    }

    /** Restarts the stub with its data file changed: the versions decide the answer's versionState. */
    private void restartStubWith(String from, String to) throws Exception {
        stub.stop();
        // The checked-in stub data is read from the working directory. Asserting that 'from' is
        // present makes the test fail if the data changes, rather than run unchanged.
        String data = new String(Files.readAllBytes(Paths.get("stubs/server/stubdata.json")), StandardCharsets.UTF_8);
        assertTrue(data.contains(from));
        File dataFile = File.createTempFile("stubdata", ".json");
        dataFile.deleteOnExit();
        Files.write(dataFile.toPath(), data.replace(from, to).getBytes(StandardCharsets.UTF_8));
        // The stubdata property names the file the restarted stub should load. It is cleared in
        // finally so later stubs load the default data.
        System.setProperty("stubdata", dataFile.getPath());
        try {
            startStub();
        } finally {
            System.clearProperty("stubdata");
        }
    }

    @Test
    public void incompatibleVersionKeepsTheDriverOut() throws Exception {
        // Raising the minimum version to 9.0.0 makes the answer mark the app incompatible, so the
        // driver is kept on this screen.
        restartStubWith("\"minimum\": \"1.9.0\"", "\"minimum\": \"9.0.0\"");

        LoginPassActivity activity = signIn("5550100", "driver1");

        assertEquals(app.getString(R.string.loginIncompatible), message(activity));
        assertEquals("INCOMPATIBLE", Constants.NEW_VERSION);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(app.isLoggedIn());
    }

    @Test
    public void newFeatureDialogIsShownBeforeTheAppOpens() throws Exception {
        // Raising the feature version makes sign-in succeed but shows a dialog first; MainActivity
        // is not started while it is open.
        restartStubWith("\"feature\": \"2.0.0\"", "\"feature\": \"9.0.0\"");

        LoginPassActivity activity = signIn("5550100", "driver1");
        assertTrue(app.isLoggedIn());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // After the negative button closes the dialog, the test calls onWindowFocusChanged(true)
        // by hand, as the window regaining focus, and only then is MainActivity started.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onWindowFocusChanged(true);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInDriverSkipsTheScreenAndLogoutBringsItBack() throws Exception {
        signIn("5550100", "driver1");
        // this driver's orders, as the service's sync keeps them
        assertEquals(6, SignedInDriver.loadOrders(app).size());
        // Clearing the list means the service assertion below sees only what the second activity
        // starts.
        shadowOf(app).clearStartedServices();

        LoginPassActivity again = Robolectric.buildActivity(LoginPassActivity.class).setup().get();
        // With a driver already signed in, the new activity finishes at once and forwards to
        // MainActivity and the service.
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals(LocationService.class.getName(), shadowOf(again).getNextStartedService().getComponent().getClassName());

        DeliveryMapUtil.appLogoutFromActivity(again);
        Intent login = shadowOf(again).getNextStartedActivity();
        assertEquals(LoginPassActivity.class.getName(), login.getComponent().getClassName());
        // in a new task that replaces the old one, so Back leads to no signed-in screen
        int newClearedTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(newClearedTask, login.getFlags() & newClearedTask);
        // Logout empties mainPrefs, which removes the signed-in-driver keys.
        assertTrue(app.getSharedPreferences("mainPrefs", Context.MODE_PRIVATE).getAll().isEmpty());
        // The activity is built from the logout intent, and with mainPrefs empty it stays open.
        LoginPassActivity afterLogout = Robolectric.buildActivity(LoginPassActivity.class, login).setup().get();
        assertFalse(afterLogout.isFinishing());

        // the next driver holds none of the last driver's orders, in memory or on disk
        submit(afterLogout, "5550111", "driver2");
        assertEquals(102, User.loadUser(app).getUserId());
        // loadDeliveries returning null shows nothing from driver 101 remains stored after driver
        // 102 signs in.
        assertNull(app.loadDeliveries());
    }
}
