/*
 * Binds a list of TransmittedData entries to RecyclerView rows inflated from the
 * unit_transmitted_data_log layout. onCreateViewHolder inflates a row and keeps its four TextViews
 * in a ViewHolder. onBindViewHolder then fills those views from the entry at the given position,
 * shortening long SQL and colouring the status.
 */
package com.quadarix.app.mono.management.transmitted_data_log

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.quadarix.app.mono.R

/**
 * Provide views to RecyclerView with data from dataSet.
 */

class TransmittedDataAdapter(private var mLocalDataSet: ArrayList<TransmittedData>?):
    RecyclerView.Adapter<TransmittedDataAdapter.ViewHolder>(){

    class ViewHolder(view: View): RecyclerView.ViewHolder(view){
        val sqlText: TextView = view.findViewById(R.id.sql)
        val dateText: TextView = view.findViewById(R.id.date)
        val errorText: TextView = view.findViewById(R.id.error)
        val queuedText: TextView = view.findViewById(R.id.queued)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val data = mLocalDataSet?.get(position)
        val sql =
            data?.sql!!
        // SQL longer than 300 characters is cut, so a 450-character string shows its first 300
        // characters plus "...", 303 in all.
        if(sql.length > 300) {
            viewHolder.sqlText.text = "${sql.substring(0, 300)}..."
        }else{
            viewHolder.sqlText.text = data.sql
        }
        viewHolder.dateText.text = data.date
        viewHolder.errorText.text = data.status
        viewHolder.queuedText.text = data.queued
        // Only the exact status "successful" is shown in blue; any other text, including a
        // different letter case, is shown in red.
        if (data.status == "successful") {
            viewHolder.errorText.setTextColor(Color.BLUE)
        }else{
            viewHolder.errorText.setTextColor(Color.RED)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.unit_transmitted_data_log, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mLocalDataSet?.size!!
    }

}
