/*
 * Shows each tile as a row with its name and a checkbox. Tapping a checkbox flips isChecked on the
 * model at that row, directly in the list given to the constructor. A tile whose name equals
 * "Management" (ignoring case) is tinted as disabled, forced ticked and made unclickable, so a tap
 * on it never reaches the click handler.
 */
package com.quadarix.app.mono.management.main_screen_management;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;

import java.util.List;

public class MainScreenManagementAdapter extends RecyclerView.Adapter<MainScreenManagementAdapter.ViewHolder> {



    /**
     * Same list object the activity saves, so tick changes made here are saved with it.
     */
    List<ScreenManagementModel> modelArrayList;
    /**
     * Scratch field reused by onBindViewHolder and by every ViewHolder's click handler; it carries
     * nothing between calls.
     */
    ScreenManagementModel screenManagementModel;


    public MainScreenManagementAdapter(List<ScreenManagementModel> modelArrayList) {
        this.modelArrayList = modelArrayList;
    }


    @SuppressLint("ResourceAsColor")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        screenManagementModel = modelArrayList.get(position);
        holder.textView.setText(screenManagementModel.getScreenName());
        // The tick is set from the model on every bind, because recycled rows would otherwise keep
        // another tile's checkbox state.
        holder.checkBox.setChecked(screenManagementModel.isChecked());

        // The management tile is always shown and cannot be unchecked
        if (screenManagementModel.getScreenName().equalsIgnoreCase("Management")) {
            holder.checkBox.setButtonTintList(ColorStateList.valueOf(holder.itemView.getContext().getColor(R.color.disabled_color)));
            holder.checkBox.setChecked(true);
            holder.checkBox.setClickable(false);
        } else {
            // a recycled row of the management tile is made tickable again
            holder.checkBox.setButtonTintList(null);
            holder.checkBox.setClickable(true);
        }

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item, parent, false);

        return new ViewHolder(v);

    }

    @Override
    public int getItemCount() {
        return modelArrayList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {

        TextView textView;
        CheckBox checkBox;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            textView = itemView.findViewById(R.id.screen_name);
            checkBox = itemView.findViewById(R.id.check_box);
            checkBox.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {

            // getAdapterPosition gives the row's current position, so a tap after a drag still
            // reaches the moved model. Toggling the model keeps it in step with the checkbox,
            // which toggles itself on the same click.
            screenManagementModel = modelArrayList.get(getAdapterPosition());
            screenManagementModel.setChecked(!screenManagementModel.isChecked());
        }

    }

}
