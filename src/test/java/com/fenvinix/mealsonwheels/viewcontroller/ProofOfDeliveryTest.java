/*
 * Drives the proof-of-delivery screens for delivery 5001 in Robolectric against a StubApiServer:
 * the signature pad, the camera and its preview, and the enlarged photo. The tests check that what
 * the driver captures ends up stored in the stub and shows again on the stop's details screen.
 * setUp starts a fresh stub and signs a driver in for each test, and tearDown stops the stub.
 * Helpers query the stub's orders endpoint for order 5001's image list, download the stored bytes
 * and build touch strokes. waitFor polls while moving the main looper's clock, because the checked
 * results appear only after both real time and looper time pass.
 */
package com.fenvinix.mealsonwheels.viewcontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.fenvinix.mealsonwheels.DeliveryMapApplication;
import com.fenvinix.mealsonwheels.R;
import com.fenvinix.mealsonwheels.SignedInDriver;
import com.fenvinix.mealsonwheels.model.Delivery;
import com.fenvinix.mealsonwheels.model.Route;
import com.fenvinix.mealsonwheels.util.APIAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubApiServer;

@RunWith(RobolectricTestRunner.class)
public class ProofOfDeliveryTest {
    /**
     * Started on port 0 for each test, so every test gets a free port and the stub's in-memory
     * data loaded fresh from its data file.
     */
    private StubApiServer stub;
    private DeliveryMapApplication app;
    /**
     * The app's Delivery with server id 5001. The tests read its signature and photo URLs after an
     * upload and expect them to match the stub's record. It stays null if the loaded orders lack
     * that id.
     */
    private Delivery delivery;

    @Before
    public void setUp() throws Exception {
        app = (DeliveryMapApplication) RuntimeEnvironment.getApplication();
        stub = StubApiServer.start(0);
        SignedInDriver.signIn(app, stub);
        // There is no break, so if several orders had id 5001 the last one would be kept.
        for (Delivery d : SignedInDriver.loadOrders(app)) {
            if (d.getServerId() == 5001) {
                delivery = d;
            }
        }
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Polls up to 500 rounds of 10 ms sleep plus 10 ms of looper time, about 5 s of each. The
     * final assert makes a timeout fail the test instead of passing silently.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // the image loader hands results over after a short delay, so the clock moves too
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Asks the stub's orders endpoint directly with the app's deviceId. The stub answers only for
     * a device id that its login handed out, so this needs the sign-in from setUp. It returns
     * order 5001's "images" object, which starts as {"pod":[]} and gains "pod" entries and a
     * "signature" path as uploads arrive.
     */
    private JSONObject stubImages() throws Exception {
        // The stub's orders handler reads only deviceId from this body; groupGUID is sent but not
        // used there.
        JSONObject req = new JSONObject().put("deviceId", DeliveryMapApplication.deviceId).put("groupGUID", "grp-north");
        JSONArray orders = new JSONObject(APIAdapter.getResponseWithJson(
                stub.getBaseUrl() + "widgetserver/apiDM/orders", "POST", req).getResponseBody()).getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).getInt("id") == 5001) {
                return orders.getJSONObject(i).getJSONObject("images");
            }
        }
        // Fails loudly if the signed-in driver has no order 5001.
        throw new AssertionError("order 5001 missing");
    }

    /**
     * Stub image paths such as "/widgetserver/images/5001-1.png" begin with "/" while getBaseUrl
     * ends with "/". The first character is therefore dropped to avoid a double slash.
     */
    private byte[] download(String relativeUrl) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new URL(stub.getBaseUrl() + relativeUrl.substring(1)).openStream()) {
            byte[] buf = new byte[4096];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Both timestamps are set to now and meta state is 0. The event is recycled because
     * MotionEvent.obtain takes it from a shared pool.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Opens CaptureSignature for delivery 5001 through setup() (create, start, resume, visible).
     * With draw set, it makes one stroke: down at (20,30), moving through (60,50), up at (90,40).
     */
    private static CaptureSignature signatureScreen(boolean draw) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureSignature.class).putExtra("deliveryId", 5001);
        CaptureSignature activity = Robolectric.buildActivity(CaptureSignature.class, intent).setup().get();
        // The events go to the container's first child, not to the signaturePad container itself.
        View pad = ((ViewGroup) activity.findViewById(R.id.signaturePad)).getChildAt(0);
        if (draw) {
            touch(pad, MotionEvent.ACTION_DOWN, 20, 30);
            touch(pad, MotionEvent.ACTION_MOVE, 60, 50);
            touch(pad, MotionEvent.ACTION_UP, 90, 40);
        }
        return activity;
    }

    @Test
    public void drawnSignatureReachesTheServer() throws Exception {
        final CaptureSignature activity = signatureScreen(true);
        activity.findViewById(R.id.signatureDoneBtn).performClick();
        // The test waits instead of asserting at once, so the screen may finish some time after
        // the click.
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("done", shadowOf(activity).getResultIntent().getStringExtra("status"));
        String url = stubImages().getString("signature");
        assertEquals(url, delivery.getSignatureUrl());
        // The stub stores the Base64-decoded image unchanged, so byte equality shows the upload
        // carried exactly the app's temp signature.
        assertArrayEquals(app.getTempSignature(), download(url));
        // The details screen must then load that signature into its image view; waitFor fails if
        // the drawable never arrives.
        final ImageView shown = details().get().findViewById(R.id.sDetsSigImage);
        waitFor(() -> shown.getDrawable() != null);
    }

    /** The stop's details screen, opened as the stop list opens it. */
    private ActivityController<MainActivity> details() {
        // Makes the route that contains the delivery current (the last match wins) and then the
        // delivery itself. Idling runs the posted fragment work before callers look up views. The
        // controller is returned so a test can drive the lifecycle, as the photo test does with
        // pause, stop, restart and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        for (Route route : main.getRoutes()) {
            if (route.contains(delivery)) {
                main.setCurrentRoute(route);
            }
        }
        main.setCurrentDelivery(delivery);
        main.goToCurrentFragment(false);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void doneWithNothingDrawnIsRefused() throws Exception {
        CaptureSignature blank = signatureScreen(false);
        blank.findViewById(R.id.signatureDoneBtn).performClick();
        // The latest toast must be the empty-signature text, and the screen must stay open.
        assertEquals(app.getString(R.string.signatureEmpty), ShadowToast.getTextOfLatestToast());
        assertFalse(blank.isFinishing());

        // a cleared pad counts as nothing drawn
        CaptureSignature cleared = signatureScreen(true);
        cleared.findViewById(R.id.signatureClearBtn).performClick();
        cleared.findViewById(R.id.signatureDoneBtn).performClick();
        assertFalse(cleared.isFinishing());
        // The stub adds a "signature" key only when an upload arrives. Its absence shows neither
        // refused press sent anything.
        assertFalse(stubImages().has("signature"));
    }

    @Test
    public void aSecondShutterPressWhileThePhotoIsDecodedTakesNoPicture() {
        Intent cameraIntent = new Intent(app, CameraActivity.class).putExtra("deliveryId", 5001);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).create().resume().get();
        // A one-element array lets the lambda change the count, because captured locals must be
        // effectively final.
        final int[] shutters = {0};
        camera.scb = () -> shutters[0]++;
        camera.findViewById(R.id.cameraTake).performClick();
        camera.findViewById(R.id.cameraTake).performClick();
        // The two clicks come back to back with no looper idling between them, so the second one
        // lands while the first is still being handled.
        assertEquals(1, shutters[0]);
    }

    @Test
    public void acceptedPhotoReachesTheServerAndOpensLarge() throws Exception {
        // the driver leaves the stop's details screen for the camera
        ActivityController<MainActivity> detailsScreen = details().pause().stop();
        // the camera hands its JPEG to CameraActivity, which opens the preview for the same delivery
        Intent cameraIntent = new Intent(app, CameraActivity.class).putExtra("deliveryId", 5001);
        final CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).create().get();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 1600 x 1200 landscape frame, compressed as a JPEG at quality 90.
        Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        camera.previewDialog(jpeg.toByteArray());
        // peek leaves the started intent in the queue, so getNextStartedActivity can take it on
        // the next line.
        waitFor(() -> shadowOf(camera).peekNextStartedActivity() != null);
        Intent previewIntent = shadowOf(camera).getNextStartedActivity();
        assertNotNull(app.getTempPhoto());

        final PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, previewIntent).setup().get();
        preview.findViewById(R.id.previewAcceptBtn).performClick();
        waitFor(preview::isFinishing);

        // The stub is fresh and no signature is uploaded in this test, so the single entry is
        // "/widgetserver/images/5001-1.jpg". The number after the dash is the stub's image count
        // plus one.
        JSONArray pod = stubImages().getJSONArray("pod");
        assertEquals(1, pod.length());
        assertEquals(pod.getString(0), delivery.getPodUrls().get(0));
        // scaled to 1024 on the long side, with the stored rotation
        byte[] uploaded = download(pod.getString(0));
        Bitmap photo = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        // Scaling 1600 x 1200 to a long side of 1024 gives 1024 x 768. The expected 768 wide by
        // 1024 tall therefore also requires a quarter turn.
        assertEquals(768, photo.getWidth());
        assertEquals(1024, photo.getHeight());

        // back on the stop's details: one summary row, and the photo, which opens large when tapped
        MainActivity main = detailsScreen.restart().resume().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.sDetsInfoCell)).getChildCount());
        ViewPager pager = main.findViewById(R.id.sDetsPhotoPager);
        assertEquals(1, pager.getAdapter().getCount());
        pager.getChildAt(0).performClick();
        Intent enlarge = shadowOf(main).getNextStartedActivity();
        assertEquals(stub.getBaseUrl() + pod.getString(0).substring(1), enlarge.getStringExtra("imageUrl"));
        final ImageView image = Robolectric.buildActivity(EnlargePhotoActivity.class, enlarge).setup().get()
                .findViewById(R.id.enlargeImage);
        // The stub serves image GETs without a deviceId, so the enlarged view can load the photo
        // straight from that URL.
        waitFor(() -> image.getDrawable() != null);
    }
}
