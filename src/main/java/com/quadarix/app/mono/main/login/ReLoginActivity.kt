/*
 * Signs a user back in on a shared device, by typed username and password or by an NFC tag whose
 * id matches a user's rfid, then replaces the task with MainActivity. Typed credentials go through
 * validateAndLogin; saved users (an encrypted JSON list in PrefManager, pruned after 30 days) go
 * through loginSavedUser or restoreSavedSession, which pick a site with selectDefaultSite.
 * connectAndLoadSites reads the permitted sites into a spinner whose save button calls
 * completeLogin, which stores the session, loads role flags on an IO thread and starts services.
 * The fields listUser, listSite, savedlistUsers, siteCode and sameSite carry state between these
 * steps, and onResume/onPause and onStart/onStop pair up NFC dispatch, receivers and alert
 * subscriptions.
 */
package com.quadarix.app.mono.main.login

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.ToneGenerator
import android.nfc.NfcAdapter
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareClassic
import android.nfc.tech.MifareUltralight
import android.nfc.tech.Ndef
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.nfc.tech.NfcF
import android.nfc.tech.NfcV
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import com.quadarix.app.mono.R
import com.quadarix.app.mono.db.DBAdmin
import com.quadarix.app.mono.db.DbConnectionFactory
import com.quadarix.app.mono.db.ResultSetWrapper
import com.quadarix.app.mono.main.BaseMainActivity
import com.quadarix.app.mono.main.BaseTaskService
import com.quadarix.app.mono.main.MainActivity
import com.quadarix.app.mono.main.TaskService
import com.quadarix.app.mono.main.models.Events
import com.quadarix.app.mono.main.models.ResetLists
import com.quadarix.app.mono.main.models.SavedUserList
import com.quadarix.app.mono.main.models.SiteObject
import com.quadarix.app.mono.main.models.UserObject
import com.quadarix.app.mono.main.services.AppUpdateService
import com.quadarix.app.mono.main.ui.MonikaApplication
import com.quadarix.app.mono.main.ui.PowerConnectionReceiver
import com.quadarix.app.mono.main.utility.InternetUtil
import com.quadarix.app.mono.main.utility.MainTaskListUtil
import com.quadarix.app.mono.main.utility.PrefManager
import com.quadarix.app.mono.todays_checks.InvokeActUtil
import com.quadarix.app.mono.utils.ByteConversion
import com.quadarix.app.mono.utils.Constants
import com.quadarix.app.mono.utils.CustomDialog
import com.quadarix.app.mono.utils.EnumLayoutChange
import com.quadarix.app.mono.utils.LogUtils
import com.quadarix.app.mono.utils.ToastUtil
import com.quadarix.app.mono.utils.writeToTaskServiceLog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_relogin_page_new.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.math.BigInteger
import java.sql.Connection
import java.sql.PreparedStatement
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Date

class ReLoginActivity : AppCompatActivity() {

    /**
     * Users of the tenant, reread from BaseTaskService.usersListNoSiteRS in onCreate, onResume,
     * NFC scans and resolveFullName. NFC matches them by rfid; containsUser and loginSavedUser
     * match them by the "tenant.username" form.
     */
    lateinit var listUser: List<UserObject>
    /**
     * Position of the scanned user in listUser, stored as "IndexUser" by completeLogin only when
     * the user was not previously saved.
     */
    private var indexUser: Int = 0
    @JvmField var userId = 0
    var isAdmin = false
    var userPin = 0
    var fullName = ""
    private var userName = ""
    /**
     * Becomes the stored "username" in completeLogin when the user was not previously saved, and
     * is copied into each new saved-user entry.
     */
    var databaseUserName = ""
    /**
     * siteCode, nome, timeZoneName and logo are filled from the spinner selection, and the
     * savesetting button writes them to preferences before completeLogin.
     */
    var siteCode = ""
    var nome = ""
    var timeZoneName = ""
    var logo = ""
    /**
     * Read from the "Tenants" preference in onCreate; it is the prefix for the "tenant.username"
     * forms used by containsUser and connectAndLoadSites.
     */
    var tenant = ""
        private set

    /**
     * Opened on an IO thread by connectAndLoadSites and closed again in its finally block, so it
     * is not held open between calls.
     */
    var connection: Connection? = null
    /**
     * Decides in completeLogin whether identity preferences are rewritten and TaskService is
     * started, or only the roles are reloaded for the stored username.
     */
    var isUserPreviouslySaved = false
    lateinit var listSite: ArrayList<SiteObject>
    var objectSite: SiteObject? = null
    lateinit var adapterSite: ArrayAdapter<SiteObject>
    var defaultSite = false
    /**
     * Set only on the NFC path that takes the password from encrypted preferences; completeLogin
     * then reads DBAdmin.password from the stored "password-<username>" entry instead of from the
     * password field.
     */
    private var flag = false
    /**
     * While true, the username text watcher shows no saved-user dialog, so the NFC path can fill
     * the username field without prompting.
     */
    var isScanning = false
    /**
     * Set by selectDefaultSite and by the savesetting button; completeLogin stores it as
     * "crash_flag" when the typed user equals "SingleUserName" and the device is online.
     */
    var sameSite = false
    /**
     * Both registered flags let onPause and onDestroy call the unregister methods without
     * unregistering a receiver twice.
     */
    private var powerConnectionReceiverRegistered = false
    private var powerConnectionReceiver: PowerConnectionReceiver? = null
    private var taskServiceReceiverRegistered = false
    private var myReceiver: Receiver? = null

    /**
     * Loaded from the encrypted "savedUsers" preference; every change is saved and then reloaded
     * so this list matches what is stored.
     */
    var savedlistUsers: ArrayList<SavedUserList> = ArrayList()
        private set

    private var layoutValue = 0

    /**
     * Main-looper handler used to release the tone generator and to post alert dialogs onto the UI
     * thread.
     */
    internal val mUiHandler = Handler(Looper.getMainLooper())

    companion object {
        // In the shown code this flag is only read, by the Receiver log line.
        var isFirstTimeRelogin = true
    }

    /**
     * Replaced with a new instance in startAlertsIfLoggedIn, because once an RxJava
     * CompositeDisposable has been disposed in onStop it disposes anything added to it at once.
     */
    private var compositeDisposable = CompositeDisposable()

    /**
     * "acme.jdoe" gives "jdoe"; a name with no dot gives indexOf -1, so substring(0) returns the
     * whole name.
     */
    private fun getNameAfterDot(userName: String): String =
        userName.substring(userName.indexOf(".") + 1)

    /**
     * Passed as the tech list to enableForegroundDispatch in enableNfcForeground, together with
     * the three intent filters.
     */
    private val techList = arrayOf(
        arrayOf(
            NfcA::class.java.name,
            NfcB::class.java.name,
            NfcF::class.java.name,
            NfcV::class.java.name,
            IsoDep::class.java.name,
            MifareClassic::class.java.name,
            MifareUltralight::class.java.name,
            Ndef::class.java.name
        )
    )

    fun getPrefManager(): PrefManager? = PrefManager.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Writes the empty string under the key that startAlertsIfLoggedIn and
        // clearSessionIfLoggedOut read, so their gate passes when onStart runs after onCreate.
        getPrefManager()?.putString("", "")
        // The layout setting defaults to NEW_UI_WITHOUT_OPTION when nothing is stored.
        layoutValue = PrefManager.getInstance().getInt(
            "OldNewConfig",
            EnumLayoutChange.NEW_UI_WITHOUT_OPTION.type
        )
        // The synthetic view references used below (submit, user_reloging, password) only resolve
        // after setContentView, so this call must come first.
        initContentView()
        powerConnectionReceiver = PowerConnectionReceiver()
        myReceiver = Receiver()
        tenant = PrefManager.getInstance().getString("Tenants", "")
        //get users list for tenant
        listUser = BaseTaskService.usersListNoSiteRS.list()
        try {
            // Now, as a date-time string; LocalDate.parse with the date-time formatter keeps only
            // the date part of each side.
            val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
            val startDate = date
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            savedlistUsers = loadSavedUserList("savedUsers")
            if (savedlistUsers.isNotEmpty()) {
                // saved users older than 30 days are dropped
                for (i in savedlistUsers.indices.reversed()) {
                    LogUtils.log("Lista Utenti salvati", savedlistUsers[i].toString())
                    // A saved date that does not parse throws, which ends the pruning at the catch
                    // below: removals made so far stay in memory but are not saved.
                    val firstDate = LocalDate.parse(savedlistUsers[i].date, formatter)
                    val secondDate = LocalDate.parse(startDate, formatter)
                    val dateDifference = ChronoUnit.DAYS.between(firstDate, secondDate)
                    if (dateDifference > 30) {
                        savedlistUsers.removeAt(i)
                    }
                }
                // Saving and then reloading keeps savedlistUsers equal to the stored JSON.
                saveSavedUserList(savedlistUsers, "savedUsers")
                savedlistUsers = loadSavedUserList("savedUsers")

            }
        } catch (e: Exception) {
            e.message?.let { LogUtils.log("Exception is ", it) }
        }


        // Every action records the chosen alert screen in "alertMoveScreen", then removes the head
        // of the alert queue and stops polling; a cancel instead shows the next queued alert.
        CustomDialog.getInstance().setListener(
            object : CustomDialog.CustomDialogOnInputListener {
                override fun onAction(type: CustomDialog.AlertType) {
                    when (type) {
                        CustomDialog.AlertType.REMINDER -> getPrefManager()?.putString(
                            "alertMoveScreen",
                            "reminder"
                        )
                        CustomDialog.AlertType.UN_ACTED -> {
                            // The unacknowledged-alarm counter is reset for both the unacted and
                            // the acknowledge choice, but not for reminders.
                            BaseMainActivity.alarmUnackned = 0
                            getPrefManager()?.putString(
                                "alertMoveScreen",
                                "unacted"
                            )
                        }
                        CustomDialog.AlertType.ACKNOWLEDGE -> {
                            BaseMainActivity.alarmUnackned = 0
                            getPrefManager()?.putString(
                                "alertMoveScreen",
                                "acknowledge"
                            )
                        }
                        else -> {
                        }
                    }
                    // Writes "1" under the gate key, so startAlertsIfLoggedIn and
                    // clearSessionIfLoggedOut skip their work until the key is reset.
                    getPrefManager()?.putString("", "1")
                    MainTaskListUtil.getInstance().removeHeadAndStopTask()
                    MainTaskListUtil.getInstance().clearQueue()
                    InvokeActUtil.getInstance().stopPolling()
                }

                override fun onCancel() {
                    callRefreshAlerts()
                }
            }
        )

        // This must follow the loading of savedlistUsers above, because the watcher is attached
        // only when that list is non-empty at this point.
        setupUserTextWatcher()

        submit.setOnClickListener {
            validateAndLogin()
        }
        // The views LoginRunnable shows at its end: same site → finish the login; site changed →
        // choose a site (no access to the default one) or finish.
        action_policy.setOnClickListener { CompleteLoginRunnable(this).run() }
        requestButton.setOnClickListener { ShowConnectionStateRunnable(this).run() }
    }

    /**
     * The unregister calls do nothing if onPause has already unregistered, because of the
     * registered flags; the gate key is reset to empty as in onCreate.
     */
    override fun onDestroy() {
        getPrefManager()?.putString("", "")
        unregisterPowerReceiver()
        unregisterTaskReceiver()
        compositeDisposable.clear()
        CustomDialog.getInstance().releaseDialog()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        // Only TAG_DISCOVERED is handled here; NDEF and TECH discovered intents from the dispatch
        // filters go straight to super.onNewIntent.
        if (intent.action == "android.nfc.action.TAG_DISCOVERED") {
            isScanning = true
            val tagId = ByteConversion.bytesToHex(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID))

            // The beep uses the alarm stream, and the generator is released after 200 ms, the same
            // length as the tone.
            val toneGenerator = ToneGenerator(AudioManager.STREAM_ALARM, 100)
            toneGenerator.startTone(93, 200)
            mUiHandler.postDelayed({ toneGenerator.release() }, 200)

            // The first two hex characters are dropped and the rest is read as base 16, then
            // compared as a decimal string with each rfid: "04A1B2" becomes "A1B2", which is
            // 41394. A hex id of two characters or fewer leaves nothing to parse and throws.
            val tagIdString = BigInteger(tagId.substring(2, tagId.length), 16)
            // Reloaded so that entries saved since onCreate are seen.
            savedlistUsers = loadSavedUserList("savedUsers")
            if (listUser.isEmpty()) {
                // With no users loaded, an offline device cannot resolve the tag, so the scan ends
                // with a toast; the early returns here also skip super.onNewIntent.
                if (!isInternetAvailable()) {
                    showToast("Internet connection required")
                    return
                }
                InvokeActUtil.getInstance().openUserList(this)
                listUser = BaseTaskService.usersListNoSiteRS.list()
                // The load runs on a worker: scan again once the list is there, no recursion meanwhile.
                if (listUser.isNotEmpty()) onNewIntent(intent)
                return
            }

            // The first user whose trimmed rfid equals the tag number wins, and break stops at the
            // end of whichever branch handles that user.
            for (i in listUser.indices) {
                if (tagIdString.toString().trim() == listUser[i].rfid.trim()) {
                    userId = listUser[i].id
                    fullName = listUser[i].name
                    userName = listUser[i].username
                    LogUtils.debug("Alex User Tag Test:$fullName")
                    // indexOf returns the first element equal to this user, which is i unless an
                    // equal object appears earlier in the list.
                    indexUser = listUser.indexOf(listUser[i])
                    // The field shows only the part after the dot; isScanning keeps the text
                    // watcher quiet during this setText and is cleared right after.
                    user_reloging.setText(getNameAfterDot(userName).trim())
                    isScanning = false
                    val saved = findSavedUser(
                        user_reloging.text.toString().trim()
                    )
                    if (saved != null) {
                        password.text!!.clear()
                        if (listUser.isEmpty()) {
                            listUser = BaseTaskService.usersListRS.list()
                        }
                        // A user missing from listUser as "tenant.name" is restored from the saved
                        // entry with its stored password; a user present in listUser logs in
                        // through loginSavedUser.
                        if (!containsUser(listUser, user_reloging.text.toString())) {
                            password.setText(saved.password.toString())
                            restoreSavedSession(user_reloging.text.toString())
                        } else {
                            loginSavedUser(user_reloging.text.toString(), saved)
                        }
                        break
                    }

                    // Only the user whose name matches the stored "username" after its dot, the
                    // one last written by completeLogin, can sign in by tag without a saved entry.
                    isUserPreviouslySaved = PrefManager.getInstance()
                        .getString("username", "").let {
                            // the stored username has the form tenant.username
                            val currentUserName = getNameAfterDot(it)
                            currentUserName == user_reloging.text.toString().trim()
                        }
                    if (!isUserPreviouslySaved) {
                        showToast("User not logged in, please provide a password")
                        ToastUtil.getInstance().dismissProgressHud()
                        break
                    }
                    flag = true
                    val pass =
                        PrefManager.getInstance().getEncryptedStringWithDefault("password-" + userName, "")
                    password.setText(pass)
                    completeLogin()

                    break
                }

            }
        }

        super.onNewIntent(intent)
    }

    override fun onPause() {
        // Foreground dispatch is disabled in onPause because the NFC API allows it only while the
        // activity is resumed.
        super.onPause(); NfcAdapter.getDefaultAdapter(this)?.disableForegroundDispatch(this)
        unregisterPowerReceiver()
        unregisterTaskReceiver()
    }

    override fun onResume() {
        super.onResume()
        // Purging and cancelling the inactivity timer stops any pending automatic logout while
        // this screen is shown.
        Constants.timerForInactiveLogout?.let {
            it.purge()
            it.cancel()
        }
        enableNfcForeground()
        registerPowerReceiver()
        registerTaskReceiver()
        // listUser is read right after requesting the user list, so it holds whatever
        // usersListNoSiteRS contains at this moment and may still be empty.
        InvokeActUtil.getInstance().openUserList(this)
        listUser = BaseTaskService.usersListNoSiteRS.list()
    }

    override fun onStart() {
        super.onStart()
        startAlertsIfLoggedIn()
    }

    override fun onStop() {
        super.onStop()
        clearSessionIfLoggedOut()
    }

    /**
     * An empty username wins over an empty password; only with both filled does loginRunnable run,
     * synchronously when this is already called on the UI thread.
     */
    fun validateAndLogin() {
        if (user_reloging.text.length == 0) showToast("User Required") else
            if (password.text!!.length == 0)
                showToast("You need to provide a password")
            else {
                runOnUiThread(loginRunnable(this))
            }
    }

    fun completeLogin() {
        // With "null" as the default, a first login always differs. A different user sets
        // "crash_flag" true; the same user online stores sameSite; the same user offline leaves it
        // unchanged.
        if (PrefManager.getInstance()
                .getString("SingleUserName", "null") != user_reloging.text.toString().trim() + ""
        ) {
            PrefManager.getInstance().putBoolean("crash_flag", true)
        } else {
            if (isInternetAvailable()) {
                PrefManager.getInstance().putBoolean("crash_flag", sameSite)
            }
        }

        startService(Intent(this@ReLoginActivity, AppUpdateService::class.java))
        PrefManager.getInstance().putString("UserSet", fullName)
        PrefManager.getInstance().putInt("userId", userId)
        PrefManager.getInstance().putString(
            "SingleUserName",
            user_reloging.text.toString().trim()
        )
        // The tenant prefix is taken from the stored username before it is overwritten: stored
        // "acme.jdoe" with typed "msmith" gives "acme.msmith". DBAdmin.username below reads the
        // new value, whose prefix is still "acme.".
        PrefManager.getInstance().putString(
            "username",
            getTenantPrefix(PrefManager.getInstance().userName) + user_reloging.text.toString().trim()
        )
        DBAdmin.username =
            getTenantPrefix(PrefManager.getInstance().userName) + user_reloging.text.toString().trim()
        // On the NFC path the password comes from the encrypted "password-<username>" entry;
        // otherwise the typed password is saved under that key, which is the one the NFC path and
        // this branch read later.
        if (flag) {
            DBAdmin.password = PrefManager.getInstance().getEncryptedString("password-" + DBAdmin.username);
            PrefManager.getInstance().setEncryptedString("passwordusername", DBAdmin.password);
        } else {
            EncryptedSharedPref.getEncryptedPrefs(applicationContext)?.edit()?.putString("password-" + DBAdmin.username, password.text.toString())?.apply()
            LogUtils.debug("Alex storing password")
            DBAdmin.password = password.text.toString()
            PrefManager.getInstance().setEncryptedString("passwordusername", password.text.toString());
        }


        // Logs an analytics event with the tenant, full name and local login time.
        val currentDateTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        val bundle = Bundle()
        bundle.putString("screen_name", "ReLogin_activity")
        bundle.putString("tenant_name", tenant)
        bundle.putString("user_name", fullName)
        bundle.putString("login_time", currentDateTime)
        MonikaApplication.mFirebaseAnalytics.logEvent("ReLoginActivity_Credentials", bundle)

        // Both relogin flags are cleared before the home screen is opened.
        PrefManager.getInstance().putBoolean("Relogin", false)
        PrefManager.getInstance().putBoolean("ReloginReboot", false)
        // The role queries go to the server off the UI thread, as LoginRunnable's do; the home screen opens once they are stored.
        MainScope().launch {
            if (!isUserPreviouslySaved) {
                PrefManager.getInstance().putInt("userId", userId)
                PrefManager.getInstance().putInt("IndexUser", indexUser)
                PrefManager.getInstance().putString("UserSet", fullName)
                // From here the stored "username" is the database user name instead of the
                // tenant-prefixed typed name written above.
                userName = databaseUserName
                PrefManager.getInstance().putString("username", userName)
                PrefManager.getInstance().putBoolean(
                    "UserAdmin",
                    isAdmin
                )
                ResetLists()


                // Roles are loaded before TaskService starts and before MainActivity opens, so
                // both see the new permission preferences.
                loadUserPermissions(databaseUserName)
                // From API 26 a service started from the background must be started with
                // startForegroundService.
                if (Build.VERSION.SDK_INT >= 26) {
                    startForegroundService(Intent(this@ReLoginActivity, TaskService::class.java))
                } else {
                    startService(Intent(this@ReLoginActivity, TaskService::class.java))
                }
            } else {
                // A previously saved user keeps the stored username, and only the role flags are
                // reloaded.
                loadUserPermissions(PrefManager.getInstance().userName)
            }


            val intent = Intent(this@ReLoginActivity, MainActivity::class.java)
            // NEW_TASK with CLEAR_TASK removes this activity from the back stack, so Back in
            // MainActivity cannot return here; finish() ends it as well.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            getPrefManager()?.putString("", "")
            finish()
        }
    }

    fun isInternetAvailable(): Boolean {
        return InternetUtil.isConnected(applicationContext)
    }


    /*FUNZIONI*/
    private fun initContentView() {
        setContentView(R.layout.activity_relogin_page_new)
        setupFocusHighlights()
    }


    private fun setupFocusHighlights() {
        // Each field colours its heading with the highlight colour while focused and restores the
        // normal text colour on blur.
        user_reloging.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus)
                    username_heading.setTextColor(resources.getColor(R.color.icon_tint_sky))
                else username_heading.setTextColor(resources.getColor(R.color.text_color))
            }
        password.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus)
                    pass_heading.setTextColor(resources.getColor(R.color.icon_tint_sky))
                else pass_heading.setTextColor(resources.getColor(R.color.text_color))
            }
    }


    /**
     * Calls updateTaskReminders only when isInternetAvailable returns false.
     */
    internal fun startTasksIfOnline() {
        if (!isInternetAvailable()) {
            //check all reminders and alarms
            BaseTaskService.updateTaskReminders()
        }
    }

    private fun enableNfcForeground() {
        val nfcAdapter =
            NfcAdapter.getDefaultAdapter(this@ReLoginActivity)

        // SINGLE_TOP delivers tag intents to onNewIntent of this instance instead of starting a
        // new one; the intent is mutable so the system can add the tag extras read there.
        val pendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(
                this,
                ReLoginActivity::class.java
            ).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE
        )
        val filters =
            arrayOf(IntentFilter().apply {
                addAction(NfcAdapter.ACTION_TAG_DISCOVERED)
                addAction(NfcAdapter.ACTION_NDEF_DISCOVERED)
                addAction(NfcAdapter.ACTION_TECH_DISCOVERED)
            })

        // Devices without NFC get no adapter, and then no dispatch is set up.
        if (nfcAdapter != null) {
            nfcAdapter.isEnabled
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, filters, techList)
        }
    }

    private fun registerPowerReceiver() {
        if (!powerConnectionReceiverRegistered) {
            try {
                // Power connect and disconnect broadcasts reach PowerConnectionReceiver only
                // between onResume and onPause.
                val powerConnectedFilter = IntentFilter().apply {
                    addAction(Intent.ACTION_POWER_CONNECTED)
                    addAction(Intent.ACTION_POWER_DISCONNECTED)
                }
                powerConnectionReceiver?.let {
                    registerReceiver(it, powerConnectedFilter)
                }
                powerConnectionReceiverRegistered = true
            } catch (e: IllegalArgumentException) {
                e.message?.let { LogUtils.log("Exception is ", it) }
            } catch (e: Exception) {
                e.message?.let { LogUtils.log("Exception is ", it) }
            }

        }
    }

    private fun registerTaskReceiver() {
        if (!taskServiceReceiverRegistered) {
            try {
                // The receiver takes only the "TestUser" action in the default category.
                val myIt = IntentFilter().apply {
                    addAction("TestUser")
                    addCategory(Intent.CATEGORY_DEFAULT)
                }
                registerReceiver(myReceiver, myIt)
                taskServiceReceiverRegistered = true
            } catch (e: IllegalArgumentException) {
                e.message?.let { LogUtils.log("Exception is ", it) }
            } catch (e: Exception) {
                e.message?.let { LogUtils.log("Exception is ", it) }
            }
        }
    }

    /**
     * "acme.jdoe" gives "acme." including the dot; a name with no dot gives an empty prefix
     * because indexOf -1 plus 1 is 0.
     */
    private fun getTenantPrefix(userName: String): String =
        userName.substring(
            0,
            userName.indexOf(".") + 1
        )


    /**
     * The whole list is written as one Gson JSON string in encrypted preferences, replacing the
     * previous value under the key.
     */
    private fun saveSavedUserList(dataArrayList: ArrayList<SavedUserList>, key: String) {
        val edi = Gson()
        val json: String = edi.toJson(dataArrayList)
        PrefManager.getInstance().setEncryptedString(key, json)
    }

    private fun loadSavedUserList(key: String): ArrayList<SavedUserList> {
        val edi = Gson()
        // A missing value reads as "", which Gson turns into null, so the elvis operator returns a
        // new empty list.
        val json = PrefManager.getInstance().getEncryptedStringWithDefault(key, "")
        val type =
            object : TypeToken<java.util.ArrayList<SavedUserList>?>() {}.type
        return edi.fromJson<ArrayList<SavedUserList>>(json, type) ?: ArrayList()
    }


    private fun subscribeToEvents() {
        // Events arrive on the main thread; each popup event enqueues its dialog type and shows it
        // only if no queued task is running.
        compositeDisposable.add(
            (application as MonikaApplication).getBus().bus1
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<Any> {
                    override fun accept(o: Any) {
                        when (o) {
                            is Events.AlertsPopupEvent -> {
                                MainTaskListUtil.getInstance().enqueueAlertsPopup()
                                refreshAlertsIfNeeded()
                            }
                            is Events.NoAlertsPopupEvent -> {
                            }
                            is Events.RemindersPopupEvent -> {
                                MainTaskListUtil.getInstance().enqueueRemindersPopup()
                                refreshAlertsIfNeeded()
                            }
                            is Events.UnactionAlertEvent -> {
                                MainTaskListUtil.getInstance().enqueueAlertsUnactedPopup()
                                refreshAlertsIfNeeded()
                            }
                            is Events.NoUnactionAlertEvent -> {
                            }
                            is Events.WarningsSlowConnection -> {
                                Toast.makeText(
                                    this@ReLoginActivity,
                                    "Slow Internet Connection",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }
                })
        )
    }

    /**
     * Resolves the full name of the user with the given name for the current tenant
     */
    private fun resolveFullName(globalCode: String) {
        // The site-less list is tried first, and the full user list is used only when it is empty.
        listUser = BaseTaskService.usersListNoSiteRS.list()
        if (listUser.isEmpty()) {
            listUser = BaseTaskService.usersListRS.list()
        }
        for (i in listUser.indices) {
            val tenant = PrefManager.getInstance().getString("Tenants") + "." + globalCode
            // The match ignores case, and no match leaves fullName as it was.
            if (listUser[i].username.equals(tenant, ignoreCase = true)) {
                fullName = listUser[i].name
                break
            }
        }
    }

    internal fun connectAndLoadSites() {
        // The sites are read off the UI thread, as LoginRunnable reads them; the site panel shows them on the UI thread once they are read.
        MainScope().launch {
            if (isInternetAvailable()) {
                //for getting only those sites from which active and authenticated user can login
                var query: String
                // The connection uses the tenant-prefixed typed name and the typed password; a
                // null connection means the login failed, reported as a wrong password when
                // online.
                withContext(Dispatchers.IO) {
                    try {
                        connection =
                            DbConnectionFactory.openConnectionForCredentialsAndTenant(
                                tenant + "." + user_reloging.text.toString().trim(),
                                password.text.toString(),
                                tenant
                            )

                        if (connection == null) {

                            if (isInternetAvailable())
                                showToast("Incorrect Password, please try again")
                            else showToast("Connectivity Issues")
                        } else {
                            listSite = ArrayList<SiteObject>()
                            var siteObject: SiteObject
                            // The bound user name selects only the sites on which that user holds
                            // permission code 'V'.
                            query =
                                "SELECT u.site_code, u.name, u.time_zone_name, u.logo FROM site_v u, site_permission_v v " +
                                        "where v.user_name=? " +
                                        "AND v.permission_code='V'" +
                                        " AND u.site_code=v.site_code;"
                            val statement: PreparedStatement = connection!!.prepareStatement(query)
                            statement.setString(1, tenant + "." + user_reloging.text.toString().trim())
                            val rs = ResultSetWrapper(statement.executeQuery())
                            while (rs.next()) {
                                siteObject = SiteObject(
                                    rs.readString(1),
                                    rs.readString(2),
                                    rs.readString(3),
                                    rs.readString(4)
                                )
                                listSite.add(siteObject)
                            }
                        }
                    } catch (e: Exception) {
                        // On an error the overlay is hidden on the UI thread; listSite keeps
                        // whatever rows were added before the failure.
                        DbConnectionFactory.closeConnection(connection)
                        runOnUiThread(Runnable {
                            progress_overlay.setVisibility(View.GONE)
                            showToast("Connectivity Issues")
                        })
                    } finally {
                        DbConnectionFactory.closeConnection(connection)
                    }
                }
                if (::listSite.isInitialized && listSite.isNotEmpty() && listSite.size > 0) {
                }
                // withContext returns to the main dispatcher, so the spinner is built on the UI
                // thread; offline it shows whatever listSite already holds, for example sites
                // copied from a saved user.
                showSiteSpinner()

            } else
                showSiteSpinner()
            // Online, choosing a site other than the stored "userCode" resets the site objects and
            // sets sameSite true, while the same site sets it false; offline the site objects are
            // always reset. The chosen site is then stored and completeLogin runs.
            savesetting.setOnClickListener {
                PrefManager.getInstance().putString("LogoSite", logo)
                PrefManager.getInstance().putString("TimeZoneName", timeZoneName)
                BaseMainActivity.isFirstTime = true
                if (isInternetAvailable()) {
                    if (siteCode != PrefManager.getInstance().getString("userCode", "")) {
                        TaskService.resetSiteObjects()
                        sameSite = true
                    } else sameSite = false
                } else TaskService.resetSiteObjects()
                PrefManager.getInstance().putString("SiteSet", nome)
                PrefManager.getInstance().putString("userCode", siteCode)
                completeLogin()
            }

        }
    }


    /**
     * Drops the finished head of the alert queue, then shows a dialog for the next head if there
     * is one.
     */
    private fun callRefreshAlerts() {
        MainTaskListUtil.getInstance().removeHeadAndStopTask()
        showAlertDialogIfNeeded()
    }

    /**
     * The match is exact and case-sensitive, and the first entry with that name is returned.
     */
    internal fun findSavedUser(typedUserName: String?): SavedUserList? =
        savedlistUsers.firstOrNull { it.userName == typedUserName }

    /**
     * An entry is added only for a name not yet saved; its timestamp drives the 30-day pruning in
     * onCreate. listSite must already be initialized, since the current site list is stored in the
     * entry.
     */
    internal fun saveCurrentUser(username: String) {
        if (!hasSavedUser(username)) {
            ensureSavedUserList()

            val currentDateTime =
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
            // Fills fullName from listUser before it is copied into the entry.
            resolveFullName(username)
            val user = SavedUserList(
                user_reloging.text.toString().trim(),

                password.text.toString().trim(),
                fullName,
                databaseUserName,
                currentDateTime,
                userId,
                indexUser,
                isAdmin,
                listSite
            )
            savedlistUsers.add(user)
            saveSavedUserList(savedlistUsers, "savedUsers")
            savedlistUsers = loadSavedUserList("savedUsers")

        }
    }

    /**
     * The user is found in listUser by "tenant.userName", ignoring case; with no match nothing
     * happens and no login starts.
     */
    internal fun loginSavedUser(userName: String, savedList: SavedUserList) {
        for (i in listUser.indices) {
            val tenant = PrefManager.getInstance().getString("Tenants") + "." + userName
            if (listUser[i].username.equals(tenant, ignoreCase = true)) {
                userId = listUser[i].id
                fullName = listUser[i].name
                this.userName = listUser[i].username
                listSite = savedList.siteList
                savedList.userId = userId
                // savedList comes from findSavedUser, so it is an element of savedlistUsers and
                // the updated userId is included in the saved JSON.
                saveSavedUserList(savedlistUsers, "savedUsers")
                PrefManager.getInstance().putString("username", this.userName)
                PrefManager.getInstance()
                    .setEncryptedString("password-" + this.userName, savedList.password.toString());
                PrefManager.getInstance().putInt("userId", userId)
                password.setText(savedList.password.toString())
                // selectDefaultSite may start the login itself; loginUnlessDefaultSiteDid then
                // avoids starting it a second time.
                selectDefaultSite()
                loginUnlessDefaultSiteDid()
                break
            }
        }
    }

    // Online with the first site in the list, selectDefaultSite has already started the login.
    private fun loginUnlessDefaultSiteDid() {
        // This is exactly the case in which selectDefaultSite, given a non-empty listSite, already
        // called validateAndLogin, so the login is skipped only then.
        if (!(isInternetAvailable() &&
                    containsSite(listSite, PrefManager.getInstance().getString("initialUserCode", "")))
        )
            validateAndLogin()
    }

    private fun hasSavedUser(username: String) = findSavedUser(username) != null

    private fun ensureSavedUserList() {
        if (savedlistUsers == null) {
            savedlistUsers = ArrayList()
        }
    }

    /**
     * Unlike loginSavedUser, this comparison is exact and case-sensitive and uses the tenant field
     * rather than the preference.
     */
    internal fun containsUser(users: List<UserObject>, userName: String): Boolean {
        return users.any {

            it.username == tenant + "." + userName
        }
    }

    /**
     * Runs on an IO thread and expects "userId" and "userCode" to be stored already, as
     * completeLogin and the site selection do; each of the five roles is checked separately.
     */
    private suspend fun loadUserPermissions(userName: String) = withContext(Dispatchers.IO) {
        var con: Connection? = null
        try {
            con = DbConnectionFactory.openConnectionForCredentialsAndTenant(
                userName,
                password.text.toString(),
                PrefManager.getInstance().getString("Tenants")
            )
            //get user role from database
            val statement = con!!.createStatement()
            //verify task
            val queryVerifyTask =
                "SELECT user_has_role(" + PrefManager.getInstance().getInt("userId") + ",'task_verifier','" + PrefManager.getInstance()
                    .getString("userCode") + "');"

            //activity sign off
            val queryActivitySignOff =
                "SELECT user_has_role(" + PrefManager.getInstance().getInt("userId") + ",'activity_signer','" + PrefManager.getInstance()
                    .getString("userCode") + "');"
            val queryAdminSite = "SELECT user_has_role(" + PrefManager.getInstance()
                .getInt("userId") + ",'site_admin','" + PrefManager.getInstance().getString("userCode") + "');"
            val queryAlarmAction =
                "SELECT user_has_role(" + PrefManager.getInstance().getInt("userId") + ",'alarm_actioner','" + PrefManager.getInstance()
                    .getString("userCode") + "');"
            val queryAlarmAcknowledge =
                "SELECT user_has_role(" + PrefManager.getInstance().getInt("userId") + ",'alarm_acker','" + PrefManager.getInstance()
                    .getString("userCode") + "');"

            // Each role whose query returns a row overwrites its boolean preference; a role with
            // no row keeps its earlier value.
            val result = ResultSetWrapper(statement.executeQuery(queryVerifyTask))
            if (result.next()) {
                val userTaskPermission: Boolean = result.readBoolean(1)
                PrefManager.getInstance().putBoolean("VerifyPermission", userTaskPermission)
            }

            val resultSignOff = ResultSetWrapper(statement.executeQuery(queryActivitySignOff))
            if (resultSignOff.next()) {
                val userSignOffPermission = resultSignOff.readBoolean(1)
                PrefManager.getInstance().putBoolean("SignOffPermission", userSignOffPermission)
            }
            val resultAdminSite = ResultSetWrapper(statement.executeQuery(queryAdminSite))
            if (resultAdminSite.next()) {
                val siteAdminPermission = resultAdminSite.readBoolean(1)
                PrefManager.getInstance().putBoolean("SiteAdminPermission", siteAdminPermission)
            }

            val resulttAlarmAction = ResultSetWrapper(statement.executeQuery(queryAlarmAction))
            if (resulttAlarmAction.next()) {
                val userAlarmActionPermission = resulttAlarmAction.readBoolean(1)
                PrefManager.getInstance().putBoolean("AlarmActionPermission", userAlarmActionPermission)
            }

            val resulttAlarmAcknowledge =
                ResultSetWrapper(statement.executeQuery(queryAlarmAcknowledge))
            if (resulttAlarmAcknowledge.next()) {
                val userAlarmAcknowledgePermission = resulttAlarmAcknowledge.readBoolean(1)
                PrefManager.getInstance()
                    .putBoolean("AlarmAcknowledgePermission", userAlarmAcknowledgePermission)
            }
            // An exception stops the remaining queries and is only logged, so the flags stored
            // before it keep their new values.
            DbConnectionFactory.closeConnection(con)
        } catch (e: Exception) {
            e.message?.let { LogUtils.log("Exception is ", it) }
        } finally {
            DbConnectionFactory.closeConnection(con)
        }
    }

    /**
     * Exact match on siteCode; an empty list returns false.
     */
    internal fun containsSite(sites: List<SiteObject>, siteCodeToFind: String): Boolean {
        return sites.any {
            it.siteCode == siteCodeToFind
        }
    }

    /**
     * Does nothing for an empty site list. Online with the default site ("initialUserCode") in the
     * list, it switches to that site for a different user or sets sameSite for the same user, then
     * logs in. Online without it, a toast is shown and a stored site still in the list sets
     * sameSite false. Otherwise sameSite reflects whether the stored site is in the list.
     */
    private fun selectDefaultSite() {
        if (listSite.isNotEmpty()) {
            val containsSelectedSite =
                containsSite(listSite, PrefManager.getInstance().getString("userCode", ""))
            if (isInternetAvailable()) {
                var containsDefaultSite =
                    containsSite(
                        listSite,
                        PrefManager.getInstance().getString("initialUserCode", "")
                    )
                if (containsDefaultSite) {
                    if (user_reloging.text.toString().trim() + "" != PrefManager
                            .getInstance().getString("SingleUserName", "null")
                    ) {
                        // For a different user sameSite becomes false only when the default site
                        // differs from the stored one; otherwise it keeps its earlier value.
                        if (PrefManager.getInstance()
                                .getString("initialUserCode", "") != PrefManager.getInstance()
                                .getString("userCode", "")
                        )
                            sameSite = false
                        siteCode = PrefManager.getInstance().getString("initialUserCode", "")
                        PrefManager.getInstance().putString("userCode", siteCode)
                    } else sameSite = true

                    validateAndLogin()
                    // IndexSite is written after validateAndLogin returns, which on the UI thread
                    // means after loginRunnable has run.
                    PrefManager.getInstance().putInt(
                        "IndexSite",
                        findSiteIndex(listSite, PrefManager.getInstance().getString("userCode", ""))
                    )
                    return
                } else showToast("You don't have access to the default site")
                if (containsDefaultSite == false && containsSelectedSite) {
                    sameSite = false
                    return

                }

            }
            // Reached offline, or online when neither the default site nor the stored site is in
            // the list.
            if (containsSelectedSite) {
                PrefManager.getInstance().putInt(
                    "IndexSite",
                    findSiteIndex(listSite, PrefManager.getInstance().getString("userCode", ""))
                )
            }
            sameSite = containsSelectedSite

        }
    }

    /**
     * Each keystroke looks up the exact trimmed name among saved users and shows the saved-user
     * dialog on a match; typing the same name again shows it again.
     */
    private fun setupUserTextWatcher() {
        if (!savedlistUsers.isNullOrEmpty()) {
            user_reloging.addTextChangedListener(object : TextWatcher {

                override fun afterTextChanged(s: Editable) {}

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    if (isScanning) return
                    val typedUserName = user_reloging.text.toString().trim()
                    val filteredList = savedlistUsers.firstOrNull { it.userName == typedUserName }
                    showSavedUserDialog(filteredList, typedUserName)
                }
            })
        }
    }

    /**
     * While sites are shown, username, password and submit are disabled, so only a site choice
     * followed by savesetting can continue the login.
     */
    private fun showSiteSpinner() {
        if (::listSite.isInitialized && listSite.isNotEmpty()) {
            site_layout.visibility = View.VISIBLE
            submit.isEnabled = false
            submit.alpha = 0.5f
            user_reloging.isEnabled = false
            password.isEnabled = false
            adapterSite =
                ArrayAdapter(
                    this,
                    android.R.layout.simple_spinner_dropdown_item,
                    listSite
                )
            adapterSite.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner_site.setAdapter(adapterSite)

            // Android calls onItemSelected for the initial selection when the adapter is set, so
            // the first site's fields and IndexSite are filled before the user picks anything.
            spinner_site.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    if (position != AdapterView.INVALID_POSITION) {
                        savesetting.visibility = (View.VISIBLE)
                        objectSite = spinner_site.selectedItem as SiteObject?
                        siteCode = objectSite!!.siteCode
                        nome = objectSite!!.siteName
                        timeZoneName = objectSite!!.timeZoneName
                        logo = objectSite!!.logo
                        PrefManager.getInstance().putInt(
                            "IndexSite",
                            position
                        )
                        // Clears any pending alert screen choice when the site changes.
                        PrefManager.getInstance().putString(
                            "alertMoveScreen",
                            ""
                        )
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        }
    }

    /**
     * Returns the first position whose siteCode matches: codes [A, B, C] with B give 1, and a
     * missing code gives -1.
     */
    internal fun findSiteIndex(sites: List<SiteObject>, siteCodeToFind: String): Int {
        var index = 0

        while (index < sites.size) {
            if (sites[index].siteCode == siteCodeToFind) {
                return index
            }
            index++
        }

        return -1
    }

    /**
     * Nothing is shown for a null entry; YES hands the typed name and the entry to
     * savedListYesListener, and NO only resolves the full name.
     */
    private fun showSavedUserDialog(filteredList: SavedUserList?, typedUserName: String) {
        if (filteredList != null) {
            try {
                AlertDialog.Builder(this).run {
                    setTitle("Alert")
                    setMessage("The user \"${filteredList?.userName}\" is already saved in this PA device, do you want to proceed to login?")

                    setPositiveButton("YES", savedListYesListener(this@ReLoginActivity, typedUserName, filteredList))
                    setNegativeButton("NO") { dialog, _ ->
                        dialog.dismiss()
                        resolveFullName(typedUserName)
                    }
                    val alert = create()
                    alert.show()
                }
            } catch (e: Exception) {
                e.message?.let { LogUtils.log("Exception is ", it) }
            }
        }
    }

    // Hides the soft keyboard if a view has focus
    internal fun hideKeyboard() {
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        val view = this.currentFocus
        if (view != null) {
            val inputManager =
                this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    internal fun showToast(msg: String) {
        ToastUtil.getInstance().showToast(this, msg)
    }

    /**
     * While a queued task is running its own dialog is active, so a new alert waits in the queue.
     */
    private fun refreshAlertsIfNeeded() {
        val mainTaskListUtil: MainTaskListUtil = MainTaskListUtil.getInstance()
        if (!mainTaskListUtil.isTaskStarted()) {
            showAlertDialogIfNeeded()
        }
    }

    private fun showAlertDialogIfNeeded() {
        val util = MainTaskListUtil.getInstance()

        // When several popup kinds are queued, the check order decides: acknowledge first, then
        // unacted, then reminder.
        val alertType: CustomDialog.AlertType? = when {
            util.isAlertsPopupHead() -> CustomDialog.AlertType.ACKNOWLEDGE
            util.isAlertsUnactedPopupHead() -> CustomDialog.AlertType.UN_ACTED
            util.isRemindersPopupHead() -> CustomDialog.AlertType.REMINDER
            else -> null
        }

        if (alertType != null) {
            // Posted to the main looper so the dialog is shown on the UI thread even when this
            // runs from another thread.
            mUiHandler.post(object : Runnable {
                override fun run() {
                    CustomDialog.getInstance().showDialog(this@ReLoginActivity, alertType)
                }
            })
        }
    }

    fun clearAlertDialogs() {
        CustomDialog.stopRingtone()
        CustomDialog.getInstance().releaseDialog()
    }

    /**
     * Resets listSite and reloads saved users, then either refuses with a non-cancelable dialog
     * that clears both fields, or copies the saved entry's identity and sites and picks a site.
     * The loop has no break, so with duplicate names the last entry wins.
     */
    internal fun restoreSavedSession(typedUserName: String) {
        try {
            listSite = ArrayList()
            ensureSavedUserList()
            savedlistUsers = loadSavedUserList("savedUsers")
            if (!hasSavedUser(typedUserName)) {
                val builder = AlertDialog.Builder(this)
                builder.setMessage("There is no site associated to this user.")
                builder.setCancelable(false)
                    .setNegativeButton("OK") { dialog, _ ->
                        user_reloging.text.clear()
                        password.text?.clear()
                        dialog.cancel()
                    }

                val alert = builder.create()
                alert.setTitle("Login Failed")
                alert.show()
            } else {
                if (savedlistUsers != null) {
                    for (i in savedlistUsers.indices) {
                        if (savedlistUsers[i].userName == typedUserName) {
                            // A null userId or isAdmin throws here; the catch logs it, and the
                            // finally block still runs with the values set so far.
                            userId = savedlistUsers[i].userId!!
                            fullName = savedlistUsers[i].fullName.toString()
                            databaseUserName = (savedlistUsers[i].databaseUserName.toString())
                            isAdmin = (savedlistUsers[i].isAdmin!!)
                            listSite = savedlistUsers[i].siteList
                        }
                    }
                }
                selectDefaultSite()
            }
        } catch (e: Exception) {
            e.message?.let { LogUtils.log("Exception is ", it) }
        } finally {
            // Runs even after an exception; it stores userId and starts the login unless
            // selectDefaultSite has already started it.
            runOnUiThread(Runnable {
                PrefManager.getInstance().putInt("userId", userId)
                if (hasSavedUser(typedUserName)) loginUnlessDefaultSiteDid()
            })
        }
    }

    private fun unregisterPowerReceiver() {
        if (powerConnectionReceiverRegistered) {
            try {
                // The flag is reset only when unregistering succeeds; a failure is logged and the
                // flag stays true.
                unregisterReceiver(powerConnectionReceiver)
                powerConnectionReceiverRegistered = false
            } catch (e: IllegalArgumentException) {
                e.message?.let { LogUtils.log("Exception is ", it) }
            } catch (e: Exception) {
                e.message?.let { LogUtils.log("Exception is ", it) }
            }
        }
    }

    private fun unregisterTaskReceiver() {
        if (taskServiceReceiverRegistered) {
            try {
                unregisterReceiver(myReceiver)
                taskServiceReceiverRegistered = false
            } catch (e: IllegalArgumentException) {
                e.message?.let { LogUtils.log("Exception is ", it) }
            } catch (e: Exception) {
                e.message?.let { LogUtils.log("Exception is ", it) }
            }
        }
    }

    private val type = object : TypeToken<List<UserObject?>?>() {}.type

    inner class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The only action handled writes isFirstTimeRelogin and the user count to the task
            // service log.
            when (intent.action) {
                "TestUser" -> {
                    writeToTaskServiceLog("Login loop receiver: " + isFirstTimeRelogin + "/" + "number of users" + listUser.size)
                }
            }
        }
    }

    /**
     * The gate passes only when the value under the gate key reads as the empty string; a new
     * CompositeDisposable replaces the one disposed in onStop before the event subscription is
     * added, then reminder and alarm loading starts with the default delay.
     */
    fun startAlertsIfLoggedIn() {
        if (getPrefManager()?.getString("").equals("")) {
            compositeDisposable = CompositeDisposable()
            subscribeToEvents()
            MainTaskListUtil.getInstance().removeHeadAndStopTask()
            InvokeActUtil.getInstance().loadWithDefaultDelay(
                this,
                InvokeActUtil.DIRECTION.REMINDER_ALARM_DIR
            )
            InvokeActUtil.getInstance().setReminderAlarmListener(reminderDataLoadListener(this));
        }
    }

    /**
     * Uses the same gate as startAlertsIfLoggedIn, so disposal and polling stop only when the
     * subscriptions were set up under that gate.
     */
    fun clearSessionIfLoggedOut() {
        if (getPrefManager()?.getString("").equals("")) {
            compositeDisposable.dispose()
            clearAlertDialogs()
            InvokeActUtil.getInstance().stopPolling()
        }
    }

    /**
     * super is not called, so Back never finishes this screen; it is left through a completed
     * login.
     */
    override fun onBackPressed() {
        // Back press has no effect
    }


}
