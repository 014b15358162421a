/*
 * Lists enabled users who hold any site permission, across all sites, as UserObject values, one
 * per full name. Although it extends SiteObjectRS, getQuery never uses siteCode, so setting the
 * site changes which cache is cleared, not which rows load.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.main.models.UserObject;

import java.sql.SQLException;

public class UsersListNoSiteRS extends SiteObjectRS<UserObject> {

    @Override
    protected UserObject mapRow(ResultSetWrapper row) throws SQLException {
        return new UserObject(
                row.readString(1),
                row.readInt(2),
                false,
                "",
                row.readString(3),
                row.readString(4),
                row.readInt(5),
                row.readString(6)
        );
    }

    @Override
    public String getQuery() {
        // DISTINCT ON (u.full_name), together with ORDER BY u.full_name, keeps one row per name
        // even when the join yields one row per permission. The two administrator names are
        // excluded. rfid is read as a string and pin as an int.
        return "SELECT distinct on (u.full_name) u.full_name,u.user_id,u.user_name,u.rfid,u.pin,u.updated_dtm " +
                "FROM user_v u, site_permission_v p " +
                "WHERE u.is_enabled= true AND (p.user_id=u.user_id and u.full_name<>'Administrator' AND u.full_name<>'Sys / Administrator') ORDER BY u.full_name;";
    }
}
