/*
 * Builds the staff-training screen in which a user is picked from a spinner and two pager tabs,
 * Untrained and All, show that user's records. The spinner list is parsed from JSON kept in
 * preferences under "ListaUtenti". Picking an entry stores its id under "UserQualId" and
 * re-attaches the pager adapter, so both tab fragments are rebuilt and read the new id. TabLayout
 * and ViewPager are wired to each other so that swiping and tapping stay in step.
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
import com.quadarix.app.mono.main.models.UserObject;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.ExternalTabSelectedListener;
import com.quadarix.app.mono.utils.TypefaceUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ManageByUserTab extends BaseActivity {

    ImageView topImage;
    TextView username,subtitle1,subtitle2;
    ArrayList<UserObject> listUserQual;
    ArrayAdapter<UserObject> adapter;
    Spinner spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_by_user_tab);
        username = findViewById(com.quadarix.app.R.id.user);
        subtitle1 = findViewById(com.quadarix.app.R.id.subtitle1);
        subtitle2 = findViewById(com.quadarix.app.R.id.subtitle2);
        spinner = findViewById(R.id.spinner3);
        Typeface typeface = TypefaceUtil.getSourceSansTypeface(this);
        username.setTypeface(typeface);
        subtitle2.setTypeface(typeface);
        subtitle1.setTypeface(typeface);

        topImage = findViewById(com.quadarix.app.R.id.pa_image);
        ViewPager viewPager = findViewById(R.id.pager);
        topImage.setImageResource(R.drawable.staffrecord);

        TabLayout tabLayout = findViewById(R.id.tab_layout);

        subtitle1.setText("Staff Training");
        subtitle2.setText("Select User");
        // The TypeToken keeps the List<UserObject> element type, which a plain class literal would
        // lose to erasure.
        Type type1 = new TypeToken<List<UserObject>>(){}.getType();
        // Gson returns null for the empty default and builds an ArrayList for a List type, which
        // is what lets the cast hold.
        listUserQual = (ArrayList<UserObject>) new Gson().fromJson(PrefManager.getInstance().getString("ListaUtenti", ""), type1);
        if (listUserQual == null) {
            listUserQual = new ArrayList<>();
        }
        username.setText(PrefManager.getInstance().getUserName());
        // Spinner rows take their text from each UserObject's toString.
        adapter = new ArrayAdapter(ManageByUserTab.this, R.layout.spinner_training_item, listUserQual);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        TabLayout.Tab tab1 = tabLayout.newTab();
        tab1.setText("Untrained");
        tabLayout.addTab(tab1);
        TabLayout.Tab tab2 = tabLayout.newTab();
        tab2.setText("All");
        tabLayout.addTab(tab2);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // This local shadows the ArrayAdapter field, and it is this pager adapter that the spinner
        // listener captures. Its page count is the tab count, which is 2 here.
        final ManagebyUserPadeAdapter adapter = new ManagebyUserPadeAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new ExternalTabSelectedListener(viewPager));


        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // -1 is AdapterView.INVALID_POSITION. For any real row the id is stored before the
                // pager is reset, so the rebuilt fragments see it.
                if(position != -1){
                    UserObject listUser = (UserObject)spinner.getSelectedItem();
                    int userid = listUser.getId();
                    PrefManager.getInstance().putInt("UserQualId",userid);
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
