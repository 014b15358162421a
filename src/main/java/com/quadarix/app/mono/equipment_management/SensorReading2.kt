/*
 * Holds one alert record for a sensor at a location: site, description, peak value, reading times,
 * area, units, and the users who acknowledged and acted on it. PastAlertsAdapter reads its fields
 * to fill each row and logs it through toString. Equality and hashing cover all fourteen fields,
 * private ones included.
 */
package com.quadarix.app.mono.equipment_management

/**
 * ackUserFullName, actionUserFullName, muSymbol and actionName are mutable; changing one changes
 * equals and hashCode, so a record already used as a HashSet element or HashMap key would no
 * longer be found.
 */
class SensorReading2(
    val siteCode: String,
    val description: String,
    val peakValue: String,
    val readingDtm: String,
    private val latestReadingDtm: String,
    val locationNo: Int,
    val sensorNo: String,
    val locationName: String,
    val areaName: String,
    private val sensorName: String,
    var ackUserFullName: String,
    var actionUserFullName: String,
    var muSymbol: String,
    var actionName: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass means only exact SensorReading2 instances can be equal.
        if (javaClass != other?.javaClass) return false

        other as SensorReading2

        return siteCode == other.siteCode &&
            description == other.description &&
            peakValue == other.peakValue &&
            readingDtm == other.readingDtm &&
            latestReadingDtm == other.latestReadingDtm &&
            locationNo == other.locationNo &&
            sensorNo == other.sensorNo &&
            locationName == other.locationName &&
            areaName == other.areaName &&
            sensorName == other.sensorName &&
            ackUserFullName == other.ackUserFullName &&
            actionUserFullName == other.actionUserFullName &&
            muSymbol == other.muSymbol &&
            actionName == other.actionName
    }

    override fun hashCode(): Int {
        // Each field is folded in as result * 31 + hash; Int overflow wraps silently, which
        // hashing tolerates.
        var result = siteCode.hashCode()
        result = result * 31 + description.hashCode()
        result = result * 31 + peakValue.hashCode()
        result = result * 31 + readingDtm.hashCode()
        result = result * 31 + latestReadingDtm.hashCode()
        result = result * 31 + locationNo.hashCode()
        result = result * 31 + sensorNo.hashCode()
        result = result * 31 + locationName.hashCode()
        result = result * 31 + areaName.hashCode()
        result = result * 31 + sensorName.hashCode()
        result = result * 31 + ackUserFullName.hashCode()
        result = result * 31 + actionUserFullName.hashCode()
        result = result * 31 + muSymbol.hashCode()
        result = result * 31 + actionName.hashCode()
        return result
    }

    /**
     * Includes the private latestReadingDtm and sensorName, so the adapter's "put-item" log shows
     * every field.
     */
    override fun toString(): String {
        return "SensorReading2(siteCode=$siteCode, description=$description, peakValue=$peakValue, " +
            "readingDtm=$readingDtm, latestReadingDtm=$latestReadingDtm, locationNo=$locationNo, " +
            "sensorNo=$sensorNo, locationName=$locationName, areaName=$areaName, sensorName=$sensorName, " +
            "ackUserFullName=$ackUserFullName, actionUserFullName=$actionUserFullName, " +
            "muSymbol=$muSymbol, actionName=$actionName)"
    }
}
