/*
 * Binds a list of ProductObject rows, each with storage limits and its latest reading, into cards
 * of a RecyclerView. onBindViewHolder uses the string time helpers to pick one of three states: a
 * reading dated today at or before 12:00, a Missed button after noon, or an active button. Each
 * view holder recounts the items that have a value into the AMStorageCompleted preference. A tap
 * on its button stores the chosen item in the static productObject and in preferences before
 * starting ScanNfcProbe.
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

import androidx.annotation.NonNull;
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

public class AMStorageAdapter extends RecyclerView.Adapter<AMStorageAdapter.MyViewHolder> {

  private final List<ProductObject> itemList;

  private final Context context;

  /**
   * Item picked by the most recent takeReading tap. Because it is static, it is shared by every
   * adapter instance and stays null until a first tap.
   */
  static ProductObject productObject;

  public static ProductObject getProductObject() {
    return productObject;
  }

  public AMStorageAdapter(Context context, List<ProductObject> itemList) {
    this.context = context;
    this.itemList = itemList;
  }

  @NonNull
  @Override
  public AMStorageAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.unit_storage_item, parent,
            false);
    return new MyViewHolder(view);
  }

  /**
   * Parses an HH:mm string and compares it with 12:00, so exactly 12:00 counts as before noon:
   * "11:59" and "12:00" give true, "12:01" gives false. A string that fails to parse is logged and
   * gives false.
   */
  boolean isBeforeNoon(String timeString) {
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
    try {
      Date date = sdf.parse(timeString);
      Date noon = sdf.parse("12:00");
      if (date.compareTo(noon) > 0) {
        return false;
      } else if (date.compareTo(noon) <= 0) {
        return true;
      }
    } catch (ParseException e) {
      LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
    }
    return false;
  }


  /**
   * LocalDate.now().toString() is in ISO yyyy-MM-dd form, so both sides parse with the same
   * pattern to midnight of their day and compare equal only for the same date. A parse failure is
   * logged and gives false.
   */
  boolean isToday(String date) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    try {
      Date parsedDate = sdf.parse(date);
      Date todaysDate = sdf.parse(LocalDate.now().toString());
      return parsedDate.compareTo(todaysDate) == 0;
    } catch (ParseException e) {
      LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
    }
    return false;
  }

  /**
   * The first five characters of LocalTime.now().toString() are HH:mm. The result is true only
   * strictly after 12:00, so at 12:00 exactly it is false, the reverse of isBeforeNoon at that
   * minute.
   */
  boolean isPastNoon() {
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
    try {
      Date time = sdf.parse(LocalTime.now().toString().substring(0, 5));
      Date noon = sdf.parse("12:00");
      if (time.compareTo(noon) > 0) {
        return true;
      } else if (time.compareTo(noon) <= 0) {
        return false;
      }
    } catch (ParseException e) {
      LogUtils.logError("Exception is ", String.valueOf(e.getMessage()));
    }
    return false;
  }

  @Override
  public void onBindViewHolder(MyViewHolder holder, int position) {
    ProductObject item = itemList.get(position);
    holder.storageName.setText(item.getProductName());
    holder.storageRange.setText(item.getLowerLimit() + " to " + item.getUpperLimit());

    // Every view is first reset to the no-reading state, because holders are recycled and would
    // otherwise keep a previous row's reading.
    holder.storageTemp.setVisibility(View.GONE);
    holder.storageTime.setVisibility(View.GONE);
    holder.storageUser.setVisibility(View.GONE);
    holder.clock.setVisibility(View.GONE);
    holder.temp.setVisibility(View.GONE);
    holder.takeReading.setVisibility(View.VISIBLE);
    holder.storageAction.setText("");

    // A reading taken this morning shows, also after noon; a row without one is Missed after noon.
    if (item.getValue() != null && isToday(item.getReadingDtm().substring(0, 10))
            && isBeforeNoon(item.getReadingDtm().substring(10, item.getReadingDtm().length() - 6))) {
      // A reading was taken this morning: show it instead of the button
      holder.storageTemp.setVisibility(View.VISIBLE);
      holder.storageTime.setVisibility(View.VISIBLE);
      holder.storageUser.setVisibility(View.VISIBLE);
      holder.clock.setVisibility(View.VISIBLE);
      holder.temp.setVisibility(View.VISIBLE);
      holder.takeReading.setVisibility(View.GONE);
      // The value and both limits must be numeric strings, or parseFloat throws. The limits
      // themselves count as in range: with limits 0 and 5, "5.0" is green, "5.1" red and "-0.1"
      // blue.
      if (Float.parseFloat(item.getValue()) > Float.parseFloat(item.getUpperLimit())) {
        holder.storageTemp.setTextColor(context.getResources().getColor(R.color.fridgered));
      } else if (Float.parseFloat(item.getValue()) < Float.parseFloat(item.getLowerLimit())) {
        holder.storageTemp.setTextColor(context.getResources().getColor(R.color.fridgeblue));
      } else {
        holder.storageTemp.setTextColor(context.getResources().getColor(R.color.fridgegreen));
      }
      // Drops the last character of the stored value before appending " C", as the PM page does:
      // "3.50" becomes "3.5 C".
      holder.storageTemp.setText(item.getValue().substring(0, item.getValue().length() - 1) + " C");
      holder.storageTime.setText(item.getReadingDtm().substring(10, item.getReadingDtm().length() - 6));
      holder.storageUser.setText(item.getUserFullName());
      holder.storageAction.setText(item.getAction());
    } else if (isPastNoon()) {
      // Disabling the button stops its click listener from firing for this row.
      holder.takeReading.setEnabled(false);
      holder.takeReading.setText("Missed");
      holder.takeReading.setBackgroundColor(context.getResources().getColor(R.color.fridgered));
    } else {
      holder.takeReading.setBackgroundColor(context.getResources().getColor(R.color.colortoexchange));
    }
  }

  @Override
  public int getItemCount() {
    return itemList.size();
  }

  /**
   * Inner, not static, so the constructor and click listener read the adapter's itemList directly.
   */
  public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    TextView storageTime, storageTemp, storageRange, storageName, storageUser, storageAction;

    Button takeReading;

    Context context;

    Activity activity;

    ImageView temp, clock;

    /**
     * Starts at 0 in each new holder, so every holder recounts the whole list and writes the same
     * total.
     */
    int contCompleted = 0;

    public MyViewHolder(View view) {
      super(view);
      context = view.getContext();
      // The inflating context must be an Activity, or this cast throws ClassCastException.
      activity = (Activity) context;
      storageName = view.findViewById(R.id.description);
      storageRange = view.findViewById(R.id.time);
      storageAction = view.findViewById(R.id.duration);
      storageTemp = view.findViewById(R.id.storage_temp);
      storageTime = view.findViewById(R.id.storage_time);
      temp = view.findViewById(R.id.imageview1);
      clock = view.findViewById(R.id.imageview2);
      storageUser = view.findViewById(R.id.storage_user);
      takeReading = view.findViewById(R.id.take_reading);
      // Counts every item with a non-null value, whatever its reading date: with three items of
      // which two have values, AMStorageCompleted becomes 2.
      for (int i = 0; i < itemList.size(); i++) {
        if (itemList.get(i).getValue() != null)
          contCompleted++;
      }
      PrefManager.getInstance().putInt("AMStorageCompleted", contCompleted);
      view.setOnClickListener(this);
      // getAdapterPosition() picks the item. It is stored in the static field and under IndexFridge before
      // ScanNfcProbe starts, so both are set when that screen opens.
      takeReading.setOnClickListener(view1 -> {
        // NO_POSITION means the holder is not bound to an item, and indexing itemList with it
        // would throw.
        if (getAdapterPosition() == RecyclerView.NO_POSITION) {
          return;
        }
        Intent intent = new Intent(context, ScanNfcProbe.class);
        productObject = itemList.get(getAdapterPosition());
        PrefManager.getInstance().putInt("IndexFridge", getAdapterPosition());
        // Marks the fridge flow and clears the other four probe flags, so only one flow is flagged
        // when ScanNfcProbe starts.
        PrefManager.getInstance().putBoolean("FridgeProbe", true);
        PrefManager.getInstance().putBoolean("DeliveriesProbe", false);
        PrefManager.getInstance().putBoolean("BatchProbe", false);
        PrefManager.getInstance().putBoolean("TaskProbe", false);
        PrefManager.getInstance().putBoolean("ProbingOnly", false);
        context.startActivity(intent);
      });
    }

    @Override
    public void onClick(View v) {
    }
  }
}
