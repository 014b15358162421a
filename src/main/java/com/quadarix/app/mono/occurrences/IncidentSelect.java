/*
 * Lists all incidents newest first and starts new ones. Add asks for a name that must not equal
 * any existing summary. A new name is stored as "IncidentName", the saved notes and the selected
 * incident are cleared, and IncidentActivity is started. Quit brings MainActivity to the front and
 * closes this screen.
 */
package com.quadarix.app.mono.occurrences;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.MainActivity;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.TypefaceUtil;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

public class IncidentSelect extends BaseActivity
{

    RecyclerView recyclerView;
    List<IncidentNewObject> listIncident;
    SelectIncidentAdapter adapter;

    Button add;
    Button quit;
    /**
     * Set to false at each submission, then set to true on a match.
     */
    boolean exist = false;
    MaterialDialog dialog;
    TextView username, subtitle1, subtitle2;

    public void showNameDialog(final List<IncidentNewObject> listIncident)
    {
        final MaterialDialog.Builder mBuilder = new MaterialDialog.Builder(IncidentSelect.this);
        mBuilder.title("Occurrence Name");
        mBuilder.content("Name: ");
        mBuilder.inputType(android.text.InputType.TYPE_CLASS_TEXT);
        mBuilder.input("Insert name", "", (inputDialog, sequence) -> {
            exist = false;
            // Exact, case-sensitive match against every summary. For example, with "Spill" already
            // present, "spill" is accepted.
            for(int i = 0; i < listIncident.size(); i++)
            {
                if(sequence.toString().equals(listIncident.get(i).getSummary()))
                    exist = true;
            }

            if(!exist)
            {
                PrefManager.getInstance().putString("IncidentName", sequence.toString());
                PrefManager.getInstance().remove("NotesToSave");

                Intent i = new Intent(IncidentSelect.this, IncidentActivity.class);
                // Clearing the shared selection makes AddDeliveryPictureActivity take its photo
                // prefix from "IncidentName", unless "ImageFromTask" is set.
                SelectIncidentAdapter.object = null;
                PrefManager.getInstance().setBoolean("ClosedIncident", false);
                startActivity(i);
            }
            else
                Toast.makeText(IncidentSelect.this, "Incident already exists", Toast.LENGTH_LONG).show();
        });
        dialog = mBuilder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incident_select);

        recyclerView = findViewById(R.id.incident);

        listIncident = BaseTaskService.incidentRS.getList();

        // The adapter receives the same list object that is sorted in place below, so rows appear
        // sorted. The sort compares incidentDtm as plain strings in reverse, so it gives newest
        // first only while those strings sort in time order.
        adapter = new SelectIncidentAdapter(listIncident);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        adapter.notifyDataSetChanged();
        // Newest incidents first
        listIncident.sort((o1, o2) -> o2.getIncidentDtm().compareTo(o1.getIncidentDtm()));

        username = findViewById(com.quadarix.app.R.id.user);
        subtitle1 = findViewById(com.quadarix.app.R.id.subtitle1);
        subtitle2 = findViewById(com.quadarix.app.R.id.subtitle2);
        Typeface typeface = TypefaceUtil.getSourceSansTypeface(this);
        username.setTypeface(typeface);
        subtitle1.setTypeface(typeface);
        subtitle2.setTypeface(typeface);
        username.setText(PrefManager.getInstance().getUserName());

        add = findViewById(R.id.button10);
        quit = findViewById(R.id.button12);

        add.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showNameDialog(listIncident);
            }
        });
        quit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // CLEAR_TOP together with REORDER_TO_FRONT returns to an existing MainActivity
                // rather than stacking a new one.
                Intent i = new Intent(IncidentSelect.this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                startActivity(i);
                finish();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Redraws rows on return, for example from IncidentActivity, in case the shared list
        // changed.
        adapter.notifyDataSetChanged();

    }
}
