/*
 * Full-screen viewer for one remote image, fetched through the application's shared Volley
 * ImageLoader. The progress bar stays until a bitmap arrives or loading fails, and a tap on the
 * image finishes the activity.
 */
package com.fenvinix.mealsonwheels.viewcontroller;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.fenvinix.mealsonwheels.DeliveryMapApplication;
import com.fenvinix.mealsonwheels.R;
import com.fenvinix.mealsonwheels.util.Util;

/**
 * Shows the image at the full URL in the "imageUrl" extra across the whole screen; a tap closes it.
 */
public class EnlargePhotoActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enlarge_photo_activity);
        final ImageView imageView = findViewById(R.id.enlargeImage);
        final ProgressBar progressBar = findViewById(R.id.enlargeProgress);
        String imageUrl = getIntent().getStringExtra("imageUrl");
        // longLog writes "null" when the extra is missing.
        Util.longLog("EnlargeUrl", imageUrl);

        ((DeliveryMapApplication) getApplication()).getImageLoader().get(imageUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // the first call comes at once with no bitmap when the image is not cached yet
                if (response.getBitmap() != null) {
                    // The bar is hidden only once a real bitmap is there, not on the first empty
                    // callback.
                    progressBar.setVisibility(View.GONE);
                    imageView.setImageBitmap(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the image stays empty and only a toast tells the driver.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(EnlargePhotoActivity.this, R.string.photoLoadFailed, Toast.LENGTH_SHORT).show();
            }
        });

        // The close listener sits on the image view only, not on the whole screen.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
