/*
 * Builds three Barcode objects by hand, one each for the URL, product and Wi-Fi value kinds. Each
 * gets only the typed detail its kind uses, with every other slot null. The main method then
 * prints one line per code.
 */
package com.fenvinix.esbarcode;

import android.graphics.Point;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Prints BarcodeUtil's analysis of a URL QR code, an EAN-13 product code and a Wi-Fi QR code.
 */
public class BarcodeExample {
    public static void main(String[] args) {
        // The corners trace a 100-by-100 square clockwise from (10,10) in screen coordinates, and
        // all three codes share this one array.
        Point[] corners = {new Point(10, 10), new Point(110, 10), new Point(110, 110), new Point(10, 110)};

        Barcode url = new Barcode(Barcode.QR_CODE, "https://example.org/menu", "https://example.org/menu",
                Barcode.URL, corners, null, null, null, null,
                new Barcode.UrlBookmark("Menu", "https://example.org/menu"), null, null, null, null, null);
        Barcode product = new Barcode(Barcode.EAN_13, "4006381333931", "4006381333931",
                Barcode.PRODUCT, corners, null, null, null, null, null, null, null, null, null, null);
        Barcode wifi = new Barcode(Barcode.QR_CODE, "WIFI:S:Kitchen;T:WPA;P:soup2go;;", "Kitchen",
                Barcode.WIFI, corners, null, null, null, new Barcode.WiFi("Kitchen", "soup2go", Barcode.WiFi.WPA),
                null, null, null, null, null, null);

        for (Barcode bc : new Barcode[]{url, product, wifi}) {
            // The analysis is appended with no separator, so any space between the value-format
            // name and the analysis must come from analyseBarcode itself.
            System.out.println(BarcodeUtil.barcodeFormatToString(bc.format) + " / "
                    + BarcodeUtil.barcodeValueFormatToString(bc.valueFormat) + BarcodeUtil.analyseBarcode(bc));
        }
    }
}
