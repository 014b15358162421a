/*
 * Shows the transmitted data log that is kept as JSON in PrefManager under "TransmittedData", and
 * lets the user clear it or export it to a file. onCreate parses the stored JSON and hands the
 * resulting list to the adapter, and onClear empties both the storage and that same list.
 * onWriteToFile reads the storage again and, if entries exist, checks the write permission and
 * requests it when it is missing. onRequestPermissionsResult finishes the export once the
 * permission is granted.
 */
package com.quadarix.app.mono.management.transmitted_data_log

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import com.quadarix.app.mono.R
import com.quadarix.app.mono.main.ui.BaseActivity
import com.quadarix.app.mono.main.utility.PrefManager
import com.quadarix.app.mono.utils.FileUtil
import com.quadarix.app.mono.utils.LogUtils

class TransmittedDataLogActivity : BaseActivity() {

    companion object{
        /**
         * Request code that onRequestPermissionsResult matches to recognise the reply to this
         * activity's storage permission request.
         */
        private const val MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1001
    }

    /**
     * Assigned only in onCreate, and only when the loaded data is non-null.
     */
    lateinit var adapter: TransmittedDataAdapter
    /**
     * The same list instance the adapter displays, so clearing it here empties the shown rows.
     */
    private var data: ArrayList<TransmittedData>? = null

    private fun checkPermissionAndWriteFile() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // When the permission is already granted, the export runs directly without prompting.
            FileUtil.getInstance().exportDbErrors("outgoing", "TransmittedData", this)
        } else {
            requestPermissionAndWriteFile()
        }
    }

    private fun requestPermissionAndWriteFile() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The system answers asynchronously through onRequestPermissionsResult, which runs the
            // export if the permission was granted.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE
            )
        } else {
            FileUtil.getInstance().exportDbErrors("outgoing", "TransmittedData", this)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE) {
            // An interrupted request delivers no results
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                FileUtil.getInstance().exportDbErrors("outgoing", "TransmittedData", this)
                LogUtils.log("Granted: writeToFile")
            } else {
                LogUtils.log("Denied: writeToFile")
                Toast.makeText(this, "Error! File Not Saved.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun loadTransmittedData(): ArrayList<TransmittedData>? {
        val gson = Gson()
        val type = TransmittedDataSetTypeToken().type
        // Parses the stored JSON into an ObservableArrayList through TransmittedDataSetTypeToken;
        // a null result leaves the screen without an adapter.
        return gson.fromJson(PrefManager.getInstance().getString("TransmittedData", ""), type)
    }

    fun onClear(view: View) {
        PrefManager.getInstance().setString("TransmittedData", "")
        // Skipped when nothing was loaded, because adapter is then never initialised and touching
        // it would throw.
        if (data != null) {
            data?.clear()
            adapter.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transmitted_data_log)

        data = loadTransmittedData()
        data?.let { data ->
            adapter = TransmittedDataAdapter(data)

            // This id comes from com.quadarix.app.R, not the module's R imported above.
            val recyclerview = findViewById<View>(com.quadarix.app.R.id.recyclerview) as RecyclerView
            recyclerview.layoutManager = LinearLayoutManager(this)
            recyclerview.adapter = adapter

        }
    }

    fun onWriteToFile(view: android.view.View) {
        val gson = Gson()
        val type = TransmittedDataListTypeToken().type

        val transmittedData: ArrayList<TransmittedData>? =
            gson.fromJson(PrefManager.getInstance().getString("TransmittedData", ""), type)
        // Reads the storage again rather than using the in-memory list; a null or empty result
        // shows a toast and skips the permission flow.
        if (transmittedData.isNullOrEmpty()) {
            Toast.makeText(this, getString(R.string.DBSummaryActivity_no_db_errors), Toast.LENGTH_SHORT).show()
        } else {
            checkPermissionAndWriteFile()
        }
    }
}
