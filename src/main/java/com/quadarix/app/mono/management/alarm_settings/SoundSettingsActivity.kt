/*
 * Settings screen for alarm and reminder sounds, popup options and autoclose times, all kept in
 * PrefManager. onCreate picks a layout and fills each checkbox and number field from its
 * preference, then attaches listeners that write every change straight back. Device ringtone
 * titles and URIs are read on an IO coroutine. On the main thread, each spinner list then gets a
 * bundled tone put in front at position 0, so a device tone at spinner position p is entry p - 1
 * of ringtonesUris, and the stored index follows that offset. The two play buttons preview the
 * chosen tone through one shared Ringtone, which pause, back and every click stop.
 */
package com.quadarix.app.mono.management.alarm_settings

import android.database.Cursor
import android.database.StaleDataException
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.quadarix.app.mono.R
import com.quadarix.app.mono.main.ui.BaseActivity
import com.quadarix.app.mono.main.utility.PrefManager
import com.quadarix.app.mono.utils.EnumLayoutChange
import com.quadarix.app.mono.utils.GeneralModel
import com.quadarix.app.mono.utils.InputFilterMinMax
import com.quadarix.app.mono.utils.LogUtils
import com.quadarix.app.mono.utils.ToastUtil
import com.quadarix.app.mono.utils.searchspinner.BaseSearchSpinner
import com.quadarix.app.mono.utils.setViewVisible
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val ALERT_SOUND = "alertsSound"

class SoundSettingsActivity : BaseActivity() {
    /**
     * Filled by the coroutine in initSpinners, one entry per device ringtone row; reading these
     * before it finishes throws UninitializedPropertyAccessException. Stored indexes point
     * directly into ringtonesUris.
     */
    lateinit var ringtonesUris: ArrayList<String>
    lateinit var ringtonesStrings: ArrayList<String>
    /**
     * Device titles with "Alarm Beeps" inserted at position 0. This backs the alarm spinner, and
     * its positions are the spinner positions used by setSoundSpinnerListener.
     */
    lateinit var taskReminderTones: ArrayList<String>
    /**
     * Device titles with "Alarm Clock Classic" inserted at position 0, backing the reminder
     * spinner in the same way.
     */
    lateinit var unitReminderTones: ArrayList<String>
    var spinnerSounds: BaseSearchSpinner? = null
        private set
    private var listAlarmTunesSelected: ArrayList<GeneralModel>? = null
    private var listAlarmTunes: ArrayList<GeneralModel>? = null
    var spinnerReminders: BaseSearchSpinner? = null
        private set
    private var listReminders: ArrayList<GeneralModel>? = null
    private var listRemidersSelected: ArrayList<GeneralModel>? = null
    /**
     * Layout variant read in onCreate; it only chooses which layout file is inflated.
     */
    private var oldNewValue = 0
    /**
     * Starting one preview sets the other flag to false, so at most one of the two is true;
     * onResume uses them to restart the preview.
     */
    var isAlarmTonePlaying = false
    var isReminderTonePlaying = false
    /**
     * The Ringtone being previewed. Both play buttons share it, each new start replaces it, and it
     * is null until the first play.
     */
    private var ringtoneManager: Ringtone? = null
    /**
     * Fetched anew from PrefManager.getInstance() on every read rather than cached.
     */
    val prefs: PrefManager?
        get() = PrefManager.getInstance()

    /**
     * The spinner views are looked up on the main thread before the coroutine starts. The cursor
     * is read on Dispatchers.IO, and both branches switch to Dispatchers.Main before calling
     * populateSpinnerData, which touches views. onCreate carries on meanwhile, so the spinners
     * stay empty until this finishes.
     */
    private fun initSpinners() {
        val manager = RingtoneManager(this)
        spinnerSounds = findViewById<View>(R.id.spinnersounds2) as BaseSearchSpinner
        spinnerReminders = findViewById<View>(R.id.spinnersounds3) as BaseSearchSpinner
        CoroutineScope(Dispatchers.IO).launch {
            manager.setType(RingtoneManager.TYPE_ALL)
            val cursor = manager.cursor
            val ringtoneCount = cursor.count
            // && short-circuits, so moveToFirst runs only when the count is 0; with a non-zero
            // count the cursor stays before the first row.
            if(ringtoneCount == 0 && ! cursor.moveToFirst()) {
                // no device ringtones: the spinners hold the bundled tones only
                ringtonesStrings = ArrayList()
                ringtonesUris = ArrayList()
                withContext(Dispatchers.Main) {
                    populateSpinnerData()
                }
            } else {
                ringtonesStrings = ArrayList(ringtoneCount)
                ringtonesUris = ArrayList(ringtoneCount)
                try {
                    // Starting from before the first row, moveToNext lands on row 0 first, so each
                    // row is visited once; the loop ends when moveToNext returns false.
                    while(!cursor.isAfterLast && cursor.moveToNext()) {
                        // Each helper skips its own lookup when it returns null, so a title and
                        // its URI sit at the same list position only while both lookups succeed.
                        collectRingtoneTitle(cursor, manager)
                        collectRingtoneUri(cursor, manager)
                    }
                } catch(e: StaleDataException) {
                    LogUtils.log("Stale Data Exception: " + e.message)
                }
                withContext(Dispatchers.Main) {
                    populateSpinnerData()
                }
            }
        }
    }

    /**
     * Plays the bundled alarm_beeps tone while it is the stored tone. Otherwise i is the stored
     * index, which is the spinner position minus one, and is used directly into ringtonesUris.
     */
    private fun getAlarmRingtoneUri(i: Int): Uri {
        return if(prefs?.getString("unactionedRingtone", "Alarm Beeps") == "Alarm Beeps") {
            // android.resource URI of the bundled raw file; i is not used on this branch.
            Uri.parse("android.resource://" + packageName + "/" + R.raw.alarm_beeps)
        } else {
            Uri.parse(ringtonesUris[i])
        }
    }

    /**
     * Empty text gives 0; otherwise the whole text is parsed, e.g. "45" gives 45.
     */
    private fun parseEditTextInt(editText: EditText): Int {
        val hasContent = editText.text.length > 0
        return if(hasContent) editText.text.toString().toInt() else 0
    }

    /**
     * Every click first stops whatever preview is playing, so the pause branches below only have
     * to reset flags and icons.
     */
    fun onClick(view: View) {
        stopRingtone()
        when(view.id) {
            com.quadarix.app.R.id.arrow2 -> {
                // With nothing selected, a toast is shown and no preview starts.
                if((spinnerSounds?.getSelectedData()?.size ?: 0) == 0) {
                    ToastUtil.getInstance().showToast(this, "No ringtone selected")
                } else {
                    if(isAlarmTonePlaying) {
                        stopRingtone()
                        isAlarmTonePlaying = false
                        (findViewById<View>(R.id.arrow2) as ImageView).setImageResource(R.drawable.ic_icon_play)
                    } else {
                        // A stored index of 2 gives ringtonesUris[2], the device tone shown at
                        // spinner position 3. While the bundled tone is stored, the index is
                        // ignored.
                        ringtoneManager = RingtoneManager.getRingtone(
                            this,
                            getAlarmRingtoneUri(PrefManager.getInstance().getInt("unactionedRingtoneIndex", 0))
                        )
                        // Audio attributes are set before play, so the preview sounds on the alarm
                        // stream.
                        applyAudioStream()
                        isAlarmTonePlaying = true
                        // The shared Ringtone was just replaced, so clearing the other flag and
                        // resetting its icon leaves a single preview marked as playing.
                        isReminderTonePlaying = false
                        ringtoneManager?.play()
                        (findViewById<View>(R.id.arrow2) as ImageView)
                            .setImageResource(R.drawable.ic_icon_pause)
                        (findViewById<View>(R.id.arrow3) as ImageView).setImageResource(R.drawable.ic_icon_play)
                    }
                }
            }
            // Same toggle for the reminder tone, using taskReminderRingtoneIndex and
            // getReminderRingtoneUri.
            com.quadarix.app.R.id.arrow3 -> {
                if((spinnerReminders?.getSelectedData()?.size ?: 0) == 0) {
                    ToastUtil.getInstance().showToast(this, "No ringtone selected")
                } else {
                    if(isReminderTonePlaying) {
                        stopRingtone()
                        (findViewById<View>(R.id.arrow3) as ImageView).setImageResource(R.drawable.ic_icon_play)
                        isReminderTonePlaying = false
                    } else {
                        ringtoneManager = RingtoneManager.getRingtone(
                            this,
                            getReminderRingtoneUri(PrefManager.getInstance().getInt("taskReminderRingtoneIndex", 0))
                        )
                        applyAudioStream()
                        isReminderTonePlaying = true
                        isAlarmTonePlaying = false
                        ringtoneManager?.play()
                        (findViewById<View>(R.id.arrow3) as ImageView)
                            .setImageResource(R.drawable.ic_icon_pause)
                        (findViewById<View>(R.id.arrow2) as ImageView).setImageResource(R.drawable.ic_icon_play)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The stored variant picks the layout: both OLD types inflate the old layout, while any
        // other value, including the default NEW_UI_WITHOUT_OPTION, inflates the testing one.
        oldNewValue = PrefManager.getInstance().getInt(
            "OldNewConfig",
            EnumLayoutChange.NEW_UI_WITHOUT_OPTION.type
        )
        if(oldNewValue == EnumLayoutChange.OLD_UI_WITH_OPTION.type
            || oldNewValue == EnumLayoutChange.OLD_UI_WITHOUT_OPTION.type
        ) {
            setContentView(R.layout.activity_sound_settings_old)
        } else {
            setContentView(R.layout.activity_sound_settings_testing)
        }
        // Keeps the keyboard hidden when the screen opens, even though the screen has number
        // fields.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        // Returns before the tones are loaded; the spinner lists are filled later on the main
        // thread.
        initSpinners()
        (findViewById<View>(R.id.subtitle1) as TextView).text = "Sound Settings"
        (findViewById<View>(R.id.subtitle2) as TextView).text = "Alarms and Reminders"
        (findViewById<View>(R.id.checkBoxUnacknowledgedPopup) as CheckBox)
            .isChecked = prefs?.getBoolean("unacknowledgedPopup", true) ?: false
        (findViewById<View>(R.id.checkBoxUnactionedPopup) as CheckBox)
            .isChecked = prefs?.getBoolean("unactionedPopup", true) ?: false
        (findViewById<View>(R.id.checkBoxUnactionedAutoclose) as CheckBox)
            .isChecked =
            prefs?.getBoolean("unactionedAutoclose", false) ?: false
        (findViewById<View>(R.id.checkBoxOnlyPlayTasksSoundOnMain) as CheckBox).isChecked =
            prefs?.getBoolean("onlyPlayTasksSoundOnMain", true) ?: false
        (findViewById<View>(R.id.checkBoxViration) as CheckBox)
            .isChecked =
            prefs?.getBoolean("vibrationForPopups", true) ?: false
        (findViewById<View>(R.id.checkBox7a) as CheckBox)
            .isChecked = prefs?.getBoolean("alertsSound", true) ?: false
        (findViewById<View>(R.id.checkBox7b) as CheckBox)
            .isChecked = prefs?.getBoolean("tasksSound", true) ?: false
        (findViewById<View>(R.id.checkBoxNewTasksPopup) as CheckBox)
            .isChecked =
            prefs?.getBoolean("newTasksPopup", true) ?: false
        (findViewById<View>(R.id.checkBoxNewTasksAutoclose) as CheckBox)
            .isChecked =
            prefs?.getBoolean("newTasksAutoclose", false) ?: false
        // The checkboxes above are set before any listener exists, so loading them writes nothing
        // back. Each autoclose label is fully opaque when its checkbox is ticked and 0.4
        // otherwise, and its minutes field is shown only when ticked.
        findViewById<TextView>(R.id.txtAutoclose1)
            .alpha = if ((findViewById<View>(R.id.checkBoxUnactionedAutoclose) as CheckBox)
                .isChecked) 1.0f else 0.4f
        findViewById<EditText>(R.id.editText2s).setViewVisible((findViewById<View>(R.id.checkBoxUnactionedAutoclose) as CheckBox)
            .isChecked)
        findViewById<TextView>(R.id.txtAutoclose2)
            .alpha =
            if ((findViewById<View>(R.id.checkBoxNewTasksAutoclose) as CheckBox).isChecked) 1.0f else 0.4f
        findViewById<EditText>(R.id.editText2t).setViewVisible((findViewById<View>(R.id.checkBoxNewTasksAutoclose) as CheckBox)
            .isChecked)
        (findViewById<View>(R.id.editText2s) as EditText).filters = arrayOf<InputFilter>(
            InputFilterMinMax("1", "30")
        )
        (findViewById<View>(R.id.editText2t) as EditText).filters = arrayOf<InputFilter>(
            InputFilterMinMax("1", "30")
        )
        (findViewById<View>(R.id.user) as TextView).text = prefs?.getUserName()
        // Defaults used when a key has never been stored: 60 for both popup frequencies and 10 for
        // task expiry.
        val DEFAULT_POPUP_FREQUENCY = 60
        val DEFAULT_TASK_EXPIRY_TIME = 10
        (findViewById<View>(R.id.editText2) as EditText)
            .setText(prefs?.getInt(
                "unactionedPopupFrequency",
                DEFAULT_POPUP_FREQUENCY
            ).toString())
        (findViewById<View>(R.id.editText2a) as EditText)
            .setText(prefs?.getInt(
                "newTasksPopupFrequency",
                DEFAULT_POPUP_FREQUENCY
            ).toString())
        (findViewById<View>(R.id.editTextTaskExpiryTime) as EditText)
            .setText(prefs?.getInt(
                "taskExpiryTime",
                DEFAULT_TASK_EXPIRY_TIME
            ).toString())
        // Both autoclose fields default to 15 and carry a filter built from "1" and "30".
        val DEFAULT_AUTOCLOSE_ALARM_TIME = 15
        (findViewById<View>(R.id.editText2s) as EditText)
            .setText(prefs?.getInt(
                "autocloseAlarmTime",
                DEFAULT_AUTOCLOSE_ALARM_TIME
            ).toString())
        val DEFAULT_AUTOCLOSE_REMINDER_TIME = 15
        (findViewById<View>(R.id.editText2t) as EditText)
            .setText(prefs?.getInt(
                "autocloseReminderTime",
                DEFAULT_AUTOCLOSE_REMINDER_TIME
            ).toString())
        (findViewById<View>(R.id.checkBoxUnacknowledgedPopup) as CheckBox)
            .setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
                prefs?.putBoolean("unacknowledgedPopup", isChecked)
            }
        (findViewById<View>(R.id.checkBoxUnactionedPopup) as CheckBox)
            .setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
                prefs?.putBoolean("unactionedPopup", isChecked)
            }
        (findViewById<View>(R.id.checkBoxUnactionedAutoclose) as CheckBox)
            .setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
                prefs?.putBoolean("unactionedAutoclose", isChecked)
                // Same alpha and visibility rule as at start-up, applied on each toggle.
                findViewById<TextView>(R.id.txtAutoclose1)
                    .alpha =
                    if (isChecked) 1.0f else 0.4f
                findViewById<EditText>(R.id.editText2s)
                    .setViewVisible(isChecked)
            }
        (findViewById<View>(R.id.checkBoxOnlyPlayTasksSoundOnMain) as CheckBox)
            .setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
                prefs?.putBoolean("onlyPlayTasksSoundOnMain", isChecked)
            }
        (findViewById<View>(R.id.checkBoxViration) as CheckBox)
            .setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
                prefs?.putBoolean("vibrationForPopups", isChecked)
            }
        (findViewById<View>(R.id.checkBoxNewTasksPopup) as CheckBox)
            .setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
                prefs?.putBoolean("newTasksPopup", isChecked)
            }
        (findViewById<View>(R.id.checkBoxNewTasksAutoclose) as CheckBox)
            .setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
                prefs?.putBoolean("newTasksAutoclose", isChecked)
                // Same rule for the new-tasks autoclose label and field.
                findViewById<TextView>(R.id.txtAutoclose2)
                    .alpha =
                    if (isChecked) 1.0f else 0.4f
                findViewById<EditText>(R.id.editText2t)
                    .setViewVisible(isChecked)
            }
        (findViewById<View>(R.id.checkBox7a) as CheckBox)
            .setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
                prefs?.putBoolean("alertsSound", isChecked)
            }
        (findViewById<View>(R.id.checkBox7b) as CheckBox)
            .setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
                prefs?.putBoolean("tasksSound", isChecked)
            }
        (findViewById<View>(R.id.editText2) as EditText).addTextChangedListener(
            object :
                TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                // The watchers are attached after the setText calls above, so the initial fill is
                // not saved. This runs on every edit and saves the field's current number: typing
                // "45" stores 4, then 45, and clearing the field stores 0.
                override fun afterTextChanged(editable: Editable?) {
                    prefs?.putInt(
                        "unactionedPopupFrequency",
                        parseEditTextInt(findViewById<View>(R.id.editText2) as EditText)
                    )
                }
            })
        (findViewById<View>(R.id.editText2a) as EditText).addTextChangedListener(
            object :
                TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                // Saves newTasksPopupFrequency the same way on each edit.
                override fun afterTextChanged(editable: Editable?) {
                    prefs?.putInt(
                        "newTasksPopupFrequency",
                        parseEditTextInt(findViewById<View>(R.id.editText2a) as EditText)
                    )
                }
            })
        (findViewById<View>(R.id.editTextTaskExpiryTime) as EditText)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                // Saves taskExpiryTime on each edit; an empty field stores 0.
                override fun afterTextChanged(editable: Editable?) {
                    prefs?.putInt(
                        "taskExpiryTime",
                        parseEditTextInt(findViewById<View>(R.id.editTextTaskExpiryTime) as EditText)
                    )
                }
            })
        (findViewById<View>(R.id.editText2s) as EditText).addTextChangedListener(
            object :
                TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                // Saves autocloseAlarmTime on each edit; an empty field stores 0.
                override fun afterTextChanged(editable: Editable?) {
                    prefs?.putInt(
                        "autocloseAlarmTime",
                        parseEditTextInt(findViewById<View>(R.id.editText2s) as EditText)
                    )
                }
            })
        (findViewById<View>(R.id.editText2t) as EditText).addTextChangedListener(
            object :
                TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                // Saves autocloseReminderTime the same way.
                override fun afterTextChanged(editable: Editable?) {
                    prefs?.putInt(
                        "autocloseReminderTime",
                        parseEditTextInt(findViewById<View>(R.id.editText2t) as EditText)
                    )
                }
            })
        // These listeners go on the spinners found in initSpinners, so the references are already
        // set here even though the data arrives later.
        setSoundSpinnerListener()
        setReminderSpinnerListener()
    }

    /**
     * Stops the sound but leaves the playing flags and the pause icon unchanged, so onResume can
     * restart the same preview.
     */
    override fun onPause() {
        stopRingtone()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Resumes the preview that was stopped when the screen went to the background.
        if(isAlarmTonePlaying || isReminderTonePlaying) {
            // Plays the same Ringtone object again.
            ringtoneManager?.play()
        }
    }

    /**
     * Stops the preview before leaving; onPause calls stopRingtone again, which does nothing when
     * no tone is playing.
     */
    override fun onBackPressed() {
        stopRingtone()
        super.onBackPressed()
    }

    /**
     * API 21 and up use AudioAttributes with alarm usage, while older versions set the alarm
     * stream type instead; either way the preview follows the alarm volume.
     */
    private fun applyAudioStream() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ringtoneManager?.audioAttributes =
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
        } else {
            ringtoneManager?.streamType = AudioManager.STREAM_ALARM
        }
    }

    /**
     * On each reminder selection, stops a playing reminder preview, then stores the chosen tone
     * and its index. An empty selection resets both to the bundled tone and index 0.
     */
    private fun setReminderSpinnerListener() {
        spinnerReminders?.setOnValueChangedListener(object :
            BaseSearchSpinner.OnValueChangedListener {
            override fun onValueChanged() {
                if(isReminderTonePlaying) {
                    stopRingtone()
                    (findViewById<View>(R.id.arrow3) as ImageView)
                        .setImageResource(R.drawable.ic_icon_play)
                    isReminderTonePlaying = false
                }
                if((spinnerReminders?.getSelectedData()?.size ?: 0) == 0) {
                    prefs?.putString("taskReminderRingtone", "Alarm Clock Classic")
                    prefs?.putInt("taskReminderRingtoneIndex", 0)
                }
                if((spinnerReminders?.getSelectedData()?.size ?: 0) > 0) {
                    // Looks up the selected title in unitReminderTones; with duplicate titles the
                    // first match wins, and its position is the one used.
                    val selectedPos = unitReminderTones.stream()
                        .filter { s: String -> s == spinnerReminders?.getSelectedData()?.get(0)?.name }
                        .findFirst().orElse(null)
                    var currentIndex = unitReminderTones.indexOf(selectedPos)
                    // The bundled tone is stored by name. A device tone is stored as its URI,
                    // found one position lower, e.g. spinner position 3 gives ringtonesUris[2].
                    if (spinnerReminders?.getSelectedData()!![0].name.equals("Alarm Clock Classic")) {
                        prefs?.putString("taskReminderRingtone", "Alarm Clock Classic")
                    } else {
                        prefs?.putString("taskReminderRingtone", ringtonesUris[currentIndex - 1])
                    }
                    // Spinner position 0 is the bundled tone, so the stored index is shifted by one
                    if (currentIndex == 0) {
                        prefs?.putInt("taskReminderRingtoneIndex", currentIndex)
                    } else {
                        // e.g. position 3 stores 2, which getReminderRingtoneUri uses directly as
                        // an index.
                        --currentIndex
                        prefs?.putInt("taskReminderRingtoneIndex", currentIndex)
                    }
                }
            }
        })
    }

    /**
     * Preselects the stored reminder tone; it is called once populateSpinnerData has given the
     * spinner its items.
     */
    private fun selectDefaultReminder() {
        // Index 0 is also the first device tone, so the stored tone tells the bundled one apart.
        if(prefs?.getString("taskReminderRingtone", "Alarm Clock Classic") == "Alarm Clock Classic") {
            listRemidersSelected = ArrayList()
            // Ids are the titles, as populateSpinnerData builds them, so this item matches
            // position 0 by both id and name.
            val item = GeneralModel("${listReminders?.get(0)?.id ?: ""}", listReminders?.get(0)?.name)
            listRemidersSelected!!.add(item)
        } else {
            // Finds spinner position stored index + 1, e.g. a stored 2 selects position 3. If no
            // position matches, the previous selection list is passed on unchanged, which is null
            // the first time.
            for(i in unitReminderTones.indices) {
                if(i == PrefManager.getInstance().getInt("taskReminderRingtoneIndex", 0) + 1) {
                    listRemidersSelected = ArrayList()
                    val item = GeneralModel("${listReminders?.get(i)?.id ?: ""}", listReminders?.get(i)?.name)
                    listRemidersSelected!!.add(item)
                    break
                }
            }
        }
        spinnerReminders?.setSelectedData(listRemidersSelected)
    }

    /**
     * Adds the title of the cursor's current row, read with the application context; nothing is
     * added when no Ringtone is returned.
     */
    private fun collectRingtoneTitle(cursor: Cursor, manager: RingtoneManager) {
        if(manager.getRingtone(cursor.position) != null) {
            ringtonesStrings.add(
                manager.getRingtone(cursor.position).getTitle(applicationContext)
            )
        }
    }

    /**
     * Adds the current row's URI as a string, skipped when the lookup returns null.
     */
    private fun collectRingtoneUri(cursor: Cursor, manager: RingtoneManager) {
        if(manager.getRingtoneUri(cursor.position) != null) {
            ringtonesUris.add(
                manager.getRingtoneUri(cursor.position).toString()
            )
        }
    }

    /**
     * Alarm counterpart of setReminderSpinnerListener. It stores unactionedRingtone and
     * unactionedRingtoneIndex, with "Alarm Beeps" as the bundled tone at position 0.
     */
    private fun setSoundSpinnerListener() {
        spinnerSounds?.setOnValueChangedListener(object :
            BaseSearchSpinner.OnValueChangedListener {
            override fun onValueChanged() {
                if(isAlarmTonePlaying) {
                    stopRingtone()
                    isAlarmTonePlaying = false
                    (findViewById<View>(R.id.arrow2) as ImageView).setImageResource(R.drawable.ic_icon_play)
                }
                if((spinnerSounds?.getSelectedData()?.size ?: 0) == 0) {
                    prefs?.putString("unactionedRingtone", "Alarm Beeps")
                    prefs?.putInt("unactionedRingtoneIndex", 0)
                }
                if((spinnerSounds?.getSelectedData()?.size ?: 0) > 0) {
                    val selectedPos = taskReminderTones.stream()
                        .filter { s: String -> s == spinnerSounds?.getSelectedData()?.get(0)?.name }
                        .findFirst().orElse(null)
                    var currentIndex = taskReminderTones.indexOf(selectedPos)
                    // "Alarm Beeps" is stored by name; spinner position 2 stores ringtonesUris[1].
                    if (spinnerSounds?.getSelectedData()!![0].name.equals("Alarm Beeps")) {
                        prefs?.putString("unactionedRingtone", "Alarm Beeps")
                    } else {
                        prefs?.putString("unactionedRingtone", ringtonesUris[currentIndex - 1])
                    }
                    // The stored index is the position minus one, except that position 0 stays 0.
                    if (currentIndex == 0) {
                        prefs?.putInt("unactionedRingtoneIndex", currentIndex)
                    } else {
                        --currentIndex
                        prefs?.putInt("unactionedRingtoneIndex", currentIndex)
                    }
                }
            }
        })
    }


    /**
     * Makes the spinner clickable, then preselects the stored alarm tone by the same rules as
     * selectDefaultReminder.
     */
    private fun selectDefaultAlarmTone() {
        spinnerSounds?.setClickable(true)
        if(prefs?.getString("unactionedRingtone", "Alarm Beeps") == "Alarm Beeps") {
            listAlarmTunesSelected = ArrayList()
            val item = GeneralModel("${listAlarmTunes?.get(0)?.id ?: ""}", listAlarmTunes?.get(0)?.name)
            listAlarmTunesSelected!!.add(item)
        } else {
            for(i in taskReminderTones.indices) {
                // A stored index of 0 with a device tone stored selects spinner position 1.
                if(i == PrefManager.getInstance().getInt("unactionedRingtoneIndex", 0) + 1) {
                    listAlarmTunesSelected = ArrayList()
                    val item = GeneralModel("${listAlarmTunes?.get(i)?.id ?: ""}", listAlarmTunes?.get(i)?.name)
                    listAlarmTunesSelected!!.add(item)
                    break
                }
            }
        }
        spinnerSounds?.setSelectedData(listAlarmTunesSelected)
    }

    /**
     * Stops the Ringtone only if it is playing; flags and icons are left to the callers.
     */
    private fun stopRingtone() {
        if(ringtoneManager != null && ringtoneManager!!.isPlaying) {
            ringtoneManager!!.stop()
        }
    }

    /**
     * Must run on the main thread, as both callers in initSpinners ensure. It hides the loading
     * labels, shows the spinners and builds each spinner's items from the loaded titles.
     */
    private fun populateSpinnerData() {
        findViewById<TextView>(R.id.txtspinnerloading2).visibility = View.GONE
        findViewById<TextView>(R.id.txtspinnerloading3).visibility = View.GONE
        spinnerSounds?.setVisibility(View.VISIBLE)
        spinnerReminders?.setVisibility(View.VISIBLE)
        // A copy, so inserting the bundled tone at 0 leaves ringtonesStrings aligned with
        // ringtonesUris, while every device tone moves up one position in the spinner.
        taskReminderTones = ArrayList(ringtonesStrings)
        taskReminderTones.add(0, "Alarm Beeps")
        listAlarmTunes = ArrayList()
        for(i in taskReminderTones.indices) {
            // Each item's id and name are both the title.
            listAlarmTunes?.add(GeneralModel("${taskReminderTones[i]}", taskReminderTones[i]))
        }
        spinnerSounds?.setSpinnerBackground(R.drawable.spinner_bg_transparent)
        spinnerSounds?.setSearchable(true)
        spinnerSounds?.setEnableSearchHeader(true)
        spinnerSounds?.setSearchHeaderText(resources.getString(R.string.select_sound))
        spinnerSounds?.setData(listAlarmTunes)
        // Called after setData so the preselected item is one of the spinner's items.
        selectDefaultAlarmTone()


        // Same copy-and-prepend for the reminder spinner, with "Alarm Clock Classic" at position
        // 0.
        unitReminderTones = ArrayList(ringtonesStrings)
        unitReminderTones.add(0, "Alarm Clock Classic")

        listReminders = ArrayList()
        for(i in unitReminderTones.indices) {
            listReminders?.add(
                GeneralModel(
                    "${unitReminderTones[i]}",
                    unitReminderTones[i]
                )
            )
        }
        spinnerReminders?.setSpinnerBackground(R.drawable.spinner_bg_transparent)
        spinnerReminders?.setSearchable(true)
        spinnerReminders?.setEnableSearchHeader(true)
        spinnerReminders?.setSearchHeaderText(resources.getString(R.string.select_sound))
        spinnerReminders?.setData(listReminders)
        // Preselects the stored reminder tone once its items are set.
        selectDefaultReminder()
    }

    /**
     * Uri of the selected reminder tone; the bundled tone while it is the stored tone.
     */
    private fun getReminderRingtoneUri(index: Int): Uri {
        // Otherwise index is the stored index, used directly into ringtonesUris; index 1, for
        // example, plays the tone at spinner position 2.
        return if(prefs?.getString("taskReminderRingtone", "Alarm Clock Classic") == "Alarm Clock Classic") {
            Uri.parse("android.resource://" + packageName + "/" + R.raw.alarm_clock_classic)
        } else {
            Uri.parse(ringtonesUris[index])
        }
    }
}
