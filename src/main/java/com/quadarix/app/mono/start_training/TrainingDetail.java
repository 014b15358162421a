/*
 * Lets the signed-in user pick a staff member and browse that person's trained and untrained items
 * on two tabs. onCreate chooses old or new layouts from the OldNewConfig preference, fills the
 * header and loads the spinner from BaseTaskService.usersListRS. It then wires the TabLayout and
 * ViewPager to each other through TrainingPageAdapter and preselects the first user. The chosen
 * user's id is written to the UserQualId preference, both when the spinner changes and in
 * onResume. After a spinner change the pager is detached or reattached, so the pages are created
 * again.
 */
package com.quadarix.app.mono.start_training;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.models.UserObject;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.EnumLayoutChange;
import com.quadarix.app.mono.utils.ExternalTabSelectedListener;
import com.quadarix.app.mono.utils.GeneralModel;
import com.quadarix.app.mono.utils.TypefaceUtil;
import com.quadarix.app.mono.utils.searchspinner.BaseSearchSpinner;

import java.util.ArrayList;
import java.util.List;

public class TrainingDetail extends BaseActivity {

    /**
     * Cached from BaseTaskService.usersListRS; spinner ids are built from these ids and matched
     * back against them.
     */
    List<UserObject> listUserQual;
    TabLayout tabLayout;
    TrainingPageAdapter adapter;
    BaseSearchSpinner spinnerUsers;
    ArrayList<GeneralModel> listUserselected;
    int layoutValue = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutValue = PrefManager.getInstance().getInt("OldNewConfig", EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getType());
        if (layoutValue == EnumLayoutChange.OLD_UI_WITH_OPTION.getType() || layoutValue == EnumLayoutChange.OLD_UI_WITHOUT_OPTION.getType()) {
            setContentView(R.layout.activity_training_detail);
        } else {
            setContentView(R.layout.activity_training_detail_new);
        }

        TextView username = (TextView) findViewById(com.quadarix.app.R.id.user);
        TextView subtitle = (TextView) findViewById(com.quadarix.app.R.id.subtitle1);
        TextView subtitle1 = (TextView) findViewById(com.quadarix.app.R.id.subtitle2);


        Typeface typeface = TypefaceUtil.getSourceSansTypeface(this);

        username.setTypeface(typeface);
        subtitle1.setTypeface(typeface);
        subtitle.setTypeface(typeface);

        subtitle.setText("Staff Training");
        subtitle1.setText("Select a User");

        ImageView topImg = findViewById(com.quadarix.app.R.id.pa_image);

        if (layoutValue == EnumLayoutChange.OLD_UI_WITH_OPTION.getType() || layoutValue == EnumLayoutChange.OLD_UI_WITHOUT_OPTION.getType()) {
            topImg.setImageResource(R.drawable.staffrecord);
        } else {
            topImg.setImageResource(R.drawable.icon_training_new);
        }

        // Must not be empty, because the first entry is preselected below; TrainingEntrancePage
        // starts this screen only when this list has items.
        listUserQual = BaseTaskService.usersListRS.getItems();

        username.setText(PrefManager.getInstance().getUsername());

        spinnerUsers = findViewById(R.id.spinner3);

        final ArrayList<GeneralModel> list = new ArrayList<>();

        for (int i = 0; i < listUserQual.size(); i++) {
            // The id is turned into a string because GeneralModel keys are strings; the lookups
            // below compare against String.valueOf of the same id.
            list.add(new GeneralModel("" + listUserQual.get(i).getId(), listUserQual.get(i).getName()));
        }

        spinnerUsers.setSpinnerBackground(R.drawable.spinner_bg_transparent);
        // Search turns on only above five users: six users get a search box, five do not.
        spinnerUsers.setSearchable((listUserQual.size() > 5));
        spinnerUsers.setEnableSearchHeader(true);
        spinnerUsers.setSearchHeaderText(getResources().getString(R.string.select_user));

        spinnerUsers.setData(list);

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);


        TabLayout.Tab tabOne = tabLayout.newTab();

        tabOne.setText("Trained");
        tabLayout.addTab(tabOne);

        TabLayout.Tab tabTwo = tabLayout.newTab();

        tabTwo.setText("Untrained");

        tabLayout.addTab(tabTwo);

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        applyTabFont(tabLayout,this);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);


        // The page count comes from the tab count, so the pager has exactly the two pages added
        // above.
        adapter = new TrainingPageAdapter(getSupportFragmentManager(), tabLayout.getTabCount());

        viewPager.setAdapter(adapter);

        adapter.notifyDataSetChanged();

        // The two listeners keep tab and page in step in both directions: swiping selects the tab,
        // and tapping a tab moves the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.addOnTabSelectedListener(new ExternalTabSelectedListener(viewPager));


        listUserselected = new ArrayList<>();


        // The first user is shown as selected, but UserQualId is not written here; onResume, which
        // runs after onCreate, stores it.
        GeneralModel model = new GeneralModel(listUserQual.get(0).getId() + "", listUserQual.get(0).getName());
        listUserselected.add(model);

        spinnerUsers.setSelectedData(listUserselected);

        adapter.notifyDataSetChanged();
        spinnerUsers.setOnValueChangedListener(() -> {
            // With nothing selected, the pager is detached so no user's pages stay visible.
            if (spinnerUsers.getSelectedData().size() == 0) {
                viewPager.setAdapter(null);
                adapter.notifyDataSetChanged();
            }

            if (spinnerUsers.getSelectedData().size() > 0) {
                // The user is matched by the id the spinner keeps, as names may repeat.
                UserObject userObject = listUserQual.stream()
                        .filter(p -> String.valueOf(p.getId())
                                .equals(((GeneralModel) spinnerUsers.getSelectedData()
                                        .get(0)).getId()))
                        .findFirst().orElse(null);
                PrefManager.getInstance().putInt("UserQualId", userObject.getId());
                // Setting the adapter again makes the pager discard its current pages and build
                // fresh ones, after UserQualId already holds the new id.
                viewPager.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the selection may have been cleared in the spinner
        if (spinnerUsers.getSelectedData().size() == 0) {
            return;
        }
        UserObject userObject = listUserQual.stream()
                .filter(p -> String.valueOf(p.getId())
                        .equals(((GeneralModel) spinnerUsers.getSelectedData()
                                .get(0)).getId()))
                .findFirst().orElse(null);
        // On the first resume this stores the preselected first user.
        PrefManager.getInstance().putInt("UserQualId", userObject.getId());
    }
}
