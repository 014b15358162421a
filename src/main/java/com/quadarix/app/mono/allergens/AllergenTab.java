/*
 * Activity that shows a header and a two-tab pager, with "All Products" first and "All Allergens"
 * second. The layout comes from "OldNewConfig", and the tab strip and the ViewPager are wired to
 * follow each other in both directions. Pressing back starts CategoryActivity.
 */
package com.quadarix.app.mono.allergens;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.cooking_and_chilling.CategoryActivity;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.ui.PowerConnectionReceiver;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.ExternalTabSelectedListener;
import com.quadarix.app.mono.utils.TypefaceUtil;

public class AllergenTab extends BaseActivity {

    TextView username;
    TextView subTitle1;
    TextView subTitle2;
    ImageView topImage;
    PowerConnectionReceiver powerConnectionReceiver;
    int oldNewValue = 0;


    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, CategoryActivity.class);
        startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A stored 1 or -2 picks activity_allergen_tab_old; any other value, including the -1
        // default, picks activity_allergen_tab.
        oldNewValue = PrefManager.getInstance().getIntWithDefault("OldNewConfig", -1);
        if (oldNewValue == 1 || oldNewValue == -2) {
            setContentView(R.layout.activity_allergen_tab_old);
        } else
            setContentView(R.layout.activity_allergen_tab);
        powerConnectionReceiver = new PowerConnectionReceiver();

        username = ((TextView) findViewById(com.quadarix.app.R.id.user));
        subTitle1 = ((TextView) findViewById(com.quadarix.app.R.id.subtitle1));
        subTitle2 = ((TextView) findViewById(com.quadarix.app.R.id.subtitle2));

        Typeface face = TypefaceUtil.getSourceSansTypeface(this);
        username.setTypeface(face);
        subTitle1.setTypeface(face);
        subTitle2.setTypeface(face);
        topImage = ((ImageView) findViewById(com.quadarix.app.R.id.pa_image));
        username.setText(PrefManager.getInstance().getUserSet());
        // Only a stored 0 sets the header image and subtitle texts. For -1 and every other value,
        // these views keep what the inflated layout gave them.
        if (oldNewValue == 0) {
            topImage.setImageResource(R.drawable.allergens_icon);
            subTitle1.setText(R.string.activity_allergen_tab_subtitle1_text);
            subTitle2.setText(R.string.activity_allergen_tab_subtitle2_text);
        }
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        TabLayout.Tab firstTab = tabLayout.newTab(); // Create a new Tab
        firstTab.setText("All Products"); // set the Text for the first Tab
        tabLayout.addTab(firstTab); // add the tab in the TabLayout
        TabLayout.Tab secondTab = tabLayout.newTab(); // Create a new Tab
        secondTab.setText("All Allergens"); // set the Text for the second Tab
        tabLayout.addTab(secondTab); // add the tab in the TabLayout
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // The page adapter receives the tab count, which is 2 here because exactly two tabs were
        // added above. Adding or removing a tab changes this number.
        final AllergenPageAdapter adapter = new AllergenPageAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // Swiping the pager moves the tab indicator, while tab selections go to
        // ExternalTabSelectedListener, which is given the pager. Together these keep the tabs and
        // the pages in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new ExternalTabSelectedListener(viewPager));
    }

}
