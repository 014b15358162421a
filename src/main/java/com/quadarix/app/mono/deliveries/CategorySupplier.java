/*
 * Lists the product categories of the supplier stored under "Supplier_no". onCreate copies the
 * full supplier-product list from BaseTaskService and keeps only that supplier's products. It adds
 * each category id once, in the order first met, with the name of the first product seen in it.
 * CategorySupplierAdapter then shows these categories and opens the product screen for the one
 * tapped.
 */
package com.quadarix.app.mono.deliveries;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.ArrayList;
import java.util.List;

public class CategorySupplier extends BaseActivity {

    TextView username, subtitle1, subtitle2;
    ArrayList<SupplierCategoryObject> listCategory;
    List<SupplierProduct> listTotal;
    CategorySupplierAdapter adapter;
    int supplierNo = 0;
    RecyclerView recyclerView;

    /**
     * Returns true when any entry has the given id; an empty list gives false. Together with the
     * loop in onCreate, the work grows with products times categories.
     */
    public boolean hasCategory(ArrayList<SupplierCategoryObject> list, int categoryId) {
        for (int l = 0; l < list.size(); l++) {
            if (list.get(l).getId() == categoryId)
                return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_supplier);
        username = findViewById(com.quadarix.app.R.id.user);
        subtitle1 = findViewById(com.quadarix.app.R.id.subtitle1);
        subtitle2 = findViewById(com.quadarix.app.R.id.subtitle2);

        Typeface typeface = TypefaceUtil.getSourceSansTypeface(this);
        username.setTypeface(typeface);
        subtitle2.setTypeface(typeface);
        subtitle1.setTypeface(typeface);
        username.setText(PrefManager.getInstance().getUserSet());

        recyclerView = findViewById(R.id.category_list);
        listCategory  = new ArrayList<>();
        listTotal  = new ArrayList<>();
        // Defaults to 0 when no supplier is stored, in which case only products with supplier
        // number 0 match.
        supplierNo = PrefManager.getInstance().getIntWithDefault("Supplier_no", 0);
        listTotal = BaseTaskService.supplierProductRS.copyList();
        // For example, products with (supplier 7, category 3), (7, 5), (8, 3) and (7, 3), with
        // supplier 7 chosen, give categories [3, 5]. The third product belongs to another supplier
        // and the fourth repeats category 3.
        for (int h = 0; h < listTotal.size(); h++) {
            if (listTotal.get(h).getSupplierNo() == supplierNo) {
                if(!hasCategory(listCategory, listTotal.get(h).getCategoryId()))
                    listCategory.add(new SupplierCategoryObject(listTotal.get(h).getCategoryId(), listTotal.get(h).getCategoryName()));
            }
        }
        adapter = new CategorySupplierAdapter(listCategory);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter.notifyDataSetChanged();
    }
}
