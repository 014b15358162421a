package com.quadarix.app.mono.utils.searchspinner;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatTextView;

import com.quadarix.app.mono.utils.GeneralModel;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A single-choice spinner over GeneralModel items. It shows the chosen item's name (or the
 * placeholder while nothing is chosen); a tap opens a dialog listing the names, with an optional
 * header and an optional search box that filters them. Picking a name makes it the choice and
 * tells the OnValueChangedListener.
 */
public class BaseSearchSpinner extends AppCompatTextView {

    public interface OnValueChangedListener {
        void onValueChanged();
    }

    private ArrayList<GeneralModel> data = new ArrayList<>();
    private final ArrayList<GeneralModel> selectedData = new ArrayList<>();
    private OnValueChangedListener onValueChangedListener;
    private boolean searchable = true;
    private boolean enableSearchHeader = true;
    private String searchHeaderText;
    private CharSequence placeholder = "";

    public BaseSearchSpinner(Context context) {
        this(context, null);
    }

    public BaseSearchSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setSingleLine(true);
        setOnClickListener(v -> showDialog());
    }

    public void setSpinnerBackground(int drawableRes) {
        setBackgroundResource(drawableRes);
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public void setEnableSearchHeader(boolean enableSearchHeader) {
        this.enableSearchHeader = enableSearchHeader;
    }

    public void setSearchHeaderText(String searchHeaderText) {
        this.searchHeaderText = searchHeaderText;
    }

    public void setPlaceholder(int stringRes) {
        placeholder = getContext().getString(stringRes);
        showSelection();
    }

    /**
     * New items to choose from; a choice already made stays. A null list counts as empty.
     */
    public void setData(ArrayList<GeneralModel> data) {
        this.data = data != null ? data : new ArrayList<>();
    }

    /**
     * Makes the first item of the list the choice (an empty or null list clears it), without
     * telling the listener.
     */
    public void setSelectedData(ArrayList<GeneralModel> selected) {
        selectedData.clear();
        if (selected != null && !selected.isEmpty()) {
            selectedData.add(selected.get(0));
        }
        showSelection();
    }

    /**
     * The choice as a list of at most one item; empty while nothing is chosen.
     */
    public ArrayList<GeneralModel> getSelectedData() {
        return selectedData;
    }

    /**
     * Chooses the item at that position of the data and tells the listener.
     */
    public void setSelection(int position) {
        if (position >= 0 && position < data.size()) {
            choose(data.get(position));
        }
    }

    /**
     * Clears the choice without telling the listener.
     */
    public void reset() {
        selectedData.clear();
        showSelection();
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.onValueChangedListener = listener;
    }

    private void choose(GeneralModel item) {
        selectedData.clear();
        selectedData.add(item);
        showSelection();
        if (onValueChangedListener != null) {
            onValueChangedListener.onValueChanged();
        }
    }

    private void showSelection() {
        setText(selectedData.isEmpty() ? placeholder : selectedData.get(0).getName());
    }

    private void showDialog() {
        if (!isEnabled()) {
            return;
        }
        Context context = getContext();
        ArrayList<GeneralModel> shown = new ArrayList<>(data);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names(shown));
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);

        LinearLayout content = searchableList(context, listView, searchable, query -> {
            shown.clear();
            shown.addAll(filter(data, query));
            adapter.clear();
            adapter.addAll(names(shown));
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(content)
                .setNegativeButton(android.R.string.cancel, null);
        if (enableSearchHeader && searchHeaderText != null) {
            builder.setTitle(searchHeaderText);
        }
        AlertDialog dialog = builder.create();
        listView.setOnItemClickListener((parent, view, position, id) -> {
            dialog.dismiss();
            choose(shown.get(position));
        });
        dialog.show();
    }

    /**
     * The items whose names contain the query, ignoring case.
     */
    static ArrayList<GeneralModel> filter(ArrayList<GeneralModel> items, String query) {
        String q = query.trim().toLowerCase(Locale.ROOT);
        ArrayList<GeneralModel> result = new ArrayList<>();
        for (GeneralModel item : items) {
            if (item.getName() != null && item.getName().toLowerCase(Locale.ROOT).contains(q)) {
                result.add(item);
            }
        }
        return result;
    }

    static ArrayList<String> names(ArrayList<GeneralModel> items) {
        ArrayList<String> names = new ArrayList<>();
        for (GeneralModel item : items) {
            names.add(item.getName());
        }
        return names;
    }

    public interface OnQueryListener {
        void onQuery(String query);
    }

    /** The list under a search box (when searchable) that passes each typed text on; MultiSpinnerSearch uses it too. */
    public static LinearLayout searchableList(Context context, ListView listView, boolean searchable, OnQueryListener listener) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        if (searchable) {
            EditText search = new EditText(context);
            search.setHint(android.R.string.search_go);
            search.setSingleLine(true);
            search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    listener.onQuery(s.toString());
                }
            });
            content.addView(search);
        }
        content.addView(listView);
        return content;
    }
}
