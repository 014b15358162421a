package com.quadarix.app.mono.management.db_summary

class DBSummary(val sql: String, val date: String, val error: String) {

    // Entries are considered equal when they hold the same SQL statement.
    override fun equals(other: Any?): Boolean {
        return sql == (other as DBSummary).sql
    }

    /**
     * Hashes sql, date and error with the multiplier 31, so changing any of the three fields
     * changes the result.
     */
    override fun hashCode(): Int {
        var result = sql.hashCode()
        result = 31 * result + date.hashCode()
        result = 31 * result + error.hashCode()
        return result
    }

    override fun toString(): String {
        return ("DBSummary(sql=" + sql + ", date=" + date + ", "
            + "error=" + error + ")")
    }
}
