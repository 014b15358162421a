/*
 * Lists the hand-probe products in the category stored under CategoryId and narrows them with a
 * search box. onCreate builds the list once from BaseTaskService.handprobeProductRS and hands it
 * to ProductAdapter, whose filter receives every search text. onResume clears search focus and
 * redraws the list.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.ArrayList;
import java.util.List;

public class ProductActivity extends BaseActivity {

    private ProductAdapter adapter;
    private SearchView searchView;

    /**
     * Typing and submitting both run the adapter's filter on the current text, and returning true
     * tells SearchView the event is handled; it relies on adapter being set in onCreate.
     */
    private final SearchView.OnQueryTextListener listener=new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            adapter.getFilter().filter(query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            adapter.getFilter().filter(newText);
            return true;
        }
    };

    @SuppressLint("NotifyDataSetChanged")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);
        TextView user = findViewById(com.quadarix.app.R.id.user);
        TextView site = findViewById(R.id.site);
        TextView area = findViewById(R.id.area);
        searchView = findViewById(R.id.searchView);
        // The search field is expanded and shown open at once, while the hidden soft-input mode
        // and clearFocus keep the keyboard closed until the user taps it.
        searchView.onActionViewExpanded();
        searchView.setQueryHint("Search Product...");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(listener);
        searchView.clearFocus();
        ArrayList<ProductObject> ListaProduct = new ArrayList<>();



        Typeface tf = TypefaceUtil.getSourceSansTypeface(this);

        user.setTypeface(tf);
        site.setTypeface(tf);
        area.setTypeface(tf);

        user.setText(PrefManager.getInstance().getUserName());
        site.setText(PrefManager.getInstance().getString("SiteSet","SiteName"));

        RecyclerView probeRecyclerView;
        probeRecyclerView = findViewById(R.id.lista_product);

        // CategoryId defaults to 0; only products whose category id equals it are listed. Example:
        // CategoryId 4 keeps products of category 4 and drops the rest.
        int categoryId = PrefManager.getInstance().getInt("CategoryId",0);
        List<ProductObject> products = BaseTaskService.handprobeProductRS.getList();
        for(ProductObject product1: products){
            if(product1.getCategoryId() == categoryId){
                ListaProduct.add(product1);
            }
        }

        adapter = new ProductAdapter(ListaProduct);
        probeRecyclerView.setAdapter(adapter);
        probeRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter.notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    protected void onResume() {
        super.onResume();
        // Focus is cleared again on each return so the keyboard does not open by itself, and the
        // list is redrawn.
        searchView.clearFocus();
        adapter.notifyDataSetChanged();

    }
}
