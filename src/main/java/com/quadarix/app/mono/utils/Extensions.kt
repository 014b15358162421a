/*
 * Top-level helpers shared across the app. A log writer appends to an existing file under external
 * storage, and a storage-root lookup depends on API level. String trimmers return "0" instead of
 * an empty result, and a preference reset selects the original verify layout. Small spannable
 * builders chain into bold-label text.
 */
package com.quadarix.app.mono.utils

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Environment
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.quadarix.app.mono.main.ui.MonikaApplication
import com.quadarix.app.mono.main.utility.PrefManager
import java.io.File
import java.io.FileWriter
import java.io.IOException

/**
 * Appends one CRLF-terminated line, but only to a taskservice.txt that already exists and is
 * writable. The directory is created when missing, but the file never is, and IO failures are
 * logged, not thrown.
 */
fun writeToTaskServiceLog(sBody: String) {
    try {
        // the folder the logging settings show and AdapterClick.writeTaskLog writes
        val path = Environment.getExternalStorageDirectory().absolutePath + "/UniversalVersion/"
        val dir = File(path, "ver-476/")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val file = File(dir, "taskservice.txt")
        if (!file.exists() || !file.canWrite()) return
        val writer = FileWriter(file, true)
        writer.append("$sBody\r\n")
        writer.flush()
        writer.close()
    } catch (e: IOException) {
        e.message?.let { LogUtils.logException("Exception is ", it) }
    }
}

fun getExternalStoragePath(context: Context): String? {
    // On API 28 and above this returns the app's own external files directory, or null when it is
    // unavailable; below that, it returns the shared external storage root.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        context.getExternalFilesDir(null)?.absolutePath
    } else {
        Environment.getExternalStorageDirectory().absolutePath
    }
}

/**
 * Removes the last three characters, so "12345" gives "12". Three or fewer characters give "0"
 * rather than an empty string.
 */
fun String.dropLastThreeChars(): String {
    return if (this.length > 3) this.substring(0, this.length - 3) else "0"
}

fun String.truncateDateString(): String {
    // Keeps the first 16 characters, or all of a shorter string. One character or fewer gives "0".
    return if (this.length > 1) this.take(16) else "0"
}

/**
 * Removes the last character, so "ab" gives "a". A single character or an empty string gives "0".
 */
fun String.dropLastChar(): String {
    return if (this.length > 1) this.substring(0, this.length - 1) else "0"
}

fun String.appendCelsius(): String {
    return "$this °C"
}

fun Context.getResourceString(resource: Int):String{
    return this.resources.getString(resource)
}

fun Context.showToast(message: CharSequence) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}

fun View.setViewVisible(visible: Boolean) {
    if (visible) this.visibility = View.VISIBLE else this.visibility = View.INVISIBLE
}

/**
 * Writes -2, which VerifyFragment treats as the original fragment_verify layout, and switches the
 * three setting flags off.
 */
fun resetOldNewConfig() {
    try {
        PrefManager.getInstance().putInt("OldNewConfig", -2)
        PrefManager.getInstance().putBoolean("SwitchSiteSetting", false)
        PrefManager.getInstance().putBoolean("SwitchValueSetting", false)
        PrefManager.getInstance().putBoolean("SwitchBatchSetting", false)

    } catch (e: IOException) {
        e.message?.let { LogUtils.logException("Exception is ", it) }
    }
}

// Spans for "Label: value" rows: the text as it is, bold on request, pieces joined in order.
fun CharSequence.toSpannable(): SpannableStringBuilder = SpannableStringBuilder(this)

/**
 * The span covers only the text present now and is exclusive at both ends, so text added later is
 * not bold. For example, styledLabel("Area: ").styleSeparator().combineStyles("B2") bolds only
 * "Area: ".
 */
fun SpannableStringBuilder.toBold(): SpannableStringBuilder = apply {
    setSpan(StyleSpan(Typeface.BOLD), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}

/**
 * A null piece appends nothing.
 */
fun SpannableStringBuilder.concatSpannable(text: CharSequence?): SpannableStringBuilder = append(text ?: "")

fun TextView.setSpannedText(text: CharSequence) = setText(text, TextView.BufferType.SPANNABLE)

/**
 * Alternative names that delegate directly to the helpers above.
 */
fun CharSequence.styleLabel() = toSpannable()
fun SpannableStringBuilder.styleSeparator() = toBold()
fun SpannableStringBuilder.combineStyles(text: CharSequence?) = concatSpannable(text)
fun TextView.applyToView(text: CharSequence) = setSpannedText(text)
fun styledLabel(text: CharSequence) = text.toSpannable()
fun concatStyled(label: SpannableStringBuilder, text: CharSequence?) = label.concatSpannable(text)
/**
 * A null view is skipped.
 */
fun setStyledText(view: TextView?, text: CharSequence) { view?.setSpannedText(text) }
