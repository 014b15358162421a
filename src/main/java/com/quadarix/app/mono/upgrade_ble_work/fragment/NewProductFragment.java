/*
 * Shows a searchable, name-sorted product list for the category stored in preferences.
 * onCreateView picks one of two layouts, reads the category id and wires the search box. initData
 * then calls loadProducts, which takes products from BaseTaskService's fridge or hand-probe store
 * depending on the TaskValueType flag and hands them to a NewProductAdapter. Search text goes to
 * that adapter's filter, so the adapter must exist before any query arrives.
 */
package com.quadarix.app.mono.upgrade_ble_work.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.cooking_and_chilling.Product;
import com.quadarix.app.mono.cooking_and_chilling.ProductObject;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.utility.LayoutUtil;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.upgrade_ble_work.adapter.NewProductAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class NewProductFragment extends BaseFragment {

    private View rootView;
    RecyclerView recyclerView;
    private NewProductAdapter productAdapter;
    /**
     * Overwritten by the CategoryId preference in onCreateView; it stays 0 until then.
     */
    private int categoryId = 0;

    @Override
    protected void initData() {
        loadProducts();
    }

    /**
     * Uses recyclerView, which is only set in onCreateView, so this must run after the view
     * exists. Each call builds a fresh adapter, which replaces the one the search listener
     * filters.
     */
    protected void loadProducts() {
        int handprobeNo;
        ArrayList<ProductObject> pppp = new ArrayList<>();
        handprobeNo = PrefManager.getInstance().getIntWithDefault("handprobe_no", 0);
        // With TaskValueType set, fridge products match on category alone. Otherwise hand-probe
        // products must match both the category and the handprobe_no preference; for example,
        // category 3 and probe 2 keeps only items with both values.
        if (PrefManager.getInstance().getBooleanWithDefault("TaskValueType", false)) {
            pppp = (ArrayList<ProductObject>) BaseTaskService.productFridgeRS.getAll().stream()
                    .filter(product -> product.getCategoryId() == categoryId).collect(Collectors.toList());
        } else {
            List<ProductObject> ppp = BaseTaskService.handprobeProductRS.getAll();
            for (ProductObject p : ppp) {
                if (p.getCategoryId() == categoryId && p.getHandprobeNo() == handprobeNo) pppp.add(p);
            }
        }
        // Sorts in place by product name before the adapter sees the list, so the list opens in
        // name order.
        pppp.sort(Comparator.comparing(Product::getProductName));
        productAdapter = new NewProductAdapter(pppp, mActivity);
        recyclerView.setAdapter(productAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        productAdapter.notifyDataSetChanged();
    }

    /**
     * Both callbacks return true to mark the event as handled by this listener.
     */
    private final SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            productAdapter.getFilter().filter(query);
            return true;
        }

        // Typing filters too, so clearing the text brings the full list back.
        @Override
        public boolean onQueryTextChange(String newText) {
            productAdapter.getFilter().filter(newText);
            return true;
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Values 1 and -2 select the older fragment_product layout. Any other value, including the
        // default -1 when the key is unset, selects fragment_product_new.
        int r = com.quadarix.app.mono.main.utility.PrefManager.getInstance().getIntWithDefault("OldNewConfig", -1);
        if (r == 1 || r == -2) {
            rootView = inflater.inflate(R.layout.fragment_product, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_product_new, container, false);
        }
        categoryId = PrefManager.getInstance().getIntWithDefault("CategoryId", 0);

        SearchView searchView = rootView.findViewById(R.id.searchView);
        recyclerView = rootView.findViewById(R.id.lista_product);

        // The box is expanded and set un-iconified so the field shows open. clearFocus comes last,
        // after the listener is attached, so the field is left without focus.
        searchView.onActionViewExpanded();  // Expand it
        searchView.setQueryHint("Search Product..."); // Set the hint
        LayoutUtil.setSoftInputAlwaysHidden(mActivity);
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(listener);
        searchView.clearFocus();
        return rootView;

    }
}
