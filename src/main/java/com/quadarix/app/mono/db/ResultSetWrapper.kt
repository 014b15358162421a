package com.quadarix.app.mono.db

import android.content.Context

import com.quadarix.app.mono.main.ui.MonikaApplication
import com.quadarix.app.mono.main.utility.PrefManager
import com.quadarix.app.mono.management.db_summary.DBSummary
import com.quadarix.app.mono.utils.LogUtils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.sql.ResultSet
import java.sql.SQLException
import java.time.LocalDateTime
import java.util.ArrayList
import javax.inject.Inject

class ResultSetWrapper(private val resultSet: ResultSet) {

    @Inject
    lateinit var context: Context

    init {
        MonikaApplication.component.injectResultSet(this@ResultSetWrapper)

    }


    @Throws(SQLException::class)
    fun next(): Boolean {
        return resultSet.next()
    }


    @Throws(SQLException::class)
    fun readBoolean(index: Int): Boolean {
        val aBoolean = resultSet.getBoolean(index)
        // A ResultSet's Boolean return method just returns the false primitive value if there was a SQL null,
        // so false is returned for a SQL null here as well.
        return if (resultSet.wasNull()) {
            false
        } else aBoolean
    }


    @Throws(SQLException::class)
    fun readFloat(index: Int): Float {
        val aFloat = resultSet.getFloat(index)
        // A ResultSet's Float return method just returns the 0.0f primitive value if there was a SQL null,
        // so 0.0f is returned for a SQL null here as well.
        return if (resultSet.wasNull()) 0.0f else aFloat
    }


    @Throws(SQLException::class)
    fun readInt(index: Int): Int {
        val anInt = resultSet.getInt(index)
        // A ResultSet's Int return method just returns the 0 primitive value if there was a SQL null,
        // so 0 is returned for a SQL null here as well.
        return if (resultSet.wasNull()) 0 else anInt
    }


    // Returns the trimmed column value, or an empty string for a SQL null.
    @Throws(SQLException::class)
    fun readString(index: Int): String {
        val aString = resultSet.getString(index)
        if (resultSet.wasNull()) {
            return ""
        }
        return aString.trim()
    }


    // Appends the failed query to the "DBSummary" list kept as JSON in the preferences.
    fun logError(sql: String, error: String) {

        LogUtils.log("iq: logError called@error: $error")

        val typeCategory = object : TypeToken<List<DBSummary>>() {

        }.type
        var transmitteddata: MutableList<DBSummary>?

        transmitteddata = Gson().fromJson(PrefManager.getInstance().getString("DBSummary", ""), typeCategory)
        if (transmitteddata == null)
            transmitteddata = ArrayList<DBSummary>()

        LogUtils.log("iq: transmitteddata.size: " + transmitteddata.size)

        val dt = LocalDateTime.now().toString()
        val dbSummary = DBSummary(sql, dt, error)

        if (!transmitteddata.contains(dbSummary)) {
            transmitteddata.add(dbSummary)
        }

        LogUtils.log("iq: transmitteddata.size: " + transmitteddata.size)

        val jOut = Gson().toJson(transmitteddata)
        PrefManager.getInstance().setString("DBSummary", jOut)

    }

}
