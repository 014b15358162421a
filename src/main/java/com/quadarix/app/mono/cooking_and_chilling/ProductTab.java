/*
 * Activity hosting two tabs whose pages come from PageAdapter, with a header showing the user name
 * and a subtitle chosen from task preferences. The tab strip and the ViewPager are linked both
 * ways: swiping a page moves the selected tab, and selecting a tab moves the pager. A
 * PowerConnectionReceiver listens for power connect and disconnect broadcasts only while the
 * activity is in the foreground. It is registered in onResume and unregistered in onPause.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.ui.PowerConnectionReceiver;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.ExtensionsKt;
import com.quadarix.app.mono.utils.ExternalTabSelectedListener;
import com.quadarix.app.mono.utils.TypefaceUtil;

public class ProductTab extends BaseActivity {
    private PowerConnectionReceiver powerConnectionReceiver;

    /**
     * finish is called after the superclass handling so that back always closes this activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int oldNewValue = PrefManager.getInstance().getInt("OldNewConfig", -1);
        // OldNewConfig of 1 or -2 picks activity_product_tab; any other value, including the -1
        // default, picks activity_product_tab_new.
        if (oldNewValue == 1 || oldNewValue == -2) {
            setContentView(R.layout.activity_product_tab);
        } else {
            setContentView(R.layout.activity_product_tab_new);
        }

        // Built once here and reused by every onResume and onPause pair.
        powerConnectionReceiver = new PowerConnectionReceiver();

        final TextView user = findViewById(com.quadarix.app.R.id.user);
        final Typeface sourceSansTypeface = TypefaceUtil.getSourceSansTypeface(this);
        final TextView subTitle = findViewById(com.quadarix.app.R.id.subtitle1);
        final TextView textView = findViewById(com.quadarix.app.R.id.subtitle2);
        final ImageView imageView1 = findViewById(com.quadarix.app.R.id.pa_image);

        imageView1.setImageResource(R.drawable.probe_icon_2022);
        textView.setText(R.string.activity_product_tab_subtitle2_text);

        // TaskProbe takes precedence over TaskValueType; when neither is set, the probe selection
        // subtitle is shown.
        if (PrefManager.getInstance().getBoolean("TaskProbe", false))
            subTitle.setText(R.string.activity_procedure_subtitle1_text);
        else if (PrefManager.getInstance().getBoolean("TaskValueType", false))
            subTitle.setText("Value Recording");
        else
            subTitle.setText(ExtensionsKt.getResourceString(this, R.string.activity_probe_selection_subtitle1_text));

        user.setTypeface(sourceSansTypeface);
        user.setText(PrefManager.getInstance().getUserName());
        final TabLayout tabLayout = findViewById(R.id.tab_layout);
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(ExtensionsKt.getResourceString(this, R.string.activity_product_tab_tab1_text));
        tabLayout.addTab(tab);
        tab = tabLayout.newTab();
        tab.setText(ExtensionsKt.getResourceString(this, R.string.activity_product_tab_tab2_text));
        tabLayout.addTab(tab);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        final ViewPager viewPager = findViewById(R.id.pager);
        // Receives the tab count, which is two at this point since both tabs were added above.
        final PageAdapter adapter = new PageAdapter(getSupportFragmentManager(), tabLayout.getTabCount(), this);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new ExternalTabSelectedListener(viewPager));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume, because unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        unregisterReceiver(powerConnectionReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_POWER_CONNECTED);
        ifilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(powerConnectionReceiver, ifilter);
    }
}
