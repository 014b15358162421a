/*
 * Pairs an area's display name with its code. toString returns the name, so a list that renders
 * items through toString shows the name while getAreaCode supplies the code.
 */
package com.quadarix.app.mono.occurrences;

import androidx.annotation.NonNull;

public class AreaIncidentObject
{
    String areaName;
    String areaCode;

    public AreaIncidentObject(String areaName, String areaCode)
    {
        this.areaCode = areaCode;
        this.areaName = areaName;
    }

    public String getAreaCode()
    {
        return areaCode;
    }

    @NonNull
    @Override
    public String toString()
    {
        return areaName;
    }
}
