/*
 * Observable model that keeps a list of SensorReading values from BaseTaskService.sensorRS. While
 * started, it re-reads that source every five seconds on a Handler and reports which indices
 * changed. startUpdates loads the initial list and schedules the first check; each run of
 * updateRunnable reschedules itself until stopUpdates removes it.
 */
package com.quadarix.app.mono.equipment_management

import android.content.Context
import android.os.Handler
import android.os.StrictMode

import androidx.databinding.BaseObservable

import com.quadarix.app.mono.main.BaseTaskService

class EquipmentMonitoringViewModel : BaseObservable() {

    private var alerts: MutableList<SensorReading> = mutableListOf()
    private var changedPositions: Set<Int> = setOf()

    private val updateInterval = 5000L // Adjust the value to control update frequency
    /**
     * Handler() binds to the Looper of the thread that constructs this model, so every update runs
     * on that thread.
     */
    private val updateHandler = Handler()

    /*
      function is called for each update action
    */
    private var updateRunnable = object : Runnable {
        override fun run() {
            detectChanges() // Detect changed readings (update action)
            updateHandler.postDelayed(this, updateInterval) // Reschedule the next update
        }
    }

    init {
       // Replaces the current thread's StrictMode policy with one that permits all operations, so
       // blocking calls on this thread are not flagged.
       var SENDER = StrictMode.ThreadPolicy.Builder().permitAll().build()
       StrictMode.setThreadPolicy(SENDER)
    }

    private fun setAlerts(list:MutableList<SensorReading>) {
        alerts = list
        notifyPropertyChanged(1) // binding id of alerts
    }

    private fun setChangedPositions(changes:Set<Int>) {
        changedPositions = changes
        notifyPropertyChanged(2) // binding id of changedPositions
    }

    /*
     function detects changes of every reading
    */
    private fun detectChanges() {

      // Indices are positions in the fresh list. An index is marked changed when its reading has
      // no equal entry in alerts; for example, a newly added fourth reading yields index 3.
      var changes = mutableSetOf<Int>()
      var counter = 0

      for(reading in BaseTaskService.sensorRS.list()) {
            if(alerts.contains(reading)){

                val matchingAlerts: List<SensorReading> = alerts.filter { it == reading }
                if(matchingAlerts.last() != reading) {
                    changes.add(counter)
                }

             } else {
                 changes.add(counter)
         }
            // Each fresh reading overwrites the slot at its index, or is appended once the index
            // passes the end of alerts.
            if (counter < alerts.size) alerts[counter] = reading else alerts.add(reading)
            counter++
        }
        setChangedPositions(changes)
      }

    fun getAlerts(): List<SensorReading> {
        return  alerts
    }

    fun getChangedPositions() : Set<Int> {
        return changedPositions
    }

    fun loadSensorReadings(ctx: Context) {
        val list:MutableList<SensorReading> = BaseTaskService.sensorRS.list()
         setAlerts(list)
    }

    fun startUpdates(context: Context) {
        loadSensorReadings(context)
        // The first check runs one interval after the initial load, not immediately.
        updateHandler.postDelayed(updateRunnable, updateInterval)
    }

    fun stopUpdates() {
        updateHandler.removeCallbacks(updateRunnable)
    }
}
