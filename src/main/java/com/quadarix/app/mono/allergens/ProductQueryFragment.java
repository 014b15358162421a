/*
 * Shows a header and a searchable, name-sorted list of product allergen entries matching the
 * "CategoryAllId" preference. The "OldNewConfig" preference selects which layout is used. The
 * fragment registers itself as the adapter's listener, so a tapped entry reaches onProductClick.
 * That method writes the product id to preferences. When the "FromMeal" or "FromSettings" flag is
 * set, it also stores the name and opens AllergenFilteredFragment. The search listener filters
 * through the adapter field, so it relies on onCreateView having run first.
 */
package com.quadarix.app.mono.allergens;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.ui.BaseFragment;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.ArrayList;
import java.util.Objects;

public class ProductQueryFragment extends BaseFragment implements ProductAllergenAdapterListener {

	RecyclerView recyclerView;
	SearchView searchView;
	ArrayList<ProductAllergen> listTest;
	ProductAllergenAdapter adapter;
	TextView username;
	ImageView topImage;
	TextView subTitle1;
	TextView subTitle2;
	int categoryId = 0;
	int oldNewValue = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// An unset key yields -1, so a fresh install falls through to the newer layout; only 1 or
		// -2 pick the old one.
		oldNewValue = PrefManager.getInstance().getIntWithDefault("OldNewConfig", -1);
		View view;
		if (oldNewValue == 1 || oldNewValue == -2) {
			view = inflater.inflate(R.layout.activity_product_query_old, container, false);
		} else {
			view = inflater.inflate(R.layout.activity_product_query, container, false);
		}
		// These ids come from com.quadarix.app.R, not the module's R. Both layouts must contain
		// these views, or the setTypeface calls below throw NullPointerException.
		username = view.findViewById(com.quadarix.app.R.id.user);
		subTitle1 = view.findViewById(com.quadarix.app.R.id.subtitle1);
		subTitle2 = view.findViewById(com.quadarix.app.R.id.subtitle2);
		Typeface typeface = TypefaceUtil.getSourceSansTypeface(getActivity());
		username.setTypeface(typeface);
		subTitle2.setTypeface(typeface);
		subTitle1.setTypeface(typeface);
		topImage = view.findViewById(com.quadarix.app.R.id.pa_image);
		username.setText(PrefManager.getInstance().getUserSet());
		topImage.setImageResource(R.drawable.allergens_icon);
		subTitle1.setText(R.string.activity_product_query_subtitle1_text);
		subTitle2.setText(R.string.activity_product_query_subtitle2_text);
		categoryId = PrefManager.getInstance().getInt("CategoryAllId");
		searchView = view.findViewById(R.id.searchView);
		searchView.onActionViewExpanded();
		searchView.setQueryHint("Search Product...");
		// Unlike a plain null check, requireNonNull throws when the fragment has no attached
		// activity.
		Objects.requireNonNull(getActivity()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		searchView.setIconified(false);
		searchView.setOnQueryTextListener(listener);
		searchView.clearFocus();
		listTest = new ArrayList<>();
		ArrayList<ProductAllergen> list = BaseTaskService.productAllergenRS.getAll();
		// Keeps only entries whose own id equals the stored category id; with no match the list
		// stays empty.
		for (ProductAllergen category : list) {
			if (category.getId() == categoryId) listTest.add(category);
		}
		// Calling compareTo directly on the names throws NullPointerException if any name is null.
		listTest.sort((o1, o2) -> o1.getName().compareTo(o2.getName()));
		adapter = new ProductAllergenAdapter(listTest);
		// Without this registration, taps in the list never reach onProductClick.
		adapter.setListener(this);
		recyclerView = view.findViewById(R.id.lista_product);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		adapter.notifyDataSetChanged();
		return view;
	}

	private final SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextSubmit(String newText) {
			return false;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			// Each keystroke re-filters the adapter; returning true marks the change as handled.
			adapter.getFilter().filter(newText);
			return true;
		}
	};

	@Override
	public void onProductClick(Object o) {
		// The cast throws ClassCastException if the adapter ever passes anything but a
		// ProductAllergen.
		ProductAllergen selected = (ProductAllergen) o;
		// Only when either flag is true are the name stored and the filtered fragment added to
		// fragment_container under the tag "allergenfilter".
		if (PrefManager.getInstance().getBoolean("FromMeal") || PrefManager.getInstance().getBoolean("FromSettings")) {
			PrefManager.getInstance().setInt("ProductIdAllergen", selected.getIdProd());
			PrefManager.getInstance().setString("ProductAllergenName", selected.getName());
			LogUtils.log(selected.getIdProd() + "," + selected.getName());
			addFragment(R.id.fragment_container, new AllergenFilteredFragment(),"allergenfilter");
		}
		// The id is written again whatever the flags. "ProductIdAllergen" therefore always holds
		// the last tapped product, while "ProductAllergenName" changes only on the flagged path.
		PrefManager.getInstance().setInt("ProductIdAllergen", selected.getIdProd());
		LogUtils.log(selected.getIdProd() + "," + selected.getName());
	}
}
