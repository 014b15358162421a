/*
 * Holds one configured probe: its number, RFID, Bluetooth address, display and short names, type
 * code and calibration offset. All fields are private and set once in the constructor, and nothing
 * in this class changes them afterwards. ProbeListAdapter treats a type code containing "N" as
 * manual and casts the calibration value to Float.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import androidx.annotation.NonNull;

public class ProbeObject {

    private String btAddress;
    private String name;
    private String rfid;
    private String shortName;
    private Number calibrationDegrees;
    private int handprobeNo;
    private String typeCode;

    /**
     * The argument order differs from the field order. handprobeNo and rfid come before btAddress,
     * and shortName comes last.
     */
    public ProbeObject(int handprobeNo, String rfid, String btAddress, String name, String typeCode, Number calibrationDegrees, String shortName) {
        this.btAddress = btAddress;
        this.handprobeNo = handprobeNo;
        this.rfid = rfid;
        this.name = name;
        this.typeCode = typeCode;
        this.calibrationDegrees = calibrationDegrees;
        this.shortName = shortName;
    }

    public String getBtAddress() {
        return btAddress;
    }

    public Number getCalibrationDegrees() {
        return calibrationDegrees;
    }

    public int getHandprobeNo() {
        return handprobeNo;
    }

    public String getName() {
        return name;
    }

    public String getRfid() {
        return rfid;
    }

    public String getShortName() {
        return shortName;
    }

    public String getTypeCode() {
        return typeCode;
    }

    /**
     * Returns only the name, so any view that renders this object through toString shows the probe
     * name.
     */
    @NonNull
    @Override
    public String toString() {
        return name;
    }

}
