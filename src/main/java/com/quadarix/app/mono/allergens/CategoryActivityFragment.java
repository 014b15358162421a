/*
 * Lists categories in one of two modes, chosen by the "FromAllergens" preference. In allergen
 * mode, categories from categoryRS are sorted by name, any name containing "Refrigeration" is
 * dropped, and the list is bound to CategoryAllAdapter, whose taps return here through
 * onAllergenClick. Otherwise, hand-probe categories for the stored "handprobe_no" are filtered and
 * sorted the same way and bound to CategoryAdapter, with an empty-state text when no hand-probe
 * categories exist. A tap either stores the chosen category in preferences and opens the product
 * query screen, or first turns the names in AllergenQueryFragment.productsid into product ids and
 * filters productAllergenRS by a can-eat or can't-eat rule. A power connection receiver is
 * registered on resume and unregistered on pause.
 */
package com.quadarix.app.mono.allergens;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.cooking_and_chilling.CategoryAdapter;
import com.quadarix.app.mono.cooking_and_chilling.CategoryObject;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.ui.BaseFragment;
import com.quadarix.app.mono.main.ui.PowerConnectionReceiver;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.ExtensionsKt;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class CategoryActivityFragment extends BaseFragment implements CategoryAllAdapterListener {
    /**
     * These preference keys hold the id and name of the tapped category. They are written just
     * before the next fragment is added in every branch of onAllergenClick.
     */
    public static final String CATEGORY_ALL_ID = "CategoryAllId";
    public static final String CATEGORY_ALL_NAME = "CategoryAllName";
    /**
     * Product ids gathered from the card items whose names were selected in AllergenQueryFragment.
     * They are compared with ProductAllergen.getIdProd, and the list is cleared on every tap.
     */
    ArrayList<Integer> idFilter;
    /**
     * Filled by filterCanEat or filterCantEat. In this class, only its size decides whether the
     * next screen opens or the "No Products Available" toast is shown.
     */
    ArrayList<ProductAllergen> listFiltAll;
    private ImageView topIcon;
    int oldNewValue = 0;
    private PowerConnectionReceiver powerConnectionReceiver;

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView;
        oldNewValue = PrefManager.getInstance().getIntWithDefault("OldNewConfig", -1);
        if (oldNewValue == 1 || oldNewValue == -2) {
            rootView = inflater.inflate(R.layout.activity_category_old, container, false);
        } else
            rootView = inflater.inflate(R.layout.activity_category, container, false);

        powerConnectionReceiver = new PowerConnectionReceiver();
        idFilter = new ArrayList<>();
        // Hidden by default. Only the hand-probe branch of populateList shows it, and only when
        // the source list is empty.
        TextView emptyView = ((TextView) rootView.findViewById(R.id.textView10));
        emptyView.setVisibility(View.GONE);
        ArrayList<CategoryObject> listfilt = new ArrayList<>();
        ArrayList<CategoryAllergen> listall = new ArrayList<>();

        TextView username = ((TextView) rootView.findViewById(com.quadarix.app.R.id.user));
        TextView subTitle1 = ((TextView) rootView.findViewById(com.quadarix.app.R.id.subtitle1));
        TextView subTitle2 = ((TextView) rootView.findViewById(com.quadarix.app.R.id.subtitle2));
        setTopIcon(rootView);
        // The subtitle is set in three steps, and the order matters. This line sets it first,
        // setSubtitle overrides it from "TaskProbe", and in allergen mode populateList overrides
        // it once more.
        subTitle1.setText(ExtensionsKt.getResourceString(getActivity(), R.string.activity_category_subtitle1_text));
        subTitle2.setText(ExtensionsKt.getResourceString(getActivity(), R.string.activity_category_subtitle2_text));
        Typeface face = TypefaceUtil.getSourceSansTypeface(getActivity());
        username.setTypeface(face);
        subTitle2.setTypeface(face);
        subTitle1.setTypeface(face);
        setSubtitle(subTitle1);
        username.setText(getPrefs().getUserSet());

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.category_list);
        recyclerView.setVisibility(View.VISIBLE);
        populateList(emptyView, listfilt, listall, subTitle1, subTitle2, recyclerView);
        return rootView;
    }

    /**
     * topIcon is assigned only for 0 or -1. populateList touches topIcon only under the same
     * condition, so the two conditions must stay in step or topIcon is null when used.
     */
    private void setTopIcon(View rootView) {
        if (oldNewValue == 0 || oldNewValue == -1) {
            topIcon = ((ImageView) rootView.findViewById(com.quadarix.app.R.id.pa_image));
            topIcon.setImageResource(R.drawable.probe_icon_2022);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void populateList(TextView emptyView, ArrayList<CategoryObject> listfilt, ArrayList<CategoryAllergen> listall, TextView subTitle1, TextView subTitle2, RecyclerView recyclerView) {
        if (getPrefs().getBooleanWithDefault("FromAllergens", false)) {
            subTitle1.setText(ExtensionsKt.getResourceString(getActivity(), R.string.activity_allergen_query_subtitle1_text));
            subTitle2.setText(ExtensionsKt.getResourceString(getActivity(), R.string.activity_category_subtitle2_text));
            if (oldNewValue == 0 || oldNewValue == -1)
                topIcon.setImageResource(R.drawable.allergens_icon);

            addAllergens(listall, BaseTaskService.categoryRS.getItems());
            // Uses natural String order, which is case-sensitive. For example, "Zebra" sorts
            // before "apple", because uppercase letters come first.
            Comparator<CategoryAllergen> alphabeticalComparator = Comparator.comparing(CategoryAllergen::getName);
            listall.sort(alphabeticalComparator);

            CategoryAllAdapter mAdapter = new CategoryAllAdapter(listall);
            mAdapter.setListener(this);
            recyclerView.setAdapter(mAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            mAdapter.notifyDataSetChanged();
        } else {
            List<CategoryObject> list = BaseTaskService.handprobeCategoryRS.getItems();
            // The empty text depends on the unfiltered source list. If categories exist but none
            // match sensorNo or all contain "Refrigeration", the list is shown with no rows and
            // the empty text stays hidden.
            if (list.size() == 0) {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                // The hand-probe number defaults to 0 when unset, so only categories whose
                // getHandprobeNo is 0 are kept.
                int sensorNo = getPrefs().getIntWithDefault("handprobe_no", 0);
                addCategories(listfilt, list, sensorNo);
                Comparator<CategoryObject> alphabeticalComparator = Comparator.comparing(CategoryObject::getCategoryName);
                listfilt.sort(alphabeticalComparator);

                RecyclerView.Adapter mAdapter = new CategoryAdapter(listfilt);
                recyclerView.setAdapter(mAdapter);
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    //Filtrar la categoria de alérgenos 'Refrigeration'
    private void addAllergens(ArrayList<CategoryAllergen> listall, final List<CategoryAllergen> list) {
        for (CategoryAllergen e : list) {
            // The match is a case-sensitive substring test. A name such as "Refrigeration Units"
            // is dropped, but "refrigeration" in lower case is kept.
            if (!e.getName().contains("Refrigeration")) {
                listall.add(e);
            }
        }
    }

    //Filtrar la categoria de probes 'Refrigeration'
    private void addCategories(ArrayList<CategoryObject> listfilt, final List<CategoryObject> list, int sensorNo) {
        for (CategoryObject e : list) {
            // Both checks must pass: the category must have the current hand-probe number, and its
            // name must not contain "Refrigeration".
            if (e.getHandprobeNo() == sensorNo) {
                if (!e.getCategoryName().contains("Refrigeration")) {
                    listfilt.add(e);
                }
            }
        }
    }

    private PrefManager getPrefs() {
        return PrefManager.getInstance();
    }

    private void setSubtitle(TextView subTitle1) {
        // If "TaskProbe" is true, the text is set directly from the resource id. Otherwise, the
        // text is fetched through ExtensionsKt.getResourceString.
        if (getPrefs().getBoolean("TaskProbe")) {
            subTitle1.setText(R.string.activity_procedure_subtitle1_text);
        } else {
            subTitle1.setText(ExtensionsKt.getResourceString(getActivity(), R.string.activity_probe_selection_subtitle1_text));
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Registered on every resume. The onPause override below unregisters it, so the two calls must
        // stay paired.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        getActivity().registerReceiver(powerConnectionReceiver, filter);
    }

    @Override
    public void onAllergenClick(CategoryAllergen category, List<AllergenCardItem> item) {
        // Reset on every click, together with idFilter, so ids from earlier clicks are not kept.
        listFiltAll = new ArrayList<>();
        // The FromMeal and FromSettings branch only stores the category and opens
        // ProductQueryFragment. It does not read productsid, so it works even before any selection
        // is made.
        idFilter.clear();
        if (getPrefs().getBoolean("FromMeal") || getPrefs().getBoolean("FromSettings")) {
            //Llevar a la vista query del producto si es "FromMeal" o "FromSettings"
            getPrefs().setInt(CATEGORY_ALL_ID, category.getId());
            getPrefs().setString(CATEGORY_ALL_NAME, category.getName());
            addFragment(R.id.fragment_container, new ProductQueryFragment(), "product");
        } else {
            //Cargar los valores en idFilter a partir de los id productos de Items
            for (int i = 0; i < AllergenQueryFragment.productsid.size(); i++) {
                for (int j = 0; j < item.size(); j++) {
                    if (AllergenQueryFragment.productsid.get(i).equals(item.get(j).getName())) {
                        if (!idFilter.contains(item.get(j).getDesc())) {
                            idFilter.add(item.get(j).getDesc());
                        }
                    }
                }
            }

            //Si "FromCanEat" ver productos que no contienen alergenos en idFilter
            if (getPrefs().getBoolean("FromCanEat")) {
                // If both FromCanEat and FromCantEat are set, FromCanEat wins, because it is
                // tested first.
                filterCanEat(category, BaseTaskService.productAllergenRS.getItems());
                if (listFiltAll.size() != 0) {
                    getPrefs().setInt(CATEGORY_ALL_ID, category.getId());
                    getPrefs().setString(CATEGORY_ALL_NAME, category.getName());
                    addFragment(R.id.fragment_container, new AllergenPresentFragment(), "allergen");
                } else {
                    Toast.makeText(getActivity(), "No Products Available", Toast.LENGTH_SHORT).show();
                }
            }
            //Si "FromCantEat" ver productos que contiene alergenos en idFilter
            else if (getPrefs().getBoolean("FromCantEat")) {
                filterCantEat(category);
                if (listFiltAll.size() != 0) {
                    getPrefs().setInt(CATEGORY_ALL_ID, category.getId());
                    getPrefs().setString(CATEGORY_ALL_NAME, category.getName());
                    addFragment(R.id.fragment_container, new AllergenPresentFragment(), "allergen");
                } else {
                    Toast.makeText(getActivity(), "No Products Available", Toast.LENGTH_SHORT).show();
                }
            } else {
                // When neither filter flag is set, the category is stored and
                // AllergenPresentFragment is opened without any filtering or emptiness check.
                getPrefs().setInt(CATEGORY_ALL_ID, category.getId());
                getPrefs().setString(CATEGORY_ALL_NAME, category.getName());
                addFragment(R.id.fragment_container, new AllergenPresentFragment(), "allergen");
            }
        }
    }
    //Filtrar la lista de productos cuyo idProd esta en idFilter
    private void filterCantEat(CategoryAllergen category) {
        // Keeps the rows of the tapped category whose idProd is in idFilter, grouped in idFilter
        // order. The int-to-Integer == comparison unboxes, so it compares values. If idFilter is
        // empty, nothing is added, and the caller shows "No Products Available". The contains
        // check uses object identity, because ProductAllergen does not override equals.
        for (int j = 0; j < idFilter.size(); j++) {
            final List<ProductAllergen> list = BaseTaskService.productAllergenRS.getItems();
            for (int i = 0; i < list.size(); i++) {

                if (list.get(i).getId() == category.getId()
                        && list.get(i).getIdProd() == idFilter.get(j)) {
                    if (!listFiltAll.contains(list.get(i))) {
                        listFiltAll.add(list.get(i));
                    }
                }
            }
        }
    }
    //Filtrar la lista de productos cuyo idProd no esta en idFilter
    private void filterCanEat(CategoryAllergen category, final List<ProductAllergen> list) {
        // Keeps the rows of the tapped category whose idProd is not in idFilter. Example: for
        // category 3, rows (3, prod 7), (3, prod 9) and (4, prod 7) with idFilter [7] keep only
        // (3, prod 9). An empty idFilter keeps every row of that category.
        for (int j = 0; j < list.size(); j++) {
            if (list.get(j).getId() == category.getId()) {
                boolean notContains = true;
                for (int i = 0; i < idFilter.size(); i++) {
                    if (list.get(j).getIdProd() == idFilter.get(i)) {
                        notContains = false;
                    }
                }
                if (notContains) {
                    if (!listFiltAll.contains(list.get(j))) {
                        listFiltAll.add(list.get(j));
                    }
                }
            }
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. It depends on onResume having registered the same instance.
        getActivity().unregisterReceiver(powerConnectionReceiver);
    }
}
