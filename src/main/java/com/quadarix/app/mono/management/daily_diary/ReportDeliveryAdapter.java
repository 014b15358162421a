/*
 * Binds a list of ReportDeliveryObject rows to the report_delivery item layout of a RecyclerView.
 * onCreateViewHolder inflates a row and the ViewHolder caches its four text views.
 * onBindViewHolder fills them from the item at the given position, and getItemCount reports the
 * list size. The list is held by reference and used as given.
 */
package com.quadarix.app.mono.management.daily_diary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;

import java.util.List;

public class ReportDeliveryAdapter extends RecyclerView.Adapter<ReportDeliveryAdapter.MyViewHolder> {

    List<ReportDeliveryObject> itemList;

    public ReportDeliveryAdapter(List<ReportDeliveryObject> itemList){
        this.itemList = itemList;
    }


    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {

        holder.suppName.setText(itemList.get(position).getSupplierName());
        holder.prodName.setText(itemList.get(position).getProductName());
        // The view held in quantity shows the first 16 characters of the creation timestamp; the
        // string must have at least 16 characters or substring throws
        // StringIndexOutOfBoundsException.
        holder.quantity.setText(itemList.get(position).getCreatedPurchaseDtm().substring(0,16));
        // The view held in packaging shows the order reference after a "Ref #" prefix, so
        // reference 42 shows as "Ref #42".
        holder.packaging.setText("Ref #"+itemList.get(position).getOrderRef());

    }

    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_delivery, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }


    public static class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView suppName;
        TextView prodName;
        TextView quantity;
        TextView packaging;
        Context context;
        Activity activity;


        public MyViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            // The cast requires the inflating context to be an Activity; any other context throws
            // ClassCastException when a row is created.
            activity = (Activity) context;
            itemView.setOnClickListener(this);

            suppName = (TextView) itemView.findViewById(R.id.supp_name);
            prodName = (TextView) itemView.findViewById(R.id.prod_name);
            quantity = (TextView) itemView.findViewById(R.id.quantity);
            packaging = (TextView) itemView.findViewById(R.id.packaging);

        }

        @Override
        public void onClick(View v) {


        }


    }
}
