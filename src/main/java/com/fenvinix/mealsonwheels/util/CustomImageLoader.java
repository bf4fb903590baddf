/*
 * Extends Volley's image loader so that each fetch is built as a CustomImageRequest carrying the
 * application object, with the image decoded as RGB_565. Results and failures go back to the base
 * loader through onGetImageSuccess and onGetImageError. Both are keyed by the cache key, which
 * lets the loader fill its cache and notify the listeners waiting on that image.
 */
package com.fenvinix.mealsonwheels.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.fenvinix.mealsonwheels.DeliveryMapApplication;

public class CustomImageLoader extends ImageLoader {
    DeliveryMapApplication app;
    public CustomImageLoader(RequestQueue queue, ImageCache imageCache, DeliveryMapApplication app) {
        super(queue, imageCache);
        this.app = app;
    }

    /**
     * The base loader calls this factory; both listeners capture the cache key so each response
     * reaches the requests pending for that key.
     */
    protected Request<Bitmap> makeImageRequest(String requestUrl, final int maxWidth, final int maxHeight, final ImageView.ScaleType scaleType, final String cacheKey) {
        return new CustomImageRequest(requestUrl,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        onGetImageSuccess(cacheKey, response);
                    }
                }, maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onGetImageError(cacheKey, error);
                    }
                }, app);
    }
}
