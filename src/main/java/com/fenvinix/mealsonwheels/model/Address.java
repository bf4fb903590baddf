package com.fenvinix.mealsonwheels.model;

import android.location.Location;

/**
 * A pickup or drop-off address with its contact and map point. The geo point stays null until a
 * location is parsed for it.
 */
public class Address {
    private String name;
    private String phone;
    private String line1;
    private String line2;
    private String city;
    private String region;
    private String zip;
    private Location geoPoint;

    public Address(){
    }

    /**
     * Copy constructor; the geo point is copied too, so changing one address's point leaves the
     * other alone.
     */
    public Address(Address address){
        this.name = address.getName();
        this.phone = address.getPhone();
        this.line1 = address.getLine1();
        this.line2 = address.getLine2();
        this.city = address.getCity();
        this.region = address.getRegion();
        this.zip = address.getZip();
        this.geoPoint = address.getGeoPoint() == null ? null : new Location(address.getGeoPoint());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getLine1() {
        return line1;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public String getLine2() {
        return line2;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public Location getGeoPoint() {
        return geoPoint;
    }

    public void setGeoPoint(Location geoPoint) {
        this.geoPoint = geoPoint;
    }

    /**
     * This is a null-safe string comparison; two nulls count as equal.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Two addresses are equal when every text field matches and their geo points sit at the same
     * latitude and longitude (or both are missing). Other Location fields (time, provider) are
     * ignored, since parsing makes a fresh Location each time.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Address address = (Address) o;

        if (!same(name, address.name)) return false;
        if (!same(phone, address.phone)) return false;
        if (!same(line1, address.line1)) return false;
        if (!same(line2, address.line2)) return false;
        if (!same(city, address.city)) return false;
        if (!same(region, address.region)) return false;
        if (!same(zip, address.zip)) return false;
        // If either point is missing, the two are equal only when both are null.
        if (geoPoint == null || address.geoPoint == null) return geoPoint == address.geoPoint;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        // Double.hashCode below makes the same distinctions, so equals and hashCode stay
        // consistent.
        return Double.compare(geoPoint.getLatitude(), address.geoPoint.getLatitude()) == 0
                && Double.compare(geoPoint.getLongitude(), address.geoPoint.getLongitude()) == 0;
    }

    @Override
    public int hashCode() {
        // Only the fields that equals compares are hashed: the seven text fields, then latitude
        // and longitude. Equal addresses therefore hash alike. A missing geo point adds nothing.
        int result = 0;
        for (String s : new String[]{name, phone, line1, line2, city, region, zip}) {
            result = 31 * result + (s != null ? s.hashCode() : 0);
        }
        if (geoPoint != null) {
            result = 31 * result + Double.valueOf(geoPoint.getLatitude()).hashCode();
            result = 31 * result + Double.valueOf(geoPoint.getLongitude()).hashCode();
        }
        return result;
    }

    @Override
    public String toString() {
        return "Address{" +
                "name='" + name + '\'' +
                ", phone='" + phone + '\'' +
                ", line1='" + line1 + '\'' +
                ", line2='" + line2 + '\'' +
                ", city='" + city + '\'' +
                ", region='" + region + '\'' +
                ", zip='" + zip + '\'' +
                ", geoPoint=" + (geoPoint == null ? null : geoPoint.getLatitude() + "," + geoPoint.getLongitude()) +
                '}';
    }
}
