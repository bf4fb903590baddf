/*
 * Static helpers for a delivery-driver app. They check the server-reported version state and
 * prompt for updates, build JSON and DeviceInfo payloads, log the user out, and rank order
 * statuses. They also group deliveries by distance and turn server order JSON into Delivery
 * objects with their addresses, Meal and special items. Order data flows from the "orders" array
 * through convertOrdersJsonToDeliveries, which calls orderJsonToDelivery once per order. The
 * cluster, center and distance helpers then read each Delivery's first waypoint address or
 * destination address geo point. Version state lives in mutable static fields on Constants, so the
 * result of checkVersioning depends on what earlier calls stored there.
 */
package com.fenvinix.mealsonwheels.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenvinix.mealsonwheels.Constants;
import com.fenvinix.mealsonwheels.DeliveryMapApplication;
import com.fenvinix.mealsonwheels.R;
import com.fenvinix.mealsonwheels.model.APIResponse;
import com.fenvinix.mealsonwheels.model.Address;
import com.fenvinix.mealsonwheels.model.Delivery;
import com.fenvinix.mealsonwheels.model.DeviceInfo;
import com.fenvinix.mealsonwheels.model.Meal;
import com.fenvinix.mealsonwheels.model.Route;
import com.fenvinix.mealsonwheels.model.SpecialItem;
import com.fenvinix.mealsonwheels.model.StatBlock;
import com.fenvinix.mealsonwheels.model.User;
import com.fenvinix.mealsonwheels.viewcontroller.LoginPassActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and keeps no fields of its own; any state it changes lives in
 * Constants, the user SharedPreferences or the DeliveryMapApplication passed in.
 */
public class DeliveryMapUtil {
	
	/**
	 * Based on new API features, determine if app should inform user to update or not run app
	 * @param context
	 * @return false if this app version is incompatible, true otherwise
	 */
	public static boolean checkVersioning(final Context context){
		// VERSION_MESSAGE remembers which notice was last given for NEW_VERSION, so each state
		// only notifies once when it first appears; NEW_VERSION values outside the four handled
		// ones change nothing and fall through to return true.
		if(Constants.NEW_VERSION.equals("BETTER_VERSION")){
			if(!Constants.VERSION_MESSAGE.equals("BETTER_VERSION")){
				//we haven't informed user about this yet
				Constants.VERSION_MESSAGE = "BETTER_VERSION";
				// A better-version notice is a single long toast with no repeat, so the reminder
				// timestamp used by the NEW_FEATURE branch is cleared here.
				Toast.makeText(context, context.getString(R.string.versionToast), Toast.LENGTH_LONG).show();
				Constants.VERSION_DATE = null;
			}
		}else if(Constants.NEW_VERSION.equals("NEW_FEATURE")){
			// NEW_FEATURE shows the dialog on first sight, then again each time more than five
			// days have passed since it was last shown.
			if(!Constants.VERSION_MESSAGE.equals("NEW_FEATURE")){
				//we haven't informed user about this yet, or it was reset due to better version message
				Constants.VERSION_MESSAGE = "NEW_FEATURE";
				Constants.VERSION_DATE = new Date();
				displayVersionDialog(context);
			}else{
				//we have informed user about this
				Date now = new Date();
				if(Constants.VERSION_DATE != null){
					// 432000000 ms is 5 × 24 × 60 × 60 × 1000. For example, if the dialog was
					// shown at time t, a call at t plus four days does nothing, while a call at t
					// plus five days and one millisecond shows it again and restarts the count
					// from that call.
					if(now.getTime() - Constants.VERSION_DATE.getTime() > 432000000){//5 days
						//time to remind them of new version again
						Constants.VERSION_DATE = now;
						displayVersionDialog(context);
					}
				}else{
					//no reminder time recorded, reset the message time
					Constants.VERSION_DATE = now;
					displayVersionDialog(context);
				}
			}
		}else if(Constants.NEW_VERSION.equals("OK")){
			Constants.VERSION_MESSAGE = "OK";
		}else if(Constants.NEW_VERSION.equals("INCOMPATIBLE")){
			// INCOMPATIBLE is the only state that makes this method return false; callers use that
			// to stop running the app.
			Constants.VERSION_MESSAGE = "INCOMPATIBLE";
			return false;
		}
		//if we have better version, or if version is up to date, return true
		return true;
	}
	
	/**
	 * The positive button hands off to Util.viewAppInStore and the negative button only dismisses.
	 * The context must be able to host a dialog, which in Android means an Activity rather than
	 * the application context.
	 */
	public static void displayVersionDialog(final Context context){
		new AlertDialog.Builder(context)
        .setTitle(context.getString(R.string.versionDialogTitle))
        .setMessage(context.getString(R.string.versionDialogMessage))
        .setPositiveButton(context.getString(R.string.versionDialogPositiveBtn), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Util.viewAppInStore(context);
            }

        })
        .setNegativeButton(context.getString(R.string.versionDialogNegativeBtn), new DialogInterface.OnClickListener(){

            public void onClick(DialogInterface dialog, int which){
            }

        })
        .show();
	}
	
	/**
	 * Builds a trigger payload of the current position plus the given reason as "type". The
	 * context's application context must be a DeliveryMapApplication, or the cast throws
	 * ClassCastException.
	 */
	public static JSONObject createTriggerObject(Context context, String reason) throws JSONException{
		JSONObject requestObject = new JSONObject();
		DeliveryMapApplication application = (DeliveryMapApplication)context.getApplicationContext();
		double latitude = 0.0;
		double longitude = 0.0;
		// With no known location, both coordinates stay 0.0, so the server receives lat 0 and lng
		// 0 rather than missing keys.
		if(application.getCurrentLocation() != null){
			latitude = application.getCurrentLocation().getLatitude();
			longitude = application.getCurrentLocation().getLongitude();
		}
		requestObject.put("lat",latitude);
		requestObject.put("lng",longitude);
		requestObject.put("type",reason);
		return requestObject;
	}
	
	/**
	 * The stored user preferences are wiped first, so the login screen starts with no saved user.
	 * CLEAR_TASK combined with NEW_TASK removes the existing activity stack, so the back button
	 * cannot return to screens of the logged-out session.
	 */
	public static void appLogoutFromActivity(final Context context){
		SharedPreferences mainPrefs = context.getSharedPreferences(User.USER_PREFS, Context.MODE_PRIVATE);
		mainPrefs.edit().clear().apply();
		Intent loginIntent = new Intent(context, LoginPassActivity.class);
		loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(loginIntent);
	}
	
	/**
	 * Clears the same user preferences as appLogoutFromActivity. Instead of starting an activity,
	 * it sends a "DMOrderNotification" broadcast with invalidId set to true, leaving the receiver
	 * to react to the logout.
	 */
	public static void appLogoutFromService(final Context context){
		SharedPreferences mainPrefs = context.getSharedPreferences(User.USER_PREFS, Context.MODE_PRIVATE);
		mainPrefs.edit().clear().apply();
		Intent mapIntent = new Intent();
		mapIntent.setAction("DMOrderNotification");
		mapIntent.putExtra("invalidId", true);
		mapIntent.addCategory(Intent.CATEGORY_DEFAULT);
		context.sendBroadcast(mapIntent);
	}
	
	/**
	 * Adds fields to the object passed in and returns that same object, so existing keys with
	 * these names are overwritten. Carrier and network type come from TelephonyManager, and
	 * "locale" receives only the language code of the default locale, such as "en".
	 */
	public static JSONObject addLogInfo(Context context, JSONObject jsonObject) throws JSONException{
		TelephonyManager telephonyManager = ((TelephonyManager)
		        context.getSystemService(Context.TELEPHONY_SERVICE));
		jsonObject.put("osVersion", android.os.Build.VERSION.RELEASE);
		jsonObject.put("appVersion", "2.0.4");
		jsonObject.put("platformType", "Android");
		jsonObject.put("deviceType", android.os.Build.MODEL);
		jsonObject.put("carrier",telephonyManager.getNetworkOperatorName());
		jsonObject.put("networkType",Util.networkString(telephonyManager.getNetworkType()));
		jsonObject.put("appId","mow_enroute_vol");
		String locale;
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
			locale = Locale.getDefault().toLanguageTag();
		}else{
			locale = Locale.getDefault().toString().replace("_", "-");
		}
		jsonObject.put("locale",Locale.getDefault().getLanguage());
		return jsonObject;
	}
	
	/**
	 * Maps statuses to their rank in the delivery lifecycle, from NEW = 1 to CANCELLED = 8; null
	 * and any unrecognised string both give 0, which ranks below NEW. isStatusOutdated compares
	 * these ranks.
	 */
	public static int convertStatusToInt(String status){
		if(status == null)
			return 0;
		switch (status){
		case "NEW":
			return 1;
			
		case "ACCEPTED":
			return 2;
			
		case "WAITING":
			return 3;
			
		case "ENROUTE":
			return 4;
			
		case "APPROACHING":
			return 5;
			
		case "AT_LOCATION":
			return 6;
			
		case "DELIVERED":
			return 7;
			
		case "CANCELLED":
			return 8;
			
		default:
			return 0;
		}
	}
	
	
	/**
	 * A waypoint joins a cluster only if at least one member lies within minClusterSize meters of
	 * it and no member lies at or beyond maxClusterSize meters. For example, with min 50 and max
	 * 200, member distances of 30 and 150 pass, but 30 and 250 fail. An empty list fails, because
	 * no member is within the minimum.
	 */
	public static boolean isLocationInCluster(List<Location> locationsInCluster, Location waypoint, int minClusterSize, int maxClusterSize){
		boolean someWithinMin = false, noneBeyondMax = true;
		for(Location inClusterLoc:locationsInCluster){
			if(inClusterLoc.distanceTo(waypoint) <= minClusterSize){
				someWithinMin = true;
			}
			if(inClusterLoc.distanceTo(waypoint) >= maxClusterSize){
				noneBeyondMax = false;
			}
		}
		
		//in cluster only if some location lies within minClusterSize and none lies at or beyond maxClusterSize
		if(!someWithinMin || !noneBeyondMax){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * This method checks if an order can be added to an existing cluster
	 * @param currentCluster deliveries already at this stop
	 * @param newDelivery delivery containing the new waypoint to check against the current cluster
	 * @param minClusterSize in meters
	 * @param maxClusterSize in meters
	 * @return returns TRUE if the waypoint can be inserted into this cluster, FALSE otherwise.
	 */
	public static boolean isDeliveryWaypointInCluster(List<Delivery> currentCluster, Delivery newDelivery, int minClusterSize, int maxClusterSize){
		// Only the first waypoint of each delivery counts, so every delivery here, including
		// newDelivery, needs at least one waypoint address or get(0) throws.
		List<Location> waypointsInCluster = new ArrayList<>();
		for(Delivery inClusterDel:currentCluster){//get all the waypoints into one list for easier parsing
			waypointsInCluster.add(inClusterDel.getWaypointAddresses().get(0).getGeoPoint());
		}
		
		return isLocationInCluster(waypointsInCluster, newDelivery.getWaypointAddresses().get(0).getGeoPoint(), minClusterSize, maxClusterSize);
	}
	
	/**
	 * Same cluster test as isDeliveryWaypointInCluster, but on destination geo points, so each
	 * delivery needs a non-null destination address.
	 */
	public static boolean isDeliveryDestinationInCluster(List<Delivery> currentCluster, Delivery newDelivery, int minClusterSize, int maxClusterSize){
		List<Location> destinationsInCluster = new ArrayList<>();
		for(Delivery inClusterDel:currentCluster){
			destinationsInCluster.add(inClusterDel.getDestinationAddress().getGeoPoint());
		}
		
		return isLocationInCluster(destinationsInCluster, newDelivery.getDestinationAddress().getGeoPoint(), minClusterSize, maxClusterSize);
	}
	
	
	/**
	 * Returns the average position of the deliveries' first waypoints; see findCenterPoint.
	 */
	public static Location findWaypointCenter(List<Delivery> group){
		List<Location> locations = new ArrayList<>();
		
		for(Delivery entry:group){
			locations.add(entry.getWaypointAddresses().get(0).getGeoPoint());
		}
		return findCenterPoint(locations);
	}
	
	/**
	 * Returns the average position of the deliveries' destinations; see findCenterPoint.
	 */
	public static Location findDestinationCenter(List<Delivery> group){
		List<Location> locations = new ArrayList<>();
		
		for(Delivery entry:group){
			locations.add(entry.getDestinationAddress().getGeoPoint());
		}
		return findCenterPoint(locations);
	}
	
	/**
	 * Takes the plain arithmetic mean of the latitudes and longitudes. For example, points at (10,
	 * 20) and (12, 24) give (11, 22). An empty list skips the division and returns a Location left
	 * at its default coordinates of 0, 0.
	 */
	public static Location findCenterPoint(List<Location> locations){
		double latitude = 0;
		double longitude = 0;
		double size = locations.size();
		
		for(Location location:locations){
			latitude = latitude + location.getLatitude();
			longitude = longitude + location.getLongitude();
		}
		
		Location centerPoint = new Location("");
		if(size != 0){
			centerPoint.setLatitude(latitude/size);
			centerPoint.setLongitude(longitude/size);
		}
		return centerPoint;
	}
	
	/**
	 * Returns the largest distanceTo value, in meters, from any location to the given point; an
	 * empty list gives 0.0.
	 */
	public static double findFurthestDistance(List<Location> locations, Location pointInQuestion){
		double furthestDistance = 0.0;
		for(Location location:locations){
			if(location.distanceTo(pointInQuestion) > furthestDistance){
				furthestDistance = location.distanceTo(pointInQuestion);
			}
		}
		return furthestDistance;
	}
	
	/**
	 * Computes the cluster radius around a center from the destination geo points.
	 */
	public static double findDestinationFurthestPoint(List<Delivery> group, Location center){
		List<Location> locations = new ArrayList<>();
		for(Delivery entry:group){
			locations.add(entry.getDestinationAddress().getGeoPoint());
		}
		return findFurthestDistance(locations, center);
	}
	
	/**
	 * Computes the cluster radius around a center from each delivery's first waypoint; each
	 * delivery needs at least one waypoint address.
	 */
	public static double findWaypointFurthestPoint(List<Delivery> group, Location center){
		List<Location> locations = new ArrayList<>();
		for(Delivery entry:group){
			locations.add(entry.getWaypointAddresses().get(0).getGeoPoint());
		}
		return findFurthestDistance(locations, center);
	}
	
	/**
	 * Produces line1, then line2 on its own line only when Util.isStringValid accepts it, then
	 * "city, region zip" on the last line.
	 */
	public static String formatAddress(Address address){
		String formattedAddress = address.getLine1();
		
		if(Util.isStringValid(address.getLine2())){
			formattedAddress = formattedAddress + "\n" + address.getLine2();
		}
		formattedAddress = formattedAddress + "\n" + address.getCity() + ", " + address.getRegion() + " " + address.getZip();
		return formattedAddress;
	}
	
	/**
	 * Same layout as formatAddress, but line2 is always left out.
	 */
	public static String formatAddressNoLine2(Address address){
		return address.getLine1() + "\n"
				+ address.getCity() + ", " + address.getRegion() + " " + address.getZip();
	}
	
	/**
	 * Returns true when the incoming status ranks lower than the stored one, for example stored
	 * ENROUTE (4) against incoming ACCEPTED (2). A stored CANCELLED is never outdated. An equal
	 * rank is not outdated, and an unrecognised incoming status ranks 0, so it is outdated against
	 * any known stored status.
	 */
	public static boolean isStatusOutdated(String existingStatus, String newStatus){
		int existingInt = convertStatusToInt(existingStatus);
		int newInt = convertStatusToInt(newStatus);
		
		if(existingStatus.equals("CANCELLED")){
			return false;
		}
		
		if(newInt < existingInt){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Parses every entry of the required "orders" array but keeps only orders whose courierId
	 * matches the user's id and whose status is not DELIVERED; CANCELLED orders are kept. The
	 * array index is passed through as the fallback ordering number. Every order needs an integer
	 * courierId, or getInt throws JSONException.
	 */
	public static ArrayList<Delivery> convertOrdersJsonToDeliveries(JSONObject jsonObject, User user) throws JSONException, ParseException{
		ArrayList<Delivery> deliveryList = new ArrayList<>();
		
		JSONArray ordersArray = jsonObject.getJSONArray("orders");
		// Collects "index: recipient name" lines for every order, including orders that are
		// dropped, for a single debug log at the end.
		StringBuilder builder = new StringBuilder("");
		for(int i = 0; i < ordersArray.length(); i++){
			boolean mine = true;
			Delivery delivery = orderJsonToDelivery(ordersArray.getJSONObject(i), i);
			builder.append(i);
			builder.append(": ");
			builder.append(delivery.getDestinationAddress().getName());
			builder.append("\n");
			//check to see if this order belongs to this user
			if(ordersArray.getJSONObject(i).getInt("courierId") != user.getUserId()){
				//if the user id doesn't match, this order doesn't belong to this user, so skip it
				mine = false;
			}
			
			if(!delivery.getStatus().equals("DELIVERED") && mine){//skip orders that have been already marked delivered
				deliveryList.add(delivery);
			}
		}
		Util.longLog("DDU", builder.toString());
		
		return deliveryList;
	}
	
	
	/**
	 * Builds one Delivery from an order object. deliveryAddress, deliveryLocation and a non-empty
	 * wayPoints array are required; the first waypoint must have location lat/lng and an area
	 * guid. Missing required keys throw JSONException, and an unparseable start time throws
	 * ParseException. The remaining keys are optional and fall back to the defaults below.
	 */
	public static Delivery orderJsonToDelivery(JSONObject eachOrder, int order) throws JSONException, ParseException{
		JSONObject destinationAddressJson = eachOrder.getJSONObject("deliveryAddress");
		JSONArray waypointsArray = eachOrder.getJSONArray("wayPoints");
		Delivery delivery = new Delivery();
		Address destinationAddress = new Address();
		ArrayList<Address> waypointAddresses = new ArrayList<>();
		
		String deliveryStartTimeFromApi = Util.optJSONString(eachOrder, "deliveryStartTime");
		// The start time is read first as a full UTC timestamp.
		SimpleDateFormat timestampFormat = new SimpleDateFormat("MM/dd/yy h:mm a", Locale.US);
		timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date deliveryStartTime = null;
		try{
			deliveryStartTime = timestampFormat.parse(deliveryStartTimeFromApi);
		}catch(ParseException e){
			//this isn't a full timestamp, it's probably just a time
			e.printStackTrace();
		}
		// The fallback parses a time only, such as "3:45 PM". SimpleDateFormat fills in the
		// missing date fields from the epoch, giving 15:45 UTC on 1 January 1970. If this parse
		// also fails, the ParseException leaves the method.
		if(deliveryStartTime == null){
			timestampFormat = new SimpleDateFormat("h:mm a", Locale.US);
			timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			deliveryStartTime = timestampFormat.parse(deliveryStartTimeFromApi);
		}
		delivery.setDateSent(deliveryStartTime);
		//time-only format in the local time zone for displaying the time sent
		SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a",Locale.US);
		// timeSent is shown in the device's zone. For example, the 15:45 UTC start above displays
		// as "10:45 AM" on a device at UTC-5.
		timeFormat.setTimeZone(TimeZone.getDefault());
		
		Location destinationLoc = new Location("");
		JSONObject destinationLocation = eachOrder.getJSONObject("deliveryLocation");
		// Missing destination coordinates default to 0.0 each, while the waypoint coordinates
		// below use getDouble and are required.
		destinationLoc.setLatitude(destinationLocation.optDouble("lat", 0.0));
		destinationLoc.setLongitude(destinationLocation.optDouble("lng", 0.0));
		
		Location waypointLoc = new Location("");
		waypointLoc.setLatitude(waypointsArray.getJSONObject(0).getJSONObject("location").getDouble("lat"));
		waypointLoc.setLongitude(waypointsArray.getJSONObject(0).getJSONObject("location").getDouble("lng"));
		
		delivery.setAreaGuid(waypointsArray.getJSONObject(0).getJSONObject("area").getString("guid"));
		
		//check for size units type
		String units = Util.optJSONString(eachOrder, "units", "METERS");
		// Any units value other than "FEET", including a missing one, is treated as meters. In
		// feet, the defaults convert to the meter defaults: 328 × 0.3048 = 99.97, which rounds to
		// 100, and 5280 × 0.3048 = 1609.34, which rounds to 1609.
		if(units.equals("FEET")){
			//radii are in feet, convert them to meters
			int originRadius = eachOrder.optInt("originRadius",328);
			int approachingRadius = eachOrder.optInt("approachingRadius",5280);
			int destinationRadius = eachOrder.optInt("destinationRadius",328);
			delivery.setOriginSize(Math.round(originRadius * 0.3048f));
			delivery.setApproachingSize(Math.round(approachingRadius * 0.3048f));
			delivery.setDestinationSize(Math.round(destinationRadius * 0.3048f));
		}else{//leave everything in meters
			delivery.setOriginSize(eachOrder.optInt("originRadius",100));
			delivery.setApproachingSize(eachOrder.optInt("approachingRadius",1609));
			delivery.setDestinationSize(eachOrder.optInt("destinationRadius",100));
		}
		
		//check for image json
		if(eachOrder.has("images")){
			// Proof-of-delivery URLs are appended in array order, and a missing "pod" array adds
			// none.
			JSONObject imagesJson = eachOrder.getJSONObject("images");
			delivery.setSignatureUrl(Util.optJSONString(imagesJson, "signature"));
			JSONArray podUrlArray = imagesJson.optJSONArray("pod");
			if(podUrlArray != null){
				for(int j = 0; j < podUrlArray.length(); j++){
					delivery.addPodUrl(podUrlArray.getString(j));
				}
			}
		}

		JSONObject extensionObject = eachOrder.optJSONObject("extension");
		if(extensionObject != null){
			// The extension's deliveryStartTime is epoch milliseconds, unlike the formatted
			// top-level string parsed above. When the extension object is absent, neither the
			// delivery time nor the window is set here.
			if(extensionObject.has("deliveryStartTime")){
				delivery.setWindowStart(new Date(extensionObject.optLong("deliveryStartTime")));
				//if delivery start time exists, use that time as the delivery time
				delivery.setDeliveryTime(new Date(extensionObject.optLong("deliveryStartTime")));
			}else{
				//use time when order was downloaded as the delivery time
				delivery.setDeliveryTime(new Date());
			}
			if(extensionObject.has("deliveryEndTime")){
				delivery.setWindowEnd(new Date(extensionObject.optLong("deliveryEndTime")));
			}
			delivery.setShipper(Util.optJSONString(extensionObject, "shipper"));//this can still be null
		}

		// Without a "sequence" key, orderingNumber falls back to the position in the orders array,
		// while sequenceNum gets -1. This lets a missing sequence be told apart from a real one.
		delivery.setServerId(eachOrder.optInt("id"));
		delivery.setOrderingNumber(eachOrder.optInt("sequence",order));
		delivery.setSequenceNum(eachOrder.optInt("sequence", -1));
		delivery.setTimeSent(timeFormat.format(deliveryStartTime));
		delivery.setStatus(Util.optJSONString(eachOrder, "status"));
		delivery.setDriverName(Util.optJSONString(eachOrder, "courierName"));
		delivery.setDriverPhone(Util.optJSONString(eachOrder, "courierPhone"));
		delivery.setDriverPhotoUrl(Util.optJSONString(eachOrder, "courierPhotoURL"));
		delivery.setGeofence(eachOrder.optBoolean("geofence", true));
		delivery.setDriverLabel(Util.optJSONString(eachOrder, "courierStatusLabel", ""));
		delivery.setCustomerLabel(Util.optJSONString(eachOrder, "recipientStatusLabel", ""));
		delivery.setOrderNum(Util.optJSONString(eachOrder, "orderNumber"));
		
		// A missing acceptedStamp makes optLong return 0, so dateAccepted becomes the epoch rather
		// than null.
		delivery.setDateAccepted(new Date(eachOrder.optLong("acceptedStamp")));

		destinationAddress.setLine1(Util.optJSONString(destinationAddressJson, "line1"));
		destinationAddress.setLine2(Util.optJSONString(destinationAddressJson, "line2"));
		destinationAddress.setCity(Util.optJSONString(destinationAddressJson, "city"));
		destinationAddress.setRegion(Util.optJSONString(destinationAddressJson, "region"));
		destinationAddress.setZip(Util.optJSONString(destinationAddressJson, "postalCode"));
		// The recipient's name and phone come from the order itself, not from the deliveryAddress
		// object.
		destinationAddress.setPhone(Util.optJSONString(eachOrder, "recipientPhone"));
		destinationAddress.setName(Util.optJSONString(eachOrder, "recipientName"));
		destinationAddress.setGeoPoint(destinationLoc);
		
		// By this point the array has at least one element, since index 0 was already read for the
		// coordinates and area. Only that first waypoint becomes an Address.
		if(waypointsArray.length() > 0){
			Address waypointAddress = new Address();
			JSONObject waypointObject = waypointsArray.getJSONObject(0);
			waypointAddress.setName(Util.optJSONString(waypointObject, "name"));
			waypointAddress.setPhone(Util.optJSONString(waypointObject, "phone"));
			waypointAddress.setLine1(Util.optJSONString(waypointObject, "line1"));
			waypointAddress.setLine2(Util.optJSONString(waypointObject, "line2"));
			waypointAddress.setCity(Util.optJSONString(waypointObject, "city"));
			waypointAddress.setRegion(Util.optJSONString(waypointObject, "region"));
			waypointAddress.setZip(Util.optJSONString(waypointObject, "postalCode"));
			waypointAddress.setGeoPoint(waypointLoc);
			waypointAddresses.add(waypointAddress);
		}
		
		JSONObject ratingObject = eachOrder.optJSONObject("rating");
		// The rating is set only when rating.courier exists; a missing "rate" inside it gives 0.
		if(ratingObject != null){
			JSONObject courierObject = ratingObject.optJSONObject("courier");
			if(courierObject != null){
				delivery.setRating(courierObject.optInt("rate",0));
			}
		}
		
		List<SpecialItem> specialItems = new ArrayList<>();
		boolean noMeal;
		String frozen;
		String dietType;
		String language;
		String gender;
		String delInstr;
		int meals;
		int pieces;
		String routeType = "";
		// noMeal is true whenever itemsType is absent. Defaults differ by path: an extension
		// without itemsType gives "Hot", while no extension gives "Chill/Hot". Both map to
		// TEMP_HOT below. Without an extension, routeType stays "", so the delivery is not marked
		// morning.
		if(extensionObject != null){
			noMeal = !extensionObject.has("itemsType");
			delivery.setRouteName(extensionObject.optString("routeName"));
			// The null fallback leaves routeId null when the key is absent, instead of an empty
			// string.
			delivery.setRouteId(extensionObject.optString("routeId",null));
			frozen = extensionObject.optString("itemsType","Hot");
			dietType = extensionObject.optString("itemsSubType","RG");
			language = eachOrder.optString("recipientLang","English");
			gender = eachOrder.optString("recipientGender","Male");
			delInstr = extensionObject.optString("deliveryInstructions","No instructions today.");
			meals = extensionObject.optInt("numberOfItems",1);
			pieces = extensionObject.optInt("numberOfPieces",1);
			routeType = extensionObject.optString("routeType","");
			// customData is expected as URL-encoded UTF-8 JSON: an array of objects with "number"
			// and "name".
			if(extensionObject.has("customData")){
				String customItemsTextJson = extensionObject.optString("customData");
				if(customItemsTextJson != null){
					JSONArray customItems;
					try{
						customItems = new JSONArray(URLDecoder.decode(extensionObject.optString("customData"),"UTF-8"));
					}catch(JSONException | UnsupportedEncodingException | IllegalArgumentException e){
						e.printStackTrace();
						customItems = null;
					}
					// If decoding or parsing failed, the whole raw string becomes one special item
					// numbered -1.
					if(customItems == null){
						//might be plain text (from API)
						specialItems.add(new SpecialItem(-1,customItemsTextJson));
					}else{
						Util.longLog("DDU",customItems.toString(2));
						//should be properly formatted JSON
						for(int j = 0; j < customItems.length(); j++){
							JSONObject specialItemJson = customItems.getJSONObject(j);
							specialItems.add(new SpecialItem(specialItemJson.optInt("number"),specialItemJson.optString("name")));
						}
					}
				}
			}
		}else{
			noMeal = true;
			frozen = "Chill/Hot";
			dietType = "RG";
			language = "English";
			gender = "Male";
			delInstr = "No instructions today.";
			meals = 1;
			pieces = 1;
		}

		//meal type codes passed to Meal
		int frozenType;
		// Matching ignores case. The default label sits with "hot", so any unlisted value,
		// including the no-extension default "Chill/Hot", becomes TEMP_HOT.
		switch (frozen.toLowerCase()){
			default:
			case "hot":
				frozenType = Meal.TEMP_HOT;
				break;
			case "chilled":
				frozenType = Meal.TEMP_CHILL;
				break;
			case "frozen":
				frozenType = Meal.TEMP_FROZEN;
				break;
			case "hdg":
			case "nav center":
				frozenType = Meal.TEMP_NAV_CENTER;
				break;
		}

		//diet codes passed to Meal; unrecognised sub types get 1
		int dietId;
		// Only the full names are matched. Short codes such as the default "RG" lowercase to "rg",
		// match no case, and get TYPE_LS.
		switch (dietType.toLowerCase()){
			case "regular":
				dietId = Meal.TYPE_RG;
				break;
			case "mechanically softened":
				dietId = Meal.TYPE_MS;
				break;
			case "diabetic":
				dietId = Meal.TYPE_DB;
				break;
			default:
				dietId = Meal.TYPE_LS;
				break;
		}
		
		Meal meal = new Meal(frozenType, dietId);
		meal.setDeliveryInstructions(delInstr);
		meal.setLanguage(language);
		meal.setGender(gender);
		meal.setMealNum(meals);
		meal.setPacks(pieces);
		meal.setNoMeal(noMeal);
		// Only an exact, case-sensitive "morning" sets the morning flag.
		delivery.setMorning(routeType.equals("morning"));
		for(SpecialItem specialItem:specialItems){
			delivery.addSpecialItem(specialItem.getNumber(), specialItem.getName());
		}
		
		//check for notes
		JSONArray notesArray = eachOrder.optJSONArray("driverNotes");
		// Entries that are not JSON objects are skipped. Because optString returns an empty string
		// for a missing "note", such entries add an empty note.
		if(notesArray != null){
			for(int i = 0; i < notesArray.length(); i++){
				JSONObject noteObject = notesArray.optJSONObject(i);
				if(noteObject != null){
					String noteStr = noteObject.optString("note");
					if(noteStr != null){
						delivery.addNote(noteStr);
					}
				}
			}
		}

		// The meal and both addresses are attached last, after all parsing that could throw has
		// finished, so a failed parse never returns a half-built Delivery.
		delivery.setMeal(meal);
		delivery.setDestinationAddress(destinationAddress);
		delivery.setWaypointAddresses(waypointAddresses);
		return delivery;
	}
	
	/**
	 * Fetches stats for the current group's guid. A body that Util.isJSONValid rejects is replaced
	 * by an empty object, so an error response still has something to log. Each top-level key
	 * whose value is an object becomes one Stats entry typed by that key, and missing counters
	 * read as 0.
	 */
	public static void getUserStats(DeliveryMapApplication application){
		APIResponse apiResponse = APIAdapter.getStats(application, application.getCurrentGroup().getGuid());
		try {
			JSONObject masterStatsBlock = new JSONObject();
			if(Util.isJSONValid(apiResponse.getResponseBody())){
				masterStatsBlock = new JSONObject(apiResponse.getResponseBody());
			}

			StatBlock userStatBlock;
			// Both an error response and a JSONException store zeroed stats through
			// populateFakeStats, so the user always ends up with a saved StatBlock unless that
			// call fails too.
			if(!apiResponse.isError()){
				Log.d("UserStats", "StatResponse:\n"+masterStatsBlock.toString(2));
				//parse the received JSON
				userStatBlock = new StatBlock();

				for(Iterator<String> timeframeIterator = masterStatsBlock.keys(); timeframeIterator.hasNext(); ) {
					String type = timeframeIterator.next();
					// A Stats object is created for every key, but only those whose value is a
					// JSON object are added to the block; any other value is silently ignored.
					StatBlock.Stats typeStats = userStatBlock.createNewStats();
					if (masterStatsBlock.get(type) instanceof JSONObject) {
						JSONObject timeframeJson = (JSONObject)masterStatsBlock.get(type);
						typeStats.setType(type);
						typeStats.setKilosDriven(timeframeJson.optInt("kilometersDriven"));
						typeStats.setClockHours(timeframeJson.optInt("clockInHours"));
						typeStats.setOrdersNew(timeframeJson.optInt("ordersNew"));
						typeStats.setOrdersRejected(timeframeJson.optInt("ordersRejected"));
						typeStats.setOrdersAccepted(timeframeJson.optInt("ordersAccepted"));
						typeStats.setOrdersActive(timeframeJson.optInt("ordersActive"));
						typeStats.setOrdersDelivered(timeframeJson.optInt("ordersDelivered"));
						typeStats.setOrdersCanceled(timeframeJson.optInt("ordersCanceled"));
						typeStats.setOrdersCompleted(timeframeJson.optInt("ordersCompleted"));
						typeStats.setTopSpeed(timeframeJson.optInt("topSpeed"));
						userStatBlock.addStats(typeStats);
					}
				}
				//store the result on the current user
				application.getCurrentUser().setStats(userStatBlock);
				// The stats are persisted through saveUser as well as set in memory.
				application.getCurrentUser().saveUser(application);
			}else{
				//on error populate fake stats (0)
				populateFakeStats(application);
				Log.d("UserStats", "Error StatResponse:\n"+masterStatsBlock.toString(2));
			}
		} catch (JSONException e) {
			//on error populate fake stats
			populateFakeStats(application);
			e.printStackTrace();
		}

	}
	
	/**
	 * Builds stats for the timeframes "today", "year-to-date" and "total" from one shared empty
	 * object, so every counter reads as 0. It runs them through the same parse steps as
	 * getUserStats, so the stored block has the same shape as real stats.
	 */
	public static void populateFakeStats(DeliveryMapApplication application){
		try {
			JSONObject fakeStats = new JSONObject();
			JSONObject fakeValues = new JSONObject();
			//single empty block for all timeframes
			fakeStats.put("today", fakeValues);
			fakeStats.put("year-to-date", fakeValues);
			fakeStats.put("total", fakeValues);
			
			StatBlock userStatBlock = new StatBlock();
			// Any JSONException here is only printed, leaving the user's previous stats unchanged.
			for(Iterator<String> timeframeIterator = fakeStats.keys(); timeframeIterator.hasNext(); ) {
				String type = timeframeIterator.next();
				StatBlock.Stats typeStats = userStatBlock.createNewStats();
				if (fakeStats.get(type) instanceof JSONObject) {
					JSONObject timeframeJson = (JSONObject)fakeStats.get(type);
					typeStats.setType(type);
					typeStats.setKilosDriven(timeframeJson.optInt("kilometersDriven"));
					typeStats.setClockHours(timeframeJson.optInt("clockInHours"));
					typeStats.setOrdersNew(timeframeJson.optInt("ordersNew"));
					typeStats.setOrdersRejected(timeframeJson.optInt("ordersRejected"));
					typeStats.setOrdersAccepted(timeframeJson.optInt("ordersAccepted"));
					typeStats.setOrdersActive(timeframeJson.optInt("ordersActive"));
					typeStats.setOrdersDelivered(timeframeJson.optInt("ordersDelivered"));
					typeStats.setOrdersCanceled(timeframeJson.optInt("ordersCanceled"));
					typeStats.setOrdersCompleted(timeframeJson.optInt("ordersCompleted"));
					typeStats.setTopSpeed(timeframeJson.optInt("topSpeed"));
					userStatBlock.addStats(typeStats);
				}
			}
			//store the result on the current user
			application.getCurrentUser().setStats(userStatBlock);
			application.getCurrentUser().saveUser(application);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Rounds the percent down to a multiple of ten to pick a drawable. For example, 57 selects
	 * progress_50_percent. Negative values select 0 percent, and anything from 100 up selects 100
	 * percent.
	 */
	public static void switchProgressImage(int progressPercent, ImageView image){
		if(progressPercent < 10){
			image.setImageResource(R.drawable.progress_0_percent);
		}else if(progressPercent < 20){
			image.setImageResource(R.drawable.progress_10_percent);
		}else if(progressPercent < 30){
			image.setImageResource(R.drawable.progress_20_percent);
		}else if(progressPercent < 40){
			image.setImageResource(R.drawable.progress_30_percent);
		}else if(progressPercent < 50){
			image.setImageResource(R.drawable.progress_40_percent);
		}else if(progressPercent < 60){
			image.setImageResource(R.drawable.progress_50_percent);
		}else if(progressPercent < 70){
			image.setImageResource(R.drawable.progress_60_percent);
		}else if(progressPercent < 80){
			image.setImageResource(R.drawable.progress_70_percent);
		}else if(progressPercent < 90){
			image.setImageResource(R.drawable.progress_80_percent);
		}else if(progressPercent < 100){
			image.setImageResource(R.drawable.progress_90_percent);
		}else{
			image.setImageResource(R.drawable.progress_100_percent);
		}
	}
	
	/**
	 * Returns true only if both routes hold the same number of deliveries, and each displayed
	 * delivery has a match by serverId in the updating route with equal status, rating, note count
	 * and ordering number. Every difference found is logged before the result is returned, instead
	 * of stopping at the first one.
	 */
	public static boolean deliveriesCurrent(Route displayedRoute, Route updatingRoute){
		boolean current = true;
		List<Delivery> displayedDeliveries = new ArrayList<>();
		List<Delivery> deliveries = new ArrayList<>();
		for(List<Delivery> stopDels: displayedRoute.getDeliveries()){//this is a nested list, need to flatten it
			displayedDeliveries.addAll(stopDels);
		}
		for(List<Delivery> stopDels: updatingRoute.getDeliveries()){//this is a nested list, need to flatten it
			deliveries.addAll(stopDels);
		}
		//check that list is the same size
		if(displayedDeliveries.size() != deliveries.size()){
			Util.longLog("StopList", "displayRoute size: "+displayedDeliveries.size()+"\ndeliveries size: "+deliveries.size());
			return false;
		}
		
		for(Delivery displayedDelivery:displayedDeliveries){
			boolean idInList = false;
			// This is a nested scan over all updating deliveries, so the cost grows with the
			// square of the delivery count.
			for(Delivery delivery:deliveries){
				if(displayedDelivery.getServerId() == delivery.getServerId()){
					idInList = true;
					if(!displayedDelivery.getStatus().equals(delivery.getStatus())){
						Util.longLog("StopList", "Display Id: "+displayedDelivery.getServerId()+" Display status: "+displayedDelivery.getStatus()+
								"\nUpdate Id: "+delivery.getServerId()+" Update status: "+delivery.getStatus());
						current = false;
					}
					if(displayedDelivery.getRating() != delivery.getRating()){
						Util.longLog("StopList", "Display Id: "+displayedDelivery.getServerId()+" Display rating: "+displayedDelivery.getRating()+
								"\nUpdate Id: "+delivery.getServerId()+" Update rating: "+delivery.getRating());
						current = false;
					}
					if(displayedDelivery.getNotes().size() != delivery.getNotes().size()){
						Util.longLog("StopList", "Display Id: "+displayedDelivery.getServerId()+" Display note size: "+displayedDelivery.getNotes().size()+
								"\nUpdate Id: "+delivery.getServerId()+" Update note size: "+delivery.getNotes().size());
						current = false;
					}
					if(displayedDelivery.getOrderingNumber() != delivery.getOrderingNumber()){
						Util.longLog("StopList", "Display Id: "+displayedDelivery.getServerId()+" Display order: "+displayedDelivery.getOrderingNumber()+
								"\nUpdate Id: "+delivery.getServerId()+" Update order: "+delivery.getOrderingNumber());
						current = false;
					}
				}
			}
			if(!idInList){
				Util.longLog("StopList", "No match for id: "+displayedDelivery.getServerId());
				current = false;
			}
		}
		if(current){
			Util.longLog("StopList", "No discrepancies found");
		}
		return current;
	}
	
	/**
	 * Fills a DeviceInfo with the same device fields as addLogInfo, plus the push id. When no
	 * TelephonyManager is available, carrier and network type are left unset instead of failing.
	 */
	public static DeviceInfo getDeviceInfo(Context context, String pushId){
		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.setAppVersion("2.0.4");
		deviceInfo.setPlatformType("Android");
		deviceInfo.setOsVersion(android.os.Build.VERSION.RELEASE);
		deviceInfo.setDeviceType(android.os.Build.MODEL);
		deviceInfo.setPushId(pushId);
		TelephonyManager telephonyManager = ((TelephonyManager)
		        context.getSystemService(Context.TELEPHONY_SERVICE));
		if(telephonyManager != null){
			deviceInfo.setCarrier(telephonyManager.getNetworkOperatorName());
			deviceInfo.setNetworkType(Util.networkString(telephonyManager.getNetworkType()));
		}
		
		return deviceInfo;
	}

	/**
	 * The inverse of convertStatusToInt for 1 through 8. Any other value, including the 0 that
	 * convertStatusToInt gives for unknown statuses, returns null.
	 */
	public static String convertIntToStatus(int status){
		switch (status){
			case 1:
				return "NEW";

			case 2:
				return "ACCEPTED";

			case 3:
				return "WAITING";

			case 4:
				return "ENROUTE";

			case 5:
				return "APPROACHING";

			case 6:
				return "AT_LOCATION";

			case 7:
				return "DELIVERED";

			case 8:
				return "CANCELLED";
		}
		return null;
	}
}
