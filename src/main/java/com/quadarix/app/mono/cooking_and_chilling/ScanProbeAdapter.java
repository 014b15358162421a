/*
 * RecyclerView adapter that lists Bluetooth devices by name and address. A tap stores the device's
 * address in PrefManager, then either just finishes the host activity when FromAddProbe is set, or
 * stores the device name, starts the CallbackBle service and opens ScanNfcBT.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.bluetooth.CallbackBle;
import com.quadarix.app.mono.bluetooth.DeviceBT;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.management.probe_management.ScanNfcBT;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.List;

public class ScanProbeAdapter extends RecyclerView.Adapter<ScanProbeAdapter.MyViewHolder> {

    /**
     * The caller's list is kept by reference; the adapter never changes it.
     */
    private final List<DeviceBT> item;


    public ScanProbeAdapter(List<DeviceBT> item) {
        this.item = item;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.title.setText(item.get(position).getName());
        holder.address.setText(item.get(position).getAddress());

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.devicebt_layout, parent, false);

        return new MyViewHolder(itemView);
    }


    @Override
    public int getItemCount() {
        return item.size();
    }

    /**
     * Inner, not static, so the click handler can read the adapter's list.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView title,address;
        Context context;
        Activity activity;

        public MyViewHolder(View view) {
            super(view);
            context = view.getContext();
            // The row view's context is cast to Activity, so this adapter must be hosted directly
            // by an activity.
            activity = (Activity)context;
            Typeface MontserratTypeface = TypefaceUtil.getSourceSansTypeface(context);
            view.setOnClickListener(this);
            title = view.findViewById(R.id.name_device);
            title.setTypeface(MontserratTypeface);
            address = view.findViewById(R.id.address_device);
            address.setTypeface(MontserratTypeface);

        }
        @Override
        public void onClick(View view){
            // The position is read at click time, so it matches the row's current place in the
            // list.
            int pos = getAdapterPosition();
            PrefManager.getInstance().putString("Address",item.get(pos).getAddress());
            // When coming from the add-probe flow, only the address is needed, so the screen
            // closes without starting the BLE service.
            if (PrefManager.getInstance().getBoolean("FromAddProbe",false)) {
                ((Activity) context).finish();
            } else {
                PrefManager.getInstance().putString("DeviceBtName", item.get(pos).getName());
                Intent mPara = new Intent(context, CallbackBle.class);
                context.startService(mPara);
                Intent mIntent = new Intent(context, ScanNfcBT.class);
                context.startActivity(mIntent);
            }
        }
    }
}
