/*
 * Lists stored database summary entries and lets the user clear them or export them to a file.
 * onCreate uses loadData to parse the JSON saved under the "DBSummary" preference key into an
 * observable list, then binds that list to the RecyclerView. onClear blanks the stored value and
 * empties the same list instance the adapter was given. onWriteToFile parses the preference again
 * and stops with a toast when it holds no entries. Otherwise it checks write-storage permission,
 * asks for it when missing, and exports once the permission is granted.
 */
package com.quadarix.app.mono.management.db_summary

import android.Manifest.permission
import android.content.pm.PackageManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.Toast
import androidx.databinding.ObservableArrayList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quadarix.app.mono.R
import com.quadarix.app.mono.main.ui.BaseActivity
import com.quadarix.app.mono.main.utility.PrefManager
import com.quadarix.app.mono.utils.FileUtil
import com.quadarix.app.mono.utils.LogUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class DBSummaryActivity : BaseActivity() {
    /**
     * Null until loadData runs, and stays null when nothing parseable is stored, so each user of
     * it checks for null first.
     */
    private var data: ObservableArrayList<DBSummary>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_dbsummary)

        val recyclerView: RecyclerView = findViewById(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(this)

        loadData()

        // Copies the mutable property into a local so the null check smart-casts for the code
        // below.
        val data = this.data
        if (data != null) {
            for (i in data) {
                LogUtils.log("sql: " + i.sql)
            }

            val adapter = app.binding.recycler.BindingAdapter(data, 3)
            adapter.registerLayout(DBSummary::class.java, R.layout.unit_dbsummary, null)

            val recyclerView = findViewById<RecyclerView>(R.id.recyclerview)
            adapter.attachTo(recyclerView)
        }
    }

    private fun loadData() {
        val type: Type = object : TypeToken<ObservableArrayList<DBSummary>>() {
        }.type
        // Reads the default shared preferences directly, while onClear writes through PrefManager
        // under the same key.
        data = Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(this).getString("DBSummary", ""), type)
    }

    fun onClear(view: View) {
        PrefManager.getInstance().setString("DBSummary", "")
        if (data != null) {
            data!!.clear()
        }
    }

    fun onWriteToFile(view: View) {
        val type: Type = object : TypeToken<kotlin.collections.List<DBSummary>>() {
        }.type

        // Parses the stored value afresh instead of reusing data, so after onClear the stored
        // value holds no entries and this shows the toast.
        val list: kotlin.collections.List<DBSummary>? = Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(this).getString("DBSummary", ""), type)

        if (list == null || list.size == 0) {
            Toast.makeText(this, getString(R.string.DBSummaryActivity_no_db_errors), Toast.LENGTH_SHORT).show()
            return
        }

        exportWithPermissionCheck()
    }

    private fun exportWithPermissionCheck() {
        // With permission already granted, this exports at once and skips the request dialog.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            FileUtil.getInstance().exportDbErrors("incoming", "DBSummary", this)
        } else {
            requestPermissionAndExport()
        }
    }

    private fun requestPermissionAndExport() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(this,
                arrayOf(permission.WRITE_EXTERNAL_STORAGE),
                PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE)
        } else {
            FileUtil.getInstance().exportDbErrors("incoming", "DBSummary", this)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE -> {
                // grantResults can be empty when the request is interrupted, so the size check
                // comes before reading index 0.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    FileUtil.getInstance().exportDbErrors("incoming", "DBSummary", this)
                } else {
                    Toast.makeText(this, "Error! File Not Saved.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    companion object {
        /**
         * Passed with the request and matched in onRequestPermissionsResult to tell this request
         * apart from others.
         */
        private val PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE: Int = 1001
    }
}
