/*
 * Checks three helpers in isolation: turning an order JSON object into a Delivery, telling whether
 * text is a JSON object or array, and formatting a timestamp as a day label. The order test shows
 * that explicit JSON nulls and missing keys come out as null or empty, not as text.
 */
package com.fenvinix.mealsonwheels.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvinix.mealsonwheels.model.Delivery;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void jsonNullAndMissingOrderFieldsReadAsAbsent() throws Exception {
        // recipientName, line2 and shipper are JSON null, and there is no driverLabel key at all.
        JSONObject order = new JSONObject("{\"id\":5,\"status\":\"NEW\",\"orderNumber\":1234,"
                + "\"deliveryStartTime\":\"9:00 AM\",\"recipientName\":null,"
                + "\"deliveryAddress\":{\"line1\":\"1 Main St\",\"line2\":null,\"city\":\"Town\",\"region\":\"ST\",\"postalCode\":\"12345\"},"
                + "\"deliveryLocation\":{\"lat\":1.5,\"lng\":2.5},"
                + "\"wayPoints\":[{\"location\":{\"lat\":1,\"lng\":2},\"area\":{\"guid\":\"a1\"}}],"
                + "\"extension\":{\"shipper\":null,\"customData\":\"Extra 2% milk\"}}");

        Delivery delivery = DeliveryMapUtil.orderJsonToDelivery(order, 0);

        // The null line2 adds no extra line, so the address has just the street and then the city
        // line.
        assertEquals("1 Main St\nTown, ST 12345", DeliveryMapUtil.formatAddress(delivery.getDestinationAddress()));
        assertNull(delivery.getDestinationAddress().getName());
        assertNull(delivery.getShipper());
        assertEquals("1234", delivery.getOrderNum());
        // The missing driverLabel key reads as an empty string, not null.
        assertEquals("", delivery.getDriverLabel());
        // plain-text custom data, even with a percent sign, is kept as one item
        assertEquals("Extra 2% milk", delivery.getSpecialItems().get(0).getName());
    }

    @Test
    public void onlyJsonObjectsAndArraysAreValid() {
        assertTrue(Util.isJSONValid("{\"today\":{}}"));
        assertTrue(Util.isJSONValid("[1,2]"));
        // An HTML error page is rejected, as are empty and null input.
        assertFalse(Util.isJSONValid("<html>Bad Gateway</html>"));
        assertFalse(Util.isJSONValid(""));
        assertFalse(Util.isJSONValid(null));
    }

    @Test
    public void formattedDayShowsWeekdayMonthAndDay() {
        TimeZone saved = TimeZone.getDefault();
        // Fixing the default zone at UTC keeps the result the same on any machine; a time this
        // late in the UTC day would format as the next day in a zone a few hours ahead. The
        // finally block restores the saved zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // 2024-01-05 23:30 UTC
            assertEquals("Fri, Jan 5", Util.getFormattedDay(RuntimeEnvironment.getApplication(), 1704497400000L));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
