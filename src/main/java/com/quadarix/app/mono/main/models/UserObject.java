/*
 * Holds one user entry: display name, id, a checked flag and a date, with optional login details.
 * Only the checked flag and the date can change after construction. toString returns the name, so
 * string concatenation and printing show the user's name.
 */
package com.quadarix.app.mono.main.models;

public class UserObject {
    private String name;
    private int userId;
    private boolean isChecked;
    private String date;
    private String username;
    private int pin;
    private String rfid;
    String updatedDtm;
    /**
     * This shorter form sets username to an empty string and leaves rfid and updatedDtm null and
     * pin 0. getRfid and getUpdatedDtm therefore return null for users built this way.
     */
    public UserObject(String name, int userId, boolean isChecked, String date) {
        this.name = name;
        this.userId = userId;
        this.isChecked = isChecked;
        this.date = date;
        this.username = "";
    }

    public UserObject(String name, int userId, boolean isChecked, String date, String username, String rfid, int pin, String updatedDtm) {
        this.name = name;
        this.userId = userId;
        this.isChecked = isChecked;
        this.date = date;
        this.username = username;
        this.rfid = rfid;
        this.pin = pin;
        this.updatedDtm = updatedDtm;
    }


    public String getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    /** Same as getUserId (the name most callers use). */
    public int getId() {
        return userId;
    }

    public int getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getRfid() {
        return rfid;
    }

    /**
     * The checked flag is mutable, so a selection can be toggled in place on the same object.
     */
    public boolean isChecked() { return isChecked; }

    public void setChecked(boolean checked) { isChecked = checked; }

    public void setDate(String date) { this.date = date; }

    @Override
    //Any time you pass an object to code that expects a string (e.g. System.out.println, string concatenation), the JVM calls toString() on that object.
    public String toString() {
        return name;
    }


    public String getUpdatedDtm() {
        return updatedDtm;
    }

}
