/*
 * Lets the user reorder the home screen tiles by dragging, tick or untick them, and save the
 * result. On creation it reads the list stored under the key "MainList". If nothing is stored, it
 * builds a default list of nine tiles: the first seven ticked, and help and staff training
 * unticked. One ArrayList instance is shared with the adapter and read by the drag callback, so
 * drags and checkbox taps both change the list that the save button writes back under "MainList".
 * Saving then starts MainActivity as the root of a new task.
 */
package com.quadarix.app.mono.management.main_screen_management;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.MainActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.ExtensionsKt;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;

public class MainScreenManagementActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    /**
     * Backing list shared by reference with the adapter and read by the drag callback; its order
     * and tick flags at save time are exactly what gets stored.
     */
    ArrayList<ScreenManagementModel> modelArrayList;

    MainScreenManagementAdapter recyclerAdapter;
    /**
     * Scratch reference reused while building the default tiles; it keeps no state after onCreate.
     */
    ScreenManagementModel screenManagementModel;
    Button saveConfig;

    PrefManager prefManager;
    TextView userName;
    TextView subtitle1;
    TextView subtitle2;
    ImageView topicon;

    /**
     * Drags are allowed up, down, start and end, and the swipe flags are 0, so rows can be moved
     * but not swiped away.
     */
    ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END,
            0) {

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Each call swaps the two positions in the shared list and then tells the adapter
            // about the move, so the saved order follows the order shown on screen.
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();

            Collections.swap(modelArrayList, fromPosition, toPosition);

            recyclerView.getAdapter().notifyItemMoved(fromPosition, toPosition);

            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            LogUtils.debug("direction => " + direction);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_screen_management);

        prefManager = new PrefManager();
        modelArrayList = new ArrayList<>();


        userName = findViewById(com.quadarix.app.R.id.user);
        subtitle1 = findViewById(com.quadarix.app.R.id.subtitle1);
        subtitle2 = findViewById(com.quadarix.app.R.id.subtitle2);

        userName.setText(prefManager.getUserName());
        subtitle1.setText("Home Screen Setup");
        subtitle2.setText("Select home screen tiles");

        topicon = findViewById(com.quadarix.app.R.id.pa_image);
        topicon.setImageResource(R.drawable.setting_icon_2023);


        // A null result means no list has been saved yet, so the defaults are built. Otherwise the
        // stored list is fetched again in the else branch.
        if (prefManager.getScreenManagementModels("MainList", getApplicationContext())==null) {
            // Arguments are the tile name from a string resource, its initial tick, then the old
            // and new thumbnail drawables. Default order is today's checks, equipment monitoring,
            // daily diary, probing, allergens, deliveries, management, help, staff training.
            screenManagementModel = new ScreenManagementModel(
                    ExtensionsKt.getResourceString(this, R.string.home_adapter_todays_checks),
                    true,
                    R.drawable.open_chk,
                    R.drawable.ic_icon_clipboard);
            modelArrayList.add(screenManagementModel);

            screenManagementModel = new ScreenManagementModel(
                    ExtensionsKt.getResourceString(this, R.string.home_adapter_equipment_monitoring),
                    true,
                    R.drawable.live_view,
                    R.drawable.live_view);
            modelArrayList.add(screenManagementModel);

            screenManagementModel = new ScreenManagementModel(
                    ExtensionsKt.getResourceString(this, R.string.home_adapter_daily_diary),
                    true,
                    R.drawable.diary_white,
                    R.drawable.ic_icon_diary);
            modelArrayList.add(screenManagementModel);

            screenManagementModel = new ScreenManagementModel(
                    ExtensionsKt.getResourceString(this, R.string.home_adapter_probing),
                    true,
                    R.drawable.probe_icon_2022,
                    R.drawable.probe_icon_2022);
            modelArrayList.add(screenManagementModel);

            screenManagementModel = new ScreenManagementModel(
                    ExtensionsKt.getResourceString(this, R.string.home_adapter_allergens),
                    true,
                    R.drawable.allergens_icon,
                    R.drawable.ic_alergiens);
            modelArrayList.add(screenManagementModel);

            screenManagementModel = new ScreenManagementModel(
                    ExtensionsKt.getResourceString(this, R.string.home_adapter_deliveries),
                    true,
                    R.drawable.dleivery,
                    R.drawable.ic_icon_delivery);
            modelArrayList.add(screenManagementModel);

            screenManagementModel = new ScreenManagementModel(
                    ExtensionsKt.getResourceString(this, R.string.home_adapter_management),
                    true,
                    R.drawable.management,
                    R.drawable.ic_icon_project_management);
            modelArrayList.add(screenManagementModel);

            // Help and staff training start unticked; every tile added before them starts ticked.
            screenManagementModel = new ScreenManagementModel(
                    ExtensionsKt.getResourceString(this, R.string.home_adapter_help),
                    false,
                    R.drawable.helphome,
                    R.drawable.ic_icon_help);
            modelArrayList.add(screenManagementModel);

            screenManagementModel = new ScreenManagementModel(
                    ExtensionsKt.getResourceString(this, R.string.home_adapter_staff_training),
                    false,
                    R.drawable.icon_training_new,
                    R.drawable.staffrecord);
            modelArrayList.add(screenManagementModel);
        }

        else
        {
            // Replaces the empty list created above. The adapter is built only after this line, so
            // it receives the stored list, and the drag callback reads the field when a drag
            // happens.
            modelArrayList = prefManager.getScreenManagementModels("MainList", getApplicationContext());
        }

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        saveConfig = (Button) findViewById(R.id.save_config);

        // The adapter keeps this same reference, which is why checkbox taps inside it change the
        // list saved below.
        recyclerAdapter = new MainScreenManagementAdapter(modelArrayList);
        recyclerView.setAdapter(recyclerAdapter);
        DividerItemDecoration itemDecor = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecor);

        // Attaching the helper is what makes the drag callback above take effect on this
        // RecyclerView.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);


        saveConfig.setOnClickListener(view -> {

            // Only this button writes the list, so leaving the screen any other way keeps the
            // previously stored order and ticks.
            prefManager.saveScreenManagementModels(modelArrayList, "MainList", getApplicationContext());
            ToastUtil.getInstance().showToast(this, "Setting Saved");
            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK together with CLEAR_TASK clears every activity in the current task,
            // including this one, so MainActivity becomes the only activity and back does not
            // return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

        });



    }


}
