/*
 * Builds a two-tab product screen whose pages come from NewPageAdapter inside a ViewPager.
 * onCreateView chooses between two layouts from the OldNewConfig preference and hands the view to
 * initViews. initViews fills the header texts, adds the tabs, then links pager and tabs in both
 * directions. The first subtitle reflects which task-type flag is set in preferences.
 */
package com.quadarix.app.mono.upgrade_ble_work.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quadarix.app.R;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.upgrade_ble_work.adapter.NewPageAdapter;
import com.quadarix.app.mono.utils.ExtensionsKt;
import com.quadarix.app.mono.utils.ExternalTabSelectedListener;
import com.quadarix.app.mono.utils.TypefaceUtil;

public class ProductTabFragment extends BaseFragment {

    /**
     * Nothing to load here; all setup is done in initViews, called from onCreateView.
     */
    @Override
    protected void initData() {
    }

    /**
     * Tabs must be added before the adapter is created, because the adapter receives the tab count
     * at that moment.
     */
    private void initViews(View rootView) {
        // The user and subtitle views use ids from com.quadarix.app.R, while the tabs, pager and
        // image use com.quadarix.app.mono.R. The inflated layout must hold all of them.
        TextView textViewUser = rootView.findViewById(R.id.user);
        Typeface sourcSans = TypefaceUtil.getSourceSansTypeface(requireContext());
        TextView subtitle1 = rootView.findViewById(R.id.subtitle1);
        TextView subtitle2 = rootView.findViewById(R.id.subtitle2);
        ImageView paImage = rootView.findViewById(R.id.pa_image);
        TabLayout tabLayout = rootView.findViewById(com.quadarix.app.mono.R.id.tab_layout);
        final ViewPager viewPager = rootView.findViewById(com.quadarix.app.mono.R.id.pager);
        paImage.setImageResource(com.quadarix.app.mono.R.drawable.probe_icon_2022);
        TabLayout.Tab tab1 = tabLayout.newTab();
        tab1.setText(ExtensionsKt.getResourceString(mActivity, com.quadarix.app.mono.R.string.activity_product_tab_tab1_text));
        tabLayout.addTab(tab1);
        TabLayout.Tab tab2 = tabLayout.newTab();
        tab2.setText(ExtensionsKt.getResourceString(mActivity, com.quadarix.app.mono.R.string.activity_product_tab_tab2_text));
        tabLayout.addTab(tab2);
        subtitle2.setText(com.quadarix.app.mono.R.string.activity_product_tab_subtitle2_text);
        // TaskProbe wins over TaskValueType: with both set, the procedure subtitle is shown, and
        // with neither set, the probe-selection text is shown.
        if (PrefManager.getInstance().getBooleanWithDefault("TaskProbe", false)) {
            subtitle1.setText(com.quadarix.app.mono.R.string.activity_procedure_subtitle1_text);
        } else if (PrefManager.getInstance().getBooleanWithDefault("TaskValueType", false)) {
            subtitle1.setText("Value Recording");
        } else {
            subtitle1.setText(ExtensionsKt.getResourceString(requireContext(), com.quadarix.app.mono.R.string.activity_probe_selection_subtitle1_text));
        }
        textViewUser.setTypeface(sourcSans);
        textViewUser.setText(PrefManager.getInstance().getUserSet());
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // tabLayout.getTabCount() is 2 here, from the two tabs added above.
        // getChildFragmentManager ties the page fragments to this fragment rather than to the
        // activity.
        final NewPageAdapter adapter = new NewPageAdapter(getChildFragmentManager(), tabLayout.getTabCount(), mActivity);
        viewPager.setAdapter(adapter);
        // Page swipes update the selected tab through this listener, while the
        // ExternalTabSelectedListener given the pager handles the tab-to-page direction.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new ExternalTabSelectedListener(viewPager));
    }

    public static ProductTabFragment newInstance() {
        return new ProductTabFragment();
    }

    /**
     * onStart, onStop and onDestroy only call the superclass and add no behavior.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView;
        // 1 or -2 selects activity_product_tab, and anything else, including the unset default -1,
        // selects activity_product_tab_new. Either layout must hold every id initViews looks up.
        int r = PrefManager.getInstance().getIntWithDefault("OldNewConfig", -1);
        if (r == 1 || r == -2) {
            rootView = inflater.inflate(com.quadarix.app.mono.R.layout.activity_product_tab, container, false);
        } else {
            rootView = inflater.inflate(com.quadarix.app.mono.R.layout.activity_product_tab_new, container, false);
        }
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
