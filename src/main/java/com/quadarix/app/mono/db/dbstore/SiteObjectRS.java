package com.quadarix.app.mono.db.dbstore;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class SiteObjectRS<T> extends ObjectResultSet<T> {

    String siteCode = "";

    public String getSiteCode() {
        return this.siteCode;
    }

    public boolean loadForSite(Connection conn, String siteCode) throws SQLException{
        setSiteCode(siteCode);
        return super.load(conn);
    };

    /** The name callers use for loadForSite: the site is the user's current site code. */
    public boolean loadByUserCode(Connection conn, String userCode) throws SQLException {
        return loadForSite(conn, userCode);
    }

    public void setSiteCode(String siteCode) {
        // check if its different
        if (!this.siteCode.equals(siteCode)) {
            this.siteCode = siteCode;

            clear();
        }
    }
}
