/*
 * Shows the user's name and styled subtitles above a WebView that loads an allergen information
 * page. The URL is taken from the "AllergenInfoUrl" preference, and a built-in address is used
 * when that key is absent.
 */
package com.quadarix.app.mono.allergens;

import android.graphics.Typeface;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.TypefaceUtil;

public class AllergenDetails extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_allergen_details);
        // These ids come from com.quadarix.app.R, while the layout comes from this module's R.
        TextView usertxt = findViewById(com.quadarix.app.R.id.user);
        Typeface dreampLight = TypefaceUtil.getSourceSansTypeface(this);
        usertxt.setTypeface(dreampLight);

        TextView subtitle1 = findViewById(com.quadarix.app.R.id.subtitle1);
        TextView subtitle2 = findViewById(com.quadarix.app.R.id.subtitle2);

        subtitle1.setTypeface(dreampLight);
        subtitle2.setTypeface(dreampLight);

        usertxt.setText(PrefManager.getInstance().getUserName());


        WebView myWebView = (WebView) findViewById(R.id.reportTest);
        // The custom client loads every followed link inside this WebView instead of handing it to
        // another app. Returning true after loadUrl stops the WebView from also loading the same
        // URL itself.
        myWebView.setWebViewClient(new CustomWebViewClient());
        WebSettings settings = myWebView.getSettings();
        // JavaScript is on so that scripted pages render and run inside the view.
        settings.setJavaScriptEnabled(true);
        settings.setDisplayZoomControls(true);

        myWebView.loadUrl(PrefManager.getInstance().getStringWithDefault("AllergenInfoUrl", "https://www.vendor.example/what-are-the-14-major-allergens/"));

    }

    private static class CustomWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }


}
