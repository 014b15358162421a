/*
 * Holds one sensor reading, with its value, limits, time and status as strings plus a location
 * number and a timeout flag. Equality, hashing and text output are written by hand over all ten
 * fields, including the private isTimedOut.
 */
package com.quadarix.app.mono.equipment_management

class SensorReading(
    val value: String,
    val locationName: String,
    val areaName: String,
    val lowerLimit: String,
    val upperLimit: String,
    val readingDTM: String,
    val status: String,
    private var isTimedOut: Boolean,
    val locationNo: Int,
    val sensorName: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass, not using "is", means a subclass instance is never equal to a
        // SensorReading.
        if (javaClass != other?.javaClass) return false

        other as SensorReading

        return value == other.value && locationName == other.locationName &&
                areaName == other.areaName && lowerLimit == other.lowerLimit &&
                upperLimit == other.upperLimit && readingDTM == other.readingDTM &&
                status == other.status && isTimedOut == other.isTimedOut &&
                locationNo == other.locationNo && sensorName == other.sensorName
    }

    override fun hashCode(): Int {
        var result = value.hashCode()
        result = result * 31 + locationName.hashCode()
        result = result * 31 + areaName.hashCode()
        result = result * 31 + lowerLimit.hashCode()
        result = result * 31 + upperLimit.hashCode()
        result = result * 31 + readingDTM.hashCode()
        result = result * 31 + status.hashCode()
        // The Boolean adds 1 or 0, so two readings that differ only in timeout hash differently.
        result = result * 31 + (if (isTimedOut) 1 else 0)
        result = result * 31 + locationNo.hashCode()
        result = result * 31 + sensorName.hashCode()
        return result
    }

    override fun toString(): String {
        return "SensorReading(value=$value, locationName=$locationName, areaName=$areaName, lowerLimit=$lowerLimit, " +
                "upperLimit=$upperLimit, readingDTM=$readingDTM, status=$status, isTimedOut=$isTimedOut, " +
                "locationNo=$locationNo, sensorName=$sensorName)"
    }
}
