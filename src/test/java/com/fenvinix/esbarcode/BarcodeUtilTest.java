/*
 * Checks that BarcodeUtil.analyseBarcode turns a barcode into indented text listing its format,
 * value format and typed payload, matching the output by substring. Each barcode is built with the
 * full constructor, with exactly one payload argument set and the rest null. The cases cover a URL
 * bookmark, an event without an end, and a contact without a name.
 */
package com.fenvinix.esbarcode;

import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;

public class BarcodeUtilTest {
    /**
     * A 100×100 square of corner points shared by every barcode; no assertion reads them.
     */
    private static final Point[] CORNERS = {new Point(10, 10), new Point(110, 10), new Point(110, 110), new Point(10, 110)};

    @Test
    public void urlQrCodeIsDescribedWithItsFormatsAndBookmark() {
        Barcode url = new Barcode(Barcode.QR_CODE, "https://example.org/menu", "https://example.org/menu",
                Barcode.URL, CORNERS, null, null, null, null,
                new Barcode.UrlBookmark("Menu", "https://example.org/menu"), null, null, null, null, null);

        String analysis = BarcodeUtil.analyseBarcode(url);

        // Each format prints as its numeric constant followed by a readable name: QR_CODE is 256
        // and URL is 8.
        assertTrue(analysis.contains(" Format: 256 (QR Code)\n Value Format: 8 (Url)\n"));
        assertTrue(analysis.contains("   Title: Menu\n   Url: https://example.org/menu\n"));
    }

    @Test
    public void eventWithoutEndAndContactWithoutNameAreStillDescribed() {
        Barcode.CalendarDateTime noon = new Barcode.CalendarDateTime(2026, 12, 14, 12, 0, 0, false, "20261214T120000");
        Barcode event = new Barcode(Barcode.QR_CODE, "BEGIN:VEVENT", "Lunch", Barcode.CALENDAR_EVENT, CORNERS,
                null, null, null, null, null, null,
                new Barcode.CalendarEvent("Lunch", null, "Hall", null, null, noon, null), null, null, null);
        // The missing end prints as the word null, so the description goes on past a null field.
        assertTrue(BarcodeUtil.analyseBarcode(event).contains("  End: null\n  Location: Hall\n"));

        Barcode contact = new Barcode(Barcode.QR_CODE, "MECARD:ORG:Kitchen;;", "Kitchen", Barcode.CONTACT_INFO, CORNERS,
                null, null, null, null, null, null, null,
                new Barcode.ContactInfo(null, "Kitchen", null, new Barcode.Phone[0], new Barcode.Email[0], new String[0], new Barcode.Address[0]),
                null, null);
        // The null name and title still get lines, in order, before the organization.
        assertTrue(BarcodeUtil.analyseBarcode(contact).contains("  Formatted Name: null\n  Title: null\n  Organization: Kitchen\n"));
    }
}
