/*
 * Lists ActionTask names, each with a checkbox. A tap on either the row or the checkbox flips the
 * task's checked flag and updates the box to match. The task list is kept in a public static
 * field, so every adapter instance, and any other code, sees the list given to the most recently
 * constructed adapter. The constructor resets every task to unchecked, so each new adapter starts
 * with nothing selected.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.todays_checks.ActionTask;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.List;

public class CorrectiveActionPageAdapter extends RecyclerView.Adapter<CorrectiveActionPageAdapter.MyViewHolder> {


    /**
     * Static, so constructing a new adapter replaces the list for all existing instances as well.
     */
    public static List<ActionTask> item;
    int oldNewValue = 0;

    public CorrectiveActionPageAdapter(List<ActionTask> item) {
        CorrectiveActionPageAdapter.item = item;
        // This mutates the caller's ActionTask objects, not copies, so any earlier selections on
        // those objects are lost.
        clearSelection();

    }


    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        holder.title.setText(item.get(position).getActionName());
        // The checkbox is set from the model on every bind, so a recycled row cannot keep another
        // task's tick.
        holder.checkBox.setChecked(item.get(position).isChecked());

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView;

        int oldNew = PrefManager.getInstance().getIntWithDefault("OldNewConfig", -1);
        oldNewValue = oldNew;
        if (oldNew != 1 && oldNew != -2) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.corrective_action_item_new, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.corrective_action_item, parent, false);
        }


        return new MyViewHolder(itemView);
    }

    public void clearSelection() {
        for (int i = 0; i < item.size(); i++) {
            item.get(i).setChecked(false);
        }
    }


    @Override
    public int getItemCount() {
        return item.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        TextView title;
        CheckBox checkBox;
        Context context;
        Activity activity;


        public MyViewHolder(View itemView) {
            super(itemView);

            context = itemView.getContext();
            activity = (Activity) context;
            checkBox = itemView.findViewById(R.id.action_check);

            Typeface source_sans = TypefaceUtil.getSourceSansTypeface(context);
            itemView.setOnClickListener(this);
            // When the box itself is tapped, CheckBox toggles its own state first and onClick then
            // sets it from the model. For example, an unchecked task becomes true in the model and
            // the box ends up checked, consistent with what a row tap produces.
            checkBox.setOnClickListener(this);
            title = itemView.findViewById(R.id.item_title);
            title.setTypeface(source_sans);
        }


        @Override
        public void onClick(View v) {

            int position = getAdapterPosition();

            // Toggles the model flag and mirrors it onto this holder's checkbox without notifying
            // the adapter.
            if (item.get(position).isChecked()) {
                item.get(position).setChecked(false);
                checkBox.setChecked(false);
            } else {
                item.get(position).setChecked(true);
                checkBox.setChecked(true);
            }


        }


    }

}
