/*
 * Shows categories in a RecyclerView, each row titled with its category name, and picks the row
 * layout from the stored "OldNewConfig" preference when a holder is created. A tap on a row or its
 * icon first turns Bluetooth on if the device has an adapter that is off. When the adapter was
 * built with an activity, the tap writes the chosen category's id and name to PrefManager before
 * replacing the current screen with a ProductTabFragment. Otherwise it starts the ProductTab
 * activity.
 */
package com.quadarix.app.mono.upgrade_ble_work.adapter;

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

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.cooking_and_chilling.CategoryObject;
import com.quadarix.app.mono.cooking_and_chilling.ProductTab;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.upgrade_ble_work.fragment.ProductTabFragment;
import com.quadarix.app.mono.upgrade_ble_work.utility.Utils;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.List;

public class NewCategoryAdapter extends RecyclerView.Adapter<NewCategoryAdapter.MyViewHolder> {
    List<CategoryObject> item;
    /**
     * Set again from the preference on every onCreateViewHolder call; an unset preference gives
     * -1, which selects the new layout.
     */
    int oldNewValue = 0;
    FragmentActivity fragmentActivity;

    public NewCategoryAdapter(List<CategoryObject> item, FragmentActivity fragmentActivity) {
        this.item = item;
        this.fragmentActivity = fragmentActivity;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.title.setText(item.get(position).getCategoryName());
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only newly created holders read this, so after the preference changes, recycled rows
        // keep the layout they were inflated with.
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
            itemView.setOnClickListener(this);
            Typeface typeface = TypefaceUtil.getSourceSansTypeface(context);
            title = (TextView) itemView.findViewById(R.id.item_title);
            title.setTypeface(typeface);
            image = (ImageView) itemView.findViewById(R.id.item_icon);
            image.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives NO_POSITION while the holder is being removed or an update
            // is still pending, and returning here stops item.get(-1) from being called.
            final int pos = getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            // getDefaultAdapter returns null on hardware without Bluetooth, so enabling is
            // attempted only when an adapter exists and is off.
            final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }

            // A null fragmentActivity, which the constructor accepts, selects the activity path
            // below.
            if (fragmentActivity != null) {
                PrefManager.getInstance().putInt("CategoryId",item.get(pos).getCategoryId());
                PrefManager.getInstance().putString("CategoryName",item.get(pos).getCategoryName());
                Utils.replaceFragment(fragmentActivity, ProductTabFragment.newInstance(),true);
            }else {
                Intent intent = new Intent(context, ProductTab.class);
                context.startActivity(intent);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count comes from the list reference passed to the constructor, so changes to that
        // list need a notify call to show up.
        return item.size();
    }
}
