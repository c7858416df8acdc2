/*
 * Shows TV channels in a RecyclerView, each row with title, logo, the programme on air and the
 * next one. Binding a row starts a background task that loads the logo and the next two programmes
 * relative to the adapter's `now`. The row's placeholder drawable weakly references that task, so
 * a later bind can skip or cancel it. On tablets one row is drawn as selected and made
 * unclickable; clicks, moves, setChannels and setSelectedPosition keep selectedPosition in step.
 */
package de.pelbetix.tvguide.adapter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import de.pelbetix.tvguide.R;
import de.pelbetix.tvguide.api.model.Channel;
import de.pelbetix.tvguide.api.model.Programme;
import de.pelbetix.tvguide.epg.EpgViewModel;
import de.pelbetix.tvguide.viewmodel.AssetBitmapViewModel;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {

    /**
     * Static and shared by every instance; the tasks use it in onPostExecute, on the main thread.
     */
    private static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm", Locale.GERMANY);
    private final List<Channel> channels = new ArrayList<>();
    private String noProgrammesText;
    private LayoutInflater inflater;
    private EpgViewModel dataRepository;
    private AssetBitmapViewModel imageLoader;
    private Resources resources;
    /**
     * Reference time handed to each new logo task for the upcoming-programme query; replaced by
     * setNow.
     */
    private Date now;
    private View.OnClickListener clickListener;
    private int backgroundResId;
    /**
     * Adapter position of the highlighted row on tablets; -1 means no row is highlighted.
     */
    private int selectedPosition = 0;
    private boolean isTablet;
    /**
     * Shared by all row views. On tablets it first clears the highlight (selectedPosition -1, old
     * row rebound), then forwards the click, then makes the clicked view unclickable. Nothing here
     * sets a new selection; that comes only through setSelectedPosition.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isTablet) {
                int prev = selectedPosition;
                selectedPosition = -1;
                notifyItemChanged(prev);
            }

            if (ChannelAdapter.this.clickListener != null) {
                ChannelAdapter.this.clickListener.onClick(v);
            }

            if (isTablet) {
                v.setClickable(false);
            }
        }
    };

    public ChannelAdapter(FragmentActivity activity, View.OnClickListener clickListener) {
        this.noProgrammesText = activity.getString(R.string.noProgrammes);
        this.inflater = LayoutInflater.from(activity);
        this.dataRepository = ViewModelProviders.of(activity).get(EpgViewModel.class);
        this.resources = activity.getResources();
        this.imageLoader = ViewModelProviders.of(activity).get(AssetBitmapViewModel.class);
        this.now = new Date();
        this.clickListener = clickListener;

        // Resolves the theme's selectable background once, so every bind can reset a recycled row
        // to it.
        TypedValue outValue = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
        backgroundResId = outValue.resourceId;

        isTablet = activity.getResources().getBoolean(R.bool.tablet);
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        Channel channel = channels.get(position);
        holder.channelTitle.setText(channel.getDisplayName());

        // Background and clickability are reset on each bind because a recycled holder may still
        // carry another row's selected state.
        holder.itemView.setBackgroundResource(backgroundResId);
        holder.itemView.setClickable(true);

        loadLogo(channel, holder);

        if (isTablet && position == selectedPosition) {
            holder.itemView.setBackgroundResource(R.drawable.background_channel_selected);
            holder.itemView.setClickable(false);
        }
    }

    /**
     * Swaps the two entries rather than shifting the ones between: with from 1 and to 4, channels
     * 1 and 4 trade places while 2 and 3 stay. Null indexes are ignored.
     */
    public void moveChannel(Integer from, Integer to) {
        if (from == null || to == null) {
            return;
        }

        Collections.swap(channels, from, to);
        notifyItemMoved(from, to);
        // The highlight moves with the selected channel.
        if (selectedPosition == from) {
            selectedPosition = to;
        } else if (selectedPosition == to) {
            selectedPosition = from;
        }

        // Renumbers priorities 0..n-1 in the new order, so each priority equals the channel's
        // position.
        int i = 0;
        for (Channel channel : channels) {
            channel.setPriority(i++);
        }
    }

    /**
     * Rebinding every row starts new tasks with the new time for rows whose previous task has
     * finished.
     */
    public void setNow(Date now) {
        this.now = now;
        notifyItemRangeChanged(0, getItemCount());
    }

    /**
     * The caller's entries are copied into the adapter's own list; the selection returns to the
     * first row.
     */
    public void setChannels(List<Channel> channels) {
        this.selectedPosition = 0;

        this.channels.clear();
        this.channels.addAll(channels);
        notifyDataSetChanged();
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_channel, parent, false);
        view.setOnClickListener(this.itemClickListener);
        return new ChannelViewHolder(view);
    }

    /**
     * Returns false only if the view's placeholder still points to an unfinished task for the same
     * channel id, which avoids a duplicate load. An unfinished task for another channel is
     * cancelled with interruption; a finished, collected or absent task also yields true.
     */
    private boolean shouldLoadLogo(Channel channel, ChannelViewHolder holder) {
        Drawable res = holder.logo.getDrawable();
        if (res instanceof LogoDrawable) {
            LogoDrawable logoDrawable = (LogoDrawable) res;
            ChannelLogoTask task = logoDrawable.getTask();
            if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                if (task.getChannelId() == channel.getId()) {
                    return false;
                } else {
                    task.cancel(true);
                }
            }
        }
        return true;
    }

    private void loadLogo(Channel channel, ChannelViewHolder holder) {
        if (shouldLoadLogo(channel, holder)) {
            ChannelLogoTask task = new ChannelLogoTask(now, imageLoader, channel, dataRepository, holder, noProgrammesText);
            // The 1×1 bitmap only carries the task reference for shouldLoadLogo.
            LogoDrawable drawable = new LogoDrawable(resources, Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565), task);

            // The placeholder remembers the task that loads into this holder
            holder.logo.setImageDrawable(drawable);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, channel);
        }
    }

    public Channel getChannel(int position) {
        return channels.get(position);
    }

    /**
     * The live internal list, not a copy; changes through it send no notifications.
     */
    public List<Channel> getChannels() {
        return channels;
    }

    /**
     * Clearing the previously highlighted row is left to the click listener.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyItemChanged(selectedPosition);
    }

    /**
     * Its weak reference does not keep the loading task alive once nothing else holds it.
     */
    static class LogoDrawable extends BitmapDrawable {

        WeakReference<ChannelLogoTask> taskRef;

        LogoDrawable(Resources res, Bitmap bit, ChannelLogoTask task) {
            super(res, bit);
            this.taskRef = new WeakReference<>(task);
        }

        ChannelLogoTask getTask() {
            return taskRef.get();
        }
    }

    static class ChannelViewHolder extends RecyclerView.ViewHolder {

        ImageView logo;
        TextView channelTitle;
        TextView onAir;
        TextView next;
        ProgressBar progressBar;

        ChannelViewHolder(View itemView) {
            super(itemView);

            logo = itemView.findViewById(R.id.logo);
            channelTitle = itemView.findViewById(R.id.channelTitle);
            onAir = itemView.findViewById(R.id.onAir);
            next = itemView.findViewById(R.id.next);
            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }

    /**
     * Loads a 36×36 logo and at most two upcoming programmes off the main thread, then fills the
     * row on the main thread. The holder is held weakly; the channel id copied here is what
     * shouldLoadLogo compares.
     */
    static class ChannelLogoTask extends AsyncTask<Channel, Void, List<Programme>> {

        private long channelId;
        private WeakReference<ChannelViewHolder> viewHolderRef;
        private EpgViewModel dataRepository;
        private AssetBitmapViewModel imageLoader;
        private Date now;
        private Bitmap logoBitmap;
        private String noProgrammesText;

        ChannelLogoTask(Date now, AssetBitmapViewModel imageLoader, Channel channel, EpgViewModel dataRepository, ChannelViewHolder item, String noProgrammesText) {
            this.channelId = channel.getId();
            this.dataRepository = dataRepository;
            this.viewHolderRef = new WeakReference<>(item);
            this.imageLoader = imageLoader;
            this.now = now;
            this.noProgrammesText = noProgrammesText;
        }

        public long getChannelId() {
            return channelId;
        }

        @Override
        protected List<Programme> doInBackground(Channel... channels) {
            // Kept in a field because the result type carries only the programmes.
            logoBitmap = imageLoader.loadBitmap(channels[0].getXmlId(), 36, 36);

            return dataRepository.getDatabase().getProgrammeDao().getUpcoming(channelId, now);
        }

        @Override
        protected void onPostExecute(List<Programme> programmes) {
            // A task cancelled by a rebind for another channel must not write into the recycled
            // row.
            if (isCancelled()) {
                return;
            }

            ChannelViewHolder view = viewHolderRef.get();
            if (view != null) {
                String onAirProgrammeText = this.noProgrammesText;
                String nextText;

                // Reset to visible because this holder may have hidden them for a channel without
                // programmes.
                view.progressBar.setProgress(0);
                view.progressBar.setVisibility(View.VISIBLE);
                view.next.setVisibility(View.VISIBLE);

                // The first upcoming programme counts as on air. Its bar uses the device clock,
                // not `now`: start 20:00, stop 21:30, clock 20:45 gives max 5,400,000 and progress
                // 2,700,000 ms, half full.
                if (programmes.size() > 0) {
                    Programme onAirProgramme = programmes.get(0);
                    onAirProgrammeText = TIME_FORMAT.format(onAirProgramme.getStart()) + " ";
                    onAirProgrammeText += onAirProgramme.getTitle();

                    long start = onAirProgramme.getStart().getTime();
                    long millis = System.currentTimeMillis() - start;
                    long duration = onAirProgramme.getStop().getTime() - start;
                    view.progressBar.setVisibility(View.VISIBLE);
                    view.progressBar.setMax((int) duration);
                    view.progressBar.setProgress((int) millis);

                } else {
                    view.progressBar.setVisibility(View.GONE);
                    view.next.setVisibility(View.GONE);
                }

                if (programmes.size() > 1) {
                    Programme nextProgramme = programmes.get(1);

                    nextText = TIME_FORMAT.format(nextProgramme.getStart()) + " ";
                    nextText += nextProgramme.getTitle();

                } else {
                    nextText = "-";
                }

                view.onAir.setText(onAirProgrammeText);
                view.next.setText(nextText);
                // When the logo fails to load, the 1×1 placeholder stays.
                if (logoBitmap != null) {
                    view.logo.setImageBitmap(logoBitmap);
                }
            }
        }
    }
}
