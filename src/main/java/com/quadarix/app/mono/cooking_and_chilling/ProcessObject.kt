/*
 * Holds five text fields for a process, including min and max.
 */
package com.quadarix.app.mono.cooking_and_chilling

//Abstraction for wrapping string
data class ProcessObject(
    val process: String,
    val metric: String,
    val range: String,
    val min: String,
    val max: String
) {
    /**
     * Uses only process and range, so "Boil" and "1-5" give "Boil/1-5".
     */
    override fun toString(): String {
        return process+"/"+range
    }
}
