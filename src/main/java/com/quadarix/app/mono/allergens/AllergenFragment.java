/*
 * Lets the user pick allergens from a three-column grid over the shared allergen list held by
 * BaseTaskService, with every icon reset to black on creation. The view-product button copies the
 * names of checked cards into productsid, a list shared with AllergenQueryFragment, and opens
 * AllergenPresentFragment, which reads that selection. The info button opens AllergenDetails only
 * when a connection is reported. onResume rebuilds the adapter so the grid reflects the list's
 * current contents.
 */
package com.quadarix.app.mono.allergens;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.cooking_and_chilling.ProductAdapter;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.ui.BaseFragment;
import com.quadarix.app.mono.main.utility.InternetUtil;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.FileUtil;
import com.quadarix.app.mono.utils.GridSpacingItemDecoration;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to pick Allergen.
 **/

public class AllergenFragment extends BaseFragment {
    AllergenAdapterCard adapterCard;
    RecyclerView recyclerView;
    static ArrayList<String> productsid;
    List<AllergenCardItem> listFav;
    Button viewProduct, viewInfo;
    private Toast toast;

    /**
     * Converts density-independent pixels to whole pixels for the current screen; for example, 5
     * dp at a density of 2.0 gives 10 px.
     */
    private int dpToPixels(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    @Override
    public boolean isNetworkAvailable() {
        if (InternetUtil.isConnected(getActivity())) {
            ToastUtil.getInstance().showToast(getActivity(), "Connected");
            return true;
        }
        ToastUtil.getInstance().showToast(getActivity(), "Internet Not Connected");
        return false;
    }

    @SuppressLint({"NotifyDataSetChanged"})
    @Override
    public void onResume() {
        super.onResume();
        if (ProductAdapter.listafav != null) adapterCard.notifyDataSetChanged();
        // Re-reads the allergen list and attaches a fresh adapter, so changes made while the
        // fragment was paused appear.
        listFav = BaseTaskService.allergenRS.getList();
        adapterCard = new AllergenAdapterCard(requireActivity(), listFav);
        recyclerView.setAdapter(adapterCard);
        adapterCard.notifyDataSetChanged();
    }

    void clearCachedItems() {
        // Gives every allergen the black icon before the grid is built.
        for (int i = 0; i < listFav.size(); i++) (FileUtil.getShared()).setAllergenBlackIcon(listFav.get(i));
    }

    public void showToast(String message) {
        // On the first call toast is still null, so getView throws and the catch block creates and
        // shows a toast with the message; later calls show the stored toast again only when it is
        // not on screen.
        try {
            if (!toast.getView().isShown()) toast.show();
        } catch (Exception e) {
            LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
            toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @SuppressLint({"NotifyDataSetChanged"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_allergen, container, false);
        listFav = new ArrayList<>();
        listFav.clear();

        viewInfo = view.findViewById(R.id.view_info);
        viewInfo.setOnClickListener(v -> {
            if (getActivity() != null && isNetworkAvailable()) {
                // The tabs' reference page, in the app (AllergenDetails reads the page's address).
                startActivity(new Intent(getActivity(), AllergenDetails.class));
            } else showToast("You are offline");
        });

        // The same list as the query grid's, which AllergenPresentFragment reads.
        productsid = AllergenQueryFragment.productsid = new ArrayList<>();

        viewProduct = view.findViewById(R.id.view_product);

        PrefManager.getInstance().setBoolean("ActivateFilter", true);

        recyclerView = view.findViewById(R.id.lista_product);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(requireActivity(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        listFav = BaseTaskService.allergenRS.getList();

        clearCachedItems();
        adapterCard = new AllergenAdapterCard(requireActivity(), listFav);
        recyclerView.setAdapter(adapterCard);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, dpToPixels(5), true));
        adapterCard.notifyDataSetChanged();

        viewProduct.setOnClickListener(v -> {
            // Emptied first so each press carries only the current selection.
            productsid.clear();
            // Walks AllergenAdapterCard's static item list for as many positions as listFav has,
            // keeping the names of checked cards in that order.
            for (int i = 0; i < listFav.size(); i++) {
                if (AllergenAdapterCard.item.get(i).isChecked()) {
                    productsid.add(AllergenAdapterCard.item.get(i).getName());
                }
            }
            addFragment(R.id.fragment_container, new AllergenPresentFragment(), "allergen");
        });

        return view;
    }
}
