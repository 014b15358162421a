/*
 * Dialog button handler that empties the re-login user name and password fields of the activity,
 * then cancels the dialog that received the click.
 */
package com.quadarix.app.mono.main.login

import android.content.DialogInterface
import android.widget.EditText

import com.quadarix.app.mono.R

internal class ClearLoginFieldsListener(private val activity: ReLoginActivity) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        val naz_oper = activity.findViewById<EditText>(R.id.user_reloging)
        naz_oper.text.clear()
        val haslo = activity.findViewById<EditText>(R.id.password)
        haslo.text!!.clear()
        di.cancel()

    }
}
