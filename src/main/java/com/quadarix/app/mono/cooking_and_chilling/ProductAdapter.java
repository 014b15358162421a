/*
 * Shows a searchable list of products, each with a name and a checkbox, and turns a tap on a row
 * into navigation to a reading screen. The constructor stores the list twice: as the static full
 * list that the filter searches, and as the list that is shown. The filter then swaps the shown
 * list for a case-insensitive subset and rebinds the rows. A tap stores the chosen product in the
 * static productObject and writes batch and mode flags to PrefManager. It then either opens a
 * batch number dialog or starts the value, NoContactProbe or TemperatureActivity screen directly.
 * Checkbox changes are written into the product objects themselves.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.todays_checks.TaskValueActivity;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.ArrayList;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.MyViewHolder> implements Filterable {
    /**
     * Full unfiltered list that the filter searches. It is static, so building another
     * ProductAdapter replaces the list that every instance searches.
     */
    static ArrayList<ProductObject> itemList;
    /**
     * Product from the most recent row tap in this adapter, set in onClick before any navigation
     * starts.
     */
    static ProductObject productObject;

    /**
     * List currently shown. It is either itemList itself or a filtered list holding the same
     * ProductObject references, so checkbox state written here also lands on the full list and
     * survives filter changes.
     */
    private ArrayList<ProductObject> itemFilter;
    public static ArrayList<ProductObject> listafav;

    int oldNewValue = 0;

    public ProductAdapter(final ArrayList<ProductObject> item) {
        itemList = item;
        this.itemFilter = item;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title;
        Dialog dialog = null;
        CheckBox checkBox;

        Context context;
        Activity activity;

        public MyViewHolder(final View view) {
            super(view);
            context = view.getContext();
            activity = (Activity) context;
            final Typeface source_sans = TypefaceUtil.getSourceSansTypeface(context);
            view.setOnClickListener(this);
            // One dialog is built per holder and reused by showBatchDialog each time this row is
            // tapped.
            dialog = new Dialog(context);
            dialog.requestWindowFeature(1);
            dialog.setContentView(R.layout.add_batch_dialog);

            checkBox = view.findViewById(R.id.checkBox2);
            // Positions index the shown list. getAdapterPosition returns -1 for an unbound holder,
            // and the range check drops that case.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                int position = this.getAdapterPosition();
                if (position >= 0 && position < itemFilter.size()) {
                    itemFilter.get(position).setChecked(isChecked);
                }
            });

            title = view.findViewById(R.id.item_title);
            title.setTypeface(source_sans);
        }

        /**
         * Wires the Add button on each call; setOnClickListener replaces the previous listener, so
         * repeated taps do not stack handlers. An empty entry shows a toast and keeps the dialog
         * open. A non-empty entry is stored as Batch and marked as not from an existing batch. It
         * then opens NoContactProbe when TypeProbe contains N, or TemperatureActivity otherwise,
         * and dismisses the dialog.
         */
        public void showBatchDialog() {
            Button addBn = dialog.findViewById(R.id.button_add);
            TextView nBatch = dialog.findViewById(R.id.title_notification);
            EditText batchTo_add = dialog.findViewById(R.id.batch_toadd);
            addBn.setText(R.string.add_batch_number);
            nBatch.setText(R.string.enter_batch_number);
            addBn.setOnClickListener(view -> {
                if (!batchTo_add.getText().toString().equals("")) {

                    PrefManager.getInstance().putString("Batch", batchTo_add.getText().toString());
                    PrefManager.getInstance().putBoolean("FromExistingBatch", false);

                    if (PrefManager.getInstance().getString("TypeProbe", "").contains("N")) {
                        Intent intentNoProbe = new Intent(context, NoContactProbe.class);
                        context.startActivity(intentNoProbe);
                    } else {
                        Intent intent = new Intent(context, TemperatureActivity.class);
                        context.startActivity(intent);
                    }
                    dialog.dismiss();
                } else {
                    Toast.makeText(context, "Empty batch number is not allowed", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onClick(final View view) {
            int position = this.getAdapterPosition();

            // Ignores taps on a holder that is being removed, or whose position no longer exists
            // after filtering shrank the list.
            if (position < 0 || position >= itemFilter.size()) {
                return;
            }

            PrefManager.getInstance().putBoolean("PageAdapterFavourite", false);
            productObject = itemFilter.get(position);
            LogUtils.log("Batch sample: " + productObject.getBatchSample());

            // controllo se batch o no
            if (PrefManager.getInstance().getString("BatchOrNotBatch", "Batch").equals("Batch")) {
                // modalità batch
                // controllo se switch batch setting è abilitato
                if (PrefManager.getInstance().getBoolean("SwitchBatchSetting", false)) {

                    // Batch mode is the default when BatchOrNotBatch is unset. With
                    // SwitchBatchSetting on, navigation waits for the dialog's Add button, so the
                    // method returns after setting the new-batch flags.
                    showBatchDialog();

                    dialog.create();
                    dialog.show();
                    PrefManager.getInstance().putBoolean("FromExistingBatch", false);
                    PrefManager.getInstance().putBoolean("AutomaticBatch", false);
                    PrefManager.getInstance().putBoolean("NewBatchNumber", true);

                    return;
                } else {
                    // Without the switch, StillBatch chooses between reusing an existing batch and
                    // an automatic one; exactly one of the two flags ends up true.
                    if (PrefManager.getInstance().getBoolean("StillBatch", false)) {
                        PrefManager.getInstance().putBoolean("FromExistingBatch", true);
                        PrefManager.getInstance().putBoolean("AutomaticBatch", false);
                    } else {
                        PrefManager.getInstance().putBoolean("FromExistingBatch", false);
                        PrefManager.getInstance().putBoolean("AutomaticBatch", true);
                    }
                }
            }
            // Reached in non-batch mode and in batch mode without the dialog. Value tasks receive
            // the product's name and id through PrefManager. Otherwise the probe type picks the
            // screen: a TypeProbe containing N leads to NoContactProbe.
            if (PrefManager.getInstance().getBoolean("TaskValueType", false)) {
                PrefManager.getInstance().putString("TaskValueProductName", productObject.getProductName());
                PrefManager.getInstance().putInt("TaskValueProductId", productObject.getProductId());
                Intent intent = new Intent(context, TaskValueActivity.class);
                context.startActivity(intent);
            }
            else {
                if (PrefManager.getInstance().getString("TypeProbe", "").contains("N")) {
                    Intent intent = new Intent(context, NoContactProbe.class);
                    context.startActivity(intent);
                    LogUtils.log("TypeProbe " + PrefManager.getInstance().getString("TypeProbe", ""));
                } else {
                    Intent intent = new Intent(context, TemperatureActivity.class);
                    context.startActivity(intent);
                }
            }
        }
    }

    @NonNull
    @Override
    public ProductAdapter.MyViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {

        oldNewValue = PrefManager.getInstance().getInt("OldNewConfig", -1);

        View v;

        // OldNewConfig of 1 or -2 selects product_item; any other value, including the -1 default
        // when unset, selects product_item_new.
        if (oldNewValue == 1 || oldNewValue == -2){
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_item, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_item_new, parent, false);
        }

        return new ProductAdapter.MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ProductAdapter.MyViewHolder holder, final int position) {
        /*
         * set the data in items
         */
        holder.title.setText(itemFilter.get(position).getProductName());
        // setChecked can fire the holder's listener, which writes the same value back to this
        // item.
        holder.checkBox.setChecked(itemFilter.get(position).isChecked());
    }

    @Override
    public int getItemCount() {
        return itemFilter.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(final CharSequence charSequence) {
                // Example: the query "chi" keeps "Chicken Breast" and "Chilli", because both sides
                // are lowercased before the substring test. An empty query returns itemList itself
                // rather than a copy.
                String charString = charSequence.toString();
                ArrayList<ProductObject> result;

                if (charString.isEmpty()) {
                    result = itemList;
                } else {
                    ArrayList<ProductObject> filteredList = new ArrayList<>();
                    for (Product row : itemList) {

                        if (row.getProductName().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add((ProductObject) row);
                        }

                    }

                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            protected void publishResults(final CharSequence charSequence, final FilterResults filterResults) {
                // Runs after performFiltering has finished. A full refresh is used because the
                // whole backing list is replaced.
                itemFilter = (ArrayList<ProductObject>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }
}
