/*
 * Runs one re-login attempt for ReLoginActivity without blocking the UI thread. It locks the form,
 * then on the IO dispatcher checks the typed user name against the activity's saved users. A saved
 * user is checked offline against an encrypted password in PrefManager. An unknown user needs the
 * network: opening a database connection with the typed credentials is the check, and the user's
 * sites and profile are then queried. All state lives in activity fields and PrefManager keys such
 * as userCode, initialUserCode and IndexSite, and later steps read back what earlier ones wrote.
 * Each failure before the user is saved unlocks the form and returns.
 */
package com.quadarix.app.mono.main.login

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.quadarix.app.mono.R
import com.quadarix.app.mono.db.DbConnectionFactory
import com.quadarix.app.mono.db.ResultSetWrapper
import com.quadarix.app.mono.main.BaseTaskService
import com.quadarix.app.mono.main.MainActivity
import com.quadarix.app.mono.main.models.SavedUserList
import com.quadarix.app.mono.main.models.SiteObject
import com.quadarix.app.mono.main.utility.PrefManager
import com.quadarix.app.mono.utils.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps no state of its own; everything it reads and writes is on the given activity or in
 * PrefManager.
 */
internal class LoginRunnable(val activity: ReLoginActivity) : Runnable {

    /**
     * The two view updates below touch views directly, which Android allows only on the UI thread;
     * the rest is launched and run returns at once.
     */
    override fun run() {

        activity.findViewById<Button>(R.id.submit).isEnabled = false
        activity.findViewById<FrameLayout>(R.id.progress_overlay).visibility = View.VISIBLE

        // withContext moves the body to IO, so the blocking JDBC calls and preference reads stay
        // off the main thread. After the block nothing else runs in the coroutine, so each
        // return@withContext ends the whole attempt.
        MainScope().launch {
            withContext(Dispatchers.IO) {
                activity.hideKeyboard()

                // The flag reset is posted, not run inline, so it is not ordered with the steps
                // that follow it.
                activity.runOnUiThread(Runnable {
                    MainActivity.isSubscriptionNull = true
                    MainActivity.isSubscriptionError = false
                    MainActivity.isSubscriptionEmptyResult = false
                })

                // Filled only when empty, so a list loaded by an earlier attempt is reused.
                if (activity.listUser.isEmpty()) {
                    activity.listUser = BaseTaskService.usersListNoSiteRS.list()
                }

                // Trimmed, so stray spaces in the field do not change the lookup or the preference
                // keys built from the name.
                var userName = activity.findViewById<EditText>(R.id.user_reloging).text.toString().trim()

                val userObject: SavedUserList? = activity.findSavedUser(userName)
                // This flag picks the branch below: a saved user gets an offline password check,
                // any other user a database login.
                activity.isUserPreviouslySaved = (userObject != null)

                if (userObject != null) {
                    // Each field is copied only when non-null, so a missing value keeps whatever
                    // the activity and prefs held before.
                    userObject.userId?.let {
                        activity.userId = it
                        PrefManager.getInstance().putInt("userId", it)
                    }

                    // The saved full name replaces any name left from a previous login.
                    userObject.fullName?.let { activity.fullName = it }

                    userObject.databaseUserName?.let { activity.databaseUserName = it }

                    userObject.indexUser?.let { PrefManager.getInstance().putInt("IndexUser", it) }

                    userObject.isAdmin?.let { activity.isAdmin = it }
                    userObject.isAdmin?.let { PrefManager.getInstance().putBoolean("UserAdmin", it) }

                    // siteList is taken without a null check; the same list is kept on the
                    // activity and written to prefs as JSON under ListaSiti.
                    userObject.siteList.let {
                        activity.listSite = it
                        PrefManager.getInstance().putString("ListaSiti", Gson().toJson(it))
                    }

                    userObject.password?.let {
                        // Under the typed user's own key (completeLogin stores it there too), not the
                        // previous user's; the check below reads the same key.
                        PrefManager.getInstance().setEncryptedString("password-${activity.tenant}.$userName", it)
                    }

                }

                if (!activity.isUserPreviouslySaved) {

                    // With no saved user there is no offline path, so without a network the
                    // attempt stops here.
                    if (!activity.isInternetAvailable()) {
                        activity.callShowToast("Internet connection required")
                        activity.runOnUiThread(Runnable {
                            activity.findViewById<Button>(R.id.submit).isEnabled = true
                            activity.findViewById<FrameLayout>(R.id.progress_overlay).visibility = View.GONE
                            if (!activity.isInternetAvailable())
                                activity.findViewById<View>(R.id.connectivityBar).visibility = View.VISIBLE
                        })
                        return@withContext
                    }

                    try {
                        // A failed connection or an empty site list ends the login; other early exits leave only this block and the login then goes on with saving the user.
                        run {
                            // The login name is the tenant, a dot and the trimmed typed name, e.g.
                            // tenant acme and user bob give acme.bob. The password field is passed
                            // as typed, without trim.
                            activity.connection = DbConnectionFactory.openConnectionForCredentialsAndTenant("${activity.tenant}." + activity.findViewById<EditText>(R.id.user_reloging).text.toString().trim(), activity.findViewById<EditText>(R.id.password).text.toString(), activity.tenant)

                            // A null connection counts as a wrong password while the network is
                            // up, and as a connectivity problem otherwise.
                            if (activity.connection == null) {
                                if (activity.isInternetAvailable()) {
                                    activity.callShowToast("Incorrect Password, please try again")
                                } else {
                                    activity.callShowToast("Connectivity Issues")
                                }

                                activity.runOnUiThread {
                                    activity.findViewById<Button>(R.id.submit).isEnabled = true
                                    activity.findViewById<FrameLayout>(R.id.progress_overlay).visibility = View.GONE
                                    if (!activity.isInternetAvailable())
                                        activity.findViewById<View>(R.id.connectivityBar).visibility = View.VISIBLE
                                }
                                return@withContext
                            }

                            // Starts a fresh list, replacing any sites set earlier on the
                            // activity.
                            activity.listSite = ArrayList<SiteObject>()

                            // This query matches user_name_ex against the bare typed name, while
                            // the site query below uses the tenant-qualified name.
                            val query = "SELECT full_name, user_id, user_name, is_admin, pin from user_v where user_name_ex=?;"

                            // i counts rows, so IndexSite gets the position of the matching site
                            // in listSite: a match on the third row stores 2.
                            var i = 0

                            // Returns only sites where this user has permission code V, joined to
                            // site_v for name, time zone and logo.
                            var querySite = "SELECT u.site_code, u.name, u.time_zone_name, u.logo FROM site_v u, site_permission_v v where v.user_name=? AND v.permission_code='V' AND u.site_code=v.site_code;"
                            val statement = activity.connection!!.prepareStatement(querySite)
                            statement.setString(1, "${activity.tenant}." + activity.findViewById<EditText>(R.id.user_reloging).text.toString().trim())
                            val rs = statement.executeQuery()
                            val rsw = ResultSetWrapper(rs)

                            while (rsw.next()) {
                                // Column 1 is site_code. A match with the stored userCode marks
                                // the user as staying on the current site; if several rows
                                // matched, the last index would be stored.
                                if (rsw.readString(1).equals(PrefManager.getInstance().getString("userCode", ""))) {
                                    activity.sameSite = true
                                    PrefManager.getInstance().putInt("IndexSite", i)
                                }
                                // Arguments follow the select order: site_code, name,
                                // time_zone_name, logo.
                                activity.listSite.add(SiteObject(rsw.readString(1), rsw.readString(2), rsw.readString(3), rsw.readString(4)))
                                i++
                            }

                            val userStatement = activity.connection!!.prepareStatement(query)
                            userStatement.setString(1, activity.findViewById<EditText>(R.id.user_reloging).text.toString().trim())
                            val statement1Rs = userStatement.executeQuery()
                            val statement1RsRsw = ResultSetWrapper(statement1Rs)
                            // Only the first row is read, and columns are taken by position: 1
                            // full_name, 2 user_id, 3 user_name, 4 is_admin, 5 pin. With no row,
                            // the activity keeps its earlier user values.
                            if (statement1RsRsw.next()) {
                                activity.userId = statement1RsRsw.readInt(2)
                                activity.fullName = statement1RsRsw.readString(1)
                                activity.databaseUserName = statement1RsRsw.readString(3)
                                activity.userPin = statement1RsRsw.readInt(5)
                                activity.isAdmin = statement1RsRsw.readBoolean(4)
                            }

                            if (activity.listSite.isEmpty()) {

                                // A dialog needs the activity and the UI thread; this block runs on IO.
                                activity.runOnUiThread {
                                val builder = AlertDialog.Builder(activity)
                                builder.setMessage("There is no site associated to this user.")
                                builder.setCancelable(false)
                                // The listener is empty, and the dialog is not cancelable, so only
                                // the OK button closes it.
                                builder.setPositiveButton("OK",
                                    DialogInterface.OnClickListener { dialog, which ->  })
                                val alertDialog = builder.create()
                                alertDialog.setTitle("Login Failed")
                                alertDialog.show()
                                activity.findViewById<Button>(R.id.submit).isEnabled = true
                                activity.findViewById<FrameLayout>(R.id.progress_overlay).visibility = View.GONE
                                }

                                // Returns while the dialog is still being posted; finally still
                                // closes the connection.
                                return@withContext
                            }

                            // Sites are written before the network check, so they stay in prefs
                            // even when the steps below are skipped.
                            PrefManager.getInstance().putString("ListaSiti", Gson().toJson(activity.listSite))
                            if (!activity.isInternetAvailable()) {
                                return@run
                            }

                            // Checks the fetched sites against the code stored under
                            // initialUserCode; the same selection runs again after the user is
                            // saved.
                            if (!activity.hasDefaultSite(activity.listSite, PrefManager.getInstance().getString("initialUserCode", ""))) {
                                activity.defaultSite = true
                                activity.callShowToast("You don't have access to the default site.")
                                return@run
                            }
                            else if (""+activity.findViewById<EditText>(R.id.user_reloging).text.toString().trim() != PrefManager.getInstance().getString("SingleUserName", "null")) {
                                // Reached when the typed name differs from SingleUserName, which
                                // with the "null" default means any name when the key is unset.
                                // userCode then switches to initialUserCode, and sameSite is
                                // cleared only if that changes the stored code.
                                if (!PrefManager.getInstance().getString("initialUserCode", "").equals(PrefManager.getInstance().getString("userCode", ""))) {
                                    activity.sameSite = false
                                }
                                activity.siteCode = PrefManager.getInstance().getString("initialUserCode", "")
                                PrefManager.getInstance().putString("userCode", activity.siteCode)
                            }
                            else {
                                // The user stored as SingleUserName keeps the current site.
                                activity.sameSite = true
                            }
                            // Overwrites the index stored during the row loop with the position of
                            // initialUserCode in listSite.
                            PrefManager.getInstance().putInt("IndexSite", activity.findSiteIndex(activity.listSite, PrefManager.getInstance().getString("initialUserCode", "")))
                        }

                    } catch (e: Exception) {

                        DbConnectionFactory.closeConnection(activity.connection)

                        // Unlocks the form on the UI thread, since a database error can come from
                        // any step in the block.
                        activity.runOnUiThread {
                            activity.findViewById<Button>(R.id.submit).isEnabled = true
                            activity.findViewById<FrameLayout>(R.id.progress_overlay).visibility = View.GONE
                            if (!activity.isInternetAvailable())
                                activity.findViewById<View>(R.id.connectivityBar).visibility = View.VISIBLE
                        }

                        val exceptionMessage: String? = e.message
                        exceptionMessage?.let {
                           LogUtils.error("Exception is ", it)
                        }

                        val exception = e.localizedMessage
                        exception?.let {
                            if (it.contains("${activity.tenant}." + activity.findViewById<EditText>(R.id.user_reloging).text.toString().trim()) == true) {
                                activity.callShowToast("Please check user name/password")
                                return@withContext
                            }
                        }

                        // Any exception ends the attempt, so no user is saved after a database
                        // error.
                        activity.callShowToast("Please check user name/password")
                        return@withContext
                    } finally {

                        // Runs on every exit from try, including return@withContext and
                        // return@run, so the connection is closed before saving or returning.
                        DbConnectionFactory.closeConnection(activity.connection)
                    }
                } else {

                    // Compares the trimmed field with the password stored under the same
                    // tenant-qualified key; a missing key yields "not found" instead.
                    val password = activity.findViewById<EditText>(R.id.password).text.toString().trim()

                    if (!password.equals(PrefManager.getInstance().getEncryptedStringWithDefault("password-${activity.tenant}.$userName", "not found"))) {
                        activity.callShowToast("Password is not correct")
                        activity.runOnUiThread(Runnable {
                            activity.findViewById<Button>(R.id.submit).isEnabled = true
                            activity.findViewById<FrameLayout>(R.id.progress_overlay).visibility = View.GONE
                            if (!activity.isInternetAvailable())
                                activity.findViewById<View>(R.id.connectivityBar).visibility = View.VISIBLE
                        })

                        return@withContext
                    }
                }

                // Reached after a good offline password, or after the database block finishes or
                // leaves through return@run.
                activity.callSaveCurrentUser(userName)

                // For a saved user this is the only site selection; for a new user it repeats the
                // one in the database block. Here IndexSite uses userCode, which was just set to
                // initialUserCode when the names differ.
                if (activity.isInternetAvailable()) {
                    if (activity.hasDefaultSite(activity.listSite, PrefManager.getInstance().getString("initialUserCode", ""))) {
                        if (""+activity.findViewById<EditText>(R.id.user_reloging).text.toString().trim() != PrefManager.getInstance().getString("SingleUserName", "null")) {
                            if (!PrefManager.getInstance().getString("initialUserCode", "").equals(PrefManager.getInstance().getString("userCode", ""))) {
                                activity.sameSite = false
                            }
                            activity.siteCode = PrefManager.getInstance().getString("initialUserCode", "")
                            PrefManager.getInstance().putString("userCode", activity.siteCode)
                        }
                        else {
                            activity.sameSite = true
                        }

                        PrefManager.getInstance().putInt("IndexSite", activity.findSiteIndex(activity.listSite, PrefManager.getInstance().getString("userCode", "")))

                    } else {
                        // Sets defaultSite, shows the toast and continues to the sameSite step
                        // below.
                        activity.defaultSite = true
                        activity.callShowToast("You don't have access to the default site.")
                    }
                }

                // If the site changed but userCode already equals initialUserCode, the policy view
                // is shown as in the same-site case. Otherwise the switch needs the network.
                if (!activity.sameSite) {
                    if (PrefManager.getInstance().getString("initialUserCode", "").equals(PrefManager.getInstance().getString("userCode", ""))) {
                        activity.runOnUiThread {
                            activity.findViewById<FrameLayout>(R.id.progress_overlay).visibility = View.GONE
                            activity.findViewById<View>(R.id.action_policy).visibility = View.VISIBLE
                        }
                        return@withContext
                    }
                    if (!activity.isInternetAvailable()) {
                        activity.callShowToast("Please connect to the internet!")
                        activity.runOnUiThread { activity.findViewById<FrameLayout>(R.id.progress_overlay).visibility = View.GONE }
                        return@withContext
                    }

                    // Shows the service view and its request button; the submit button stays
                    // disabled.
                    activity.runOnUiThread {
                        activity.findViewById<FrameLayout>(R.id.progress_overlay).visibility = View.GONE
                        activity.findViewById<View>(R.id.action_service).visibility = View.VISIBLE
                        activity.findViewById<View>(R.id.requestButton).visibility = View.VISIBLE
                    }
                } else {

                    // Same site: hides the overlay and shows the policy view, leaving submit
                    // disabled.
                    activity.runOnUiThread {
                        activity.findViewById<FrameLayout>(R.id.progress_overlay).visibility = View.GONE
                        activity.findViewById<View>(R.id.action_policy).visibility = View.VISIBLE
                    }
                }
            }
        }
    }
}
