/*
 * Base class for the app's fragments. It gives typed access to the host MainActivity and the
 * DeliveryMapApplication, looks up views in the fragment's own root view, and declares three
 * callbacks that each subclass must implement.
 */
package com.fenvinix.mealsonwheels.viewcontroller.fragments;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.fenvinix.mealsonwheels.DeliveryMapApplication;
import com.fenvinix.mealsonwheels.viewcontroller.MainActivity;

/**
 * Parent class for the various Fragments. Used primarily for connecting fragments to the various
 * parent parts.
 */
public abstract class MoWFragment extends Fragment
{
   protected MainActivity getMainActivity()
   {
      return (MainActivity) getActivity();
   }

   protected DeliveryMapApplication getApp()
   {
      return (DeliveryMapApplication) getActivity().getApplicationContext();
   }

   public View findViewById(int id)
   {
      // getView() is null before onCreateView returns and after the view is destroyed, so call
      // this only while the view exists.
      return this.getView().findViewById(id);
   }

   public abstract void deliveriesReady();

   public abstract void deliveriesChangedFromForeground();

   public abstract void backBtn();
}
