/*
 * Lists product-allergen entries by name in a RecyclerView and supports a name search through
 * Filterable. The adapter keeps two references: item, the full list passed in, and list, the one
 * shown; filtering replaces list and leaves item intact. A tap stores the entry's product id in
 * the "ProductIdAllergen" preference. When neither the can-eat nor the cannot-eat flag is set, the
 * tap also hands the entry to the registered listener.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.cooking_and_chilling.ProductObject;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.ArrayList;

public class AllergenPresentAdapter extends RecyclerView.Adapter<AllergenPresentAdapter.MyViewHolder> implements Filterable {

    /**
     * Full, unfiltered entries; each filter pass searches this list.
     */
    ArrayList<ProductAllergen> item;
    /**
     * Entries currently displayed; starts as the same list as item and is replaced by each filter
     * pass.
     */
    ArrayList<ProductAllergen> list;
    private ProductAllergenAdapterListener listener;
    static ArrayList<ProductObject> listafav;

    public AllergenPresentAdapter(ArrayList<ProductAllergen> listproduct) {
        this.item=listproduct;
        list=listproduct;
    }

    @Override
    public MyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.procedure_item,parent,false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AllergenPresentAdapter.MyViewHolder holder, final int position) {
        // Binds only the name; the icon view is hidden in the holder.
        holder.title.setText(list.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Optional; with no listener set, taps only update the preference.
     */
    public void setListener(ProductAllergenAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                // An empty query shows every entry again.
                if (charString.isEmpty()) list = item;
                else {
                    ArrayList<ProductAllergen> filteredList = new ArrayList<>();

                    for (ProductAllergen products : item) {
                        // Case-insensitive substring match on the name; for example, "egg" matches
                        // "Scrambled Eggs" and "EGG FRIED RICE" but not "Omelette".
                        if (products.getName().toLowerCase().contains(charString.toLowerCase())) filteredList.add(products);
                    }

                    list = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = list;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The chosen list becomes the displayed one before the refresh.
                list = (ArrayList<ProductAllergen>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title;
        ImageView arrow;
        Context context;
        Activity activity;

        public MyViewHolder(View view) {
            super(view);
            context=view.getContext();
            activity = (Activity)context;
            listafav=new ArrayList<>();
            Typeface sourceSansTypeface = TypefaceUtil.getSourceSansTypeface(context);
            view.setOnClickListener(this);
            title = view.findViewById(R.id.item_title);
            title.setTypeface(sourceSansTypeface);

            arrow= view.findViewById(R.id.item_icon);
            // The row's arrow icon is hidden, so rows show text only.
            arrow.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // Ignores taps that arrive while the row has no adapter position, for example during a
            // removal.
            if (position == RecyclerView.NO_POSITION) return;
            if(PrefManager.getInstance().getBooleanWithDefault("FromCanEat",false)){

                PrefManager.getInstance().setInt("ProductIdAllergen",item.get(position).getIdProd());

            }
            else if(PrefManager.getInstance().getBooleanWithDefault("FromCantEat",false)){

                PrefManager.getInstance().setInt("ProductIdAllergen",item.get(position).getIdProd());

            }
            else{
                PrefManager.getInstance().setInt("ProductIdAllergen",item.get(position).getIdProd());
                // Only this branch notifies the listener; AllergenPresentFragment responds by
                // opening AllergenFilteredFragment, which reads the id stored above.
                if (listener != null) listener.onProductClick(item.get(getAdapterPosition()));
            }
            PrefManager.getInstance().setInt("ProductIdAllergen",item.get(position).getIdProd());

        }
    }
}
