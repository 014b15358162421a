/*
 * Pairs an area code with its display name, both fixed after construction; toString returns only
 * the name, so any list that renders items by toString shows the name.
 */
package com.quadarix.app.mono.todays_checks;

public class AreaObjectPrime {
    String areaCode;
    String areaName;

    public AreaObjectPrime(String areaCode, String areaName) {
        this.areaCode = areaCode;
        this.areaName = areaName;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getAreaName() {
        return areaName;
    }

    @Override
    public String toString() {
        return areaName;
    }
}
