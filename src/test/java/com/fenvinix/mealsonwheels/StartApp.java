/*
 * Runs the app's real start path under Robolectric and reports what each screen shows. It grants
 * the permissions, resolves the launcher activity through the package manager and builds it, then
 * show idles the main looper, prints the visible texts depth-first and renders the window to a
 * PNG. With a phone property set, it fills in the login fields and clicks sign-in, then polls for
 * a started activity. If a LocationService start was requested, the service is created and started
 * before the next activity is built and given time to load. The stub is stopped in finally on
 * every path.
 */
package com.fenvinix.mealsonwheels;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvinix.mealsonwheels.task.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here (README: the start command). Starts the stub API
 * server on the port of the app's base_url setting, creates the manifest's launcher activity and
 * prints what its screen shows (a PNG of it goes to target/screens). Given -Dphone and -Dpassword,
 * it signs in and shows the next screen too. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * It is written as a JUnit test only so that Robolectric's runner supplies the Android
     * runtime.
     */
    @Test
    public void start() throws Exception {
        DeliveryMapApplication app = (DeliveryMapApplication) RuntimeEnvironment.getApplication();
        // stub.port overrides 8089; the value must match the port in the base_url setting.
        StubApiServer stub = StubApiServer.start(Integer.parseInt(System.getProperty("stub.port", "8089")));
        // the permissions a driver grants in the phone's settings, as LocationService's notice asks
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE);
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // asSubclass throws if the launcher class is not an Activity.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives the activity through create, start and resume before it is shown.
            Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
            show(screen);
            String phone = System.getProperty("phone");
            if (phone != null) {
                ((EditText) screen.findViewById(R.id.loginPhone)).setText(phone);
                ((EditText) screen.findViewById(R.id.loginPassword)).setText(System.getProperty("password", ""));
                screen.findViewById(R.id.loginSignInBtn).performClick();
                ShadowApplication host = shadowOf(app);
                Intent next = null;
                // The sign-in reply arrives off the main looper, so the loop polls up to 200 times
                // at 50 ms (about 10 s), idling each round so posted callbacks run.
                for (int i = 0; i < 200 && next == null; i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    next = host.getNextStartedActivity();
                    Thread.sleep(50);
                }
                // No new activity means sign-in failed or ran out of time; the login screen is
                // printed again so any message it now shows appears.
                if (next == null) {
                    show(screen);
                    return;
                }
                // the host starts what the app asked for: the background service, then the next screen
                Intent service = host.getNextStartedService();
                if (service != null && LocationService.class.getName().equals(service.getComponent().getClassName())) {
                    Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);
                }
                Class<? extends Activity> nextClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                Activity home = Robolectric.buildActivity(nextClass, next).setup().get();
                // 60 rounds of 50 ms (about 3 s) give the next screen's background loads time to
                // post their results before the capture.
                for (int i = 0; i < 60; i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(50);
                }
                show(home);
            }
        } finally {
            stub.stop();
        }
    }

    private static void show(Activity activity) throws Exception {
        // Pending UI work runs first so the texts and drawing reflect the latest state.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        printTexts(root);
        // No real window supplies a size, so the view tree is measured and laid out at an exact
        // 480×800.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode is what lets this draw real pixels into the bitmap.
        root.draw(new android.graphics.Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // The file is named by simple class name, so the same screen overwrites its previous PNG.
        File png = new File(dir, activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screen saved to " + png.getPath() + ")");
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            boolean hidden = text.getTransformationMethod() instanceof PasswordTransformationMethod;
            // Password fields print asterisks; an empty field falls back to its hint in brackets,
            // so an empty field hinted Phone prints [Phone], and one with neither prints nothing.
            String shown = text.getText().length() > 0 ? (hidden ? "*****" : text.getText().toString())
                    : text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!shown.trim().isEmpty()) {
                // Multi-line text is joined with " / " so each view takes one output line.
                System.out.println("  " + shown.trim().replace("\n", " / "));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
