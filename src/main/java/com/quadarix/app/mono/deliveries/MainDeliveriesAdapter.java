/*
 * Binds each saved delivery to a row showing its reference number, supplier, category and product,
 * plus, when it is not zero, the temperature coloured by whether it is in range. The list passed
 * to the constructor is stored as given, so removals here change the caller's list too. A long
 * press on a row and a tap on its bin icon both open a confirmation dialog. Confirming removes the
 * item, writes the whole remaining list back under "deliveriesList", tells RecyclerView, and
 * reports to the listener whether the list is now empty.
 */
package com.quadarix.app.mono.deliveries;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.utility.PrefManager;

import java.util.List;

/**
 * Adapter that defines how the saved deliveries list will be displayed in recycler view.
 */

public class MainDeliveriesAdapter extends RecyclerView.Adapter<MainDeliveriesAdapter.ViewHolder> {

    /**
     * Shared with the caller, so items removed here also disappear from the caller's list.
     */
    List<MainDeliveriesModel> modelArrayList;
    /**
     * Holds only the model of the most recent bind, overwritten on every onBindViewHolder call.
     */
    MainDeliveriesModel mainDeliveriesModel;

    public MainDeliveriesAdapter(List<MainDeliveriesModel> modelArrayList, OnItemClearListener listener){
        this.modelArrayList = modelArrayList;
        mListener = listener;

    }

    /**
     * Set once in the constructor and called after every confirmed deletion.
     */
    private OnItemClearListener mListener;
    /**
     * Implemented by the hosting activity; state is true once the last item has been removed.
     */
    public interface OnItemClearListener {
        void onEmptyStateChanged(Boolean state);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        mainDeliveriesModel = modelArrayList.get(position);
        // The labels are padded with spaces so the values roughly line up across the rows.
        holder.referenceNumber.setText("Reference No:    "+mainDeliveriesModel.getReferenceNumber().toString());
        holder.supplierName.setText("Supplier:    "+mainDeliveriesModel.getSupplierName());
        holder.categoryName.setText("Category:   "+mainDeliveriesModel.getCategoryName());
        holder.productName.setText("Product:     "+mainDeliveriesModel.getProductName());

        // A temperature of exactly 0.0 counts as no reading and hides the line; any other value is
        // shown with the action name, for example 4.5 with outrange false shows in green, while
        // outrange true shows it in red.
        if (mainDeliveriesModel.getTemperature() == 0.0){
            holder.temperature.setVisibility(View.GONE);
        }else {
            holder.temperature.setVisibility(View.VISIBLE);
            holder.temperature.setText("Temperature: "+mainDeliveriesModel.getTemperature()+" "+ mainDeliveriesModel.getActionName());
            if (!mainDeliveriesModel.isOutrange()) {
                holder.temperature.setTextColor(Color.GREEN);
            }else {
                holder.temperature.setTextColor(Color.RED);
            }
        }


    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.main_deliveries_item, viewGroup, false);
        return new ViewHolder(v);

    }

    @Override
    public int getItemCount() {
        return modelArrayList.size();
    }

    /**
     * Listeners are set once per holder and read getAdapterPosition only when confirmed, so a
     * recycled holder acts on whichever item it shows at that moment.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView referenceNumber;
        TextView supplierName;
        TextView categoryName;
        TextView productName;
        TextView temperature;
        ImageView bin;

        public ViewHolder(View itemView) {
            super(itemView);

            referenceNumber = itemView.findViewById(R.id.referenceNumber);
            supplierName = itemView.findViewById(R.id.supplierName);
            categoryName = itemView.findViewById(R.id.categoryName);
            productName = itemView.findViewById(R.id.productName);
            bin = itemView.findViewById(R.id.delete_deliveries);
            temperature = itemView.findViewById(R.id.temperature_reading);

            // A long press and the bin icon both ask for confirmation and then delete the same
            // way, and both report the empty state to the listener.
            itemView.setOnLongClickListener(v -> {
                // The long-press dialog uses the row's context, so it appears over the hosting
                // activity.
                new AlertDialog.Builder(v.getContext())
                        .setTitle("Confirm")
                        .setMessage("Are you sure you want to delete?")
                        .setIcon(android.R.drawable.ic_delete)
                        .setPositiveButton(android.R.string.yes, (DialogInterface dialog, int which) -> {
                            // Yes button clicked
                            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                                // A holder that is no longer bound to an item reports NO_POSITION,
                                // and the confirmation then does nothing.
                                return;
                            }
                            // The item is removed and the shorter list saved before RecyclerView
                            // is notified, so the stored list matches the rows that remain.
                            modelArrayList.remove(getAdapterPosition());
                            PrefManager.getInstance().saveMainDeliveriesModels(modelArrayList,"deliveriesList",v.getContext());
                            MainDeliveriesAdapter.this.notifyItemRemoved(getAdapterPosition());
                            dialog.dismiss();
                            // Reported after every deletion, so the activity shows the empty-state
                            // text once the size reaches zero.
                            mListener.onEmptyStateChanged(modelArrayList.size() == 0);
                        })
                        .setNegativeButton(android.R.string.no, (dialog, which) -> dialog.dismiss())
                        .show();

                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            });
            bin.setOnClickListener(v -> {
                new AlertDialog.Builder(v.getContext())
                        .setTitle("Confirm")
                        .setMessage("Are you sure you want to delete?")
                        .setIcon(android.R.drawable.ic_delete)
                        .setPositiveButton(android.R.string.yes, (DialogInterface dialog, int which) -> {
                            // Yes button clicked
                            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                                // Same guard as for the long press: an unbound holder ignores the
                                // confirmation.
                                return;
                            }
                            modelArrayList.remove(getAdapterPosition());
                            PrefManager.getInstance().saveMainDeliveriesModels(modelArrayList,"deliveriesList",v.getContext());
                            MainDeliveriesAdapter.this.notifyItemRemoved(getAdapterPosition());
                            dialog.dismiss();
                            mListener.onEmptyStateChanged(modelArrayList.size() == 0);
                        })
                        .setNegativeButton(android.R.string.no, (DialogInterface dialog, int which) -> dialog.dismiss())
                        .show();
            });
        }

        /**
         * Row taps do nothing; only the long press and the bin icon act on an item.
         */
        @Override
        public void onClick(View v) {
        }
    }
}
