/*
 * Shows the stored user name and loads a web portal into a WebView with JavaScript, zoom controls
 * and automatic image loading enabled. The URL comes from stored preferences and is chosen by
 * build type.
 */
package com.quadarix.app.mono.management.my_monika

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import com.quadarix.app.mono.R
import com.quadarix.app.mono.main.ui.BaseActivity
import com.quadarix.app.mono.main.utility.BuildUtil
import com.quadarix.app.mono.main.utility.PrefManager

class MyMonikaActivity : BaseActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_my_monika)
        val userName = findViewById<TextView>(R.id.user)
        val prefManager = PrefManager.getInstance()

        userName.text = prefManager.getUserName()

        val mywebview = findViewById<WebView>(R.id.mymonikawebview)
        // A WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        mywebview.webViewClient = WebViewClient()
        // Same WebView as mywebview, looked up again by id.
        val webSettings = findViewById<WebView>(R.id.mymonikawebview).settings

        // The SetJavaScriptEnabled lint warning is suppressed on onCreate for this line.
        webSettings.javaScriptEnabled = true
        webSettings.displayZoomControls = true
        webSettings.loadsImagesAutomatically = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true


        // Prod builds load the portal of the client chosen at setup ("mymonikaweblink"), the fixed
        // portal when none was stored. QA builds load whatever is stored. Any other build loads nothing.
        if (BuildUtil.isProductionBuild()) {
            findViewById<WebView>(R.id.mymonikawebview).loadUrl(prefManager.getString("mymonikaweblink", "https://web-portal.example/prime/"))
        } else if (BuildUtil.isTestBuild()) {
            findViewById<WebView>(R.id.mymonikawebview).loadUrl(PrefManager.getInstance().getString("mymonikaweblink", null))
        }
    }
}
