/*
 * Image request that sends the current user's session id as a cookie, so image downloads run under
 * the logged-in session. Decoding, sizing and delivery to listeners are inherited from Volley's
 * ImageRequest.
 */
package com.fenvinix.mealsonwheels.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.fenvinix.mealsonwheels.DeliveryMapApplication;

import java.util.HashMap;
import java.util.Map;

public class CustomImageRequest extends ImageRequest {
    DeliveryMapApplication app;
    public CustomImageRequest(String requestUrl, Response.Listener<Bitmap> listener,
                              int maxWidth, int maxHeight, ImageView.ScaleType scaleType,
                              Bitmap.Config decodeConfig, Response.ErrorListener errorListener, DeliveryMapApplication app) {
        super(requestUrl, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
        this.app = app;
    }

    /**
     * Headers are rebuilt on every call from the application's current user, so a current user
     * must be set when the request is sent.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Cookie","session_id="+app.getCurrentUser().getSessionId());
        return headers;
    }
}
