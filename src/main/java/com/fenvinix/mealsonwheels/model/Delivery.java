/*
 * Models one delivery: its server id and status, destination and waypoint addresses, driver and
 * recipient details, time windows, proof-of-delivery URLs, notes, special items and three geofence
 * radii. The no-arg constructor creates empty collections and a blank Address; the second
 * constructor builds a partial copy with a new position. Radius getters convert stored values when
 * the feet flag is set. The waypoint getter hands out copies, and the proof-of-delivery list and
 * notes are created lazily on first use. compareTo puts sequenced deliveries first and orders by
 * ordering number; equals compares most fields, and hashCode uses serverId alone.
 */
package com.fenvinix.mealsonwheels.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Typedef for deliveries
 */
public class Delivery implements Comparable<Delivery>{
    /**
     * Starts at -1 until set; Changes matches pending Change ids against this value.
     */
    private int serverId = -1;
    private Address destinationAddress;
    private ArrayList<Address> waypointAddresses;
    private String driverName = "";
    private String driverPhone = "";
    private String timeSent = "";
    /**
     * Starts as "NEW"; Changes compares it with equals() against a pending status.
     */
    private String status = "NEW";
    private String driverPhotoUrl = "";
    private String mapStatus;
    private String driverLabel = "";
    private String customerLabel = "";
    private String shipper;
    private String areaGuid = "";
    private String orderNum = "";
    private Date dateSent;
    private Date dateAccepted;
    private Date windowStart;
    private Date windowEnd;
    private List<String> podUrls;
    private String signatureUrl;
    private List<String> notes;
    private String groupingId;
    private Date deliveryTime;
    /**
     * Starts at -1; compareTo subtracts it to order deliveries.
     */
    private int orderingNumber = -1;
    private int numMeals;
    private Meal meal;
    private boolean morning;
    /**
     * Defaults to 0, unlike the -1 that Change uses for "no rating"; Changes compares the two with
     * plain equality.
     */
    private int rating = 0;
    private String routeName;
    private String routeId;
    private String surveyId;
    private String parentGUID;
    private String recipientGUID;
    private String recipientName;
    private String recipientPhone;
    private boolean suspended = false;

    private List<SpecialItem> specialItems;

    private boolean onTheWay = false;
    private boolean geofence = true;
    private int approachingSize = 1609; // one mile
    /**
     * Stored raw like approachingSize; the getters apply the isFeet conversion on read.
     */
    private int originSize = 100;
    private int destinationSize = 100;
    /**
     * No default; set by the copy constructor or setPosition, and compared in equals.
     */
    private int position;
    /**
     * Cache written only by getSize; toString prints this field, so it shows the last computed
     * value.
     */
    private int size;
    private boolean noText = false;
    /**
     * When true, the three radius getters multiply the stored value by 0.3048, reading it as feet
     * and returning meters.
     */
    private boolean isFeet = false;
    /**
     * -1 means no sequence number; compareTo sorts such deliveries after the rest.
     */
    private int sequenceNum = -1;

    /**
     * Every list starts empty rather than null, and the destination starts as a new Address.
     */
    public Delivery(){
        notes = new ArrayList<>();
        podUrls = new ArrayList<>();
        specialItems = new ArrayList<>();
        waypointAddresses = new ArrayList<>();
        destinationAddress = new Address();
    }

    /**
     * Partial clone constructor - copies some fields and sets the position
     *
     * @param delv delivery to copy partial stats from
     * @param position new position to assign
     */
    public Delivery(Delivery delv, int position) {
        this.serverId = delv.getServerId();
        this.status = delv.getStatus();
        // Builds a new Address from the source's address, so the two deliveries don't hold the
        // same Address instance.
        this.destinationAddress = new Address(delv.getDestinationAddress());
        this.driverName = delv.getDriverName();
        this.driverPhone = delv.getDriverPhone();
        this.timeSent = delv.getTimeSent();
        this.onTheWay = delv.isOnTheWay();
        // The getter already returns a fresh list, so the copy gets its own list holding the same
        // Address objects.
        this.waypointAddresses = delv.getWaypointAddresses();
        this.driverPhotoUrl = delv.getDriverPhotoUrl();
        this.noText = delv.isNoText();
        this.driverLabel = delv.getDriverLabel();
        this.customerLabel = delv.getCustomerLabel();
        this.mapStatus = delv.getMapStatus();
        // The notes list is shared by reference, so addNote on either delivery changes both.
        this.notes = delv.getNotes();
        // Special items are not carried over. Fields not set here keep their declared values:
        // radii 1609/100/100, isFeet false, rating 0, sequenceNum and orderingNumber -1, and
        // podUrls null until getPodUrls or addPodUrl creates it.
        this.specialItems = new ArrayList<>();
        this.position = position;
    }

    public void addSpecialItem(int id, String instructions){
        // Appends without checking for an existing item with the same id.
        specialItems.add(new SpecialItem(id, instructions));
    }

    public List<SpecialItem> getSpecialItems() {
        // Returns the live list, so changes to it affect this delivery.
        return specialItems;
    }

    public String getDriverPhotoUrl() {
        return driverPhotoUrl;
    }

    public void setDriverPhotoUrl(String driverPhotoUrl) {
        this.driverPhotoUrl = driverPhotoUrl;
    }

    /**
     * Recomputes and caches size on every call; equals compares the recomputed value.
     */
    public int getSize(){
        // A null list counts as 0 waypoints.
        if(waypointAddresses == null){
            size = 0;
        }else {
            size = waypointAddresses.size();
        }
        return size;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns a new list on each call, so adding or removing through it leaves this delivery
     * unchanged, but the Address objects are shared. A null field gives null.
     */
    public ArrayList<Address> getWaypointAddresses() {
        if(waypointAddresses == null){
            return null;
        }
        ArrayList<Address> newAddresses = new ArrayList<Address>();
        for(Address a : waypointAddresses){
            newAddresses.add(a);
        }
        return newAddresses;
    }

    /**
     * Stores the caller's list itself, not a copy.
     */
    public void setWaypointAddresses(ArrayList<Address> waypointAddresses) {
        this.waypointAddresses = waypointAddresses;
    }

    public String getTimeSent() {
        return timeSent;
    }

    public void setTimeSent(String timeSent) {
        this.timeSent = timeSent;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public Address getDestinationAddress() {
        return destinationAddress;
    }

    public void setDestinationAddress(Address destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public void setDriverPhone(String driverPhone) {
        this.driverPhone = driverPhone;
    }

    public boolean isOnTheWay() {
        return onTheWay;
    }

    public void setOnTheWay(boolean onTheWay) {
        this.onTheWay = onTheWay;
    }

    public boolean isGeofence() {
        return geofence;
    }

    public void setGeofence(boolean geofence) {
        this.geofence = geofence;
    }

    /**
     * Example: 1609 with isFeet gives round(490.42) = 490; without the flag 1609 is returned
     * unchanged.
     */
    public int getApproachingSize() {
        if(isFeet)
            return Math.round(approachingSize * .3048f);
        else
            return approachingSize;
    }

    /**
     * Stores the raw value; the conversion happens only on read.
     */
    public void setApproachingSize(int approachingSize) {
        this.approachingSize = approachingSize;
    }

    /**
     * Example: 100 with isFeet gives round(30.48) = 30.
     */
    public int getOriginSize() {
        if(isFeet)
            return Math.round(originSize * .3048f);
        else
            return originSize;
    }

    public void setOriginSize(int originSize) {
        this.originSize = originSize;
    }

    public int getDestinationSize() {
        if(isFeet)
            return Math.round(destinationSize * .3048f);
        else
            return destinationSize;
    }

    public void setDestinationSize(int destinationSize) {
        this.destinationSize = destinationSize;
    }

    public boolean isNoText() {
        return noText;
    }

    public void setNoText(boolean noText) {
        this.noText = noText;
    }

    public String getDriverLabel() {
        return driverLabel;
    }

    public void setDriverLabel(String driverLabel) {
        this.driverLabel = driverLabel;
    }

    public String getCustomerLabel() {
        return customerLabel;
    }

    public void setCustomerLabel(String customerLabel) {
        this.customerLabel = customerLabel;
    }

    public String getMapStatus() {
        return mapStatus;
    }

    public void setMapStatus(String mapStatus) {
        this.mapStatus = mapStatus;
    }

    public String getAreaGuid() {
        return areaGuid;
    }

    public void setAreaGuid(String areaGuid) {
        this.areaGuid = areaGuid;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public Date getDateSent() {
        return dateSent;
    }

    public void setDateSent(Date dateSent) {
        this.dateSent = dateSent;
    }

    public String getShipper() {
        return shipper;
    }

    public void setShipper(String shipper) {
        this.shipper = shipper;
    }

    public String getSignatureUrl() {
        return signatureUrl;
    }

    public void setSignatureUrl(String signatureUrl) {
        this.signatureUrl = signatureUrl;
    }

    public List<String> getPodUrls() {
        // Creates and stores the list when it is null, so callers never get null and later adds
        // through the returned list are kept.
        if(podUrls == null){
            podUrls = new ArrayList<>();
        }
        return podUrls;
    }

    public void setPodUrls(List<String> podUrls) {
        this.podUrls = podUrls;
    }

    public void addPodUrl(String podUrl){
        // Same lazy creation as getPodUrls, so adding works after the copy constructor left the
        // list null.
        if(podUrls == null) {
            podUrls = new ArrayList<>();
        }
        podUrls.add(podUrl);
    }

    public Date getDateAccepted() {
        return dateAccepted;
    }

    public void setDateAccepted(Date dateAccepted) {
        this.dateAccepted = dateAccepted;
    }

    public Date getWindowStart() {
        return windowStart;
    }

    public void setWindowStart(Date windowStart) {
        this.windowStart = windowStart;
    }

    public Date getWindowEnd() {
        return windowEnd;
    }

    public void setWindowEnd(Date windowEnd) {
        this.windowEnd = windowEnd;
    }

    @Override
    public String toString() {
        // Omits notes, special items, rating, the feet flag and recipient name and phone.
        return "Delivery{" +
                "serverId=" + serverId +
                ", destinationAddress=" + destinationAddress +
                ", waypointAddresses=" + waypointAddresses +
                ", driverName='" + driverName + '\'' +
                ", driverPhone='" + driverPhone + '\'' +
                ", timeSent='" + timeSent + '\'' +
                ", status='" + status + '\'' +
                ", driverPhotoUrl='" + driverPhotoUrl + '\'' +
                ", driverLabel='" + driverLabel + '\'' +
                ", customerLabel='" + customerLabel + '\'' +
                ", onTheWay=" + onTheWay +
                ", geofence=" + geofence +
                ", approachingSize=" + approachingSize +
                ", originSize=" + originSize +
                ", destinationSize=" + destinationSize +
                ", position=" + position +
                ", size=" + size +
                ", noText=" + noText +
                ", mapStatus='" + mapStatus + '\'' +
                ", shipper='" + shipper + '\'' +
                ", areaGuid='" + areaGuid + '\'' +
                ", orderNum='" + orderNum + '\'' +
                ", dateSent=" + dateSent +
                ", dateAccepted=" + dateAccepted +
                ", windowStart=" + windowStart +
                ", windowEnd=" + windowEnd +
                ", podUrls=" + podUrls +
                ", signatureUrl='" + signatureUrl + '\'' +
                ", surveyId='" + surveyId + '\'' +
                ", sequenceNum='" + sequenceNum + '\'' +
                ", recipientGuid='" + recipientGUID + '\'' +
                ", parentGuid='" + parentGUID + '\'' +
                '}';
    }

    /**
     * podUrls and notes are compared by size only, not content. Fields added later, such as
     * rating, sequenceNum and recipient data, are ignored. hashCode follows serverId, which equal
     * deliveries share.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Delivery delivery = (Delivery) o;

        if (serverId != delivery.serverId) return false;
        // Raw stored radii are compared below, not the converted getter values, and isFeet is not
        // compared.
        if (orderingNumber != delivery.orderingNumber) return false;
        if (onTheWay != delivery.onTheWay) return false;
        if (geofence != delivery.geofence) return false;
        if (approachingSize != delivery.approachingSize) return false;
        if (originSize != delivery.originSize) return false;
        if (destinationSize != delivery.destinationSize) return false;
        if (position != delivery.position) return false;
        // getSize recomputes, so this comparison also refreshes the cached size on both objects.
        if (getSize() != delivery.getSize()) return false;
        if (noText != delivery.noText) return false;
        if (destinationAddress != null ? !destinationAddress.equals(delivery.destinationAddress) : delivery.destinationAddress != null)
            return false;
        // List equality checks the waypoints element by element, in order.
        if (waypointAddresses != null ? !waypointAddresses.equals(delivery.waypointAddresses) : delivery.waypointAddresses != null)
            return false;
        if (driverName != null ? !driverName.equals(delivery.driverName) : delivery.driverName != null)
            return false;
        if (driverPhone != null ? !driverPhone.equals(delivery.driverPhone) : delivery.driverPhone != null)
            return false;
        if (timeSent != null ? !timeSent.equals(delivery.timeSent) : delivery.timeSent != null)
            return false;
        if (status != null ? !status.equals(delivery.status) : delivery.status != null) return false;
        if (driverPhotoUrl != null ? !driverPhotoUrl.equals(delivery.driverPhotoUrl) : delivery.driverPhotoUrl != null)
            return false;
        if (driverLabel != null ? !driverLabel.equals(delivery.driverLabel) : delivery.driverLabel != null)
            return false;
        if (customerLabel != null ? !customerLabel.equals(delivery.customerLabel) : delivery.customerLabel != null)
            return false;
        if (mapStatus != null ? !mapStatus.equals(delivery.mapStatus) : delivery.mapStatus != null)
            return false;
        if (shipper != null ? !shipper.equals(delivery.shipper) : delivery.shipper != null)
            return false;
        if (areaGuid != null ? !areaGuid.equals(delivery.areaGuid) : delivery.areaGuid != null)
            return false;
        if (orderNum != null ? !orderNum.equals(delivery.orderNum) : delivery.orderNum != null)
            return false;
        if (dateSent != null ? !dateSent.equals(delivery.dateSent) : delivery.dateSent != null)
            return false;
        if (dateAccepted != null ? !dateAccepted.equals(delivery.dateAccepted) : delivery.dateAccepted != null)
            return false;
        if (windowStart != null ? !windowStart.equals(delivery.windowStart) : delivery.windowStart != null)
            return false;
        if (windowEnd != null ? !windowEnd.equals(delivery.windowEnd) : delivery.windowEnd != null)
            return false;
        if (podUrls != null) {
            if (delivery.podUrls == null) return false;
            if(podUrls.size() != delivery.podUrls.size()) return false;
        }
        else if(delivery.podUrls != null) return false;
        if (signatureUrl != null) {
            if(!signatureUrl.equals(delivery.signatureUrl)) return false;
        }
        else if(delivery.signatureUrl != null) return false;
        if (notes != null) {
            if (delivery.notes == null) return false;
            if(notes.size() != delivery.notes.size()) return false;
        }
        else if(delivery.notes != null) return false;


        //noinspection SimplifiableIfStatement
        return true;
    }

    @Override
    public int hashCode() {
        // Equal deliveries share a serverId, so this stays consistent with equals; deliveries
        // still at -1 all get the same hash.
        return serverId;
    }

    public Date getDeliveryTime() {
        return deliveryTime;
    }

    public void setDeliveryTime(Date deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    public int getOrderingNumber() {
        return orderingNumber;
    }

    public void setOrderingNumber(int orderingNumber) {
        this.orderingNumber = orderingNumber;
    }

    public int getNumMeals() {
        return numMeals;
    }

    public void setNumMeals(int numMeals) {
        this.numMeals = numMeals;
    }

    public Meal getMeal() {
        return meal;
    }

    public void setMeal(Meal meal) {
        this.meal = meal;
    }

    public boolean isMorning() {
        return morning;
    }

    public void setMorning(boolean morning) {
        this.morning = morning;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getGroupingId() {
        return groupingId;
    }

    public void setGroupingId(String groupingId) {
        this.groupingId = groupingId;
    }

    /**
     * Can return null after the copy constructor (when the source had none), unlike getPodUrls;
     * otherwise returns the live list.
     */
    public List<String> getNotes() {
        return notes;
    }

    public void addNote(String note){
        // Creates the list on first use so a null notes field doesn't block adding.
        if(notes == null){
            notes = new ArrayList<>();
        }
        this.notes.add(note);
    }

    /**
     * Deliveries without a sequence number go to the end of the list; otherwise compare
     * based on the ordering number.
     *
     * @param delivery object to be compared.
     * @return a negative integer, zero, or a positive integer as this object
     * is less than, equal to, or greater than the specified object.
     */
    @Override
    public int compareTo(Delivery delivery) {

        // Example: this has sequenceNum -1 and the other 4, so this returns 1 and sorts later. If
        // both or neither have one, ordering numbers 2 and 7 give 2 - 7 = -5, putting this first.
        if (sequenceNum == -1 && delivery.sequenceNum != -1){
            return 1;
        }else if (sequenceNum != -1 && delivery.sequenceNum == -1){
            return -1;
        }else {
            return this.getOrderingNumber() - delivery.getOrderingNumber();
        }
    }

    public String getRouteName() {
        return routeName;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    public String getRouteId() {
        return routeId;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public int getSequenceNum() {
        return sequenceNum;
    }

    public void setSequenceNum(int sequenceNum) {
        this.sequenceNum = sequenceNum;
    }

    public boolean isFeet() {
        return isFeet;
    }

    /**
     * Affects only the three radius getters; the stored values stay as set.
     */
    public void setFeet(boolean feet) {
        isFeet = feet;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }

    public String getRecipientPhone() {
        return recipientPhone;
    }

    public void setRecipientPhone(String recipientPhone) {
        this.recipientPhone = recipientPhone;
    }

    public String getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(String surveyId) {
        this.surveyId = surveyId;
    }

    public String getParentGUID() {
        return parentGUID;
    }

    public void setParentGUID(String parentGUID) {
        this.parentGUID = parentGUID;
    }

    public String getRecipientGUID() {
        return recipientGUID;
    }

    public void setRecipientGUID(String recipientGUID) {
        this.recipientGUID = recipientGUID;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }
}
