/*
 * Lists a channel's programmes in a RecyclerView with title, description and start–stop times.
 * Each bind compares the row with the current time: ended programmes show an overlay, a running
 * one its on-air label. setProgrammes replaces the list as a whole.
 */
package de.pelbetix.tvguide.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import de.pelbetix.tvguide.R;
import de.pelbetix.tvguide.api.model.Programme;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ProgrammeAdapter extends RecyclerView.Adapter<ProgrammeAdapter.ProgrammeViewHolder> {

    /**
     * Formats both ends of the range, e.g. "20:15 - 21:45".
     */
    private static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm", Locale.GERMANY);
    private final List<Programme> programmes = new ArrayList<>();
    private LayoutInflater inflater;
    private View.OnClickListener clickListener;

    public ProgrammeAdapter(FragmentActivity activity, View.OnClickListener clickListener) {
        this.inflater = LayoutInflater.from(activity);
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return programmes.size();
    }

    @Override
    public void onBindViewHolder(ProgrammeViewHolder holder, int position) {
        Programme programme = programmes.get(position);
        holder.title.setText(programme.getTitle());
        holder.description.setText(programme.getDesc());

        String timeText = TIME_FORMAT.format(programme.getStart());
        timeText += " - ";
        timeText += TIME_FORMAT.format(programme.getStop());
        holder.timeRange.setText(timeText);

        // Read at each bind, so states change only when rows are rebound. When now equals stop
        // exactly, neither the overlay nor the on-air label shows, since after and before are both
        // strict.
        Date now = new Date();
        int visibility = now.after(programme.getStop()) ? View.VISIBLE : View.GONE;
        holder.overlay.setVisibility(visibility);

        visibility = now.before(programme.getStop()) && now.after(programme.getStart()) ? View.VISIBLE : View.GONE;
        holder.onAir.setVisibility(visibility);
    }

    /**
     * The adapter's list is cleared and refilled, then every row redrawn.
     */
    public void setProgrammes(List<Programme> programmes) {
        this.programmes.clear();
        this.programmes.addAll(programmes);
        notifyDataSetChanged();
    }

    @Override
    public ProgrammeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_programme, parent, false);
        // With no listener, rows get no click handler.
        if (clickListener != null) {
            view.setOnClickListener(clickListener);
        }
        return new ProgrammeViewHolder(view);
    }

    public Programme getProgramme(int position) {
        return programmes.get(position);
    }

    static class ProgrammeViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView onAir;
        TextView description;
        TextView timeRange;
        View overlay;

        ProgrammeViewHolder(View itemView) {
            super(itemView);

            timeRange = itemView.findViewById(R.id.dateTime);
            onAir = itemView.findViewById(R.id.onAir);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.overview);
            overlay = itemView.findViewById(R.id.overlay);
        }
    }
}
