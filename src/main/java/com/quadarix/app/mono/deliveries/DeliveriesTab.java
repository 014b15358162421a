/*
 * Builds a two-tab screen for deliveries. It fills the shared header with the user name, two
 * subtitles and an image, adds the Receiving and Supplying tabs, and gives a ViewPager an adapter
 * that makes the matching fragment for each page. A page listener and a tab listener link the two
 * widgets both ways, and the saved page is selected last.
 */
package com.quadarix.app.mono.deliveries;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.ExternalTabSelectedListener;

/**
 * Hosts the receiving / supplying pair of fragments as two tabs, the way IncidentSelectTab hosts its
 * two. It opens on the page stored under "position", which the fragments write: 0 receiving, 1 supplying.
 */
public class DeliveriesTab extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incident_select_tab);
        ((TextView) findViewById(com.quadarix.app.R.id.user)).setText(PrefManager.getInstance().getUserSet());
        ((TextView) findViewById(com.quadarix.app.R.id.subtitle1)).setText(R.string.activity_deliveries_tab_subtitle1_text);
        ((TextView) findViewById(com.quadarix.app.R.id.subtitle2)).setText(R.string.activity_deliveries_tab_subtitle2_text);
        ((ImageView) findViewById(com.quadarix.app.R.id.pa_image)).setImageResource(R.drawable.dleivery);

        // Tabs are added in the same order as getItem returns fragments, so tab 0 is Receiving and
        // tab 1 is Supplying; changing one order without the other would mismatch them.
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText("Receiving"));
        tabLayout.addTab(tabLayout.newTab().setText("Supplying"));
        ViewPager viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 2;
            }

            @NonNull
            @Override
            public Fragment getItem(int position) {
                // Any position other than 0 gives SupplyingFragment; getCount keeps positions to 0
                // and 1.
                return position == 0 ? new ReceivingFragment() : new SupplyingFragment();
            }
        });
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new ExternalTabSelectedListener(viewPager));
        // Done after both listeners are attached, so the selected tab follows the page; ViewPager
        // clamps a stored value outside 0..1 to the nearest page.
        viewPager.setCurrentItem(PrefManager.getInstance().getInt("position", 0));
    }
}
