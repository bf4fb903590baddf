/*
 * Shows the detail screen for MainActivity's current delivery. onCreateView takes that delivery
 * from the activity. onStart then fills the labels, pickup and drop-off addresses, delivery
 * window, proof photos and signature, builds a single stop row and wires the action buttons.
 * Nearly every action goes back to MainActivity, including marking delivered, directions, notes,
 * signature, photos and switching stops, so the fragment holds little state beyond the delivery.
 * The stop row binds the detailed_driver_item layout through a view holder, and a status switch
 * decides which buttons and overlays show. Camera and call actions pass through Dexter permission
 * checks first.
 */
package com.fenvinix.mealsonwheels.viewcontroller.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.fenvinix.mealsonwheels.R;
import com.fenvinix.mealsonwheels.model.Delivery;
import com.fenvinix.mealsonwheels.model.SpecialItem;
import com.fenvinix.mealsonwheels.util.DeliveryMapUtil;
import com.fenvinix.mealsonwheels.util.DialogAdapter;
import com.fenvinix.mealsonwheels.util.FontLoader;
import com.fenvinix.mealsonwheels.util.ImagePagerAdapter;
import com.fenvinix.mealsonwheels.util.Util;
import com.fenvinix.mealsonwheels.view.TextViewWithImages;
import com.fenvinix.mealsonwheels.viewcontroller.EnlargePhotoActivity;
import com.fenvinix.mealsonwheels.viewcontroller.MainActivity;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * getMainActivity() must return the hosting MainActivity. The delivery field is null whenever
 * onCreateView found no current delivery, and every UI method below dereferences it, so those
 * methods must run only after the null check in onStart.
 */
public class DriverDetailsFragment extends MoWFragment {

    /**
     * Copy of MainActivity's current delivery, taken in onCreateView. All bindings and click
     * handlers read this field instead of asking the activity again.
     */
    private Delivery delivery;
    /**
     * Held for callers through getPosition and setPosition.
     */
    private int position;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and returned even when the fragment hands over to another one, so
        // the framework always receives a root view.
        View v = inflater.inflate(R.layout.scroll_details, container, false);
        // With no current delivery, the activity is asked to show the fragment that fits its
        // state, and the delivery field stays null.
        if (getMainActivity().getCurrentDelivery() == null) {
            getMainActivity().goToCurrentFragment(false);
        } else {
            delivery = getMainActivity().getCurrentDelivery();
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // With no delivery, onCreateView has already handed over to the current fragment.
        if (delivery == null) {
            return;
        }
        // This title is replaced later in the same onStart, because fillRegularValues (called from
        // createInfoCell) calls changeTitle with the stop-number title.
        getMainActivity().changeTitle(getString(R.string.detailsStopValue,delivery.getDestinationAddress().getName()));

	    // Order matters. setUi binds the scroll view fields, createInfoCell then adds the stop row
	    // and sets the final title, and setOnClickListeners wires the signature and photo buttons.
	    setUi();
	    createInfoCell(delivery);
	    setOnClickListeners();
    }

    public void setUi() {

        // FontLoader is fetched once as a shared instance and reused for every typeface below.
        FontLoader fontLoader = FontLoader.getInstance(getActivity());

        ((TextView) findViewById(R.id.sDetsCustomerLbl)).setTypeface(fontLoader.getRobotoRegular());
        ((TextView) findViewById(R.id.sDetsPhoneLbl)).setTypeface(fontLoader.getRobotoRegular());
        ((TextView) findViewById(R.id.sDetsMealsLbl)).setTypeface(fontLoader.getRobotoRegular());
        ((TextView) findViewById(R.id.sDetsPickupLbl)).setTypeface(fontLoader.getRobotoRegular());
        ((TextView) findViewById(R.id.sDetsDropoffLbl)).setTypeface(fontLoader.getRobotoRegular());
        ((TextView) findViewById(R.id.sDetsGenderLbl)).setTypeface(fontLoader.getRobotoRegular());
        ((TextView) findViewById(R.id.sDetsLangLbl)).setTypeface(fontLoader.getRobotoRegular());
        ((TextView) findViewById(R.id.sDetsInstructionsLbl)).setTypeface(fontLoader.getRobotoRegular());

	    // An invalid customer name hides both the label and the value. The text is still assigned
	    // below, so a later visibility change would show it.
	    if(!Util.isStringValid(delivery.getDestinationAddress().getName())) {
            findViewById(R.id.sDetsCustomerLbl).setVisibility(View.GONE);
            findViewById(R.id.sDetsCustomerValue).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.sDetsCustomerValue)).setText(delivery.getDestinationAddress().getName());
        ((TextView) findViewById(R.id.sDetsCustomerValue)).setTypeface(fontLoader.getRobotoMediumItalic());

        TextView phone = (TextView) findViewById(R.id.sDetsPhoneValue);
        phone.setTypeface(fontLoader.getRobotoRegular());
        // A missing or invalid phone leaves the layout's default text and no tap handler.
        if (Util.isStringValid(delivery.getDestinationAddress().getPhone())) {
            // A phone equal to this fixed number is shown as N/A, with no link styling and no tap
            // handler.
            if (delivery.getDestinationAddress().getPhone().equals("+14045556366")) {
                phone.setText("N/A");
            } else{
                // Formats the number for the device's default country and underlines it through
                // HTML so it reads as a link.
                Spanned phoneNum = Html.fromHtml("<u>"+ PhoneNumberUtils.formatNumber(
                        delivery.getDestinationAddress().getPhone(),
                        Locale.getDefault().getCountry()
                )+"</u>");
                phone.setText(phoneNum);
                // Link-style blue, together with the underline, marks the number as tappable.
                phone.setTextColor(Color.parseColor("#3366BB"));

                // This tap goes through MainActivity.callRecipient, while the stop row's phone
                // field below runs checkCallPermission.
                phone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getMainActivity().callRecipient(delivery);
                    }
                });
            }
        }

	    // The directions button forwards the cached delivery to MainActivity.
	    findViewById(R.id.sDetsDropoffDirections).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    getMainActivity().getDirections(delivery);
		    }
	    });

        // The meal text is the meal number, the colour label and the type string. Example: meal
        // number 2 with colour label L and type T gives "2 - L T".
        String mealStr = delivery.getMeal().getMealNum()+" - "+
                delivery.getMeal().getColorLabel(getActivity())+" "+
                delivery.getMeal().getTypeString(getActivity());

        TextViewWithImages mealField = (TextViewWithImages) findViewById(R.id.sDetsMealsValue);
        mealField.setText(mealStr);
        mealField.setTypeface(fontLoader.getRobotoRegular());

        TextView genderField = (TextView) findViewById(R.id.sDetsGenderValue);
        genderField.setText(delivery.getMeal().getGender());
        genderField.setTypeface(fontLoader.getRobotoLight());

        TextView langField = (TextView) findViewById(R.id.sDetsLangValue);
        langField.setText(delivery.getMeal().getLanguage());
        langField.setTypeface(fontLoader.getRobotoLight());

        // Instructions are written only when non-null and not blank after trimming; otherwise the
        // layout's own text stays.
        if(delivery.getMeal().getDeliveryInstructions() != null && !delivery.getMeal().getDeliveryInstructions().trim().isEmpty()) {
            TextView instField = (TextView) findViewById(R.id.sDetsInstructionsVal);
            instField.setText(delivery.getMeal().getDeliveryInstructions());
        }
        // Looked up again so the typeface applies whether or not instructions were written above.
        TextView instField = (TextView) findViewById(R.id.sDetsInstructionsVal);
        instField.setTypeface(fontLoader.getRobotoLight());

        ((TextView) findViewById(R.id.sDetsPhotosLbl)).setTypeface(fontLoader.getRobotoBold());
        ((TextView) findViewById(R.id.sDetsSignaturesLbl)).setTypeface(fontLoader.getRobotoBold());

        ((TextView) findViewById(R.id.sDetsNoPhotos)).setTypeface(fontLoader.getRobotoLight());
        ((TextView) findViewById(R.id.sDetsNoSignatures)).setTypeface(fontLoader.getRobotoLight());


        // Pickup details come only from the first waypoint address. get(0) throws on an empty
        // list, so the delivery must have at least one waypoint.
        if(Util.isStringValid(delivery.getWaypointAddresses().get(0).getName())) {
            findViewById(R.id.sDetsPickupName).setVisibility(View.VISIBLE);
        }else{
	        findViewById(R.id.sDetsPickupName).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.sDetsPickupName)).setText(delivery.getWaypointAddresses().get(0).getName());
        ((TextView) findViewById(R.id.sDetsPickupName)).setTypeface(fontLoader.getRobotoLight());

        ((TextView) findViewById(R.id.sDetsPickupLine1)).setText(delivery.getWaypointAddresses().get(0).getLine1());
        ((TextView) findViewById(R.id.sDetsPickupLine1)).setTypeface(fontLoader.getRobotoLight());
        // A missing or invalid second line hides its view; a valid one is shown, filled and
        // styled.
        String pickupLine2 = delivery.getWaypointAddresses().get(0).getLine2();

        if (!Util.isStringValid(pickupLine2)) {
            findViewById(R.id.sDetsPickupLine2).setVisibility(View.GONE);
        } else {
            findViewById(R.id.sDetsPickupLine2).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.sDetsPickupLine2)).setText(pickupLine2);
            ((TextView) findViewById(R.id.sDetsPickupLine2)).setTypeface(fontLoader.getRobotoLight());
        }

        // With a valid region the line reads "C, R Z" for city C, region R and zip Z; without one
        // it falls back to "C Z". A null city or zip prints as the text null.
        String pickupLine3 = Util.isStringValid(delivery.getWaypointAddresses().get(0).getRegion()) ?
                delivery.getWaypointAddresses().get(0).getCity() + ", " + delivery.getWaypointAddresses().get(0).getRegion()+" "+delivery.getWaypointAddresses().get(0).getZip() :
                delivery.getWaypointAddresses().get(0).getCity()+" "+delivery.getWaypointAddresses().get(0).getZip() ;

        ((TextView) findViewById(R.id.sDetsPickupLine3)).setText(pickupLine3);
        ((TextView) findViewById(R.id.sDetsPickupLine3)).setTypeface(fontLoader.getRobotoLight());

        // The drop-off name view follows the same valid-name rule as the customer label above.
        if(Util.isStringValid(delivery.getDestinationAddress().getName())) {
            findViewById(R.id.sDetsDropoffName).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.sDetsDropoffName).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.sDetsDropoffName)).setText(delivery.getDestinationAddress().getName());
        ((TextView) findViewById(R.id.sDetsDropoffName)).setTypeface(fontLoader.getRobotoLight());

        ((TextView) findViewById(R.id.sDetsDropoffLine1)).setText(delivery.getDestinationAddress().getLine1());
        ((TextView) findViewById(R.id.sDetsDropoffLine1)).setTypeface(fontLoader.getRobotoLight());
        String dropoffLine2 = delivery.getDestinationAddress().getLine2();

        if (!Util.isStringValid(dropoffLine2)) {
            findViewById(R.id.sDetsDropoffLine2).setVisibility(View.GONE);
        } else {
            findViewById(R.id.sDetsDropoffLine2).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.sDetsDropoffLine2)).setText(dropoffLine2);
            ((TextView) findViewById(R.id.sDetsDropoffLine2)).setTypeface(fontLoader.getRobotoLight());
        }

        // Same city, region and zip rule as the pickup line, applied to the destination address.
        String dropoffLine3 = Util.isStringValid(delivery.getDestinationAddress().getRegion()) ?
                delivery.getDestinationAddress().getCity() + ", " + delivery.getDestinationAddress().getRegion()+" "+delivery.getDestinationAddress().getZip() :
                delivery.getDestinationAddress().getCity()+" "+delivery.getDestinationAddress().getZip() ;


        ((TextView) findViewById(R.id.sDetsDropoffLine3)).setText(dropoffLine3);
        ((TextView) findViewById(R.id.sDetsDropoffLine3)).setTypeface(fontLoader.getRobotoLight());

        // Photos, signature and the delivered and not-delivered buttons are bound after the
        // address fields, still inside setUi.
        setViewPager();
        setSignature();
        detailsUi();

        // The window row needs both ends. If either is null, the whole layout is hidden.
        if(delivery.getWindowStart() != null && delivery.getWindowEnd() != null){
            // Each end shows a day from Util.getFormattedDay and a 24-hour time with the zone's
            // short name in US locale, for example "09:30" followed by that zone name.
            findViewById(R.id.sDetsWindowLayout).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.sDetsWindowLbl)).setTypeface(fontLoader.getRobotoRegular());
            ((TextView) findViewById(R.id.sDetsWindowToLbl)).setTypeface(fontLoader.getRobotoRegular());

            ((TextView) findViewById(R.id.sDetsWindowFirstDay)).setText(Util.getFormattedDay(getActivity(),delivery.getWindowStart().getTime()));
            ((TextView) findViewById(R.id.sDetsWindowFirstDay)).setTypeface(fontLoader.getRobotoLight());
            ((TextView) findViewById(R.id.sDetsWindowFirstTime)).setText(new SimpleDateFormat("HH:mm z", Locale.US).format(delivery.getWindowStart()));
            ((TextView) findViewById(R.id.sDetsWindowFirstTime)).setTypeface(fontLoader.getRobotoLight());

            ((TextView) findViewById(R.id.sDetsWindowSecondDay)).setText(Util.getFormattedDay(getActivity(),delivery.getWindowEnd().getTime()));
            ((TextView) findViewById(R.id.sDetsWindowSecondDay)).setTypeface(fontLoader.getRobotoLight());
            ((TextView) findViewById(R.id.sDetsWindowSecondTime)).setText(new SimpleDateFormat("HH:mm z", Locale.US).format(delivery.getWindowEnd()));
            ((TextView) findViewById(R.id.sDetsWindowSecondTime)).setTypeface(fontLoader.getRobotoLight());
        }else{
            findViewById(R.id.sDetsWindowLayout).setVisibility(View.GONE);
        }

        // A no-meal delivery hides the meal label and value, overriding the text set earlier.
        if(delivery.getMeal().isNoMeal()){
            findViewById(R.id.sDetsMealsLbl).setVisibility(View.GONE);
            findViewById(R.id.sDetsMealsValue).setVisibility(View.GONE);
        }
    }

    /**
     * Binds the scroll view's own delivered and not-delivered buttons; both forward the cached
     * delivery to MainActivity.
     */
    public void detailsUi() {

        findViewById(R.id.sDetsDeliveredBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().markDelivered(delivery);
            }
        });

        findViewById(R.id.sDetsNotDeliveredBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().notDelivered(delivery);
            }
        });
    }

    /**
     * Builds the single stop row at the top of the screen from detailed_driver_item, caching its
     * views in a ViewHolder and binding them through fillRegularValues.
     */
    public void createInfoCell(Delivery delivery) {
        ViewGroup parent = (ViewGroup) findViewById(R.id.sDetsInfoCell);

        LayoutInflater inflater = (LayoutInflater) getMainActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with the parent for layout params but not attached, because it is added only
        // after the old children are removed.
        View rowView = inflater.inflate(R.layout.detailed_driver_item, parent, false);
        ViewHolder holder = setNewRegViewHolder(rowView, FontLoader.getInstance(getMainActivity()));
        rowView.setTag(holder);

        // Flattens the route's nested delivery lists in order, so the index is the stop's position
        // across the whole route. Example: lists [[a, b], [c]] give [a, b, c], so c has index 2
        // and the stop strings receive 3 and 3.
        List<Delivery> deliveries = new ArrayList<>();

        for(List<Delivery> list : getMainActivity().getCurrentRoute().getDeliveries()){
            deliveries.addAll(list);
        }
        // indexOf relies on Delivery equality. A delivery not found gives -1, which reaches the
        // strings as 0.
        fillRegularValues(holder, delivery, deliveries.indexOf(delivery), getMainActivity(), deliveries);

        // onStart runs again when the screen comes back (after a photo), so the row is replaced
        parent.removeAllViews();
        parent.addView(rowView);
    }

    /**
     * Shows the proof-of-delivery photo pager when there are photo URLs, or the no-photos text
     * when the list is empty.
     */
    public void setViewPager(){
        if(delivery.getPodUrls().size()==0){
            findViewById(R.id.sDetsPhotosLayout).setVisibility(View.GONE);
            findViewById(R.id.sDetsNoPhotos).setVisibility(View.VISIBLE);
        }
        else {
            // The adapter receives the delivery's URL list, and its count drives the arrow
            // visibility below.
            final ImagePagerAdapter imageAdapter = new ImagePagerAdapter(getApp(), getMainActivity(), delivery.getPodUrls());
            final ViewPager pager = (ViewPager) findViewById(R.id.sDetsPhotoPager);
            pager.setAdapter(imageAdapter);
            findViewById(R.id.sDetsPhotosLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.sDetsNoPhotos).setVisibility(View.GONE);

            // With one photo both arrows stay invisible, and no page listener or arrow handlers
            // are set.
            if(imageAdapter.getCount() == 1){
                findViewById(R.id.sDetsPhotosRight).setVisibility(View.INVISIBLE);
                findViewById(R.id.sDetsPhotosLeft).setVisibility(View.INVISIBLE);
            } else {

                // Paging starts on the first item, so only the right arrow shows at first.
                findViewById(R.id.sDetsPhotosRight).setVisibility(View.VISIBLE);
                findViewById(R.id.sDetsPhotosLeft).setVisibility(View.INVISIBLE);

                pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

                    @Override
                    public void onPageSelected(int position){
                        // Reads the pager's current item rather than the position argument. With 3
                        // photos, item 0 shows only the right arrow, item 1 shows both, and item 2
                        // shows only the left. With 2 photos, item 1 equals count minus one and
                        // shows only the left.
                        if(pager.getCurrentItem() == 0){
                            findViewById(R.id.sDetsPhotosLeft).setVisibility(View.INVISIBLE);
                            findViewById(R.id.sDetsPhotosRight).setVisibility(View.VISIBLE);
                        }else if(pager.getCurrentItem() == imageAdapter.getCount()-1){
                            findViewById(R.id.sDetsPhotosRight).setVisibility(View.INVISIBLE);
                            findViewById(R.id.sDetsPhotosLeft).setVisibility(View.VISIBLE);
                        }else{
                            findViewById(R.id.sDetsPhotosRight).setVisibility(View.VISIBLE);
                            findViewById(R.id.sDetsPhotosLeft).setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state){

                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){

                    }


                });

                findViewById(R.id.sDetsPhotosLeft).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v){
                        // Bounds-checked, so a tap on the first page does nothing.
                        if(pager.getCurrentItem() - 1 >= 0) {
                            pager.setCurrentItem(pager.getCurrentItem() -1);
                        }
                    }
                });
                findViewById(R.id.sDetsPhotosRight).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v){
                        // The count is read at tap time, and a tap on the last page does nothing.
                        int count = imageAdapter.getCount();
                        if(pager.getCurrentItem() + 1 < count) {
                            pager.setCurrentItem(pager.getCurrentItem() + 1);
                        }
                    }
                });
            }

        }

    }

    /**
     * Shows the stored signature image when the delivery has a valid signature URL, otherwise the
     * no-signature text.
     */
    public void setSignature(){

        if(!Util.isStringValid(delivery.getSignatureUrl())) {
            findViewById(R.id.sDetsNoSignatures).setVisibility(View.VISIBLE);
            findViewById(R.id.sDetsSigLayout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.sDetsNoSignatures).setVisibility(View.GONE);
            findViewById(R.id.sDetsSigLayout).setVisibility(View.VISIBLE);

            // Drops the last character of the base URL before appending the signature path. A base
            // ending in "/" and a path starting with "/" therefore join with a single slash.
            final String imageUrl = getApp().getBaseUrl().substring(0, getApp().getBaseUrl().length()-1)+
                    delivery.getSignatureUrl();
            // Logs the full URL through Util.longLog.
            Util.longLog("Signature Url", imageUrl);
            final ImageView iv = (ImageView) findViewById(R.id.sDetsSigImage);
            final ProgressBar pb = (ProgressBar) findViewById(R.id.sDetsSigProgress);
            // Volley's ImageLoader can call onResponse right away with a null bitmap and again
            // once the image is loaded. A null bitmap returns early, so the progress bar keeps
            // showing until a real bitmap arrives.
            getApp().getImageLoader().get(imageUrl, new ImageLoader.ImageListener() {

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // The progress bar is optional here; only a found image view with a bitmap is
                    // updated.
                    if(iv == null || response.getBitmap() == null)
                        return;
                    if(pb != null){
                        pb.setVisibility(ProgressBar.GONE);
                    }
                    iv.setImageBitmap(response.getBitmap());
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

            // Tapping the signature opens EnlargePhotoActivity with the same URL under the
            // "imageUrl" extra.
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view){
                    Intent intent = new Intent(getActivity(), EnlargePhotoActivity.class);
                    intent.putExtra("imageUrl", imageUrl);
                    startActivity(intent);
                }
            });
        }

    }

    /**
     * Signature capture goes straight to MainActivity, while photo capture waits for the camera
     * permission check.
     */
    public void setOnClickListeners(){
        findViewById(R.id.sDetsTakeSigBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                getMainActivity().acquireSignatureBtn();
            }
        });

        findViewById(R.id.sDetsTakePicBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                checkCameraPermission();
            }
        });
    }


    /**
     * Refreshed deliveries send control back to MainActivity to choose the fragment, passing false
     * as in onCreateView.
     */
    @Override
    public void deliveriesReady() {
        getMainActivity().goToCurrentFragment(false);
    }

    @Override
    public void backBtn() {
        // The current delivery is cleared first, so if this fragment is created again,
        // onCreateView finds none and hands over instead of binding an old stop.
        getMainActivity().setCurrentDelivery(null);
        getMainActivity().goToCurrentFragment(true);
    }

    /**
     * Binds one stop row: special items, phone link, stop number and title, address link, customer
     * and meal fields, instructions, note and stop-switch taps, status-driven buttons, and notes.
     * itemPosition is zero-based, and list is the flattened route that supplies the total.
     */
    private void fillRegularValues(final ViewHolder holder, final Delivery delivery,
                                   int itemPosition, final Context context, final List<Delivery> list) {

        // The multi-stop section is always hidden on this screen.
        holder.multiLayout.setVisibility(View.GONE);

        // Set Special Item View
        if(delivery.getSpecialItems().size()==0){
            holder.specialLayout.setVisibility(View.GONE);
        }else{
            holder.specialLayout.setVisibility(View.VISIBLE);
            // Each item becomes "number - name" on its own line, and trim drops the final newline.
            // Example: items (2, Bread) and (1, Milk) give the two lines "2 - Bread" and "1 -
            // Milk".
            StringBuilder sb = new StringBuilder();
            for (SpecialItem item: delivery.getSpecialItems()) {
                sb.append(item.getNumber()).append(" - ").append(item.getName()).append("\n");
            }
            holder.specialValue.setText(sb.toString().trim());
        }

        holder.btnLayout.setVisibility(View.VISIBLE);

        // Setup Phone Call
        if (Util.isStringValid(delivery.getDestinationAddress().getPhone())) {
            // Same fixed-number rule as setUi: that number shows N/A and gets no tap handler.
            if (delivery.getDestinationAddress().getPhone().equals("+14045556366")) {
                holder.phoneValue.setText("N/A");
            } else {
                Spanned phoneNum = Html.fromHtml("<u>"+ PhoneNumberUtils.formatNumber(
                        delivery.getDestinationAddress().getPhone(),
                        Locale.getDefault().getCountry()
                )+"</u>");
                holder.phoneValue.setText(phoneNum);
                holder.phoneValue.setTextColor(Color.parseColor("#3366BB"));
                // Tapping here asks for the call permission, and only a granted permission places
                // the call.
                holder.phoneValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        checkCallPermission();
                    }
                });
            }
        }

        // Example: the third stop of five passes 3 and 5 to both strings. This title replaces the
        // one onStart set.
        holder.customerLbl.setText(getString(R.string.stopValue, itemPosition + 1, list.size()));
        getMainActivity().changeTitle(getString(R.string.stopTitleValue, itemPosition + 1, list.size()));

        //Setup Address Detail
        Spanned driverAddressString = Html.fromHtml("<u>"+ DeliveryMapUtil.formatAddress(delivery.getDestinationAddress()).replace("\n","<br/>") +"</u>");
        // The address is the formatted destination with line breaks turned into <br/> and
        // underlined. Tapping it asks MainActivity for directions.
        holder.addressLine.setText(driverAddressString);
        holder.addressLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) context).getDirections(delivery);
            }
        });

        // A valid name shows the label and value and fills the address name. An invalid one hides
        // only the value and leaves the address name's layout text.
        if (Util.isStringValid(delivery.getDestinationAddress().getName())) {
            holder.customerLbl.setVisibility(View.VISIBLE);
            holder.customerValue.setVisibility(View.VISIBLE);
            holder.customerValue.setText(delivery.getDestinationAddress().getName());
            holder.addressName.setText(delivery.getDestinationAddress().getName());
        } else {
            holder.customerValue.setVisibility(View.GONE);
        }
        // Meal Type
        if(delivery.getMeal().isNoMeal()){
            // No-meal deliveries hide the meal row. Otherwise the row shows meal number,
            // temperature string and type string, unlike setUi, which uses the colour label.
            holder.mealTypeLayout.setVisibility(View.GONE);
        } else {
            holder.mealTypeLayout.setVisibility(View.VISIBLE);
            String mealStr = delivery.getMeal().getMealNum()+" - "+
                    delivery.getMeal().getTempString(getActivity())+" "+
                    delivery.getMeal().getTypeString(context);
            holder.mealTypeValue.setText(mealStr);
        }
        // Driver Instructions
        if(delivery.getMeal().getDeliveryInstructions() != null && !delivery.getMeal().getDeliveryInstructions().trim().isEmpty()) {
            // Only non-blank instructions are written, as in setUi.
            holder.driverInstructionsVal.setText(delivery.getMeal().getDeliveryInstructions());
        }

        //Note Btn
        holder.noteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)context).addNoteDialog(delivery);
            }
        });

        //Switch Stops
        holder.customerLbl.setOnClickListener(new View.OnClickListener() {
            // Tapping the stop label opens MainActivity's change-stop dialog for this delivery and
            // the current route.
            @Override
            public void onClick(View v) {
                ((MainActivity)context).changeStopDialog(delivery, getMainActivity().getCurrentRoute());

            }
        });

        // The status decides the row's state, and a null status throws as any switch on a null
        // String does. Both finished states hide the action buttons, show the cover and clear the
        // three click handlers. Any other status shows the buttons and wires them.
        switch(delivery.getStatus()){
            case "DELIVERED":
                holder.btnLayout.setVisibility(View.GONE);
                holder.cover.setVisibility(View.VISIBLE);
                holder.deliveredLayout.setVisibility(View.VISIBLE);
                holder.notDeliveredText.setVisibility(View.GONE);
                holder.deliveredText.setVisibility(View.VISIBLE);
                holder.deliveredFace.setVisibility(View.VISIBLE);
                holder.undoBtn.setVisibility(View.GONE);
                // The rating maps to a face: 0 shows the none face, 1 a frown, 3 neutral and 5 a
                // smile. Any other value hides the none face and leaves the delivered face
                // invisible but still taking space.
                switch(delivery.getRating()){
                    case 0:
                        holder.deliveredFace.setVisibility(View.GONE);
                        holder.noneFace.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        holder.deliveredFace.setImageResource(R.drawable.face_frown);
                        holder.deliveredFace.setVisibility(View.VISIBLE);
                        holder.noneFace.setVisibility(View.GONE);
                        break;
                    case 3:
                        holder.deliveredFace.setImageResource(R.drawable.face_neutral);
                        holder.deliveredFace.setVisibility(View.VISIBLE);
                        holder.noneFace.setVisibility(View.GONE);
                        break;
                    case 5:
                        holder.deliveredFace.setImageResource(R.drawable.face_smile);
                        holder.deliveredFace.setVisibility(View.VISIBLE);
                        holder.noneFace.setVisibility(View.GONE);
                        break;
                    default:
                        holder.noneFace.setVisibility(View.GONE);
                        holder.deliveredFace.setVisibility(View.INVISIBLE);
                        break;
                }
                // Clearing the handlers stops a finished stop from being marked again through the
                // row.
                holder.viewDets.setOnClickListener(null);
                holder.deliveredBtn.setOnClickListener(null);
                holder.notDeliveredBtn.setOnClickListener(null);
                break;
            case "CANCELLED":
                holder.btnLayout.setVisibility(View.GONE);
                holder.cover.setVisibility(View.VISIBLE);
                holder.deliveredLayout.setVisibility(View.VISIBLE);
                holder.notDeliveredText.setVisibility(View.VISIBLE);
                holder.deliveredText.setVisibility(View.GONE);
                holder.deliveredFace.setVisibility(View.INVISIBLE);
                // Only a cancelled stop offers undo, which passes the delivery to
                // MainActivity.undoNotDelivered.
                holder.undoBtn.setVisibility(View.VISIBLE);
                holder.undoBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity)context).undoNotDelivered(delivery);
                    }
                });
                holder.viewDets.setOnClickListener(null);
                holder.deliveredBtn.setOnClickListener(null);
                holder.notDeliveredBtn.setOnClickListener(null);
                break;
            // For open stops, viewDets is wired to make this delivery current and navigate, and
            // the two buttons mark it delivered or not delivered.
            default:
                holder.deliveredBtn.setVisibility(View.VISIBLE);
                holder.notDeliveredBtn.setVisibility(View.VISIBLE);
                holder.cover.setVisibility(View.GONE);
                holder.deliveredLayout.setVisibility(View.GONE);
                holder.viewDets.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity)context).setCurrentDelivery(delivery);
                        ((MainActivity) context).goToCurrentFragment(true);
                    }
                });
                holder.deliveredBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity)context).markDelivered(delivery);
                    }
                });
                holder.notDeliveredBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity)context).notDelivered(delivery);
                    }
                });
                break;
        }

        // The notes link shows only when notes exist. Tapping it opens a Dialog built by
        // DialogAdapter.viewNotesDialog, whose close handler dismisses it.
        if (delivery.getNotes().size() == 0) {
            holder.viewNotes.setVisibility(View.GONE);
        } else {
            holder.viewNotes.setVisibility(View.VISIBLE);
            holder.viewNotes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Dialog dialog = new Dialog(context);
                    DialogAdapter.viewNotesDialog(dialog, delivery.getNotes(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            });
        }

        // Hidden after the switch for every status, so on this screen the row never shows the
        // view-details link.
        holder.viewDets.setVisibility(View.GONE);
    }

    /**
     * Holds the row's child views, found once in setNewRegViewHolder, so fillRegularValues binds
     * fields without further lookups.
     */
    private static class ViewHolder {
        private TextView customerLbl;
        private TextView customerValue;
        private TextView phoneLbl;
        private TextView phoneValue;
        private TextView addressName;
        private TextView addressLine;
        private LinearLayout mealTypeLayout;
        private TextView mealTypeLabel;
        private TextViewWithImages mealTypeValue;
        private TextView driverInstructionsLbl;
        private TextView driverInstructionsVal;
        private LinearLayout btnLayout;
        private Button deliveredBtn;
        private Button notDeliveredBtn;
        private TextView viewDets;
        private ImageView cover;
        private LinearLayout deliveredLayout;
        private TextView deliveredText;
        private TextView notDeliveredText;
        private ImageView deliveredFace;
        private TextView noneFace;
        private Button undoBtn;
        private LinearLayout specialLayout;
        private TextView specialValue;
        private LinearLayout multiLayout;
        private TextView multiAddress;
        private Button noteBtn;
        private TextView viewNotes;
    }

    /**
     * Looks up every child view of the inflated row and sets the label and value typefaces. The
     * label and value ids must exist in the layout, because the typeface calls dereference those
     * views at once.
     */
    private ViewHolder setNewRegViewHolder(View v, FontLoader fontLoader){
        ViewHolder holder = new ViewHolder();
        holder.customerLbl = v.findViewById(R.id.driverDetCustomerLbl);
        holder.phoneLbl = v.findViewById(R.id.driverDetPhoneLbl);
        holder.customerValue = v.findViewById(R.id.driverDetCustomerValue);
        holder.phoneValue = v.findViewById(R.id.driverDetPhoneValue);
        holder.addressName = v.findViewById(R.id.driverDetDropoffName);
        holder.addressLine = v.findViewById(R.id.driverDetDropoffLine1);
        holder.mealTypeLayout = v.findViewById(R.id.driverDetMealLayout);
        holder.mealTypeLabel = v.findViewById(R.id.driverDetMealTypeLbl);
        holder.mealTypeValue = v.findViewById(R.id.driverDetMealTypeValue);
        holder.driverInstructionsLbl = v.findViewById(R.id.driverDetInstructionsLbl);
        holder.driverInstructionsVal = v.findViewById(R.id.driverDetInstructionsVal);
        holder.btnLayout = v.findViewById(R.id.driverDetBtnsLayout);
        holder.deliveredBtn = v.findViewById(R.id.driverDetDeliveredBtn);
        holder.notDeliveredBtn = v.findViewById(R.id.driverDetNotDeliveredBtn);
        holder.viewDets = v.findViewById(R.id.driverDetView);
        holder.cover = v.findViewById(R.id.driverDetCover);
        holder.deliveredLayout = v.findViewById(R.id.driverDetDeliveredDisplay);
        holder.deliveredText = v.findViewById(R.id.driverDetDeliveredText);
        holder.notDeliveredText = v.findViewById(R.id.driverDetNotDeliveredText);
        holder.deliveredFace = v.findViewById(R.id.driverDetDeliveredFace);
        holder.noneFace = v.findViewById(R.id.driverDetNoneFace);
        holder.undoBtn = v.findViewById(R.id.driverDetUndoDelivered);
        holder.specialLayout = v.findViewById(R.id.driverDetSpecialLayout);
        holder.specialValue = v.findViewById(R.id.driverDetSpecialValue);
        holder.multiLayout = v.findViewById(R.id.driverDetMultiStopLayout);
        holder.multiAddress = v.findViewById(R.id.driverDetMultiStopValue);
        holder.noteBtn = v.findViewById(R.id.driverDetNoteButton);
        holder.viewNotes = v.findViewById(R.id.driverDetNoteTxt);

        //set typefaces
        holder.customerLbl.setTypeface(fontLoader.getRobotoRegular());
        holder.phoneLbl.setTypeface(fontLoader.getRobotoRegular());
        holder.mealTypeLabel.setTypeface(fontLoader.getRobotoRegular());
        holder.driverInstructionsLbl.setTypeface(fontLoader.getRobotoRegular());
        holder.customerValue.setTypeface(fontLoader.getRobotoMediumItalic());
        holder.phoneValue.setTypeface(fontLoader.getRobotoRegular());
        holder.mealTypeValue.setTypeface(fontLoader.getRobotoRegular());
        holder.driverInstructionsVal.setTypeface(fontLoader.getRobotoLight());

        return holder;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Does nothing when deliveries change from the foreground. The screen keeps its current
     * binding until onStart runs again.
     */
    @Override
    public void deliveriesChangedFromForeground() {}

	/**
	 * Dials the destination phone directly with ACTION_CALL. The number is formatted and wrapped
	 * in <u>, and toString on the parsed HTML drops the markup again. A SecurityException, thrown
	 * when the call permission is absent, is caught and printed.
	 */
	private void callPhone() {
		try {

            String number = Html.fromHtml("<u>"+PhoneNumberUtils.formatNumber(delivery.getDestinationAddress().getPhone(), Locale.getDefault().getCountry())+"</u>").toString();
            Intent dial = new Intent(Intent.ACTION_CALL);
            dial.setData(Uri.parse("tel:" + number));
            getMainActivity().startActivity(dial);

		}
		catch (SecurityException e) {
			e.printStackTrace();
		}
	}

    /**
     * Dexter asks for the camera permission. Only a grant runs MainActivity.takeAPictureBtn, a
     * denial shows a long toast, and a rationale request continues the request without showing an
     * explanation.
     */
    public void checkCameraPermission() {
        Dexter.withActivity(getMainActivity())
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        getMainActivity().takeAPictureBtn();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Toast.makeText(getMainActivity(), "We need your permission in order to access your camera, please set permissions in your settings or try again", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest request, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Same flow for CALL_PHONE. A grant runs callPhone, which in this class is reached only from
     * here.
     */
    public void checkCallPermission() {
        Dexter.withActivity(getMainActivity())
                .withPermission(Manifest.permission.CALL_PHONE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        callPhone();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Toast.makeText(getMainActivity(), "We need your permission in order to access your phone, please set permissions in your settings or try again", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest request, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }


}
