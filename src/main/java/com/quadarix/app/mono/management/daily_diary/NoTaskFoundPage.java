/*
 * Shows the no-tasks screen. onCreate picks one of two layouts from a stored preference, fills the
 * header with the stored user name, the subtitle strings and a fixed image, and gives the texts
 * one shared typeface. onResume logs a Firebase analytics event each time the screen comes to the
 * front. The views are looked up with ids from com.quadarix.app.R, so those ids must exist in
 * whichever layout was chosen.
 */
package com.quadarix.app.mono.management.daily_diary;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.ToastUtil;
import com.quadarix.app.mono.utils.TypefaceUtil;

public class NoTaskFoundPage extends BaseActivity {

    ImageView topImage;
    TextView userName;
    TextView subTitle;
    TextView subTitle2;
    /**
     * Holds the "OldNewConfig" preference read in onCreate; the read returns -1 when the key is
     * absent.
     */
    int oldNewValue =0;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Dismisses any progress indicator still showing after the base class has handled the back
        // press.
        ToastUtil.getInstance().dismissProgressHud();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        oldNewValue = PrefManager.getInstance().getInt("OldNewConfig",-1);
        // Values 1 and -2 select the old layout; anything else, including the default -1 for a
        // missing key, selects the current one.
        if(oldNewValue==1 || oldNewValue==-2){
            setContentView(R.layout.activity_no_tasks_found_page_old);
        }else{
            setContentView(R.layout.activity_no_tasks_found_page);
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        userName = (TextView) findViewById(com.quadarix.app.R.id.user);
        userName.setText(PrefManager.getInstance().getUserName());
        Typeface sourceSansTypeface = TypefaceUtil.getSourceSansTypeface(this);
        userName.setTypeface(sourceSansTypeface);

        subTitle = (TextView) findViewById(com.quadarix.app.R.id.subtitle1);
        subTitle2 = (TextView) findViewById(com.quadarix.app.R.id.subtitle2);
        subTitle.setTypeface(sourceSansTypeface);
        subTitle2.setTypeface(sourceSansTypeface);

        subTitle.setText(R.string.activity_daily_tasks_page_subtitle1_text);
        subTitle2.setText(R.string.select_a_task_to_perform);

        topImage = (ImageView) findViewById(com.quadarix.app.R.id.pa_image);
        topImage.setImageResource(R.drawable.open_chk);

    }

    @Override
    protected void onResume() {
        super.onResume();
        Bundle bundle = new Bundle();

        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "NoTaskFound_page_activity");
        // Runs on every resume, not only the first creation, so returning to this screen records
        // another event with this screen name.
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
}
