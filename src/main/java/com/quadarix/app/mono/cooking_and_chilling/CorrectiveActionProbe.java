/*
 * Serializable holder of an action code, an action name and a hand-probe number. No setters exist,
 * so all three values stay fixed after construction.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import java.io.Serializable;

public class CorrectiveActionProbe implements Serializable {

    private String actionCode;
    private String actionName;
    private final int handProbeNo;

    public CorrectiveActionProbe(String actionCode, String actionName, int handProbeNo){
        this.actionCode = actionCode;
        this.actionName = actionName;
        this.handProbeNo = handProbeNo;
    }

    public String getActionCode(){
        return actionCode;
    }

    public String getActionName(){
        return actionName;
    }

    public int getHandProbeNo(){
        return handProbeNo;
    }
}
