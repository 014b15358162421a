/*
 * Fragment that lists favourite products with ProductAdapterFragment. When its view is created, it
 * shows ProductAdapter.listafav if that is non-null. Each time it becomes visible to the user, it
 * rebuilds the list from the checked entries of ProductAdapter.itemList. Both lists are static
 * state on ProductAdapter, which this fragment reads and also mutates.
 */
package com.quadarix.app.mono.cooking_and_chilling;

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

import java.util.ArrayList;

public class FavouriteProduct extends Fragment {

    private RecyclerView recyclerView;
    private ArrayList<ProductObject> listFav;
    private ProductAdapterFragment adapterFragment;


    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onResume() {
        super.onResume();
        // Refreshes only when both the shared list and an adapter exist; otherwise there is
        // nothing bound to refresh.
        if (ProductAdapter.listafav != null && adapterFragment != null) {
            adapterFragment.notifyDataSetChanged();
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favourite_product, container, false);

        if (getFragmentManager() != null) {
            FragmentTransaction fragment_transaction = getFragmentManager().beginTransaction();
            fragment_transaction.attach(this);
            fragment_transaction.commit();
        }

        recyclerView = view.findViewById(R.id.lista_product);


        listFav = new ArrayList<>();

        if (ProductAdapter.listafav != null) {
            // listFav now refers to the same list object as ProductAdapter.listafav. The clear()
            // in setUserVisibleHint therefore empties that shared list as well.
            listFav = ProductAdapter.listafav;
            adapterFragment = new ProductAdapterFragment(listFav);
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

        // For example, if itemList holds three products and only the second is checked, listFav
        // ends up holding just that product.
        if (isVisibleToUser) {

            listFav.clear();

            if(ProductAdapter.itemList != null){
                for(int i=0; i<ProductAdapter.itemList.size(); i++){
                    if(ProductAdapter.itemList.get(i).isChecked()){
                        listFav.add(ProductAdapter.itemList.get(i));
                    }
                }
            }

            // A fresh adapter and layout manager are attached on every visibility change rather
            // than reusing the existing adapter.
            adapterFragment = new ProductAdapterFragment(listFav);
            recyclerView.setAdapter(adapterFragment);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            adapterFragment.notifyDataSetChanged();
        }
    }
}
