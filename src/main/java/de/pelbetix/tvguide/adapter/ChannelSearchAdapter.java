/*
 * Feeds channels to a searchable list view, filtering by display name and loading each row's logo.
 * A filter copies the full list under its lock on a worker thread and publishes matches into
 * filteredChannels on the main thread. Until the first result, count and items come from the full
 * list. Each row holds its logo task, so reusing the row cancels the old load.
 */
package de.pelbetix.tvguide.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import de.pelbetix.tvguide.R;
import de.pelbetix.tvguide.api.model.Channel;
import de.pelbetix.tvguide.viewmodel.AssetBitmapViewModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ChannelSearchAdapter extends BaseAdapter implements Filterable {

    /**
     * The caller's own list, also the lock shared by addChannels and the filter.
     */
    private final List<Channel> channels;
    /**
     * Null until the first filter result is published.
     */
    private List<Channel> filteredChannels;
    private Drawable placeholder;
    private LayoutInflater inflater;
    private AssetBitmapViewModel imageLoader;

    public ChannelSearchAdapter(FragmentActivity activity, List<Channel> channels) {
        this.channels = channels;
        this.inflater = LayoutInflater.from(activity);
        this.imageLoader = ViewModelProviders.of(activity).get(AssetBitmapViewModel.class);
        this.placeholder = activity.getResources().getDrawable(R.drawable.ic_live_tv_black_36dp);
    }

    public void addChannels(List<Channel> channels) {
        // A filter may be reading the list on its own thread at the same time.
        synchronized (this.channels) {
            this.channels.addAll(channels);
        }
        // filteredChannels is not recomputed, so added channels appear under an active filter only
        // after the next filtering.
        notifyDataSetChanged();
    }

    @Override
    public CharSequence[] getAutofillOptions() {
        return new CharSequence[0];
    }

    @Override
    public int getCount() {
        if (filteredChannels != null) {
            return filteredChannels.size();
        }
        return channels.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Case-insensitive substring match: "news" matches "World News 24"; an empty
                // constraint matches every channel.
                final FilterResults filterResults = new FilterResults();
                final ArrayList<Channel> results = new ArrayList<>();
                filterResults.values = results;
                final List<Channel> all;
                synchronized (channels) {
                    all = new ArrayList<>(channels);
                }
                for (Channel channel : all) {
                    if (channel.getDisplayName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        results.add(channel);
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread; the cast holds because performFiltering always stores
                // an ArrayList of channels.
                filteredChannels = (List<Channel>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public Channel getItem(int position) {
        // Falls back to the full list when no filter result exists or the position lies beyond it.
        if (filteredChannels != null && filteredChannels.size() > position) {
            return filteredChannels.get(position);
        }
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Channel ids serve as row ids, matching hasStableIds.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchViewHolder holder;
        // The holder is created only for new views and kept as the view's tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_search, parent, false);
            holder = new SearchViewHolder(convertView);
            convertView.setTag(holder);
        }

        holder = (SearchViewHolder) convertView.getTag();
        Channel channel = getItem(position);
        holder.title.setText(channel.getDisplayName());
        holder.checkbox.setChecked(channel.getFavorite());

        // A cached logo is shown at once, with no task.
        Bitmap bitmap = imageLoader.getCachedBitmap(channel.getXmlId());
        // A task still loading the logo of the channel this row showed before is cancelled, so
        // that logo does not land here.
        if (holder.logoTask != null) {
            holder.logoTask.cancel(false);
        }
        if (bitmap == null) {
            holder.logo.setImageDrawable(this.placeholder);
            // Stored so the next bind of this row can cancel it.
            holder.logoTask = new SearchLogoTask(imageLoader, holder.logo);
            holder.logoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, channel);
        } else {
            holder.logo.setImageBitmap(bitmap);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    static class SearchViewHolder {

        ImageView logo;
        TextView title;
        CheckBox checkbox;
        SearchLogoTask logoTask;

        SearchViewHolder(View itemView) {
            logo = itemView.findViewById(R.id.logo);
            title = itemView.findViewById(android.R.id.text1);
            checkbox = itemView.findViewById(R.id.checkbox);
        }
    }

    /**
     * Holds the image view weakly so a discarded row is not kept alive by the load.
     */
    static class SearchLogoTask extends AsyncTask<Channel, Void, Bitmap> {
        AssetBitmapViewModel imageLoader;
        WeakReference<ImageView> imageViewRef;

        SearchLogoTask(AssetBitmapViewModel imageLoader, ImageView imageView) {
            this.imageLoader = imageLoader;
            this.imageViewRef = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Channel... channels) {
            return imageLoader.loadBitmap(channels[0].getXmlId(), 36, 36);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A null bitmap leaves the placeholder in place.
            if (bitmap != null) {
                ImageView imageView = imageViewRef.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
