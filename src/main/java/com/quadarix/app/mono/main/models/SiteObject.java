package com.quadarix.app.mono.main.models;

/**
 * All fields are set once in the constructor and have only getters.
 */
public class SiteObject {
    private String siteCode;
    private String siteName;
    private String timeZoneName;
    private String logo;

    public SiteObject(String siteCode, String siteName, String timeZoneName, String logo) {
        this.siteCode = siteCode;
        this.siteName = siteName;
        this.timeZoneName = timeZoneName;
        this.logo = logo;
    }

    public String getSiteCode() {
        return siteCode;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getLogo() {
        return logo;
    }

    public String getTimeZoneName() {
        return timeZoneName;
    }

    @Override
    //Any time you pass an object to code that expects a string (e.g. System.out.println, string concatenation), the JVM calls toString() on that object.
    public String toString() {
        return siteName;
    }
}
