/*
 * Turns a Mobile Vision Barcode into a multi-line text report for display or logging.
 * analyseBarcode prints the common fields first, then one indented section for each structured
 * payload the barcode carries. It calls barcodeFormatToString and barcodeValueFormatToString to
 * add readable labels beside the numeric codes. All methods are static and keep no state, so they
 * can be called in any order.
 */
package com.fenvinix.esbarcode;

import android.graphics.Point;

import com.google.android.gms.vision.barcode.Barcode;

public class BarcodeUtil {
    /**
     * Builds the report by concatenating onto one String, so a caller must pass a non-null barcode
     * or the first field access throws. Each optional section is added only when its field is
     * non-null, and each section header starts with a blank line. For example, a barcode with
     * bc.url set and no other payload ends with an "Url Bookmark" section holding its title and
     * url.
     */
    public static String analyseBarcode(Barcode bc) {
        String analysisVal;

        analysisVal = "\nBarcode:\n";
        analysisVal += " Display Value: " + bc.displayValue + "\n";
        analysisVal += " Raw Value: " + bc.rawValue + "\n";
        // A format code with no matching case gets an empty label, so an unrecognized value prints
        // as "Format: <number> ()". The same holds for the value format on the next line.
        analysisVal += " Format: " + bc.format + " (" + barcodeFormatToString(bc.format) + ")\n";
        analysisVal += " Value Format: " + bc.valueFormat + " (" + barcodeValueFormatToString(bc.valueFormat) + ")\n";

        // Corner points are printed in array order through Point.toString, one per line.
        if (null != bc.cornerPoints) {
            analysisVal += "\n Corner Points:\n";
            for (Point point : bc.cornerPoints) {
                analysisVal += "  " + point.toString() + "\n";
            }
        }

        // getBoundingBox is called once for the null check and again for printing, so it runs
        // twice per report.
        if (null != bc.getBoundingBox()) {
            analysisVal += "\n Bounding Box:\n";
            analysisVal += "  " + bc.getBoundingBox().toString() + "\n";
        }

        if (null != bc.calendarEvent) {
            analysisVal += "\n Calendar Event:\n";
            // An event without a start or end time prints "null" there, like the fields below.
            analysisVal += "  Start: " + bc.calendarEvent.start + "\n";
            analysisVal += "  End: " + bc.calendarEvent.end + "\n";
            analysisVal += "  Location: " + bc.calendarEvent.location + "\n";
            analysisVal += "  Organizer: " + bc.calendarEvent.organizer + "\n";
            analysisVal += "  Status: " + bc.calendarEvent.status + "\n";
            analysisVal += "  Summary: " + bc.calendarEvent.summary + "\n";
            analysisVal += "  Description: " + bc.calendarEvent.description + "\n";
        }

        if (null != bc.contactInfo) {
            analysisVal += "\n Contact Info:\n";
            // A contact without a person name prints "null" as its name. The loops below throw on
            // null addresses, phones, emails, urls or addressLines arrays, while empty arrays just
            // leave their header with no entries.
            analysisVal += "  Formatted Name: " + (null != bc.contactInfo.name ? bc.contactInfo.name.formattedName : null) + "\n";
            analysisVal += "  Title: " + bc.contactInfo.title + "\n";
            analysisVal += "  Organization: " + bc.contactInfo.organization + "\n";

            analysisVal += "  Addresses:\n";
            // Lines of every address are printed one after another with no marker between
            // addresses, so two addresses read as one list of lines.
            for (Barcode.Address addr : bc.contactInfo.addresses) {
                for (String addrLine : addr.addressLines) {
                    analysisVal += "   " + addrLine + "\n";
                }
            }

            // Phones
            analysisVal += "  Phones:\n";
            // Only the number of each phone is printed; no other phone field appears in this
            // section.
            for (Barcode.Phone phone : bc.contactInfo.phones) {
                analysisVal += "   Number: " + phone.number + "\n";
            }

            // Emails
            analysisVal += "  Emails:\n";
            for (Barcode.Email email : bc.contactInfo.emails) {
                analysisVal += "   Address: " + email.address + "\n";
                analysisVal += "   Subject: " + email.subject + "\n";
                analysisVal += "   Body: " + email.body + "\n";
            }

            // Urls
            analysisVal += "  Urls:\n";
            for (String url : bc.contactInfo.urls) {
                analysisVal += "   Url: " + url + "\n";
            }
        }

        if (null != bc.driverLicense) {
            analysisVal += "\n Driver License:\n";
            analysisVal += "  License Number: " + bc.driverLicense.licenseNumber + "\n";
            analysisVal += "  First Name: " + bc.driverLicense.firstName + "\n";
            analysisVal += "  Middle Name: " + bc.driverLicense.middleName + "\n";
            analysisVal += "  Last Name: " + bc.driverLicense.lastName + "\n";
            analysisVal += "  Gender: " + bc.driverLicense.gender + "\n";
            analysisVal += "  Birth Date: " + bc.driverLicense.birthDate + "\n";
            analysisVal += "  Document Type: " + bc.driverLicense.documentType + "\n";
            analysisVal += "  Issue Date: " + bc.driverLicense.issueDate + "\n";
            analysisVal += "  Expiry Date: " + bc.driverLicense.expiryDate + "\n";
            analysisVal += "  Issuing Country: " + bc.driverLicense.issuingCountry + "\n";
            analysisVal += "  Address Street: " + bc.driverLicense.addressStreet + "\n";
            analysisVal += "  Address City: " + bc.driverLicense.addressCity + "\n";
            analysisVal += "  Address State: " + bc.driverLicense.addressState + "\n";
            analysisVal += "  Address Zip: " + bc.driverLicense.addressZip + "\n";
        }

        if (null != bc.email) {
            analysisVal += "\n Email:\n";
            analysisVal += "  Address: " + bc.email.address + "\n";
            analysisVal += "  Subject: " + bc.email.subject + "\n";
            analysisVal += "  Body: " + bc.email.body + "\n";
        }

        // Latitude and longitude are concatenated as doubles, so they print in Java's default
        // double-to-text form.
        if (null != bc.geoPoint) {
            analysisVal += "\n Geo Point:\n";
            analysisVal += "  Lat: " + bc.geoPoint.lat + "\n";
            analysisVal += "  Long: " + bc.geoPoint.lng + "\n";
        }

        if (null != bc.phone) {
            analysisVal += "\n Phone:\n";
            analysisVal += "  Number: " + bc.phone.number + "\n";
        }

        if (null != bc.sms) {
            analysisVal += "\n SMS:\n";
            // The SMS number comes from phoneNumber, unlike the Phone section above, which reads
            // number.
            analysisVal += "  Number: " + bc.sms.phoneNumber + "\n";
            analysisVal += "  Message: " + bc.sms.message + "\n";
        }

        if (null != bc.url) {
            analysisVal += "\n Url Bookmark:\n";
            // These two fields are indented three spaces, one more than the fields in the other
            // top-level sections.
            analysisVal += "   Title: " + bc.url.title + "\n";
            analysisVal += "   Url: " + bc.url.url + "\n";
        }

        if (null != bc.wifi) {
            analysisVal += "\n Wifi:\n";
            analysisVal += "  SSID: " + bc.wifi.ssid + "\n";
            analysisVal += "  Password: " + bc.wifi.password + "\n";
        }

        return analysisVal;
    }

    /**
     * Maps one Barcode format constant to a label through a switch whose cases each end in break,
     * so there is no fall-through. The case comments show the constants are powers of two, but a
     * switch matches only exact values. A combined value such as 3, or any code not listed,
     * returns the initial empty string.
     */
    public static String barcodeFormatToString(int format){
        String formatString = "";

        switch (format){
            // Each case body sits in its own braces, and break follows the closing brace. A new
            // case must keep that break or it falls into the next label.
            case Barcode.CODE_128:{ // 1
                formatString = "Code 128";
            }
            break;
            case Barcode.CODE_39:{ // 2
                formatString = "Code 39";
            }
            break;
            case Barcode.CODE_93:{ // 4
                formatString = "Code 93";
            }
            break;
            case Barcode.CODABAR:{ // 8
                formatString = "Codabar";
            }
            break;
            case Barcode.DATA_MATRIX:{ // 16
                formatString = "Data Matrix";
            }
            break;
            case Barcode.EAN_13:{ // 32
                formatString = "EAN-13";
            }
            break;
            case Barcode.EAN_8:{ // 64
                formatString = "EAN-8";
            }
            break;
            case Barcode.ITF:{ // 128
                formatString = "ITF";
            }
            break;
            case Barcode.QR_CODE:{ // 256
                formatString = "QR Code";
            }
            break;
            case Barcode.UPC_A:{ // 512
                formatString = "UPC-A";
            }
            break;
            case Barcode.UPC_E:{ // 1024
                formatString = "UPC-E";
            }
            break;
            case Barcode.PDF417:{ // 2048
                formatString = "PDF-417";
            }
            break;
            case Barcode.AZTEC:{ // 4096
                formatString = "AZTEC";
            }
            break;
        }

        return formatString;
    }

    /**
     * Maps a Barcode value-format constant to a label in the same way as barcodeFormatToString.
     * Any value without a case returns the initial empty string.
     */
    public static String barcodeValueFormatToString(int valueFormat){
        String valueFormatString = "";

        switch (valueFormat){
            // This case assigns nothing, so 0 returns the same empty string as an unknown code,
            // and a caller cannot tell the two apart from the result.
            case Barcode.ALL_FORMATS:{ // 0
                // Intentionally left blank
            }
            break;
            case Barcode.CONTACT_INFO:{ // 1
                valueFormatString = "Contact Info";
            }
            break;
            case Barcode.EMAIL:{ // 2
                valueFormatString = "Email";
            }
            break;
            case Barcode.ISBN:{  // 3
                valueFormatString = "ISBN";
            }
            break;
            case Barcode.PHONE:{ // 4
                valueFormatString = "Phone";
            }
            break;
            case Barcode.PRODUCT:{ // 5
                valueFormatString = "Product";
            }
            break;
            case Barcode.SMS:{ // 6
                valueFormatString = "SMS";
            }
            break;
            case Barcode.TEXT:{ // 7
                valueFormatString = "Text";
            }
            break;
            case Barcode.URL:{ // 8
                valueFormatString = "Url";
            }
            break;
            case Barcode.WIFI:{ // 9
                valueFormatString = "Wifi";
            }
            break;
            case Barcode.GEO:{ // 10
                valueFormatString = "Geo";
            }
            break;
            case Barcode.CALENDAR_EVENT:{ // 11
                valueFormatString = "Calendar Event";
            }
            break;
            case Barcode.DRIVER_LICENSE:{ // 12
                valueFormatString = "Driver License";
            }
            break;
        }

        // The result is never null, only a label or the empty string, so callers such as
        // analyseBarcode can concatenate it directly.
        return valueFormatString;
    }
}
