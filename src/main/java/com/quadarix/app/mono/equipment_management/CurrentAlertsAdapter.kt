/*
 * Shows a fixed list of SensorReading2 alerts in a RecyclerView, one unit_alert_item row each.
 * onBindViewHolder fills each row's labelled, styled text fields and chooses the action button's
 * state by whether actionUserFullName is empty. Tapping the button stores the row index and the
 * alert's location number, reading time and sensor number in the PrefManager singleton. It then
 * starts ActionAlertActivity for a result through whatever Activity it finds by unwrapping the
 * adapter's Context.
 */
package com.quadarix.app.mono.equipment_management

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.quadarix.app.mono.R
import com.quadarix.app.mono.equipment_management.ui.ActionAlertActivity
import com.quadarix.app.mono.main.utility.PrefManager
import com.quadarix.app.mono.utils.LogUtils
import com.quadarix.app.mono.utils.applyToView
import com.quadarix.app.mono.utils.combineStyles
import com.quadarix.app.mono.utils.dropLastChar
import com.quadarix.app.mono.utils.styleLabel
import com.quadarix.app.mono.utils.styleSeparator
import com.quadarix.app.mono.utils.truncateDateString

/**
 * Rows index straight into item, so valid positions run from 0 to item.size - 1 and the count
 * never changes after construction.
 */
class CurrentAlertsAdapter(private val context: Context, private val item:List<SensorReading2>,
                           private val sitecode: String
): RecyclerView.Adapter<CurrentAlertsAdapter.MyViewHolder>() {

    /**
     * Looks up the row's views once at creation, so rebinding only changes their text, colors and
     * the button's state.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var description: TextView = itemView.findViewById(R.id.description)
        private var starttime: TextView = itemView.findViewById(R.id.starttime)
        private var unit: TextView = itemView.findViewById(R.id.unit)
        private var area: TextView = itemView.findViewById(R.id.area)
        private var value: TextView = itemView.findViewById(R.id.valueAlarm)
        private var status: TextView = itemView.findViewById(R.id.status)
        private var button: Button = itemView.findViewById(R.id.action)
        private var sensorNo:String = ""
        private var locationNo:Int = 0
        private var readingDtm:String = ""

        fun getArea(): TextView {
            return area
        }
        fun getButton(): Button {
            return button
        }
        fun getDescription(): TextView {
            return description
        }
        fun getStarttime(): TextView {
            return starttime
        }
        fun getStatus(): TextView {
            return status
        }
        fun getUnit(): TextView {
            return unit
        }
        fun getValue(): TextView {
            return value
        }
        fun setLocationNo(loc:Int) {
            locationNo = loc
        }
        fun setSensorNo(sc:String) {
            sensorNo = sc
        }

        fun setReadingDtm(rd:String) {
            readingDtm = rd
        }
    }

    /**
     * The function is called when user clicks the action button of an alert
     * @param [position] is position of viewHolder
     */
    private fun openActionAlert(position: Int) {
        // The launched activity gets the location number both as an intent extra and through
        // PrefManager, but the reading time and sensor number only through PrefManager, so those
        // keys must be written before startActivityForResult.
        val intent = Intent(context, ActionAlertActivity::class.java)

        PrefManager.getInstance().putInt("location_no", item[position].locationNo)
        PrefManager.getInstance().putString("reading_dtm", item[position].readingDtm)
        PrefManager.getInstance().putString("sensor_no", item[position].sensorNo)
        PrefManager.getInstance().putBoolean("current", true)
        LogUtils.debug("iq: put-reading_dtm:" + item[position].readingDtm)
        LogUtils.debug("iq: put-item:"  + item[position])

        PrefManager.getInstance().putString("reading_dtm", item[position].readingDtm)
        intent.putExtra("location_no", item[position].locationNo)

        val requestCode = 500
        // If no Activity wraps context, activity is null and nothing starts, though the
        // PrefManager values have already been written.
        val activity = findActivity(context)

        // The calling Activity's result handler receives request code 500 back with the result.
        activity?.startActivityForResult(intent, requestCode)
    }

    /**
     * Follows ContextWrapper.baseContext links until it reaches an Activity. For example, a
     * ContextThemeWrapper around an Activity returns that Activity after one step. A chain that
     * ends in a Context that is neither a wrapper nor an Activity returns null.
     */
    fun findActivity(context: Context?): Activity? {
        if (context == null) {
            return null
        }
        if (context is Activity) {
            return context
        }
        if (context is ContextWrapper) {
            return findActivity(context.baseContext)
        }
        return null
    }


    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        // The shown value is the peak value after dropLastChar, followed by a space and the unit
        // symbol.
        val value = item[position].peakValue.dropLastChar()
        val symbol = item[position].muSymbol


        holder.getStarttime().applyToView(
            context.getString(R.string.started).styleLabel().combineStyles(
                item[position].readingDtm.truncateDateString()))

        holder.getDescription().applyToView(
            context.getString(R.string.descrtiption).styleLabel().combineStyles(
                item[position].description.toString()))

         holder.getValue().applyToView(
            context.getString(R.string.value).styleLabel().combineStyles(
                "${value+" "+symbol}"))

        // The unit line is the label, then the location number plus " :" styled as label and
        // separator, then the location name. For location 4 named Freezer, the body reads "4 :"
        // followed by "Freezer".
        holder.getUnit().applyToView(
            context.getString(R.string.unit).styleLabel().combineStyles(
                "${item[position].locationNo} :".styleLabel().styleSeparator()).combineStyles(item[position].locationName)
        )

        holder.getArea().applyToView(
            context.getString(R.string.area).styleLabel().combineStyles(
                item[position].areaName)
        )

        holder.getStatus().applyToView(
            context.getString(R.string.acknowledged_by).styleLabel().combineStyles(
                item[position].ackUserFullName))

        // An empty actionUserFullName selects the enabled take-action button; any other value
        // gives a disabled button naming the actioning user and the action. Both branches set text
        // color, text, background and enabled state, so a recycled holder does not keep the
        // previous row's button look.
        if(item[position].actionUserFullName=="") {

        holder.getButton().setTextColor(-0x1)
            holder.getButton().setText("${context?.getString(R.string.take_action)+"\n"}")
            holder.getButton().setBackgroundColor(context.getResources().getColor(R.color.fridgered))
            holder.getButton().setEnabled(true)
       } else {
           holder.getButton().setTextColor(-0x1000000)
           holder.getButton().setText(
               "${context?.getString(R.string.actioned_by)+item[position].actionUserFullName+"\n"+item[position].actionName}")
           holder.getButton().setBackgroundColor(context.getResources().getColor(R.color.equipment_monitoring_value_in_range))
           holder.getButton().setEnabled(false)
           holder.getButton().setPadding(0, 30, 0, 0)
         }

        holder.setLocationNo(item[position].locationNo)
        holder.setSensorNo(item[position].sensorNo)
        holder.setReadingDtm(item[position].readingDtm)

        // The listener captures this binding's position and is replaced on every rebind, so a
        // click refers to the row most recently bound into this holder.
        holder.getButton().setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // action_index is stored before openActionAlert runs, so it is written even when
                // no Activity is found.
                PrefManager.getInstance().putInt("action_index", position)
                LogUtils.debug("iq: setOnClickListener: " + position)
                openActionAlert(position)
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so the row XML's layout params apply.
        val inflate = LayoutInflater.from(parent.context).inflate(
            R.layout.unit_alert_item,
            parent, false)
        return MyViewHolder(inflate)
    }

    override fun getItemCount(): Int {
        return item.size
        }
}
