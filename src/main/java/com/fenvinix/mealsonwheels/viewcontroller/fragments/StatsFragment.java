/*
 * Shows the current user's delivery stats for today and for year-to-date. onStart sets the title
 * and fills the fields. Each deliveriesReady call fills them again from the user's stat block, so
 * the numbers follow the latest delivery data.
 */
package com.fenvinix.mealsonwheels.viewcontroller.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvinix.mealsonwheels.R;
import com.fenvinix.mealsonwheels.model.StatBlock;

import java.text.DecimalFormat;

public class StatsFragment extends MoWFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stats_fragment, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        getMainActivity().changeTitle(getString(R.string.statsTitle));
        populateStats();
    }

    public void populateStats(){
        // Both blocks come from the same user stat object, selected by type constant.
        StatBlock.Stats todayStats = getApp().getCurrentUser().getStats().getSpecificStat(StatBlock.Stats.TYPE_TODAY);
        StatBlock.Stats ytdStats = getApp().getCurrentUser().getStats().getSpecificStat(StatBlock.Stats.TYPE_YTD);

        //TODAY
        TextView tvTodayTotal = (TextView)findViewById(R.id.statsTodayTotalValue);
        // Total orders is delivered plus canceled, so 8 delivered and 2 canceled show 10.
        tvTodayTotal.setText(String.valueOf(todayStats.getOrdersDelivered() + todayStats.getOrdersCanceled()));

        TextView tvTodayBDDel = (TextView)findViewById(R.id.statsTodayDelBreakDownDelivered);
        tvTodayBDDel.setText(getString(R.string.statsDeliveredValue, todayStats.getOrdersDelivered()));

        TextView tvTodayBDNotDel = (TextView)findViewById(R.id.statsTodayDelBreakdownNotDelivered);
        tvTodayBDNotDel.setText(getString(R.string.statsNotDeliveredValue, todayStats.getOrdersCanceled()));

        // Scales getKilosDriven by 0.621371 for the miles field; the * 1.0 makes the value a
        // double first. With pattern #.##, 10 becomes 6.21371 and shows as 6.21, and whole values
        // show without decimals, so 0 shows as 0.
        double miles = todayStats.getKilosDriven() * 1.0;
        miles = miles * 0.621371;
        DecimalFormat formatter = new DecimalFormat("#.##");

        String todayMilesValue = getString(R.string.statsMilesValue, formatter.format(miles));
        TextView tvTodayMilesValue = (TextView)findViewById(R.id.statsTodayMilesTraveledValue);
        tvTodayMilesValue.setText(todayMilesValue);

        TextView tvTodayHoursValue = (TextView)findViewById(R.id.statsTodayHoursValue);
        tvTodayHoursValue.setText(getString(R.string.statsHoursValue, todayStats.getClockHours()));

        //YEAR-TO-DATE
        TextView tvYTDTotal = (TextView)findViewById(R.id.statsYTDTotalValue);
        tvYTDTotal.setText(String.valueOf(ytdStats.getOrdersDelivered() + ytdStats.getOrdersCanceled()));

        TextView tvYTDBDDel = (TextView)findViewById(R.id.statsYTDDelBreakDownDelivered);
        tvYTDBDDel.setText(getString(R.string.statsDeliveredValue, ytdStats.getOrdersDelivered()));

        TextView tvYTDBDNotDel = (TextView)findViewById(R.id.statsYTDDelBreakdownNotDelivered);
        tvYTDBDNotDel.setText(getString(R.string.statsNotDeliveredValue, ytdStats.getOrdersCanceled()));

        // Uses the same conversion and formatter as the today value.
        double ytdmiles = ytdStats.getKilosDriven() * 1.0;
        ytdmiles = ytdmiles * 0.621371;

        String ytdMilesValue = getString(R.string.statsMilesValue, formatter.format(ytdmiles));
        TextView tvYtdMilesValue = (TextView)findViewById(R.id.statsYTDMilesTraveledValue);
        tvYtdMilesValue.setText(ytdMilesValue);

        TextView tvYTDHoursValue = (TextView)findViewById(R.id.statsYTDHoursValue);
        tvYTDHoursValue.setText(getString(R.string.statsHoursValue, ytdStats.getClockHours()));
    }

    @Override
    public void deliveriesReady() {
        // Refreshes every field whenever new delivery data arrives.
        populateStats();
    }

    @Override
    public void deliveriesChangedFromForeground() {

    }

    @Override
    public void backBtn() {
        getMainActivity().goToCurrentFragment(true);
    }
}
