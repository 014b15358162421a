/*
 * Shows storage products as rows for a PM temperature check, each row showing the product's limits
 * and either a button to take a reading or the reading already taken. onBindViewHolder picks each
 * row's state from the current clock time and the product's stored reading. Each view holder wires
 * its button to record the chosen product and probe flags, then start ScanNfcProbe. The static
 * productObject and several PrefManager keys hold the tapped row's data for code outside this
 * adapter, so they are written before the activity starts.
 */
package com.quadarix.app.mono.equipment_management;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.cooking_and_chilling.ProductObject;
import com.quadarix.app.mono.cooking_and_chilling.ScanNfcProbe;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.LogUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Date;
import java.util.List;

public class PMStorageAdapter extends RecyclerView.Adapter<PMStorageAdapter.MyViewHolder> {
    /**
     * Static, so one value is shared by every adapter instance; it holds the product of the row
     * whose button was tapped last and stays null until a tap happens.
     */
    static ProductObject productObject;
    List<ProductObject> itemList;
    Context context;

    public static ProductObject getProductObject() {
        return productObject;
    }

    /**
     * The list is kept by reference, so holders and bind code see changes made to it elsewhere
     * once rows are rebound.
     */
    public PMStorageAdapter(Context context, List<ProductObject> itemList) {
        this.context = context;
        this.itemList = itemList;
    }

    /**
     * Inner, non-static class, so it can read the adapter's itemList and write the static
     * productObject.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView storageName, storageTime, storageAction, storageRange, storageUser;
        TextView storageTemp;

        Context context;
        Activity activity;
        Button takeReading;
        /**
         * Keeps the button's label from the layout so onBindViewHolder can restore it after a
         * before-noon bind replaced it with "Not Available yet".
         */
        CharSequence takeReadingText;
        ImageView temp;
        ImageView clock;
        int contCompleted = 0;


        public MyViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            // The item view's context must be an Activity, or this cast throws ClassCastException.
            activity = (Activity) context;
            temp = (ImageView) itemView.findViewById(R.id.imageview1);
            clock = (ImageView) itemView.findViewById(R.id.imageview2);
            storageAction = (TextView) itemView.findViewById(R.id.duration);
            storageTemp = (TextView) itemView.findViewById(R.id.storage_temp);
            storageTime = (TextView) itemView.findViewById(R.id.storage_time);
            storageName = (TextView) itemView.findViewById(R.id.description);
            storageRange = (TextView) itemView.findViewById(R.id.time);
            storageUser = (TextView) itemView.findViewById(R.id.storage_user);
            takeReading = (Button) itemView.findViewById(R.id.take_reading);
            takeReadingText = takeReading.getText();

            // Counts products that already have a reading value; every new holder recounts the
            // whole list and overwrites "PMStorageCompleted", so the stored count reflects the
            // list as it was when the last holder was made.
            for (int i = 0; i < itemList.size(); i++) {
                if (itemList.get(i).getValue() != null) {
                    contCompleted++;
                }
            }
            PrefManager.getInstance().putInt("PMStorageCompleted", contCompleted);

            takeReading.setOnClickListener(v -> {
                // During layout changes the holder may have no adapter position; without this
                // check itemList.get(-1) would throw.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                Intent intent = new Intent(context, ScanNfcProbe.class);
                productObject = itemList.get(getAdapterPosition());
                // The tapped row's index is saved under "IndexFridge", and the flags mark this as
                // a fridge probe while clearing the other probe modes, all before the activity
                // starts.
                PrefManager.getInstance().putInt("IndexFridge", getAdapterPosition());
                PrefManager.getInstance().putBoolean("FridgeProbe", true);
                PrefManager.getInstance().putBoolean("DeliveriesProbe", false);
                PrefManager.getInstance().putBoolean("BatchProbe", false);
                PrefManager.getInstance().putBoolean("TaskProbe", false);
                PrefManager.getInstance().putBoolean("ProbingOnly", false);
                context.startActivity(intent);
            });

            itemView.setOnClickListener(this);

        }


        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Returns true only when the time is strictly later than 12:00, so "12:00" and "09:30" both
     * give false; a string that does not parse as HH:mm is logged and also gives false.
     */
    boolean isAfterNoon(String time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        try {
            Date date1 = dateFormat.parse(time);
            Date date2 = dateFormat.parse("12:00");

            if (date1.compareTo(date2) > 0) {
                return true;
            } else if (date1.compareTo(date2) < 0) {
                return false;
            } else if (date1.compareTo(date2) == 0) {
                return false;
            }
        } catch (ParseException e) {
            LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
        }
        return false;
    }

    /**
     * Compares a yyyy-MM-dd date with today's date, built from LocalDate.now() whose text uses the
     * same pattern; any parse failure is logged and treated as not today.
     */
    boolean isToday(String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date1 = dateFormat.parse(date);
            //local date
            Date date2 = dateFormat.parse(LocalDate.now().toString());

            if (date1.compareTo(date2) == 0) {
                return true;
            }

        } catch (Exception e) {
            LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
        }
        return false;
    }

    /**
     * True at or before 12:00 by the device clock, to the minute: LocalTime text begins with
     * HH:mm, so its first five characters are parsed. At 12:00 this still returns true; at 12:01
     * it returns false.
     */
    boolean isBeforeNoon() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        try {
            Date date1 = dateFormat.parse(LocalTime.now().toString().substring(0, 5));
            Date date2 = dateFormat.parse("12:00");

            if (date1.compareTo(date2) > 0) {
                return false;
            } else if (date1.compareTo(date2) < 0) {
                return true;
            } else if (date1.compareTo(date2) == 0) {
                return true;
            }
        } catch (ParseException e) {
            LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
        }
        return false;
    }


    /**
     * Each bind first resets every view to the take-reading state, since a recycled holder may
     * still show a previous row's done state.
     */
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final ProductObject product = itemList.get(position);
        holder.storageRange.setText(product.getLowerLimit() + " to " + product.getUpperLimit());
        holder.storageName.setText(product.getProductName());

        //Default state.
        holder.clock.setVisibility(View.GONE);
        holder.temp.setVisibility(View.GONE);
        holder.takeReading.setVisibility(View.VISIBLE);
        holder.takeReading.setEnabled(true);
        holder.takeReading.setText(holder.takeReadingText);
        holder.storageTemp.setVisibility(View.GONE);
        holder.storageTime.setVisibility(View.GONE);
        holder.storageUser.setVisibility(View.GONE);
        holder.storageAction.setText("");

        // Until past noon the button stays visible but disabled with a red background, whatever
        // reading the product holds.
        if (isBeforeNoon()) {
            holder.takeReading.setEnabled(false);
            holder.takeReading.setText("Not Available yet");
            holder.takeReading.setBackgroundColor(context.getResources().getColor(R.color.fridgered));
        } else {
            if (product.getValue() != null) {
                // The first ten characters of readingDtm are taken as the date, and the span from
                // index 10 up to six characters before the end as the HH:mm time. A row counts as
                // done only when that reading was today and after 12:00; otherwise the button
                // stays enabled.
                if (isToday((product.getReadingDtm().substring(0, 10))) && (isAfterNoon(product.getReadingDtm().substring(10, product.getReadingDtm().length() - 6)))) {
                    //Done State.

                    holder.clock.setVisibility(View.VISIBLE);
                    holder.temp.setVisibility(View.VISIBLE);
                    holder.takeReading.setVisibility(View.GONE);
                    holder.storageTemp.setVisibility(View.VISIBLE);
                    holder.storageTime.setVisibility(View.VISIBLE);
                    holder.storageUser.setVisibility(View.VISIBLE);

                    // The value and both limits must parse as floats. Bounds are inclusive: with
                    // limits 0 and 5, a value of 5 is green, 5.1 is red and -0.1 is blue.
                    if (Float.parseFloat(product.getValue()) < Float.parseFloat(product.getLowerLimit()))
                        holder.storageTemp.setTextColor(context.getResources().getColor(R.color.fridgeblue));
                    else if (Float.parseFloat(product.getValue()) > Float.parseFloat(product.getUpperLimit()))
                        holder.storageTemp.setTextColor(context.getResources().getColor(R.color.fridgered));
                    else
                        holder.storageTemp.setTextColor(context.getResources().getColor(R.color.fridgegreen));

                    holder.storageUser.setText(product.getUserFullName());
                    holder.storageAction.setText(product.getAction());
                    // The displayed temperature drops the value's last character and appends " C".
                    holder.storageTemp.setText(product.getValue().substring(0, product.getValue().length() - 1) + " C");
                    holder.storageTime.setText(product.getReadingDtm().substring(10, product.getReadingDtm().length() - 6));
                    LogUtils.logInfo("Action " + product.getAction());
                } else
                    holder.takeReading.setBackgroundColor(context.getResources().getColor(R.color.colortoexchange));
            } else {
                // The product has no reading yet, so the button stays enabled on the take-reading
                // background.
                holder.takeReading.setBackgroundColor(context.getResources().getColor(R.color.colortoexchange));
            }
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed with attachToRoot false so the row gets the RecyclerView's layout
        // params while RecyclerView itself adds the view.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.unit_storage_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }


}
