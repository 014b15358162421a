/*
 * Pairs an incident type's display name with its type code.
 */
package com.quadarix.app.mono.occurrences;

import androidx.annotation.NonNull;

public class IncidentTypeObject
{
    private String name;
    private String typeCode;

    public IncidentTypeObject(String name, String typeCode)
    {
        this.name = name;
        this.typeCode = typeCode;
    }

    public String getName()
    {
        return name;
    }

    public String getTypeCode()
    {
        return typeCode;
    }

    /**
     * Lists that render items through toString show the type's name, while getTypeCode supplies
     * the code.
     */
    @NonNull
    @Override
    public String toString()
    {
        return name;
    }
}
