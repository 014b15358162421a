/*
 * Binds SensorReading data to unit_item_equipment_monitoring rows and implements BindableAdapter,
 * so a data-binding layer can push either a whole list or a set of changed indices. Each row shows
 * the sensor, area and location, a lower-to-upper limit range, and the current value. The value's
 * icon and color are chosen by the reading's status code, next to a time portion cut from the
 * reading timestamp. Tapping any row opens AlertsTab.
 */
package com.quadarix.app.mono.equipment_management

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.quadarix.app.mono.R
import com.quadarix.app.mono.utils.appendCelsius
import com.quadarix.app.mono.utils.dropLastChar
import com.quadarix.app.mono.utils.dropLastThreeChars

import common.binding.adapters.BindableAdapter

/**
 * setData replaces the whole list and redraws every row; changedPositions redraws only the listed
 * positions.
 */
internal class EquipmentMonitoringAdapter(var context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), BindableAdapter<SensorReading> {
    /**
     * Starts empty, so getItemCount is 0 until setData supplies a list; setData keeps a reference
     * to the caller's list rather than a copy.
     */
    var items: List<SensorReading> = ArrayList()
    private val TYPE_TIMED_OUT = 1
    private val TYPE_SENSOR = 2

    /**
     * The holder is its own click listener, registered once in init, so every row opens the same
     * screen whichever reading it shows.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val name: TextView
        private val value: TextView
        private val locationname: TextView
        private val temperature: TextView
        private val time: TextView
        private val imageview: ImageView
        private val range: TextView

        init {
            this.name = itemView.findViewById<View>(R.id.name) as TextView
            this.value = itemView.findViewById<View>(R.id.sensorname) as TextView
            this.locationname = itemView.findViewById<View>(R.id.locationname) as TextView
            this.range = itemView.findViewById<View>(R.id.range) as TextView
            this.temperature = itemView.findViewById<View>(R.id.temperature) as TextView
            this.time = itemView.findViewById<View>(R.id.time) as TextView
            this.imageview = itemView.findViewById<View>(R.id.imageview) as ImageView
            itemView.setOnClickListener(this)
        }

        /**
         * Reads the reading at adapterPosition, the holder's current adapter position, instead of
         * taking a position argument.
         */
        fun bind() {
            name.setText(items[adapterPosition].sensorName)
            value.setText(items[adapterPosition].areaName)
            locationname.setText(items[adapterPosition].locationName + ": " + items[adapterPosition].locationNo)

            val lowerlimit = items[adapterPosition].lowerLimit.dropLastThreeChars().appendCelsius()
            val upperlimit = items[adapterPosition].upperLimit.dropLastThreeChars().appendCelsius()
            val temp = items[adapterPosition].value.dropLastChar().appendCelsius()

            range.setText("$lowerlimit to $upperlimit")
            // The value text is set before the status branch because the OU and fallback branches
            // overwrite it with Offline or No Comms; moving this after the branch would hide those
            // labels.
            temperature.setText(temp)

            // Hi, Lo and IR each pick their own drawable and value color. OU shows Offline, and
            // any other status, including an empty string, shows No Comms.
            if (items[adapterPosition].status == "Hi") {
                imageview.setImageResource(R.drawable.cook_coolprime_red)
                temperature.setTextColor(ContextCompat.getColor(context, R.color.higherRange))
            } else if (items[adapterPosition].status == "Lo") {
                imageview.setImageResource(R.drawable.cook_coolprime_blue)
                temperature.setTextColor(ContextCompat.getColor(context, R.color.lowerRange))
            } else if (items[adapterPosition].status == "IR") {
                imageview.setImageResource(R.drawable.cook_coolprime_)
                temperature.setTextColor(ContextCompat.getColor(context, R.color.equipment_monitoring_value_in_range))
            } else if (items[adapterPosition].status == "OU") {
                imageview.setImageResource(R.drawable.cook_coolprime_offline)
                temperature.setText("Offline")
                temperature.setTextColor(ContextCompat.getColor(context, R.color.equipment_monitoring_value_offline))
            } else {
                imageview.setImageResource(R.drawable.cook_coolprime_nocomms)
                temperature.setText("No Comms")
                temperature.setTextColor(ContextCompat.getColor(context, R.color.equipment_monitoring_value_no_comms))
            }
            val dateandtime = items[adapterPosition].readingDTM

            var onlyTime = ""
            // Timestamps of 16 characters or fewer show Wait Sync. Longer ones drop the first 10
            // and last 6 characters, so a 25-character value becomes substring(10, 19), nine
            // characters.
            if (dateandtime.length > 16) {
                val start = 10
                val end = dateandtime.length - 6
                onlyTime = dateandtime.substring(start, end)
            } else {
                onlyTime = "Wait Sync"
            }
            time.setText(onlyTime)
        }

        override fun onClick(v: View) {
            val intent = Intent(context, AlertsTab::class.java)
            context.startActivity(intent)
        }
    }

    override fun getItemCount() : Int {
        return items.size
    }

    override fun setData(items: List<SensorReading>) {
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * Redraws only the listed indices; an empty set triggers no redraw.
     */
    override fun changedPositions(positions: Set<Int>) {
        for (position in positions) {
            notifyItemChanged(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup , viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.unit_item_equipment_monitoring, parent, false)
        return MyViewHolder(view)
    }

    /**
     * The cast holds because onCreateViewHolder only creates MyViewHolder and getItemViewType is
     * not overridden, so every row has one view type.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as EquipmentMonitoringAdapter.MyViewHolder).bind()
    }
}
