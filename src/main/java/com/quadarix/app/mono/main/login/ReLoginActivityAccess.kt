/*
 * Holds only one-line forwarders and keeps no state. Three of them build a split-out object and
 * return it as Runnable, DialogInterface.OnClickListener or OnDataLoadListener, so callers see
 * only those types. The others read or call an activity member with the arguments unchanged. All
 * are internal, so only code in this module reaches them.
 */
package com.quadarix.app.mono.main.login

import android.content.DialogInterface
import android.os.Handler

import com.quadarix.app.mono.main.models.SavedUserList
import com.quadarix.app.mono.main.models.SiteObject
import com.quadarix.app.mono.main.models.UserObject
import com.quadarix.app.mono.todays_checks.interfaces.OnDataLoadListener

/*
 * How ReLoginActivity and the runnables and listeners split out of it reach each other: the
 * factories the activity calls, and the activity members the split-out classes call.
 */

internal fun loginRunnable(activity: ReLoginActivity): Runnable = LoginRunnable(activity)

/**
 * The listener is bound to the typed user name and the matching saved list when it is made, not
 * when it runs.
 */
internal fun savedListYesListener(
    activity: ReLoginActivity, typedUserName: String, found: SavedUserList
): DialogInterface.OnClickListener = SavedUserConfirmListener(activity, typedUserName, found)

internal fun reminderDataLoadListener(activity: ReLoginActivity): OnDataLoadListener =
    ReminderObserverListener(activity)

internal fun getUiHandler(activity: ReLoginActivity): Handler = activity.mUiHandler

internal fun callConnectAndLoadSites(activity: ReLoginActivity) = activity.connectAndLoadSites()

internal fun callStartTasksIfOnline(activity: ReLoginActivity) = activity.startTasksIfOnline()

internal fun callContainsUser(activity: ReLoginActivity, users: List<UserObject>, userName: String) =
    activity.containsUser(users, userName)

internal fun callRestoreSavedSession(activity: ReLoginActivity, typedUserName: String) =
    activity.restoreSavedSession(typedUserName)

internal fun callLoginSavedUser(activity: ReLoginActivity, userName: String, saved: SavedUserList) =
    activity.loginSavedUser(userName, saved)

/** Thread-safe: the toast is posted to the UI thread. */
internal fun ReLoginActivity.callShowToast(msg: String) = showToast(msg)

internal fun ReLoginActivity.callSaveCurrentUser(username: String) = saveCurrentUser(username)

/**
 * Named differently from the member it calls: it returns whatever containsSite returns for these
 * sites and code.
 */
internal fun ReLoginActivity.hasDefaultSite(sites: List<SiteObject>, siteCode: String) =
    containsSite(sites, siteCode)
