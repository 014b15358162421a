/*
 * Shows one bold row per supplier category. A tap on the row or its icon stores the category id
 * under "CategorySupplierId", starts ProductSupplier and finishes the hosting activity. The next
 * screen therefore gets the choice from preferences rather than from intent extras.
 */
package com.quadarix.app.mono.deliveries;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

public class CategorySupplierAdapter extends RecyclerView.Adapter<CategorySupplierAdapter.MyViewHolder> {

    List<SupplierCategoryObject> item;

    public CategorySupplierAdapter(List<SupplierCategoryObject> item) {
        this.item = item;
    }

    @Override
    public void onBindViewHolder(CategorySupplierAdapter.MyViewHolder holder, int position) {
        holder.title.setText(item.get(position).getName());
    }

    @Override
    public CategorySupplierAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.procedure_item, parent, false);

        return new CategorySupplierAdapter.MyViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return item.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView title;
        ImageView image;
        Context context;
        Activity activity;
        public MyViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            // The rows are inflated with the parent's context, which must be an Activity for this
            // cast and for the finish in onClick.
            activity = (Activity)context;
            title = itemView.findViewById(R.id.item_title);
            image = itemView.findViewById(R.id.item_icon);
            Typeface typeface = TypefaceUtil.getSourceSansTypeface(context);
            title.setTypeface(typeface, Typeface.BOLD);
            itemView.setOnClickListener(this);
            image.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // A row being removed or rebound has no position, and ignoring the tap avoids reading
            // the list at -1.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            Intent intent = new Intent(context, ProductSupplier.class);
            // The id is written before startActivity so it is already in place when
            // ProductSupplier starts.
            PrefManager.getInstance().setInt("CategorySupplierId", item.get(position).getId());
            // The category list is finished right after the start, so it leaves the back stack.
            context.startActivity(intent);
            ((Activity) context).finish();
        }
    }
}
