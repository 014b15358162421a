/*
 * Lists category names from a list of CategoryObject. Tapping a row or its icon stores the
 * category's id and name under "CategoryId" and "CategoryName" in preferences and starts
 * ProductTab. Each new view holder inflates either the old or the new row layout, depending on the
 * "OldNewConfig" preference at the moment it is created.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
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

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.MyViewHolder> {


    /**
     * Holds the config value read by the most recent onCreateViewHolder call; it is not read
     * within this class.
     */
    int oldNewValue = 0;
    List<CategoryObject> item;

    public CategoryAdapter(List<CategoryObject> item) {
        this.item = item;
    }


    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        holder.title.setText(item.get(position).getCategoryName());


    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The preference is read per holder, so a change only affects rows inflated afterwards.
        // Existing recycled rows keep their layout.
        int oldNew = PrefManager.getInstance().getIntWithDefault("OldNewConfig", -1);
        oldNewValue = oldNew;
        View itemView;
        // Uses the same rule as CategoryActivity: 1 or -2 selects the old layout, and anything
        // else, including the -1 default, selects the new one.
        if (oldNew != 1 && oldNew != -2) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.procedure_item_new, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.procedure_item, parent, false);
        }


        return new MyViewHolder(itemView);
    }


    @Override
    public int getItemCount() {
        return item.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        TextView title;
        ImageView image;
        Context context;
        Activity activity;


        public MyViewHolder(View itemView) {
            super(itemView);

            context = itemView.getContext();
            // The cast requires the row's context to be an Activity; any other context throws
            // ClassCastException here.
            activity = (Activity) context;


            itemView.setOnClickListener(this);

            Typeface source_sans = TypefaceUtil.getSourceSansTypeface(context);
            title = itemView.findViewById(R.id.item_title);
            image = itemView.findViewById(R.id.item_icon);
            title.setTypeface(source_sans);
            // Taps on the row and on the icon go to the same onClick handler.
            image.setOnClickListener(this);

        }


        @Override
        public void onClick(View v) {

            int position = getAdapterPosition();

            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // This requests that Bluetooth be switched on before the product screen opens.
            // enable() is called a second time if the first call returns false.
            if (!mBluetoothAdapter.enable()) {
                //Turn on Bluetooth:
                mBluetoothAdapter.enable();
            }

            Intent intent = new Intent(context, ProductTab.class);
            // The position from getAdapterPosition selects the category whose id and name are
            // written for the next screen.
            PrefManager.getInstance().setInt("CategoryId", item.get(position).getCategoryId());
            PrefManager.getInstance().setString("CategoryName", item.get(position).getCategoryName());

            context.startActivity(intent);

        }
    }

}
