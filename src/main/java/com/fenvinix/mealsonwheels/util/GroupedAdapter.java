/*
 * Shows a driver's route as a scrolling list of stop cards, built from one flat list made by
 * joining the route's delivery lists in order. Each position is either a regular card or, for the
 * earliest member of a grouping id, a grouped card that adds combined names, address, order, meal
 * and pack counts and per-temperature meal tables above that member's own regular card. View
 * holders are cached in each row's tag, so every fill step must reset all visibility, text, alpha
 * and listeners, because a recycled row still carries the last stop it showed. Taps go to
 * MainActivity methods, and most of them are blocked with a toast while the current user's task is
 * not the prep for that delivery's time of day.
 */
package com.fenvinix.mealsonwheels.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvinix.mealsonwheels.R;
import com.fenvinix.mealsonwheels.model.Delivery;
import com.fenvinix.mealsonwheels.model.Meal;
import com.fenvinix.mealsonwheels.model.Route;
import com.fenvinix.mealsonwheels.model.SpecialItem;
import com.fenvinix.mealsonwheels.model.User;
import com.fenvinix.mealsonwheels.view.TextViewWithImages;
import com.fenvinix.mealsonwheels.viewcontroller.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * Adapter whose positions, stop numbers and counts all come from the flat deliveries list built in
 * the constructor, while the special-item table reads the route directly.
 */
public class GroupedAdapter extends BaseAdapter {
    public static final String TAG = "DriverAdapter";
    public static final int TYPE_REGULAR = 0;
    public static final int TYPE_GROUPED = 1;

    /**
     * Flat, route-ordered copy of every delivery; a position here is the stop number minus one.
     */
    private List<Delivery> deliveries;
    private Route route;
    private MainActivity context;

    /**
     * Joins the route's delivery lists end to end, so lists [a,b] and [c] give positions 0,1,2 and
     * stop labels 1 to 3 of 3.
     */
    public GroupedAdapter(MainActivity context, Route route){
        this.context = context;
        this.route = route;
        this.deliveries = new ArrayList<>();

        for (List<Delivery> deliveryList : route.getDeliveries()){
            deliveries.addAll(deliveryList);
        }
    }

    @Override
    public int getCount(){
        return this.deliveries.size();
    }

    /**
     * Two layouts can be recycled, and the type values 0 and 1 must stay below this count for
     * ListView's recycler.
     */
    @Override
    public int getViewTypeCount(){
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Delivery delivery = this.deliveries.get(position);
        if (delivery.getGroupingId() != null){
            boolean isFirstInGroup = true;
            for (Delivery groupDelivery : deliveries){
                if (groupDelivery.getGroupingId() != null
                        && groupDelivery.getGroupingId().equals(delivery.getGroupingId())
                        && groupDelivery.getOrderingNumber() < delivery.getOrderingNumber()){
                    isFirstInGroup = false;
                }
            }
            if (isFirstInGroup){
                return TYPE_GROUPED;
            }
        }
        return TYPE_REGULAR;
    }

    /**
     * Linear search by server id that returns the index in the flat list, or -1 when the id is
     * absent; callers add one to turn it into a stop number.
     */
    public int getDeliveryPosition(int serverId){
        for (int i = 0; i < this.deliveries.size(); i++){
            if (this.deliveries.get(i).getServerId() == serverId){
                return i;
            }
        }
        return -1;
    }

    @Override
    public Object getItem(int position) {
        return deliveries.get(position);
    }

    /**
     * The id is just the position, so ids change whenever the list order changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        View view;
        if (type == TYPE_REGULAR){
            Delivery delivery = this.deliveries.get(position);
            view = getRegularView(delivery, convertView, parent, position);
        } else {
            // Collects every member of the group in adapter order, so element 0 of the grouping
            // list is the member that appears earliest in the list.
            String groupingId = this.deliveries.get(position).getGroupingId();
            List<Delivery> grouping = new ArrayList<>();
            for (Delivery delivery : deliveries){
                if (delivery.getGroupingId() != null && delivery.getGroupingId().equals(groupingId)){
                    grouping.add(delivery);
                }
            }
            view = getGroupedView(grouping, convertView, parent, position);
        }

        return view;
    }

    /**
     * Inflates the regular card only when there is no row to recycle; otherwise it reuses the
     * holder stored in the tag and refills it.
     */
    private View getRegularView(final Delivery delivery, View convertView, ViewGroup parent, int position){
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.detailed_driver_item, parent, false);

            holder = setNewRegViewHolder(convertView, FontLoader.getInstance(this.context));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        fillRegularValues(holder, delivery, position);
        return convertView;
    }

    /**
     * Fills one stop card in two modes: suspended stops show only a compact block, and other stops
     * show the full card. Every branch sets visibility and listeners explicitly so that a recycled
     * row does not show the previous stop's state.
     */
    private void fillRegularValues(ViewHolder holder, final Delivery delivery, final int position){

        // A suspended stop hides the main block, so none of the main block's fields below are
        // refreshed for it.
        if (delivery.isSuspended()){
            holder.susLayout.setVisibility(View.VISIBLE);
            holder.mainLayout.setVisibility(View.GONE);

            // This plain stop text is replaced a few lines later by the underlined, clickable
            // version.
            holder.susStop.setText(this.context.getString(R.string.stopValue, position + 1, this.deliveries.size()));

            // The name row is shown only when the address has a valid name; the stop label's
            // visibility is set only in this branch.
            if (Util.isStringValid(delivery.getDestinationAddress().getName())){
                holder.susStop.setVisibility(View.VISIBLE);
                holder.susName.setVisibility(View.VISIBLE);
                holder.susName.setText(delivery.getDestinationAddress().getName());
            } else {
                holder.susName.setVisibility(View.GONE);
            }

            holder.susStop.setTextColor(Color.parseColor("#3366BB"));
            holder.susStop.setText(Html.fromHtml("<u>" + this.context.getString(R.string.stopValue, position + 1, this.deliveries.size()) + "</u>"));
            User user = this.context.getApp().getCurrentUser();
            // Preview is true when the delivery's time of day does not match the prep the user's
            // task covers: a morning delivery checks morning prep, and any other delivery checks
            // afternoon prep. Actions guarded by it show the prep warning instead of running.
            final boolean preview = delivery.isMorning() ? !user.getTask().isMorningPrep() : !user.getTask().isAfternoonPrep();

            holder.susStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!preview){
                        context.changeStopDialog(delivery, route);
                    } else {
                        Toast.makeText(context, R.string.prepWarning, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Grouped members in the suspended state still show their shared first address line.
            if (delivery.getGroupingId() != null){
                holder.susMulti.setVisibility(View.VISIBLE);
                holder.susMultiTxt.setText(delivery.getDestinationAddress().getLine1());
            } else {
                holder.susMulti.setVisibility(View.GONE);
            }
        } else {
            holder.susLayout.setVisibility(View.GONE);
            holder.mainLayout.setVisibility(View.VISIBLE);

            // Membership in a grouping is marked only by a non-null grouping id; the value itself
            // is not checked here.
            boolean multi = delivery.getGroupingId() != null;

            User user = this.context.getApp().getCurrentUser();
            final boolean preview = delivery.isMorning() ? !user.getTask().isMorningPrep() : !user.getTask().isAfternoonPrep();

            if (multi){
                holder.multiLayout.setVisibility(View.VISIBLE);
                holder.multiAddress.setText(delivery.getDestinationAddress().getLine1());
            } else {
                holder.multiLayout.setVisibility(View.GONE);
            }

            // Builds one line per special item, with "count - " in front only when the count is
            // positive, so items (2, Bread) and (0, Soup) give "2 - Bread" and "Soup". The last
            // newline is trimmed away.
            if (delivery.getSpecialItems().size() == 0){
                holder.specialLayout.setVisibility(View.GONE);
            } else {
                holder.specialLayout.setVisibility(View.VISIBLE);

                StringBuilder general = new StringBuilder();

                for (SpecialItem item : delivery.getSpecialItems()){

                    if (item.getNumber() > 0){
                        general.append(item.getNumber());
                        general.append(" - ");
                    }

                    general.append(item.getName());
                    general.append("\n");
                }

                holder.specialValue.setText(general.toString().trim());
            }

            // The button bar is shown again here because the DELIVERED and CANCELLED cases below
            // hide it, and a recycled row may arrive with it hidden.
            holder.btnLayout.setVisibility(View.VISIBLE);

            // The phone link is only set when a real number exists; a recycled view first drops
            // the number and call action of the stop it showed before.
            holder.phoneValue.setText("");
            holder.phoneValue.setOnClickListener(null);
            if (Util.isStringValid(delivery.getDestinationAddress().getPhone())){
                // A placeholder phone number means no real number is on file
                if (delivery.getDestinationAddress().getPhone().equals("+15555550100")){
                    holder.phoneValue.setText("N/A");
                } else {
                    holder.phoneValue.setText(Html.fromHtml("<u>" + PhoneNumberUtils.formatNumber(delivery.getDestinationAddress().getPhone(), Locale.getDefault().getCountry()) + "</u>"));
                    holder.phoneValue.setTextColor(Color.parseColor("#3366BB"));
                    // The number passed to the call permission check is read back from the
                    // displayed text. That text is formatted for the device locale's country, not
                    // the raw stored value.
                    final String phoneNumber = holder.phoneValue.getText().toString();
                    holder.phoneValue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            context.checkCallPermission(phoneNumber);
                        }
                    });
                }
            }

            // Plain stop text, replaced further down by the underlined label that opens the
            // change-stop dialog.
            holder.customerLbl.setText(this.context.getString(R.string.stopValue, position + 1, this.deliveries.size()));

            // The formatted address is turned into HTML line breaks and underlined, and tapping it
            // asks the activity for directions to this delivery; this tap is not blocked in
            // preview.
            holder.addressLine.setText(Html.fromHtml("<u>" + DeliveryMapUtil.formatAddress(delivery.getDestinationAddress()).replace("\n", "<br/>") + "</u>"));
            holder.addressLine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.getDirections(delivery);
                }
            });

            // When there is no name, the address name is cleared to an empty string so that a
            // recycled row does not show the previous customer.
            if (Util.isStringValid(delivery.getDestinationAddress().getName())){
                holder.customerLbl.setVisibility(View.VISIBLE);
                holder.customerValue.setVisibility(View.VISIBLE);
                holder.customerValue.setText(delivery.getDestinationAddress().getName());
                holder.addressName.setText(delivery.getDestinationAddress().getName());
            } else {
                holder.customerValue.setVisibility(View.GONE);
                holder.addressName.setText("");
            }

            // Meal text reads as count, then temperature string, then type string, taken from the
            // Meal's own formatters; no-meal deliveries hide the row.
            if (delivery.getMeal().isNoMeal()){
                holder.mealTypeLayout.setVisibility(View.GONE);
            } else {
                holder.mealTypeLayout.setVisibility(View.VISIBLE);
                holder.mealTypeValue.setText(delivery.getMeal().getMealNum() + " - " + delivery.getMeal().getTempString(this.context) + " " + delivery.getMeal().getTypeString(this.context));
            }

            // Instructions that are only whitespace count as missing and show the fixed text
            // "None".
            if (delivery.getMeal().getDeliveryInstructions() != null && !delivery.getMeal().getDeliveryInstructions().trim().isEmpty()) {
                holder.driverInstructionsVal.setText(delivery.getMeal().getDeliveryInstructions());
            } else {
                holder.driverInstructionsVal.setText("None");
            }

            holder.noteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!preview){
                        context.addNoteDialog(delivery);
                    } else {
                        Toast.makeText(context, R.string.prepWarning, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            holder.customerLbl.setTextColor(Color.parseColor("#3366BB"));
            holder.customerLbl.setText(Html.fromHtml("<u>" + context.getString(R.string.stopValue, position + 1, deliveries.size()) + "</u>"));
            holder.customerLbl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!preview){
                        context.changeStopDialog(delivery, route);
                    } else {
                        Toast.makeText(context, R.string.prepWarning, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Undo starts hidden on every fill, so only the CANCELLED case below makes it visible.
            holder.undoBtn.setVisibility(View.GONE);

            // The status string picks the card state: DELIVERED and CANCELLED show a greyed card
            // with no action buttons, and any other status shows the live buttons.
            switch (delivery.getStatus())
            {
                case "DELIVERED":
                    holder.btnLayout.setVisibility(View.GONE);
                    markCellGrey(holder);
                    holder.deliveredLayout.setVisibility(View.VISIBLE);
                    holder.notDeliveredText.setVisibility(View.GONE);
                    holder.deliveredText.setVisibility(View.VISIBLE);
                    holder.deliveredFace.setVisibility(View.VISIBLE);
                    // Only the ratings 5, 3 and 1 map to face images and 0 shows the no-face
                    // marker. Any other value leaves the face INVISIBLE, which keeps its space in
                    // the layout.
                    switch (delivery.getRating())
                    {
                        case 5:
                            holder.deliveredFace.setImageResource(R.drawable.face_smile);
                            holder.deliveredFace.setVisibility(View.VISIBLE);
                            holder.noneFace.setVisibility(View.GONE);
                            break;
                        case 3:
                            holder.deliveredFace.setImageResource(R.drawable.face_neutral);
                            holder.deliveredFace.setVisibility(View.VISIBLE);
                            holder.noneFace.setVisibility(View.GONE);
                            break;
                        case 1:
                            holder.deliveredFace.setImageResource(R.drawable.face_frown);
                            holder.deliveredFace.setVisibility(View.VISIBLE);
                            holder.noneFace.setVisibility(View.GONE);
                            break;
                        case 0:
                            holder.deliveredFace.setVisibility(View.GONE);
                            holder.noneFace.setVisibility(View.VISIBLE);
                            break;
                        default:
                            holder.noneFace.setVisibility(View.GONE);
                            holder.deliveredFace.setVisibility(View.INVISIBLE);
                            break;
                    }
                    // Listeners are removed because a recycled row may still hold the action
                    // listeners of a pending stop, even though the button bar is hidden.
                    holder.viewDets.setOnClickListener(null);
                    holder.deliveredBtn.setOnClickListener(null);
                    holder.notDeliveredBtn.setOnClickListener(null);
                    break;
                case "CANCELLED":
                    holder.btnLayout.setVisibility(View.GONE);
                    markCellGrey(holder);
                    holder.deliveredLayout.setVisibility(View.VISIBLE);
                    holder.notDeliveredText.setVisibility(View.VISIBLE);
                    holder.deliveredText.setVisibility(View.GONE);
                    holder.deliveredFace.setVisibility(View.GONE);
                    holder.noneFace.setVisibility(View.GONE);
                    // Undo is offered only for cancelled stops, and it still respects the preview
                    // guard.
                    holder.undoBtn.setVisibility(View.VISIBLE);
                    holder.undoBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!preview){
                                context.undoNotDelivered(delivery);
                            } else {
                                Toast.makeText(context, R.string.prepWarning, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    holder.viewDets.setOnClickListener(null);
                    holder.deliveredBtn.setOnClickListener(null);
                    holder.notDeliveredBtn.setOnClickListener(null);
                    break;
                default:
                    holder.deliveredBtn.setVisibility(View.VISIBLE);
                    holder.notDeliveredBtn.setVisibility(View.VISIBLE);
                    // A pending stop needs full alpha again, since this row may have been greyed
                    // while it showed a finished stop.
                    markCellNotGrey(holder);
                    holder.deliveredLayout.setVisibility(View.GONE);
                    holder.viewDets.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!preview){
                                context.setCurrentDelivery(delivery);
                                context.goToCurrentFragment(true);
                            } else {
                                Toast.makeText(context, R.string.prepWarning, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    holder.deliveredBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!preview){
                                context.markDelivered(delivery);
                            } else {
                                Toast.makeText(context, R.string.prepWarning, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    holder.notDeliveredBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!preview){
                                context.notDelivered(delivery);
                            } else {
                                Toast.makeText(context, R.string.prepWarning, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    break;
            }

            // With no notes the link is hidden, and its earlier listener cannot be tapped while it
            // stays hidden.
            if (delivery.getNotes().size() == 0){
                holder.viewNotes.setVisibility(View.GONE);
            } else {
                holder.viewNotes.setVisibility(View.VISIBLE);
                holder.viewNotes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!preview){
                            // The dialog is built only on tap; the notes helper receives the empty
                            // dialog and a close listener that dismisses it, and the dialog the
                            // helper returns is the one shown.
                            final Dialog dialog = new Dialog(context);
                            Dialog other = DialogAdapter.viewNotesDialog(dialog, delivery.getNotes(), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });

                            other.show();
                        } else {
                            Toast.makeText(context, R.string.prepWarning, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Dims the six content areas to half opacity to mark a finished stop; markCellNotGrey must
     * restore the same six views for recycling to work.
     */
    public void markCellGrey(ViewHolder viewHolder){
        viewHolder.addressLayout.setAlpha(0.5f);
        viewHolder.stopLayout.setAlpha(0.5f);
        viewHolder.mealTypeLayout.setAlpha(0.5f);
        viewHolder.specialLayout.setAlpha(0.5f);
        viewHolder.driverInstructionsLbl.setAlpha(0.5f);
        viewHolder.driverInstructionsVal.setAlpha(0.5f);
    }

    /**
     * Restores full opacity on the same views that markCellGrey dims.
     */
    public void markCellNotGrey(ViewHolder viewHolder){
        viewHolder.addressLayout.setAlpha(1.0f);
        viewHolder.stopLayout.setAlpha(1.0f);
        viewHolder.mealTypeLayout.setAlpha(1.0f);
        viewHolder.specialLayout.setAlpha(1.0f);
        viewHolder.driverInstructionsLbl.setAlpha(1.0f);
        viewHolder.driverInstructionsVal.setAlpha(1.0f);
    }

    /**
     * Builds the combined card for the first member of a group. The grouped layout also contains
     * the regular card's view ids, so one row carries both holders and shows the group summary
     * together with the first member's own card.
     */
    private View getGroupedView(final List<Delivery> list, View convertView, ViewGroup parent, final int position){
        HolderSquared wholeHolder;
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.grouped_driver_item, parent, false);

            wholeHolder = new HolderSquared();
            GroupedViewHolder holder = new GroupedViewHolder();

            FontLoader fontLoader = FontLoader.getInstance(this.context);

            holder.customerLbl = convertView.findViewById(R.id.groupedDetCustomerLbl);
            holder.customerValue = convertView.findViewById(R.id.groupedDetCustomerValue);
            holder.addressLine = convertView.findViewById(R.id.groupedDetDropoffLine1);
            holder.ordersValue = convertView.findViewById(R.id.groupedDetOrdersValue);
            holder.mealsValue = convertView.findViewById(R.id.groupedDetMealsValue);
            holder.packsValue = convertView.findViewById(R.id.groupedDetPacksValue);
            holder.specialTable = convertView.findViewById(R.id.groupedDetSpecialDelTable);
            holder.hotTable = convertView.findViewById(R.id.groupedDetHotMealsTable);
            holder.chillTable = convertView.findViewById(R.id.groupedDetChillMealsTable);
            holder.frozenTable = convertView.findViewById(R.id.groupedDetFrozMealsTable);
            holder.specialLbl = convertView.findViewById(R.id.groupedDetSpecialDelLbl);
            holder.hotLbl = convertView.findViewById(R.id.groupedDetHotMealsLbl);
            holder.chillLbl = convertView.findViewById(R.id.groupedDetChillMealsLbl);
            holder.frozenLbl = convertView.findViewById(R.id.groupedDetFrozMealsLbl);
            holder.groupedMultiLayout = convertView.findViewById(R.id.groupedDetMultiStopLayout);
            holder.groupedMultiAddress = convertView.findViewById(R.id.groupedDetMultiStopValue);
            holder.cover = convertView.findViewById(R.id.groupedDetCover);
            // The base font is applied to the whole tree first, and the specific typefaces set
            // after it, including those in setNewRegViewHolder, override it. Reversing this order
            // would undo the overrides.
            fontLoader.applyCustomFont(convertView, fontLoader.getRobotoRegular());
            holder.customerValue.setTypeface(fontLoader.getRobotoMediumItalic());
            holder.specialLbl.setTypeface(fontLoader.getRobotoBold());
            holder.hotLbl.setTypeface(fontLoader.getRobotoBold());
            holder.chillLbl.setTypeface(fontLoader.getRobotoBold());
            holder.frozenLbl.setTypeface(fontLoader.getRobotoBold());

            wholeHolder.groupHolder = holder;
            wholeHolder.regHolder = setNewRegViewHolder(convertView, fontLoader);

            convertView.setTag(wholeHolder);
        } else {
            wholeHolder = (HolderSquared) convertView.getTag();
        }

        fillGroupedValues(wholeHolder.groupHolder, list, position);
        // The regular half of the grouped card always shows the group's earliest member, which is
        // the delivery at this position.
        fillRegularValues(wholeHolder.regHolder, this.deliveries.get(position), position);

        return convertView;
    }

    /**
     * Looks up every view of the regular card and sets its fonts. Any layout passed here must
     * contain all of these ids, or the setTypeface calls would throw a NullPointerException on a
     * missing view.
     */
    private ViewHolder setNewRegViewHolder(View convertView, FontLoader fontLoader){
        ViewHolder holder = new ViewHolder();
        holder.customerLbl = convertView.findViewById(R.id.driverDetCustomerLbl);
        holder.phoneLbl = convertView.findViewById(R.id.driverDetPhoneLbl);
        holder.stopLayout = convertView.findViewById(R.id.driverDetStopLayout);
        holder.addressLayout = convertView.findViewById(R.id.driverDetAddressLayout);
        holder.customerValue = convertView.findViewById(R.id.driverDetCustomerValue);
        holder.phoneValue = convertView.findViewById(R.id.driverDetPhoneValue);
        holder.addressName = convertView.findViewById(R.id.driverDetDropoffName);
        holder.addressLine = convertView.findViewById(R.id.driverDetDropoffLine1);
        holder.mealTypeLayout = convertView.findViewById(R.id.driverDetMealLayout);
        holder.mealTypeLabel = convertView.findViewById(R.id.driverDetMealTypeLbl);
        holder.mealTypeValue = convertView.findViewById(R.id.driverDetMealTypeValue);
        holder.driverInstructionsLbl = convertView.findViewById(R.id.driverDetInstructionsLbl);
        holder.driverInstructionsVal = convertView.findViewById(R.id.driverDetInstructionsVal);
        holder.btnLayout = convertView.findViewById(R.id.driverDetBtnsLayout);
        holder.deliveredBtn = convertView.findViewById(R.id.driverDetDeliveredBtn);
        holder.notDeliveredBtn = convertView.findViewById(R.id.driverDetNotDeliveredBtn);
        holder.viewDets = convertView.findViewById(R.id.driverDetView);
        holder.deliveredLayout = convertView.findViewById(R.id.driverDetDeliveredDisplay);
        holder.deliveredText = convertView.findViewById(R.id.driverDetDeliveredText);
        holder.notDeliveredText = convertView.findViewById(R.id.driverDetNotDeliveredText);
        holder.deliveredFace = convertView.findViewById(R.id.driverDetDeliveredFace);
        holder.noneFace = convertView.findViewById(R.id.driverDetNoneFace);
        holder.undoBtn = convertView.findViewById(R.id.driverDetUndoDelivered);
        holder.specialLayout = convertView.findViewById(R.id.driverDetSpecialLayout);
        holder.specialValue = convertView.findViewById(R.id.driverDetSpecialValue);
        holder.multiLayout = convertView.findViewById(R.id.driverDetMultiStopLayout);
        holder.multiAddress = convertView.findViewById(R.id.driverDetMultiStopValue);
        holder.noteBtn = convertView.findViewById(R.id.driverDetNoteButton);
        holder.viewNotes = convertView.findViewById(R.id.driverDetNoteTxt);
        holder.customerLbl.setTypeface(fontLoader.getRobotoRegular());
        holder.phoneLbl.setTypeface(fontLoader.getRobotoRegular());
        holder.mealTypeLabel.setTypeface(fontLoader.getRobotoRegular());
        holder.driverInstructionsLbl.setTypeface(fontLoader.getRobotoRegular());
        holder.customerValue.setTypeface(fontLoader.getRobotoMediumItalic());
        holder.phoneValue.setTypeface(fontLoader.getRobotoRegular());
        holder.mealTypeValue.setTypeface(fontLoader.getRobotoRegular());
        holder.driverInstructionsVal.setTypeface(fontLoader.getRobotoLight());
        holder.mainLayout = convertView.findViewById(R.id.driverDetMainLayout);
        holder.susLayout = convertView.findViewById(R.id.driverDetSuspendedLayout);
        holder.susStop = convertView.findViewById(R.id.driverDetSusCustomerLbl);
        holder.susName = convertView.findViewById(R.id.driverDetSusCustomerValue);
        holder.susStatus = convertView.findViewById(R.id.driverDetSusLbl);
        holder.susMulti = convertView.findViewById(R.id.driverDetSusMultiStopLayout);
        holder.susMultiTxt = convertView.findViewById(R.id.driverDetSusMultiStopValue);
        holder.susStop.setTypeface(fontLoader.getRobotoRegular());
        holder.susName.setTypeface(fontLoader.getRobotoMediumItalic());
        holder.susStatus.setTypeface(fontLoader.getRobotoRegular());
        return holder;
    }

    /**
     * Tag object for grouped rows, holding the group summary holder and the embedded regular card
     * holder.
     */
    private static class HolderSquared {
        private GroupedViewHolder groupHolder;
        private ViewHolder regHolder;
    }

    /**
     * Cached views of one regular card, split into the main block and the compact suspended block.
     */
    private static class ViewHolder {
        private TextView customerLbl;
        private TextView phoneLbl;
        private RelativeLayout stopLayout;
        private RelativeLayout addressLayout;
        private TextView customerValue;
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
        private LinearLayout mainLayout;
        private LinearLayout susLayout;
        private TextView susStop;
        private TextView susName;
        private TextView susStatus;
        private LinearLayout susMulti;
        private TextView susMultiTxt;
    }

    /**
     * Cached views of the grouped summary: names, address, counts, the four meal and special
     * tables and the all-done cover.
     */
    private static class GroupedViewHolder {
        private TextView customerLbl;
        private HtmlTextView customerValue;
        private TextView addressLine;
        private TextView ordersValue;
        private TextView mealsValue;
        private TextView packsValue;
        private TableLayout specialTable;
        private TableLayout hotTable;
        private TableLayout chillTable;
        private TableLayout frozenTable;
        private TextView specialLbl;
        private TextView hotLbl;
        private TextView chillLbl;
        private TextView frozenLbl;
        private LinearLayout groupedMultiLayout;
        private TextView groupedMultiAddress;
        private ImageView cover;
    }

    /**
     * Inside this method, deliveries means the group list and hides the adapter field, but
     * getDeliveryPosition still searches the field.
     */
    private void fillGroupedValues(GroupedViewHolder holder, final List<Delivery> deliveries, int position){
        // Finds the lowest and highest 1-based stop numbers, using 0 as the not-yet-set marker.
        // Members at positions 4 and 6 give stops 5 and 7, and the label then reads from 5 to 7
        // through multiStopValue.
        Delivery lowestDelivery = deliveries.get(0);
        int lowest = 0;
        int highest = 0;
        for (Delivery delivery : deliveries){
            int stopNum = getDeliveryPosition(delivery.getServerId()) + 1;
            if (lowest == 0 || stopNum < lowest){
                lowest = stopNum;
                lowestDelivery = delivery;
            }
            if (highest == 0 || stopNum > highest){
                highest = stopNum;
            }
        }

        holder.customerLbl.setText(this.context.getString(R.string.multiStopValue, lowest, highest));
        holder.groupedMultiAddress.setText(lowestDelivery.getDestinationAddress().getLine1());

        StringBuilder names = new StringBuilder();
        List<Meal> meals = new ArrayList<>();
        int numOrders = 0;
        String address = "";
        for (int d = 0; d < deliveries.size(); d++){
            Delivery delivery = deliveries.get(d);

            // Only real meals count toward the totals: null meals, no-meal entries and suspended
            // members are skipped. numOrders still counts every member, including suspended ones.
            if (delivery.getMeal() != null && !delivery.getMeal().isNoMeal() && !delivery.isSuspended()){
                meals.add(delivery.getMeal());
            }

            numOrders++;
            if (d == 0){
                if (delivery.getStatus().equals("DELIVERED")
                        || delivery.getStatus().equals("CANCELLED")){
                    names.append("<strike>");
                    names.append(delivery.getDestinationAddress().getName());
                    names.append("</strike>");
                } else {
                    names.append(delivery.getDestinationAddress().getName());
                }
                address = DeliveryMapUtil.formatAddressNoLine2(delivery.getDestinationAddress());
            } else {
                if (delivery.getStatus().equals("DELIVERED")
                        || delivery.getStatus().equals("CANCELLED")){
                    names.append("<br/>");
                    names.append("<strike>");
                    names.append(delivery.getDestinationAddress().getName());
                    names.append("</strike>");
                } else {
                    names.append("<br/>");
                    names.append(delivery.getDestinationAddress().getName());
                }
            }
        }
        holder.customerValue.setHtml(names.toString());
        holder.addressLine.setText(Html.fromHtml("<u>" + address.replace("\n", "<br/>") + "</u>"));
        holder.ordersValue.setText(String.valueOf(numOrders));

        holder.addressLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Directions go to element 0, the member that appears earliest in the adapter
                // list.
                context.getDirections(deliveries.get(0));
            }
        });

        // The cover is shown only when every member is DELIVERED or CANCELLED; one pending member
        // keeps it hidden.
        boolean allDone = true;
        for (Delivery delivery : deliveries){
            if (!delivery.getStatus().equals("DELIVERED")
            && !delivery.getStatus().equals("CANCELLED")){
                allDone = false;
            }
        }
        if (allDone){
            holder.cover.setVisibility(View.VISIBLE);
        } else {
            holder.cover.setVisibility(View.GONE);
        }

        holder.customerLbl.setTextColor(Color.parseColor("#3366BB"));
        holder.customerLbl.setText(Html.fromHtml("<u>" + this.context.getString(R.string.multiStopValue, lowest, highest) + "</u>"));
        final Delivery finalLowestDelivery = lowestDelivery;
        // The change-stop dialog for the group is opened with the lowest-stop member and the full
        // group list; unlike the regular card's actions, this tap has no preview guard.
        holder.customerLbl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.changeGroupedStopDialog(finalLowestDelivery, deliveries, route);
            }
        });

        // Totals add up the meal counts and pack counts of the kept meals. Meals (2 meals, 1 pack)
        // and (1 meal, 3 packs) give 3 meals and 4 packs.
        int numMeals = 0;
        int numPacks = 0;
        for (Meal meal : meals){
            numMeals += meal.getMealNum();
            numPacks += meal.getPacks();
        }
        holder.mealsValue.setText(String.valueOf(numMeals));
        holder.packsValue.setText(String.valueOf(numPacks));

        // Begin adding Meal Tables
        setUpTables(holder, meals, lowestDelivery.getGroupingId());
    }

    /**
     * Sorts the kept meals into three temperature buckets and then rebuilds all four tables; the
     * special table uses the grouping id instead of the meal list.
     */
    private void setUpTables(GroupedViewHolder holder, List<Meal> mealList, String groupingId){
        List<Meal> hotMeals = new ArrayList<>();
        List<Meal> chillMeals = new ArrayList<>();
        List<Meal> frozenMeals = new ArrayList<>();

        // Temperature 10 is hot, 11 is chilled, anything else frozen
        for (Meal meal : mealList){
            if (meal.getTemp() == Meal.TEMP_HOT){
                hotMeals.add(meal);
            } else if (meal.getTemp() == Meal.TEMP_CHILL){
                chillMeals.add(meal);
            } else {
                frozenMeals.add(meal);
            }
        }

        setSpecialTable(holder, groupingId);
        setHotTable(holder, hotMeals);
        setChillTable(holder, chillMeals);
        setFrozenTable(holder, frozenMeals);
    }

    /**
     * Clears the table first because recycled rows keep their old rows. It then adds one row per
     * special item of every delivery in the route that shares the grouping id, suspended members
     * included.
     */
    private void setSpecialTable(GroupedViewHolder holder, String groupingId){
        TableLayout layout = holder.specialTable;
        layout.removeAllViews();

        layout.addView(createSpecialHeaderRow());

        boolean noSpecialItems = true;
        for (List<Delivery> routeDeliveries : route.getDeliveries()){
            for (Delivery delivery : routeDeliveries){
                for(SpecialItem item : delivery.getSpecialItems()){
                    if (delivery.getGroupingId() != null && delivery.getGroupingId().equals(groupingId)){
                        layout.addView(createSpecialItemRow(delivery.getDestinationAddress().getName(), item));
                        noSpecialItems = false;
                    }
                }
            }
        }

        // The header row is always added, so emptiness is tracked by a flag; without any items the
        // label and the table are both hidden.
        if (noSpecialItems){
            holder.specialLbl.setVisibility(View.GONE);
            layout.setVisibility(View.GONE);
        } else {
            holder.specialLbl.setVisibility(View.VISIBLE);
            layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds at most one row for regular meals, one for low-sodium and diabetic meals together, and
     * one for all other types, followed by a total row. The header is added even when the list is
     * empty, but the table is then hidden.
     */
    private void setHotTable(GroupedViewHolder holder, List<Meal> mealList){
        TableLayout layout = holder.hotTable;
        layout.removeAllViews();

        List<Meal> noAlt = new ArrayList<>();
        List<Meal> lowSodiumOrDiabetic = new ArrayList<>();
        List<Meal> other = new ArrayList<>();

        for (Meal meal : mealList){
            if (meal.getType() == Meal.TYPE_RG){
                noAlt.add(meal);
            } else if (meal.getType() == Meal.TYPE_LS || meal.getType() == Meal.TYPE_DB){
                lowSodiumOrDiabetic.add(meal);
            } else {
                // Every remaining type falls into a single row, which is labelled and coloured
                // from the first meal in that bucket.
                other.add(meal);
            }
        }

        layout.addView(createMealHeaderRow());

        if (noAlt.size() > 0 ){
            layout.addView(createMealItemRow(noAlt));
        }

        if (lowSodiumOrDiabetic.size() > 0){
            layout.addView(createMealItemRow(lowSodiumOrDiabetic));
        }

        if (other.size() > 0){
            layout.addView(createMealItemRow(other));
        }

        if (mealList.size() > 0){
            holder.hotLbl.setVisibility(View.VISIBLE);
            layout.setVisibility(View.VISIBLE);
            layout.addView(createMealTotalRow(mealList));
        } else {
            holder.hotLbl.setVisibility(View.GONE);
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Same layout rules as the hot table, applied to chilled meals.
     */
    private void setChillTable(GroupedViewHolder holder, List<Meal> mealList){
        TableLayout layout = holder.chillTable;
        layout.removeAllViews();

        List<Meal> noAlt = new ArrayList<>();
        List<Meal> lowSodiumOrDiabetic = new ArrayList<>();
        List<Meal> other = new ArrayList<>();

        for (Meal meal : mealList){
            if (meal.getType() == Meal.TYPE_RG){
                noAlt.add(meal);
            } else if (meal.getType() == Meal.TYPE_LS || meal.getType() == Meal.TYPE_DB){
                lowSodiumOrDiabetic.add(meal);
            } else {
                other.add(meal);
            }
        }

        layout.addView(createMealHeaderRow());

        if (noAlt.size() > 0 ){
            layout.addView(createMealItemRow(noAlt));
        }

        if (lowSodiumOrDiabetic.size() > 0){
            layout.addView(createMealItemRow(lowSodiumOrDiabetic));
        }

        if (other.size() > 0){
            layout.addView(createMealItemRow(other));
        }

        if (mealList.size() > 0){
            holder.chillLbl.setVisibility(View.VISIBLE);
            layout.setVisibility(View.VISIBLE);
            layout.addView(createMealTotalRow(mealList));
        } else {
            holder.chillLbl.setVisibility(View.GONE);
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Same layout rules as the hot table, applied to every meal whose temperature is neither hot
     * nor chilled.
     */
    private void setFrozenTable(GroupedViewHolder holder, List<Meal> mealList){
        TableLayout layout = holder.frozenTable;
        layout.removeAllViews();

        List<Meal> noAlt = new ArrayList<>();
        List<Meal> lowSodiumOrDiabetic = new ArrayList<>();
        List<Meal> other = new ArrayList<>();

        for (Meal meal : mealList){
            if (meal.getType() == Meal.TYPE_RG){
                noAlt.add(meal);
            } else if (meal.getType() == Meal.TYPE_LS || meal.getType() == Meal.TYPE_DB){
                lowSodiumOrDiabetic.add(meal);
            } else {
                other.add(meal);
            }
        }

        layout.addView(createMealHeaderRow());

        if (noAlt.size() > 0 ){
            layout.addView(createMealItemRow(noAlt));
        }

        if (lowSodiumOrDiabetic.size() > 0){
            layout.addView(createMealItemRow(lowSodiumOrDiabetic));
        }

        if (other.size() > 0){
            layout.addView(createMealItemRow(other));
        }

        if (mealList.size() > 0){
            holder.frozenLbl.setVisibility(View.VISIBLE);
            layout.setVisibility(View.VISIBLE);
            layout.addView(createMealTotalRow(mealList));
        } else {
            holder.frozenLbl.setVisibility(View.GONE);
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Every table row inflates the same shared row layout, and each builder hides the columns it
     * does not use. The special header uses the wide text column and hides the colour, small-text
     * and fourth columns.
     */
    private TableRow createSpecialHeaderRow(){
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TableRow temp = (TableRow) inflater.inflate(R.layout.prep_table_row, null, false);

        TextView column1 = temp.findViewById(R.id.tableColumn1);
        TextView column2 = temp.findViewById(R.id.tableColumn2);
        TextView column3 = temp.findViewById(R.id.tableColumn3BigText);

        column1.setText(R.string.client);
        column1.setTypeface(column1.getTypeface(), Typeface.BOLD);
        column2.setText(R.string.total);
        column2.setTypeface(column2.getTypeface(), Typeface.BOLD);
        column3.setText(R.string.item);
        column3.setTypeface(column3.getTypeface(), Typeface.BOLD);
        column3.setVisibility(View.VISIBLE);

        temp.findViewById(R.id.tableColumn3Color).setVisibility(View.GONE);
        temp.findViewById(R.id.tableColumn3SmallText).setVisibility(View.GONE);
        temp.findViewById(R.id.tableColumn4).setVisibility(View.GONE);

        return temp;
    }

    private TableRow createSpecialItemRow(String customer, SpecialItem item){
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TableRow temp = (TableRow) inflater.inflate(R.layout.prep_table_row, null, false);

        TextView column1 = temp.findViewById(R.id.tableColumn1);
        TextView column2 = temp.findViewById(R.id.tableColumn2);
        TextView column3 = temp.findViewById(R.id.tableColumn3BigText);

        column1.setText(customer);
        // A count of -1 leaves the total cell empty, while 0 or more is printed as is; this
        // differs from the stop card, which prints only positive counts.
        if (item.getNumber() == -1){
            column2.setText("");
        } else {
            column2.setText(String.valueOf(item.getNumber()));
        }
        column3.setText(item.getName());
        column3.setVisibility(View.VISIBLE);

        temp.findViewById(R.id.tableColumn3Color).setVisibility(View.GONE);
        temp.findViewById(R.id.tableColumn3SmallText).setVisibility(View.GONE);
        temp.findViewById(R.id.tableColumn4).setVisibility(View.GONE);

        return temp;
    }

    /**
     * Header for the meal tables with diet, total, colour and packs columns; the small text column
     * holds the colour heading because this row has no swatch.
     */
    private TableRow createMealHeaderRow(){
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TableRow temp = (TableRow) inflater.inflate(R.layout.prep_table_row, null, false);

        TextView column1 = temp.findViewById(R.id.tableColumn1);
        TextView column2 = temp.findViewById(R.id.tableColumn2);
        TextView column3 = temp.findViewById(R.id.tableColumn3SmallText);
        TextView column4 = temp.findViewById(R.id.tableColumn4);

        column1.setText(R.string.diet);
        column1.setTypeface(column1.getTypeface(), Typeface.BOLD);
        column2.setText(R.string.total);
        column2.setTypeface(column2.getTypeface(), Typeface.BOLD);
        column3.setText(R.string.color);
        column3.setTypeface(column3.getTypeface(), Typeface.BOLD);
        column3.setVisibility(View.VISIBLE);
        column4.setText(R.string.packs);
        column4.setTypeface(column4.getTypeface(), Typeface.BOLD);
        column4.setVisibility(View.VISIBLE);

        temp.findViewById(R.id.tableColumn3Color).setVisibility(View.GONE);
        temp.findViewById(R.id.tableColumn3BigText).setVisibility(View.GONE);

        return temp;
    }

    /**
     * Requires a non-empty list, since it reads element 0; every caller adds the row only when its
     * bucket is not empty. Low-sodium and diabetic meals share the fixed label "LS/DB", and any
     * other bucket takes the first meal's own type label.
     */
    private TableRow createMealItemRow(List<Meal> mealList){
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TableRow temp = (TableRow) inflater.inflate(R.layout.prep_table_row, null, false);

        TextView column1 = temp.findViewById(R.id.tableColumn1);
        TextView column2 = temp.findViewById(R.id.tableColumn2);
        ImageView column3 = temp.findViewById(R.id.tableColumn3Color);
        TextView column4 = temp.findViewById(R.id.tableColumn4);

        String number;

        int total = 0;
        int packs = 0;

        String type;
        if (mealList.get(0).getType() == Meal.TYPE_LS || mealList.get(0).getType() == Meal.TYPE_DB){
            type = "LS/DB";
        } else {
            type = mealList.get(0).getMealTypeLabel(this.context);
        }

        // The swatch uses the first meal's colour string, and Color.parseColor throws
        // IllegalArgumentException if that string is not a valid colour.
        String color = mealList.get(0).getColor();

        // Sums meal and pack counts for the row: two meals with counts 2 and 1 and packs 2 and 1
        // show a total of 3 and 3 packs.
        for (Meal meal : mealList){
            total += meal.getMealNum();
            packs += meal.getPacks();
        }

        number = String.valueOf(total);

        column1.setText(type);
        column2.setText(number);
        column3.setImageDrawable(new ColorDrawable(Color.parseColor(color)));
        column3.setVisibility(View.VISIBLE);
        column4.setText(String.valueOf(packs));
        column4.setVisibility(View.VISIBLE);

        temp.findViewById(R.id.tableColumn3SmallText).setVisibility(View.GONE);
        temp.findViewById(R.id.tableColumn3BigText).setVisibility(View.GONE);

        return temp;
    }

    /**
     * The bold total row sums the whole temperature bucket across all diet rows above it, and puts
     * a dash in the colour column.
     */
    private TableRow createMealTotalRow(List<Meal> mealList){
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TableRow temp = (TableRow) inflater.inflate(R.layout.prep_table_row, null, false);

        TextView column1 = temp.findViewById(R.id.tableColumn1);
        TextView column2 = temp.findViewById(R.id.tableColumn2);
        TextView column3 = temp.findViewById(R.id.tableColumn3SmallText);
        TextView column4 = temp.findViewById(R.id.tableColumn4);

        String number;

        int total = 0;
        int packs = 0;

        for (Meal meal : mealList){
            total += meal.getMealNum();
            packs += meal.getPacks();
        }

        number = String.valueOf(total);

        column1.setText(R.string.totalMeals);
        column1.setTypeface(column1.getTypeface(), Typeface.BOLD);
        column2.setText(number);
        column2.setTypeface(column2.getTypeface(), Typeface.BOLD);
        column3.setText("-");
        column3.setTypeface(column3.getTypeface(), Typeface.BOLD);
        column3.setVisibility(View.VISIBLE);
        column4.setText(String.valueOf(packs));
        column4.setTypeface(column4.getTypeface(), Typeface.BOLD);
        column4.setVisibility(View.VISIBLE);

        temp.findViewById(R.id.tableColumn3Color).setVisibility(View.GONE);
        temp.findViewById(R.id.tableColumn3BigText).setVisibility(View.GONE);

        return temp;
    }
}
