/*
 * Shows the points screen, where each delivered or cancelled order in the user's total stats earns
 * 10 points. Progress is shown toward the next multiple of 100.
 */
package com.fenvinix.mealsonwheels.viewcontroller.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvinix.mealsonwheels.R;
import com.fenvinix.mealsonwheels.model.StatBlock;
import com.fenvinix.mealsonwheels.util.DeliveryMapUtil;

public class PointsFragment extends MoWFragment
{

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      return inflater.inflate(R.layout.points_fragment, container, false);
   }

   @Override
   public void onStart()
   {
      super.onStart();

      getMainActivity().changeTitle("Points");
      populateStats();
   }

   public void populateStats()
   {
      StatBlock.Stats stats = getApp().getCurrentUser().getStats().getSpecificStat(StatBlock.Stats.TYPE_TOTAL);
      // Example: 7 delivered and 2 cancelled give 90 points, progress 90, goal 100 and 10 to go.
      // 250 points give progress 50, goal 300 and 50 to go.
      int points = (stats.getOrdersDelivered() + stats.getOrdersCanceled()) * 10;
      int progress = points % 100;
      // Always the next multiple of 100 strictly above points. At exactly 200, progress is 0, the
      // goal is 300 and toGo is 100.
      int goal = 100 - (progress) + points;
      int toGo = goal - points;

      ((TextView)findViewById(R.id.pointsMilestone)).setText("Only " + toGo + " points until your next milestone.");
      ((TextView)findViewById(R.id.pointsMainValue)).setText("" + points);
      ((TextView)findViewById(R.id.pointsMin)).setText("" + (points - progress));
      ((TextView)findViewById(R.id.pointsMax)).setText("" + goal);

      DeliveryMapUtil.switchProgressImage(progress, (ImageView) findViewById(R.id.pointsProgressBar));
   }

   @Override
   public void deliveriesReady() { }

   @Override
   public void deliveriesChangedFromForeground() { }

   @Override
   public void backBtn()
   {
      // Back leaves the points screen by going to the activity's current fragment.
      getMainActivity().goToCurrentFragment(true);
   }
}
