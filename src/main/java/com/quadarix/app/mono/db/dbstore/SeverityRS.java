/*
 * Supplies trimmed severity names from the severity table, with StringRS reading column 1.
 */
package com.quadarix.app.mono.db.dbstore;

public class SeverityRS extends StringRS {

    public SeverityRS() {
        super(
                "SELECT RTRIM(severity) FROM severity;",
                1
        );
    }
}
