/*
 * Loads a site's hand probes from handprobe_v as ProbeObject items, with an optional filter on
 * probe type. The no-argument constructor leaves the type unfiltered. The boolean constructor
 * restricts the list either to type 'N' or to type 'B' probes that have a non-empty bt_addr.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.cooking_and_chilling.ProbeObject;
import com.quadarix.app.mono.db.ResultSetWrapper;

import java.sql.Connection;
import java.sql.SQLException;

public class HandprobeRS extends SiteObjectRS<ProbeObject> {
    /**
     * These are the filter settings read by getQuery. nonContact matters only once nonContactSet
     * is true.
     */
    protected boolean nonContact = false;
    protected boolean nonContactLocked = false;
    protected boolean nonContactSet = false;

    public HandprobeRS() {
    }

    @Override
    public boolean loadForSite(Connection connection, String site) throws SQLException {
        return super.loadForSite(connection, site);
    }

    @Override
    public ProbeObject mapRow(ResultSetWrapper rs) throws SQLException {
        return new ProbeObject(rs.readInt(1), rs.readString(2), rs.readString(3),
                rs.readString(4), rs.readString(5), rs.readFloat(6), rs.readString(7));
    }

    /**
     * Example: new HandprobeRS(true) appends a filter for type 'N'. new HandprobeRS(false) appends
     * type 'B' plus LENGTH(h.bt_addr) > 0, which drops probes whose bt_addr is empty or NULL. new
     * HandprobeRS() appends no type filter.
     */
    @Override
    public String getQuery() {
        String query = "SELECT h.handprobe_no, h.rfid, RTRIM(h.bt_addr), RTRIM(h.name), " +
                "RTRIM(h.handprobe_type_code), h.calibration_degrees, short_name FROM handprobe_v h " +
                "WHERE h.site_code = '" + siteCode + "'";

        if (nonContactSet) {
            if (nonContact) {
                query += " AND h.handprobe_type_code = 'N'";
            } else {
                query += " AND h.handprobe_type_code = 'B' AND LENGTH(h.bt_addr) > 0";
            }
        }

        return query;
    }

    /**
     * Sets nonContactSet, so passing false selects type 'B' probes instead of returning every
     * type.
     */
    public HandprobeRS(boolean nonContact) {
        this.nonContact = nonContact;
        this.nonContactSet = true;
        this.nonContactLocked = true;
    }
}
