/*
 * Describes a tag attached to an area: display name, area code, RFID value, tag code and a beacon
 * flag, all set at construction. getAreaCode trims surrounding whitespace on every read, the other
 * getters return stored values unchanged, and toString returns the name.
 */
package com.quadarix.app.mono.todays_checks;

public class AreaTagObject {
    String name;
    String areaCode;
    String rfid;
    String areaTagCode;
    boolean isBeacon = false;

    public AreaTagObject(String name, String areaCode, String rfid, String areaTagCode, boolean isBeacon) {
        this.name = name;
        this.rfid = rfid;
        this.areaCode = areaCode;
        this.areaTagCode = areaTagCode;
        this.isBeacon = isBeacon;
    }

    public String getAreaCode() {
        // areaCode must not be null, since trim is called on it unconditionally.
        return areaCode.trim();
    }

    public String getAreaTagCode() {
        return areaTagCode;
    }

    public String getName() {
        return name;
    }

    public String getRfid() {
        return rfid;
    }

    public boolean isBeacon() {
        return isBeacon;
    }

    @Override
    public String toString() {
        return name;
    }
}
