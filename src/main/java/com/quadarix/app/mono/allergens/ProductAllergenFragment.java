/*
 * Shows a searchable list of product allergen entries whose id equals the category id stored under
 * "CategoryAllId" in preferences. onCreateView sets up the search box, selects and sorts the
 * matching entries by name, and hands them to a ProductAllergenAdapter shown in a vertical
 * RecyclerView. Typed text reaches the adapter's filter through the listener field, which reads
 * the adapter field, so onCreateView must run before any query text arrives.
 */
package com.quadarix.app.mono.allergens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.utility.PrefManager;

import java.util.ArrayList;
import java.util.Comparator;

public class ProductAllergenFragment extends Fragment {
	private ProductAllergenAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_product, container, false);
		int categoryId = PrefManager.getInstance().getInt("CategoryAllId");
		SearchView searchView = (SearchView) view.findViewById(R.id.searchView);
		// Expanding the box, keeping it un-iconified, hiding the soft keyboard and then clearing
		// focus leaves the search field open without the keyboard popping up on entry.
		searchView.onActionViewExpanded();
		searchView.setQueryHint("Search Product...");
		if (getActivity()!=null&&getActivity().getWindow()!=null)
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		searchView.setIconified(false);
		searchView.setOnQueryTextListener(listener);
		searchView.clearFocus();
		ArrayList<ProductAllergen> listTest = new ArrayList<>();
		ArrayList<ProductAllergen> list = BaseTaskService.productAllergenRS.getAll();
		for (ProductAllergen category : list) {
			// Each entry's own id is compared to the stored category id; with a stored value of 3,
			// only entries whose getId() is 3 are kept, and no match yields an empty list.
			if (category.getId() == categoryId) listTest.add(category);
		}
		// Comparator.comparing calls compareTo on the names, so a null name throws
		// NullPointerException here.
		listTest.sort(Comparator.comparing(ProductAllergen::getName));
		adapter = new ProductAllergenAdapter(listTest);
		RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.lista_product);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		adapter.notifyDataSetChanged();
		return view;
	}

	private final SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextSubmit(String newText) {
			// Returning false leaves the submit to SearchView's default handling.
			return false;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			adapter.getFilter().filter(newText);
			return true;
		}
	};
}
