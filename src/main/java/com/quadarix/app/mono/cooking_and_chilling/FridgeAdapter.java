/*
 * Binds ProductObject cards with the name, the latest value and a trimmed reading time, colouring
 * each card by comparing the value with the product's limits. A missing value gives a grey card. A
 * value above the upper limit shows red and a value below the lower limit shows blue. Otherwise
 * the card is grey with green text. Tapping a card stores its position under "IndexFridge" and
 * starts ScanNfcProbe.
 */
package com.quadarix.app.mono.cooking_and_chilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.util.List;

public class FridgeAdapter extends RecyclerView.Adapter<FridgeAdapter.MyViewHolder> {

    private final List<ProductObject> item;
    private final Context context;

    public FridgeAdapter(Context context, List<ProductObject> item) {
        this.context = context;
        this.item = item;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        ProductObject unitObject = item.get(position);

        holder.title.setText(unitObject.getProductName());
        if (unitObject.getValue() == null) {
            holder.temperature.setText("");
        } else {
            holder.temperature.setText(unitObject.getValue());
        }
        if (unitObject.getReadingDtm() == null) {
            holder.reading.setText("");
        } else {
            // Drops the first 10 and last 6 characters. For example, a 26-character timestamp
            // keeps the 10 characters at indices 10 to 19. Strings shorter than 16 characters
            // throw StringIndexOutOfBoundsException.
            holder.reading.setText(unitObject.getReadingDtm().substring(10, unitObject.getReadingDtm().length() - 6));
        }

        // The value and limits are parsed as floats on every bind, so a non-numeric string throws
        // NumberFormatException. For example, value "5.2" with upper "5" is red, and value "-1"
        // with lower "0" is blue. A value equal to a limit, such as "5" against upper "5", is
        // treated as in range.
        if (unitObject.getValue() == null) {
            holder.color.setBackgroundColor(Color.GRAY);
        } else if (Float.parseFloat(unitObject.getValue()) > Float.parseFloat(unitObject.getUpperLimit())) {
            holder.color.setBackgroundColor(resolveColor(R.color.fridgered));
            holder.temperature.setTextColor(resolveColor(R.color.fridgered));
        } else if (Float.parseFloat(unitObject.getValue()) < Float.parseFloat(unitObject.getLowerLimit())) {
            holder.color.setBackgroundColor(resolveColor(R.color.fridgeblue));
            holder.temperature.setTextColor(resolveColor(R.color.fridgeblue));
        } else {
            holder.color.setBackgroundColor(resolveColor(R.color.fridggrey));
            holder.temperature.setTextColor(resolveColor(R.color.fridgegreen));
        }
    }

    private int resolveColor(int resId) {
        // Resolves a colour resource through the adapter's own context rather than the holder's.
        return context.getResources().getColor(resId);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.units_card, parent, false);

        return new MyViewHolder(itemView);
    }


    @Override
    public int getItemCount() {
        return item.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        TextView title;
        LinearLayout color;
        TextView temperature;
        Context context;
        Activity activity;
        TextView reading;

        public MyViewHolder(View itemView) {
            super(itemView);

            context = itemView.getContext();
            activity = (Activity) context;

            color = itemView.findViewById(R.id.layoutcolor);

            Typeface source_sans = TypefaceUtil.getSourceSansTypeface(context);
            itemView.setOnClickListener(this);
            title = itemView.findViewById(R.id.unit_names);
            title.setTypeface(source_sans);
            temperature = itemView.findViewById(R.id.temperature_value);
            temperature.setTypeface(source_sans);
            reading = itemView.findViewById(R.id.textView);
            reading.setTypeface(source_sans);

        }


        @Override
        public void onClick(View v) {

            Intent intent = new Intent(context, ScanNfcProbe.class);
            // The tapped position is handed to the next screen through preferences rather than as
            // an intent extra.
            PrefManager.getInstance().setInt("IndexFridge", getAdapterPosition());
            context.startActivity(intent);

        }


    }

}
