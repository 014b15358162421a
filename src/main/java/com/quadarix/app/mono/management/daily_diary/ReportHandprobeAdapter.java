/*
 * Binds hand-probe readings to the report_handprobing_new row layout. Each row gets its product,
 * process, category, user and range texts. The reading is coloured by comparing it with the item's
 * lower and upper limits and shown in degrees Celsius. The row also shows a five-character slice
 * of the timestamp, plus the action text and its label only when an action exists. The Context
 * passed in is used to look up the colours.
 */
package com.quadarix.app.mono.management.daily_diary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;

import java.util.List;

public class ReportHandprobeAdapter extends RecyclerView.Adapter<ReportHandprobeAdapter.MyViewHolder> {

    Context context;
    List<ReportHandprobeReadingObject> itemList;

    public ReportHandprobeAdapter(List<ReportHandprobeReadingObject> itemList, Context context){
        this.itemList = itemList;
        this.context = context;
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
        // Each empty check below sets both outcomes because row views are recycled and would
        // otherwise keep text or visibility from an earlier item.
        ReportHandprobeReadingObject reportHandprobeReadingObject = itemList.get(position);
        holder.prodName.setText(reportHandprobeReadingObject.getName());
        holder.process.setText(reportHandprobeReadingObject.getProcess());
        holder.categoryName.setText(reportHandprobeReadingObject.getCategoryName());
        // An empty value skips parsing and colouring. A non-empty value and the limits it is
        // compared with must parse as doubles, or Double.parseDouble throws NumberFormatException.
        if(!reportHandprobeReadingObject.getValue().isEmpty()){

            // A reading strictly below the lower limit gets lowerRange and one strictly above the
            // upper limit gets higherRange. A reading equal to either limit counts as in range and
            // is green, so with lower 0 and upper 8, readings 0 and 8 are green while -1 gets
            // lowerRange.
            if(Double.parseDouble(reportHandprobeReadingObject.getValue())<Double.parseDouble(reportHandprobeReadingObject.getLowerLimit())){
                holder.value.setTextColor(context.getResources().getColor(R.color.lowerRange));
            }
            else if(Double.parseDouble(reportHandprobeReadingObject.getValue())>Double.parseDouble(reportHandprobeReadingObject.getUpperLimit())){
                holder.value.setTextColor(context.getResources().getColor(R.color.higherRange));
            }
            else{
                holder.value.setTextColor(context.getResources().getColor(R.color.colorGreen));
            }

            // Drops the last character of the stored value and appends the degree sign and C, so
            // "3.50" is shown as "3.5°C".
            holder.value.setText(reportHandprobeReadingObject.getValue().substring(0,reportHandprobeReadingObject.getValue().length()-1)+"\u00B0"+"C");
        }else {
            holder.value.setText("");
        }

        if(!reportHandprobeReadingObject.getReadingDtm().isEmpty()){
            // Takes characters 11 to 15 of readingDtm; a non-empty string must have at least 16
            // characters or substring throws.
            holder.time.setText(reportHandprobeReadingObject.getReadingDtm().substring(11,16));
        }else {
            holder.time.setText("");
        }

        holder.username.setText(reportHandprobeReadingObject.getFullUserName());
        holder.rangeText.setText(reportHandprobeReadingObject.getRange());

        // An empty action hides both the action text and its placeholder label, so no bare label
        // is left in the row.
        if(reportHandprobeReadingObject.getAction().length()==0){
            holder.action.setVisibility(View.GONE);
            holder.actionPlaceholder.setVisibility(View.GONE);
        }else {
            holder.action.setVisibility(View.VISIBLE);
            holder.actionPlaceholder.setVisibility(View.VISIBLE);
            holder.action.setText(reportHandprobeReadingObject.getAction());
        }

    }

    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is not consulted.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_handprobing_new, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView prodName;
        TextView categoryName;
        TextView process;
        TextView value;
        TextView username;
        TextView action;
        TextView time;
        TextView actionPlaceholder;
        TextView rangeText;

        public MyViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            prodName = (TextView) itemView.findViewById(R.id.product_text);
            categoryName = (TextView) itemView.findViewById(R.id.category_text);
            process = (TextView) itemView.findViewById(R.id.process_text);
            value = (TextView) itemView.findViewById(R.id.reading_text);
            username = (TextView) itemView.findViewById(R.id.username_text);
            action = (TextView) itemView.findViewById(R.id.action_text);
            actionPlaceholder = (TextView) itemView.findViewById(R.id.action_placeholder);
            time = (TextView) itemView.findViewById(R.id.time_area);
            rangeText = (TextView) itemView.findViewById(R.id.range_text);
        }

        @Override
        public void onClick(View v) {

        }
    }
}
