/*
 * Drives the driver's home screen, a set of cards for vehicle inspection, morning prep and
 * delivery, and afternoon prep and delivery. The routes list starts empty and is filled only in
 * deliveriesReady, which copies the main activity's routes and then redraws through setUi and
 * changeTaskAccess. setUi decides which cards are visible and shows stop and meal counts.
 * changeTaskAccess colours each card from the current user's task flags. The click handlers read
 * the same routes list and task flags, and either show a toast or move on to a prep screen or the
 * driver fragment.
 */
package com.fenvinix.mealsonwheels.viewcontroller.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvinix.mealsonwheels.R;
import com.fenvinix.mealsonwheels.model.Delivery;
import com.fenvinix.mealsonwheels.model.Route;
import com.fenvinix.mealsonwheels.model.Task;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends MoWFragment
{
   public static final String TAG = "HomeFragment";
   /**
    * Set in onCreateView and read again from the current user in each changeTaskAccess call. The
    * prep click handlers use whichever copy was read last.
    */
   Task task;
   /**
    * A copy of the main activity's routes, replaced in deliveriesReady. Until then it is empty, so
    * every card click shows its "no route" toast and setUi shows zero counts.
    */
   List<Route> routes;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View view = inflater.inflate(R.layout.home_fragment, container, false);
      task = getApp().getCurrentUser().getTask();
      getMainActivity().changeTitle(getString(R.string.homeTitle));
      // A new empty list for each created view. Routes from an earlier view are not reused.
      routes = new ArrayList<>();
      return view;
   }

   @Override
   public void onStart()
   {
      super.onStart();

      // If deliveries are already loaded, for example when coming back to this screen, the cards
      // are filled at once instead of staying empty.
      if (getApp().getCurrentDeliveries() != null)
      {
         deliveriesReady();
      }

      getMainActivity().hideBackBtn();
      getMainActivity().refreshDeliveries("Home onStart");

      //Vehicle inspection card is hidden
      findViewById(R.id.homeVehicleInspCard).setVisibility(View.GONE);

      // Morning prep needs a finished vehicle inspection and a route with MORN_ID. The inspection
      // check comes first, so its toast wins even when no route exists.
      findViewById(R.id.homePrepareMornCard).setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            if (!task.isVehicleInspection())
            {
               Toast.makeText(getActivity(), R.string.completeInspection, Toast.LENGTH_SHORT).show();
            }
            else if (routes.size() == 0)
            {
               Toast.makeText(getActivity(), R.string.noMornRoute, Toast.LENGTH_SHORT).show();
            }
            else
            {
               // Only the presence of a morning route matters here. Its deliveries are not
               // checked, unlike in checkForMorningRoute.
               boolean isMorn = false;
               for (Route r : routes)
               {
                  if (r.getId().equals(Route.MORN_ID))
                  {
                     isMorn = true;
                  }
               }
               if (isMorn)
               {
                  getMainActivity().toMorningPrep();
               }
               else
               {
                  Toast.makeText(getActivity(), R.string.noMornRoute, Toast.LENGTH_SHORT).show();
               }
            }
         }
      });

      // Unlike prep, delivering needs no completed inspection. It only needs a route with MORN_ID.
      findViewById(R.id.homeDeliverMornCard).setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            if (routes.size() == 0)
            {
               Toast.makeText(getActivity(), R.string.noMornRoute, Toast.LENGTH_SHORT).show();
            }
            else
            {
               Route toDeliver = null;
               // There is no break, so if several routes share MORN_ID the last one in the list is
               // the one delivered.
               for (Route r : routes)
               {
                  if (r.getId().equals(Route.MORN_ID))
                  {
                     toDeliver = r;
                  }
               }

               if (toDeliver != null)
               {
                  goToDriverFragment(toDeliver);
               }
               else
               {
                  Toast.makeText(getActivity(), R.string.noMornRoute, Toast.LENGTH_SHORT).show();
               }
            }
         }
      });

      // Mirrors the morning prep card, using AFT_ID and the afternoon toasts and prep screen.
      findViewById(R.id.homePrepareNoonCard).setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            if (!task.isVehicleInspection())
            {
               Toast.makeText(getActivity(), R.string.completeInspection, Toast.LENGTH_SHORT).show();
            }
            else if (routes.size() == 0)
            {
               Toast.makeText(getActivity(), R.string.noAftRoute, Toast.LENGTH_SHORT).show();
            }
            else
            {
               boolean isAft = false;
               for (Route r : routes)
               {
                  if (r.getId().equals(Route.AFT_ID))
                  {
                     isAft = true;
                  }
               }
               if (isAft)
               {
                  getMainActivity().toAfternoonPrep();
               }
               else
               {
                  Toast.makeText(getActivity(), R.string.noAftRoute, Toast.LENGTH_SHORT).show();
               }
            }
         }
      });

      // Mirrors the morning delivery card for AFT_ID. If several routes match, the last one wins.
      findViewById(R.id.homeDeliverNoonCard).setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            if (routes.size() == 0)
            {
               Toast.makeText(getActivity(), R.string.noAftRoute, Toast.LENGTH_SHORT).show();
            }
            else
            {
               Route toDeliver = null;
               for (Route r : routes)
               {
                  if (r.getId().equals(Route.AFT_ID))
                  {
                     toDeliver = r;
                  }
               }

               if (toDeliver != null)
               {
                  goToDriverFragment(toDeliver);
               }
               else
               {
                  Toast.makeText(getActivity(), R.string.noAftRoute, Toast.LENGTH_SHORT).show();
               }
            }
         }
      });

      // Recounts from whatever routes holds now. When deliveriesReady already ran above, setUi
      // runs a second time with the same data.
      setUi();
   }

   @Override
   public void onResume()
   {
      super.onResume();

      getMainActivity().checkForCompleteRoutes();
      // Reads the task fresh from the current user, so card colours follow the latest task state
      // each time the fragment resumes.
      changeTaskAccess();
   }

   /**
    * Finds the morning and afternoon routes, then counts one stop per Delivery across all daily
    * lists and adds up each delivery's meal number. Example: a morning route with daily lists of 3
    * and 2 deliveries, each with mealNum 1, gives 5 stops and 5 meals. It then chooses which cards
    * are shown and what their titles say.
    */
   public void setUi()
   {
      Route mornRoute = null;
      Route aftRoute = null;

      for (Route r : routes)
      {
         if (r.getId().equals(Route.MORN_ID))
         {
            // If several routes share an id, the last one is used for the counts.
            mornRoute = r;
         }
         else if (r.getId().equals(Route.AFT_ID))
         {
            aftRoute = r;
         }
      }

      int mornStops = 0;
      int mornMeals = 0;
      if (mornRoute != null)
      {
         for (List<Delivery> daily : mornRoute.getDeliveries())
         {
            for (Delivery d : daily)
            {
               mornStops++;
               // A delivery with mealNum 2 counts as one stop but two meals.
               mornMeals += d.getMeal().getMealNum();
            }
         }
      }

      int aftStops = 0;
      int aftMeals = 0;
      if (aftRoute != null)
      {
         for (List<Delivery> daily : aftRoute.getDeliveries())
         {
            for (Delivery d : daily)
            {
               aftStops++;
               aftMeals += d.getMeal().getMealNum();
            }
         }
      }

      // Only afternoon stops today, for example mornStops 0 and aftStops 4. The morning cards are
      // hidden and the afternoon cards are retitled as today's prep and delivery.
      if (mornStops == 0 && aftStops > 0)
      {
         findViewById(R.id.homePrepareMornCard).setVisibility(View.GONE);
         findViewById(R.id.homeDeliverMornCard).setVisibility(View.GONE);
         findViewById(R.id.homePrepareNoonCard).setVisibility(View.VISIBLE);
         findViewById(R.id.homeDeliverNoonCard).setVisibility(View.VISIBLE);
         ((TextView)findViewById(R.id.homePrepareNoonTitle)).setText(R.string.todayPrepTitle);
         ((TextView)findViewById(R.id.homeDeliverNoonTitle)).setText(R.string.todayDeliverTitle);
      }
      else if (aftStops == 0 && mornStops > 0)
      {
         // Only morning stops: the afternoon cards are hidden and the morning cards take the
         // "today" titles.
         findViewById(R.id.homePrepareNoonCard).setVisibility(View.GONE);
         findViewById(R.id.homeDeliverNoonCard).setVisibility(View.GONE);
         findViewById(R.id.homePrepareMornCard).setVisibility(View.VISIBLE);
         findViewById(R.id.homeDeliverMornCard).setVisibility(View.VISIBLE);
         ((TextView)findViewById(R.id.homePrepareMornTitle)).setText(R.string.todayPrepTitle);
         ((TextView)findViewById(R.id.homeDeliverMornTitle)).setText(R.string.todayDeliverTitle);
      }
      else
      {
         // Both counts are zero or both are positive. All four cards are shown with their own
         // morning and afternoon titles.
         findViewById(R.id.homePrepareMornCard).setVisibility(View.VISIBLE);
         findViewById(R.id.homeDeliverMornCard).setVisibility(View.VISIBLE);
         findViewById(R.id.homePrepareNoonCard).setVisibility(View.VISIBLE);
         findViewById(R.id.homeDeliverNoonCard).setVisibility(View.VISIBLE);
         ((TextView)findViewById(R.id.homePrepareNoonTitle)).setText(R.string.aftPrepTitle);
         ((TextView)findViewById(R.id.homeDeliverNoonTitle)).setText(R.string.aftDeliverTitle);
         ((TextView)findViewById(R.id.homePrepareMornTitle)).setText(R.string.mornPrepTitle);
         ((TextView)findViewById(R.id.homeDeliverMornTitle)).setText(R.string.mornDeliverTitle);
      }

      // Morning card
      ((TextView)findViewById(R.id.homePrepareMornMeals)).setText(getString(R.string.cardMealsValue, mornMeals));
      ((TextView)findViewById(R.id.homeDeliverMornMeals)).setText(getString(R.string.cardStopsValue, mornStops));

      // Afternoon card
      ((TextView)findViewById(R.id.homePrepareNoonMeals)).setText(getString(R.string.cardMealsValue, aftMeals));
      ((TextView)findViewById(R.id.homeDeliverNoonMeals)).setText(getString(R.string.cardStopsValue, aftStops));
   }

   /**
    * Colours the cards as a chain of steps: red means inspection to do, grey means to do, yellow
    * means in progress, green means complete. Each later task flag overwrites colours set by
    * earlier steps, so the order of the blocks below sets the final look. The inspection card
    * starts red every time and turns green only once the inspection is done.
    */
   public void changeTaskAccess()
   {
      task = getApp().getCurrentUser().getTask();

      //Vehicle check
      View checkCard = findViewById(R.id.homeVehicleInspCard);
      TextView checkTitle = (TextView) findViewById(R.id.homeVehicleInspTitle);
      TextView checkStatus = (TextView) findViewById(R.id.homeVehicleInspStatus);

      //Morning card
      View prepMornCard = findViewById(R.id.homePrepareMornCard);
      TextView prepMornTitle = (TextView)findViewById(R.id.homePrepareMornTitle);
      TextView prepMornMeals = (TextView)findViewById(R.id.homePrepareMornMeals);
      TextView prepMornStatus = (TextView)findViewById(R.id.homePrepareMornStatus);
      View deliverMornCard = findViewById(R.id.homeDeliverMornCard);
      TextView deliverMornTitle = (TextView)findViewById(R.id.homeDeliverMornTitle);
      TextView deliverMornMeals = (TextView)findViewById(R.id.homeDeliverMornMeals);
      TextView deliverMornStatus = (TextView)findViewById(R.id.homeDeliverMornStatus);

      //Afternoon card
      View prepAftCard = findViewById(R.id.homePrepareNoonCard);
      TextView prepAftTitle = (TextView)findViewById(R.id.homePrepareNoonTitle);
      TextView prepAftMeals = (TextView)findViewById(R.id.homePrepareNoonMeals);
      TextView prepAftStatus = (TextView)findViewById(R.id.homePrepareNoonStatus);
      View deliverAftCard = findViewById(R.id.homeDeliverNoonCard);
      TextView deliverAftTitle = (TextView)findViewById(R.id.homeDeliverNoonTitle);
      TextView deliverAftMeals = (TextView)findViewById(R.id.homeDeliverNoonMeals);
      TextView deliverAftStatus = (TextView)findViewById(R.id.homeDeliverNoonStatus);

      //Start with the inspection card red
      makeCardRed(checkCard, checkTitle, null, checkStatus);

      // Without an inspection, only the inspection card is recoloured. The four route cards keep
      // whatever colours they had before this call.
      if (task.isVehicleInspection())
      {
         makeCardGreen(checkCard, checkTitle, null, checkStatus);

         // Morning prep becomes the current step only if a morning route has at least one daily
         // list.
         if (checkForMorningRoute())
         {
            makeCardYellow(prepMornCard, prepMornTitle, prepMornMeals, prepMornStatus);
         }
         else
         {
            makeCardGrey(prepMornCard, prepMornTitle, prepMornMeals, prepMornStatus);
         }

         // Resets the later cards to grey before the task flags below promote them.
         makeCardGrey(deliverMornCard, deliverMornTitle, deliverMornMeals, deliverMornStatus);
         makeCardGrey(prepAftCard, prepAftTitle, prepAftMeals, prepAftStatus);
         makeCardGrey(deliverAftCard, deliverAftTitle, deliverAftMeals, deliverAftStatus);

         // With no usable morning route, afternoon prep is the next step instead.
         if (!checkForMorningRoute() && checkForAfternoonRoute())
         {
            makeCardYellow(prepAftCard, prepAftTitle, prepAftMeals, prepAftStatus);
         }

         if (task.isMorningPrep())
         {
            makeCardGreen(checkCard, checkTitle, null, checkStatus);
            makeCardGreen(prepMornCard, prepMornTitle, prepMornMeals, prepMornStatus);

            if (checkForMorningRoute())
            {
               makeCardYellow(deliverMornCard, deliverMornTitle, deliverMornMeals, deliverMornStatus);
            }
            else
            {
               makeCardGrey(deliverMornCard, deliverMornTitle, deliverMornMeals, deliverMornStatus);
            }

            // Once the morning route is done, afternoon prep becomes current if an afternoon route
            // exists.
            if (task.isMorningRoute())
            {
               makeCardGreen(checkCard, checkTitle, null, checkStatus);
               makeCardGreen(prepMornCard, prepMornTitle, prepMornMeals, prepMornStatus);
               makeCardGreen(deliverMornCard, deliverMornTitle, deliverMornMeals, deliverMornStatus);

               if (checkForAfternoonRoute())
               {
                  makeCardYellow(prepAftCard, prepAftTitle, prepAftMeals, prepAftStatus);
               }
               else
               {
                  makeCardGrey(prepAftCard, prepAftTitle, prepAftMeals, prepAftStatus);
               }
            }
         }

         // Checked after the morning block, so a finished afternoon prep overrides any colours the
         // morning block gave the afternoon cards.
         if (task.isAfternoonPrep())
         {
            makeCardGreen(checkCard, checkTitle, null, checkStatus);
            makeCardGreen(prepAftCard, prepAftTitle, prepAftMeals, prepAftStatus);

            if (checkForAfternoonRoute())
            {
               makeCardYellow(deliverAftCard, deliverAftTitle, deliverAftMeals, deliverAftStatus);
            }
            else
            {
               makeCardGrey(deliverAftCard, deliverAftTitle, deliverAftMeals, deliverAftStatus);
            }

            if (task.isAfternoonRoute())
            {
               makeCardGreen(checkCard, checkTitle, null, checkStatus);
               makeCardGreen(prepAftCard, prepAftTitle, prepAftMeals, prepAftStatus);
               makeCardGreen(deliverAftCard, deliverAftTitle, deliverAftMeals, deliverAftStatus);
            }
         }
      }
   }

   /**
    * True when any route with MORN_ID has a non-empty getDeliveries(). That size counts daily
    * lists, not deliveries, so a route holding one empty daily list still returns true.
    */
   public boolean checkForMorningRoute()
   {
      boolean hasRoute = false;

      for (Route r : routes)
      {
         if (r.getId().equals(Route.MORN_ID) && r.getDeliveries().size() > 0)
         {
            hasRoute = true;
         }
      }

      return hasRoute;
   }

   /**
    * Same as checkForMorningRoute, but for routes with AFT_ID.
    */
   public boolean checkForAfternoonRoute()
   {
      boolean hasRoute = false;

      for (Route r : routes)
      {
         if (r.getId().equals(Route.AFT_ID) && r.getDeliveries().size() > 0)
         {
            hasRoute = true;
         }
      }

      return hasRoute;
   }

   /**
    * White text on a green background with the "complete" status. meals may be null, as for the
    * inspection card, which has no meals line.
    */
   public void makeCardGreen(View card, TextView title, TextView meals, TextView status)
   {
      card.setBackgroundResource(R.drawable.card_back_green);
      title.setTextColor(Color.parseColor("#ffffff"));

      if (meals != null)
      {
         meals.setTextColor(Color.parseColor("#ffffff"));
      }

      status.setTextColor(Color.parseColor("#ffffff"));
      status.setText(R.string.cardComplete);
   }

   /**
    * Black text on yellow with the "in progress" status. A null meals view is skipped.
    */
   public void makeCardYellow(View card, TextView title, TextView meals, TextView status)
   {
      card.setBackgroundResource(R.drawable.card_back_yellow);
      title.setTextColor(Color.parseColor("#000000"));

      if (meals != null)
      {
         meals.setTextColor(Color.parseColor("#000000"));
      }

      status.setTextColor(Color.parseColor("#000000"));
      status.setText(R.string.cardInProgress);
   }

   /**
    * Grey and red both show the "to do" status. They differ only in background and text colour,
    * black here and white in red.
    */
   public void makeCardGrey(View card, TextView title, TextView meals, TextView status)
   {
      card.setBackgroundResource(R.drawable.card_back);
      title.setTextColor(Color.parseColor("#000000"));

      if (meals != null)
      {
         meals.setTextColor(Color.parseColor("#000000"));
      }

      status.setTextColor(Color.parseColor("#000000"));
      status.setText(R.string.cardToDo);
   }

   public void makeCardRed(View card, TextView title, TextView meals, TextView status)
   {
      card.setBackgroundResource(R.drawable.card_back_red);
      title.setTextColor(Color.parseColor("#ffffff"));

      if (meals != null)
      {
         meals.setTextColor(Color.parseColor("#ffffff"));
      }

      status.setTextColor(Color.parseColor("#ffffff"));
      status.setText(R.string.cardToDo);
   }

   /**
    * Clears the list first so repeated callbacks replace the routes instead of adding them twice.
    * setUi runs before changeTaskAccess, so the cards are shown or hidden before they are
    * coloured.
    */
   @Override
   public void deliveriesReady()
   {
      routes.clear();
      routes.addAll(getMainActivity().getRoutes());
      getMainActivity().checkForCompleteRoutes();
      setUi();
      changeTaskAccess();
   }

   /**
    * Delivery changes reported from the foreground leave this screen unchanged.
    */
   @Override
   public void deliveriesChangedFromForeground()
   {

   }

   /**
    * Back on the home screen closes the whole host activity.
    */
   @Override
   public void backBtn()
   {
      getMainActivity().finish();
   }

   /**
    * The route is stored on the main activity before goToCurrentFragment is called.
    */
   private void goToDriverFragment(Route r)
   {
      getMainActivity().setCurrentRoute(r);
      getMainActivity().goToCurrentFragment(true);
   }
}
