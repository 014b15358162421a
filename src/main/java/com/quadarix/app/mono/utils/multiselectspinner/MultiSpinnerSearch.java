/*
 * Acts as a text view that opens a choice dialog on click. setItems and getSelectedItems work on
 * the same list, and its selected flags are the only stored choice; showSelection rebuilds the
 * text from them. The dialog edits a copy of the flags, and a filter maps the visible rows back to
 * positions in the list. Only OK writes the copy back and calls the listener, so Cancel or closing
 * the dialog keeps the old choice.
 */
package com.quadarix.app.mono.utils.multiselectspinner;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatTextView;

import com.quadarix.app.mono.utils.GeneralModel;
import com.quadarix.app.mono.utils.searchspinner.BaseSearchSpinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A multiple-choice spinner over GeneralModel items. It shows the checked names joined by
 * commas (or the hint while none is checked); a tap opens a dialog of check boxes, with an
 * optional search box that filters them and an optional "Select all" button. OK stores the
 * choice in each item's selected flag and tells the MultiSpinnerListener.
 */
public class MultiSpinnerSearch extends AppCompatTextView {

    /**
     * Starts empty so the text and the dialog work before setItems is called.
     */
    private List<GeneralModel> items = new ArrayList<>();
    private MultiSpinnerListener listener;
    private boolean searchEnabled = true;
    private boolean showSelectAllButton;
    private String hintText = "";

    public MultiSpinnerSearch(Context context) {
        this(context, null);
    }

    public MultiSpinnerSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setOnClickListener(v -> showDialog());
    }

    public void setSearchEnabled(boolean searchEnabled) {
        this.searchEnabled = searchEnabled;
    }

    public void setShowSelectAllButton(boolean showSelectAllButton) {
        this.showSelectAllButton = showSelectAllButton;
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
        showSelection();
    }

    /**
     * The items to choose from; those already flagged selected start checked.
     */
    public void setItems(List<GeneralModel> items, MultiSpinnerListener listener) {
        // The given list is kept, not copied, so OK changes the selected flags of the caller's own
        // items.
        this.items = items != null ? items : new ArrayList<>();
        this.listener = listener;
        showSelection();
    }

    /**
     * The checked items, in list order.
     */
    public List<GeneralModel> getSelectedItems() {
        List<GeneralModel> selected = new ArrayList<>();
        for (GeneralModel item : items) {
            if (item.isSelected()) {
                selected.add(item);
            }
        }
        return selected;
    }

    private void showSelection() {
        List<String> names = new ArrayList<>();
        for (GeneralModel item : getSelectedItems()) {
            names.add(item.getName());
        }
        // With none checked the hint shows; with Apple and Cherry checked the text is "Apple,
        // Cherry".
        setText(names.isEmpty() ? hintText : TextUtils.join(", ", names));
    }

    private void showDialog() {
        if (!isEnabled()) {
            return;
        }
        Context context = getContext();
        // The working copy, indexed like items; the dialog changes only this until OK.
        boolean[] checked = new boolean[items.size()];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = items.get(i).isSelected();
        }
        // Positions in items of the rows the filter shows.
        List<Integer> shown = new ArrayList<>();
        List<String> names = new ArrayList<>();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, names);
        ListView listView = new ListView(context);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(adapter);
        // A one-element array, so the lambdas can change the query while the variable stays
        // effectively final.
        String[] query = {""};
        Runnable applyFilter = () -> {
            shown.clear();
            names.clear();
            for (int i = 0; i < items.size(); i++) {
                String name = items.get(i).getName();
                // A blank query matches every named item, and items with a null name are never
                // shown. With items Apple, Banana and Cherry and query "an", shown is [1] and row
                // 0 stands for Banana.
                if (name != null && name.toLowerCase(Locale.ROOT).contains(query[0])) {
                    shown.add(i);
                    names.add(name);
                }
            }
            adapter.notifyDataSetChanged();
            // The list view's checks are per row, so after rows move they are cleared and set
            // again from the copy.
            listView.clearChoices();
            for (int row = 0; row < shown.size(); row++) {
                listView.setItemChecked(row, checked[shown.get(row)]);
            }
        };
        applyFilter.run();
        // A tap writes the row's new state to the item it stands for, so checks survive a later
        // filter.
        listView.setOnItemClickListener((parent, view, row, id) -> checked[shown.get(row)] = listView.isItemChecked(row));

        LinearLayout content = BaseSearchSpinner.searchableList(context, listView, searchEnabled, typed -> {
            query[0] = typed.trim().toLowerCase(Locale.ROOT);
            applyFilter.run();
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(content)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    for (int i = 0; i < checked.length; i++) {
                        // Writes every flag, including those of items hidden by the filter.
                        items.get(i).setSelected(checked[i]);
                    }
                    showSelection();
                    if (listener != null) {
                        listener.onItemsSelected(getSelectedItems());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        if (showSelectAllButton) {
            builder.setNeutralButton("Select all", null);
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        if (showSelectAllButton) {
            // Set here rather than in the builder, so that the dialog stays open.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                // Checks only the rows the filter shows; hidden items keep their state.
                for (int row = 0; row < shown.size(); row++) {
                    checked[shown.get(row)] = true;
                    listView.setItemChecked(row, true);
                }
            });
        }
    }
}
