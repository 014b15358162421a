/*
 * Loads the trimmed accept_condition values as plain strings through StringRS, reading column 1.
 */
package com.quadarix.app.mono.db.dbstore;

public class AcceptConditionRS extends StringRS {
    public AcceptConditionRS() {
        super("SELECT RTRIM(accept_condition) FROM accept_condition;", 1);
    }
}
