package com.quadarix.app.mono.occurrences;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.ExtensionsKt;
import com.quadarix.app.mono.utils.ExternalTabSelectedListener;
import com.quadarix.app.mono.utils.TypefaceUtil;

/**
 * Hosts the open and closed incident lists as two swipeable tabs.
 */
public class IncidentSelectTab extends BaseActivity
{

    ImageView topImage;
    TextView username, subtitle, subtitle1;
    int oldNewValue = 0;
    TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Same "OldNewConfig" rule: 1 or -2 picks the old layout, and anything else picks the new
        // one, including the unset default -1.
        oldNewValue = PrefManager.getInstance().getInt("OldNewConfig", -1);
        if(oldNewValue == 1 || oldNewValue == -2){
            setContentView(R.layout.activity_incident_select_tab_old);
        } else {
            setContentView(R.layout.activity_incident_select_tab);
        }

        // Both layouts must define these ids, or the typeface and text calls below throw.
        username = findViewById(com.quadarix.app.R.id.user);
        subtitle = findViewById(com.quadarix.app.R.id.subtitle1);
        subtitle1 = findViewById(com.quadarix.app.R.id.subtitle2);
        topImage = findViewById(com.quadarix.app.R.id.pa_image);

        Typeface typeface = TypefaceUtil.getSourceSansTypeface(this);

        subtitle.setTypeface(typeface);
        subtitle1.setTypeface(typeface);
        username.setTypeface(typeface);
        username.setText(PrefManager.getInstance().getUserName());
        subtitle.setText(R.string.activity_incident_select_tab_subtitle1_text);
        subtitle1.setText(R.string.activity_incident_select_tab_subtitle2_text);
        topImage.setImageResource(R.drawable.occurrences);

        // Get the widgets reference from XML layout
        tabLayout = findViewById(R.id.tab_layout);

        // Initialize a new tab for the tab layout
        TabLayout.Tab tabOpen = tabLayout.newTab();


        tabOpen.setText(ExtensionsKt.getResourceString(this, R.string.occurencies_open));
        // Tab order must match the pager: tab 0 is open, tab 1 is closed.
        tabLayout.addTab(tabOpen);

        // Initialize a new tab for the tab layout
        TabLayout.Tab tabClose = tabLayout.newTab();
        tabClose.setText(ExtensionsKt.getResourceString(this, R.string.occurencies_closed));
        // Both tabs are added before the adapter reads getTabCount, so it receives 2, the number
        // of pages it can build.
        tabLayout.addTab(tabClose);

        // Let the tabs fill the layout width
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);


        // Initializing ViewPager
        final ViewPager viewPager = findViewById(R.id.pager);

        // Creating TabPagerAdapter adapter
        IncidentPageAdapter pagerAdapter = new IncidentPageAdapter(getSupportFragmentManager(), tabLayout.getTabCount());

        //Adding adapter to pager
        viewPager.setAdapter(pagerAdapter);
        // Keep the selected tab and the shown page in sync
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new ExternalTabSelectedListener(viewPager));

        // Opens on the open page: "position" is the deliveries' tab (DeliveriesTab), not this one's.
        viewPager.setCurrentItem(0);
    }

}
