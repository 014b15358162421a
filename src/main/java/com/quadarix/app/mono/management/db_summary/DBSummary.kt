package com.quadarix.app.mono.management.db_summary

class DBSummary(val sql: String, val date: String, val error: String) {

    // Entries are considered equal when they hold the same SQL statement.
    override fun equals(other: Any?): Boolean {
        return sql == (other as DBSummary).sql
    }

    /**
     * Hashes sql only, matching equals, so entries with the same SQL statement share a hash.
     */
    override fun hashCode(): Int {
        return sql.hashCode()
    }

    override fun toString(): String {
        return ("DBSummary(sql=" + sql + ", date=" + date + ", "
            + "error=" + error + ")")
    }
}
