/*
 * Builds a category list in one of two modes chosen by the "FromAllergens" preference. In allergen
 * mode it shows allergen categories from BaseTaskService.categoryRS through CategoryAllAdapter.
 * Otherwise it shows hand-probe categories from BaseTaskService.handprobeCategoryRS through
 * CategoryAdapter, keeping only those for the stored "handprobe_no". In both modes, names
 * containing "Refrigeration" are dropped and the rest are sorted by name. Back navigation clears
 * the Bluetooth-continuation flags and then either reopens the allergens screen or stops
 * BluetoothScanService. A PowerConnectionReceiver is created once in onCreate and is registered
 * and unregistered with the resume/pause cycle.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.allergens.AllergenTab;
import com.quadarix.app.mono.allergens.CategoryAllAdapter;
import com.quadarix.app.mono.allergens.CategoryAllergen;
import com.quadarix.app.mono.bluetooth.BluetoothScanService;
import com.quadarix.app.mono.bluetooth.CallbackBle;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.ui.PowerConnectionReceiver;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.todays_checks.InvokeActUtil;
import com.quadarix.app.mono.utils.ExtensionsKt;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class CategoryActivity extends BaseActivity {

    private ImageView topIcon;
    private PowerConnectionReceiver powerConnectionReceiver;

    /**
     * Looked up from the PrefManager singleton on every call rather than cached in a field.
     */
    private PrefManager getPrefManager() {
        return PrefManager.getInstance();
    }

    @Override
    public void onBackPressed() {
        // Every branch clears "StillConnected", "BTContinue" and CallbackBle.shouldContinue before
        // finishing. The first two branches then return to the allergens screen, while the last
        // one stops the scan service instead.
        if (getPrefManager().getBooleanWithDefault("FromMeal", false) ||
                getPrefManager().getBooleanWithDefault("FromSettings", false)) {
            getPrefManager().setBoolean("StillConnected", false);
            CallbackBle.shouldContinue = false;
            getPrefManager().setBoolean("BTContinue", false);
            InvokeActUtil.getDefault().openAllergens(this);
            finish();
        } else if (getPrefManager().getBooleanWithDefault("FromCanEat", false) ||
                getPrefManager().getBooleanWithDefault("FromCantEat", false)) {
            getPrefManager().setBoolean("StillConnected", false);
            CallbackBle.shouldContinue = false;
            getPrefManager().setBoolean("BTContinue", false);
            InvokeActUtil.getDefault().openAllergens(this);
            finish();
        } else {
            getPrefManager().setBoolean("StillConnected", false);
            CallbackBle.shouldContinue = false;
            getPrefManager().setBoolean("BTContinue", false);
            // Only the fallback branch, reached when none of the four "From..." flags is set,
            // stops BluetoothScanService.
            stopService(new Intent(this, BluetoothScanService.class));
            finish();
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key reads as -1. The values 1 or -2 select the old layout, and everything else
        // selects the new one. topIcon is only looked up for 0 or -1, and every later use of it
        // checks the same two values. So for a value such as 2 it stays null but is never touched.
        int flag = getPrefManager().getIntWithDefault("OldNewConfig", -1);
        if (flag == 1 || flag == -2) {
            setContentView(R.layout.activity_category_old);
        } else {
            setContentView(R.layout.activity_category);
        }
        // Created once per activity instance, so the onResume and onPause calls register and
        // unregister this same object.
        powerConnectionReceiver = new PowerConnectionReceiver();
        if (flag == 0 || flag == -1) {
            topIcon = findViewById(com.quadarix.app.R.id.pa_image);
        }

        TextView txt_noresult = findViewById(R.id.textView10);
        // Hidden by default and made visible only when the hand-probe category list comes back
        // empty.
        txt_noresult.setVisibility(View.GONE);

        ArrayList<CategoryObject> category = new ArrayList<>();
        ArrayList<CategoryAllergen> category2 = new ArrayList<>();

        //access the elements of the layout
        TextView titlte1 = findViewById(com.quadarix.app.R.id.user);
        TextView sub_titlte = findViewById(com.quadarix.app.R.id.subtitle1);
        TextView sub_titlte2 = findViewById(com.quadarix.app.R.id.subtitle2);
        if (flag == 0 || flag == -1) {
            topIcon.setImageResource(R.drawable.probe_icon_2022);
        }

        // The first subtitle set here is always replaced a few lines below by the TaskProbe
        // branch, and again in allergen mode.
        sub_titlte.setText(ExtensionsKt.getResourceString(this, R.string.activity_category_subtitle1_text));
        sub_titlte2.setText(ExtensionsKt.getResourceString(this, R.string.activity_category_subtitle2_text));
        Typeface source_sans = TypefaceUtil.getSourceSansTypeface(this);
        titlte1.setTypeface(source_sans);
        sub_titlte2.setTypeface(source_sans);
        sub_titlte.setTypeface(source_sans);
        // getBoolean is called without a default, unlike the other flag reads in this class.
        if(getPrefManager().getBoolean("TaskProbe")){
            sub_titlte.setText(R.string.activity_procedure_subtitle1_text);
        }else {
            sub_titlte.setText(ExtensionsKt.getResourceString(this, R.string.activity_probe_selection_subtitle1_text));
        }
        titlte1.setText(getPrefManager().getUserSet());

        RecyclerView mRecyclerView = findViewById(R.id.category_list);
        mRecyclerView.setVisibility(View.VISIBLE);


        // The choice of mode fixes both the data source and the adapter type for the whole screen.
        if (getPrefManager().getBooleanWithDefault("FromAllergens", false)) {
            sub_titlte.setText(ExtensionsKt.getResourceString(this, R.string.activity_allergen_query_subtitle1_text));
            sub_titlte2.setText(ExtensionsKt.getResourceString(this, R.string.activity_category_subtitle2_text));
            if (flag == 0 || flag == -1) {
                topIcon.setImageResource(R.drawable.allergens_icon);
            }
            for (CategoryAllergen categoryAllergen: BaseTaskService.categoryRS.getItems()){
                // String.contains is case-sensitive. For example, "Refrigeration Units" is
                // excluded, but "refrigeration units" would be kept.
                if (!categoryAllergen.getName().contains("Refrigeration")){
                    category2.add(categoryAllergen);
                }
            }
            // Comparator.comparing on a String compares by character code, so uppercase names sort
            // before lowercase ones.
            category2.sort(Comparator.comparing(CategoryAllergen::getName));
            CategoryAllAdapter mAdapter;
            mAdapter = new CategoryAllAdapter(category2);
            // A category opens its products and the allergens in AllergenTab, whose back returns here.
            mAdapter.setListener((categoryAllergen, items) -> {
                // The chosen category is handed on through preferences rather than as intent
                // extras.
                getPrefManager().setInt("CategoryAllId", categoryAllergen.getId());
                getPrefManager().setString("CategoryAllName", categoryAllergen.getName());
                startActivity(new Intent(this, AllergenTab.class));
            });
            mRecyclerView.setAdapter(mAdapter);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            mAdapter.notifyDataSetChanged();
        } else {
            final List<CategoryObject> categories = BaseTaskService.handprobeCategoryRS.getItems();
            // The empty check looks at the unfiltered list. If categories exist but none match the
            // probe number, the list is shown empty and the no-result text stays hidden.
            if (categories.size() == 0) {
                mRecyclerView.setVisibility(View.GONE);
                txt_noresult.setVisibility(View.VISIBLE);
            } else {
                mRecyclerView.setVisibility(View.VISIBLE);
                txt_noresult.setVisibility(View.GONE);
                // A missing "handprobe_no" reads as 0. For example, with unitNo 2 and categories
                // tagged with probes 1 and 2, only those tagged 2 are kept.
                int unitNo = getPrefManager().getIntWithDefault("handprobe_no", 0);
                for (CategoryObject categoryObject : categories){
                    if (categoryObject.getHandprobeNo() == unitNo && !categoryObject.getCategoryName().contains("Refrigeration"))
                        category.add(categoryObject);
                }
                category.sort(Comparator.comparing(CategoryObject::getCategoryName));
                RecyclerView.Adapter mAdapter;
                mAdapter = new CategoryAdapter(category);
                mRecyclerView.setAdapter(mAdapter);
                mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so the receiver is registered only while the
        // activity is in the foreground.
        unregisterReceiver(powerConnectionReceiver);
        super.onPause();
    }

    /**
     * Charger connect and disconnect broadcasts reach the receiver created in onCreate. It is
     * unregistered in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter powerConnectedFilter = new IntentFilter();
        powerConnectedFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        powerConnectedFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(powerConnectionReceiver, powerConnectedFilter);
    }
}
