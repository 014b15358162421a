/*
 * Probe settings screen: three switches persist NFC and area scanning options, and four buttons
 * start scanning, calibration, adding a probe or a Bluetooth reset. Scan runs a permission chain
 * in which checkFineLocation shows a rationale dialog, requests fine location, or moves on to
 * checkBackgroundLocation, which opens ListScanProbe once background location is held. Permission
 * answers come back through onRequestPermissionsResult, which resumes the chain by request code.
 * The Bluetooth adapter is asked to turn on in onCreate and again in every onResume.
 */
package com.quadarix.app.mono.management.probe_management

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.quadarix.app.mono.R
import com.quadarix.app.mono.cooking_and_chilling.ListScanProbe
import com.quadarix.app.mono.main.ui.BaseActivity
import com.quadarix.app.mono.main.utility.PrefManager
import com.quadarix.app.mono.upgrade_ble_work.activities.NewScanNfcProbe
import com.quadarix.app.mono.utils.Constants
import com.quadarix.app.mono.utils.TypefaceUtil

class ProbeManagement : BaseActivity() {
    private var scan: Button? = null
    private var reset: Button? = null
    private var addProbe: Button? = null
    private var calibrateProbe: Button? = null

    /**
     * Read from OldNewConfig in onCreate. A value of 1 or -2 selects the old layout; anything
     * else, including -1 when the value is missing, selects the default one.
     */
    private var oldNewValue = -1

    private var userName: TextView? = null

    /**
     * Public getters with private setters; the three switches are assigned only in onCreate and
     * stay null before it.
     */
    var nfc: SwitchCompat? = null
        private set
    var area: SwitchCompat? = null
        private set
    var areaManual: SwitchCompat? = null
        private set

    private var subTitle: TextView? = null
    private var subTitle1: TextView? = null

    private var topImage: ImageView? = null

    /**
     * Null on devices without Bluetooth, hence the safe calls in onCreate and onResume.
     */
    private var adapter: BluetoothAdapter? = null


    /**
     * The request codes only need to differ from each other so that onRequestPermissionsResult can
     * tell the two requests apart.
     */
    private val MY_PERMISSIONS_REQUEST_LOCATION = 99

    companion object {
        private const val MY_PERMISSIONS_REQUEST_BACKGROUND_LOCATION = 66

    }

    private fun onScanRequested() {

        checkFineLocation()
    }


    private fun requestLocationAfterRationale() {
        requestFineLocation()
    }



    /**
     * Reached only after fine location is granted. Without background location it asks for it.
     * With it, FromAddProbe is cleared before ListScanProbe opens.
     */
    private fun checkBackgroundLocation() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestBackgroundLocation()
        } else {
            PrefManager.getInstance().putBoolean("FromAddProbe", false)

            val scan = Intent(this, ListScanProbe::class.java)
            startActivity(scan)
        }
    }


    /**
     * Three outcomes. If not granted and a rationale is due, a dialog is shown whose OK asks
     * again. If not granted otherwise, it asks directly. If granted, it continues to the
     * background check.
     */
    private fun checkFineLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                          Manifest.permission.ACCESS_FINE_LOCATION)
            ) {
                AlertDialog.Builder(this)
                        .setTitle("Location Permission Needed")
                        .setMessage("This app needs the Location permission, please accept to use location functionality")
                        .setPositiveButton("OK") { dialog, which -> requestLocationAfterRationale() }
                        .create().show()
            } else {
                requestFineLocation()
            }
        } else {
            checkBackgroundLocation()
        }
    }


    /**
     * On Q and later, background location is requested on its own. Below Q, the fine location
     * request is made again with the location code, whose grant handler opens ListScanProbe.
     */
    private fun requestBackgroundLocation() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(this,
                                      arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                                      MY_PERMISSIONS_REQUEST_BACKGROUND_LOCATION)
        } else {
            ActivityCompat.requestPermissions(this,
                                      arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                      MY_PERMISSIONS_REQUEST_LOCATION)
        }
    }


    private fun requestFineLocation() {

        ActivityCompat.requestPermissions(this,
                                  arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                  MY_PERMISSIONS_REQUEST_LOCATION)
    }


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        oldNewValue = PrefManager.getInstance().getInt("OldNewConfig", -1)

        if (oldNewValue == 1 || oldNewValue == -2) {
            setContentView(R.layout.activity_probe_management_old)
        } else {
            setContentView(R.layout.activity_probe_management)
        }


        scan = findViewById(R.id.scan_btn)
        reset = findViewById(R.id.reset_btn)
        addProbe = findViewById(R.id.addprobe_btn)
        calibrateProbe = findViewById(R.id.calibrate_btn)
        // These ids resolve through com.quadarix.app.R rather than this module's R import.
        userName = findViewById(com.quadarix.app.R.id.user)

        adapter = BluetoothAdapter.getDefaultAdapter()


        topImage = findViewById(com.quadarix.app.R.id.pa_image)
        subTitle = findViewById(com.quadarix.app.R.id.subtitle1)
        subTitle1 = findViewById(com.quadarix.app.R.id.subtitle2)

        topImage?.setImageResource(R.drawable.occurrences)
        subTitle?.text = "Probe Management"
        subTitle1?.text = "Bluetooth Probe Settings"

        // Asks the adapter to turn on whenever the screen is created; does nothing if the device
        // has no adapter.
        adapter?.enable()

        val tyface = TypefaceUtil.getSourceSansTypeface(this)
        userName?.typeface = tyface
        userName?.text = PrefManager.getInstance().getUserName()

        nfc = findViewById(R.id.switch1)
        area = findViewById(R.id.switch2)
        areaManual = findViewById(R.id.switch3)

        // The switches are set from preferences before their listeners are attached, so restoring
        // them doesn't write back.
        nfc?.setChecked(PrefManager.getInstance().getBoolean("ScanNfcActivated", false))
        area?.setChecked(PrefManager.getInstance().getBoolean("ScanAreaNFCActivated", false))
        areaManual?.setChecked(PrefManager.getInstance().getBoolean("AreaManualSelection", false))

        // Each listener stores its switch's current isChecked under its own key; the defaults are
        // false when a key is missing.
        nfc?.setOnCheckedChangeListener { buttonView, isChecked ->
            PrefManager.getInstance().putBoolean("ScanNfcActivated", nfc!!.isChecked)
        }
        area?.setOnCheckedChangeListener { buttonView, isChecked ->
            PrefManager.getInstance().putBoolean("ScanAreaNFCActivated", area!!.isChecked)
        }
        areaManual?.setOnCheckedChangeListener { buttonView, isChecked ->
            PrefManager.getInstance().putBoolean("AreaManualSelection", areaManual!!.isChecked)
        }

        // Scan sets all four flags to false. Calibrate sets the calibrate flag to true, also resets
        // FridgeProbe, and skips the permission chain.
        scan?.setOnClickListener {
            // The flags are stored before onScanRequested, so they are already saved when any
            // screen in the permission chain opens.
            PrefManager.getInstance().putBoolean(Constants.CALIBRATE, false)
            PrefManager.getInstance().putBoolean("ProbingOnly", false)
            PrefManager.getInstance().putBoolean("DeliveriesProbe", false)
            PrefManager.getInstance().putBoolean("FromTaskSchedule", false)
            onScanRequested()
        }

        calibrateProbe?.setOnClickListener {
            PrefManager.getInstance().putBoolean(Constants.CALIBRATE, true)
            PrefManager.getInstance().putBoolean("ProbingOnly", false)
            PrefManager.getInstance().putBoolean("DeliveriesProbe", false)
            PrefManager.getInstance().putBoolean("FromTaskSchedule", false)
            PrefManager.getInstance().putBoolean("FridgeProbe", false)

            // Calibration goes to NewScanNfcProbe rather than ListScanProbe.
            val scan = Intent(this, NewScanNfcProbe::class.java)
            startActivity(scan)

        }

        // Turn Bluetooth off, then switch it back on once it reports disabled
        reset?.setOnClickListener {
            // If the adapter is missing or already off, the click does nothing.
            val adapter = BluetoothAdapter.getDefaultAdapter()
            if (adapter != null && adapter.isEnabled) {
                adapter.disable()
                // Created on the main thread inside the click listener, so the polling runnable
                // runs there too.
                val handler = Handler()
                val delayInMilliseconds = 2500.toLong()
                // Polls every 2500 ms, with the first check 2500 ms after disable. If the adapter
                // still reports enabled, the runnable re-posts itself, so a radio that turns off
                // after 3 s is re-enabled at the 5000 ms check.
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        if (!adapter.isEnabled) {
                            adapter.enable()
                        } else {
                            handler.postDelayed(this, delayInMilliseconds)
                        }
                    }
                }, delayInMilliseconds)
            }
        }

        addProbe?.setOnClickListener {
            val scan = Intent(this, AddProbe::class.java)
            startActivity(scan)
        }

    }


    override fun onPause() {
        super.onPause()
    }


    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {

        when (requestCode) {
            // A background grant only shows a toast, and only when fine location is also held.
            // ListScanProbe isn't opened here, so the next Scan tap reaches the else branch of
            // checkBackgroundLocation.
            MY_PERMISSIONS_REQUEST_BACKGROUND_LOCATION -> if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    // SUCCESS
                    Toast.makeText(this, "Background Location Fetch Permission is Granted.", Toast.LENGTH_LONG).show()

                }
            } else {
                // An empty result array, as when the request is cancelled, counts as denied.
                Toast.makeText(this, resources.getString(R.string.permission_denied_text), Toast.LENGTH_LONG).show()

            }
            MY_PERMISSIONS_REQUEST_LOCATION -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Same hand-off as the granted branch of checkBackgroundLocation: clear
                    // FromAddProbe, then open ListScanProbe.
                    PrefManager.getInstance().putBoolean("FromAddProbe", false)

                    val scan = Intent(this, ListScanProbe::class.java)
                    startActivity(scan)

                } else {
                    Toast.makeText(this, resources.getString(R.string.permission_denied_text), Toast.LENGTH_LONG).show()
                    // When no rationale is due after a denial, as when the user has refused for
                    // good, the app's details page in system settings opens so the permission can
                    // be granted there.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                       Manifest.permission.ACCESS_FINE_LOCATION)
                    ) {
                        val i = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                       Uri.fromParts("package", packageName, null))
                        startActivity(i)
                    }
                }
                return
            }
            else -> {
            }
        }
    }

    /**
     * Re-enables Bluetooth each time the screen returns, so a radio switched off while away is
     * turned back on.
     */
    override fun onResume() {
        super.onResume()
        adapter?.enable()
    }
}
