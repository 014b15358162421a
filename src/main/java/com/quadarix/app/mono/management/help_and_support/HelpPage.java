/*
 * Shows a web page in a WebView, chosen from preferences. When "LaunchLiveMonitor" is true, a
 * fixed live-monitoring dashboard page is loaded. Otherwise an empty "TaskUrl" loads the
 * help-centre page under the Management / Help and Support headings, and a non-empty one loads
 * that URL under the task-document headings. onStop clears "LaunchLiveMonitor", so the flag
 * applies to one visit only.
 */
package com.quadarix.app.mono.management.help_and_support;

import android.graphics.Typeface;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.ExtensionsKt;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;

public class HelpPage extends BaseActivity {

    TextView userName;
    TextView subTitle1;
    TextView subTitle2;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_page);


        userName = findViewById(com.quadarix.app.R.id.user);
        subTitle1 = findViewById(com.quadarix.app.R.id.subtitle1);
        subTitle2 = findViewById(com.quadarix.app.R.id.subtitle2);


        Typeface tf = TypefaceUtil.getSourceSansTypeface(this);


        userName.setTypeface(tf);
        subTitle2.setTypeface(tf);
        subTitle1.setTypeface(tf);

        userName.setText(PrefManager.getInstance().getUserName());



        webView = findViewById(R.id.reportTest);

        // A WebChromeClient lets the page use browser-side features such as JavaScript dialogs and
        // page titles.
        webView.setWebChromeClient(new WebChromeClient());

        final WebSettings webSettings = webView.getSettings();
        // JavaScript and automatic window opening are enabled for the loaded pages.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDisplayZoomControls(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);


        // Checked first, so the live-monitor flag wins even when "TaskUrl" is set; this branch
        // sets no subtitle text, so the layout's defaults remain.
        if(PrefManager.getInstance().getBoolean("LaunchLiveMonitor" ,false)){
            webView.loadUrl("https://dashboard.example/prime/index.php/dashboard/region/0/site/1220/live_monitoring");
        }

        else if(PrefManager.getInstance().getString("TaskUrl" , "").equals("")){
            // Reached when "TaskUrl" is unset or empty, since the default is "".
            subTitle1.setText("Management");
            subTitle2.setText("Help and Support");

            webView.loadUrl("https://www.vendor.example/help-centre/");
        }
        else{

            // Headings come from string resources in this branch and from literals in the branch
            // above.
            subTitle1.setText(ExtensionsKt.getResourceString(this, R.string.activity_task_action_subtitle1_text));
            subTitle2.setText(ExtensionsKt.getResourceString(this, R.string.new_task_action_documents_text));

            LogUtils.debug(PrefManager.getInstance().getString("TaskUrl", ""));
            webView.loadUrl(PrefManager.getInstance().getString("TaskUrl", ""));

        }

    }


    @Override
    protected void onStop() {
        super.onStop();
        // Runs after the base onStop, including when the app only goes to the background; the page
        // already loaded stays on screen when the user returns.
        PrefManager.getInstance().setBoolean( "LaunchLiveMonitor",false);
    }
}
