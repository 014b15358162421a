/*
 * Lists the products of one supplier within one category so the user can pick one. onCreate
 * filters the product list held by BaseTaskService.supplierProductRS, using the supplier number
 * and category id stored in preferences. It shows the matches through ProductSupplierAdapter,
 * whose row tap saves the chosen product and finishes this screen.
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

public class ProductSupplier extends BaseActivity {
    TextView username;
    TextView subTitle;
    TextView subTitle2;
    List<SupplierProduct> listToFilter;
    ArrayList<SupplierProduct> listFiltered;
    RecyclerView recyclerView;
    ProductSupplierAdapter adapter;
    int categoryId;
    int supplierNo = 0;

    @Override
    public void onBackPressed() {
            // Back only closes the screen and stores no product, so any previously saved product
            // choice stays as it was.
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_supplier);

        username = (TextView) findViewById(com.quadarix.app.R.id.user);
        subTitle =(TextView) findViewById(com.quadarix.app.R.id.subtitle1);
        subTitle2 = (TextView) findViewById(com.quadarix.app.R.id.subtitle2);

        listFiltered = new ArrayList<SupplierProduct>();

        Typeface myCustomFont = TypefaceUtil.getSourceSansTypeface(this);
        username.setTypeface(myCustomFont);
        subTitle.setTypeface(myCustomFont);
        subTitle2.setTypeface(myCustomFont);
        username.setText(PrefManager.getInstance().getUserSet());

        // The full product list is read from BaseTaskService's static result set and then filtered
        // locally.
        listToFilter = BaseTaskService.supplierProductRS.getList();
        // Missing keys default to 0, so when neither key is stored only products with supplier 0
        // and category 0 are kept.
        categoryId = PrefManager.getInstance().getIntWithDefault("CategorySupplierId",0);
        supplierNo = PrefManager.getInstance().getIntWithDefault("Supplier_no",0);
        // Supplier number and category id must both match; for example, with supplier 7 and
        // category 3, a product of supplier 7 in category 4 is left out.
        for (int i=0; i< listToFilter.size();i++) {
            if (listToFilter.get(i).getSupplierNo() == supplierNo && listToFilter.get(i).getCategoryId() == categoryId) {
                listFiltered.add(listToFilter.get(i));
            }
        }
        // The adapter gets the filtered list already complete, so the later notifyDataSetChanged
        // finds nothing new to show.
        adapter = new ProductSupplierAdapter(listFiltered);

        recyclerView = (RecyclerView) findViewById(R.id.lista_product);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter.notifyDataSetChanged();
    }
}
