/*
 * Lists every user from the "ListaUtenti" JSON preference with a checkbox. A box starts ticked
 * when the user already holds a qualification whose qual occurs in the "UserTops" string. On Save,
 * each unticked user with a matching row gets a qual_user_drop query, and each ticked user without
 * one gets a qual_user_add query; both go through OutgoingService. The task and query services are
 * then started through ServiceUtil, and InvokeActUtil opens the training screen. The fields found,
 * foundCheck and qual carry state between the loops and the helper methods.
 */
package com.quadarix.app.mono.start_training;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.models.UserObject;
import com.quadarix.app.mono.main.services.OutgoingService;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.main.utility.ServiceUtil;
import com.quadarix.app.mono.todays_checks.InvokeActUtil;
import com.quadarix.app.mono.utils.LogUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class UntrainedbyTopicAllFragment extends Fragment {

    RecyclerView recyclerView;
    UntrainedManagebyTopicAdapter adapter;

    List<UserQualify> listUserQualify;
    ArrayList<UserObject> listFiltered;
    ArrayList<UserObject> listUserQual;

    boolean found = false;

    String qual = "";

    Button save;

    boolean foundCheck = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_untrainedby_topic_all, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.lista_untrained);
        listFiltered = new ArrayList<>();
        listFiltered.clear();

        save = (Button) rootView.findViewById(R.id.view_info);

        listUserQualify = BaseTaskService.userQualificationRS.getList();

        // This first adapter shows the empty listFiltered; it is replaced below by one over
        // listUserQual.
        adapter = new UntrainedManagebyTopicAdapter(listFiltered);
        adapter.notifyDataSetChanged();
        recyclerView.setAdapter(adapter);

        Type type = new TypeToken<List<UserObject>>() {
        }.getType();
        // Gson returns null for an empty string; the null check below turns that into an empty
        // list.
        listUserQual = new Gson().fromJson(PrefManager.getInstance().getString("ListaUtenti", ""), type);
        if (listUserQual == null) {
            listUserQual = new ArrayList<>();
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));


        // Matching is by substring: a row applies when its qual occurs anywhere in this string.
        qual = PrefManager.getInstance().getString("UserTops", "");

        // Marks each user already qualified for the selected topics
        for (int i = 0; i < listUserQual.size(); i++) {
            // Reset for each user. The first matching row ticks the user and copies its date;
            // later rows are ignored.
            found = false;
            for (int j = 0; j < listUserQualify.size(); j++) {
                if (qual.contains(listUserQualify.get(j).getQual()) && !found) {
                    if (listUserQual.get(i).getId() == listUserQualify.get(j).getId()) {
                        found = true;
                        // Stored on the user because qual_user_drop sends this date back when the
                        // user is unticked.
                        listUserQual.get(i).setDate(listUserQualify.get(j).getDate());
                    }
                }
            }

            // The tick reflects the rows at load time; Save checks the rows again rather than
            // comparing against this initial state.
            listUserQual.get(i).setChecked(found);
        }
        // listUserQual itself is shown, so ticks made in the adapter land on the same objects that
        // Save reads.
        adapter = new UntrainedManagebyTopicAdapter(listUserQual);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));


        adapter.notifyDataSetChanged();

        setupSaveListener();
        return rootView;
    }


    void setupSaveListener() {
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For an unticked user, every row whose qual occurs in "UserTops" is passed to
                // removeUserFromQualification, which acts only when the ids match. A user with two
                // matching rows therefore gets two drop queries.
                for (int i = 0; i < listUserQual.size(); i++) {
                    if (!listUserQual.get(i).isChecked()) {
                        for (int j = 0; j < listUserQualify.size(); j++) {

                            if (qual.contains(listUserQualify.get(j).getQual())) {
                                removeUserFromQualification(i, j);
                            }
                        }
                    } else {
                        // Reset before each add so addUserToQualification checks this user from
                        // scratch.
                        foundCheck = false;
                        addUserToQualification(i);
                    }
                }


                // Started after every query intent has been sent.
                ServiceUtil.getInstance().startTaskServiceWithNotification(getActivity());
                ServiceUtil.getInstance().startExecuteQueryService(getActivity());

                InvokeActUtil.getInstance().openTraining(getActivity());
            }
        });
    }
    /**
     * Sends qual_user_add with the whole "UserTops" string and the user id only when no matching
     * row exists, so users ticked at load are not added again. For example, user 7 with row (7,
     * "CD") and "UserTops" = "AB,CD" sends nothing.
     */
    private void addUserToQualification(int position){
        for (int j=0; j<listUserQualify.size(); j++){
            if (qual.contains(listUserQualify.get(j).getQual()) && !foundCheck ) {
                if (listUserQual.get(position).getId() == listUserQualify.get(j).getId()) {
                    foundCheck = true;
                    }
            }
        }
        if (!foundCheck) {
            LogUtils.log("Aggiungi " + listUserQual.get(position).getName());
            String query = "SELECT qual_user_add(" + "'" + String.valueOf(qual).replace("'", "''") + "'" + "," + "'" + listUserQual.get(position).getId() + "'" + ");";
            Intent intent = new Intent(getContext(), OutgoingService.class);
            intent.putExtra("query", query);
            getContext().startService(intent);
        }
    }
    /**
     * Produces qual_user_drop('<UserTops>','<id>','<date>') with single quotes in the qual and
     * date doubled. The date is the one copied at load from the user's first matching row.
     */
    private void removeUserFromQualification(int position, int listUserQualifyPos){
        if (listUserQual.get(position).getId() == listUserQualify.get(listUserQualifyPos).getId()) {
            LogUtils.log("Rimuovi " + listUserQual.get(position).getName());
            String query = "SELECT qual_user_drop(" + "'" + String.valueOf(qual).replace("'", "''") + "'" + "," + "'" + listUserQual.get(position).getId() + "'" + "," + "'" + String.valueOf(listUserQual.get(position).getDate()).replace("'", "''") + "'" + ");";
            Intent intent = new Intent(getContext(), OutgoingService.class);
            intent.putExtra("query", query);
            getContext().startService(intent);

        }

    }


}
