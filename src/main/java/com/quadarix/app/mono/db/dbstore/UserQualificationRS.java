/*
 * Loads every user-qualification row from qual_user_v into UserQualify values, unfiltered. mapRow
 * reads the qualification code and name, user id, user name and full name in SELECT order, inserts
 * a fixed false, and passes updated_dtm last as a string.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.start_training.UserQualify;

import java.sql.SQLException;

public class UserQualificationRS extends ObjectResultSet<UserQualify> {

    public UserQualificationRS() {
        super(
                "SELECT RTRIM(qual), RTRIM(qual_name), user_id, RTRIM(user_name), RTRIM(full_name), updated_dtm " +
                    "FROM qual_user_v;"
        );
    }

    @Override
    public UserQualify mapRow(ResultSetWrapper row) throws SQLException {
        return new UserQualify(
                row.readString(1),
                row.readString(2),
                row.readInt(3),
                row.readString(4),
                row.readString(5),
                false,
                row.readString(6)
        );
    }
}
