/*
 * Lists favourite products by name, with the row layout chosen by the stored "OldNewConfig"
 * preference as each holder is created. A tap clears NewProductAdapter's static selection, sets
 * the "PageAdapterFavourite" preference flag and puts the tapped product in this class's static
 * productObject. It then opens one of three screens. TaskValueActivity opens when "TaskValueType"
 * is true, NoContactProbe when "TypeProbe" contains "N", and TemperatureActivity otherwise.
 */
package com.quadarix.app.mono.upgrade_ble_work.adapter;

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
import com.quadarix.app.mono.cooking_and_chilling.NoContactProbe;
import com.quadarix.app.mono.cooking_and_chilling.ProductObject;
import com.quadarix.app.mono.cooking_and_chilling.TemperatureActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.todays_checks.TaskValueActivity;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.ArrayList;

public class NewFavouriteProductAdapter extends RecyclerView.Adapter<NewFavouriteProductAdapter.MyViewHolder> {
    int oldNewValue = 0;
    private final ArrayList<ProductObject> item;
    /**
     * Static, so the selection can be read without an adapter instance and outlives it; each valid
     * tap overwrites it and nothing here clears it.
     */
    public static ProductObject productObject;

    public NewFavouriteProductAdapter(ArrayList<ProductObject> item) {
        this.item = item;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.title.setText(item.get(position).getProductName());
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An unset preference gives -1, which selects the new layout; holders already created keep
        // their layout when the value changes.
        oldNewValue = PrefManager.getInstance().getInt("OldNewConfig", -1);
        View itemView;
        // 1 and -2 select the old item layout
        if (oldNewValue == 1 || oldNewValue == -2) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.procedure_item, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.procedure_item_new, parent, false);
        }

        return new MyViewHolder(itemView);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title;
        ImageView image;
        Context context;
        Activity activity;
        public MyViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            // The cast succeeds only when the RecyclerView's context is an Activity.
            activity = (Activity) context;
            Typeface typeface = TypefaceUtil.getSourceSansTypeface(context);
            itemView.setOnClickListener(this);
            title = (TextView) itemView.findViewById(R.id.item_title);
            title.setTypeface(typeface);
            image = (ImageView) itemView.findViewById(R.id.item_icon);
            image.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // This runs before the position check, so even a tap that returns early leaves
            // NewProductAdapter's selection null.
            NewProductAdapter.productObject=null;
            final int position = getAdapterPosition();
            // NO_POSITION appears while the row is being removed or an update is pending; indexing
            // with it would fail.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }


            PrefManager.getInstance().putBoolean("PageAdapterFavourite",true);

            productObject=item.get(position);

            // TaskValueType is checked first, so when it is true the probe type is never
            // consulted.
            if (PrefManager.getInstance().getBoolean("TaskValueType",false)){

                Intent intent = new Intent(context, TaskValueActivity.class);
                context.startActivity(intent);

            }else {
                // Matches any TypeProbe value with an uppercase N anywhere in it; the "" default
                // matches nothing and leads to TemperatureActivity.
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

    @Override
    public int getItemCount() {
        return item.size();
    }
}
