package com.quadarix.app.mono.upgrade_ble_work.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.allergens.CategoryAllAdapter;
import com.quadarix.app.mono.allergens.CategoryAllergen;
import com.quadarix.app.mono.cooking_and_chilling.CategoryObject;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.upgrade_ble_work.activities.BleGattControlActivity;
import com.quadarix.app.mono.upgrade_ble_work.adapter.NewCategoryAdapter;
import com.quadarix.app.mono.utils.ExtensionsKt;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the categories of the current hand probe, or allergen categories when FromAllergens is
 * set. Both are sorted by name, and any name containing Refrigeration is left out.
 */
public class CategoryFragment extends BaseFragment {

    private ImageView topIcon;
    private RecyclerView recyclerView;
    private TextView noProductsAssociated;
    private TextView username;
    private TextView subtitle1;
    private TextView subtitle2;

    /**
     * topIcon exists only for config values 0 and -1, the same check onCreateView uses to look it
     * up. For other values it is not touched.
     */
    private void showAllergenList(int oldNewValue) {
        subtitle1.setText(ExtensionsKt.getResourceString(l1(), R.string.activity_allergen_query_subtitle1_text));
        subtitle2.setText(ExtensionsKt.getResourceString(l1(), R.string.activity_category_subtitle2_text));

        if (oldNewValue == 0 || (oldNewValue == -1)) {
            topIcon.setImageResource(R.drawable.allergens_icon);
        }

        List<CategoryAllergen> categoryAllergenList = BaseTaskService.categoryRS.m();
        List<CategoryAllergen> tmpCategoryAllergenList = new ArrayList<>();
        for (CategoryAllergen item : categoryAllergenList) {
            // Case-sensitive substring match, so only names spelled with a capital R are dropped.
            if (item.getName().contains("Refrigeration")) {
                continue;
            }
            tmpCategoryAllergenList.add(item);
        }
        tmpCategoryAllergenList.sort(Comparator.comparing(CategoryAllergen::getName));
        CategoryAllAdapter adapter = new CategoryAllAdapter(tmpCategoryAllergenList);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        adapter.notifyDataSetChanged();
    }


    private void showCategoryList(){

        List<CategoryObject> categoryObjectList = BaseTaskService.handprobeCategoryRS.m();


        List<CategoryObject> tmpList = new ArrayList<>();

        // An empty source list shows the no-products text. If every item is filtered out, the list
        // is still shown, just empty.
        if (categoryObjectList.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            noProductsAssociated.setVisibility(View.VISIBLE);
        } else {

            recyclerView.setVisibility(View.VISIBLE);
            noProductsAssociated.setVisibility(View.GONE);

            // With no stored probe number this is 0, so only categories with probe 0 are kept.
            int p = BleGattControlActivity.getPrefManager().getIntWithDefault("handprobe_no", 0);

            for(CategoryObject item : categoryObjectList){
                if (item.getHandprobeNo() == p) {
                    if (item.getCategoryName().contains("Refrigeration")) {
                        continue;
                    }
                    tmpList.add(item);
                }
            }

            tmpList.sort(Comparator.comparing(CategoryObject::getCategoryName));

            NewCategoryAdapter adapter = new NewCategoryAdapter(tmpList, mActivity);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
            adapter.notifyDataSetChanged();
        }
    }

    public static CategoryFragment newInstance() {
        return new CategoryFragment();
    }

    @Override
    protected void initData() {

            // Unset reads as -1 and is handled the same as 0.
            int oldNewValue = BleGattControlActivity.getPrefManager().getIntWithDefault("OldNewConfig", -1);

            if (oldNewValue == 0 || (oldNewValue == -1)) {
                topIcon.setImageResource(R.drawable.probe_icon_2022);
            }

            subtitle1.setText(ExtensionsKt.getResourceString(l1(), R.string.activity_category_subtitle1_text));
            subtitle2.setText(ExtensionsKt.getResourceString(l1(), R.string.activity_category_subtitle2_text));

            Typeface tf2 = TypefaceUtil.getSourceSansTypeface(mActivity);

            username.setTypeface(tf2);
            subtitle2.setTypeface(tf2);
            subtitle1.setTypeface(tf2);

            // This overrides the subtitle1 text set a few lines above.
            if (BleGattControlActivity.getPrefManager().getBoolean("TaskProbe")) {
                subtitle1.setText(R.string.activity_procedure_subtitle1_text);
            } else
                subtitle1.setText(ExtensionsKt.getResourceString(mActivity, R.string.activity_probe_selection_subtitle1_text));


            // here set name of user
            username.setText(BleGattControlActivity.getPrefManager().getUserSet());

            recyclerView.setVisibility(View.VISIBLE);

            if (BleGattControlActivity.getPrefManager().getBooleanWithDefault("FromAllergens", false)) {
                // open allergen list
                showAllergenList(oldNewValue);
            } else {
                // open category list
                showCategoryList();
            }
    }

    @Override
    public void m0(Bundle savedInstanceState) {
        super.m0(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mView;

        int oldNewValue = BleGattControlActivity.getPrefManager().getIntWithDefault("OldNewConfig", -1);

        // Values 1 and -2 select the old layout; every other value, including unset -1, uses the
        // new one.
        if (oldNewValue == 1 || (oldNewValue == -2)) {

            mView = inflater.inflate(R.layout.activity_category_old, container, false);
        } else {

            mView = inflater.inflate(R.layout.activity_category, container, false);
        }

        // Keep this check in step with those in initData and showAllergenList; they use topIcon
        // only under the same values.
        if (oldNewValue == 0 || (oldNewValue == -1)) {
            topIcon = (ImageView) mView.findViewById(com.quadarix.app.R.id.pa_image);
        }


        recyclerView = mView.findViewById(R.id.category_list);
        noProductsAssociated = mView.findViewById(R.id.textView10);

        username = (TextView) mView.findViewById(com.quadarix.app.R.id.user);
        subtitle1 = (TextView) mView.findViewById(com.quadarix.app.R.id.subtitle1);
        subtitle2 = (TextView) mView.findViewById(com.quadarix.app.R.id.subtitle2);


        // initData writes to the views bound above, so it must stay after these lookups.
        initData();
        return mView;
    }

    /**
     * Clears every view reference set in onCreateView.
     */
    @Override
    public void t0() {
        super.t0();
        topIcon = null;
        recyclerView = null;
        noProductsAssociated = null;
        username = null;
        subtitle1 = null;
        subtitle2 = null;
    }
}
