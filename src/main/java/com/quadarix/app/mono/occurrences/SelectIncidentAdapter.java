/*
 * Binds one incident per row (summary, type with severity, date) from the list it is given. Each
 * row's click handler is set once, when its holder is made. On a tap it puts the incident in the
 * shared static object and writes whether it is closed to the preferences, then starts
 * IncidentActivity, so that screen finds both when it opens.
 */
package com.quadarix.app.mono.occurrences;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.utility.PrefManager;

import java.util.List;

/**
 * Rows of incidents. A tap selects the incident and opens IncidentActivity to update or close it.
 */
public class SelectIncidentAdapter extends RecyclerView.Adapter<SelectIncidentAdapter.ViewHolder>
{
    /**
     * The incident IncidentActivity and AddDeliveryPictureActivity work on; null while a new
     * occurrence is being reported.
     */
    public static IncidentNewObject object;

    List<IncidentNewObject> listIncident;

    public SelectIncidentAdapter(List<IncidentNewObject> listIncident)
    {
        this.listIncident = listIncident;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_incident_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        IncidentNewObject incident = listIncident.get(position);
        holder.summary.setText(incident.getSummary());
        // Joined as text: for type "Spill" and severity "High" the row reads "Spill - High".
        holder.details.setText(incident.getIncidentType() + " - " + incident.getSeverity());
        holder.date.setText(incident.getIncidentDtm());
    }

    @Override
    public int getItemCount()
    {
        return listIncident.size();
    }

    /**
     * Not static, so the click handler can read the adapter's listIncident.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView summary, details, date;

        public ViewHolder(View itemView)
        {
            super(itemView);
            summary = itemView.findViewById(R.id.incident_summary);
            details = itemView.findViewById(R.id.incident_details);
            date = itemView.findViewById(R.id.incident_date);
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                // The holder can have no position while the list is being changed; such a tap is
                // ignored.
                if (position == RecyclerView.NO_POSITION)
                    return;
                object = listIncident.get(position);
                // IncidentActivity hides its update and close buttons for a closed incident.
                String closedBy = object.getClosedBy();
                // True only for a non-blank closedBy, the opposite of the rule OpenFragment uses
                // to keep open incidents.
                PrefManager.getInstance().setBoolean("ClosedIncident", closedBy != null && !closedBy.trim().equals(""));
                Context context = v.getContext();
                // Started from the row's own context, since the adapter holds none.
                context.startActivity(new Intent(context, IncidentActivity.class));
            });
        }
    }
}
