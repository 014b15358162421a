/*
 * Builds the by-topic variant of the staff-training screen: the spinner lists topics from
 * BaseTaskService.topicsRS, and two pager tabs, Untrained and All, show records for the picked
 * topic. Selecting a topic stores its qual code under "UserTops" and re-attaches the pager
 * adapter. That makes the pager destroy and recreate its pages, so the new fragments read the
 * stored value. Tabs and pager are linked in both directions.
 */
package com.quadarix.app.mono.start_training;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.ExternalTabSelectedListener;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.List;

public class ManagebyTopicTab extends BaseActivity {

    ImageView topImage;
    Spinner spinner;
    TextView username, subtitle1, subtitle2;
    ArrayAdapter<TopicsObject> adapter;
    List<TopicsObject> listUserQual;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manageby_topic_tab);
        username = findViewById(com.quadarix.app.R.id.user);
        subtitle1 = findViewById(com.quadarix.app.R.id.subtitle1);
        subtitle2 = findViewById(com.quadarix.app.R.id.subtitle2);
        topImage = findViewById(com.quadarix.app.R.id.pa_image);
        spinner = findViewById(R.id.spinner3);
        ViewPager viewPager = findViewById(R.id.pager);
        topImage.setImageResource(R.drawable.staffrecord);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // Tabs are added before the pager adapter is built, because its page count comes from
        // tabLayout.getTabCount().
        TabLayout.Tab tab1 = tabLayout.newTab();
        tab1.setText("Untrained");
        tabLayout.addTab(tab1);
        TabLayout.Tab tab2 = tabLayout.newTab();
        tab2.setText("All");
        tabLayout.addTab(tab2);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        Typeface typeface = TypefaceUtil.getSourceSansTypeface(this);
        username.setTypeface(typeface);
        subtitle2.setTypeface(typeface);
        subtitle1.setTypeface(typeface);

        subtitle1.setText("Staff Training");
        subtitle2.setText("Select Option");
        username.setText(PrefManager.getInstance().getUserName());
        listUserQual = BaseTaskService.topicsRS.getList();
        // TopicsObject.toString returns the label, so the spinner shows labels while the listener
        // reads the qual code.
        adapter = new ArrayAdapter(ManagebyTopicTab.this, R.layout.spinner_training_item, listUserQual);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);


        // This local shadows the ArrayAdapter field of the same name; it is the pager adapter that
        // the spinner listener captures and re-attaches.
        final ManagebyTopicPadeAdapter adapter = new ManagebyTopicPadeAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new ExternalTabSelectedListener(viewPager));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skips AdapterView.INVALID_POSITION (-1).
                if(position != -1){
                    TopicsObject listUser = (TopicsObject)spinner.getSelectedItem();
                    String userid = listUser.getQual();
                    // TrainedFragment and TrainedTpoicFragment read this same "UserTops" key when
                    // filtering, and it is written before the pager adapter is re-attached.
                    PrefManager.getInstance().putString("UserTops",userid);
                    viewPager.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }
}
