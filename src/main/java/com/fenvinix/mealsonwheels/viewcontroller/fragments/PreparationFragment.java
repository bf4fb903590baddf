/*
 * Builds the kitchen preparation sheet for one shift's route and lets the driver mark that
 * preparation done. onCreateView picks the morning or afternoon route from the activity's route
 * list by id. setMeals then collects the meals that will actually go out. setUI fills the summary
 * fields and calls setUpTables, which splits the meals by temperature into hot, chill and frozen
 * tables next to a table of special items. Every table row is inflated from the same four-column
 * row layout, with columns shown or hidden by row kind. setMorning must be called before the view
 * is created, because the route lookup and the completion check both read the morning flag.
 */
package com.fenvinix.mealsonwheels.viewcontroller.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fenvinix.mealsonwheels.R;
import com.fenvinix.mealsonwheels.model.Delivery;
import com.fenvinix.mealsonwheels.model.Meal;
import com.fenvinix.mealsonwheels.model.Route;
import com.fenvinix.mealsonwheels.model.SpecialItem;
import com.fenvinix.mealsonwheels.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PreparationFragment extends MoWFragment {

    /**
     * Shift selector. It defaults to morning and is read by onCreateView, setUI and the completion
     * callback.
     */
    private boolean morning = true;
    /**
     * Meals to prepare, rebuilt by setMeals. This list feeds the grand totals and the three
     * temperature tables.
     */
    private List<Meal> meals;
    /**
     * Route whose deliveries are listed. When prep completes, this route is sent ENROUTE and made
     * the activity's current route.
     */
    private Route route;
    /**
     * Counts every delivery that setMeals walks, including deliveries whose meal is skipped.
     */
    private int orderNumber = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, so the fragment framework attaches the returned view
        // itself.
        final View currentView = inflater.inflate(R.layout.prepare_route, container, false);
        if (morning) {
            getMainActivity().changeTitle(getString(R.string.morningPrepTitle));
            List<Route> routes = getMainActivity().getRoutes();
            // Scans all routes for the morning id. If several routes match, the last one wins,
            // because setMeals resets its state on each call.
            for (Route r : routes) {
                if (r.getId().equals(Route.MORN_ID)) {
                    setMeals(r);
                }
            }

        } else {
            getMainActivity().changeTitle(getString(R.string.afternoonPrepTitle));
            List<Route> routes = getMainActivity().getRoutes();
            for (Route r : routes) {
                if (r.getId().equals(Route.AFT_ID)) {
                    setMeals(r);
                }
            }
        }
        // Must run after the route lookup, because setUI reads route and meals.
        setUI(currentView);
        return currentView;
    }


    /**
     * Resets meals and the counter, then walks the route's grouped delivery lists in order. A
     * delivery adds its meal only when the meal exists, is not flagged no-meal, and the delivery
     * is not suspended. For example, three deliveries where one is suspended and one has a no-meal
     * meal leave one meal in the list.
     */
    public void setMeals(Route r) {
        meals = new ArrayList<>();
        orderNumber = 0;
        route = r;
        List<List<Delivery>> deliveries = r.getDeliveries();
        for (List<Delivery> orderList : deliveries) {
            for (Delivery d : orderList) {
                orderNumber++;
                if (d.getMeal() != null &&  !d.getMeal().isNoMeal() && !d.isSuspended()){
                    meals.add(d.getMeal());
                }
            }
        }
    }

    /**
     * Fills the header fields and tables. It then either shows the prep-done text or wires the
     * complete button, depending on whether the current user's task already records prep for this
     * shift.
     */
    public void setUI(View view) {
        int totMeals = 0;
        int totPacks = 0;

        // Grand totals across all temperatures. Each meal adds its meal count and its pack count,
        // so two meals with counts 2/1 and 3/0 give 5 meals and 1 pack.
        for (Meal m : meals) {
            totMeals += m.getMealNum();
            totPacks += m.getPacks();
        }

        setUpTables(view);


        TextView routeName = view.findViewById(R.id.prepDetRouteValue);
        routeName.setText(route.getName());

        // Shows today's device date, not a date taken from the route. Locale.US keeps the digits
        // and separators fixed.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        Date curDate = new Date();
        TextView routeDate = view.findViewById(R.id.prepDetDateValue);
        routeDate.setText(sdf.format(curDate));

        TextView totalMeals = view.findViewById(R.id.prepDetTotMealsValue);
        totalMeals.setText(String.valueOf(totMeals));

        TextView totalPacks = view.findViewById(R.id.prepDetTotPacksValue);
        totalPacks.setText(String.valueOf(totPacks));

        // When prep is already complete, the button is swapped for the completed text and never
        // gets a listener, so the status cannot be sent again from here.
        if (morning && getApp().getCurrentUser().getTask().isMorningPrep()){
            view.findViewById(R.id.prepCompleteBtn).setVisibility(View.GONE);
            view.findViewById(R.id.prepCompleteTxt).setVisibility(View.VISIBLE);
        }
        else if (!morning && getApp().getCurrentUser().getTask().isAfternoonPrep()){
            view.findViewById(R.id.prepCompleteBtn).setVisibility(View.GONE);
            view.findViewById(R.id.prepCompleteTxt).setVisibility(View.VISIBLE);
        }
        else {
            View prepCompleteBtn = view.findViewById(R.id.prepCompleteBtn);
            prepCompleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Change each delivery status to ENROUTE
                    Util.performOnBackgroundThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on a background thread so that sending the statuses does not
                            // block the UI thread. The view updates below are posted back to the
                            // UI thread, because views may only be touched there.
                            getMainActivity().sendStatusAll(route, "ENROUTE");

                            // Prep is done, and the stops open, only once they are en route.
                            // getActivity() is null once the fragment is detached, so the UI step
                            // is skipped then.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The shift is marked complete and the route made current
                                        // before goToCurrentFragment is called, so navigation
                                        // happens only after both are recorded.
                                        getMainActivity().dismissProgressBar();
                                        if (morning)
                                            getMainActivity().setMorningPrepComplete();
                                        else
                                            getMainActivity().setAfternoonPrepComplete();

                                        getMainActivity().setCurrentRoute(route);

                                        getMainActivity().goToCurrentFragment(true);
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }

    }


    /**
     * Partitions meals by temperature. Any temperature other than hot or chill goes to the frozen
     * table. The special-items table is built from the route itself rather than from meals.
     */
    public void setUpTables(View view) {
        List<Meal> hotMeals = new ArrayList<>();
        List<Meal> chillMeals = new ArrayList<>();
        List<Meal> frozenMeals = new ArrayList<>();

        for (Meal m : meals) {
            if (m.getTemp() == Meal.TEMP_HOT)
                hotMeals.add(m);
            else if (m.getTemp() == Meal.TEMP_CHILL)
                chillMeals.add(m);
            else
                frozenMeals.add(m);
        }

        setSpecialTable(view);

        setHotTable(view, hotMeals);

        setChillTable(view, chillMeals);

        setFrozenTable(view, frozenMeals);
    }

    /**
     * Rebuilds the special-items table from scratch. removeAllViews stops repeated calls from
     * stacking duplicate rows.
     */
    public void setSpecialTable(View view) {
        TableLayout specialDeliveriesTable = view.findViewById(R.id.prepDetSpecialDelTable);
        specialDeliveriesTable.removeAllViews();

        specialDeliveriesTable.addView(createSpecialHeaderRow());

        boolean emptyTable = true;

        // Walks every delivery on the route, including suspended and no-meal ones that setMeals
        // skipped. It adds one row per special item, labelled with the destination's name.
        List<List<Delivery>> deliveries = route.getDeliveries();
        for (List<Delivery> orderList : deliveries) {
            for (Delivery d : orderList) {
               for (SpecialItem item : d.getSpecialItems()) {
                   specialDeliveriesTable.addView(createSpecialItemRow(d.getDestinationAddress().getName(), item));
                   emptyTable = false;
               }
            }
        }

        // With no item rows, only the header would remain, so the label and the table are hidden
        // instead.
        if (emptyTable) {
            view.findViewById(R.id.prepDetSpecialDelLbl).setVisibility(View.GONE);
            specialDeliveriesTable.setVisibility(View.GONE);
        }
    }

    /**
     * Groups hot meals into at most three rows: TYPE_RG, TYPE_LS and TYPE_DB merged into one row,
     * and every other type together. Example: RG meals with counts 2 and 1 (packs 1 and 1) plus an
     * LS meal with count 1 (packs 0) give rows RG 3/2, LS/DB 1/0, and a total row of 4/2.
     */
    public void setHotTable(View view, List<Meal> hotMeals) {
        TableLayout hotTable = view.findViewById(R.id.prepDetHotMealsTable);
        hotTable.removeAllViews();

        List<Meal> dietZero = new ArrayList<>();
        List<Meal> dietOneOrTwo = new ArrayList<>();
        List<Meal> dietOther = new ArrayList<>();

        for (Meal m : hotMeals) {
            if (m.getType() == Meal.TYPE_RG){
                dietZero.add(m);
            } else if (m.getType() == Meal.TYPE_LS || m.getType() == Meal.TYPE_DB) {
                dietOneOrTwo.add(m);
            } else {
                dietOther.add(m);
            }
        }

        hotTable.addView(createMealHeaderRow());

        // Empty groups get no row. This also keeps createMealItemRow from reading the first meal
        // of an empty list.
        if (dietZero.size() > 0) {
            hotTable.addView(createMealItemRow(dietZero));
        }

        if (dietOneOrTwo.size() > 0) {
            hotTable.addView(createMealItemRow(dietOneOrTwo));
        }

        if (dietOther.size() > 0) {
            hotTable.addView(createMealItemRow(dietOther));
        }

        // The total row is added only when at least one hot meal exists; otherwise the label and
        // the table are hidden.
        if (hotMeals.size() > 0) {
            hotTable.addView(createMealTotalRow(hotMeals));
        } else {
            view.findViewById(R.id.prepDetHotMealsLbl).setVisibility(View.GONE);
            hotTable.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the same grouping, row and hiding rules as setHotTable to the chill meals.
     */
    public void setChillTable(View view, List<Meal> chillMeals) {
        TableLayout chillTable = view.findViewById(R.id.prepDetChillMealsTable);
        chillTable.removeAllViews();

        List<Meal> dietZero = new ArrayList<>();
        List<Meal> dietOneOrTwo = new ArrayList<>();
        List<Meal> dietOther = new ArrayList<>();

        for (Meal m : chillMeals) {
            if (m.getType() == Meal.TYPE_RG){
                dietZero.add(m);
            } else if (m.getType() == Meal.TYPE_LS || m.getType() == Meal.TYPE_DB) {
                dietOneOrTwo.add(m);
            } else {
                dietOther.add(m);
            }
        }

        chillTable.addView(createMealHeaderRow());

        if (dietZero.size() > 0) {
            chillTable.addView(createMealItemRow(dietZero));
        }

        if (dietOneOrTwo.size() > 0) {
            chillTable.addView(createMealItemRow(dietOneOrTwo));
        }

        if (dietOther.size() > 0) {
            chillTable.addView(createMealItemRow(dietOther));
        }

        if (chillMeals.size() > 0) {
            chillTable.addView(createMealTotalRow(chillMeals));
        } else {
            view.findViewById(R.id.prepDetChillMealsLbl).setVisibility(View.GONE);
            chillTable.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the same grouping, row and hiding rules as setHotTable to the frozen meals. These
     * include every meal whose temperature is neither hot nor chill.
     */
    public void setFrozenTable(View view, List<Meal> frozenMeals) {
        TableLayout frozenTable = view.findViewById(R.id.prepDetFrozMealsTable);
        frozenTable.removeAllViews();

        List<Meal> dietZero = new ArrayList<>();
        List<Meal> dietOneOrTwo = new ArrayList<>();
        List<Meal> dietOther = new ArrayList<>();

        for (Meal m : frozenMeals) {
            if (m.getType() == Meal.TYPE_RG){
                dietZero.add(m);
            } else if (m.getType() == Meal.TYPE_LS || m.getType() == Meal.TYPE_DB) {
                dietOneOrTwo.add(m);
            } else {
                dietOther.add(m);
            }
        }

        frozenTable.addView(createMealHeaderRow());

        if (dietZero.size() > 0) {
            frozenTable.addView(createMealItemRow(dietZero));
        }

        if (dietOneOrTwo.size() > 0) {
            frozenTable.addView(createMealItemRow(dietOneOrTwo));
        }

        if (dietOther.size() > 0) {
            frozenTable.addView(createMealItemRow(dietOther));
        }

        if (frozenMeals.size() > 0) {
            frozenTable.addView(createMealTotalRow(frozenMeals));
        } else {
            view.findViewById(R.id.prepDetFrozMealsLbl).setVisibility(View.GONE);
            frozenTable.setVisibility(View.GONE);
        }
    }

    /**
     * Header row for the special-items table: client, total and item. The item heading uses the
     * wide text column, and the color box, small text and fourth column are hidden.
     */
    public TableRow createSpecialHeaderRow() {
        // Inflated with no parent; the caller adds the row to its table.
        TableRow row = (TableRow) ((LayoutInflater) getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.prep_table_row, null, false);
        TextView clientName = row.findViewById(R.id.tableColumn1);
        clientName.setText(R.string.client);
        clientName.setTypeface(clientName.getTypeface(), Typeface.BOLD);

        TextView total = row.findViewById(R.id.tableColumn2);
        total.setText(R.string.total);
        total.setTypeface(total.getTypeface(), Typeface.BOLD);

        TextView extraBigLbl = row.findViewById(R.id.tableColumn3BigText);
        extraBigLbl.setText(R.string.item);
        extraBigLbl.setTypeface(extraBigLbl.getTypeface(), Typeface.BOLD);
        extraBigLbl.setVisibility(View.VISIBLE);

        row.findViewById(R.id.tableColumn3Color).setVisibility(View.GONE);
        row.findViewById(R.id.tableColumn3SmallText).setVisibility(View.GONE);
        row.findViewById(R.id.tableColumn4).setVisibility(View.GONE);

        return row;
    }

    /**
     * One client's special item. A number of -1 shows as a blank total rather than as -1.
     */
    public TableRow createSpecialItemRow(String clientName, SpecialItem item) {
        TableRow row = (TableRow) ((LayoutInflater) getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.prep_table_row, null, false);
        TextView name = row.findViewById(R.id.tableColumn1);
        name.setText(clientName);

        TextView total = row.findViewById(R.id.tableColumn2);
        if (item.getNumber() == -1) {
            total.setText("");
        } else {
            total.setText(String.valueOf(item.getNumber()));
        }

        TextView extraBigLbl = row.findViewById(R.id.tableColumn3BigText);
        extraBigLbl.setText(item.getName());
        extraBigLbl.setVisibility(View.VISIBLE);

        row.findViewById(R.id.tableColumn3Color).setVisibility(View.GONE);
        row.findViewById(R.id.tableColumn3SmallText).setVisibility(View.GONE);
        row.findViewById(R.id.tableColumn4).setVisibility(View.GONE);

        return row;
    }

    /**
     * Header row for the meal tables. The color heading goes in the small text column and the
     * packs heading in the fourth column.
     */
    public TableRow createMealHeaderRow() {
        TableRow row = (TableRow) ((LayoutInflater) getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.prep_table_row, null, false);
        TextView clientDiet = row.findViewById(R.id.tableColumn1);
        clientDiet.setText(R.string.diet);
        clientDiet.setTypeface(clientDiet.getTypeface(), Typeface.BOLD);

        TextView total = row.findViewById(R.id.tableColumn2);
        total.setText(R.string.total);
        total.setTypeface(total.getTypeface(), Typeface.BOLD);

        TextView color = row.findViewById(R.id.tableColumn3SmallText);
        color.setText(R.string.color);
        color.setTypeface(color.getTypeface(), Typeface.BOLD);
        color.setVisibility(View.VISIBLE);

        TextView packs = row.findViewById(R.id.tableColumn4);
        packs.setText(R.string.packs);
        packs.setTypeface(packs.getTypeface(), Typeface.BOLD);
        packs.setVisibility(View.VISIBLE);

        row.findViewById(R.id.tableColumn3Color).setVisibility(View.GONE);
        row.findViewById(R.id.tableColumn3BigText).setVisibility(View.GONE);

        return row;
    }

    /**
     * Summarises one diet group. The list must be non-empty, since the label and color come from
     * its first meal. A group whose first meal is TYPE_LS or TYPE_DB is labelled LS/DB; any other
     * group uses its first meal's type label. As a result, a mixed other-type group shows only the
     * first meal's label and color.
     */
    public TableRow createMealItemRow(List<Meal> meals) {
        TableRow row = (TableRow) ((LayoutInflater) getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.prep_table_row, null, false);

        String diet;
        if (meals.get(0).getType() == Meal.TYPE_LS || meals.get(0).getType() == Meal.TYPE_DB) {
            diet = "LS/DB";
        } else {
            diet = meals.get(0).getMealTypeLabel(getActivity());
        }

        String color = meals.get(0).getColor();

        int numMeals = 0;
        int numPacks = 0;

        for (Meal m : meals) {
            numMeals += m.getMealNum();
            numPacks += m.getPacks();
        }

        TextView dietLbl = row.findViewById(R.id.tableColumn1);
        dietLbl.setText(diet);

        TextView number = row.findViewById(R.id.tableColumn2);
        number.setText(String.valueOf(numMeals));

        ImageView colorBox = row.findViewById(R.id.tableColumn3Color);
        // Color.parseColor throws IllegalArgumentException if the meal's color string is not a
        // recognised color.
        ColorDrawable colorDraw = new ColorDrawable(Color.parseColor(color));
        colorBox.setImageDrawable(colorDraw);
        colorBox.setVisibility(View.VISIBLE);

        TextView packs = row.findViewById(R.id.tableColumn4);
        packs.setText(String.valueOf(numPacks));
        packs.setVisibility(View.VISIBLE);

        row.findViewById(R.id.tableColumn3SmallText).setVisibility(View.GONE);
        row.findViewById(R.id.tableColumn3BigText).setVisibility(View.GONE);

        return row;
    }

    /**
     * Totals one temperature table. Counts are summed over every meal passed in, so the result
     * equals the sum of the item rows above it.
     */
    public TableRow createMealTotalRow(List<Meal> meals) {
        TableRow row = (TableRow) ((LayoutInflater) getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.prep_table_row, null, false);

        int totMeals = 0;
        int totPacks = 0;

        for (Meal m : meals) {
            totMeals += m.getMealNum();
            totPacks += m.getPacks();
        }

        TextView label = row.findViewById(R.id.tableColumn1);
        label.setText(R.string.totalMeals);
        label.setTypeface(label.getTypeface(), Typeface.BOLD);

        TextView number = row.findViewById(R.id.tableColumn2);
        number.setText(String.valueOf(totMeals));
        number.setTypeface(number.getTypeface(), Typeface.BOLD);

        TextView color = row.findViewById(R.id.tableColumn3SmallText);
        // A dash fills the color column, since a total row has no single color.
        color.setText("-");
        color.setTypeface(color.getTypeface(), Typeface.BOLD);
        color.setVisibility(View.VISIBLE);

        TextView packs = row.findViewById(R.id.tableColumn4);
        packs.setText(String.valueOf(totPacks));
        packs.setTypeface(packs.getTypeface(), Typeface.BOLD);
        packs.setVisibility(View.VISIBLE);

        row.findViewById(R.id.tableColumn3Color).setVisibility(View.GONE);
        row.findViewById(R.id.tableColumn3BigText).setVisibility(View.GONE);

        return row;
    }

    @Override
    public void backBtn() {
        // Back returns to whatever screen the activity treats as current.
        getMainActivity().goToCurrentFragment(true);
    }

    @Override
    public void deliveriesReady() {
    }

    @Override
    public void deliveriesChangedFromForeground() {
    }

    /**
     * Must be called before onCreateView; a later change does not rebuild the view. The completion
     * callback does read the value current at click time.
     */
    public void setMorning(boolean morning) {
        this.morning = morning;
    }
}
