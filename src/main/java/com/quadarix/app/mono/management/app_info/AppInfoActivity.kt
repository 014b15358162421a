/*
 * Shows an app information screen. It fills static fields from preferences, fetches release
 * details over Retrofit, and turns the server's dotted version into an enabled or disabled update
 * button. Tapping the button checks storage permission, clears earlier copies of the APK and
 * queues the download with DownloadManager. The ACTION_DOWNLOAD_COMPLETE receiver registered in
 * onCreate then opens the saved file through a FileProvider URI. A one-second Rx interval
 * refreshes the pending-task count and the time since the last task run until onDestroy disposes
 * it and unregisters the receiver.
 */
package com.quadarix.app.mono.management.app_info

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.quadarix.app.mono.R
import com.quadarix.app.mono.main.ui.BaseActivity
import com.quadarix.app.mono.main.utility.PrefManager
import com.quadarix.app.mono.utils.CustomThread
import com.quadarix.app.mono.utils.LogUtils
import com.quadarix.app.mono.utils.Metrics
import com.quadarix.app.mono.utils.showToast

import io.reactivex.android.schedulers.AndroidSchedulers

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Suppresses deprecation warnings for the whole class, which uses getExternalStorageDirectory and
 * startActivityForResult.
 */
@Suppress("DEPRECATION")
class AppInfoActivity : BaseActivity() {
    /**
     * Set only in onResponse, to the server's download URL or an empty string; reading it before
     * that response arrives throws UninitializedPropertyAccessException, so startApkDownload
     * depends on the fetch having finished.
     */
    lateinit var apkUrl: String
    /**
     * Holds the release request, assigned on the worker thread started in onCreate; it stays null
     * when no service could be created.
     */
    var call: Call<MonikaGoJSON>? = null
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private var receiver: BroadcastReceiver? = null
    private var downloadManager: DownloadManager? = null
    /**
     * Id that DownloadManager.enqueue returned for the last queued download.
     */
    private var enqueue: Long = 0
    /**
     * Layout selector read from preferences; it is -1 when unset.
     */
    private var oldNewValue = -1
    /**
     * Owns the polling subscription so that onDestroy can stop it.
     */
    private val compositeDisposable = io.reactivex.disposables.CompositeDisposable()
    private var count = 0

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Load old or new layout based on configuration
        oldNewValue = PrefManager.getInstance().getInt("OldNewConfig", -1)
        // The values 1 and -2 select the old layout; any other value, including the -1 default,
        // selects the new one.
        if (oldNewValue == 1 || oldNewValue == -2) {
            setContentView(R.layout.activity_app_info_old)
        } else {
            setContentView(R.layout.activity_app_info)
        }

        // Installs an empty VM policy, so no StrictMode VM checks stay active for this process.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())

        // Filled by applyVersionCheck from the server string and compared with the fixed build
        // values below, which are 1, 0 and 476.
        var serverMajorVersion = 0
        var serverMinorVersion = 0
        var serverPatchVersion = 0
        val buildMajorVersion = "1".toInt()
        val buildMinorVersion = "0".toInt()
        val buildPatchVersion = "476".toInt()

        val currentversion = findViewById<TextView>(R.id.versioncode)
        // Shows the fixed patch number, matching buildPatchVersion.
        currentversion.text = 476.toString()

        val userName = findViewById<TextView>(R.id.user)
        userName.text = PrefManager.getInstance().getString("UserSet", "User")

        findViewById<TextView>(R.id.subtitle1).text = "App Info"
        findViewById<TextView>(R.id.subtitle2).text = ""
        // Resource id 0 clears any image in the header view.
        findViewById<ImageView>(R.id.pa_image).setImageResource(0)

        // The request is built and enqueued off the main thread. The enqueue is asynchronous, and
        // the callback executor set in RetrofitClientInstance posts the answers to the main
        // looper, which lets the callbacks touch views.
        CustomThread.getInstance().startThread {
            val retrofit = RetrofitClientInstance.retrofitInstance
            val service = retrofit?.create(GetDataService::class.java)

            // Both conditions compare fixed strings, so only the second branch runs. It fetches
            // from the URL stored under jsonuploadfile and passes the null default if that
            // preference is unset.
            when {
                "UniversalVersion" == "PartnerVersion" -> {
                    call = service?.getReleaseVersion()
                }
                "UniversalVersion" == "UniversalVersion" -> {
                    val json = PrefManager.getInstance().getString("jsonuploadfile", null)
                    call = service?.fetchFromUrl(json)
                }
            }

            // A null call skips the request entirely and leaves the button in its layout state.
            call?.enqueue(object : Callback<MonikaGoJSON> {
                override fun onResponse(call: Call<MonikaGoJSON>, response: Response<MonikaGoJSON>) {
                    val textview = findViewById<TextView>(R.id.serverversioncode)
                    val json = response.body()

                    // A missing body or missing package info shows "not available" and leaves
                    // apkUrl empty.
                    textview.text = json?.packageInfo?.currentVersionNumber ?: "not available"
                    apkUrl = json?.packageInfo?.downloadUrl ?: ""

                    val currentversionString = json?.packageInfo?.currentVersionNumber ?: ""
                    val currentversionInt = json?.packageInfo?.currentVersionCode

                    if (currentversionString.contains("\\.")) {
                        val ss = currentversionString.split("\\.").toTypedArray()
                        applyVersionCheck(ss, currentversionInt)
                    } else if (currentversionString.contains(".")) {
                        val ss = currentversionString.split(".").toTypedArray()
                        applyVersionCheck(ss, currentversionInt)
                    }
                }

                override fun onFailure(call: Call<MonikaGoJSON>, e: Throwable) {
                    showError(e)
                }

                // Compares major, then minor, then patch numbers, stopping at the first that
                // differs. For example, server 1.1.0 against build 1.0.476 differs at minor (0 <
                // 1), so the update button is enabled. Server 1.0.400 matches major and minor, and
                // 476 is not below 400, so it reports the latest version. Fewer than three parts,
                // or a non-numeric part, throws and disables the button with the support message.
                private fun applyVersionCheck(ss: Array<String>, currentversionInt: Int?) {
                    try {
                        serverMajorVersion = ss[0].toInt()
                        serverMinorVersion = ss[1].toInt()
                        serverPatchVersion = ss[2].toInt()

                        if (buildMajorVersion != serverMajorVersion) {
                            if (buildMajorVersion < serverMajorVersion) showUpdateAvailable() else showLatestVersion()
                        } else if (buildMinorVersion != serverMinorVersion) {
                            if (buildMinorVersion < serverMinorVersion) showUpdateAvailable() else showLatestVersion()
                        } else if (buildPatchVersion < serverPatchVersion) {
                            showUpdateAvailable()
                        } else {
                            showLatestVersion()
                        }

                        LogUtils.debug("CurrentVersionCode:$currentversionInt")
                    } catch (e: Exception) {
                        e.message?.let { LogUtils.error("Exception is ", it) }
                        findViewById<Button>(R.id.updateversion).isEnabled = false
                        findViewById<Button>(R.id.updateversion).text =
                            "There is a problem updating the app. Contact the support!"
                    }
                }
            })
        }

        // The download starts only after permission is confirmed, either here or in
        // onRequestPermissionsResult.
        findViewById<Button>(R.id.updateversion).setOnClickListener { checkStoragePermission() }

        receiver = object : BroadcastReceiver() {
            // Runs for any completed download, without checking its id against enqueue.
            override fun onReceive(context: Context, intent: Intent) {
                openDownloadedApk()
            }
        }

        registerReceiver(receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))

        findViewById<TextView>(R.id.ipaddress).text =
            PrefManager.getInstance().getString("IPAddress", "")
        findViewById<TextView>(R.id.portnumber).text = "7450"
        findViewById<TextView>(R.id.imei).text =
            PrefManager.getInstance().getString("deviceIMEI", "")

        // Ticks every second, starting one second after subscription. Each tick sets the loading
        // text on the main thread, and updatePendingData then overwrites it.
        compositeDisposable.add(io.reactivex.Observable.interval(1L, TimeUnit.SECONDS)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    findViewById<TextView>(R.id.datadownloadtimestamp).text = "Currently Loading..."
                    updatePendingData()
                },
                {
                    showError(it as Throwable)
                }
            ))
    }

    private fun showLatestVersion() {
        findViewById<Button>(R.id.updateversion).isEnabled = false
        findViewById<Button>(R.id.updateversion).text = "You have the Latest Version"
    }

    private fun showUpdateAvailable() {
        findViewById<Button>(R.id.updateversion).isEnabled = true
        findViewById<Button>(R.id.updateversion).text = "Get Latest Version"
    }

    /**
     * Starts the download at once if permission is granted; otherwise it asks, and
     * onRequestPermissionsResult handles the answer.
     */
    private fun checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            startApkDownload()
        } else requestStoragePermission()
    }

    /**
     * Re-checks the permission so the dialog appears only while it is still missing; the answer
     * comes back with request code 1001.
     */
    private fun requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the registration from onCreate and stops the interval, so no further ticks update
        // this activity's views.
        unregisterReceiver(receiver)
        compositeDisposable.dispose()
    }

    /**
     * Only a single granted result for request code 1001 starts the download. Anything else,
     * including an empty result from a cancelled dialog, shows the toast.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE &&
            (grantResults.size == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            startApkDownload()
        else
            Toast.makeText(this, "Permission Not Granted.", Toast.LENGTH_SHORT).show()
    }

    private fun startApkDownload() {
        showToast("Downloading APK")
        // Clears earlier copies of the APK in the Download folder before the new one is queued.
        deleteOldFiles(Environment.getExternalStorageDirectory().toString() + "/Download")
        // Path relative to external storage; deleteExternalFile adds the storage root itself
        deleteExternalFile("/Download/app-primeUniversalVersion-release.apk")
        downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        val uri = Uri.parse(apkUrl)
        val request = DownloadManager.Request(uri)
        // A standard public folder by its name: "/Download" is refused since Android 10.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "app-primeUniversalVersion-release.apk")
        // Enqueue returns at once; completion arrives through the receiver registered in onCreate.
        enqueue = downloadManager!!.enqueue(request)
    }

    /**
     * Looks for the file under the name startApkDownload uses. This path must stay in step with
     * that name and with the paths the FileProvider declares.
     */
    private fun openDownloadedApk() {
        val file = File(Environment.getExternalStorageDirectory().toString() +
                "/Download/app-primeUniversalVersion-release.apk")
        val intent = Intent(Intent.ACTION_VIEW)
        if (file.exists()) {
            // Builds a content URI whose authority is the package name plus ".provider"; the
            // read-grant flag below lets the viewing app open it.
            intent.data = FileProvider.getUriForFile(applicationContext,applicationContext.packageName + ".provider",file)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
            startActivityForResult(intent, 1)
        } else {
            Toast.makeText(this,
                "Doesn't exist: " + Environment.getExternalStorageDirectory().toString()
                        + "/Download/app-primeUniversalVersion-release.apk", Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Deletes every .apk file in the folder whose name starts with the APK's base name, so
     * numbered copies such as app-primeUniversalVersion-release-1.apk are removed too.
     */
    private fun deleteOldFiles(path: String) {
        val customThread = CustomThread.getInstance()
        customThread.startThread(Runnable{
            // The regex strips the last extension, leaving app-primeUniversalVersion-release.
            val currentFile = "app-primeUniversalVersion-release.apk".replace("[.][^.]+$".toRegex(), "")
            val dir = File(path)
            // listFiles returns null when the path is not a readable directory, and in that case
            // the loop is skipped.
            if (dir.listFiles() != null) {
                for (f in dir.listFiles()) {
                    if (f.name.startsWith(currentFile) && f.name.endsWith(".apk")) f.delete()
                }
            }
        })
    }

    /**
     * path is appended directly to the storage root, so it must begin with a slash.
     */
    private fun deleteExternalFile(path: String) {
        val customThread = CustomThread.getInstance()
        customThread.startThread(Runnable{
            if (externalFileExists(path)) {
                val root = Environment.getExternalStorageDirectory()
                val filePath = root.absolutePath + path
                val file = File(filePath)
                file.delete()
            }
        })
    }

    /**
     * Joins path to the storage root the same way deleteExternalFile does.
     */
    private fun externalFileExists(path: String): Boolean {
        val root = Environment.getExternalStorageDirectory()
        val filePath = root.absolutePath + path
        return File(filePath).exists()
    }

    /**
     * Runs on the main thread on each tick. It counts the lines of the app-private
     * taskCompleted.txt as pending items and shows the time elapsed since
     * Metrics.taskServiceLastUpdate.
     */
    @SuppressLint("SetTextI18n")
    private fun updatePendingData() {
        LogUtils.debug("iq9: updatePendingData called: " + Metrics.taskServiceRunning)
        if (Metrics.taskServiceRunning == true) {
            findViewById<TextView>(R.id.datadownloadtimestamp).text = "Currently Loading..."
        }

        // This local count shadows the field of the same name and restarts from zero on every
        // call.
        var count = 0
        var fileIn: FileInputStream? = null
        try {
            fileIn = applicationContext.openFileInput("taskCompleted.txt")
        } catch (e: FileNotFoundException) {
            e.message?.let { LogUtils.error("Exception is ", it) }
        }

        // A missing file falls back to an empty stream, so the count shows 0 instead of failing.
        val isReader = InputStreamReader(fileIn ?: ByteArrayInputStream(ByteArray(0)))
        val bufferedReader = BufferedReader(isReader)
        try {

            // Each line counts once, including a last line without a newline; an empty file counts
            // 0.
            while (bufferedReader.readLine() != null) {
                count += 1
            }
        } catch (e: FileNotFoundException) {
            e.message?.let { LogUtils.error("Exception is ", it) }
        } catch (e: IOException) {
            e.message?.let { LogUtils.error("Exception is ", it) }
        } finally {
            try {
                bufferedReader.close()
                isReader.close()
                fileIn?.close()
            } catch (e: IOException) {
                e.message?.let { LogUtils.error("Exception is ", it) }
            }
        }
        findViewById<TextView>(R.id.pendingData).text = count.toString()

        // While the service is running, or before it has ever reported a time, the loading text
        // stays.
        if (Metrics.taskServiceRunning == true || Metrics.taskServiceLastUpdate.isEmpty()) {
            findViewById<TextView>(R.id.datadownloadtimestamp).text = "Currently Loading..."
        } else {
            val currentDate = Date()
            val simpleDateFormat = SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
            // The stored time must use the dd-MM-yyyy HH:mm:ss pattern to parse.
            val taskServiceUpdate = simpleDateFormat.parse(Metrics.taskServiceLastUpdate)
            // The elapsed milliseconds are formatted as a GMT time of day, so 75 000 ms shows as
            // 00:01:15.
            val diffInMs: Long = currentDate.time - taskServiceUpdate!!.time
            val taskServiceUpdateTime = Date(diffInMs)
            val dateFormat = SimpleDateFormat("HH:mm:ss")
            dateFormat.timeZone = TimeZone.getTimeZone("GMT")
            findViewById<TextView>(R.id.datadownloadtimestamp).text =
                dateFormat.format(taskServiceUpdateTime) + " secs"
        }
    }

    /**
     * Logs the message when there is one and always shows it as a toast, which reads "null" for a
     * throwable without a message.
     */
    private fun showError(e: Throwable) {
        e.message?.let { LogUtils.error("Exception is ", it) }
        showToast(e.message.toString())
    }

    companion object {
        /**
         * Request code that links requestStoragePermission to onRequestPermissionsResult.
         */
        private val MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1001
        private var PATH = Environment.getExternalStorageDirectory().toString() +
                "/Download/"
    }
}
