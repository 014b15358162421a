/*
 * Shows and edits the allergens recorded for one product, whose id is read from the
 * "ProductIdAllergen" preference. onCreateView sets up the headers and the Edit button. It then
 * calls loadAllergens, which marks each allergen in the shared allergen list as checked or not by
 * matching it against the product-allergen cards, and fills listChecked with the matches. The
 * button switches between a read-only grid of those matches and an editable grid of every
 * allergen. The second press runs saveChanges, which sends one query per changed allergen, then
 * restarts the task services and opens the category screen.
 */
package com.quadarix.app.mono.allergens;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.services.OutgoingService;
import com.quadarix.app.mono.main.ui.BaseFragment;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.main.utility.ServiceUtil;
import com.quadarix.app.mono.utils.FileUtil;
import com.quadarix.app.mono.utils.GridSpacingItemDecoration;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Fragment to check Allergens of Selected Item.
 **/

public class AllergenFilteredFragment extends BaseFragment {
    AllergenAdapterCard adapterCard;
    TextView username, subTitle1, subTitle2;
    RecyclerView recyclerView;
    List<AllergenCardItem> listTotal;
    List<AllergenCardItem> listFav;
    ArrayList<AllergenCardItem> listFiltered;
    /**
     * Allergens the product had when the screen loaded; saveChanges compares the edited flags
     * against these names, so it must stay as loaded until then.
     */
    ArrayList<AllergenCardItem> listChecked;
    Button viewInfo;
    /**
     * Scratch flags reused across loop iterations; each is reset before a new allergen is
     * examined.
     */
    boolean foundCheck = false;
    boolean trovato2 = false;
    /**
     * False while the read-only grid is shown, true while the editable grid is shown and the
     * button reads Save.
     */
    boolean save = false;
    /**
     * Layout variant from the "OldNewConfig" preference; onCreateView reads it before inflating.
     */
    int oldNewValue = 0;

    private View inflateLayout(LayoutInflater inflater, ViewGroup container) {
        // A stored value of 1 or -2 selects the old layout; anything else, including the default
        // -1, selects the current one.
        if (oldNewValue != 1 && oldNewValue != -2) return inflater.inflate(R.layout.activity_allergen_filtered, container, false);
        else return inflater.inflate(R.layout.activity_allergen_filtered_old, container, false);
    }

    /**
     * Compares the edited flags in listTotal with the baseline listChecked by allergen name, and
     * sends each difference to OutgoingService as a SQL function call. Example: with baseline
     * {Milk}, the user checks Eggs and unchecks Milk. Eggs is checked and absent from the
     * baseline, so an add query is sent; Milk is unchecked and present, so a drop query carrying
     * its stored date is sent. Unchanged allergens send nothing.
     */
    private void saveChanges() {
        for (int i = 0; i < listTotal.size(); i++) {
            if (listTotal.get(i).isChecked()) {
                // Reset for each checked allergen so a match found for an earlier allergen cannot
                // suppress this one's add.
                foundCheck = false;

                for (int y = 0; y < listChecked.size(); y++) {
                    if (listTotal.get(i).getName().equals(listChecked.get(y).getName())) {
                        foundCheck = true;
                    }
                }


                if (!foundCheck) {
                    LogUtils.log("Aggiungi " + listTotal.get(i).getName());
                    // quotes are doubled so the name stays inside the SQL literal
                    String query = "SELECT product_allergen_add(" + PrefManager.getInstance().getInt("ProductIdAllergen") + ",'" + listTotal.get(i).getName().replace("'", "''") + "');";
                    Intent intent = new Intent(getActivity(), OutgoingService.class);
                    intent.putExtra("query", query);
                    Objects.requireNonNull(getActivity()).startService(intent);
                    // Invalidated after each add so the next read of the product-allergen cards
                    // reflects the change.
                    BaseTaskService.invalidateProductAllergenCardCaches();

                }
            } else {
                // An unchecked allergen whose name matches a baseline entry is one the user
                // removed; one drop query is sent per matching baseline entry.
                for (int y = 0; y < listChecked.size(); y++) {
                    if (listTotal.get(i).getName().equals(listChecked.get(y).getName())) {
                        LogUtils.log("Rimuovi " + listTotal.get(i).getName());

                        // Unlike the add path, the product id falls back to 0 when the preference
                        // is missing; the date sent is the one loadAllergens copied from the
                        // matching card.
                        String query = "SELECT product_allergen_drop(" + PrefManager.getInstance().getIntWithDefault("ProductIdAllergen", 0) + ",'" + listTotal.get(i).getName().replace("'", "''") + "','" + String.valueOf(listTotal.get(i).getDate()).replace("'", "''") + "');";
                        Intent intent = new Intent(getActivity(), OutgoingService.class);
                        intent.putExtra("query", query);
                        Objects.requireNonNull(getActivity()).startService(intent);
                    }
                }
                // Runs for every unchecked allergen, whether or not a drop query was sent.
                BaseTaskService.invalidateProductAllergenCardCaches();

            }
        }
    }

    /**
     * Builds the three-column grid and derives the checked state from two lists held by
     * BaseTaskService: the full allergen list and the product-allergen cards. A card belongs to
     * this product when its getDesc value equals the stored product id. A matching allergen is
     * checked, takes the card's date, is given its icon through setAllergenIcon and is added to
     * listChecked, while the card goes into listFiltered. Allergens with no match are unchecked
     * and given the black icon. listChecked must already exist, which onCreateView ensures.
     */
    private void loadAllergens(View view){
        recyclerView = view.findViewById(R.id.lista_product);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        listFav = BaseTaskService.productAllergenCardRS.getList();
        listFiltered = new ArrayList<>();
        // Checked flags and dates are set on the elements of this list, and saveChanges later
        // reads those same flags.
        listTotal = BaseTaskService.allergenRS.getList();

        for (int i = 0; i < listTotal.size(); i++) {
            trovato2 = false;
            for (int k = 0; k < listFav.size(); k++) {
                // Once an allergen has matched one card, later cards are skipped, so each allergen
                // enters listChecked at most once.
                if ((!trovato2)) {
                    if (listFav.get(k).getDesc() == PrefManager.getInstance().getInt("ProductIdAllergen")) {
                        if (listTotal.get(i).getName().equals(listFav.get(k).getName())) {
                            listTotal.get(i).setChecked(true);
                            listTotal.get(i).setDate(listFav.get(k).getDate());
                            trovato2 = true;
                            listFav.get(k).setChecked(true);
                            FileUtil.getShared().setAllergenIcon(listTotal.get(i));
                            listFiltered.add(listFav.get(k));
                            listChecked.add(listTotal.get(i));
                        }
                    }
                }
            }
            if (!trovato2) {
                listTotal.get(i).setChecked(false);
                FileUtil.getShared().setAllergenBlackIcon(listTotal.get(i));
            }
        }


        // The initial read-only grid lists only the product's current allergens.
        adapterCard = new AllergenAdapterCard(getActivity(), listChecked);
        recyclerView.setAdapter(adapterCard);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, dpToPx(), true));
    }

    /**
     * The first press switches to edit mode: the grid is rebuilt over every allergen so flags can
     * be changed, the button reads Save and "ButtonEdit" is set false. The second press saves the
     * changes, starts the task service and the query service, and replaces this screen with the
     * category screen.
     */
    private void toggleEditMode() {
        if (!save) {
            save = true;
            viewInfo.setText("Save");
            PrefManager.getInstance().setBoolean("ButtonEdit", false);
            adapterCard = new AllergenAdapterCard(getActivity(), listTotal);
            recyclerView.setAdapter(adapterCard);
            // loadAllergens already added a spacing decoration to this RecyclerView; adding
            // another would stack the spacing.
            if (recyclerView.getItemDecorationCount() == 0) {
                recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, dpToPx(), true));
            }
            adapterCard.notifyDataSetChanged();
        } else {
            save = false;
            saveChanges();
            viewInfo.setText("Edit");
            ServiceUtil.getInstance().startTaskServiceWithNotification(getActivity());
            ServiceUtil.getInstance().startExecuteQueryService(getActivity());
            addFragment(R.id.fragment_container, new CategoryActivityFragment(), "category");
        }
    }

    @SuppressLint({"NotifyDataSetChanged"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before inflateLayout, which picks the layout from it.
        oldNewValue = PrefManager.getInstance().getIntWithDefault("OldNewConfig", -1);
        View view = inflateLayout(inflater, container);
        username = view.findViewById(com.quadarix.app.R.id.user);
        subTitle1 = view.findViewById(com.quadarix.app.R.id.subtitle1);
        subTitle2 = view.findViewById(com.quadarix.app.R.id.subtitle2);
        // Set false here, while AllergenFragment sets it true.
        PrefManager.getInstance().setBoolean("ActivateFilter", false);

        Typeface sourceSansTypeface = TypefaceUtil.getSourceSansTypeface(getActivity());

        username.setTypeface(sourceSansTypeface);
        subTitle2.setTypeface(sourceSansTypeface);
        subTitle1.setTypeface(sourceSansTypeface);
        subTitle1.setText(R.string.activity_allergen_filtered_subtitle1_text);
        username.setText(PrefManager.getInstance().getUserSet());

        // Both lists start empty on each view creation; loadAllergens appends to listChecked, so
        // the list has to exist first.
        listFav = new ArrayList<>();
        listChecked = new ArrayList<>();
        listFav.clear();
        listChecked.clear();

        listTotal = new ArrayList<>();

        viewInfo = view.findViewById(R.id.view_info);

        // When reached from a meal the screen is view-only: the Edit button is hidden and
        // disabled.
        if(PrefManager.getInstance().getBoolean("FromMeal")){
            subTitle2.setTextSize(20);
            subTitle2.setText("Allergens in "+  PrefManager.getInstance().getStringWithDefault("ProductAllergenName", "this items"));
            viewInfo.setEnabled(false);
            viewInfo.setVisibility(View.INVISIBLE);
        }
        else {
            subTitle2.setTextSize(18);
            subTitle2.setText("Select Allergens for "+PrefManager.getInstance().getStringWithDefault("ProductAllergenName", "this items"));
            viewInfo.setEnabled(true);
            viewInfo.setVisibility(View.VISIBLE);
        }

        viewInfo.setText("Edit");
        // Starts in read-only mode, matching save being false.
        PrefManager.getInstance().setBoolean("ButtonEdit", true);
        viewInfo.setOnClickListener(v -> toggleEditMode());

        loadAllergens(view);
        return view;
    }
}
