/*
 * Adapter that lists ProductAllergen names and filters them by a typed query. item always holds
 * the full list, while itemFilter holds the rows currently displayed. The two start as the same
 * list, and each filter result replaces itemFilter. Row count, binding and click positions all
 * read itemFilter, so a tap always reports the row the user sees.
 */
package com.quadarix.app.mono.allergens;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.ArrayList;

public class ProductAllergenAdapter extends RecyclerView.Adapter<ProductAllergenAdapter.MyViewHolder> implements Filterable {

    private final ArrayList<ProductAllergen> item;
    private ArrayList<ProductAllergen> itemFilter;
    private ProductAllergenAdapterListener listener;

    public ProductAllergenAdapter(ArrayList<ProductAllergen> item) {
        this.item = item;
        // Both fields point to the same list at first, so the full list is shown until a filter
        // result is published.
        this.itemFilter = item;
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, int i) {
        holder.title.setText(itemFilter.get(i).getName());
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View myView = inflater.inflate(R.layout.procedure_item, parent, false);
        return new MyViewHolder(myView);
    }

    public void setListener(ProductAllergenAdapterListener listener) {
        this.listener = listener;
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
                // Filter runs this on a worker thread and publishResults on the main thread. The
                // match is a case-insensitive substring test using the default locale. Example:
                // the query "mil" keeps "Milk" and "Semi-skimmed milk" but drops "Egg". An empty
                // query returns the full list itself rather than a copy.
                String charString = charSequence.toString();
                ArrayList<ProductAllergen> result;
                if (charString.isEmpty()) {
                    result = item;
                } else {
                    ArrayList<ProductAllergen> filteredList = new ArrayList<>();
                    for (ProductAllergen row : item) {

                        if (row.getName().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }

                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The cast holds because performFiltering always puts an
                // ArrayList<ProductAllergen> into values. notifyDataSetChanged then redraws every
                // row for the new size.
                itemFilter = (ArrayList<ProductAllergen>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        Context context;
        Activity activity;
        TextView title;

        public MyViewHolder(final View itemView) {
            super(itemView);

            context = itemView.getContext();
            activity = (Activity) context;

            title = (TextView) itemView.findViewById(R.id.item_title);
            Typeface face = TypefaceUtil.getSourceSansTypeface(context);
            title.setTypeface(face);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The guard skips taps while the row has no adapter position. The item is taken from
            // itemFilter, so under an active query it is the filtered row, not the one at that
            // index in the full list.
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION)
                listener.onProductClick(itemFilter.get(position));
        }
    }
}
