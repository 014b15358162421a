/*
 * Lets the user pick one corrective action for an alarm and hands the choice back to the calling
 * screen. onCreate keeps only the codes in MonikaApplication.listaActionCodes whose location
 * number matches the "location_no" extra. It shows them in a binding-based list, or a no-actions
 * message when there are none, and records each tap in the fields below. onClick then writes the
 * chosen code and name to the default SharedPreferences under "action_code" and "action_name" and
 * finishes with RESULT_OK and an empty intent.
 */
package com.quadarix.app.mono.equipment_management.ui

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.StrictMode
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.quadarix.app.mono.R
import com.quadarix.app.mono.databinding.UnitAlertActionBinding
import com.quadarix.app.mono.equipment_management.AlertActionCode
import com.quadarix.app.mono.main.ui.BaseActivity
import com.quadarix.app.mono.main.ui.MonikaApplication
import com.quadarix.app.mono.main.utility.PrefManager
import com.quadarix.app.mono.utils.LogUtils

import app.binding.recycler.BindingAdapter
import app.binding.recycler.LambdaItem

class ActionAlertActivity : BaseActivity() {

    /**
     * Row view last highlighted by a tap; it is only read when index is not -1, so the lateinit is
     * always set before use.
     */
    lateinit var oldView: View
    /**
     * Adapter position of the highlighted row, -1 before any tap; it is used only to tell when the
     * highlight moves to another row.
     */
    var index = -1
    /**
     * Position of the chosen action, -1 until a row is tapped; onClick refuses to finish while it
     * is -1, which also keeps currentCode and currentName from being read before they are set.
     */
    var currentIndex = -1
    lateinit var currentCode: String
    lateinit var currentName: String
    val preferences: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_alert_action)

        // Replaces this thread's StrictMode policy with one that permits everything, so no
        // StrictMode thread check applies to later work on the main thread.
        val builder = StrictMode.ThreadPolicy.Builder()
        builder.permitAll()
        StrictMode.setThreadPolicy(builder.build())


        val user: TextView = this.findViewById<View>(R.id.user) as TextView
        val prefManager = PrefManager.getInstance()
        user.text = prefManager.userName


        val subtitle1: TextView = this.findViewById<View>(R.id.subtitle1) as TextView
        subtitle1.text = getString(R.string.activity_alerts_tab_subtitle1_text)

        val subtitle2: TextView = this.findViewById<View>(R.id.subtitle2) as TextView
        subtitle2.text = getString(R.string.activity_alerts_tab_subtitle2_text)

        val pa_image = this.findViewById<View>(R.id.pa_image) as ImageView
        pa_image.setImageResource(R.drawable.storage_chks)


        val mRecyclerView: RecyclerView = findViewById(R.id.recyclerview)
        mRecyclerView.layoutManager = LinearLayoutManager(this)

        // Location whose actions are listed; 0 when the extra is absent, and then only codes with
        // location number 0 appear.
        val location_No = intent.getIntExtra("location_no", 0)


        LogUtils.log("iq: listaActionCodes size: " + MonikaApplication.listaActionCodes.size)
        // Visibility is decided from the codes of this alarm's location, the ones listed below.
        if (MonikaApplication.listaActionCodes.none { it.getLocationNo() == location_No }) {
            (this.findViewById<TextView>(R.id.noactionavailable) as TextView).visibility = View.VISIBLE
            (this.findViewById<Button>(R.id.btn1) as Button).visibility = View.INVISIBLE
            (findViewById<View>(R.id.recyclerview) as ViewGroup).visibility = View.INVISIBLE
        } else {
            (this.findViewById<TextView>(R.id.noactionavailable) as TextView).visibility = View.GONE
            (this.findViewById<Button>(R.id.btn1) as Button).visibility = View.VISIBLE
            (findViewById<View>(R.id.recyclerview) as ViewGroup).visibility = View.VISIBLE
        }

        // Same filter as the visibility check above, so the list is empty exactly when the
        // no-actions message is shown.
        val data = ArrayList<AlertActionCode>()
        MonikaApplication.listaActionCodes.forEach {

            if (it.getLocationNo() == location_No) {
                data.add(it)

            }
        }
        val actionsAdapter = BindingAdapter(data, 3)

        val actionType = LambdaItem<UnitAlertActionBinding>(R.layout.unit_alert_action)
        // Remember the tapped action and mark its row, resetting the previously tapped one
        actionType.onClick {
            println("iq: "+it.binding.item!!.getName())
            currentCode= it.binding.item!!.getCode()
            currentName= it.binding.item!!.getName()
            currentIndex = it.adapterPosition
            it.itemView.setBackgroundColor(-0x333334)

            // Example: tap row 2 first, index is -1 so nothing is reset and row 2 becomes oldView;
            // tap row 5, row 2 is set back to selected_grey; tap row 5 again, index equals 5 so
            // nothing is reset.
            if(index!=it.adapterPosition && index!=-1)
                oldView.setBackgroundColor(ContextCompat.getColor(this,R.color.selected_grey))
            oldView = it.itemView
            index = it.adapterPosition
        }
        // Binds every AlertActionCode in data to the unit_alert_action row and the click handler
        // above; without it the adapter has no layout for those items.
        actionsAdapter.registerItem(AlertActionCode::class.java,actionType)

        actionsAdapter.attachTo(mRecyclerView)
    }

    fun onClick(view: View) {

        if (currentIndex == -1) {
            Toast.makeText(this, getString(R.string.no_action_selected), Toast.LENGTH_SHORT).show()
            return
        }


        // commit writes each value synchronously before finish runs, so both keys are stored by
        // the time the result is delivered.
        val editPrefs2 = preferences.edit()
        editPrefs2.putString("action_code", currentCode).commit()

        val editPrefs3 = preferences.edit()
        editPrefs3.putString("action_name", currentName).commit()


        // The intent carries no extras; the choice travels only through the two preference keys
        // written above.
        val returnIntent = Intent()
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }
}
