/*
 * Builds the product list for the category stored in CategoryId and shows it through a
 * ProductAdapter under a search field. The source depends on TaskValueType. Value tasks read
 * BaseTaskService.productFridgeRS filtered by category. Other tasks read handprobeProductRS
 * filtered by category and by the handprobe_no preference. The list is sorted by name before the
 * adapter is built, and the search listener forwards each query to the adapter's filter.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.utility.LayoutUtil;
import com.quadarix.app.mono.main.utility.PrefManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.stream.Collectors;

public class ProductFragment extends Fragment {
    /**
     * Created in onCreateView and used by the search listener, which only receives queries once
     * the view is shown.
     */
    private ProductAdapter productAdapter;
    private int categoryId = 0;

    /**
     * onQueryTextSubmit and onQueryTextChange pass their query to the adapter filter, so clearing the text restores the full list.
     */
    private final SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            productAdapter.getFilter().filter(query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            productAdapter.getFilter().filter(newText);
            return true;
        }
    };

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view;
        int oldNewValue = PrefManager.getInstance().getInt("OldNewConfig", -1);
        // 1 or -2 picks fragment_product; any other value, including the -1 default, picks
        // fragment_product_new.
        if (oldNewValue == 1 || oldNewValue == -2) {
            view = inflater.inflate(R.layout.fragment_product, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_product_new, container, false);
        }

        categoryId = PrefManager.getInstance().getInt("CategoryId", 0);
        final SearchView search = view.findViewById(R.id.searchView);
        // Expanded and de-iconified so the field appears open, then cleared of focus so it takes
        // no input until tapped.
        search.onActionViewExpanded();

        search.setQueryHint("Search Product...");
        LayoutUtil.setSoftInputAlwaysHidden(getActivity());
        search.setIconified(false);
        search.setOnQueryTextListener(listener);
        search.clearFocus();
        ArrayList<ProductObject> products = new ArrayList<>();
        // Defaults to 0 when no handprobe number is stored; only products whose handprobe number
        // matches are kept.
        int handprobeNo = PrefManager.getInstance().getInt("handprobe_no", 0);

        if (PrefManager.getInstance().getBoolean("TaskValueType", false)) {
            products = (ArrayList<ProductObject>) BaseTaskService.productFridgeRS.getList()
                    .stream()
                    .filter(productObject -> productObject.getCategoryId() == categoryId)
                    .collect(Collectors.toList());
        }
        else {
            for (ProductObject productObject : BaseTaskService.handprobeProductRS.getList()) {
                if (productObject.getCategoryId() == categoryId && productObject.getHandprobeNo() == handprobeNo) {
                    products.add(productObject);
                }
            }
        }

        // Sorts in place by product name; for example Salmon, Beef, Chicken become Beef, Chicken,
        // Salmon. String ordering is case-sensitive, so uppercase initials sort before lowercase
        // ones.
        products.sort(Comparator.comparing(Product::getProductName));

        productAdapter = new ProductAdapter(products);
        RecyclerView rv = view.findViewById(R.id.lista_product);

        rv.setAdapter(productAdapter);
        rv.setLayoutManager(new LinearLayoutManager(this.getContext()));
        productAdapter.notifyDataSetChanged();
        return view;
    }
}
