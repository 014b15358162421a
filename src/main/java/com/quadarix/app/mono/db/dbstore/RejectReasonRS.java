/*
 * Supplies the trimmed reject reason strings from ref.reject_reason, with StringRS reading column
 * 1.
 */
package com.quadarix.app.mono.db.dbstore;

public class RejectReasonRS extends StringRS {

    public RejectReasonRS() {
        super(
            "SELECT RTRIM(reject_reason) FROM ref.reject_reason;",
            1
        );
    }
}
