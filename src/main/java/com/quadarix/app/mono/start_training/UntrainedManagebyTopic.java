/*
 * Builds the list of users who hold none of the qualifications named in the "UserTops" preference
 * string, and hands it to an UntrainedbyTopicsAdapter. Users come from the JSON array stored under
 * "ListaUtenti", parsed with Gson; qualification rows come from BaseTaskService. The adapter
 * receives listFiltered before the loop fills it, so it holds the same list the loop appends to.
 */
package com.quadarix.app.mono.start_training;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.models.UserObject;
import com.quadarix.app.mono.main.utility.PrefManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class UntrainedManagebyTopic extends Fragment {


    RecyclerView recyclerView;
    UntrainedbyTopicsAdapter adapter;

    List<UserQualify> listUserQualify;
    ArrayList<UserObject> listFiltered;
    ArrayList<UserObject> listUserQual;

    boolean found = false;

    String qual = "";




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_untrained_manageby_topic, container, false);


        recyclerView = (RecyclerView) rootView.findViewById(R.id.lista_untrained);
        listFiltered = new ArrayList<>();
        listFiltered.clear();

        listUserQualify = BaseTaskService.userQualificationRS.getList();


        adapter = new UntrainedbyTopicsAdapter(listFiltered);
        adapter.notifyDataSetChanged();
        recyclerView.setAdapter(adapter);

        Type type = new TypeToken<List<UserObject>>() {
        }.getType();
        // Gson returns null for an empty string, which is replaced by an empty list so the loop
        // below runs zero times.
        listUserQual = new Gson().fromJson(PrefManager.getInstance().getString("ListaUtenti", ""), type);
        if (listUserQual == null) {
            listUserQual = new ArrayList<>();
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));


        // Matching is by substring: a row applies when its qual occurs anywhere in this string.
        qual = PrefManager.getInstance().getString("UserTops", "");

        // A user is kept when no row with a qual inside "UserTops" carries that user's id. For
        // example, with "UserTops" = "AB,CD", a row (id 7, qual "CD") excludes user 7. The found
        // flag is reset after each user.
        for (int i = 0; i<listUserQual.size(); i++) {
            for (int j = 0; j < listUserQualify.size(); j++) {
                if (!found) {
                    if( qual.contains(listUserQualify.get(j).getQual())) {
                        if (listUserQual.get(i).getId() == listUserQualify.get(j).getId()){
                            found = true;
                        }
                    }
                }
            }
            if (!found) {
                listFiltered.add(listUserQual.get(i));
            }
            found = false;
        }


        return rootView;
    }


}
