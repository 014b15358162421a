/*
 * Shows the weekly review as a web page inside the activity, under a header with a diary icon, two
 * fixed subtitles and the user's name. onCreate picks one of two layouts from a stored setting,
 * fills the header and turns on JavaScript. It then loads the address stored under "weeklysurvey",
 * or a built-in default when that key is missing.
 */
package com.quadarix.app.mono.management.weekly_review;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;

public class WeeklyReview extends BaseActivity
{

    ImageView topImage;
    TextView username, subtitle1, subtitle2;
    WebView webView;
    int oldNewValue = 0;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        oldNewValue = PrefManager.getInstance().getInt("OldNewConfig", -1);
        // Values 1 and -2 select the old layout; any other value selects the new one, including
        // -1, which is returned when the setting was never stored.
        if(oldNewValue == 1 || oldNewValue == -2){
            setContentView(R.layout.activity_weekly_review_old);
        } else {
            setContentView(R.layout.activity_weekly_review);
        }

        // The header ids come from the other R class, so both layouts must define user, subtitle1,
        // subtitle2 and pa_image or findViewById returns null here.
        username = findViewById(com.quadarix.app.R.id.user);
        subtitle1 = findViewById(com.quadarix.app.R.id.subtitle1);
        subtitle2 = findViewById(com.quadarix.app.R.id.subtitle2);
        topImage = findViewById(com.quadarix.app.R.id.pa_image);
        topImage.setImageResource(R.drawable.diary_white);
        subtitle1.setText("Management");
        subtitle2.setText("4 Weekly Review");
        username.setText(PrefManager.getInstance().getUserName());

        webView = findViewById(R.id.reportTest);
        webView.setWebViewClient(new CustomWebViewClient());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDisplayZoomControls(true);

    webView.loadUrl(PrefManager.getInstance().getString("weeklysurvey", "https://s.surveyplanet.com/boarpuV"));

    }


    /**
     * Keeps navigation inside this WebView. Each requested link is loaded in the same view, and
     * returning true tells the WebView that the app has handled the request, so no external
     * browser is opened.
     */
    private static class CustomWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            view.loadUrl(url);

            return true;
        }
    }

}
