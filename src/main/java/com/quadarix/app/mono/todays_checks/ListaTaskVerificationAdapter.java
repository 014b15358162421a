/*
 * Lists tasks awaiting verification and opens VerificationTask for the tapped one, without the
 * multi-selection dialog of ListaTaskAdapter. Binding sets each row's title and shows a checkbox
 * in place of the icon for J tasks, and for C tasks when the list holds more than one; ticked
 * state is kept on the task objects through two listeners. A tap stores the task in the static
 * object field, saves its category, resets the TasksVerificationChecked flag to false and passes
 * the task id as an extra.
 */
package com.quadarix.app.mono.todays_checks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.List;

public class ListaTaskVerificationAdapter extends RecyclerView.Adapter<ListaTaskVerificationAdapter.MyViewHolder> {

    List<TaskAndInstructionObject> item;
    ImageView image;
    public static TaskAndInstructionObject object;
    int oldNewValue = 0;

    public ListaTaskVerificationAdapter(List<TaskAndInstructionObject> asList) {

        this.item = asList;
    }

    /**
     * Call only after a row tap has set object, because the log line dereferences it without a
     * null check.
     */
    public static TaskAndInstructionObject getObject() {
        LogUtils.log("iq2: getObject called for object: " + object.taskDescription + ", FULL: " + object.toString());
        return object;
    }

    @Override
    public void onBindViewHolder(MyViewHolder gruposHolder, int i) {

        gruposHolder.title.setText(item.get(i).getTaskName());

        // "J" tasks always show the checkbox, "C" tasks only when the list has more than one task
        if (item.get(i).getTaskType().equals("J") || item.get(i).getTaskType().equals("C") && item.size() > 1) {
            gruposHolder.checkTask.setVisibility(View.VISIBLE);
            gruposHolder.itemView.findViewById(R.id.item_icon).setVisibility(View.GONE);
        } else {
            gruposHolder.checkTask.setVisibility(View.GONE);
            gruposHolder.itemView.findViewById(R.id.item_icon).setVisibility(View.VISIBLE);
        }

        gruposHolder.checkTask.setChecked(item.get(i).checked);
        // This click listener writes to the task at bind index i, while the change listener set in
        // the constructor writes to the holder's current adapter position; both store the same
        // checked value.
        gruposHolder.checkTask.setOnClickListener(view -> item.get(i).setChecked(gruposHolder.checkTask.isChecked()));
    }

    @Override
    public ListaTaskVerificationAdapter.MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // OldNewConfig 1 or -2 inflates the old row layout, any other value the new one.
        oldNewValue = PrefManager.getInstance().getInt("OldNewConfig", -1);
        View mView;

        if (oldNewValue == 1 || oldNewValue == -2) {
            mView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.tasks_grouped, viewGroup, false);
        } else {
            mView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.tasks_grouped_new, viewGroup, false);
        }
        return new ListaTaskVerificationAdapter.MyViewHolder(mView);
    }

    /**
     * Only J and C tasks change; notifyDataSetChanged rebinds the rows so every checkbox matches.
     */
    void setAllChecked(boolean isChecked) {
        for (int i = 0; i < item.size(); i++) {
            if (item.get(i).getTaskType().equals("J") || item.get(i).getTaskType().equals("C")) {
                item.get(i).setChecked(isChecked);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return item.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        Context context;
        TextView title;
        Activity activity;
        AppCompatCheckBox checkTask;

        public MyViewHolder(View itemView) {
            super(itemView);

            context = itemView.getContext();
            // The row's context must be an Activity, or this cast throws ClassCastException.
            activity = (Activity) context;
            Typeface mTypeface = TypefaceUtil.getSourceSansTypeface(context);

            image = (ImageView) itemView.findViewById(R.id.item_icon);
            checkTask = (AppCompatCheckBox) itemView.findViewById(R.id.check_task);
            title = (TextView) itemView.findViewById(R.id.item_title);
            title.setTypeface(mTypeface);

            image.setOnClickListener(this);
            itemView.setOnClickListener(this);

            // Also fires when setChecked in onBindViewHolder changes the state, not only on user
            // taps.
            checkTask.setOnCheckedChangeListener((buttonView, isChecked) -> {
                int position = getAdapterPosition();
                // The range check skips NO_POSITION (-1) and any position beyond the current list.
                if (position >= 0 && position < item.size()) {
                    item.get(position).setChecked(isChecked);
                }
            });
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            LogUtils.log(item.get(position).getTaskId() + " " + item.get(position).getTaskName());
            PrefManager.getInstance().putString("CategoryName", ListaTaskVerificationAdapter.this.item.get(position).getCategoryName());

            // Cleared before each open, so VerificationTask starts with this flag false.
            PrefManager.getInstance().putBoolean("TasksVerificationChecked", false);
            Intent myIntent = new Intent(context, VerificationTask.class);
            myIntent.putExtra("TaskId", ListaTaskVerificationAdapter.this.item.get(position).getTaskId());
            object = item.get(position);
            context.startActivity(myIntent);
        }
    }
}
