/*
 * Shows one row per product, titled with the product name in bold. Tapping a row stores the
 * product in the static supplierProduct field. It also saves the product's id and name under
 * "ProductSupplierId" and "ProductSupplierName" in preferences, then finishes the hosting
 * activity. The add-new path of the deliveries screen removes those same preference keys before
 * starting a new entry.
 */
package com.quadarix.app.mono.deliveries;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.List;

/**
 * Adapter that defines how the supplier's product list will be displayed in recycler view.
 */

public class ProductSupplierAdapter extends RecyclerView.Adapter<ProductSupplierAdapter.MyViewHolder> {

    /**
     * Static, so the last product tapped stays readable from any class after the picker has
     * closed, until another tap replaces it.
     */
    public static SupplierProduct supplierProduct;
    List<SupplierProduct> item;
    public ProductSupplierAdapter(List<SupplierProduct> item){
        this.item = item;
    }
    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        holder.title.setText(item.get(position).getProductName());
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.procedure_item,viewGroup,false);
        return new MyViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return item.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        ImageView image;
        TextView title;
        Context context;
        Activity activity;
        /**
         * The font and the click listener are set once per holder, not on every bind.
         */
        public MyViewHolder(View v){
            super(v);
            context = v.getContext();
            // The cast needs the row's context to be an Activity, since a tap later finishes it.
            activity = (Activity) v.getContext();
            title = v.findViewById(R.id.item_title);
            Typeface myCustomFont = TypefaceUtil.getSourceSansTypeface(context);
            title.setTypeface(myCustomFont, Typeface.BOLD);
            image = v.findViewById(R.id.item_icon);

            v.setOnClickListener(this);
        }
        @Override
        public void onClick(View v) {
            int position =  getAdapterPosition();
            // A holder not bound to an item reports NO_POSITION, and the tap is then ignored.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            supplierProduct = item.get(position);
            // The id and name are saved before the activity finishes, so the screen below finds
            // them already stored.
            PrefManager.getInstance().setInt("ProductSupplierId",item.get(position).getProductId());
            PrefManager.getInstance().setString("ProductSupplierName",item.get(position).getProductName());
            ((Activity)context).finish();

        }
    }
}
