/*
 * Builds one UserObject per distinct user_id and full_name pair from qual_user_v, since GROUP BY
 * collapses repeated pairs. Each object gets a fixed false flag and an empty string.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.main.models.UserObject;

import java.sql.SQLException;

public class UserRS extends ObjectResultSet<UserObject> {

    public UserRS() {
        super(
                "SELECT RTRIM(full_name), user_id " +
                        "FROM qual_user_v " +
                        "GROUP BY user_id, full_name;"
        );
    }

    @Override
    public UserObject mapRow(ResultSetWrapper row) throws SQLException {
        return new UserObject(
                row.readString(1),
                row.readInt(2),
                false,
                ""
        );
    }
}
