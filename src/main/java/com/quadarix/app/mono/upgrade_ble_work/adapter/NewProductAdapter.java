/*
 * Shows a list of products in a RecyclerView that can be narrowed by a case-insensitive name
 * search, and turns a tap on a row into a batch-mode or task-value flow. Each tap stores the
 * chosen product in a static field and writes flags to PrefManager. It then either opens a
 * batch-number dialog, launches TaskValueActivity, or swaps in a probe fragment, depending on the
 * stored preferences. The full list and the filtered list start as the same object. Only the
 * filter replaces the displayed list, and each row's checkbox writes its state straight back into
 * the matching ProductObject.
 */
package com.quadarix.app.mono.upgrade_ble_work.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.cooking_and_chilling.ProductObject;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.todays_checks.TaskValueActivity;
import com.quadarix.app.mono.upgrade_ble_work.fragment.NoContactProbeFragment;
import com.quadarix.app.mono.upgrade_ble_work.fragment.TemperatureFragment;
import com.quadarix.app.mono.upgrade_ble_work.utility.Utils;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.ArrayList;

public class NewProductAdapter extends RecyclerView.Adapter<NewProductAdapter.MyViewHolder> implements Filterable {
    /**
     * Static, so every instance shares the full unfiltered list, and each new adapter overwrites
     * it in its constructor; the filter always searches this list.
     */
    public static ArrayList<ProductObject> itemList;
    public static ArrayList<ProductObject> listafav;
    /**
     * Holds the product last tapped in onClick; it stays set after the click handler returns.
     */
    public static ProductObject productObject;
    int oldNewValue = 0;
    FragmentActivity fragmentActivity;
    /**
     * The list actually displayed and indexed by position; it begins as the same object as
     * itemList and is swapped for the filter result in publishResults.
     */
    private ArrayList<ProductObject> itemFilter;

    public NewProductAdapter(ArrayList<ProductObject> itemList, FragmentActivity fragmentActivity) {
        NewProductAdapter.itemList = itemList;
        this.itemFilter = itemList;
        this.fragmentActivity = fragmentActivity;
    }

    @Override
    public void onBindViewHolder(MyViewHolder myViewHolder, int i) {
        // Rows are read from itemFilter, not itemList, so the positions match what the filter
        // currently shows.
        myViewHolder.title.setText(itemFilter.get(i).getProductName());
        myViewHolder.checkBox.setChecked(itemFilter.get(i).isChecked());
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View itemView;
        // Read again for each new view holder. A stored 1 or -2 picks product_item; any other
        // value, including the default -1, picks product_item_new.
        oldNewValue = PrefManager.getInstance().getIntWithDefault("OldNewConfig", -1);
        if (oldNewValue == 1 || oldNewValue == -2)
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.product_item, viewGroup, false);
        else
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.product_item_new, viewGroup, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return itemFilter.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // The match is a case-insensitive substring test on the product name that keeps
                // list order. For example, "chi" keeps "Chicken Curry" and drops "Beef Stew". An
                // empty query returns the itemList object itself rather than a copy.
                String charString = charSequence.toString();
                ArrayList<ProductObject> result;
                if (charString.isEmpty()) {
                    result = itemList;
                } else {
                    ArrayList<ProductObject> filteredList = new ArrayList<>();
                    for (ProductObject staff : itemList) {
                        if (staff.getProductName().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(staff);
                        }
                    }
                    result = filteredList;
                }
                // itemFilter is assigned only in publishResults, which runs on the UI
                // thread.
                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }


            @SuppressLint("NotifyDataSetChanged")
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replaces the displayed list wholesale, so any positions held from the previous
                // list become meaningless until the rebind.
                itemFilter = (ArrayList<ProductObject>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Each holder owns its own add-batch dialog and routes taps on its whole row view to onClick.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        Dialog dialog = null;
        TextView title;
        CheckBox checkBox;
        Context context;
        Activity activity;

        public MyViewHolder(View itemView) {
            super(itemView);

            context = itemView.getContext();
            // The parent's context must be an Activity, or this cast throws ClassCastException
            // when the holder is built.
            activity = (Activity) context;
            Typeface source = TypefaceUtil.getSourceSansTypeface(context);
            itemView.setOnClickListener(this);

            // Built once per holder and reused on each tap, so the dialog's text field keeps
            // whatever was typed last time.
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.add_batch_dialog);

            checkBox = itemView.findViewById(R.id.checkBox2);
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                int position = getAdapterPosition();
                // getAdapterPosition returns -1 while the holder is detached or mid-update, so the
                // bounds check keeps the write inside itemFilter.
                if (position >= 0 && position < itemFilter.size()) {
                    itemFilter.get(position).setChecked(isChecked);
                }
            });


            title = itemView.findViewById(R.id.item_title);
            title.setTypeface(source);
        }

        /**
         * Sets the dialog texts and the add button's listener. A non-empty entry is saved as
         * "Batch" and the dialog closes after navigating; an empty entry only shows a toast and
         * leaves the dialog open.
         */
        public void showAddBatchDialog() {
            Button dialogButton = dialog.findViewById(R.id.button_add);
            TextView title = dialog.findViewById(R.id.title_notification);
            EditText batch_toadd = dialog.findViewById(R.id.batch_toadd);

            dialogButton.setText(R.string.add_batch_number);
            title.setText(R.string.enter_batch_number);
            dialogButton.setOnClickListener(v -> {
                // Only the exact empty string is rejected, so text made only of spaces is accepted
                // as a batch number.
                if (!batch_toadd.getText().toString().equals("")) {
                    PrefManager.getInstance().setString("Batch", batch_toadd.getText().toString());
                    PrefManager.getInstance().setBoolean("FromExistingBatch", false);
                    // A "TypeProbe" value containing "N" selects NoContactProbeFragment; any other
                    // value, including the empty default, selects TemperatureFragment.
                    if (PrefManager.getInstance().getStringWithDefault("TypeProbe", "").contains("N")) {
                        Utils.replaceFragment(fragmentActivity, NoContactProbeFragment.newInstance(), true);
                    } else {
                        Utils.replaceFragment(fragmentActivity, TemperatureFragment.newInstance(), true);

                    }
                    dialog.dismiss();
                } else {
                    Toast.makeText(context, "Empty batch number is not allowed", Toast.LENGTH_SHORT).show();

                }
            });
        }


        @Override
        public void onClick(View view) {
            // The position is taken from itemFilter, so in a filtered view the product is taken
            // from the visible list.
            int position = getAdapterPosition();
            if (position >= 0 && position < itemFilter.size()) {
                PrefManager.getInstance().setBoolean("PageAdapterFavourite", false);
                productObject = itemFilter.get(position);
                LogUtils.log("Batch sample: " + productObject.getBatchSample());
                // The batch flags are set only when "BatchOrNotBatch" is "Batch", which is also
                // the default. Otherwise the batch branch is skipped and nothing is written to the
                // three batch flags.
                if (PrefManager.getInstance().getStringWithDefault("BatchOrNotBatch", "Batch").equals("Batch")) {
                    if (PrefManager.getInstance().getBooleanWithDefault("SwitchBatchSetting", false)) {
                        // The listener must be wired before show. The early return leaves
                        // navigation to the dialog's add button, not to this method.
                        showAddBatchDialog();
                        dialog.create();
                        dialog.show();
                        PrefManager.getInstance().setBoolean("FromExistingBatch", false);
                        PrefManager.getInstance().setBoolean("AutomaticBatch", false);
                        PrefManager.getInstance().setBoolean("NewBatchNumber", true);
                        return;
                    } else if (PrefManager.getInstance().getBooleanWithDefault("StillBatch", false)) {
                        PrefManager.getInstance().setBoolean("FromExistingBatch", true);
                        PrefManager.getInstance().setBoolean("AutomaticBatch", false);
                    } else {
                        PrefManager.getInstance().setBoolean("FromExistingBatch", false);
                        PrefManager.getInstance().setBoolean("AutomaticBatch", true);
                    }
                }
                // With "TaskValueType" set, the product name and id go through preferences to a
                // new TaskValueActivity, and no fragment is replaced.
                if (PrefManager.getInstance().getBooleanWithDefault("TaskValueType", false)) {
                    PrefManager.getInstance().setString("TaskValueProductName", productObject.getProductName());
                    PrefManager.getInstance().setInt("TaskValueProductId", productObject.getProductId());
                    Intent intent = new Intent(context, TaskValueActivity.class);
                    context.startActivity(intent);
                } else {
                    if (PrefManager.getInstance().getStringWithDefault("TypeProbe", "").contains("N")) {
                        Utils.replaceFragment(fragmentActivity, NoContactProbeFragment.newInstance(), true);
                        LogUtils.log("TypeProbe " + PrefManager.getInstance().getStringWithDefault("TypeProbe", ""));
                    } else {
                        Utils.replaceFragment(fragmentActivity, TemperatureFragment.newInstance(), true);
                    }
                }
            }
        }
    }

}
