package com.quadarix.app.mono.shipapp

import android.content.Intent
import android.os.Bundle

import com.quadarix.app.mono.main.login.AppSetupPageActivity
import com.quadarix.app.mono.main.ui.BaseActivity
import com.quadarix.app.mono.main.utility.PrefManager

class ShipAppActivity : BaseActivity() {

    fun redirectToAppSetup() {
        // Stored on every open, before leaving, since this screen only redirects.
        PrefManager.getInstance().setString("Port", "7450")
        val intent = Intent(this, AppSetupPageActivity::class.java)
        // Clearing the task means back navigation cannot return here or to earlier screens.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK

        startActivity(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        redirectToAppSetup()
    }

}
