/*
 * Holds one probe action: a code, a description and a short name. toString returns the
 * description, so any widget that prints objects through toString shows the description.
 */
package com.quadarix.app.mono.management.probe_management;

public class ActionObject {

    private String actionCode;
    private String description;
    private String shortName;

    public ActionObject(String actionCode, String description, String shortName) {
        this.actionCode = actionCode;
        this.description = description;
        this.shortName = shortName;
    }

    public String getActionCode() {
        return actionCode;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString(){
        return description;
    }

}
