/*
 * Shows equipment readings. onCreate binds activity_equipment_monitoring to an
 * EquipmentMonitoringViewModel and fills the shared header views with the user name, subtitles and
 * image. It also attaches an EquipmentMonitoringAdapter to the list. The view model's updates are
 * started with this activity in onCreate and stopped in onDestroy, so the two calls must stay
 * paired over the activity's lifetime.
 */
package com.quadarix.app.mono.equipment_management.ui

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

import com.quadarix.app.mono.R
import com.quadarix.app.mono.databinding.ActivityEquipmentMonitoringBinding
import com.quadarix.app.mono.equipment_management.EquipmentMonitoringAdapter
import com.quadarix.app.mono.equipment_management.EquipmentMonitoringViewModel
import com.quadarix.app.mono.main.ui.BaseActivity
import com.quadarix.app.mono.main.utility.PrefManager

class EquipmentMonitoringActivity : BaseActivity() {

    /**
     * Created on first access in onCreate and held by this activity instance, not by a
     * ViewModelProvider, so a new one is made whenever the activity is recreated.
     */
    private val viewModel: EquipmentMonitoringViewModel by lazy {
        EquipmentMonitoringViewModel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binder: ViewDataBinding = DataBindingUtil.setContentView(this, R.layout.activity_equipment_monitoring)
        // The cast holds only while the layout's generated binding class is
        // ActivityEquipmentMonitoringBinding.
        val binding = binder as ActivityEquipmentMonitoringBinding

        val equipmentMonitoringAdapter = EquipmentMonitoringAdapter(this)

        // This ID comes from com.quadarix.app.R, not the R imported for the other views.
        recyclerview = this.findViewById(com.quadarix.app.R.id.recyclerview)

        val user: TextView = this.findViewById<View>(R.id.user) as TextView
        val prefManager = PrefManager.getInstance()
        user.text = prefManager.userName


        val subtitle1: TextView = this.findViewById<View>(R.id.subtitle1) as TextView
        subtitle1.text = getString(R.string.activity_equipment_monitoring_subtitle1_text)


        val subtitle2: TextView = this.findViewById<View>(R.id.subtitle2) as TextView
        subtitle2.text = getString(R.string.activity_equipment_monitoring_subtitle2_text)


        val pa_image = this.findViewById<View>(R.id.pa_image) as ImageView
        pa_image.setImageResource(R.drawable.live_view)

        recyclerview.adapter = equipmentMonitoringAdapter
        binding.setViewModel(viewModel)
        viewModel.startUpdates(this)
    }

    override fun onDestroy() {
        // Stops updates before the superclass tears down, so the view model is not left working
        // with the destroyed activity it was given in startUpdates.
        viewModel.stopUpdates()
        super.onDestroy()
    }

    /**
     * Assigned in onCreate before the adapter is set; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var recyclerview: RecyclerView
}
