package com.quadarix.app.mono.allergens;

import android.os.Bundle;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.ui.BaseActivity;

/**
 * Host of the allergen screens. Every allergen fragment is shown in this activity's
 * fragment_container, starting with AllergenEntranceFragment.
 */
public class AllergenEntrancePage extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_allergen_entrance_host);
        // After a re-creation the fragment manager restores the fragment that was showing.
        if (savedInstanceState == null) {
            replaceFragment(R.id.fragment_container, new AllergenEntranceFragment(), null);
        }
    }
}
