/*
 * Lists product names with an icon and turns a tap on the row or the icon into navigation to a
 * reading screen. Unlike ProductAdapter it has no filter, checkbox or batch dialog. The click
 * handler clears ProductAdapter.productObject, stores the tapped product in its own static
 * productObject and sets PageAdapterFavourite to true. It then starts TaskValueActivity,
 * NoContactProbe or TemperatureActivity from the same preference checks.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.todays_checks.TaskValueActivity;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.ArrayList;

public class ProductAdapterFragment extends RecyclerView.Adapter<ProductAdapterFragment.MyViewHolder> {
    /**
     * Fixed list supplied by the caller; adapter positions index straight into it.
     */
    private final ArrayList<ProductObject> item;
    /**
     * Product from the latest tap in this list. A tap here also clears
     * ProductAdapter.productObject, so afterwards only this field holds the selection.
     */
    public static ProductObject productObject;
    int oldNewValue = 0;

    public ProductAdapterFragment(final ArrayList<ProductObject> item) {
        this.item = item;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title;
        ImageView image;
        Context context;
        Activity activity;

        public MyViewHolder(final View view) {
            super(view);
            context = view.getContext();
            activity = (Activity) context;
            final Typeface source_sans = TypefaceUtil.getSourceSansTypeface(context);
            view.setOnClickListener(this);
            title = view.findViewById(R.id.item_title);
            title.setTypeface(source_sans);

            image = view.findViewById(R.id.item_icon);
            // The row and its icon share one handler, so tapping either one selects the item.
            image.setOnClickListener(this);
        }

        @Override
        public void onClick(final View view) {
            // Clearing the other adapter's selection and setting PageAdapterFavourite to true
            // records that the choice came from this list; ProductAdapter sets the flag to false.
            ProductAdapter.productObject = null;
            int position = this.getAdapterPosition();
            PrefManager.getInstance().putBoolean("PageAdapterFavourite", true);
            productObject = item.get(position);

            // Same routing as ProductAdapter without any batch step: value tasks come first, then
            // a TypeProbe containing N leads to NoContactProbe, and otherwise TemperatureActivity.
            if (PrefManager.getInstance().getBoolean("TaskValueType", false)) {
                Intent intent = new Intent(context, TaskValueActivity.class);
                context.startActivity(intent);
            }
            else {
                if (PrefManager.getInstance().getString("TypeProbe", "").contains("N")) {
                    Intent intent = new Intent(context, NoContactProbe.class);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, TemperatureActivity.class);
                    context.startActivity(intent);
                }
            }
        }
    }

    @NonNull
    @Override
    public ProductAdapterFragment.MyViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {

        oldNewValue = PrefManager.getInstance().getInt("OldNewConfig", -1);

        View v;

        // OldNewConfig of 1 or -2 selects procedure_item; any other value, including the -1
        // default when unset, selects procedure_item_new.
        if (oldNewValue == 1 || oldNewValue == -2){
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.procedure_item, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.procedure_item_new, parent, false);
        }

        return new ProductAdapterFragment.MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ProductAdapterFragment.MyViewHolder holder, final int position) {
        /*
         * set the data in items
         */
        holder.title.setText(item.get(position).getProductName());
    }

    @Override
    public int getItemCount() {
        return item.size();
    }
}
