/*
 * Pages a list of relative image paths in a ViewPager. Each page inflates a layout, joins its path
 * to the application's base URL and loads the bitmap through the application's image loader,
 * hiding the spinner once a bitmap arrives. Tapping a page opens EnlargePhotoActivity with the
 * full URL. Pages are added to and removed from the container directly, and the page view itself
 * serves as the pager's key object.
 */
package com.fenvinix.mealsonwheels.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.viewpager.widget.PagerAdapter;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.fenvinix.mealsonwheels.DeliveryMapApplication;
import com.fenvinix.mealsonwheels.R;
import com.fenvinix.mealsonwheels.viewcontroller.EnlargePhotoActivity;

import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {
    private DeliveryMapApplication app;
    private Activity activity;
    List<String> urls;
    public ImagePagerAdapter(DeliveryMapApplication app, Activity activity, List<String> urls) {
        super();
        this.app = app;
        this.urls = urls;
        this.activity = activity;
    }



    @Override
    public Object instantiateItem(ViewGroup collection, int position) {

        LayoutInflater inflater = (LayoutInflater) collection.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.pager_item, null);
        collection.addView(view, 0);
        final ImageView imageView = view.findViewById(R.id.pagerImage);
        final ProgressBar progressBar = view.findViewById(R.id.pagerProgress);

        final String imageUrl = app.getBaseUrl().substring(0,
                app.getBaseUrl().length() - 1) + urls.get(position);

        Util.longLog("ImageViewUrl", imageUrl);
        app.getImageLoader().get(imageUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {

                // Volley can call this first with a null bitmap when the image is not cached and
                // again when the download finishes; only a non-null bitmap hides the spinner and
                // is shown.
                if (imageView != null && response.getBitmap() != null) {
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                    imageView.setImageBitmap(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // The URL passed on is the full joined one, so the enlarge screen needs no base URL of its
        // own.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, EnlargePhotoActivity.class);
                intent.putExtra("imageUrl", imageUrl);
                activity.startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view returned by instantiateItem, so it can be removed from the
        // container directly.
        container.removeView((View)object);
    }

    /**
     * instantiateItem returns the page view itself, so an identity comparison is enough to match a
     * key to its view.
     */
    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }
}
