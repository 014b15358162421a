/*
 * Shows the favourite products in a list. onCreateView shows the static NewProductAdapter.listafav
 * when it exists. When the fragment becomes visible to the user, setUserVisibleHint rebuilds the
 * list from the checked items of NewProductAdapter.itemList and attaches a new adapter, while
 * onResume only refreshes the existing adapter.
 */
package com.quadarix.app.mono.upgrade_ble_work.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.cooking_and_chilling.ProductObject;
import com.quadarix.app.mono.upgrade_ble_work.adapter.NewFavouriteProductAdapter;
import com.quadarix.app.mono.upgrade_ble_work.adapter.NewProductAdapter;

import java.util.ArrayList;

public class NewFavouriteProductFragment extends Fragment {

    private RecyclerView recyclerView;
    private ArrayList<ProductObject> listFav;
    private NewFavouriteProductAdapter adapterFragment;

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onResume() {
        super.onResume();

        if (NewProductAdapter.listafav != null && adapterFragment != null) {
            adapterFragment.notifyDataSetChanged();
        }
    }


    @SuppressLint("NotifyDataSetChanged")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favourite_product, container, false);

        // The transaction is committed with state loss allowed, so it does not throw if the
        // fragment manager has already saved its state.
        if (getFragmentManager() != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.attach(this);
            transaction.commitAllowingStateLoss();
        }
        recyclerView = view.findViewById(R.id.lista_product);
        listFav = new ArrayList<>();
        if (NewProductAdapter.listafav != null) {

            // listFav now refers to the same list object as listafav, so the later clear() in
            // setUserVisibleHint empties listafav as well.
            listFav = NewProductAdapter.listafav;

            adapterFragment = new NewFavouriteProductAdapter(listFav);
            recyclerView.setAdapter(adapterFragment);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            adapterFragment.notifyDataSetChanged();
        }
        return view;
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // listFav and recyclerView are assigned in onCreateView, so this branch needs the view to
        // have been created first.
        if (isVisibleToUser) {

            listFav.clear();

            if (NewProductAdapter.itemList != null) {
                for (int i = 0; i < NewProductAdapter.itemList.size(); i++) {
                    // Only checked items are copied; for example, three products with just the
                    // second one checked give a one-item list.
                    if (NewProductAdapter.itemList.get(i).isChecked()) {
                        listFav.add(NewProductAdapter.itemList.get(i));
                    }
                }
            }

            adapterFragment = new NewFavouriteProductAdapter(listFav);
            recyclerView.setAdapter(adapterFragment);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            adapterFragment.notifyDataSetChanged();
        }
    }
}
