/*
 * Loads the incident comments for one site into CommentOccurrencesObject instances. getQuery
 * builds the site-filtered SQL, and mapRow maps each row by column position.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.occurrences.CommentOccurrencesObject;

import java.sql.SQLException;

public class IncidentCommentRS extends SiteObjectRS<CommentOccurrencesObject> {
    @Override
    public CommentOccurrencesObject mapRow(ResultSetWrapper r) throws SQLException {
        // Only comment_no (column 6) is read as an int. The three timestamps stay strings.
        return new CommentOccurrencesObject(
                r.readString(1),
                r.readString(2),
                r.readString(3),
                r.readString(4),
                r.readString(5),
                r.readInt(6)
        );
    }

    @Override
    public String getQuery() {
        // The query has no ORDER BY, so rows arrive in whatever order the database returns them.
        return
                "SELECT created_dtm, RTRIM(comment), RTRIM(incident_type_code), incident_dtm, updated_dtm, comment_no "
                        + "FROM incident_comment "
                        + "WHERE site_code=" + quoteLiteral(siteCode) + ";";
    }

    /**
     * Same escaping as the other site queries: quotes and backslashes are doubled, and null
     * becomes E'null'.
     */
    private static String quoteLiteral(String value) {
        return "E'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
    }
}
