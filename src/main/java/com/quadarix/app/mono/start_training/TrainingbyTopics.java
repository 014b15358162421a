/*
 * Lets the user pick a training topic and browse who is trained and untrained in it, on two tabs.
 * onCreate chooses old or new layouts from OldNewConfig and loads the spinner from
 * BaseTaskService.topicsRS, keyed by qual with the label as name. It links the TabLayout and
 * ViewPager through TrainingbyTopicsAdapter and preselects the first topic. The chosen topic's
 * label and qual are stored in the UserTops and TopicsQual preferences, once at start and again on
 * each spinner change. After a change the pager is reattached so its pages are rebuilt.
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
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.EnumLayoutChange;
import com.quadarix.app.mono.utils.ExternalTabSelectedListener;
import com.quadarix.app.mono.utils.GeneralModel;
import com.quadarix.app.mono.utils.TypefaceUtil;
import com.quadarix.app.mono.utils.searchspinner.BaseSearchSpinner;

import java.util.ArrayList;
import java.util.List;

public class TrainingbyTopics extends BaseActivity {
    /**
     * Cached from BaseTaskService.topicsRS; it must not be empty, since the first topic is
     * preselected and TrainingEntrancePage opens this screen only when the list has items.
     */
    List<TopicsObject> listTopics;
    TabLayout tabLayout;
    BaseSearchSpinner spinnerTopics;
    ArrayList<GeneralModel> listTopicsSelected;
    ImageView topImage;
    TextView username, subtitle1, subtitle2;
    int layoutValue = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutValue = PrefManager.getInstance().getInt("OldNewConfig", EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getType());
        if (layoutValue == EnumLayoutChange.OLD_UI_WITH_OPTION.getType() || layoutValue == EnumLayoutChange.OLD_UI_WITHOUT_OPTION.getType()) {
            setContentView(R.layout.activity_trainingby_topics_old);
        } else {
            setContentView(R.layout.activity_trainingby_topics);
        }

        username = (TextView) findViewById(com.quadarix.app.R.id.user);
        subtitle1 = (TextView) findViewById(com.quadarix.app.R.id.subtitle1);
        subtitle2 = (TextView) findViewById(com.quadarix.app.R.id.subtitle2);

        Typeface typeface = TypefaceUtil.getSourceSansTypeface(this);
        username.setTypeface(typeface);
        subtitle2.setTypeface(typeface);
        subtitle1.setTypeface(typeface);
        subtitle1.setText("Staff Training");

        subtitle2.setText("Select training topic");
        topImage = findViewById(com.quadarix.app.R.id.pa_image);

        if (layoutValue == EnumLayoutChange.OLD_UI_WITH_OPTION.getType() || layoutValue == EnumLayoutChange.OLD_UI_WITHOUT_OPTION.getType()) {
            topImage.setImageResource(R.drawable.staffrecord);
        } else {
            topImage.setImageResource(R.drawable.icon_training_new);
        }


        listTopics = BaseTaskService.topicsRS.getItems();
        username.setText(PrefManager.getInstance().getUsername());
        spinnerTopics = findViewById(R.id.spinner3);

        final ArrayList<GeneralModel> list = new ArrayList<>();

        for (int i = 0; i < listTopics.size(); i++) {
            // Each spinner entry uses the topic's qual as id and its label as display name; the
            // change handler below matches on the name.
            list.add(new GeneralModel(listTopics.get(i).getQual() + "", listTopics.get(i).getLabel()));
        }

        spinnerTopics.setSpinnerBackground(R.drawable.spinner_bg_transparent);
        // Search is offered only above five topics; for example, six topics are searchable and
        // five are not.
        spinnerTopics.setSearchable((listTopics.size() > 5));
        spinnerTopics.setEnableSearchHeader(true);
        spinnerTopics.setSearchHeaderText(getResources().getString(R.string.select_topic));

        spinnerTopics.setData(list);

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


        // Kept local and final because the spinner listener below needs it to reattach and refresh
        // the pager.
        final TrainingbyTopicsAdapter adapter = new TrainingbyTopicsAdapter(getSupportFragmentManager(), tabLayout.getTabCount());

        viewPager.setAdapter(adapter);

        adapter.notifyDataSetChanged();

        // Swiping updates the selected tab, and tapping a tab moves the pager, so both stay on the
        // same page.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.addOnTabSelectedListener(new ExternalTabSelectedListener(viewPager));

        listTopicsSelected = new ArrayList<>();


        GeneralModel model = new GeneralModel(listTopics.get(0).getQual() + "", listTopics.get(0).getLabel());
        listTopicsSelected.add(model);

        spinnerTopics.setSelectedData(listTopicsSelected);
        // The pages read the preselected topic as they do a picked one.
        PrefManager.getInstance().putString("UserTops", listTopics.get(0).getLabel());
        PrefManager.getInstance().putString("TopicsQual", listTopics.get(0).getQual());

        adapter.notifyDataSetChanged();
        spinnerTopics.setOnValueChangedListener(new BaseSearchSpinner.OnValueChangedListener() {
            @Override
            public void onValueChanged() {
                if (spinnerTopics.getSelectedData().size() == 0) {
                    // With no topic selected the pager is detached, and UserTops and TopicsQual
                    // keep their last values.
                    viewPager.setAdapter(null);
                    adapter.notifyDataSetChanged();
                }
                if (spinnerTopics.getSelectedData().size() > 0) {
                    // The topic is found by comparing labels without regard to case, so two topics
                    // whose labels differ only by case both resolve to the first in the list.
                    TopicsObject userObject = listTopics.stream()
                            .filter(p -> p.getLabel()
                                    .equalsIgnoreCase(((GeneralModel) spinnerTopics.getSelectedData()
                                            .get(0)).getName()))
                            .findFirst()
                            .orElse(null);

                    PrefManager.getInstance().putString("UserTops", userObject.getLabel());
                    PrefManager.getInstance().putString("TopicsQual", userObject.getQual());
                    // Reattaching after the preferences are written makes the pager build fresh
                    // pages for the new topic.
                    viewPager.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
}
