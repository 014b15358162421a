/*
 * Holds one corrective action offered for a task: the task id it is filed under, its display name
 * and code, which outcome it applies to (positive, negative or both flags), and whether the user
 * has ticked it. Only the checked flag has a setter, and toString returns just the name.
 */
package com.quadarix.app.mono.todays_checks;

public class ActionTask {
    public int id;
    public String actionName;
    public String actionCode;
    public boolean isPositive;
    public boolean isNegative;
    public boolean isChecked;

    /**
     * Takes isNegative before isPositive, the reverse of the field order, so swapped arguments
     * silently flip which outcome the action is listed for.
     */
    public ActionTask(int id, String actionName, String actionCode, boolean isNegative, boolean isPositive, boolean isChecked) {
        this.actionName = actionName;
        this.id = id;
        this.isNegative = isNegative;
        this.isPositive = isPositive;
        this.actionCode = actionCode;
        this.isChecked = isChecked;
    }

    public String getActionCode() {
        return actionCode;
    }

    public String getActionName() {
        return actionName;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public int getId() {
        return id;
    }

    public boolean isNegative() {
        return isNegative;
    }

    public boolean isPositive() {
        return isPositive;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    @Override
    public String toString() {
        return actionName;
    }
}
