/*
 * Collects one device report's values in a mutable Builder, copies them into an AndroidLog, and
 * turns that log into a single SQL SELECT that calls the server function appdata.android_log_add
 * with the values as positional arguments. The expected order of calls is: fill a Builder, pass it
 * to the AndroidLog constructor, then call send. send opens a connection, runs the log's toString
 * text as a query and reports the outcome as a Boolean, logging and swallowing only SQLException.
 * AndroidLog.toString is therefore the text sent to the server, not a debug listing like
 * Builder.toString. Both classes compare and hash over the same 27 fields in the same order.
 */
package com.quadarix.app.mono.db

import com.quadarix.app.mono.utils.LogUtils
import java.sql.SQLException

/**
 * Its private fields are written only by the Builder constructor, and the class exposes no setters
 * or getters, so a log's values never change after it is built.
 */
class AndroidLog {
    /**
     * These Strings are declared nullable, but the only constructor copies them from non-null
     * Builder properties, so in practice they hold text, possibly empty.
     */
    private var device: String? = null
    private var uptime: Long = 0
    private var logDtm: String? = null
    private var userName: String? = null
    private var tenant: String? = null
    private var appFlavour: String? = null
    private var appVersion: String? = null
    private var installationData: String? = null
    private var warningThreshold: Long = 0
    private var warningThresholdDesc: String? = null
    private var appUsageTx: Long = 0
    private var appUsageRx: Long = 0
    private var appMobileUsageTx: Long = 0
    private var appMobileUsageRx: Long = 0
    private var appWifiUsageTx: Long = 0
    private var appWifiUsageRx: Long = 0
    private var totalUsageTx: Long = 0
    private var totalUsageRx: Long = 0
    private var totalMobileUsageTx: Long = 0
    private var totalMobileUsageRx: Long = 0
    private var totalWifiUsageTx: Long = 0
    private var totalWifiUsageRx: Long = 0
    private var appRx: Long = 0
    private var appTx: Long = 0
    private var taskServiceFreq: Long = 0
    private var appRemoteConfigModifiedDtm: String? = null
    /**
     * Inside equals the parameter named other hides this field, so the field is reached there as
     * this.other.
     */
    private var other: String? = null


    /** The log holding its builder's values. */
    constructor(b: Builder) {
        // Copies each of the 27 builder values once; Strings are immutable and Longs are plain
        // values, so changing the builder afterwards does not change this log.
        device = b.device; uptime = b.uptime; logDtm = b.logDtm; userName = b.userName; tenant = b.tenant
        appFlavour = b.appFlavour; appVersion = b.appVersion; installationData = b.installationData
        warningThreshold = b.warningThreshold; warningThresholdDesc = b.warningThresholdDesc
        appUsageTx = b.appUsageTx; appUsageRx = b.appUsageRx; appMobileUsageTx = b.appMobileUsageTx; appMobileUsageRx = b.appMobileUsageRx
        appWifiUsageTx = b.appWifiUsageTx; appWifiUsageRx = b.appWifiUsageRx; totalUsageTx = b.totalUsageTx; totalUsageRx = b.totalUsageRx
        totalMobileUsageTx = b.totalMobileUsageTx; totalMobileUsageRx = b.totalMobileUsageRx
        totalWifiUsageTx = b.totalWifiUsageTx; totalWifiUsageRx = b.totalWifiUsageRx
        appRx = b.appRx; appTx = b.appTx; taskServiceFreq = b.taskServiceFreq
        appRemoteConfigModifiedDtm = b.appRemoteConfigModifiedDtm; other = b.other
    }

    /** Stores this log on the server over the signed-in connection; false when it could not be sent. */
    fun send(): Boolean = try {
        // use closes the connection whether executeQuery returns or throws; the returned ResultSet
        // is never read, so success here means only that the query ran without an SQLException.
        DbConnectionFactory.openConnectionFromPreferences().use { it.createStatement().executeQuery(toString()) }
        // Reached only after executeQuery returned and use has closed the connection.
        true
    } catch (e: SQLException) {
        // Only SQLException is caught; any other exception from opening the connection or running
        // the query reaches the caller. A null message is printed as the word null by string
        // concatenation.
        LogUtils.debug("Android log not sent: " + e.message)
        // false tells the caller the log was not stored; nothing here retries or keeps the log, so
        // another attempt needs another call to send.
        false
    }

    /**
     * Doubles each single quote so the value stays inside its quoted SQL literal, e.g. it's
     * becomes it''s. Kotlin's toString on a null String? gives the four letters null, which would
     * be sent as the quoted text 'null', not SQL NULL.
     */
    private fun sqlText(value: String?): String = value.toString().replace("'", "''")

    /**
     * send runs exactly this text, so renaming, reordering or dropping an argument here changes
     * the server call.
     */
    override fun toString(): String {
        // String values are wrapped in single quotes after passing through sqlText; Long values
        // are written as plain decimal digits, with a leading minus sign when negative, so they
        // need no escaping. Because the arguments are positional, their order must match the
        // parameter order of appdata.android_log_add.
        return "SELECT appdata.android_log_add('${sqlText(device)}',$uptime,'${sqlText(userName)}','${sqlText(tenant)}','${sqlText(appFlavour)}','${sqlText(appVersion)}','${sqlText(installationData)}',$warningThreshold,'${sqlText(warningThresholdDesc)}',$appUsageTx,$appUsageRx,$appMobileUsageTx,$appMobileUsageRx,$appWifiUsageTx,$appWifiUsageRx,$totalUsageTx,$totalUsageRx,$totalMobileUsageTx,$totalMobileUsageRx,$totalWifiUsageTx,$totalWifiUsageRx,$appRx,$appTx,$taskServiceFreq,'${sqlText(appRemoteConfigModifiedDtm)}','${sqlText(other)}');"
    }

    /**
     * Two logs are equal only when all 27 fields match; String fields use Kotlin ==, which
     * compares content and treats two nulls as equal.
     */
    override fun equals(other: Any?): Boolean {
        // An object is always equal to itself, so the field comparison is skipped.
        if (this === other) return true
        // Rejects null and every other type, including a Builder holding the same values.
        if (other !is AndroidLog)
            return false
        // After the is-check above, aLog is this same non-null object, so the !! below cannot
        // throw.
        val aLog = other as AndroidLog?
        return this.device == aLog!!.device &&
                (this.uptime == aLog.uptime &&
                        (this.logDtm == aLog.logDtm &&
                                (this.userName == aLog.userName &&
                                        (this.tenant == aLog.tenant &&
                                                (this.appFlavour == aLog.appFlavour &&
                                                        (this.appVersion == aLog.appVersion &&
                                                                (this.installationData == aLog.installationData &&
                                                                        (this.warningThreshold == aLog.warningThreshold &&
                                                                                (this.warningThresholdDesc == aLog.warningThresholdDesc &&
                                                                                        (this.appUsageTx == aLog.appUsageTx &&
                                                                                                (this.appUsageRx == aLog.appUsageRx &&
                                                                                                        (this.appMobileUsageTx == aLog.appMobileUsageTx &&
                                                                                                                (this.appMobileUsageRx == aLog.appMobileUsageRx &&
                                                                                                                        (this.appWifiUsageTx == aLog.appWifiUsageTx &&
                                                                                                                                (this.appWifiUsageRx == aLog.appWifiUsageRx &&
                                                                                                                                        (this.totalUsageTx == aLog.totalUsageTx &&
                                                                                                                                                (this.totalUsageRx == aLog.totalUsageRx &&
                                                                                                                                                        (this.totalMobileUsageTx == aLog.totalMobileUsageTx &&
                                                                                                                                                                (this.totalMobileUsageRx == aLog.totalMobileUsageRx &&
                                                                                                                                                                        (this.totalWifiUsageTx == aLog.totalWifiUsageTx &&
                                                                                                                                                                                (this.totalWifiUsageRx == aLog.totalWifiUsageRx &&
                                                                                                                                                                                        (this.appRx == aLog.appRx &&
                                                                                                                                                                                                (this.appTx == aLog.appTx &&
                                                                                                                                                                                                        (this.taskServiceFreq == aLog.taskServiceFreq &&
                                                                                                                                                                                                                (this.appRemoteConfigModifiedDtm == aLog.appRemoteConfigModifiedDtm &&
                                                                                                                                                                                                                        this.other == aLog.other)))))))))))))))))))))))))
    }


    /**
     * Folds the fields in the same order equals compares them, each step multiplying the running
     * value by 31 and adding the next hash; Int overflow simply wraps. A null String contributes
     * 0. Equal logs therefore always get equal hashes.
     */
    override fun hashCode(): Int {
        var result = device?.hashCode() ?: 0
        // Long.hashCode is the value xor its upper 32 bits; for uptime 5 that is 5, so a device
        // hash h gives 31*h + 5 after this step.
        result = 31 * result + uptime.hashCode()
        result = 31 * result + (logDtm?.hashCode() ?: 0)
        result = 31 * result + (userName?.hashCode() ?: 0)
        result = 31 * result + (tenant?.hashCode() ?: 0)
        result = 31 * result + (appFlavour?.hashCode() ?: 0)
        result = 31 * result + (appVersion?.hashCode() ?: 0)
        result = 31 * result + (installationData?.hashCode() ?: 0)
        result = 31 * result + warningThreshold.hashCode()
        result = 31 * result + (warningThresholdDesc?.hashCode() ?: 0)
        result = 31 * result + appUsageTx.hashCode()
        result = 31 * result + appUsageRx.hashCode()
        result = 31 * result + appMobileUsageTx.hashCode()
        result = 31 * result + appMobileUsageRx.hashCode()
        result = 31 * result + appWifiUsageTx.hashCode()
        result = 31 * result + appWifiUsageRx.hashCode()
        result = 31 * result + totalUsageTx.hashCode()
        result = 31 * result + totalUsageRx.hashCode()
        result = 31 * result + totalMobileUsageTx.hashCode()
        result = 31 * result + totalMobileUsageRx.hashCode()
        result = 31 * result + totalWifiUsageTx.hashCode()
        result = 31 * result + totalWifiUsageRx.hashCode()
        result = 31 * result + appRx.hashCode()
        result = 31 * result + appTx.hashCode()
        result = 31 * result + taskServiceFreq.hashCode()
        result = 31 * result + (appRemoteConfigModifiedDtm?.hashCode() ?: 0)
        result = 31 * result + (other?.hashCode() ?: 0)
        return result
    }

    /**
     * Every property has a default (an empty String or 0), so a caller can create it with no
     * arguments, set only the values it has, and pass it to the AndroidLog constructor. Its
     * properties stay mutable, so one builder can be changed and used to produce several logs.
     */
    class Builder(
            var device: String = "",
            var uptime: Long = 0,
            var logDtm: String = "",
            var userName: String = "",
            var tenant: String = "",
            var appFlavour: String = "",
            var appVersion: String = "",
            var installationData: String = "",
            var warningThreshold: Long = 0,
            var warningThresholdDesc: String = "",
            var appUsageTx: Long = 0,
            var appUsageRx: Long = 0,
            var appMobileUsageTx: Long = 0,
            var appMobileUsageRx: Long = 0,
            var appWifiUsageTx: Long = 0,
            var appWifiUsageRx: Long = 0,
            var totalUsageTx: Long = 0,
            var totalUsageRx: Long = 0,
            var totalMobileUsageTx: Long = 0,
            var totalMobileUsageRx: Long = 0,
            var totalWifiUsageTx: Long = 0,
            var totalWifiUsageRx: Long = 0,
            var appRx: Long = 0,
            var appTx: Long = 0,
            var taskServiceFreq: Long = 0,
            var appRemoteConfigModifiedDtm: String = "",
            var other: String = ""
    ) {

        /**
         * Same field-by-field rule as AndroidLog.equals, but over the builder's non-null
         * properties; a builder never equals an AndroidLog, even with identical values.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Builder) return false
            // builder is the same object as other after the is-check, so the !! below cannot
            // throw.
            val builder = other as Builder?
            return this.device == builder!!.device &&
                    (this.uptime == builder.uptime &&
                            (this.logDtm == builder.logDtm &&
                                    (this.userName == builder.userName &&
                                            (this.tenant == builder.tenant &&
                                                    (this.appFlavour == builder.appFlavour &&
                                                            (this.appVersion == builder.appVersion &&
                                                                    (this.installationData == builder.installationData &&
                                                                            (this.warningThreshold == builder.warningThreshold &&
                                                                                    (this.warningThresholdDesc == builder.warningThresholdDesc &&
                                                                                            (this.appUsageTx == builder.appUsageTx &&
                                                                                                    (this.appUsageRx == builder.appUsageRx &&
                                                                                                            (this.appMobileUsageTx == builder.appMobileUsageTx &&
                                                                                                                    (this.appMobileUsageRx == builder.appMobileUsageRx &&
                                                                                                                            (this.appWifiUsageTx == builder.appWifiUsageTx &&
                                                                                                                                    (this.appWifiUsageRx == builder.appWifiUsageRx &&
                                                                                                                                            (this.totalUsageTx == builder.totalUsageTx &&
                                                                                                                                                    (this.totalUsageRx == builder.totalUsageRx &&
                                                                                                                                                            (this.totalMobileUsageTx == builder.totalMobileUsageTx &&
                                                                                                                                                                    (this.totalMobileUsageRx == builder.totalMobileUsageRx &&
                                                                                                                                                                            (this.totalWifiUsageTx == builder.totalWifiUsageTx &&
                                                                                                                                                                                    (this.totalWifiUsageRx == builder.totalWifiUsageRx &&
                                                                                                                                                                                            (this.appRx == builder.appRx &&
                                                                                                                                                                                                    (this.appTx == builder.appTx &&
                                                                                                                                                                                                            (this.taskServiceFreq == builder.taskServiceFreq &&
                                                                                                                                                                                                                    (this.appRemoteConfigModifiedDtm == builder.appRemoteConfigModifiedDtm &&
                                                                                                                                                                                                                            this.other == builder.other)))))))))))))))))))))))))
        }

        /**
         * Because these Strings are non-null, each hash is taken directly; the field order and
         * formula match AndroidLog.hashCode, so a log built from an unchanged builder gets the
         * same hash as that builder.
         */
        override fun hashCode(): Int {
            var result = this.device.hashCode()
            result = 31 * result + this.uptime.hashCode()
            result = 31 * result + this.logDtm.hashCode()
            result = 31 * result + this.userName.hashCode()
            result = 31 * result + this.tenant.hashCode()
            result = 31 * result + this.appFlavour.hashCode()
            result = 31 * result + this.appVersion.hashCode()
            result = 31 * result + this.installationData.hashCode()
            result = 31 * result + this.warningThreshold.hashCode()
            result = 31 * result + this.warningThresholdDesc.hashCode()
            result = 31 * result + this.appUsageTx.hashCode()
            result = 31 * result + this.appUsageRx.hashCode()
            result = 31 * result + this.appMobileUsageTx.hashCode()
            result = 31 * result + this.appMobileUsageRx.hashCode()
            result = 31 * result + this.appWifiUsageTx.hashCode()
            result = 31 * result + this.appWifiUsageRx.hashCode()
            result = 31 * result + this.totalUsageTx.hashCode()
            result = 31 * result + this.totalUsageRx.hashCode()
            result = 31 * result + this.totalMobileUsageTx.hashCode()
            result = 31 * result + this.totalMobileUsageRx.hashCode()
            result = 31 * result + this.totalWifiUsageTx.hashCode()
            result = 31 * result + this.totalWifiUsageRx.hashCode()
            result = 31 * result + this.appRx.hashCode()
            result = 31 * result + this.appTx.hashCode()
            result = 31 * result + this.taskServiceFreq.hashCode()
            result = 31 * result + this.appRemoteConfigModifiedDtm.hashCode()
            // The second term is always zero, so this step adds 31 * result and the hash of other,
            // the same as the last step of AndroidLog.hashCode.
            result = 31 * result + this.other.hashCode() + 0 * this.other.hashCode()
            return result
        }

        /**
         * Gives a name=value listing of every property; unlike AndroidLog.toString it is not SQL,
         * and values appear without quotes or escaping.
         */
        override fun toString(): String {
            return "Builder(device=$device, uptime=$uptime, logDtm=$logDtm, userName=$userName, tenant=$tenant, appFlavour=$appFlavour, appVersion=$appVersion, installationData=$installationData, warningThreshold=$warningThreshold, warningThresholdDesc=$warningThresholdDesc, appUsageTx=$appUsageTx, appUsageRx=$appUsageRx, appMobileUsageTx=$appMobileUsageTx, appMobileUsageRx=$appMobileUsageRx, appWifiUsageTx=$appWifiUsageTx, appWifiUsageRx=$appWifiUsageRx, totalUsageTx=$totalUsageTx, totalUsageRx=$totalUsageRx, totalMobileUsageTx=$totalMobileUsageTx, totalMobileUsageRx=$totalMobileUsageRx, totalWifiUsageTx=$totalWifiUsageTx, totalWifiUsageRx=$totalWifiUsageRx, appRx=$appRx, appTx=$appTx, taskServiceFreq=$taskServiceFreq, appRemoteConfigModifiedDtm=$appRemoteConfigModifiedDtm, other=$other)"
        }
    }
}
