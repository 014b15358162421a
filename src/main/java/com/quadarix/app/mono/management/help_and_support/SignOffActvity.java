/*
 * Shows a sign-off screen whose header has the user name and the shared font, and whose back
 * button closes the screen. The subtitles get the font but no text, so they keep whatever the
 * layout sets.
 */
package com.quadarix.app.mono.management.help_and_support;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.TypefaceUtil;

public class SignOffActvity extends BaseActivity {

    TextView userName;
    TextView subTitle1;
    TextView subTitle2;
    Button backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_off_actvity);


        userName = (TextView) findViewById(com.quadarix.app.R.id.user);
        subTitle1 = (TextView) findViewById(com.quadarix.app.R.id.subtitle1);
        subTitle2 = (TextView) findViewById(com.quadarix.app.R.id.subtitle2);
        backButton = (Button) findViewById(R.id.backsignoff);


        Typeface tf = TypefaceUtil.getSourceSansTypeface(this);


        userName.setTypeface(tf);
        subTitle1.setTypeface(tf);
        subTitle2.setTypeface(tf);

        userName.setText(PrefManager.getInstance().getUserName());


        // finish() closes this activity and returns to the previous screen, the same result as the
        // system back action.
        backButton.setOnClickListener(v -> finish());


    }
}
