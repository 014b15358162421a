/*
 * Gathers unrelated helpers behind one shared instance: choosing the next screen after a product
 * choice, mapping allergen names to colored or black drawables, appending entries to a JSON log
 * kept in default SharedPreferences, and dumping a stored error string to a file on external
 * storage. Navigation is static, while the other helpers are reached through getInstance or
 * getShared. Nothing is cached between calls: each log update rereads and rewrites the whole
 * stored list.
 */
package com.quadarix.app.mono.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Environment
import android.preference.PreferenceManager
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.quadarix.app.mono.R
import com.quadarix.app.mono.allergens.AllergenCardItem
import com.quadarix.app.mono.cooking_and_chilling.NoContactProbe
import com.quadarix.app.mono.cooking_and_chilling.ProductObject
import com.quadarix.app.mono.cooking_and_chilling.ProductTab
import com.quadarix.app.mono.cooking_and_chilling.TemperatureActivity
import com.quadarix.app.mono.main.utility.PrefManager
import com.quadarix.app.mono.management.transmitted_data_log.TransmittedData
import org.apache.commons.lang3.StringEscapeUtils
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.util.Date

class FileUtil {

    companion object {
        /**
         * Alias of getInstance; both return the one instance held by the companion.
         */
        @JvmStatic
        fun getShared(): FileUtil {
            return getInstance()
        }

        private val instance = FileUtil()

        @JvmStatic
        fun getInstance(): FileUtil {
            return instance
        }

        @JvmStatic
        fun openNextScreen(selectedProduct: ProductObject?, context: Activity) {
            // A null product leads to ProductTab; otherwise the stored TypeProbe string decides
            // case-sensitively: any 'N' in it opens NoContactProbe, and a missing pref, read as an
            // empty string, opens TemperatureActivity.
            if (selectedProduct != null) {
                val type = PrefManager.getInstance().getStringWithDefault("TypeProbe", "")
                if (type.contains("N")) {
                    val intent = Intent(context, NoContactProbe::class.java)
                    context.startActivity(intent)
                } else {
                    val intent = Intent(context, TemperatureActivity::class.java)
                    context.startActivity(intent)
                }
            } else {
                val intent = Intent(context, ProductTab::class.java)
                context.startActivity(intent)
            }
        }
    }

    fun setAllergenIcon(card: AllergenCardItem) {
        // Trimming drops leading and trailing spaces and control characters; names then match
        // exactly and case-sensitively, so 'gluten' or an unknown name leaves thumbnail unchanged.
        when (card.name.trim { it <= ' ' }) {
            "Gluten" -> {
                card.thumbnail = R.drawable.gluten
            }
            "Crustacea" -> {
                card.thumbnail = R.drawable.crustaceans
            }
            "Eggs" -> {
                card.thumbnail = R.drawable.eggs
            }
            "Fish" -> {
                card.thumbnail = R.drawable.fish
            }
            "Milk" -> {
                card.thumbnail = R.drawable.milk
            }
            "Shellfish" -> {
                card.thumbnail = R.drawable.fish
            }
            "Molluscs" -> {
                card.thumbnail = R.drawable.molluscs
            }
            "Nuts" -> {
                card.thumbnail = R.drawable.nuts
            }
            "Celery" -> {
                card.thumbnail = R.drawable.celery
            }
            "Mustard" -> {
                card.thumbnail = R.drawable.mustard
            }
            "Sesame" -> {
                card.thumbnail = R.drawable.seaseme
            }
            "Lupin" -> {
                card.thumbnail = R.drawable.lupin
            }
            "Peanuts" -> {
                card.thumbnail = R.drawable.peanuts
            }
            "Soybeans" -> {
                card.thumbnail = R.drawable.peanuts
            }
            "Soy" -> {
                card.thumbnail = R.drawable.soya
            }
            "Sulphur" -> {
                card.thumbnail = R.drawable.sulphurdioxide
            }
            "Chef" -> {
                card.thumbnail = R.drawable.askchef
            }
        }
    }

    /**
     * Same name set as setAllergenIcon, choosing the black drawables; unmatched names likewise
     * keep their current thumbnail.
     */
    fun setAllergenBlackIcon(card: AllergenCardItem) {
        when (card.name.trim { it <= ' ' }) {
            "Gluten" -> {
                card.thumbnail = R.drawable.glutenblk
            }
            "Crustacea" -> {
                card.thumbnail = R.drawable.crustaceansblk
            }
            "Eggs" -> {
                card.thumbnail = R.drawable.eggsblk
            }
            "Fish" -> {
                card.thumbnail = R.drawable.fishblk
            }
            "Milk" -> {
                card.thumbnail = R.drawable.milkblk
            }
            "Shellfish" -> {
                card.thumbnail = R.drawable.shellfishblk
            }
            "Molluscs" -> {
                card.thumbnail = R.drawable.molluscsblk
            }
            "Nuts" -> {
                card.thumbnail = R.drawable.nutsblk
            }
            "Celery" -> {
                card.thumbnail = R.drawable.celeryblk
            }
            "Mustard" -> {
                card.thumbnail = R.drawable.mustardblk
            }
            "Sesame" -> {
                card.thumbnail = R.drawable.seasemeblk
            }
            "Lupin" -> {
                card.thumbnail = R.drawable.lupinblk
            }
            "Peanuts" -> {
                card.thumbnail = R.drawable.peanutsblk
            }
            "Soybeans" -> {
                card.thumbnail = R.drawable.peanutsblk
            }
            "Soy" -> {
                card.thumbnail = R.drawable.soyablk
            }
            "Sulphur" -> {
                card.thumbnail = R.drawable.sulphurdioxideblk
            }
            "Chef" -> {
                card.thumbnail = R.drawable.askchefbl
            }
        }
    }


    fun updateTeansmittedList(context: Context?, action: String?, value: String?) {
        val preferenceManager: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val json: String? = preferenceManager.getString("TransmittedData", "")
        val typeCategory: Type = object : TypeToken<List<TransmittedData>>() {}.type
        val dataList: MutableList<TransmittedData> = ArrayList()
        // A missing or empty pref makes Gson return null, so the list starts from the fresh empty
        // ArrayList.
        val cuurentDataList : MutableList<TransmittedData> = Gson().fromJson<MutableList<TransmittedData>>(json, typeCategory) ?: dataList
        // LocalDateTime.toString gives an ISO-8601 local timestamp with no zone.
        val date = LocalDateTime.now().toString()
        // A null action or value throws here before anything is saved; each new entry's last field
        // starts as "no".
        cuurentDataList.add(TransmittedData(action!!, date, value!!, "no"))
        val json_to_save = Gson().toJson(cuurentDataList)
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so an
        // immediate reread sees the new entry.
        preferenceManager.edit().putString("TransmittedData", json_to_save).apply()
    }

    /**
     * Writes the pref named by prefName, passed through StringEscapeUtils.unescapeJava, to a timestamped file under
     * UniversalVersion/ver-476 on external storage, then shows a toast.
     */
    fun exportDbErrors(fileName: String, prefName: String, context: Context?) {
        val sdcard = Environment.getExternalStorageDirectory()
        val path = sdcard.absolutePath + "/UniversalVersion/"
        val dir = File(path)
        // mkdir creates one level only, so the parent folder must exist before ver-476 is made;
        // for an existing folder it just returns false.
        dir.mkdir()

        val versionPath = sdcard.absolutePath + "/UniversalVersion/ver-476/"
        val versionDir = File(versionPath)
        // The mkdir result goes to LogUtils, whose methods do nothing, so a failed create only
        // shows when opening the file throws.
        LogUtils.log("iq: ${versionDir.mkdir()}")

        // Example: fileName "sync" gives db-sync-errors-<dd-MM-yyyy-HH-mm-ss>.txt; names have
        // one-second resolution and FileOutputStream truncates, so two exports within the same
        // second keep only the later one.
        val filename= "db-$fileName-errors-${SimpleDateFormat("dd-MM-yyyy-HH-mm-ss").format(
            Date()
        )}.txt"
        val file = File(versionDir, filename)
        // If the folder is missing this throws FileNotFoundException, which propagates and skips
        // the toast.
        val fileOutputStream = FileOutputStream(file)
        val outputStreamWriter = OutputStreamWriter(fileOutputStream, "UTF-8")
        // use closes the writer chain, flushing the buffer and closing the file stream even if an
        // append throws.
        BufferedWriter(outputStreamWriter).use { bw ->
            bw.append("------------------------ START ------------------------\n")
            bw.append("---------------------- VER: 476 ----------------------\n")
            // unescapeJava turns stored escape sequences, such as a backslash followed by n, into
            // real characters; a missing pref leaves only the two header lines.
            bw.append(
                StringEscapeUtils.unescapeJava(
                    PrefManager.getInstance().getStringWithDefault(prefName, "")
                )
            )
        }
        // With a null context getString is skipped and the text is null.
        val stringResource = context?.getString(R.string.DBSummaryActivity_db_errors_written_to_file)
        Toast.makeText(context, stringResource, Toast.LENGTH_SHORT).show()
    }
}
