/*
 * Backs a single-choice list of reject reasons. selectedItem holds the checked row and is -1 until
 * a tap. Each tap stores that row's text under the Reject preference and rebinds every row, so
 * only the tapped radio button shows checked. The screen reads the choice from the preference, not
 * from the adapter.
 */
package com.quadarix.app.mono.deliveries;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.List;

public class RejectReasonAdapter extends RecyclerView.Adapter<RejectReasonAdapter.MyViewHolder> {

    int selectedItem = -1;
    // Adapter's data source
    List<String> itemList;

    public RejectReasonAdapter(List<String> itemList){
        this.itemList = itemList;
    }

    @Override
    public void onBindViewHolder(@NonNull RejectReasonAdapter.MyViewHolder holder, int position) {
        final String currentItem = itemList.get(position);
        holder.checkBox.setText(currentItem);
        // Checked state comes only from selectedItem, so recycled rows never keep a stale check.
        holder.checkBox.setChecked((selectedItem == position));
    }

    @NonNull
    @Override
    public RejectReasonAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.probing_action_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RadioButton checkBox;
        Context context;
        Activity activity;

        public MyViewHolder(final View itemView) {
            super(itemView);
            context = itemView.getContext();
            // The inflating context must be an Activity, or this cast throws ClassCastException.
            activity = (Activity) context;
            checkBox = itemView.findViewById(R.id.action_check);

            Typeface st = TypefaceUtil.getSourceSansTypeface(context);

            // Both the row and its radio button get this listener, so a tap on either one selects
            // the reason.
            itemView.setOnClickListener(this);
            checkBox.setOnClickListener(this);
            checkBox.setTypeface(st);
        }

        @Override
        public void onClick(View v) {
            int clickPosition = getAdapterPosition();
            // A row that is being removed or not yet laid out has no position, so the tap is
            // ignored rather than indexing the list with -1.
            if (clickPosition == RecyclerView.NO_POSITION) {
                return;
            }
            selectedItem = clickPosition;
            PrefManager.getInstance().putString("Reject", itemList.get(clickPosition));
            // A full refresh is needed because the previously checked row must be unchecked as
            // well.
            RejectReasonAdapter.this.notifyDataSetChanged();
        }


    }
}
