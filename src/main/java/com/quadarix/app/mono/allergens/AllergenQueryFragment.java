/*
 * Shows the allergen cards from BaseTaskService.allergenRS in a three-column grid and lets the
 * user tick them. When the product button is pressed, it copies the names of the ticked cards into
 * the static productsid list and adds CategoryActivityFragment, which reads that list when a
 * category is tapped. onCreateView picks the old or new layout from "OldNewConfig", fills the
 * header, unticks every card and binds the adapter. onResume later binds a fresh adapter over the
 * same source. The info button opens a configured page in a browser, but only when the device is
 * online.
 */
package com.quadarix.app.mono.allergens;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.cooking_and_chilling.ProductAdapter;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.ui.BaseFragment;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.FileUtil;
import com.quadarix.app.mono.utils.GridSpacingItemDecoration;
import com.quadarix.app.mono.utils.OpenBrowser;
import com.quadarix.app.mono.utils.ToastUtil;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AllergenQueryFragment extends BaseFragment {

    Button viewInfo;
    Button viewProduct;
    TextView username;
    TextView subTitle1;
    TextView subTitle2;
    ImageView topImage;
    RecyclerView recyclerView;
    AllergenAdapterCard adapterCard;
    List<AllergenCardItem> listFav;
    /**
     * Shared with CategoryActivityFragment.onAllergenClick, which matches these names against card
     * items. It is null until the first onCreateView and is recreated empty on every onCreateView,
     * so a selection made in an earlier view is dropped.
     */
    static ArrayList<String> productsid;
    /**
     * Values 1 and -2 select the old layouts. Any other value, including the -1 default used when
     * the preference is missing, selects the new one.
     */
    int oldNewValue = 0;


    /**
     * Scales dp by the display density and rounds to the nearest pixel. For example, 5 dp at
     * density 2.0 gives 10 px, and at density 1.5 gives 7.5, which rounds to 8.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ProductAdapter.listafav != null) {
            adapterCard.notifyDataSetChanged();
        }
        listFav = BaseTaskService.allergenRS.getItems();
        adapterCard = new AllergenAdapterCard(getActivity(), listFav);
        recyclerView.setAdapter(adapterCard);
        adapterCard.notifyDataSetChanged();
    }

    /**
     * Expects listFav to already hold the allergenRS items. onCreateView calls it before creating
     * the adapter, so every card has checked set to false when it is first bound.
     */
    void cacheFavorites() {
        // The cards are shared with the product screens, so their ticks are cleared with their icons.
        for (int i = 0; i < listFav.size(); i++) {
            listFav.get(i).setChecked(false);
            FileUtil.getShared().setAllergenBlackIcon(listFav.get(i));
        }
    }

    public void showToast(String message) {
        ToastUtil.getInstance().showToast(getActivity(), message);
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView;

        // Example: a stored 1 or -2 inflates activity_allergen_query_old, while 0 or a missing key
        // (-1) inflates activity_allergen_query.
        oldNewValue = PrefManager.getInstance().getIntWithDefault("OldNewConfig", -1);
        if (oldNewValue == 1 || oldNewValue == -2) {
            rootView = inflater.inflate(R.layout.activity_allergen_query_old, container, false);
        } else
            rootView = inflater.inflate(R.layout.activity_allergen_query, container, false);


        listFav = new ArrayList<>();
        listFav.clear();

        viewInfo = ((Button) rootView.findViewById(R.id.view_info));
        viewInfo.setOnClickListener(view -> {
            if (isNetworkAvailable()) {
                // Objects.requireNonNull throws if the fragment is no longer attached to an
                // activity. The "AllergenInfoUrl" preference, when set, replaces the built-in
                // default address.
                OpenBrowser.getInstance().openInChrome(Objects.requireNonNull(getActivity()), PrefManager.getInstance().getStringWithDefault("AllergenInfoUrl", "https://www.foodsafety.example/what-are-the-14-major-allergens/"));
            } else {
                showToast("You are offline");
            }
        });


        productsid = new ArrayList<>();
        productsid.clear();

        viewProduct = ((Button) rootView.findViewById(R.id.view_product));
        username = ((TextView) rootView.findViewById(com.quadarix.app.R.id.user));
        subTitle1 = ((TextView) rootView.findViewById(com.quadarix.app.R.id.subtitle1));
        subTitle2 = ((TextView) rootView.findViewById(com.quadarix.app.R.id.subtitle2));
        topImage = ((ImageView) rootView.findViewById(com.quadarix.app.R.id.pa_image));

        Typeface face = TypefaceUtil.getSourceSansTypeface(getActivity());
        username.setTypeface(face);
        subTitle2.setTypeface(face);
        subTitle1.setTypeface(face);

        topImage.setImageResource(R.drawable.allergens_icon);
        subTitle1.setText(R.string.activity_allergen_query_subtitle1_text);
        subTitle2.setText(R.string.activity_allergen_query_subtitle2_text);

        username.setText(PrefManager.getInstance().getStringWithDefault("UserSet", "User"));

        PrefManager.getInstance().setBoolean("ActivateFilter", true);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.lista_product);
        // The span count of 3 must stay equal to the 3 given to GridSpacingItemDecoration below,
        // or the spacing is computed for the wrong number of columns.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(mLayoutManager);

        listFav = BaseTaskService.allergenRS.getItems();
        // Must come after listFav is assigned from allergenRS and before the adapter is built, so
        // the unticking is what the first bind shows.
        cacheFavorites();

        adapterCard = new AllergenAdapterCard(getActivity(), listFav);
        recyclerView.setAdapter(adapterCard);
        // Added once per created view. onResume swaps only the adapter, so the decoration is not
        // stacked again.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, dpToPx(5), true));
        adapterCard.notifyDataSetChanged();

        viewProduct.setOnClickListener(view -> {
            // productsid is cleared before it is rebuilt, so repeated presses do not accumulate
            // names. The checked state is read from AllergenAdapterCard.item by index, up to the
            // size of listFav. Example: if cards 0, 1 and 2 are Milk, Egg and Fish, and Egg and
            // Fish are checked, productsid becomes [Egg, Fish] in card order.
            productsid.clear();
            for (int i = 0; i < listFav.size(); i++) {
                boolean isChecked = AllergenAdapterCard.item.get(i).isChecked();
                if (isChecked) {
                    productsid.add(AllergenAdapterCard.item.get(i).getName());
                }
            }
            addFragment(R.id.fragment_container, new CategoryActivityFragment(), "category");
        });

        return rootView;
    }
}
