/*
 * Holds a bundle of settings: a URL, an active flag, flags for location logs and an info frame, a
 * demo-mode string and a phone string. The full constructor sets them all at once; the empty one
 * leaves the strings null and the flags false until the setters are used.
 */
package com.fenvinix.mealsonwheels.model;

public class DevPrefs {
    private String url;
    private boolean active;
    private boolean locationLogs;
    private boolean infoFrame;
    /**
     * Plain string; the DEMO_ constants below are the named values, but nothing in this class
     * restricts the setter to them.
     */
    private String demoMode;
    private String supPhone;

    public static final String DEMO_WAREHOUSE = "demoware";
    public static final String DEMO_ASSEMBLY = "demoassembly";
    public static final String DEMO_DELIVERY = "demodel";
    public static final String DEMO_NONE = "demonone";

    public DevPrefs(String url, boolean active, boolean locationLogs, boolean infoFrame, String demoMode, String supPhone) {
        this.url = url;
        this.active = active;
        this.locationLogs = locationLogs;
        this.infoFrame = infoFrame;
        this.demoMode = demoMode;
        this.supPhone = supPhone;
    }

    /**
     * Leaves every field at its Java default: null strings and false flags.
     */
    public DevPrefs(){

    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isLocationLogs() {
        return locationLogs;
    }

    public void setLocationLogs(boolean locationLogs) {
        this.locationLogs = locationLogs;
    }

    public boolean isInfoFrame() {
        return infoFrame;
    }

    public void setInfoFrame(boolean infoFrame) {
        this.infoFrame = infoFrame;
    }

    public String getDemoMode() {
        return demoMode;
    }

    public void setDemoMode(String demoMode) {
        this.demoMode = demoMode;
    }

    public String getSupPhone() {
        return supPhone;
    }

    public void setSupPhone(String supPhone) {
        this.supPhone = supPhone;
    }
}
