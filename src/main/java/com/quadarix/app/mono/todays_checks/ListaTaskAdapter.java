/*
 * Lists today's tasks in a RecyclerView and hands the tapped one to the next screen. Rows show the
 * task name plus any batch number and product label, and C or J tasks can get a checkbox whose
 * state is written onto the task objects. A tap saves the category in PrefManager and, when at
 * most one task is ticked, also the task id and any batch number, then stores the task in the
 * static object field that CorrectiveActionPage reads through getObject and starts
 * TodayTaskActionActivity; with more than one ticked, this happens only after the user confirms a
 * dialog.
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.db.dbstore.ProductBatchObject;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.ArrayList;
import java.util.List;

public class ListaTaskAdapter extends RecyclerView.Adapter<ListaTaskAdapter.MyViewHolder> {
    List<TaskAndInstructionObject> item;
    public static boolean isSelectedAll = false;
    /**
     * Shared by all rows: each MyViewHolder constructor overwrites it with that row's icon.
     */
    ImageView image;
    /**
     * Static hand-off of the tapped task; it outlives this adapter and keeps its value until the
     * next tap overwrites it.
     */
    public static TaskAndInstructionObject object;
    /**
     * Loaded once in the constructor and used only by getBatchLabel.
     */
    List<ProductBatchObject> batchObjects;
    int oldNewValue = 0;

    public ListaTaskAdapter(List<TaskAndInstructionObject> asList) {
        this.item = asList;
        batchObjects = BaseTaskService.productBatchRS.getAll();
    }

    /**
     * Returns null until a row has been tapped; the log line is skipped in that case.
     */
    public static TaskAndInstructionObject getObject() {
        if (object != null) {
            LogUtils.log("iq2: getObject called for object: " + object.taskDescription + ", FULL: " + object.toString());
        }
        return object;
    }

    public static void setObject(TaskAndInstructionObject object) {
        ListaTaskAdapter.object = object;
    }

    @Override
    public void onBindViewHolder(MyViewHolder gruposHolder, int i) {
        // Holders are never reused, so the checkbox and icon visibility changed below, which is
        // only ever set one way, cannot carry over to another task's row.
        gruposHolder.setIsRecyclable(false);
        gruposHolder.title.setText(item.get(i).getTaskName());

        // Appends "(batchNo)" when a batch number exists, and a second line "product/batchNo"
        // when the task also names a product, e.g. "Fridge check (12)\n Milk/12".
        if (!item.get(i).getBatchNumber().equals("") && item.get(i).getProductName().equals(""))
            gruposHolder.title.setText(item.get(i).getTaskName() + " (" + item.get(i).getBatchNumber() + ")");
        else if (!item.get(i).getBatchNumber().equals("") && !item.get(i).getProductName().equals(""))
            gruposHolder.title.setText(item.get(i).getTaskName() + " (" + item.get(i).getBatchNumber() + ")\n " + getBatchLabel(item.get(i).getBatchNumber()));


        // The checkbox replaces the icon only for C or J tasks without a batch number, and only
        // when the list holds more than one task; otherwise visibility stays as inflated.
        if (item.get(i).getTaskType().equals("C") || item.get(i).getTaskType().equals("J")) {
            if (item.size() > 1) {
                if (item.get(i).getBatchNumber().equals("")) {
                    gruposHolder.checkTask.setVisibility(View.VISIBLE);
                    gruposHolder.itemView.findViewById(R.id.item_icon).setVisibility(View.GONE);
                }
            }
        }
        gruposHolder.checkTask.setChecked(item.get(i).checked);

        // Writes back to the task at the bind index i, which stays tied to this row because the
        // holder is never recycled.
        gruposHolder.checkTask.setOnClickListener(view -> this.item.get(i).setChecked(gruposHolder.checkTask.isChecked()));

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // OldNewConfig 1 or -2 inflates the old row layout, any other value the new one, the same
        // rule CorrectiveActionPage uses.
        oldNewValue = PrefManager.getInstance().getInt("OldNewConfig", -1);
        View v;
        if (oldNewValue == 1 || oldNewValue == -2) {
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.tasks_grouped, viewGroup, false);
        } else {
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.tasks_grouped_new, viewGroup, false);
        }
        return new MyViewHolder(v);
    }

    /**
     * Scans every batch and keeps the last match, so a duplicate batch number takes the later
     * product; returns an empty string when nothing matches.
     */
    public String getBatchLabel(String batchNo) {
        String lb = "";
        for (int i = 0; i < batchObjects.size(); i++) {
            if (batchObjects.get(i).getBatchNo().equals(batchNo)) {
                lb = batchObjects.get(i).getProductName() + "/" + batchObjects.get(i).getBatchNo();
            }
        }
        return lb;
    }

    /**
     * Only J and C tasks change, other tasks keep their checked flag; notifyDataSetChanged then
     * rebinds every row so the checkboxes match.
     */
    void setAllChecked(boolean isChecked) {
        for (int i = 0; i < this.item.size(); i++) {
            if (this.item.get(i).getTaskType().equals("J") || this.item.get(i).getTaskType().equals("C")) {
                this.item.get(i).setChecked(isChecked);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.item.size();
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
            // Both the whole row and its icon route to onClick.
            itemView.setOnClickListener(this);
            checkTask = (AppCompatCheckBox) itemView.findViewById(R.id.check_task);
            title = (TextView) itemView.findViewById(R.id.item_title);
            title.setTypeface(mTypeface);
            image = (ImageView) itemView.findViewById(R.id.item_icon);

            image.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            List<TaskAndInstructionObject> listCheck = new ArrayList<>();
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            LogUtils.log(item.get(position).getTaskId() + " " + item.get(position).getTaskName());

            PrefManager.getInstance().putString("CategoryName", ListaTaskAdapter.this.item.get(position).getCategoryName());
            // Counts ticked tasks across the whole list, not just the visible rows, to choose
            // between the dialog and a direct start.
            for (int i = 0; i < item.size(); i++) {
                if (item.get(i).checked) {
                    listCheck.add(item.get(i));
                }
            }
            // Several tasks are selected: confirm before opening a single one
            if (listCheck.size() > 1) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("Continue");
                alertDialogBuilder
                        .setMessage("You are about to preform an individual task, are you sure you want to continue?")
                        .setPositiveButton("YES", (dialog, id) -> {
                            // On YES only TaskId and object are set; TaskIdImage and TaskBatchNo
                            // are not written on this path, so they keep whatever an earlier tap
                            // stored.
                            Intent intent = new Intent(context, TodayTaskActionActivity.class);
                            intent.putExtra("TaskId", ListaTaskAdapter.this.item.get(position).getTaskId());
                            object = item.get(position);
                            context.startActivity(intent);
                            dialog.dismiss();
                        })
                        .setNegativeButton("NO", (dialog, id) -> dialog.dismiss());

                AlertDialog dialog = alertDialogBuilder.create();
                dialog.show();

            } else {
                Intent intent = new Intent(context, TodayTaskActionActivity.class);
                intent.putExtra("TaskId", ListaTaskAdapter.this.item.get(position).getTaskId());
                PrefManager.getInstance().putInt("TaskIdImage", ListaTaskAdapter.this.item.get(position).getTaskId());
                // Stores the batch number only when it is not empty and not the literal strings
                // None or null; otherwise TaskBatchNo keeps its earlier value.
                if (!"".equals(item.get(position).getBatchNumber()) && !"None".equals(item.get(position).getBatchNumber()) && !"null".equals(item.get(position).getBatchNumber())) {
                    PrefManager.getInstance().putString("TaskBatchNo", item.get(position).getBatchNumber());
                }
                // Set before startActivity so screens reached from here, such as
                // CorrectiveActionPage, find the task through getObject.
                object = item.get(position);
                context.startActivity(intent);
            }
        }
    }
}
