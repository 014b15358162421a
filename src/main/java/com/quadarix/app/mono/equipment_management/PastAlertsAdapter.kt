/*
 * Shows a list of SensorReading2 alert records in a RecyclerView, one row per record, with its
 * start time, description, peak value and unit, location, area and acknowledging user. Each row's
 * button depends on actionUserFullName: an empty name gives an enabled red "TAKE ACTION" button,
 * and any other name gives a disabled button showing who took which action. Tapping the button
 * saves the row index and the record's location, sensor and reading time to PrefManager. It then
 * starts ActionAlertActivity for a result, through the Activity found by unwrapping the adapter's
 * context.
 */
package com.quadarix.app.mono.equipment_management

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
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
import com.quadarix.app.mono.utils.appendCelsius
import com.quadarix.app.mono.utils.dropLastChar
import com.quadarix.app.mono.utils.truncateDateString
import com.quadarix.app.mono.utils.toSpannable
import com.quadarix.app.mono.utils.toBold
import com.quadarix.app.mono.utils.setSpannedText
import com.quadarix.app.mono.utils.concatSpannable

/**
 * The item list is indexed by adapter position both when binding and when clicking, so its size is
 * the item count.
 */
class PastAlertsAdapter(
    private var context: Context,
    private var item: List<SensorReading2>,
    private var sitecode: String
): RecyclerView.Adapter<PastAlertsAdapter.MyViewHolder>() {

    /**
     * Looks up the seven views of the unit_alert_item layout once per inflated row, so binding
     * does not search the view tree again; a missing id makes the cast throw here.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val description: TextView = itemView.findViewById<View>(R.id.description) as TextView
        val starttime: TextView = itemView.findViewById<View>(R.id.starttime) as TextView
        val area: TextView = itemView.findViewById<View>(R.id.area) as TextView
        val unit: TextView = itemView.findViewById<View>(R.id.unit) as TextView
        val value: TextView = itemView.findViewById<View>(R.id.valueAlarm) as TextView
        val button: Button = itemView.findViewById<View>(R.id.action) as Button
        val status: TextView = itemView.findViewById<View>(R.id.status) as TextView

        private var locationNo: Int = 0

        /**
         * Called on every bind, so a recycled holder takes the location of its newest record.
         */
        fun setLocationNo(locationNo: Int) {
            this.locationNo = locationNo
        }
    }
    /**
     * A position at or beyond itemCount does nothing, so a stale index cannot read past the list.
     */
    private fun openActionActivity(position: Int) {

        if (position < itemCount) {

            val item: SensorReading2 = item[position]
            val intent = Intent(context, ActionAlertActivity::class.java)
            // The location, sensor, reading time and a false "current" flag go into PrefManager;
            // only location_no is also sent as an intent extra.
            PrefManager.getInstance().putInt("location_no", item.locationNo)
            PrefManager.getInstance().putString("sensor_no", item.sensorNo)
            PrefManager.getInstance().putBoolean("current", false)
            LogUtils.log("iq: put-reading_dtm:" + item.readingDtm)
            LogUtils.log("iq: put-item:$item")
            PrefManager.getInstance().putString("reading_dtm", item.readingDtm)
            intent.putExtra("location_no", item.locationNo)
            // Request code 500 identifies this launch in the result callback; if no Activity is
            // found in the context chain, the safe call skips the launch silently.
            findActivity(context)?.startActivityForResult(intent, 500)
        }
    }

    /** Unwraps [context] through any [ContextWrapper]s until an [Activity] is found. */
    fun findActivity(context: Context?): Activity? {
        if (context == null) {
            return null
        }

        if (context is Activity) {
            return context
        }

        // Recurses through baseContext, so a wrapper around an Activity resolves in one extra
        // call, while a chain that ends in a non-Activity, non-wrapper context returns null below.
        if (context is ContextWrapper) {
            return findActivity(context.baseContext)
        }
        return null
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        if (position < itemCount) {

            val selectedItem = item[position]

            // The peak value goes through dropLastChar and appendCelsius, and the unit symbol is
            // appended after it at the value line.
            var peakValue2 = selectedItem.peakValue.dropLastChar().appendCelsius()
            val unit2 = item[position].muSymbol

            holder.starttime.setSpannedText(
                "Started: ".toSpannable().concatSpannable(
                    selectedItem.readingDtm.truncateDateString()
                )
            )

            holder.description.setSpannedText(
                "Desc ".toSpannable().concatSpannable(
                    selectedItem.description
                )
            )
            holder.value.setSpannedText(
                "Value ".toSpannable().concatSpannable(
                    peakValue2.plus(" " + unit2)
                )
            )

            // Only the location number is bold; for locationNo 7 and locationName "Freezer" the
            // row reads "Unit " plus bold "7 :" plus "Freezer", with no space after the colon.
            holder.unit.setSpannedText(
                "Unit "
                    .toSpannable()
                    .concatSpannable(
                        selectedItem.locationNo
                            .toString()
                            .plus(" :")
                            .toSpannable()
                            .toBold()
                    )
                    .concatSpannable(selectedItem.locationName)
            )

            holder.area.setSpannedText(
                "Area: ".toSpannable().concatSpannable(
                    selectedItem.areaName
                )
            )

            holder.status.setSpannedText(
                "Acknowledged by: ".toSpannable().concatSpannable(
                    selectedItem.ackUserFullName
                )
            )

            // Both branches set the colour, text, background and enabled state, because a recycled
            // holder would otherwise keep the previous row's button state.
            if (selectedItem.actionUserFullName == ""){
                holder.button.setTextColor(Color.WHITE)
                holder.button.text = "TAKE ACTION"
                holder.button.setBackgroundColor(context.resources.getColor(R.color.fridgered))
                holder.button.isEnabled = true
            }else{
                holder.button.setTextColor(Color.BLACK)
                // The newline puts the user's name and the action name on separate lines of the
                // button.
                holder.button.text = "Actioned by: ".plus(selectedItem.actionUserFullName + "\n" + selectedItem.actionName)

                LogUtils.log(" Actioned by ".plus(selectedItem.actionUserFullName + "\n" + selectedItem.actionName))

                holder.button.setBackgroundColor(context.resources.getColor(R.color.equipment_monitoring_value_in_range))
                holder.button.isEnabled = false
            }

            holder.setLocationNo(selectedItem.locationNo)
            holder.button.setOnClickListener {
                // Saves the position captured at bind time before the activity is opened for that
                // same position.
                PrefManager.getInstance().putInt("action_index", position)
                openActionActivity(position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; parent still
        // supplies the layout params.
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.unit_alert_item, parent, false)
        return MyViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return item.size
    }

}
