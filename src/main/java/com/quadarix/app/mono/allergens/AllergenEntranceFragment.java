/*
 * Entry screen of the allergen section. It picks one of two layouts by the "OldNewConfig"
 * preference, shows the user's name and fixed subtitles, and wires four option tiles. Each tile
 * writes mode flags to PrefManager and then replaces the fragment container with the next screen.
 * AllergenAdapterCard later reads those flags to decide whether a tap toggles a card, so the flags
 * are written before the replacement is requested.
 */
package com.quadarix.app.mono.allergens;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.ui.BaseFragment;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.TypefaceUtil;

public class AllergenEntranceFragment extends BaseFragment {

    /**
     * These are preference keys shared with AllergenAdapterCard, so changing a value changes the
     * stored key that both classes read.
     */
    public static final String FROM_CANT_EAT = "FromCantEat";
    public static final String FROM_CAN_EAT = "FromCanEat";
    public static final String FROM_MEAL = "FromMeal";
    public static final String FROM_SETTINGS = "FromSettings";
    public static final String ACTIVATE_FILTER = "ActivateFilter";

    /**
     * Holds the "OldNewConfig" value read in onCreateView, or -1 when that preference is unset.
     */
    int oldNewValue = 0;

    void setupOptionListeners(View view) {
        LinearLayout happy = view.findViewById(R.id.happy);
        LinearLayout sick = view.findViewById(R.id.sick);
        LinearLayout meal = view.findViewById(R.id.meal);
        LinearLayout settings = view.findViewById(R.id.settings);

        // Can-eat mode turns the filter on and clears the other three modes, so the adapter uses
        // only its can/can't-eat rule, where every tap toggles.
        happy.setOnClickListener(v -> {
            PrefManager.getInstance().putBoolean(AllergenEntranceFragment.ACTIVATE_FILTER, true);
            PrefManager.getInstance().putBoolean(FROM_CAN_EAT, true);
            PrefManager.getInstance().putBoolean(FROM_CANT_EAT, false);
            PrefManager.getInstance().putBoolean(AllergenEntranceFragment.FROM_MEAL, false);
            PrefManager.getInstance().putBoolean(AllergenEntranceFragment.FROM_SETTINGS, false);
            replaceFragmentAdjustResize(R.id.fragment_container, new AllergenQueryFragment(), "happy");

        });


        // Mirrors the can-eat tile but sets the can't-eat mode instead.
        sick.setOnClickListener(v -> {
            PrefManager.getInstance().putBoolean(AllergenEntranceFragment.ACTIVATE_FILTER, true);
            PrefManager.getInstance().putBoolean(FROM_CAN_EAT, false);
            PrefManager.getInstance().putBoolean(FROM_CANT_EAT, true);
            PrefManager.getInstance().putBoolean(AllergenEntranceFragment.FROM_MEAL, false);
            PrefManager.getInstance().putBoolean(AllergenEntranceFragment.FROM_SETTINGS, false);
            replaceFragmentAdjustResize(R.id.fragment_container, new AllergenQueryFragment(), "sick");

        });


        // ACTIVATE_FILTER is not written here, so it keeps its last value. For example, after the
        // can-eat tile it is still true, and with "ButtonEdit" set, taps in meal mode still
        // toggle.
        meal.setOnClickListener(v -> {
            PrefManager.getInstance().putBoolean(AllergenEntranceFragment.FROM_MEAL, true);
            PrefManager.getInstance().putBoolean(AllergenEntranceFragment.FROM_SETTINGS, false);
            PrefManager.getInstance().putBoolean(FROM_CAN_EAT, false);
            PrefManager.getInstance().putBoolean(FROM_CANT_EAT, false);
            replaceFragmentAdjustResize(R.id.fragment_container, new CategoryActivityFragment(), "meal");
        });


        // Like the meal tile, this leaves ACTIVATE_FILTER unchanged and clears both can/can't-eat
        // flags so the adapter takes its meal/settings branch.
        settings.setOnClickListener(v -> {

            PrefManager.getInstance().putBoolean(AllergenEntranceFragment.FROM_MEAL, false);
            PrefManager.getInstance().putBoolean(AllergenEntranceFragment.FROM_SETTINGS, true);
            PrefManager.getInstance().putBoolean(FROM_CAN_EAT, false);
            PrefManager.getInstance().putBoolean(FROM_CANT_EAT, false);
            replaceFragmentAdjustResize(R.id.fragment_container, new CategoryActivityFragment(), "settings");
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        oldNewValue = PrefManager.getInstance().getInt("OldNewConfig", -1);
        View v = null;
        // The values 1 and -2 select the old layout. Anything else, including the unset default of
        // -1, selects the new one.
        if (oldNewValue == 1 || oldNewValue == -2) {
            v = inflater.inflate(R.layout.activity_allergen_entrance_page_old, container, false);
        } else {
            v = inflater.inflate(R.layout.activity_allergen_entrance_page, container, false);
        }

        TextView usertxt = v.findViewById(com.quadarix.app.R.id.user);
        TextView subtitle1 = v.findViewById(com.quadarix.app.R.id.subtitle1);
        TextView subtitle2 = v.findViewById(com.quadarix.app.R.id.subtitle2);
        ImageView paImage = v.findViewById(com.quadarix.app.R.id.pa_image);

        Typeface dreampLight = TypefaceUtil.getSourceSansTypeface(requireActivity());
        usertxt.setTypeface(dreampLight);
        subtitle2.setTypeface(dreampLight);
        subtitle1.setTypeface(dreampLight);

        paImage.setImageResource(R.drawable.allergens_icon);
        subtitle1.setText(R.string.activity_allergen_entrance_page_subtitle1_text);
        subtitle2.setText(R.string.activity_allergen_entrance_page_subtitle2_text);
        usertxt.setText(PrefManager.getInstance().getUserName());
        // The listeners are attached after the text is set, using the inflated root, because the
        // fragment's own view is not available until onCreateView returns.
        setupOptionListeners(v);
        return v;
    }
}
