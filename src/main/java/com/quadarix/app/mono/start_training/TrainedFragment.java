/*
 * Shows records from BaseTaskService.userQualificationRS for either a topic or a user, depending
 * on the "FrombyTopic" preference. In topic mode it lists records whose qual equals "UserTops" and
 * attaches no button action. In user mode it lists records whose id equals "UserQualId", all
 * pre-checked, and the view_info button toggles between Edit and Save. A save sends a
 * qual_user_drop query to OutgoingService for each unchecked record, then asks InvokeActUtil to
 * reload training data and rebuilds the list when its listener fires.
 */
package com.quadarix.app.mono.start_training;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.services.OutgoingService;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.todays_checks.InvokeActUtil;
import com.quadarix.app.mono.utils.EnumLayoutChange;

import java.util.ArrayList;
import java.util.List;

public class TrainedFragment extends Fragment {

    ArrayList<UserQualify> listFiltered;
    RecyclerView recyclerView;
    View rootView;
    Button editSave;
    List<UserQualify> listUserQualify;
    TextView noDataFoundTxt;
    TrainedbyTopicAdapter adapter;
    TrainingdetailAdapter detailAdapter;
    /**
     * This is set only in user mode, and it is the id written into every drop query.
     */
    int userId = 0;
    String qual = "";
    /**
     * It is true while the list is in edit mode, so the next click saves.
     */
    boolean save = false;
    int layoutValue=0;
    Handler mUiHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both OLD_UI values pick the old layout; any other value, including the
        // NEW_UI_WITHOUT_OPTION default used when the key is unset, picks fragment_trained_new.
        layoutValue = PrefManager.getInstance().getInt("OldNewConfig", EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getValue());
        if(layoutValue == EnumLayoutChange.OLD_UI_WITH_OPTION.getValue()||layoutValue == EnumLayoutChange.OLD_UI_WITHOUT_OPTION.getValue()){
            rootView = inflater.inflate(R.layout.fragment_trained, container, false);
        }else {
            rootView = inflater.inflate(R.layout.fragment_trained_new, container, false);
        }
        recyclerView = rootView.findViewById(R.id.lista_trained);
        noDataFoundTxt = rootView.findViewById(R.id.noDataFoundTxt);
        listFiltered = new ArrayList<>();
        listFiltered.clear();
        // Each new view starts with "TrainingCheck" off; the button turns it on while editing and
        // off again on save.
        PrefManager.getInstance().putBoolean("TrainingCheck", false);
        editSave = rootView.findViewById(R.id.view_info);
        listUserQualify = BaseTaskService.userQualificationRS.getList();
        // listFiltered is still empty here, so this shows the no-data text until populateList
        // fills the list and refreshes again.
        refreshDetailList();
        populateList();

        return rootView;
    }

    private void populateList() {
        if (PrefManager.getInstance().getBoolean("FrombyTopic",false)) {
            qual = PrefManager.getInstance().getString("UserTops", "");
            for (int i = 0; i < listUserQualify.size(); i++) {
                // Topic mode needs an exact qual match, unlike the substring test in
                // TrainedTpoicFragment.
                if (listUserQualify.get(i).getQual().equals(qual)) {
                    listFiltered.add(listUserQualify.get(i));
                }
            }
            adapter = new TrainedbyTopicAdapter(listFiltered);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            adapter.notifyDataSetChanged();

        } else {
            userId = PrefManager.getInstance().getInt("UserQualId", 0);
            for (int i = 0; i < listUserQualify.size(); i++) {
                if (listUserQualify.get(i).getId() == userId) {
                    // Every match starts checked, so a save drops only the records whose flag has
                    // since been cleared.
                    listUserQualify.get(i).setChecked(true);
                    listFiltered.add(listUserQualify.get(i));
                }
            }
            refreshDetailList();
            // setOnClickListener replaces any earlier listener, so repeated reloads leave a single
            // active handler.
            setupSaveListener();
        }
    }

    private void setEditSaveNormalBackground(){
        // Only the two NEW_UI values get a background; old layouts keep their own button look.
        if(layoutValue == EnumLayoutChange.NEW_UI_WITH_OPTION.getValue() || layoutValue == EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getValue()){
            editSave.setBackgroundResource(R.drawable.buttonbg);
        }
    }

    private void setEditSaveGreenBackground(){
        if(layoutValue == EnumLayoutChange.NEW_UI_WITH_OPTION.getValue() || layoutValue == EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getValue()){
            editSave.setBackgroundResource(R.drawable.button_green);
        }
    }

    private void refreshDetailList() {
        if (listFiltered.size() != 0) {
            noDataFoundTxt.setVisibility(View.GONE);
            detailAdapter = new TrainingdetailAdapter(listFiltered);
            recyclerView.setAdapter(detailAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            detailAdapter.notifyDataSetChanged();
        } else {
            noDataFoundTxt.setVisibility(View.VISIBLE);
            // With nothing to show, the previous adapter, if any, is only notified and not
            // replaced.
            if (detailAdapter != null) {
                detailAdapter.notifyDataSetChanged();
            }
        }
    }

    private void reloadData() {
        // Clearing first is required, because populateList appends matches and skipping this would
        // list each record twice.
        listFiltered.clear();
        listUserQualify = BaseTaskService.userQualificationRS.getList();
        refreshDetailList();
        populateList();
    }

    public void setupSaveListener() {
        editSave.setOnClickListener(view -> {
            if (save) {
                PrefManager.getInstance().putBoolean("TrainingCheck", false);
                editSave.setText("Edit");
                setEditSaveNormalBackground();
                for (int i = 0; i < listFiltered.size(); i++) {
                    if (!listFiltered.get(i).isChecked()) {
                        // Each value is wrapped in single quotes with embedded quotes doubled, so
                        // a qual of A'B becomes 'A''B'. String.valueOf turns a null qual or date
                        // into the text null.
                        String s = "SELECT qual_user_drop(" + "'" + String.valueOf(listFiltered.get(i).getQual()).replace("'", "''") + "'," + "'" + userId + "',"
                                + "'" + String.valueOf(listFiltered.get(i).getDate()).replace("'", "''") + "');";
                        Intent intent = new Intent(getContext(), OutgoingService.class);
                        intent.putExtra("query", s);
                        getContext().startService(intent);
                    }
                }
                save = false;
                InvokeActUtil.getInstance().loadFor(getActivity(), InvokeActUtil.DIRECTION.TRAINING_DIR);
                // The callback is posted to the main looper so that reloadData touches views on
                // the UI thread.
                InvokeActUtil.getInstance().setGeneralListener(() -> mUiHandler.post(() -> reloadData()));
            } else {
                // Entering edit mode turns the flag on, rebuilds the list, relabels the button
                // Save and, on new layouts, turns it green.
                PrefManager.getInstance().putBoolean("TrainingCheck", true);
                refreshDetailList();
                editSave.setText("Save");
                setEditSaveGreenBackground();
                save = true;
            }
        });
    }

}
