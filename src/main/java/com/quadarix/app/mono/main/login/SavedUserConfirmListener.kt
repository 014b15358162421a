/*
 * Dialog handler for a saved user: it reloads the site-less user list and clears the password. It
 * then restores a saved session or logs the saved user in, depending on whether the typed name is
 * in that list.
 */
package com.quadarix.app.mono.main.login

import android.content.DialogInterface
import android.widget.EditText

import com.quadarix.app.mono.R
import com.quadarix.app.mono.main.BaseTaskService
import com.quadarix.app.mono.main.models.SavedUserList
import com.quadarix.app.mono.todays_checks.InvokeActUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SavedUserConfirmListener(private val activity: ReLoginActivity,
    private val typedUserName: String,
    private val foundElement: SavedUserList
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        // Dispatchers.Main keeps each step below on the main thread, where the view lookups and
        // text edits must run.
        MainScope().launch {
            withContext(Dispatchers.Main) {
                InvokeActUtil.getInstance().loadFor(activity, InvokeActUtil.DIRECTION.UserListNoSiteRS_DIR)
                val list=BaseTaskService.usersListNoSiteRS.list()
                activity.listUser=list
                val passw: EditText = activity.findViewById(R.id.password)
                passw.text?.clear()
                // Fall back to the full user list when no site-less users exist
                if (activity.listUser.isEmpty()) {
                    activity.listUser=BaseTaskService.usersListRS.list()
                }

                // If the name is absent, the saved password refills the field before the session
                // restore; if it is present, the saved entry is used to log in directly.
                if (!callContainsUser(activity, activity.listUser, typedUserName)) {
                    activity.findViewById<EditText>(R.id.password).setText("${foundElement.password}")
                    callRestoreSavedSession(activity, typedUserName)
                } else {
                    callLoginSavedUser(activity, typedUserName, foundElement)
                }
            }
        }
    }
}
