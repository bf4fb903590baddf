/*
 * Shows the photo held in the application's temp photo and lets the driver retake or accept it.
 * Retake clears the photo and reopens CameraActivity with the same delivery id. Accept disables
 * the screen, encodes the photo as JPEG on a background thread and posts it through uploadImage.
 * Back on the UI thread, accept appends the returned URL to the matching current delivery found by
 * findDelivery, clears the temp photo and finishes with RESULT_OK. The two static helpers take the
 * application as a parameter, so they work without an activity.
 */
package com.fenvinix.mealsonwheels.viewcontroller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenvinix.mealsonwheels.DeliveryMapApplication;
import com.fenvinix.mealsonwheels.R;
import com.fenvinix.mealsonwheels.model.APIResponse;
import com.fenvinix.mealsonwheels.model.Delivery;
import com.fenvinix.mealsonwheels.util.APIAdapter;
import com.fenvinix.mealsonwheels.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

/**
 * Shows the photo CameraActivity left in the app's temp photo. Retake goes back to the camera;
 * Accept uploads it as proof of delivery for the delivery whose server id is the "deliveryId" extra.
 */
public class PreviewActivity extends Activity {

    private static final String TAG = "PreviewActivity";
    private static final String API_KEY = "YOUR_API_KEY";
    /**
     * Shared state: the in-memory temp photo and the current delivery list live on the application
     * object, not on this activity.
     */
    private DeliveryMapApplication app;
    private int deliveryId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (DeliveryMapApplication) getApplication();
        // This is -1 when the extra is absent, and it is passed unchanged to the camera, the
        // upload and the lookup.
        deliveryId = getIntent().getIntExtra("deliveryId", -1);
        // the photo only lives in memory, so after a restart there is nothing to preview
        if (app.getTempPhoto() == null) {
            finish();
            return;
        }
        // The layout is inflated only after the check, so a preview with no photo never shows an
        // empty screen.
        setContentView(R.layout.preview_activity);
        ((ImageView) findViewById(R.id.previewImage)).setImageBitmap(app.getTempPhoto());

        findViewById(R.id.previewRetakeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rejected photo is dropped before the camera starts, and the delivery id is
                // forwarded so the camera receives the same delivery.
                app.setTempPhoto(null);
                Intent intent = new Intent(PreviewActivity.this, CameraActivity.class);
                intent.putExtra("deliveryId", deliveryId);
                startActivity(intent);
                // Finishing here keeps Back from the camera from returning to a preview of the
                // discarded photo.
                finish();
            }
        });
        findViewById(R.id.previewAcceptBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept();
            }
        });
    }

    private void accept() {
        // Both buttons are disabled before anything else happens, so a second tap cannot start a
        // second upload or clear the photo mid-request.
        setBusy(true);
        // The bitmap is read once on the UI thread; the worker uses this reference even if the
        // application's temp photo changes meanwhile.
        final Bitmap photo = app.getTempPhoto();
        Util.performOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // JPEG quality 85 on the 0–100 scale, encoded off the main thread together with
                // the blocking upload.
                photo.compress(Bitmap.CompressFormat.JPEG, 85, out);
                final String url = uploadImage(app, "widgetserver/apiDM/order_photo", deliveryId, out.toByteArray());
                // The result is handled on the UI thread because it changes views, the delivery
                // list and the activity's lifecycle.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (url == null) {
                            // the photo stays, so the driver can try again
                            setBusy(false);
                            Toast.makeText(PreviewActivity.this, R.string.photoUploadFailed, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // If no current delivery matches, the URL is not recorded locally, but the
                        // upload still counts as done.
                        Delivery delivery = findDelivery(app, deliveryId);
                        if (delivery != null) {
                            delivery.addPodUrl(url);
                        }
                        app.setTempPhoto(null);
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Only failure calls this with false; success finishes the activity instead.
     */
    private void setBusy(boolean busy) {
        findViewById(R.id.previewProgress).setVisibility(busy ? View.VISIBLE : View.GONE);
        findViewById(R.id.previewAcceptBtn).setEnabled(!busy);
        findViewById(R.id.previewRetakeBtn).setEnabled(!busy);
    }

    /**
     * Sends the image, base64 encoded, for the delivery to the endpoint under the base URL; blocks.
     * Returns the relative URL the server stored it under, or null when the upload failed.
     */
    static String uploadImage(DeliveryMapApplication app, String endpoint, int deliveryId, byte[] image) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("apikey", API_KEY);
            obj.put("deviceId", DeliveryMapApplication.deviceId);
            obj.put("deliveryId", deliveryId);
            // NO_WRAP keeps the base64 text free of line breaks inside the JSON string.
            obj.put("image", Base64.encodeToString(image, Base64.NO_WRAP));
            // The endpoint has no leading slash, so this relies on getBaseUrl ending in one, as
            // the application tests expect.
            APIResponse response = APIAdapter.getResponseWithJson(app.getBaseUrl() + endpoint, "POST", obj);
            // An error response and a non-JSON body are both treated as failure.
            if (response.isError() || !Util.isJSONValid(response.getResponseBody())) {
                Log.d(TAG, "Upload failed: " + response.getResponseCode() + " " + response.getResponseBody());
                return null;
            }
            // When this yields null, accept treats it the same as a failed upload.
            return Util.optJSONString(new JSONObject(response.getResponseBody()), "url");
        } catch (JSONException e) {
            Log.e(TAG, "Upload failed", e);
            return null;
        }
    }

    /**
     * The app's current delivery with this server id, or null.
     */
    static Delivery findDelivery(DeliveryMapApplication app, int deliveryId) {
        // A null list gives null instead of throwing; if ids repeat, the first match wins.
        if (app.getCurrentDeliveries() != null) {
            for (Delivery delivery : app.getCurrentDeliveries()) {
                if (delivery.getServerId() == deliveryId) {
                    return delivery;
                }
            }
        }
        return null;
    }
}
