/*
 * Shows product batches as rows of batch number, category and product name, and narrows them by
 * product name through its Filter; BatchNumberSelection and both batch fragments use it. It keeps
 * two lists: item, the full list given to the constructor, and itemfilter, the list currently
 * shown, which publishResults replaces. A row tap reads itemfilter and stores the chosen batch in
 * the static productBatchObject and in PrefManager. It then opens either the no-contact or the
 * temperature reading screen, as an activity or as a fragment depending on whether the host has a
 * fragmentContainer view.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.db.dbstore.ProductBatchObject;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.upgrade_ble_work.fragment.NoContactProbeFragment;
import com.quadarix.app.mono.upgrade_ble_work.fragment.TemperatureFragment;
import com.quadarix.app.mono.upgrade_ble_work.utility.Utils;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.ArrayList;
import java.util.List;

public class BatchNumberSelectionAdapter extends RecyclerView.Adapter<BatchNumberSelectionAdapter.MyViewHolder> implements Filterable {

    /**
     * The full list that the filter always searches, so a narrower query never works on an
     * already-filtered subset.
     */
    List<ProductBatchObject> item;
    /**
     * Starts as the same list object as item. getItemCount, binding and clicks all index into this
     * list, never into item.
     */
    List<ProductBatchObject> itemfilter;
    /**
     * Static, so the last tapped batch stays reachable from other classes after the adapter is
     * gone. It is overwritten on every valid tap.
     */
    public static ProductBatchObject productBatchObject;
    FragmentActivity mActivity;
    
   public BatchNumberSelectionAdapter(List<ProductBatchObject> item,FragmentActivity activity) {
        this.item = item;
        this.itemfilter = item;
       this.mActivity = activity;
    }

    @Override
    public void onBindViewHolder(BatchNumberSelectionAdapter.MyViewHolder holder, final int position) {
      // Example: batch "B7", category "Meat" and product "Chicken" show as "B7" on the first line
      // and " Meat/Chicken" on the second.
      holder.title.setText(itemfilter.get(position).getBatchNo()+"\n "+itemfilter.get(position).getCategoryName()+ "/" +itemfilter.get(position).getProductName());
      }

    @Override
    public BatchNumberSelectionAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.procedure_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return itemfilter.size();
    }

    @Override
    public Filter getFilter() {
        // A new Filter is created on every call.
        return new Filter() {
            @Override
            protected Filter.FilterResults performFiltering(CharSequence charSequence) {

                // Runs off the main thread under android.widget.Filter. An empty query returns
                // item itself rather than a copy.
                String charString = charSequence.toString();

                List<ProductBatchObject> result;
                if (charString.isEmpty()) {

                    result = item;
                } else {

                    // Example: query "CHI" keeps "Chicken" and "Chilli Sauce" but not "Beef", in
                    // the order they appear in item.
                    ArrayList<ProductBatchObject> filteredList = new ArrayList<>();

                    for (ProductBatchObject androidVersion : item) {

                        // Case-insensitive match on the product name
                        if (androidVersion.getProductName().toLowerCase().contains(charString.toLowerCase())) {

                            filteredList.add(androidVersion);
                        }
                    }

                    result = filteredList;
                }

                Filter.FilterResults filterResults = new Filter.FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
                // Runs on the main thread. Replacing itemfilter and then notifying makes the
                // RecyclerView rebind every row from the new list.
                itemfilter = (ArrayList<ProductBatchObject>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title;
        ImageView image;
        Context context;
        Activity activity;

        public MyViewHolder(View itemView) {
            super(itemView) ;
            context = itemView.getContext();
            // Casts the inflating context to Activity, so the rows must be inflated from an
            // Activity context.
            activity = (Activity) context;
            Typeface source_bold = TypefaceUtil.getSourceSansTypeface(context);
            title = (TextView) itemView.findViewById(R.id.item_title);
            title.setTypeface(source_bold, Typeface.BOLD);
            itemView.setOnClickListener(this);
            image = (ImageView) itemView.findViewById(R.id.item_icon);
            image.setOnClickListener(this);
        }
        @Override
        public void onClick(View view) {
            // getAdapterPosition can be NO_POSITION (-1) while a layout is pending, and itemfilter
            // may have shrunk after a filter, hence the bounds check before reading it.
            int clickedPosition = this.getAdapterPosition();
            if (clickedPosition >= 0 && clickedPosition < itemfilter.size()) {
                productBatchObject = itemfilter.get(clickedPosition);
                // These preferences describe the chosen batch for the next screen. AutomaticBatch
                // false and FromExistingBatch true mark the choice as an existing batch rather
                // than a new one.
                PrefManager.getInstance().setString("UpdatedDateTimeBatch", productBatchObject.getUpdatedDateTime());
                PrefManager.getInstance().setInt("CategoryId", itemfilter.get(clickedPosition).getCategoryId());
                PrefManager.getInstance().setString("CategoryName", itemfilter.get(clickedPosition).getCategoryName());
                PrefManager.getInstance().setString("Batch", itemfilter.get(clickedPosition).getBatchNo());
                PrefManager.getInstance().setBoolean("AutomaticBatch", false);
                PrefManager.getInstance().setBoolean("FromExistingBatch", true);
                // The host's layout decides the navigation. Without a fragmentContainer view, the
                // reading screen is started as an activity; otherwise it is swapped in through
                // Utils.replaceFragment.
                if (mActivity.findViewById(R.id.fragmentContainer) == null) {
                    // Hosted by BatchSelectionTab or BatchNumberSelection, whose reading screens are activities
                    mActivity.startActivity(new Intent(mActivity, PrefManager.getInstance().getStringWithDefault("TypeProbe", "").contains("N") ? NoContactProbe.class : TemperatureActivity.class));
                } else if(PrefManager.getInstance().getStringWithDefault("TypeProbe", "").contains("N")){
                    Utils.replaceFragment(mActivity, NoContactProbeFragment.newInstance(), true);
                }else {
                    Utils.replaceFragment(mActivity, TemperatureFragment.newInstance(), true);
                }
            }
        }
    }

}
