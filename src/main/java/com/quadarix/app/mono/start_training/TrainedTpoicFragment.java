/*
 * Lists the records from BaseTaskService.userQualificationRS whose qual label occurs inside the
 * "UserTops" string, all pre-checked. The view_info button toggles between an edit state labelled
 * Update Records and a save. The save sends one qual_user_drop query to OutgoingService per
 * unchecked record, stops and starts services through ServiceUtil, opens the training screen and
 * finishes the host activity. "TopicTrainedCheck" follows the edit state, and the save flag
 * carries that state between clicks.
 */
package com.quadarix.app.mono.start_training;

import android.content.Intent;
import android.os.Bundle;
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
import com.quadarix.app.mono.main.models.UserObject;
import com.quadarix.app.mono.main.services.OutgoingService;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.main.utility.ServiceUtil;
import com.quadarix.app.mono.todays_checks.InvokeActUtil;
import com.quadarix.app.mono.utils.EnumLayoutChange;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TrainedTpoicFragment extends Fragment {

    ArrayList<UserQualify> listFiltered;
    RecyclerView recyclerView;
    TrainedbyTopicAdapter adapter;
    List<UserQualify> listUserQualify;
    Button editsave;
    View rootView;
    boolean save = false;
    String qual = "";
    ArrayList<UserObject> listUserQual;
    TextView noDataFoundTxt;
    int layoutValue=0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutValue = PrefManager.getInstance().getInt("OldNewConfig", EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getValue());
        if(layoutValue == EnumLayoutChange.OLD_UI_WITH_OPTION.getValue()||layoutValue == EnumLayoutChange.OLD_UI_WITHOUT_OPTION.getValue()){
            rootView = inflater.inflate(R.layout.fragment_trained_tpoic, container, false);
        }else {
            rootView = inflater.inflate(R.layout.fragment_trained_tpoic_new, container, false);
        }
        recyclerView = rootView.findViewById(R.id.lista_trained);
        noDataFoundTxt = rootView.findViewById(R.id.noDataFoundTxt);
        listFiltered = new ArrayList<>();
        listFiltered.clear();
        listUserQualify = BaseTaskService.userQualificationRS.getList();
        // listFiltered is empty at this point, so this only shows the no-data text; the second
        // call below shows the matches.
        refreshTopicList();
        editsave = rootView.findViewById(R.id.view_info);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        PrefManager.getInstance().putBoolean("TopicTrainedCheck", false);
        Type type1 = new TypeToken<List<UserObject>>() {
        }.getType();


        listUserQual = (ArrayList<UserObject>) new Gson().fromJson(PrefManager.getInstance().getString("ListaUtenti", ""), type1);
        qual = PrefManager.getInstance().getString("UserTops", "");
        for (int i = 0; i < listUserQualify.size(); i++) {
            // This is a substring test: with "UserTops" set to "FIRST AID", records labelled
            // "FIRST AID" and also "AID" are both taken.
            if (qual.contains(listUserQualify.get(i).getQualLabel())) {
                // Because every match is pre-checked, only records cleared while editing produce a
                // drop query.
                listUserQualify.get(i).setChecked(true);
                listFiltered.add(listUserQualify.get(i));
            }
        }

        refreshTopicList();
        setupSaveListener();
        return rootView;
    }

    private void setEditSaveDarkBlueBackground(){
        // Only the two NEW_UI values change the button background; old layouts keep theirs.
        if(layoutValue == EnumLayoutChange.NEW_UI_WITH_OPTION.getValue() || layoutValue == EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getValue()){
            editsave.setBackgroundResource(R.drawable.button_darkblue);
        }
    }

    private void setEditSaveNormalBackground(){
        if(layoutValue == EnumLayoutChange.NEW_UI_WITH_OPTION.getValue() || layoutValue == EnumLayoutChange.NEW_UI_WITHOUT_OPTION.getValue()){
            editsave.setBackgroundResource(R.drawable.buttonbg);
        }
    }

    /**
     * An empty list only shows the no-data text and leaves any earlier adapter in place.
     */
    private void refreshTopicList() {
        if (listFiltered.size() != 0) {
            noDataFoundTxt.setVisibility(View.GONE);
            adapter = new TrainedbyTopicAdapter(listFiltered);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            adapter.notifyDataSetChanged();
        } else
            noDataFoundTxt.setVisibility(View.VISIBLE);
    }

    void setupSaveListener() {
        editsave.setOnClickListener(view -> {
            // save becomes true after the first click, so this branch runs on the second.
            if (save) {
                BaseTaskService.invalidateUserCaches();
                editsave.setText("Edit");
                setEditSaveNormalBackground();
                PrefManager.getInstance().putBoolean("TopicTrainedCheck", false);
                for (int i = 0; i < listFiltered.size(); i++) {
                    if (!listFiltered.get(i).isChecked()) {
                        // Rows here are filtered by topic only, so each query uses the record's
                        // own id. Quotes in qual and date are doubled, and a null becomes the text
                        // null.
                        String s = "SELECT qual_user_drop(" + "'" + String.valueOf(listFiltered.get(i).getQual()).replace("'", "''") + "'," + "'" + listFiltered.get(i).getId() + "',"
                                + "'" + String.valueOf(listFiltered.get(i).getDate()).replace("'", "''") + "');";
                        Intent intent = new Intent(getContext(), OutgoingService.class);
                        intent.putExtra("query", s);
                        getContext().startService(intent);
                    }
                }

                refreshTopicList();
                save = false;
                BaseTaskService.invalidateUserCaches();
                // Services are stopped and then started again after the drop queries are queued.
                ServiceUtil.getInstance().stopServices(getActivity());
                ServiceUtil.getInstance().startServices(getActivity());
                InvokeActUtil.getInstance().openTraining(getActivity());
                // The host activity is closed after the training screen is opened; requireNonNull
                // throws if the fragment is no longer attached.
                Objects.requireNonNull(getActivity()).finish();
            } else {
                // Entering edit mode relabels the button, darkens it on new layouts, turns the
                // flag on and rebuilds the list.
                editsave.setText("Update Records");
                setEditSaveDarkBlueBackground();
                PrefManager.getInstance().putBoolean("TopicTrainedCheck", true);
                save = true;
                refreshTopicList();
            }
        });
    }
}
