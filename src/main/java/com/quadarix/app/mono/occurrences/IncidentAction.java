/*
 * Holds a named containment action with an obsolete flag and an update time. The flag and the time
 * are stored but no getter returns them.
 */
package com.quadarix.app.mono.occurrences;

import androidx.annotation.NonNull;

public class IncidentAction
{
    String containmentAction;
    String name;
    boolean isObsolete;
    String updatedDtm;

    public IncidentAction(String containmentAction, String name, boolean isObsolete, String updatedDtm)
    {
        this.containmentAction = containmentAction;
        this.name = name;
        this.isObsolete = isObsolete;
        this.updatedDtm = updatedDtm;
    }

    public String getContainmentAction()
    {
        return containmentAction;
    }

    public String getName()
    {
        return name;
    }


    /**
     * Lists that render items through toString show the action's name.
     */
    @NonNull
    @Override
    public String toString()
    {
        return name;
    }


}
