/*
 * Shows a live Bluetooth hand-probe temperature against a process range and logs it as a task
 * batch sample or as a single reading. onCreate picks the product from whichever
 * preference-flagged screen opened it, fills the process spinner with temperature ranges, and sets
 * the dial and range labels. Two instances of the same Receiver class are registered: one for
 * connection-status broadcasts and one for the "ok" reading broadcast. onResume posts a
 * self-reposting runnable that restarts BluetoothScanService until a reading arrives, while
 * onPause, onStop and onDestroy unregister the receivers and stop the service. In task mode the
 * quit button logs the displayed value through OutgoingService SQL calls, counts samples in
 * contBatch, and moves on to the summary, corrective-action or probing-action screen, with most
 * hand-over done through PrefManager keys and BluetoothScanService static flags.
 */
package com.quadarix.app.mono.cooking_and_chilling

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSpinner

import com.github.anastr.speedviewlib.ImageSpeedometer
import com.google.gson.Gson
import com.quadarix.app.mono.R
import com.quadarix.app.mono.bluetooth.BluetoothScanService
import com.quadarix.app.mono.bluetooth.CallbackBle
import com.quadarix.app.mono.bluetooth.TemperatureDisplay
import com.quadarix.app.mono.bluetooth.TemperatureReading
import com.quadarix.app.mono.db.dbstore.ProductBatchObject
import com.quadarix.app.mono.deliveries.ReceivingActivity
import com.quadarix.app.mono.deliveries.SupplierProduct
import com.quadarix.app.mono.equipment_management.AMStorageAdapter
import com.quadarix.app.mono.equipment_management.PMStorageAdapter
import com.quadarix.app.mono.main.BaseTaskService
import com.quadarix.app.mono.main.MainActivity
import com.quadarix.app.mono.main.services.OutgoingService
import com.quadarix.app.mono.main.ui.BaseActivity
import com.quadarix.app.mono.main.utility.PrefManager
import com.quadarix.app.mono.main.utility.TimeUtil
import com.quadarix.app.mono.todays_checks.CorrectiveActionPage
import com.quadarix.app.mono.todays_checks.ListaTaskAdapter
import com.quadarix.app.mono.todays_checks.TaskAndInstructionObject
import com.quadarix.app.mono.todays_checks.TodayTaskActionActivity
import com.quadarix.app.mono.utils.Constants
import com.quadarix.app.mono.utils.LogUtils
import com.quadarix.app.mono.utils.TypefaceUtil

import java.text.DateFormat
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.Date

import kotlin.jvm.internal.Ref

class TemperatureActivity : BaseActivity() {
    /**
     * True when the last logged reading fell outside the displayed range; it is written to the
     * Range preference before the next screen opens.
     */
    var isOutRange = false
    private var handlerBT: Handler? = null
    lateinit var probeName: TextView
    lateinit var titleAlert: TextView
    lateinit var context: Context
    /**
     * Copy of the displayed temperature, taken when the task-mode quit button logs a reading; the
     * range check and the reading SQL both use this value.
     */
    var tempToSend = 0.0
    /**
     * Set to true once an "ok" reading broadcast arrives; nothing in this class sets it back to
     * false.
     */
    var connesso = false
    /**
     * Product or batch supplied by the screen that opened this activity. It stays null when that
     * screen's static field was null, and hasProduct, batchSampleCount and productSampleCount all
     * guard on it.
     */
    internal var product: Product? = null
    private var address: String? = ""
    private lateinit var receiverBlueToothTemperature: Receiver
    private lateinit var receiverBlueToothScan: Receiver
    /**
     * These flags guard registerReceiver and unregisterReceiver, so the lifecycle methods can call
     * the register and unregister helpers repeatedly without registering twice.
     */
    private var mReceiverRegisteredBlueToothTemperature = false
    private var mReceiverRegisteredBlueToothScan = false
    lateinit var selectProcess: TextView
    /**
     * Process range currently selected in the spinner. It is assigned in onCreate and by the
     * spinner listener, and the quit listener reads its process, metric and range, so it must be
     * set before any quit click.
     */
    @Volatile
    lateinit var processObject: ProcessObject
    var dialog: AlertDialog? = null
    private var taskProbe = false
    /**
     * One-based number of the next sample in the batch, loaded from the ContBatch preference. The
     * counter shows it clamped to max: contBatch 5 with max 3 shows "Reading : 3 of 3".
     */
    var contBatch: Int = 1
    /**
     * Counts DISCONNECTED broadcasts. On the fourth one the receiver ends the search, raises
     * ACTION_CANCEL_SERVICE and resets this count to zero.
     */
    var disconnectBluetoothTimeCount = 0
    /**
     * Built only in task mode, so only the task-mode quit listener may use it.
     */
    lateinit var logDelayDialog: AlertDialog.Builder
    private var processPosition = 0
    private var position = 0
    lateinit var vibrator: Vibrator
    lateinit var listaTest: ArrayList<CorrectiveActionProbe>
    lateinit var listaprocess: List<ProcessObject>
    lateinit var progressDialog: AlertDialog.Builder
    private var device: BluetoothDevice? = null
    private var runnable: Runnable? = null
    lateinit var dialogbt: AlertDialog
    lateinit var adapter: BluetoothAdapter
    var buttonPressed: Boolean = false
    /**
     * Counts consecutive runnable checks that found no reading from a connected probe. It is reset
     * to zero on a successful check but not in onResume, so failures counted before a pause carry
     * over.
     */
    var attemptsCount = 0
    /**
     * Layout selector from the OldNewConfig preference: 1 or -2 picks the old layout, and any
     * other value, including the default -1, picks the new one.
     */
    private var oldNewValue = 0
    /**
     * Interval of the connection-watch runnable. With ten failures allowed, a probe that never
     * connects is given up after about 30 seconds (10 × 3000 ms).
     */
    var delayMillis: Long = 3000
    var isCanceled: Boolean = false
    var bluetoothServiceRetryCount: Int = 0
    var bluetoothServiceStoppedandStarted: Boolean = false
    var disconnectCount = 0
    /**
     * Created in onCreate only when no probe is connected yet. restartCountdownIfNoProbe restarts
     * it, and cancelCountdownTimer cancels it and drops the reference.
     */
    private var countDownTimer: CountDownTimer? = null
    private var handler: Handler = Handler()
    /**
     * Denominator of the "Reading : x of y" counter; in task mode it equals batchSampleCount.
     */
    private var max = 0
    /**
     * Batch label sent with each reading. When it is empty, the reading SQL passes NULL as the
     * batch.
     */
    var batchString = ""
    lateinit var listproducts: List<SupplierProduct>
    private var batchSampleInt = 0
    private var batchNumber: Int? = null
    var sitec: String? = ""
    internal lateinit var taskobject: TaskAndInstructionObject
    /**
     * One decimal place with grouping. It both prints the range labels and parses them back in the
     * quit listener, so the range check works on the rounded label values.
     */
    val decimalFormat = DecimalFormat("#,##0.0")
    var angle: Float = 0f
    var startValue: Float = 0f
    var temp = 0.0

    /**
     * Yields the product's productId, or 0 when there is no product. This is the product argument
     * of both SQL calls and of the getProductId preference.
     */
    internal val productSampleCount: Int
        get() = product?.productId ?: 0

    /**
     * True when there is no product or its sample size is zero; in either case the reading counter
     * is hidden.
     */
    private val isBatchEmpty: Boolean
        get() = batchSampleCount == 0

    internal val hasProduct: Boolean
        get() = product != null

    /**
     * Number of samples the batch needs, taken from batchSampleInt as set in onCreate. It is
     * forced to 0 without a product, and a count of 0 completes a task after a single in-range
     * reading.
     */
    internal val batchSampleCount: Int
        get() = if (hasProduct) batchSampleInt else 0

    private var traceNumber = 0

    companion object {
        private const val REQUEST_CODE = 3
    }

    /**
     * Advances the trace counter, saves it under TraceNumber and returns it. Values run from 1 to
     * 998 and then wrap: from 998 the increment gives 999, which is reset to 0, so 0 is returned
     * and the next call gives 1. onCreate loads the counter from the preference, so numbering
     * continues across screens.
     */
    fun nextTraceNumber(): Int {
        if (traceNumber <= 999) {
            traceNumber++
        }
        if (traceNumber == 999) {
            traceNumber = 0
        }
        PrefManager.getInstance().setInt("TraceNumber", traceNumber)
        return traceNumber
    }

    /**
     * Current local time as yyyy-MM-dd HH:mm:ss followed by the numeric zone offset from the Z
     * pattern (for example +0100). The string is passed through TimeUtil.toDatabaseZone and used
     * as the reading time for handprobe_add_reading.
     */
    fun formattedTimestamp(): String {
        val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ")
        return TimeUtil.toDatabaseZone(dateFormat.format(Date()))
    }

    // doubles single quotes so a value cannot end the SQL string literal it is placed in
    private fun sqlEscape(value: String?): String? = value?.replace("'", "''")

    /**
     * Unregisters any registered receivers and then finishes the activity. The Bluetooth service
     * is stopped by onPause, which runs while the activity finishes.
     */
    override fun onBackPressed() {
        if (mReceiverRegisteredBlueToothScan) {
            unregisterScanReceiver()
        }
        if (mReceiverRegisteredBlueToothTemperature) {
            unregisterTemperatureReceiver()
        }
        super.onBackPressed()
        finish()
    }

    /**
     * Builds the screen in a fixed order: layout, product, batch sample size, process list and
     * spinner, batch label, receivers, task-mode counters, dial range, then click listeners. Later
     * steps read fields set by earlier ones (product before batchSampleInt, listaprocess before
     * the spinner selection, taskProbe before the listeners), so keep this order.
     */
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handlerBT = Handler()

        if (bluetoothServiceRetryCount >= 15) {
            BluetoothScanService.interrupt = true
            BluetoothScanService.found = true
            BluetoothScanService.exit = true
        }
        bluetoothServiceRetryCount = 0
        oldNewValue = PrefManager.getInstance().getIntWithDefault("OldNewConfig", -1)
        LogUtils.log("MON0051 onCreate")

        if (oldNewValue == 1 || oldNewValue == -2) {
            setContentView(R.layout.activity_temperature_old)
        } else {
            setContentView(R.layout.activity_temperature_new)
        }

        context = this

        // When no probe is connected at start, a 500 ms timer is created. This is the timer that
        // restartCountdownIfNoProbe later restarts.
        if (!BluetoothScanService.isProbeConnected) {
            LogUtils.log("MON0053 probe aint connected")
            var count = 0
            countDownTimer = object : CountDownTimer(500, 50) {
                override fun onTick(millisUntilFinished: Long) {}

                override fun onFinish() {
                    count++
                }
            }.start()
        }

        // The report button stays unclickable until task mode, a delivery reading or an incoming
        // reading enables it.
        val report: Button = findViewById(R.id.report)
        report.isClickable = false
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // The first preference flag that is set decides which screen's static field supplies the
        // product. Fridge checks take the AM storage product, fall back to the PM one when AM has
        // none, and hide the process spinner.
        if (PrefManager.getInstance().getBooleanWithDefault("FridgeProbe", false)) {
            if (AMStorageAdapter.getProductObject() == null) {
                product = PMStorageAdapter.getProductObject()
            } else {
                product = AMStorageAdapter.getProductObject()
            }

            val spinner: AppCompatSpinner = findViewById(R.id.spinnerProduct)
            spinner.visibility = View.GONE
        } else if (PrefManager.getInstance().getBooleanWithDefault("DeliveriesProbe", false)) {
            product = ReceivingActivity.supplierProduct
            listproducts = ReceivingActivity.supplierProducts
        } else {
            val spinner: AppCompatSpinner = findViewById(R.id.spinnerProduct)
            spinner.visibility = View.VISIBLE

            // Otherwise the spinner is shown. The product comes from the favourites page, an
            // existing batch, one of the task-schedule entry points, or the plain product list.
            // Each lookup wrapped in try only logs its exception and leaves product unchanged.
            if (PrefManager.getInstance().getBooleanWithDefault("PageAdapterFavourite", false)) {
                product = ProductAdapterFragment.productObject

            } else if (PrefManager.getInstance()
                    .getBooleanWithDefault("FromExistingBatch", false)
            ) {
                try {
                    product = BatchNumberSelectionAdapter.productBatchObject
                } catch (e: Exception) {
                    LogUtils.log(e.toString())
                }
            } else if (PrefManager.getInstance().getBooleanWithDefault("FromTaskSchedule", false)) {

                if (PrefManager.getInstance().getBooleanWithDefault("ProbeList", false)) {
                    LogUtils.log("Message test: Probelist")
                    try {
                        product = ProbeListAdapter.productObject


                    } catch (e: Exception) {
                        LogUtils.log(e.toString())
                    }
                } else if (PrefManager.getInstance()
                        .getBooleanWithDefault("Manually", false)
                ) {
                    LogUtils.log("Message test: manually")
                    try {
                        product = ProbeSelection.productObject
                    } catch (e: Exception) {
                        LogUtils.log(e.toString())
                    }

                } else if (PrefManager.getInstance()
                        .getBooleanWithDefault("ScanningProbe", false)
                ) {
                    LogUtils.log("Message test: scanning")
                    try {
                        product = ScanNfcProbe.productObject
                    } catch (e: Exception) {
                        LogUtils.log(e.toString())
                    }

                } else if (PrefManager.getInstance()
                        .getBooleanWithDefault("SingleProbeTask", false)
                ) {
                    LogUtils.log("Message test: singleprobe")
                    product = TodayTaskActionActivity.productObject
                } else if (PrefManager.getInstance()
                        .getBooleanWithDefault("TaskSequence", false)
                ) {
                    // A task sequence prefers the batch from TodayTaskActionActivity, then the
                    // batch from an NFC scan, then the probe list's batch. product stays null when
                    // all three are null.
                    val productBatch: ProductBatchObject? = TodayTaskActionActivity.productBatchObject
                    if (productBatch != null) {
                        product = productBatch
                    } else {
                        val products: ProductBatchObject? = ScanNfcProbe.productBatchObject
                        if (products != null) {
                            product = products
                        } else {
                            val listProductBatch: ProductBatchObject? = ProbeListAdapter.productBatchObject
                            if (listProductBatch != null) {
                                product = listProductBatch
                            }
                        }
                    }
                } else if (PrefManager.getInstance()
                        .getBooleanWithDefault("NewBatchNumber", false)
                ) {
                    LogUtils.log("Message test: singleprobe")
                    try {
                        product = BatchSelectionTab.productObject

                    } catch (e: Exception) {
                        LogUtils.log(e.toString())
                    }

                } else {
                    try {
                        product = ProductAdapter.productObject

                    } catch (e: Exception) {
                        LogUtils.log(e.toString())
                    }
                }
            } else {
                try {
                    product = ProductAdapter.productObject
                } catch (e: Exception) {
                    LogUtils.log(e.toString())
                }
            }
        }
        // The chosen product, possibly null, is stored for later screens.
        PrefManager.getInstance().setProductObject(product)
        // Sample count: an existing batch uses its sampleSize, and a delivery reading needs no
        // samples. Otherwise a ProductObject's batchSample is used, and a failed cast falls back
        // to the ProductBatchObject's sampleSize.
        if (PrefManager.getInstance().getBooleanWithDefault("FromExistingBatch", false)) {
            batchSampleInt = (product as ProductBatchObject).sampleSize
        } else if (PrefManager.getInstance().getBooleanWithDefault("DeliveriesProbe", false)) {
            batchSampleInt = 0
        } else {
            try {
                batchSampleInt = (product as ProductObject).batchSample
            } catch (e: Exception) {
                batchSampleInt = (product as ProductBatchObject).sampleSize
            }
        }

        listaTest = ArrayList()
        // TemperatureDetected is cleared here; only a logged task reading sets it again.
        PrefManager.getInstance().setString("TemperatureDetected", "")
        // Only temperature ranges (metric "T") are listed. Delivery readings use the Deliveries
        // ranges and fall back to every other temperature range when none exists, while all other
        // readings never see Deliveries ranges.
        if (PrefManager.getInstance().getBoolean("DeliveriesProbe")) {
            val listTempRef =
                BaseTaskService.rangeRS.list()

            val listTemp = ArrayList<ProcessObject>()
            for (productRange in listTempRef) {
                if (productRange.metric == "T") {
                    if (productRange.process == "Deliveries")
                        listTemp.add(productRange)
                }
            }
            listaprocess = listTemp
            if (listaprocess.size == 0) {

                val listTempRef =
                    BaseTaskService.rangeRS.list()



                val listTemp = ArrayList<ProcessObject>()
                for (productRange in listTempRef) {
                    if (productRange.metric == "T") {
                        if (productRange.process != "Deliveries")
                            listTemp.add(productRange)
                    }
                }
                listaprocess = listTemp
            }
        } else {

            val listTempRef =
                BaseTaskService.rangeRS.list()



            val listTemp = ArrayList<ProcessObject>()
            for (productRange in listTempRef) {
                if (productRange.metric == "T") {
                    if (productRange.process != "Deliveries")
                        listTemp.add(productRange)
                }
            }
            listaprocess = listTemp


        }

        // The list is sorted by process name with ProcessComparator. processPosition then becomes
        // the index of the entry named by the ProcessName preference: the last match if names
        // repeat, or 0 when nothing matches.
        Collections.sort(listaprocess, ProcessComparator)
        val list: List<ProcessObject> = listaprocess
        for (productR in list) {
            if (productR.process == PrefManager.getInstance().getStringWithDefault("ProcessName", "")) {
                processPosition = listaprocess.indexOf(productR)
            }
        }

        // The spinner shows each ProcessObject through its toString, and selectedItem returns the
        // ProcessObject itself.
        val adapter_spinner = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            listaprocess
        )
        adapter_spinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val sItems: Spinner = findViewById(R.id.spinnerProduct)
        sItems.adapter = adapter_spinner
        // A preset ProcessName locks the spinner to that process.
        if (PrefManager.getInstance().getStringWithDefault("ProcessName", "") != "") {
            val sItems: Spinner = findViewById(R.id.spinnerProduct)
            sItems.isEnabled = false
        }
        titleAlert = TextView(applicationContext)
        selectProcess = TextView(applicationContext)
        probeName = findViewById(R.id.probeName)
        titleAlert.text = "Attention!"
        probeName.text =
            "Probe Name: " + PrefManager.getInstance().getStringWithDefault("handprobe_name", "")
        traceNumber = PrefManager.getInstance().getIntWithDefault("TraceNumber", 0)

        // Automatic batches get a generated label from TimeUtil.getTimeEx(); manual ones use the
        // Batch preference. The label is saved as getBatch_no for later screens, but for automatic
        // batches the visible text reads only "Automatic".
        if (!PrefManager.getInstance().getBooleanWithDefault("AutomaticBatch", false)) {
            batchString = PrefManager.getInstance().getStringWithDefault("Batch", "")
        } else {
            batchString = TimeUtil.getTimeEx()
        }

        PrefManager.getInstance().setString("getBatch_no", batchString)

        if (PrefManager.getInstance().getBooleanWithDefault("BatchProbe", false)) {
            val batch_no: TextView = findViewById(R.id.batch_no)
            batch_no.visibility = View.VISIBLE

            if (!PrefManager.getInstance().getBooleanWithDefault("AutomaticBatch", false)) {
                val batch_no: TextView = findViewById(R.id.batch_no)
                batch_no.text = "BATCH : $batchString"
            } else {
                val batch_no: TextView = findViewById(R.id.batch_no)
                batch_no.text = "BATCH : Automatic"

            }
        } else {
            val batch_no: TextView = findViewById(R.id.batch_no)
            batch_no.visibility = View.GONE
            batchNumber = null
        }

        // One instance is registered for the "ok" reading broadcast and the other for
        // connection-status broadcasts; onReceive tells them apart by intent action.
        receiverBlueToothTemperature = Receiver()
        receiverBlueToothScan = Receiver()
        if (!mReceiverRegisteredBlueToothTemperature) {
            registerTemperatureReceiver()
        }
        if (!mReceiverRegisteredBlueToothScan) {
            registerScanReceiver()
        }
        val typeface: Typeface = TypefaceUtil.getSourceSansTypeface(this)
        findViewById<TextView>(R.id.lowerRange).setTypeface(typeface)
        findViewById<TextView>(R.id.higherRange).setTypeface(typeface)
        findViewById<TextView>(R.id.subtitle1).setTypeface(typeface)
        findViewById<TextView>(R.id.subtitleProduct).setTypeface(typeface)
        findViewById<TextView>(R.id.subtitle1).text = "Temperature Reading"
        findViewById<TextView>(R.id.subtitle2).text = "Take a Probe Reading"
        findViewById<ImageView>(R.id.pa_image).setImageResource(R.drawable.probe_icon_2022)
        findViewById<Button>(R.id.report).setTypeface(typeface)
        findViewById<Button>(R.id.quit).setTypeface(typeface)

        // onResume reloads ContBatch and rebuilds the same task-mode counters, so the values set
        // here are replaced right after creation.
        contBatch = PrefManager.getInstance().getIntWithDefault("ContBatch", 1)
        LogUtils.logWithTag("MON0100 [onCreate cont Batch] ", contBatch.toString())
        findViewById<Button>(R.id.quit).visibility = View.GONE
        findViewById<TextView>(R.id.batch_sample).visibility = View.GONE
        findViewById<TextView>(R.id.user).setTypeface(typeface)
        titleAlert.setTypeface(typeface)

        findViewById<TextView>(R.id.user).text =
            PrefManager.getInstance().getStringWithDefault("UserSet", "User")

        // In task mode the reading counter is shown. When resuming an existing batch, the quit
        // button reads "Log and Complete Batch" only on the last sample, for example at 3 of 3.
        // taskobject must come from ListaTaskAdapter here; the !! throws when it returns null.
        taskProbe = PrefManager.getInstance().getBooleanWithDefault("TaskProbe", false)
        if (taskProbe) {
            findViewById<TextView>(R.id.batch_sample).visibility = View.VISIBLE
            if ((PrefManager.getInstance().getBooleanWithDefault("FromExistingBatch", false))) {

                if (contBatch == batchSampleCount) {
                    findViewById<Button>(R.id.quit).visibility = View.VISIBLE
                    findViewById<Button>(R.id.quit).text = "Log and Complete Batch"
                }

                max = batchSampleCount
                LogUtils.log(("Batch Size: " + batchSampleCount))
                if (isBatchEmpty)
                    findViewById<TextView>(R.id.batch_sample).visibility = View.GONE
            } else {
                max = batchSampleCount
                if (isBatchEmpty)
                    findViewById<TextView>(R.id.batch_sample).visibility = View.GONE
            }
            findViewById<TextView>(R.id.batch_sample).text =
                "Reading : " + (if (contBatch >= max) max else contBatch) + " of " + max
            findViewById<Button>(R.id.report).isClickable = true
            taskobject = ListaTaskAdapter.getObject()!!
        } else {
            findViewById<TextView>(R.id.batch_sample).visibility = View.GONE
            findViewById<Button>(R.id.report).isClickable = false
        }
        // Delivery readings can always use the report button.
        if (PrefManager.getInstance().getBooleanWithDefault("DeliveriesProbe", false)) {
            findViewById<Button>(R.id.report).isClickable = true
        }

        if (hasProduct) {
            findViewById<TextView>(R.id.subtitleProduct).apply {
                product?.let { text = it.productName }
            }
        }
        // sitec holds the userCode preference and is the first argument of both SQL calls.
        sitec = PrefManager.getInstance().getStringWithDefault("userCode", null)
        address = PrefManager.getInstance().getStringWithDefault("Address", null)
        isCanceled = false

        // Fridge checks take the range from the product's limits and widen the dial by 10 on each
        // side. For example, limits 0 and 5 give labels 0.0 and 5.0 and a dial from -10 to 15.
        if (PrefManager.getInstance().getBooleanWithDefault("FridgeProbe", false)) {
            findViewById<AppCompatSpinner>(R.id.spinnerProduct).setSelection(0, true)

            if (hasProduct) {
                findViewById<TextView>(R.id.lowerRange).text =
                    decimalFormat.format((product as ProductObject).lowerLimit.toDouble())
                findViewById<ImageSpeedometer>(R.id.imageSpeedometer).apply {
                    minSpeed = (product as ProductObject).lowerLimit.toFloat() - 10
                    maxSpeed = (product as ProductObject).upperLimit.toFloat() + 10
                }
                findViewById<TextView>(R.id.higherRange).text =
                    decimalFormat.format((product as ProductObject).upperLimit.toDouble())
            }
        } else {
            // A non-zero saved ProbingProcessPosition overrides the ProcessName match. Position 0
            // cannot be told apart from unset, so it never overrides.
            if (PrefManager.getInstance().getIntWithDefault("ProbingProcessPosition", 0) != 0) {
                processPosition =
                    PrefManager.getInstance().getIntWithDefault("ProbingProcessPosition", 0)
            }
            findViewById<AppCompatSpinner>(R.id.spinnerProduct).setSelection(
                processPosition,
                true
            )

            processObject =
                findViewById<AppCompatSpinner>(R.id.spinnerProduct).selectedItem as ProcessObject

            PrefManager.getInstance().setProcessObject(processObject)

            // Dial bounds follow the selected process range. When the new minimum lies above the
            // dial's current maximum, the maximum is raised first and then both bounds are set. A
            // minimum at or above the maximum shows a message and finishes the activity.
            if (processObject.min.toFloat() > findViewById<ImageSpeedometer>(
                    R.id.imageSpeedometer
                ).maxSpeed) {
                LogUtils.log(("MON0062 [TempAcitivty] [onCreate] ProcessObject Min [ " + processObject.min.toFloat()) + " ] Max Speed [ " + findViewById<ImageSpeedometer>(
                    R.id.imageSpeedometer
                ).maxSpeed + " ]")
                findViewById<ImageSpeedometer>(R.id.imageSpeedometer).maxSpeed =
                    "${processObject.min}1".toFloat()
                findViewById<ImageSpeedometer>(R.id.imageSpeedometer).minSpeed =
                    processObject.min.toFloat()
                findViewById<ImageSpeedometer>(R.id.imageSpeedometer).maxSpeed =
                    processObject.max.toFloat()
            } else if (processObject.min.toFloat() >= processObject.max.toFloat()) {
                Toast.makeText(
                    this,
                    "Minimum value can't be greater than maximum value.",
                    Toast.LENGTH_LONG
                ).show()
                finish()
            } else
                findViewById<ImageSpeedometer>(R.id.imageSpeedometer).apply {
                    LogUtils.log(("MON0062 [TempAcitivty] [onCreate] ProcessObject Min [ " + processObject.min.toFloat()) + " ] Max Speed [ " + processObject.max.toFloat() + " ]" + " [ E ]")
                    minSpeed = processObject.min.toFloat()
                    maxSpeed = processObject.max.toFloat()

                }

            findViewById<TextView>(R.id.lowerRange).text =
                decimalFormat.format(processObject.min.toDouble())
            findViewById<TextView>(R.id.higherRange).text =
                decimalFormat.format(processObject.max.toDouble())

            // Choosing another process repeats the same dial logic and saves the choice as the
            // process object and as ProbingProcessPosition. It also rewrites the range labels that
            // the quit listener later parses.
            findViewById<AppCompatSpinner>(R.id.spinnerProduct).onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>,
                        view: View?, position: Int, id: Long
                    ) {
                        if (position != -1) {
                            processObject =
                                findViewById<AppCompatSpinner>(R.id.spinnerProduct).selectedItem as ProcessObject
                            val min: Double = processObject.min.toDouble()
                            val max: Double = processObject.max.toDouble()

                            PrefManager.getInstance().setProcessObject(processObject)
                            PrefManager.getInstance().setInt("ProbingProcessPosition", position)
                            findViewById<TextView>(R.id.lowerRange).text = decimalFormat.format(min)
                            findViewById<TextView>(R.id.higherRange).text = decimalFormat.format(max)
                            if (processObject.min.toFloat() >= findViewById<ImageSpeedometer>(R.id.imageSpeedometer).maxSpeed) {
                                LogUtils.log(("MON0062 [TempAcitivty] [onCreate] ProcessObject Min [ " + processObject.min.toFloat()) + " ] Max Speed [ " + findViewById<ImageSpeedometer>(
                                    R.id.imageSpeedometer
                                ).maxSpeed + " ]")
                                findViewById<ImageSpeedometer>(R.id.imageSpeedometer).maxSpeed =
                                    "${processObject.min}1".toFloat()
                                findViewById<ImageSpeedometer>(R.id.imageSpeedometer).minSpeed =
                                    processObject.min.toFloat()
                                findViewById<ImageSpeedometer>(R.id.imageSpeedometer).maxSpeed =
                                    processObject.max.toFloat()
                            } else if (processObject.min.toFloat() >= processObject.max.toFloat()) {
                                Toast.makeText(
                                    this@TemperatureActivity,
                                    "Minimum value can't be greater than maximum value.",
                                    Toast.LENGTH_LONG
                                ).show()
                                finish()
                            } else {
                                LogUtils.log(("MON0062 [TempAcitivty] [onCreate] ProcessObject Min [ " + processObject.min.toFloat()) + " ] Max Speed [ " + processObject.max.toFloat() + " ]" + " [ B ]")
                                findViewById<ImageSpeedometer>(R.id.imageSpeedometer).apply {
                                    minSpeed = processObject.min.toFloat()
                                    maxSpeed = processObject.max.toFloat()

                                }
                            }
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {
                    }
                }
        }

        // Read again after both branches, so the fridge path, which installs no spinner listener,
        // also gets a processObject.
        processObject =
            findViewById<AppCompatSpinner>(R.id.spinnerProduct).selectedItem as ProcessObject
        PrefManager.getInstance().setProcessObject(processObject)

        // Cancel on the search dialog interrupts the scan, stops CallbackBle from continuing and
        // clears BTContinue. It then returns to ReceivingActivity for deliveries or to
        // MainActivity otherwise, and finishes this activity.
        progressDialog = AlertDialog.Builder(this)
        progressDialog.apply {
            setTitle("Wait")
            setMessage("Searching for Bluetooth Device")
            setCancelable(false)
            setNegativeButton("Cancel"
            ) { di, _ ->
                di.dismiss()
                BluetoothScanService.interrupt = true
                CallbackBle.shouldContinue = false
                PrefManager.getInstance().setBoolean("BTContinue", false)
                if (PrefManager.getInstance().getBooleanWithDefault("DeliveriesProbe", false)) {
                    startActivity(
                        Intent(
                            this@TemperatureActivity,
                            ReceivingActivity::class.java
                        )
                    )
                    stopBluetoothService()
                    finish()
                } else {
                    startActivity(Intent(this@TemperatureActivity, MainActivity::class.java))
                    stopBluetoothService()
                    finish()
                }
                stopBluetoothService()
                isCanceled = true
            }
        }
        // dialogbt is dismissed by the "ok" receiver and by onPause and onDestroy, all of which
        // rely on it being created here.
        dialogbt = progressDialog.create()

        // The message starts from the count at creation and is rewritten on every logged reading.
        if (taskProbe) {
            val tot: Int = batchSampleCount
            logDelayDialog = AlertDialog.Builder(this, R.style.AlertDialogBluetooth)
            logDelayDialog.setMessage("Reading : " + (if (contBatch >= tot) tot else contBatch) + " of " + tot)
            logDelayDialog.setTitle("Logged")
            logDelayDialog.setCancelable(true)
        }
        // Outside task mode, the quit button opens StorageChecksTab for fridge checks or
        // CategoryActivity otherwise, removing the saved Address in the second case. It stops the
        // scan but does not finish this activity.
        if (!taskProbe) {
            findViewById<Button>(R.id.quit).setOnClickListener {
                if (PrefManager.getInstance().getBooleanWithDefault("FridgeProbe", false)) {
                    startActivity(
                        Intent(
                            this@TemperatureActivity,
                            StorageChecksTab::class.java
                        )
                    )
                } else {
                    PrefManager.getInstance().remove2("Address")
                    startActivity(Intent(this@TemperatureActivity, CategoryActivity::class.java))
                }
                stopBluetoothService()
            }

            findViewById<Button>(R.id.report).setOnClickListener {
                launchReport(view = it)
            }
        } else {
            // Task-mode quit logs the value currently on the display as the next batch sample. It
            // also saves that value as TemperatureDetected and sets TempDetected and CanDisconnect
            // for later screens.
            findViewById<Button>(R.id.quit).setOnClickListener {
                vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
                PrefManager.getInstance().setBoolean("LogAndCompleteClicked", true)
                temp = findViewById<TemperatureDisplay>(R.id.display).temperature
                PrefManager.getInstance().setString("TemperatureDetected", "$temp")
                PrefManager.getInstance().setBoolean("TempDetected", true)
                PrefManager.getInstance().setBoolean("CanDisconnect", true)

                PrefManager.getInstance().setString("getMetric", processObject.metric)
                PrefManager.getInstance().setString("getProcess", processObject.process)
                PrefManager.getInstance().setString("getRange", processObject.range)

                tempToSend = temp

                // The dialog shows the sample just logged, and then contBatch moves on. For
                // example, with 3 samples and contBatch 3 it shows "Reading : 3 of 3" and
                // contBatch becomes 4. contBatch is not written back to ContBatch here, and
                // onResume reloads it from that preference.
                val tot: Int = batchSampleCount
                if (isBatchEmpty)
                    findViewById<TextView>(R.id.batch_sample).visibility = View.GONE
                logDelayDialog.setMessage(
                    "Reading : " + (if (contBatch >= tot) tot else contBatch) + " of " + tot
                )
                contBatch++
                dialog = logDelayDialog.create()
                dialog!!.show()


                // Bounds come from the one-decimal range labels, not from processObject. So an
                // upper limit of 5.04 shows and tests as 5.0, and a reading of 5.03 counts as out
                // of range.
                val allProbeRangeHigher: Double = decimalFormat.parse(findViewById<TextView>(R.id.higherRange).text.toString())!!.toDouble()

                val allProbeRangeLower: Double = decimalFormat.parse(findViewById<TextView>(R.id.lowerRange).text.toString())!!.toDouble()


                if (isInRange(tempToSend, allProbeRangeHigher, allProbeRangeLower)) {
                    LogUtils.log("In Range")
                    isOutRange = false
                    PrefManager.getInstance().setBoolean("Range", isOutRange)

                    // handprobe_add_reading receives, in order: site code, handprobe_no,
                    // timestamp, process, metric, range, temperature, product id, the out-of-range
                    // flag, NULL, 'PM', the batch (NULL when batchString is empty), the next trace
                    // number, two zeros and the userId. Text values go through sqlEscape.
                    var sql = if(batchString=="")"SELECT handprobe_add_reading('" + sqlEscape(sitec) + "'," + PrefManager.getInstance().getIntWithDefault("handprobe_no", 0) + ",'" + formattedTimestamp() + "','"+sqlEscape(processObject.process)+"','"+sqlEscape(processObject.metric)+"','"+sqlEscape(processObject.range)+"'," + tempToSend + ", " + productSampleCount + "," + isOutRange + ", NULL," + "'PM',NULL," + nextTraceNumber() + "," + 0 + "," + 0 + "," + PrefManager.getInstance().getIntWithDefault("userId", 0) + ");"
                    else "SELECT handprobe_add_reading('" + sqlEscape(sitec) + "'," + PrefManager.getInstance().getIntWithDefault("handprobe_no", 0) + ",'" + formattedTimestamp() + "','"+sqlEscape(processObject.process)+"','"+sqlEscape(processObject.metric)+"','"+sqlEscape(processObject.range)+"'," + tempToSend + ", " + productSampleCount + "," + isOutRange + ", NULL," + "'PM','"+sqlEscape(batchString)+"'," + nextTraceNumber() + "," + 0 + "," + 0 + "," + PrefManager.getInstance().getIntWithDefault("userId", 0) + ");"

                    // Each query is handed to OutgoingService as the "query" extra; this activity
                    // does not wait for any result.
                    var intent = Intent(this@TemperatureActivity, OutgoingService::class.java)

                    intent.putExtra("query", sql)
                    startService(intent)

                    // site_product_batch_mod records the batch for the product, using the
                    // UpdatedDateTimeBatch preference and false as the last argument.
                    sql= "SELECT site_product_batch_mod('" + sqlEscape(sitec) + "',"+productSampleCount.toString()+",'"+ sqlEscape(batchString) + "','" + sqlEscape(PrefManager.getInstance().getStringWithDefault("UpdatedDateTimeBatch","").toString())+"',false);"

                    intent = Intent(this@TemperatureActivity, OutgoingService::class.java)
                    intent.putExtra("query", sql)
                    startService(intent)

                    // The batch is done once contBatch has passed the sample count or no samples
                    // are needed. With ActionForTask set, CorrectiveActionPage opens; otherwise
                    // the task is marked for submission and SummaryProbe opens. Until then,
                    // further clicks only log more samples.
                    if (PrefManager.getInstance().getBooleanWithDefault("FromExistingBatch", false)) {

                        if ((contBatch > batchSampleCount) || batchSampleCount == 0) {
                            if(PrefManager.getInstance().getBooleanWithDefault("ActionForTask",false)){
                                PrefManager.getInstance().setString("getProcess", processObject.process)
                                PrefManager.getInstance().setString("getMetric", processObject.metric)
                                PrefManager.getInstance().setString("getRange", processObject.range)
                                PrefManager.getInstance().setProcessObject(processObject)
                                PrefManager.getInstance().setProductObject(product)
                                startActivity(Intent(this@TemperatureActivity, CorrectiveActionPage::class.java))
                                stopBluetoothService()
                            }else{
                                saveSubmitState(true)
                                startActivity(Intent(this@TemperatureActivity, SummaryProbe::class.java))
                                stopBluetoothService()
                            }

                        }

                    } else {

                        // Same completion rule for readings not taken from an existing batch; this
                        // branch also saves the Range flag before opening the corrective action
                        // page.
                        if ((contBatch > batchSampleCount) || batchSampleCount == 0) {
                            if(PrefManager.getInstance().getBooleanWithDefault("ActionForTask",false)){
                                PrefManager.getInstance().setString("getMetric", processObject.metric)
                                PrefManager.getInstance().setBoolean("Range", isOutRange)
                                PrefManager.getInstance().setString("getProcess", processObject.process)
                                PrefManager.getInstance().setString("getRange", processObject.range)
                                PrefManager.getInstance().setProcessObject(processObject)
                                PrefManager.getInstance().setProductObject(product)
                                startActivity(Intent(this@TemperatureActivity, CorrectiveActionPage::class.java))
                                stopBluetoothService()
                            }else{
                                saveSubmitState(true)
                                startActivity(Intent(this@TemperatureActivity, SummaryProbe::class.java))
                                stopBluetoothService()
                            }
                        }
                    }
                } else {
                    // Out-of-range readings send no SQL from this listener and go to
                    // ProbingActionPage. For task type "B", the task is marked for submission
                    // without a list update or SQL (saveSubmitState(false, false)), and the batch
                    // total and type code are passed along.
                    isOutRange = true
                    PrefManager.getInstance().setBoolean("Range", isOutRange)

                    PrefManager.getInstance().setString("getProcess", processObject.process)
                    PrefManager.getInstance().setString("getMetric", processObject.metric)
                    PrefManager.getInstance().setString("getRange", processObject.range)
                    PrefManager.getInstance().setInt("getProductId", productSampleCount)

                    if (taskobject.getTaskTypeCode().trim() == "B") {

                        saveSubmitState(false, false)
                        val intent = Intent(this@TemperatureActivity, ProbingActionPage::class.java)
                        intent.putExtra("TotalBatch", batchSampleCount)
                        intent.putExtra("TaskTypeCode", taskobject.getTaskTypeCode())
                        startActivity(intent)
                        stopBluetoothService()
                    } else {
                        val intent = Intent(this@TemperatureActivity, ProbingActionPage::class.java)
                        startActivity(intent)
                        stopBluetoothService()
                    }
                }

            }
            findViewById<Button>(R.id.report).setOnClickListener {
                launchReport(view = it)
            }
            buttonPressed = false
        }
    }



    /**
     * Dismisses both dialogs, removes the watch runnable, unregisters receivers and stops the scan
     * service. After super.onDestroy() it releases the display view.
     */
    override fun onDestroy() {
        if (dialogbt.isShowing)
            dialogbt.dismiss()
        if (dialog != null && dialog!!.isShowing)
            dialog!!.dismiss()
        runnable?.let { handlerBT?.removeCallbacks(it) }
        handlerBT?.removeCallbacksAndMessages(runnable)
        handlerBT = null
        runnable = null
        if (mReceiverRegisteredBlueToothTemperature) {
            unregisterTemperatureReceiver()
        }
        if (mReceiverRegisteredBlueToothScan) {
            unregisterScanReceiver()
        }
        super.onDestroy()
        stopBluetoothService()
        findViewById<TemperatureDisplay>(R.id.display).release()
    }

    /**
     * Stops everything that runs while the screen is visible: the runnable, dialogs, receivers and
     * the scan service. onResume starts them all again, so a paused activity keeps no Bluetooth
     * work running.
     */
    override fun onPause() {
        runnable?.let { handlerBT?.removeCallbacks(it) }
        if (dialogbt.isShowing) dialogbt.dismiss()
        if (dialog != null && dialog!!.isShowing) dialog!!.dismiss()
        if (mReceiverRegisteredBlueToothTemperature) {
            unregisterTemperatureReceiver()
        }
        if (mReceiverRegisteredBlueToothScan) {
            unregisterScanReceiver()
        }
        super.onPause()
        stopBluetoothService()
    }

    /**
     * Reloads ContBatch and rebuilds the task-mode counters, so the counter follows the preference
     * on every return. It then posts the connection-watch runnable and re-registers the receivers.
     */
    override fun onResume() {
        super.onResume()
        LogUtils.log("MON0050 onResume")
        contBatch = PrefManager.getInstance().getIntWithDefault("ContBatch", 1)


        if (taskProbe) {
            findViewById<TextView>(R.id.batch_sample).visibility = View.VISIBLE
            if ((PrefManager.getInstance().getBooleanWithDefault("FromExistingBatch", false))) {

                if (contBatch == batchSampleCount) {
                    findViewById<Button>(R.id.quit).visibility = View.VISIBLE
                    findViewById<Button>(R.id.quit).text = "Log and Complete Batch"
                } else findViewById<Button>(R.id.quit).visibility = View.GONE

                max = batchSampleCount
                LogUtils.log(("Batch Size: " + batchSampleCount))
                if (isBatchEmpty)
                    findViewById<TextView>(R.id.batch_sample).visibility = View.GONE
            } else {
                max = batchSampleCount
                if (isBatchEmpty)
                    findViewById<TextView>(R.id.batch_sample).visibility = View.GONE
            }
            findViewById<TextView>(R.id.batch_sample).text =
                "Reading : " + (if (contBatch >= max) max else contBatch) + " of " + max
            findViewById<Button>(R.id.report).isClickable = true
            taskobject = ListaTaskAdapter.getObject()!!
        } else {
            findViewById<TextView>(R.id.batch_sample).visibility = View.GONE
            findViewById<Button>(R.id.report).isClickable = false
        }
        // Each run counts a failure when the display has no value or the probe is not connected.
        // On failure it restarts BluetoothScanService by setting interrupt and exit and then
        // stopping and starting the service; a successful check resets the count.
        runnable = object : Runnable {
            override fun run() {
                LogUtils.logWithTag("MON0085 Piero [Runnable]", "I'm running the runnable" + BluetoothScanService.found)
                if (!findViewById<TemperatureDisplay>(R.id.display).temperature.isNaN() &&
                    BluetoothScanService.isProbeConnected
                ) {
                    attemptsCount = 0
                }
                else {
                    attemptsCount++
                    LogUtils.logWithTag("MON0085 Piero [Runnable]", "Device not founf yet $attemptsCount")
                    BluetoothScanService.interrupt = true
                    BluetoothScanService.exit = true
                    stopService(
                        Intent(
                            this@TemperatureActivity,
                            BluetoothScanService::class.java
                        )
                    )
                    startService(
                        Intent(
                            this@TemperatureActivity,
                            BluetoothScanService::class.java
                        )
                    )
                }

                // At ten failures the scan is abandoned: the service flags are set, BleSet and
                // CookingChillingConnectionEstablished are cleared, and ScanNfcProbe opens. The
                // runnable still reposts itself below, but finish leads to onPause, which removes
                // it.
                if (attemptsCount >= 10) {
                    Toast.makeText(
                        this@TemperatureActivity,
                        "It was not possible to connect the probe. Try again!",
                        Toast.LENGTH_LONG
                    ).show()
                    BluetoothScanService.interrupt = true
                    BluetoothScanService.found = true
                    BluetoothScanService.exit = true

                    PrefManager.getInstance().setString("BleSet", "")
                    PrefManager.getInstance().setBoolean("CookingChillingConnectionEstablished", false)
                    stopService(
                        Intent(
                            this@TemperatureActivity,
                            BluetoothScanService::class.java
                        )
                    )
                    startActivity(Intent(this@TemperatureActivity, ScanNfcProbe::class.java))
                    finish()
                }

                runnable?.let { handlerBT?.postDelayed(it, delayMillis) }
            }
        }
        // The first check runs delayMillis after resume, not immediately.
        handlerBT?.postDelayed(runnable!!, delayMillis)
        // With no probe connected, the retry bookkeeping is reset and the start timer is
        // restarted.
        if (!BluetoothScanService.isProbeConnected) {

            if (bluetoothServiceRetryCount >= 15) {
                BluetoothScanService.interrupt = true
                BluetoothScanService.found = true
                BluetoothScanService.exit = true
            }
            LogUtils.log("MON0052 [ TemperatureActivity ] [ onResume ] Bluetooth Probe Unable to connect retry count [ $bluetoothServiceRetryCount ]")

            bluetoothServiceRetryCount = 0
            bluetoothServiceStoppedandStarted = false

            restartCountdownIfNoProbe()
        }

        if (!mReceiverRegisteredBlueToothTemperature) {
            registerTemperatureReceiver()
        }
        if (!mReceiverRegisteredBlueToothScan) {
            registerScanReceiver()
        }
    }


    /**
     * Repeats the dialog and receiver cleanup of onPause; the registration flags turn the second
     * unregister into a no-op.
     */
    override fun onStop() {
        super.onStop()
        if (dialog != null && dialog!!.isShowing)
            dialog!!.dismiss()
        if (mReceiverRegisteredBlueToothTemperature) {
            unregisterTemperatureReceiver()
        }
        if (mReceiverRegisteredBlueToothScan) {
            unregisterScanReceiver()
        }
    }

    /**
     * Inclusive at both ends: with lower 0.0 and higher 5.0, a reading of 5.0 is in range and 5.1
     * is not. A NaN reading fails both comparisons, so it counts as out of range.
     */
    internal fun isInRange(
        detected: Double,
        higher: Double,
        lower: Double
    ): Boolean {
        return detected <= higher && detected >= lower
    }

    /**
     * Leaves flags for the next screen to submit the task. IS_SUBMIT_WORK_TEMPERATURE_ACTIVITY is
     * set, value becomes SUBMIT_WORK_UPDATE_LIST, update becomes SUBMIT_WORK_GET_SQL, and
     * CorrectiveActionsCode is cleared. taskobject is also stored, so call this only in task mode,
     * where taskobject is set.
     */
    internal fun saveSubmitState(value: Boolean, update: Boolean = true) {
        PrefManager.getInstance().setBoolean("IS_SUBMIT_WORK_TEMPERATURE_ACTIVITY", true)
        PrefManager.getInstance().setString("CorrectiveActionsCode", "")
        PrefManager.getInstance().setBoolean("SUBMIT_WORK_GET_SQL", update)
        PrefManager.getInstance().setBoolean("SUBMIT_WORK_UPDATE_LIST", value)
        PrefManager.getInstance().setTaskObject(taskobject)

    }

    // The Log button: a task reading counts its samples and submits the task; any other reading is logged once.
    fun launchReport(view: View) {
        // A new listener object is built on each click and given this activity.
        if (taskProbe) ReportClickListener(this).onClick(view) else ReadingReportClickListener(this).onClick(view)
    }

    /**
     * Handles both registered broadcasts. Connection-status intents recolour the indicator and
     * update the BluetoothScanService flags, and the "ok" intent shows the latest reading.
     */
    inner class Receiver : BroadcastReceiver() {


        override fun onReceive(context: Context, intent: Intent) {

            LogUtils.log("MON0028 [TemperatureActivity] [onReceive] Hit this area")

            // A missing-GATT flag is handled once: the scan is interrupted with found and exit
            // cleared, so scanning can go on, and the flag is reset.
            if (PrefManager.getInstance().getBoolean(Constants.NO_GATT_FILE_FOUND)) {

                BluetoothScanService.interrupt = true
                BluetoothScanService.found = false
                BluetoothScanService.exit = false
                LogUtils.log("MON0028 [TemperatureActivity] [onReceive] no gatt file found.")

                disconnectCount = 0
                PrefManager.getInstance().setBoolean(Constants.NO_GATT_FILE_FOUND, false)


            }

            val bluethoothTemp = findViewById<ImageView>(R.id.flashingIndicator)

            // 2 is the value of BluetoothProfile.STATE_CONNECTED, so the indicator circle is
            // rebuilt for every status except connected. A missing extra gives -1, which matches
            // no colour branch and leaves the circle untinted.
            var currentConnectionStatus = intent.getIntExtra("BROADCAST_VALUE_CONNECTION_STATUS", -1)
            val currentConnectionState: Ref.IntRef = Ref.IntRef()
            currentConnectionState.element = 2
            val bLECircle = GradientDrawable()

            LogUtils.log("MON0060 [" + "CallbackBle" + "] [" + "tempActivity" + "] Current connection state [ " + currentConnectionStatus + " ]")
            if (currentConnectionStatus != currentConnectionState.element) {
                // onReceive runs on the main thread here, so runOnUiThread applies the tint at
                // once, before the shape and stroke are set.
                runOnUiThread(ConnectionStateRunnable(currentConnectionStatus, bLECircle, currentConnectionState))

                bLECircle.shape = GradientDrawable.OVAL
                bLECircle.setStroke(1, Color.BLACK)
                bluethoothTemp.background = bLECircle
            }


            // Status changes are acted on only while found is false. Once CONNECTED sets found to
            // true, later statuses only recolour the circle until found is cleared again.
            if (!BluetoothScanService.found) {
                if (intent.action == "BROADCAST_ACTION_CONNECTION_STATUS") {
                    currentConnectionStatus = intent.getIntExtra(
                        "BROADCAST_VALUE_CONNECTION_STATUS",
                        -1
                    )
                    // Connected: the flags tell the scan service to stop searching,
                    // ACTION_CANCEL_SERVICE is cleared and the indicator icon turns green.
                    if (currentConnectionStatus == BluetoothProfile.STATE_CONNECTED) {
                        disconnectCount = 0
                        PrefManager.getInstance().setBoolean(Constants.ACTION_CANCEL_SERVICE, false)

                        LogUtils.log("MON0012 BLUETOOTH PROBE HAS CONNECTED")
                        BluetoothScanService.isProbeConnected = true
                        BluetoothScanService.found = true
                        BluetoothScanService.exit = true
                        bluethoothTemp.setColorFilter(Color.parseColor("#00FF00"))

                    } else if (currentConnectionStatus == BluetoothProfile.STATE_DISCONNECTING) {
                        // Disconnecting still counts as connected and also ends the search.
                        LogUtils.log("MON0013 BLUETOOTH PROBE IS DISCONNECTING")
                        BluetoothScanService.isProbeConnected = true
                        BluetoothScanService.found = true
                        BluetoothScanService.exit = true

                    } else if (currentConnectionStatus == BluetoothProfile.STATE_DISCONNECTED) {

                        // Disconnected: the icon turns red, the flags are cleared so a new search
                        // can begin, and the service is stopped. The onResume runnable then starts
                        // it again on its next failed check.
                        bluethoothTemp.setColorFilter(Color.parseColor("#FF0000"))

                        disconnectBluetoothTimeCount++
                        BluetoothScanService.isProbeConnected = false
                        BluetoothScanService.found = false
                        BluetoothScanService.exit = false
                        LogUtils.log("MON0062 [" + "CallbackBle" + "] [" + "onConnectionStateChange" + "] " + "BLUETOOTH PROBE IS DISCONNECTED")

                        // On the fourth disconnect (count above 3), the search is ended and
                        // ACTION_CANCEL_SERVICE is set, and the count starts again from zero.
                        if (disconnectBluetoothTimeCount > 3) {
                            BluetoothScanService.interrupt = true
                            BluetoothScanService.found = true
                            BluetoothScanService.exit = true
                            BluetoothScanService().stopSelf()
                            LogUtils.log("MON0062 [" + "CallbackBle" + "] [" + "onConnectionStateChange" + "] " + "Killing bluetooth and redirecting")
                            disconnectBluetoothTimeCount = 0
                            PrefManager.getInstance().setBoolean(Constants.ACTION_CANCEL_SERVICE, true)
                        }
                        if (BluetoothScanService.isIntentServiceRunning) {
                            BluetoothScanService().stopSelf()
                        }
                        stopService(
                            Intent(this@TemperatureActivity, BluetoothScanService::class.java)
                        )

                    }
                }
            }
            // The "ok" broadcast means a reading is stored as JSON under the Temp preference. A
            // missing value parses to null, and ReadingRunnable then does nothing.
            if (intent.action == "ok") {
                dialogbt.dismiss()

                val report: Button = findViewById(R.id.report)
                report.isClickable = true

                val lastReadTemp = PrefManager.getInstance().getStringWithDefault("Temp", null)
                connesso = true
                val temp = Gson().fromJson(lastReadTemp, TemperatureReading::class.java)
                runOnUiThread(ReadingRunnable(this, temp))
            }
        }
    }

    /**
     * Orders by process name with String.compareTo, which is case-sensitive, so "Zone" sorts
     * before "cooling".
     */
    internal object ProcessComparator : Comparator<ProcessObject> {
        override fun compare(processObject1: ProcessObject, processObject2: ProcessObject): Int {
            return processObject1.process.compareTo(processObject2.process)
        }
    }

    /**
     * The registered flag is set in finally, so it reads true even when registerReceiver threw;
     * the unregister helpers then catch the resulting IllegalArgumentException.
     */
    private fun registerScanReceiver() {
        if (!mReceiverRegisteredBlueToothScan) {
            try {
                val intentFilter = IntentFilter("BROADCAST_ACTION_CONNECTION_STATUS").apply {
                    addCategory(Intent.CATEGORY_DEFAULT)
                }
                registerReceiver(receiverBlueToothScan, intentFilter)
            } catch (e: Exception) {
                e.message?.let { LogUtils.logWithTag("Exception is ", it) }
            } finally {
                mReceiverRegisteredBlueToothScan = true
            }
        }
    }


    /**
     * Same pattern for the "ok" reading broadcast.
     */
    private fun registerTemperatureReceiver() {
        if (!mReceiverRegisteredBlueToothTemperature) {
            try {
                val intentFilter = IntentFilter("ok").apply {
                    addCategory(Intent.CATEGORY_DEFAULT)
                }
                registerReceiver(receiverBlueToothTemperature, intentFilter)
            } catch (e: Exception) {
                e.message?.let { LogUtils.logWithTag("Exception is ", it) }
            } finally {
                mReceiverRegisteredBlueToothTemperature = true
            }
        }
    }

    /**
     * The flag is cleared in finally, so the receiver can be registered again on the next resume
     * even when unregistering failed.
     */
    private fun unregisterScanReceiver() {
        if (mReceiverRegisteredBlueToothScan) {
            try {
                unregisterReceiver(receiverBlueToothScan)
            } catch (e: IllegalArgumentException) {
                e.message?.let { LogUtils.logWithTag("Exception is ", it) }
            } finally {
                mReceiverRegisteredBlueToothScan = false
            }
        }
    }

    private fun unregisterTemperatureReceiver() {
        if (mReceiverRegisteredBlueToothTemperature) {
            try {
                unregisterReceiver(receiverBlueToothTemperature)
            } catch (e: IllegalArgumentException) {
                e.message?.let { LogUtils.logWithTag("Exception is ", it) }
            } finally {
                mReceiverRegisteredBlueToothTemperature = false
            }
        }
    }

    /**
     * Maps the connection state to the indicator circle's tint: green for connected, yellow for
     * disconnecting, red for disconnected. Any other value leaves the tint unchanged.
     */
    internal inner class ConnectionStateRunnable(
        var currentConnectionStatus: Int,
        var bLECircle: GradientDrawable,
        var currentConnectionState: Ref.IntRef
    ) : Runnable {
        override fun run() {
            if (currentConnectionStatus == BluetoothProfile.STATE_CONNECTED) {
                bLECircle.colorFilter =
                    PorterDuffColorFilter(context.getColor(R.color.green), PorterDuff.Mode.SRC_IN)

            } else if (currentConnectionStatus == BluetoothProfile.STATE_DISCONNECTING) {
                bLECircle.colorFilter =
                    PorterDuffColorFilter(context.getColor(R.color.yellow), PorterDuff.Mode.SRC_IN)

            } else if (currentConnectionStatus == BluetoothProfile.STATE_DISCONNECTED) {
                bLECircle.colorFilter =
                    PorterDuffColorFilter(context.getColor(R.color.red), PorterDuff.Mode.SRC_IN)
            }
        }
    }

    /**
     * Shows the reading with the current local time as dd/MM/yyyy HH:mm:ss, not the reading's own
     * time, and enables the report button. A null reading is ignored.
     */
    internal inner class ReadingRunnable(var receiver: Receiver, var lastReadTemp: TemperatureReading?) : Runnable {
        override fun run() {
            val lastReading = lastReadTemp ?: return
            val format: DateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
            findViewById<TemperatureDisplay>(R.id.display).setTemperatureWithDate(lastReading.temperature, format.format(Date()))

            val report: Button = findViewById(R.id.report)
            report.isClickable = true
        }
    }

    /**
     * Stops the start timer and the scan: the retry bookkeeping is reset, interrupt is set and the
     * service is stopped. It is called from the lifecycle methods and from the navigation paths
     * that leave this screen.
     */
    internal fun stopBluetoothService() {
        cancelCountdownTimer()
        bluetoothServiceStoppedandStarted = false
        bluetoothServiceRetryCount = 0
        BluetoothScanService.interrupt = true
        if (BluetoothScanService.isIntentServiceRunning)
            BluetoothScanService().stopSelf()
        stopService(Intent(this@TemperatureActivity, BluetoothScanService::class.java))
    }
    /**
     * Afterwards the timer reference is null, so restartCountdownIfNoProbe can no longer restart
     * it.
     */
    internal fun cancelCountdownTimer() {
        countDownTimer?.let {
            it.cancel()
            countDownTimer = null
        }
    }

    /**
     * Restarts the start timer from its full 500 ms, but only while the display has no value and
     * no probe is connected. It does nothing when there is no display view or no timer.
     */
    internal fun restartCountdownIfNoProbe() {
        val displayView = findViewById<TemperatureDisplay?>(R.id.display) ?: return
        if (displayView.temperature.isNaN() && !BluetoothScanService.isProbeConnected) {

            countDownTimer?.cancel()
            countDownTimer?.start()
        }
    }


}
