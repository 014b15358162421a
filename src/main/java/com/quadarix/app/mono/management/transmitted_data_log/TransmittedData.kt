/*
 * Holds one log entry's SQL, date, status and queued text.
 */
package com.quadarix.app.mono.management.transmitted_data_log

data class TransmittedData(
    val sql: String,
    val date: String,
    val status: String,
    val queued: String
)
