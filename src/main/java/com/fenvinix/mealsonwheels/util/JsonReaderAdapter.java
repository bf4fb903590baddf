/*
 * Turns a JSON delivery feed into a list of Delivery objects by streaming it with an Android
 * JsonReader. parseDeliveryJson finds the top-level "orders" array, and parseOrderArray hands each
 * order object to readDeliveryObjectData. That method chooses a branch by token type and then by
 * key, writing most values straight onto the Delivery and gathering meal-related values in a
 * per-order map. convertMapToMeal then turns the map into a Meal and the delivery's special items.
 * getAddress and getWaypoints read address objects, and the optNext helpers each consume exactly
 * one value whatever its type, so every begin call stays paired with its end call and the reader
 * stays in step.
 */
package com.fenvinix.mealsonwheels.util;

import android.location.Location;
import android.util.JsonReader;
import android.util.JsonToken;

import com.fenvinix.mealsonwheels.model.Address;
import com.fenvinix.mealsonwheels.model.Delivery;
import com.fenvinix.mealsonwheels.model.Meal;
import com.fenvinix.mealsonwheels.model.SpecialItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods with no instance state; the reader, the Delivery being filled and the
 * meal map are all passed through parameters, so the only shared state is the reader's position.
 */
public class JsonReaderAdapter {
    /**
     * Only ever passed as the tag argument to readerLog.
     */
    public static final String TAG = "JsonReaderAdapter";


    /*
     *  Parsing functions
     * */
    public static ArrayList<Delivery> parseDeliveryJson(InputStream in) throws IOException, ParseException {
        // Our delivery list
        ArrayList<Delivery> deliveries = new ArrayList<>();

        // JsonReader
        JsonReader jsonReader = null;
        // The reader is declared outside the try so the null check below can tell whether setup
        // succeeded.
        InputStreamReader isr;
        try {
            // No charset is given, so the stream is decoded with the platform default charset.
            isr = new InputStreamReader(in);
            jsonReader = new JsonReader(isr);
            // Lenient mode lets JsonReader accept input that strict JSON rejects, such as unquoted
            // names or single-quoted strings.
            jsonReader.setLenient(true);
        } catch (Exception e) {
            // If setting up the reader fails, the error is only printed and jsonReader stays null,
            // so the method returns an empty list instead of throwing.
            e.printStackTrace();
        }

        // begin the parse
        if (jsonReader != null && jsonReader.peek() == JsonToken.BEGIN_OBJECT) {
            // we begin our parse by getting the list of orders
            jsonReader.beginObject();

            // Walks the top-level object's keys one by one; a stream whose first token is not an
            // object skips this block entirely and yields an empty list.
            while (jsonReader.peek() != JsonToken.END_OBJECT) {
                String label = jsonReader.nextName();
                readerLog(TAG, label);

                // check for the orders key
                if (label.equals("orders")) {
                    // If "orders" appears more than once, each occurrence replaces the list, so
                    // only the last array's deliveries are returned.
                    readerLog(TAG, "orders found, beginning parse");

                    // parse the orders
                    deliveries = parseOrderArray(jsonReader);

                } else {
                    // continue
                    jsonReader.skipValue();
                }
            }
            // Closes the top-level object; the stream itself is left open, so closing it stays the
            // caller's job.
            jsonReader.endObject();
        }

        // Empty when the input has no top-level object or no "orders" key; a malformed order
        // propagates IOException or ParseException instead.
        return deliveries;
    }

    /**
     * Expects the reader to be positioned just before an array whose every element is an object,
     * because readDeliveryObjectData begins with beginObject and throws on anything else.
     */
    public static ArrayList<Delivery> parseOrderArray(JsonReader jsonReader) throws IOException, ParseException {
        ArrayList<Delivery> deliveries = new ArrayList<>();

        jsonReader.beginArray();

        // The token is peeked once before the loop and again after each order, so an empty array
        // returns an empty list without building any Delivery.
        JsonToken nextToken = jsonReader.peek();
        readerLog(TAG, "Outside Array Loop");
        int currentIndex = 0;


        // Each pass consumes exactly one whole order object, which is what lets the peek at the
        // end of the loop see the next element or END_ARRAY.
        while (nextToken != JsonToken.END_ARRAY) {
            readerLog(TAG, "Order Array loop begun");
            Delivery deliveryObj = new Delivery();
            // The array position is the default ordering number; a "sequence" value other than -1
            // found while reading overrides it.
            deliveryObj.setOrderingNumber(currentIndex);
            // A fresh map per order keeps meal values from one order from leaking into the next.
            DefaultHashMap<String, Object> mealMap = new DefaultHashMap<>();

            // parseId is true only at this top level, so only the order's own "id" becomes the
            // server id and ids inside nested objects are skipped.
            readDeliveryObjectData(jsonReader, deliveryObj, mealMap, currentIndex, true);

            // a Meal is built from the meal values collected while reading the order
            deliveryObj.setMeal(convertMapToMeal(mealMap, deliveryObj));

            // Deliveries keep array order here, whatever ordering numbers they were given.
            deliveries.add(deliveryObj);

            // update the loop condition
            nextToken = jsonReader.peek();
            // Counts array elements, so the third order gets index 2 whether or not it carries a
            // sequence.
            currentIndex++;
        }

        // Consumes the closing bracket so the caller's loop can move on to the next top-level key.
        jsonReader.endArray();

        return deliveries;
    }

    /**
     * Consumes one complete JSON object, from beginObject through endObject, filling deliveryObj
     * and mealMap from the keys it recognises and skipping the rest. Nested objects with
     * unrecognised keys are handled by recursion, so their fields merge into the same delivery and
     * map.
     */
    private static void readDeliveryObjectData(JsonReader jsonReader, Delivery deliveryObj, DefaultHashMap<String, Object> mealMap,
                                               int currentIndex, boolean parseId) throws IOException, ParseException {
        jsonReader.beginObject();
        readerLog(TAG, "Delivery Object loop begun");
        while (jsonReader.peek() != JsonToken.END_OBJECT) {
            String label = jsonReader.nextName();
            readerLog(TAG, label);

            // The branch is chosen by token type first, so a key such as deliveryStartTime is read
            // as epoch milliseconds when it is a number and as formatted text when it is a string;
            // any key and type pair not listed falls to a default that skips the value.
            JsonToken peekToken = jsonReader.peek();
            switch (peekToken) {
                case NUMBER:
                    switch (label) {
                        // the id from MoW servers
                        case "id":
                            // check whether or not to parse
                            if (parseId) {
                                // With parseId false the number is still consumed by skipValue,
                                // which keeps the reader aligned.
                                deliveryObj.setServerId(optNextInt(jsonReader, -1));
                            } else {
                                // skip the number
                                jsonReader.skipValue();
                            }
                            break;
                        case "deliveryStartTime":
                            // Read as milliseconds since the epoch; for example 0 gives midnight
                            // UTC on the first day of 1970, and the same instant opens both the
                            // window and the delivery time.
                            Long startTime = optNextLong(jsonReader, 0L);
                            // set starting time for the window and delivery time
                            deliveryObj.setWindowStart(new Date(startTime));
                            deliveryObj.setDeliveryTime(new Date(startTime));
                            break;
                        case "deliveryEndTime":
                            Long endTime = optNextLong(jsonReader, 0L);
                            // set end time for the window
                            deliveryObj.setWindowEnd(new Date(endTime));
                            break;
                        case "sequence":
                            // The ordering number falls back to the array index only when the
                            // sequence is exactly -1, but sequenceNum keeps the raw value, -1
                            // included.
                            int seq = optNextInt(jsonReader, -1);
                            // if there is no sequence number, order by the position in the array
                            deliveryObj.setOrderingNumber(seq == -1 ? currentIndex : seq);
                            deliveryObj.setSequenceNum(seq);
                            break;
                        case "acceptedStamp":
                            Long accepted = optNextLong(jsonReader, 0L);
                            deliveryObj.setDateAccepted(new Date(accepted));
                            break;
                        case "numberOfItems":
                            // Stored as a boxed Integer because convertMapToMeal casts it back
                            // with (Integer).
                            mealMap.put("numberOfItems", optNextInt(jsonReader, 1));
                            break;
                        case "numberOfPieces":
                            mealMap.put("numberOfPieces", optNextInt(jsonReader, 1));
                            break;
                        case "destinationRadius":
                            // Destination and origin sizes default to 100, while the approaching
                            // size below has its own default.
                            deliveryObj.setDestinationSize(optNextInt(jsonReader, 100));
                            break;
                        case "originRadius":
                            deliveryObj.setOriginSize(optNextInt(jsonReader, 100));
                            break;
                        case "approachingRadius":
                            // radius in meters
                            deliveryObj.setApproachingSize(optNextInt(jsonReader, 1609));
                            break;
                        default:
                            // handle unexpected objects
                            jsonReader.skipValue();
                            break;
                    }
                    break;
                case STRING:
                    switch (label) {
                        case "deliveryStartTime":
                            // there are two variations on the data here, one parses like this, the other is just hh:mm AM/PM
                            String timeAndDate = optNextString(jsonReader, null);
                            // a "null" time is left unset, as a missing one is
                            if (timeAndDate == null) break;

                            // UTC is used for parsing, so "03/14/21 5:30 PM" becomes 17:30 UTC on
                            // that date.
                            SimpleDateFormat time1Format = new SimpleDateFormat("MM/dd/yy h:mm a", Locale.US);
                            time1Format.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date date = null;
                            try {
                                // A failed first parse is only printed, leaving date null, which
                                // is the signal to try the shorter pattern.
                                date = time1Format.parse(timeAndDate);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // date is only set if this parse succeeds
                            if (date == null) {
                                // else assume it is 'hh:mm AM/PM'
                                SimpleDateFormat time2Format = new SimpleDateFormat("h:mm a", Locale.US);
                                time2Format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                // This second parse is not caught, so a string matching neither
                                // pattern throws ParseException out of the whole parse. A
                                // time-only value such as "9:15 AM" parses to that time on the
                                // first day of 1970 in UTC.
                                date = time2Format.parse(timeAndDate);
                            }

                            deliveryObj.setDateSent(date);

                            // we will just keep a basic String for the time sent field
                            SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);
                            // The display string uses the device's zone, so the 17:30 UTC example
                            // above becomes "12:30 PM" on a device at UTC-5.
                            timeFormat.setTimeZone(TimeZone.getDefault());
                            String rawTime = timeFormat.format(date);

                            deliveryObj.setTimeSent(rawTime);

                            break;
                        case "itemsType":
                            // A "null" string becomes "", but the key is still stored, so
                            // convertMapToMeal counts the order as having a meal.
                            mealMap.put("itemsType", optNextString(jsonReader, ""));
                            break;
                        case "itemsSubType":
                            mealMap.put("itemsSubType", optNextString(jsonReader, ""));
                            break;
                        case "routeType":
                            mealMap.put("routeType", optNextString(jsonReader, ""));
                            break;
                        case "recipientLang":
                            mealMap.put("recipientLang", optNextString(jsonReader, ""));
                            break;
                        case "routeId":
                            mealMap.put("routeId", optNextString(jsonReader, ""));
                            break;
                        case "routeName":
                            mealMap.put("routeName", optNextString(jsonReader, ""));
                            break;
                        case "recipientGender":
                            mealMap.put("recipientGender", optNextString(jsonReader, ""));
                            break;
                        case "status":
                            deliveryObj.setStatus(optNextString(jsonReader, ""));
                            break;
                        case "courierName":
                            deliveryObj.setDriverName(optNextString(jsonReader, ""));
                            break;
                        case "courierPhone":
                            deliveryObj.setDriverPhone(optNextString(jsonReader, ""));
                            break;
                        case "courierPhotoURL":
                            deliveryObj.setDriverPhotoUrl(optNextString(jsonReader, ""));
                            break;
                        case "courierStatusLabel":
                            deliveryObj.setDriverLabel(optNextString(jsonReader, ""));
                            break;
                        case "recipientStatusLabel":
                            deliveryObj.setCustomerLabel(optNextString(jsonReader, ""));
                            break;
                        case "recipientName":
                            String recipientName = optNextString(jsonReader, "");
                            // The name goes onto the current destination address and is also kept
                            // on the delivery, so a deliveryAddress read later can copy it onto
                            // its fresh Address.
                            deliveryObj.getDestinationAddress().setName(recipientName);
                            deliveryObj.setRecipientName(recipientName);
                            break;
                        case "recipientPhone":
                            String recipientPhone = optNextString(jsonReader, "");
                            deliveryObj.getDestinationAddress().setPhone(recipientPhone);
                            deliveryObj.setRecipientPhone(recipientPhone);
                            break;
                        case "orderNumber":
                            deliveryObj.setOrderNum(optNextString(jsonReader, ""));
                            break;
                        case "signature":
                            // Signature and shipper use null as their default, so a missing or
                            // "null" value clears the field and does not set an empty string.
                            deliveryObj.setSignatureUrl(optNextString(jsonReader, null));
                            break;
                        case "shipper":
                            deliveryObj.setShipper(optNextString(jsonReader, null));
                            break;
                        case "deliveryInstructions":
                            // A "null" string stores this default text, not null, so the
                            // instructions are never null once this key is seen.
                            mealMap.put("deliveryInstructions", optNextString(jsonReader, "No instructions today."));
                            break;
                        case "customData":
                            // The string "null" stores a null value under the key, which
                            // convertMapToMeal treats as present but without special items.
                            mealMap.put("customData", optNextString(jsonReader, null));
                            break;
                        case "mapGroupGUID":
                            deliveryObj.setParentGUID(optNextString(jsonReader, null));
                            break;
                        case "surveyGuid":
                            // only used if no survey id has been set yet
                            if (deliveryObj.getSurveyId() == null || deliveryObj.getSurveyId().isEmpty()) {
                                deliveryObj.setSurveyId(optNextString(jsonReader, null));
                            } else {
                                jsonReader.skipValue();
                            }
                            break;
                        case "surveyId":
                            // same note, we only want this if we have no survey id yet
                            if (deliveryObj.getSurveyId() == null || deliveryObj.getSurveyId().isEmpty()) {
                                deliveryObj.setSurveyId(optNextString(jsonReader, null));
                            } else {
                                jsonReader.skipValue();
                            }
                            break;
                        case "surveyRecipientGuid":
                            deliveryObj.setRecipientGUID(optNextString(jsonReader, null));
                            break;
                        default:
                            jsonReader.skipValue();
                            break;
                    }
                    break;
                case BEGIN_OBJECT:
                    switch (label) {
                        case "deliveryAddress":
                            // the delivery address and destination address refer to the same
                            // physical location, so the recipient values are copied over.
                            jsonReader.beginObject();
                            // waypoint is false, so an "area" object inside the delivery address
                            // is skipped and does not set the area guid.
                            Address destinationAddress = getAddress(jsonReader, deliveryObj, false);
                            // recipient specifics
                            if (deliveryObj.getRecipientName() != null && !deliveryObj.getRecipientName().isEmpty())
                                destinationAddress.setName(deliveryObj.getRecipientName());
                            // The recipient name and phone, once seen, take priority over any name
                            // or phone inside the address object.
                            if (deliveryObj.getRecipientPhone() != null && !deliveryObj.getRecipientPhone().isEmpty())
                                destinationAddress.setPhone(deliveryObj.getRecipientPhone());

                            // keep coordinates already provided by deliveryLocation
                            if (deliveryObj.getDestinationAddress().getGeoPoint() != null)
                                destinationAddress.setGeoPoint(deliveryObj.getDestinationAddress().getGeoPoint());
                            // Replaces the destination Address object, so anything set on the
                            // previous one that was not copied above is dropped.
                            deliveryObj.setDestinationAddress(destinationAddress);
                            jsonReader.endObject();
                            break;
                        case "deliveryLocation":
                            // The provider name is empty; a missing lat or lng stays at Location's
                            // initial 0.0, and a non-number one is read as 0.0.
                            Location deliveryLocation = new Location("");
                            jsonReader.beginObject();

                            while (jsonReader.peek() != JsonToken.END_OBJECT) {
                                label = jsonReader.nextName();

                                if (label.equals("lat")) {
                                    deliveryLocation.setLatitude(optNextDouble(jsonReader, 0.0));
                                } else if (label.equals("lng")) {
                                    deliveryLocation.setLongitude(optNextDouble(jsonReader, 0.0));
                                } else {
                                    jsonReader.skipValue();
                                }
                            }

                            // This calls getDestinationAddress without a null check, so a
                            // destination address must already exist at this point.
                            deliveryObj.getDestinationAddress().setGeoPoint(deliveryLocation);
                            jsonReader.endObject();
                            break;
                        case "rating":
                            // courier rating is contained here
                            jsonReader.beginObject();

                            // Reads only rating.courier.rate; every other key at either level is
                            // skipped as a whole value.
                            while (jsonReader.peek() != JsonToken.END_OBJECT) {
                                label = jsonReader.nextName();

                                if (label.equals("courier")) {
                                    jsonReader.beginObject();

                                    while (jsonReader.peek() != JsonToken.END_OBJECT) {
                                        label = jsonReader.nextName();

                                        if (label.equals("rate")) {
                                            deliveryObj.setRating(optNextInt(jsonReader, 0));
                                        } else {
                                            jsonReader.skipValue();
                                        }
                                    }
                                    jsonReader.endObject();
                                } else {
                                    jsonReader.skipValue();
                                }
                            }
                            jsonReader.endObject();
                            break;
                        default:
                            // Unknown nested objects are read with the same delivery and map but
                            // with parseId false, so their fields, such as a nested status or
                            // itemsType, are applied as if they were top-level keys, except "id".
                            readDeliveryObjectData(jsonReader, deliveryObj, mealMap, currentIndex, false);
                            break;
                    }
                    break;
                case BEGIN_ARRAY:
                    switch (label) {
                        case "pod":
                            // there is an array of pod urls coming with each delivery
                            jsonReader.beginArray();

                            while (jsonReader.peek() != JsonToken.END_ARRAY) {
                                // Each element is read with nextString, which accepts strings and
                                // numbers; a null, object or array element makes JsonReader throw.
                                deliveryObj.addPodUrl(jsonReader.nextString());
                            }

                            jsonReader.endArray();
                            break;
                        case "wayPoints":
                            // array of 'address objects'
                            jsonReader.beginArray();
                            // getWaypoints reads until END_ARRAY but does not consume either
                            // bracket, so both are handled here.
                            deliveryObj.setWaypointAddresses(getWaypoints(jsonReader, deliveryObj));
                            jsonReader.endArray();
                            break;
                        case "driverNotes":
                            // array of 'note objects'
                            jsonReader.beginArray();

                            // Each note object adds its "note" string, and a "null" note is added
                            // as an empty string.
                            while (jsonReader.peek() != JsonToken.END_ARRAY) {
                                if (jsonReader.peek() == JsonToken.BEGIN_OBJECT) {
                                    jsonReader.beginObject();

                                    while (jsonReader.peek() != JsonToken.END_OBJECT) {
                                        label = jsonReader.nextName();

                                        if (label.equals("note")) {
                                            deliveryObj.addNote(optNextString(jsonReader, ""));
                                        } else {
                                            jsonReader.skipValue();
                                        }
                                    }

                                    jsonReader.endObject();
                                } else {
                                    // Elements that are not objects, such as bare strings, are
                                    // skipped so the array can still be read to its end.
                                    jsonReader.skipValue();
                                }
                            }
                            jsonReader.endArray();
                            break;
                        default:
                            jsonReader.skipValue();
                            break;
                    }
                    break;
                case BOOLEAN:
                    switch (label) {
                        case "geofence":
                            // The true default only applies to a non-boolean token, which never
                            // reaches this branch.
                            deliveryObj.setGeofence(optNextBoolean(jsonReader, true));
                            break;
                        default:
                            jsonReader.skipValue();
                            break;
                    }
                    break;
                default:
                    // NULL values and any other token types are consumed and ignored.
                    jsonReader.skipValue();
                    break;
            }
        }
        // Closing here pairs with the beginObject at the top, which is what lets the recursive
        // call at the BEGIN_OBJECT default return with the reader just past the nested object.
        jsonReader.endObject();
    }

    /**
     * Expects the reader to be just inside an array of objects and stops at END_ARRAY without
     * consuming it. An empty array gives an empty list.
     */
    public static ArrayList<Address> getWaypoints(JsonReader jsonReader, Delivery delivery) throws IOException {
        // Waypoint list
        ArrayList<Address> waypoints = new ArrayList<>();

        // loop over each address object
        while (jsonReader.peek() != JsonToken.END_ARRAY) {
            // getAddress reads the members but not the braces, so each object is opened and closed
            // here.
            jsonReader.beginObject();

            // get the address
            Address address = getAddress(jsonReader, delivery, true);
            waypoints.add(address);

            jsonReader.endObject();
        }
        return waypoints;
    }

    /**
     * Reads the members of an already opened object up to END_OBJECT and leaves that token for the
     * caller to consume. The delivery is only written to when waypoint is true and an "area"
     * object is present.
     */
    public static Address getAddress(JsonReader reader, Delivery delivery, boolean waypoint) throws IOException {
        // address object
        Address address = new Address();

        while (reader.peek() != JsonToken.END_OBJECT) {
            String label = reader.nextName();
            readerLog(TAG, label);

            switch (label) {
                case "name":
                    // "null" strings and non-string values both become null for every text field
                    // of the address.
                    address.setName(optNextString(reader, null));
                    break;
                case "phone":
                    address.setPhone(optNextString(reader, null));
                    break;
                case "line1":
                    address.setLine1(optNextString(reader, null));
                    break;
                case "line2":
                    address.setLine2(optNextString(reader, null));
                    break;
                case "city":
                    address.setCity(optNextString(reader, null));
                    break;
                case "region":
                    address.setRegion(optNextString(reader, null));
                    break;
                case "postalCode":
                    address.setZip(optNextString(reader, null));
                    break;
                case "location":
                    // parse the geoPoint, and set it here
                    Location geoPoint = new Location("");
                    // A "location" that is not an object makes beginObject throw, since the token
                    // type is not checked first.
                    reader.beginObject();

                    while (reader.peek() != JsonToken.END_OBJECT) {
                        label = reader.nextName();
                        if (label.equals("lat")) {
                            // get the lat
                            geoPoint.setLatitude(optNextDouble(reader, 0.0));
                        } else if (label.equals("lng")) {
                            // get the longitude
                            geoPoint.setLongitude(optNextDouble(reader, 0.0));
                        } else {
                            // continue
                            reader.skipValue();
                        }
                    }

                    // A location object without lat or lng still sets a geo point, with 0.0 for
                    // the missing coordinate.
                    address.setGeoPoint(geoPoint);
                    reader.endObject();
                    break;
                case "area":
                    // area object contains the area guid for this address,
                    // only read for waypoints and skipped for others.
                    if (waypoint) {
                        // Sets the area guid on the whole delivery, so when several waypoints
                        // carry an area the last one read wins.
                        reader.beginObject();

                        while (reader.peek() != JsonToken.END_OBJECT) {
                            label = reader.nextName();

                            if (label.equals("guid")) {
                                delivery.setAreaGuid(optNextString(reader, null));
                            } else {
                                reader.skipValue();
                            }
                        }

                        reader.endObject();
                    } else {
                        // Skipped as a whole value so the loop resumes at the next key.
                        reader.skipValue();
                    }
                    break;
                default:
                    // continue
                    reader.skipValue();
                    break;
            }
        }
        return address;
    }


    /*
     *  Util functions
     * */
    public static class DefaultHashMap<K, V> extends HashMap<K, V> {
        /**
         * Returns the stored value whenever the key exists, even if that value is null, and the
         * default only for an absent key; for example "customData" stored as null comes back as
         * null, not as the default.
         */
        @Override
        public V getOrDefault(Object key, V defaultValue) {
            return containsKey(key) ? super.get(key) : defaultValue;
        }
    }

    /**
     * Builds a Meal from the values collected for one order and, as side effects, sets the route
     * name, route id, morning flag and special items on deliveryObj. An empty map yields a default
     * meal flagged as no meal.
     */
    public static Meal convertMapToMeal(DefaultHashMap<String, Object> mealMap, Delivery deliveryObj) {
        ArrayList<SpecialItem> specialItems = new ArrayList<>();

        // Stays true for an empty map and for a map without an itemsType key.
        boolean noMeal = true;

        String deliveryInstructions = "No instructions today.";
        String language = "English";
        String gender = "Male";
        String routeType = "";
        // These values are the ones used when the map is empty; the non-empty branch overwrites
        // all of them.
        String diet = "RG";

        String mealType;
        boolean morning;
        int mealNum;
        int packNum;

        // The map is non-empty as soon as any one meal key was read, even just routeName.
        if (!mealMap.isEmpty()) {
            // there is no meal unless an itemsType was sent
            noMeal = !mealMap.containsKey("itemsType");

            // Only set when the map is non-empty, so an order without meal keys leaves the route
            // fields as they were.
            deliveryObj.setRouteName((String) mealMap.getOrDefault("routeName", null));
            deliveryObj.setRouteId((String) mealMap.getOrDefault("routeId", null));
            mealType = (String) mealMap.getOrDefault("itemsType", "Hot");
            diet = (String) mealMap.getOrDefault("itemsSubType", "RG");
            language = (String) mealMap.getOrDefault("recipientLang", "English");
            gender = (String) mealMap.getOrDefault("recipientGender", "Male");
            deliveryInstructions = (String) mealMap.getOrDefault("deliveryInstructions", "No instructions today.");
            // This cast holds because numberOfItems is only ever put as an Integer; a missing key
            // gives 1.
            mealNum = (Integer) mealMap.getOrDefault("numberOfItems", 1);
            routeType = (String) mealMap.getOrDefault("routeType", "");

            // custom data adds our special items
            if (mealMap.containsKey("customData")) {
                // Can be null even though the key exists, because a "null" string stored a null
                // value.
                String customDataString = (String) mealMap.getOrDefault("customData", null);
                JSONArray customJArr = null;
                if (customDataString != null) {

                    try {
                        // The text is URL-decoded as UTF-8 before JSON parsing; an undecodable
                        // escape or text that is not a JSON array leaves customJArr null.
                        customJArr = new JSONArray(URLDecoder.decode(customDataString, "UTF-8"));
                    } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                    // some customData tags do not contain anything parsable as a JSONArray.
                    if (customJArr == null) {
                        // Text that is not a JSON array is kept whole as one special item, with -1
                        // standing in for its count.
                        specialItems.add(new SpecialItem(-1, customDataString));
                    } else {
                        try {
                            // The array is pretty-printed with an indent of 2 before being passed
                            // to Util.longLog.
                            Util.longLog("DDU", customJArr.toString(2));
                            for (int index = 0; index < customJArr.length(); index++) {
                                // A non-object element throws JSONException, which ends the loop,
                                // but items already added are kept.
                                JSONObject customJObj = customJArr.getJSONObject(index);

                                // quantity and name pairs
                                int number = customJObj.optInt("number");
                                // A missing "number" gives 0 and a missing "name" gives an empty
                                // string.
                                String name = customJObj.optString("name");

                                specialItems.add(new SpecialItem(number, name));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            // defaults when no meal values were read
            mealType = "Chill/Hot";
            // "Chill/Hot" matches none of the cases below, so an empty map always ends with
            // TEMP_HOT and one pack.
            mealNum = 1;
        }

        int mealTypeCode;
        // Matching ignores case, so "Hot", "HOT" and "hot" all pick the same branch.
        switch (mealType.toLowerCase()){
            case "hot":
                mealTypeCode = Meal.TEMP_HOT;
                // Integer division pairs the items, so 5 items give 2 packs and a single item
                // gives 0 packs.
                packNum = mealNum / 2;
                break;
            case "chilled":
                mealTypeCode = Meal.TEMP_CHILL;
                packNum = mealNum / 2;
                break;
            case "frozen":
                // Frozen packs do not follow the halving rule: 9 items give 1 pack and 10 give 2.
                mealTypeCode = Meal.TEMP_FROZEN;
                // more than 9 frozen items take two packs
                packNum = mealNum > 9 ? 2 : 1;
                break;
            case "hdg":
                mealTypeCode = Meal.TEMP_HDG;
                packNum = mealNum / 2;
                break;
            case "nav center":
                mealTypeCode = Meal.TEMP_NAV_CENTER;
                packNum = mealNum / 2;
                break;
            default:
                // Any unlisted type, including "", is treated as hot with exactly one pack
                // whatever the item count.
                mealTypeCode = Meal.TEMP_HOT;
                packNum = 1;
        }

        int dietTypeCode;
        // Only the three full names match, ignoring case, and every other subtype text lands in
        // the default branch.
        switch (diet.toLowerCase()){
            case "regular":
                dietTypeCode = Meal.TYPE_RG;
                break;
            case "mechanically softened":
                dietTypeCode = Meal.TYPE_MS;
                break;
            case "diabetic":
                dietTypeCode = Meal.TYPE_DB;
                break;
            default:
                // Reached by any diet text that is not one of the three names above.
                dietTypeCode = Meal.TYPE_LS;
        }

        // Both type codes are fixed before the remaining fields are set on the meal.
        Meal meal = new Meal(mealTypeCode, dietTypeCode);

        meal.setDeliveryInstructions(deliveryInstructions);
        meal.setLanguage(language);
        meal.setGender(gender);
        meal.setMealNum(mealNum);
        meal.setPacks(packNum);
        meal.setNoMeal(noMeal);

        // The comparison is exact and case-sensitive, so "Morning" counts as not morning; an empty
        // map leaves routeType "", which is also not morning.
        morning = routeType.equals("morning");
        deliveryObj.setMorning(morning);

        // Special items are attached to the delivery, not the meal, and only after the meal is
        // built.
        for (SpecialItem specialItem : specialItems) {
            deliveryObj.addSpecialItem(specialItem.getNumber(), specialItem.getName());
        }

        return meal;
    }


    /*
     *  Basic json utils and modified 'opt' methods
     * */
    public static boolean nextIsNull(JsonReader jsonReader) throws IOException {
        // Only peeks, so the null value is still waiting to be consumed afterwards.
        return jsonReader.peek() == JsonToken.NULL;
    }

    /**
     * Each of these opt helpers consumes exactly one value whether or not its type matches, so a
     * caller never has to skip a mismatched value itself.
     */
    public static int optNextInt(JsonReader jsonReader, int defaultValue) throws IOException {
        int result;

        if (jsonReader.peek() == JsonToken.NUMBER) {
            // JsonReader.nextInt throws NumberFormatException for a number that is not an exact
            // int, such as 2.5 or a value beyond int range.
            result = jsonReader.nextInt();
        } else {
            // A quoted number such as "5" peeks as STRING, so it gets the default, not 5.
            result = defaultValue;
            jsonReader.skipValue();
        }

        return result;
    }

    public static double optNextDouble(JsonReader jsonReader, double defaultValue) throws IOException {
        double result;

        if (jsonReader.peek() == JsonToken.NUMBER) {
            result = jsonReader.nextDouble();
        } else {
            result = defaultValue;
            jsonReader.skipValue();
        }

        return result;
    }

    // this returns the default value if the string is "null", useful when the server fails to send a real null
    public static String optNextString(JsonReader jsonReader, String defaultValue) throws IOException {
        String result;

        // Non-string tokens, JSON null included, give the default and are skipped.
        if (jsonReader.peek() == JsonToken.STRING) {
            result = jsonReader.nextString();
            // The comparison ignores case, so "null", "NULL" and "Null" all give the default,
            // while "" is returned as an empty string.
            if (result.toLowerCase().equals("null")) {
                // return the default
                result = defaultValue;
            }
        } else {
            result = defaultValue;
            jsonReader.skipValue();
        }

        return result;
    }

    public static long optNextLong(JsonReader jsonReader, long defaultValue) throws IOException {
        long result;

        // Epoch-millisecond timestamps go through here because they can exceed int range.
        if (jsonReader.peek() == JsonToken.NUMBER) {
            result = jsonReader.nextLong();
        } else {
            result = defaultValue;
            jsonReader.skipValue();
        }

        return result;
    }

    public static boolean optNextBoolean(JsonReader jsonReader, boolean defaultValue) throws IOException {
        boolean result;

        // A quoted "true" is a STRING token, so it gives the default and is skipped.
        if (jsonReader.peek() == JsonToken.BOOLEAN) {
            result = jsonReader.nextBoolean();
        } else {
            result = defaultValue;
            jsonReader.skipValue();
        }

        return result;
    }


    // logging hook for parsed labels, currently does nothing
    public static void readerLog(String tag, String label) {
    }

}
