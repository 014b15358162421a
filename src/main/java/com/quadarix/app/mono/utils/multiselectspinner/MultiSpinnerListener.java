package com.quadarix.app.mono.utils.multiselectspinner;

import com.quadarix.app.mono.utils.GeneralModel;

import java.util.List;

/**
 * Told the checked items each time the user confirms the choice of a MultiSpinnerSearch.
 */
public interface MultiSpinnerListener {
    void onItemsSelected(List<GeneralModel> selectedItems);
}
