/*
 * Shows one area's tags in a RecyclerView, with each row giving the tag's name, code and RFID
 * value. Tapping a row copies that tag into the add-tag screen's static input fields through
 * AddAreaTagActivity.setTagFields. Each view holder picks its row layout from the "OldNewConfig"
 * preference.
 */
package com.quadarix.app.mono.management.add_tag;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.management.add_tag.ui.AddAreaTagActivity;
import com.quadarix.app.mono.todays_checks.AreaTagObject;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.List;

public class AreaTagAdapter extends RecyclerView.Adapter<AreaTagAdapter.MyViewHolder> {

    /**
     * Holds the value read by the latest onCreateViewHolder call; it is read again for every new
     * holder, so a changed preference affects only rows created afterwards.
     */
    int oldNewValue = 0;
    /**
     * Kept as passed, not copied; AddAreaTagActivity hands in its listFiltered, clears and refills
     * it, then builds a new adapter around it.
     */
    private final List<AreaTagObject> itemList;

    public AreaTagAdapter(List<AreaTagObject> itemList) {
        this.itemList = itemList;
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.title.setText(itemList.get(position).getName());
        holder.tagCode.setText( itemList.get(position).getAreaTagCode());
        holder.rfId.setText( itemList.get(position).getRfid());
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Values 1 and -2 select the old row layout, and anything else selects the new one; the
        // default -1 therefore falls to the new layout.
        oldNewValue = PrefManager.getInstance().getInt("OldNewConfig", -1);

        if (oldNewValue == 1 || oldNewValue == -2) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_area_tag_old, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_area_tag_new, parent, false);
        }
        return new MyViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title;
        TextView tagCode;
        TextView rfId;
        Context context;
        Activity activity;

        public MyViewHolder(View itemView) {
            super(itemView);

            context = itemView.getContext();
            // The cast requires the item view to have been inflated with an Activity context; any
            // other context throws ClassCastException here.
            activity = (Activity) context;
            Typeface font = TypefaceUtil.getSourceSansTypeface(context);
            itemView.setOnClickListener(this);

            title = (TextView) itemView.findViewById(R.id.name_area_tag);
            title.setTypeface(font, Typeface.BOLD);
            tagCode = (TextView) itemView.findViewById(R.id.tag_code);
            tagCode.setTypeface(font, Typeface.BOLD);
            rfId = (TextView) itemView.findViewById(R.id.tag_rfid);
            rfId.setTypeface(font, Typeface.BOLD);

        }

        @Override
        public void onClick(View view) {
            // The position is read when the click happens rather than stored at bind time, so it
            // follows the row's current place in the list.
            int pos=getAdapterPosition();

            // Argument order is name, RFID, code, matching setTagFields(tagName, nfc, tagCode);
            // putting an existing code into tagCode makes the add button update that tag instead
            // of adding one.
            AddAreaTagActivity.setTagFields(itemList.get(pos).getName(),itemList.get(pos).getRfid(),itemList.get(pos).getAreaTagCode());

        }
    }
}
