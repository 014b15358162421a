/*
 * Builds the list of products in the current category that can or cannot be eaten, given the
 * allergens picked in AllergenFragment. addFilteredIds turns the picked allergen names into the
 * ids of products that contain them, using the product-allergen cards. Then, depending on the
 * "FromCanEat" or "FromCantEat" preference, addAllowedProducts keeps category products outside
 * that id set, or addForbiddenProducts keeps those inside it. The result feeds an
 * AllergenPresentAdapter, and tapping a row opens AllergenFilteredFragment. addFilteredIds has to
 * run first, since both later passes read idFilter.
 */
package com.quadarix.app.mono.allergens;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.ui.BaseFragment;
import com.quadarix.app.mono.main.ui.PowerConnectionReceiver;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment listing the products that can or cannot be eaten with the selected allergens.
 **/

public class AllergenPresentFragment extends BaseFragment implements ProductAllergenAdapterListener {
    TextView username, subTitle1, subTitle2;
    ImageView topImage;
    RecyclerView recyclerView;
    AllergenPresentAdapter adapter;
    List<AllergenCardItem> test;
    List<ProductAllergen> tempList;
    ArrayList<ProductAllergen> listFiltAll;
    /**
     * Ids of products containing at least one selected allergen, without duplicates.
     */
    ArrayList<Integer> idFilter;
    PowerConnectionReceiver powerConnectionReceiver;
    /**
     * Per-product result in addAllowedProducts, reset before each product is checked.
     */
    boolean canEat = true;
    int oldNewValue = 0;

    /**
     * Category whose products are listed, taken from "CategoryAllId" with 0 as fallback.
     */
    int categoryId = 0;


    /**
     * getDesc holds the product id a card belongs to, as AllergenFilteredFragment also uses it.
     * Example: the selection {Milk} with cards (Milk, 12), (Milk, 40) and (Eggs, 12) gives
     * idFilter [12, 40].
     */
    private void addFilteredIds() {
        for (int i = 0; i < AllergenQueryFragment.productsid.size(); i++) {
            for (int q = 0; q < test.size(); q++) {
                if (AllergenQueryFragment.productsid.get(i).equals(test.get(q).getName())) {
                    // Keeps each id once when several selected allergens occur in the same
                    // product.
                    if (!idFilter.contains(test.get(q).getDesc())) {
                        idFilter.add(test.get(q).getDesc());
                    }
                }
            }
        }
    }

    private View inflateLayout(LayoutInflater inflater, ViewGroup container) {
        if (oldNewValue != 1 && oldNewValue != -2) return inflater.inflate(R.layout.activity_allergen_present, container, false);
        else return inflater.inflate(R.layout.activity_allergen_present_old, container, false);
    }

    /**
     * Keeps category products whose product id is not in idFilter. Continuing the example,
     * category products 12, 40 and 55 leave only 55; with nothing selected, every category product
     * is kept.
     */
    private void addAllowedProducts(){
        List<ProductAllergen> temp = BaseTaskService.productAllergenRS.getList();
        for (int i = 0; i < temp.size(); i++) {
            if (temp.get(i).getId() == categoryId) {
                canEat = true;
                for (int v = 0; v < idFilter.size(); v++) {
                    // idFilter holds Integer values, which are unboxed here, so the comparison is
                    // by value.
                    if (temp.get(i).getIdProd() == idFilter.get(v)) {
                        canEat = false;
                    }
                }

                if (canEat) {
                    // The contains check relies on ProductAllergen equality and stops the same
                    // entry being added twice.
                    if (!listFiltAll.contains(temp.get(i))) {
                        listFiltAll.add(temp.get(i));
                    }
                }
            }
        }
    }

    /**
     * Keeps category products whose id is in idFilter, ordered as idFilter is; the same example
     * gives the entries for 12 and then 40. With nothing selected the list stays empty.
     */
    private void addForbiddenProducts() {
        List<ProductAllergen> temp = BaseTaskService.productAllergenRS.getList();
        for (int i = 0; i < idFilter.size(); i++) {
            for (int q = 0; q < temp.size(); q++) {
                if (temp.get(q).getId() == categoryId) {
                    if (temp.get(q).getIdProd() == idFilter.get(i)) {
                        if (!listFiltAll.contains(temp.get(q))) {
                            listFiltAll.add(temp.get(q));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onProductClick(Object item) {
        // The tapped product's id was already stored by AllergenPresentAdapter, so this only
        // switches screens.
        addFragment(R.id.fragment_container, new AllergenFilteredFragment(), "allergenfilter");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        oldNewValue = PrefManager.getInstance().getIntWithDefault("OldNewConfig", -1);
        View view = inflateLayout(inflater, container);
        powerConnectionReceiver = new PowerConnectionReceiver();
        username = view.findViewById(com.quadarix.app.R.id.user);
        recyclerView = view.findViewById(R.id.lista_product);
        subTitle1 = view.findViewById(com.quadarix.app.R.id.subtitle1);
        subTitle2 = view.findViewById(com.quadarix.app.R.id.subtitle2);
        topImage = view.findViewById(com.quadarix.app.R.id.pa_image);
        topImage.setImageResource(R.drawable.allergens_icon);
        categoryId = PrefManager.getInstance().getIntWithDefault("CategoryAllId", 0);

        listFiltAll = new ArrayList<>();
        listFiltAll.clear();

        idFilter = new ArrayList<>();
        idFilter.clear();

        test = new ArrayList<>();
        test.clear();

        tempList = new ArrayList<>();
        tempList.clear();
        tempList = BaseTaskService.productAllergenRS.getList();

        test = BaseTaskService.productAllergenCardRS.getList();

        Typeface sourceSansTypeface = TypefaceUtil.getSourceSansTypeface(getActivity());

        username.setTypeface(sourceSansTypeface);
        subTitle2.setTypeface(sourceSansTypeface);
        subTitle1.setTypeface(sourceSansTypeface);

        String nomeUser =  PrefManager.getInstance().getStringWithDefault("UserSet", "User");
        username.setText(nomeUser);
        // Must precede the branch below, which reads idFilter.
        addFilteredIds();
        // When neither flag is set, both passes are skipped and the list stays empty.
        if (PrefManager.getInstance().getBooleanWithDefault("FromCanEat", false)) {
            subTitle1.setText("Allergens");
            subTitle2.setText("Things you can eat");
            addAllowedProducts();
        } else if (PrefManager.getInstance().getBooleanWithDefault("FromCantEat", false)) {
            subTitle1.setText("Allergens");
            subTitle2.setText("Things you cannot eat");
            addForbiddenProducts();
        }


         adapter = new AllergenPresentAdapter(listFiltAll);
        adapter.setListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        return view;
    }
}
