/*
 * Shows one category's channels, which ChannelLoadTask reads from the database, and keeps them
 * current. onCreate drops expired programmes and, when no channel is stored, calls download, which
 * asks EpgViewModel for channels. Each FetchResult arrives on the main thread through EventBus: a
 * channel result chains the programme fetch for the current category, and every successful result
 * reloads the list. Progress reported by DownloadProgressBody drives the bar. On tablets a
 * channel's programmes show in a pane beside the list; on phones ProgrammeActivity opens, and its
 * result or the search screen's can trigger a reload.
 */
package de.pelbetix.tvguide

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.pelbetix.tvguide.adapter.ChannelAdapter
import de.pelbetix.tvguide.api.model.Category
import de.pelbetix.tvguide.api.model.Channel
import de.pelbetix.tvguide.epg.EpgViewModel
import de.pelbetix.tvguide.fragment.ProgrammeOverviewFragment
import de.pelbetix.tvguide.repository.result.FetchResult
import de.pelbetix.tvguide.task.ChannelLoadTask
import de.pelbetix.tvguide.task.DownloadProgressBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Date

/**
 * Lists the channels of one category with the programmes on air, downloads channels and
 * programmes when none are stored or on refresh, and opens the other screens.
 */
class MainActivity : AppCompatActivity(), ChannelLoadTask.ChannelsLoadedListener,
        DownloadProgressBody.DownloadProgressListener {

    /**
     * Shared preference keys and the result codes a child screen finishes with. resultChanged
     * makes onActivityResult reload the list. A screen left with back reports RESULT_CANCELED,
     * which equals resultUnchanged.
     */
    companion object {
        val sharedPrefsName = "tvguide"
        val favoritesKey = "favorites"
        val analyticsEnabledKey = "analyticsEnabled"
        val resultChanged = Activity.RESULT_OK
        val resultUnchanged = Activity.RESULT_CANCELED
        /**
         * The one request code for both ProgrammeActivity and SearchActivity; onActivityResult
         * does not tell them apart.
         */
        private const val requestChange = 1
    }

    lateinit var epgApi: EpgViewModel
    lateinit var adapter: ChannelAdapter
    /**
     * Set by showCategory, which onCreate calls before any touch or fetch result can read it.
     */
    lateinit var category: Category
    private lateinit var list: RecyclerView
    private lateinit var progress: ProgressBar
    /**
     * Read from R.bool.tablet. When it is true, channels open in the pane inside this screen
     * instead of in ProgrammeActivity.
     */
    private var tablet = false

    /**
     * Reorders the favourites by dragging and saves their new priorities when a drag ends.
     */
    val dragCallback = object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
        // A long press starts a drag only in the favourites list; in every other category it does
        // nothing.
        override fun isLongPressDragEnabled() = category == Category.FAVORITES

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                            target: RecyclerView.ViewHolder): Boolean {
            // Returning true tells ItemTouchHelper the move happened, so it keeps following the
            // finger row by row.
            adapter.moveChannel(viewHolder.adapterPosition, target.adapterPosition)
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            // clearView runs when a drag ends, so each drag gives one write. The list is copied on
            // the main thread, so the worker writes a snapshot that later drags cannot change
            // under it.
            val channels = ArrayList(adapter.channels)
            Thread { epgApi.database.channelDao.updateChannels(channels) }.start()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        tablet = resources.getBoolean(R.bool.tablet)
        progress = findViewById(R.id.downloadProgress)
        epgApi = ViewModelProviders.of(this).get(EpgViewModel::class.java)
        // Set before any download starts, so its progress reaches onProgress.
        epgApi.setListener(this)

        list = findViewById(ViewIds.list)
        adapter = ChannelAdapter(this, View.OnClickListener { v -> showChannel(list.getChildAdapterPosition(v)) })
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        ItemTouchHelper(dragCallback).attachToRecyclerView(list)

        // Registered before the download below can start, so its first FetchResult is not missed;
        // onDestroy unregisters.
        EventBus.getDefault().register(this)
        val favorites = getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE).getBoolean(favoritesKey, false)
        // Shows the stored channels at once, before any download.
        showCategory(if (favorites) Category.FAVORITES else Category.ALL)
        // Database work runs off the main thread. download is sent back to the main thread because
        // it touches the progress bar. Only an empty channel table starts a download here;
        // otherwise new data comes only from the refresh item.
        Thread {
            epgApi.database.programmeDao.deleteExpired()
            if (epgApi.database.channelDao.allChannelIds.isEmpty()) {
                runOnUiThread { download() }
            }
        }.start()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Each return to the screen passes the current time, so the adapter's on-air programmes
        // are not stale.
        adapter.setNow(Date())
    }

    private fun showCategory(category: Category) {
        this.category = category
        title = getString(category.stringResourceId)
        ChannelLoadTask(epgApi.database, adapter, this).execute(category)
    }

    override fun onChannelsLoaded(channels: List<Channel>) {
        // The adapter selects the first row of a new list, so the tablet's pane shows it.
        if (tablet && channels.isNotEmpty()) {
            showPane(channels[0])
        }
    }

    private fun showChannel(position: Int) {
        // NO_POSITION comes when the clicked view has no adapter position, as while the list is
        // changing; such a click is dropped.
        if (position == RecyclerView.NO_POSITION) {
            return
        }
        val channel = adapter.getChannel(position)
        if (tablet) {
            showPane(channel)
            adapter.setSelectedPosition(position)
        } else {
            val intent = Intent(this, ProgrammeActivity::class.java).putExtra("channel", channel)
            // With requestChange, onActivityResult reloads the list when ProgrammeActivity
            // finishes with resultChanged.
            startActivityForResult(intent, requestChange)
        }
    }

    private fun showPane(channel: Channel) {
        // replace keeps a single fragment in the pane. No back stack entry is added, so back
        // leaves this screen instead of returning to the previous channel.
        supportFragmentManager.beginTransaction()
                .replace(R.id.content, ProgrammeOverviewFragment.newInstance(channel))
                .commit()
    }

    /**
     * Channels first; their result then starts the programmes of the shown category.
     */
    private fun download() {
        // Stays visible through both fetches, until onFetchResult gets the programme result or an
        // error.
        progress.visibility = View.VISIBLE
        epgApi.fetchChannels()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFetchResult(result: FetchResult) {
        // An error hides the bar and shows its text. The list keeps what is stored and is not
        // reloaded.
        val error = result.error
        if (error != null) {
            progress.visibility = View.GONE
            Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show()
            return
        }
        // Chains the second step. For example, a refresh while SPORT is shown gives a CHANNEL
        // result, then fetchProgrammes(SPORT), then a programme result that hides the bar. Each of
        // the two results reloads the list.
        if (result.type == FetchResult.Type.CHANNEL) {
            epgApi.fetchProgrammes(category)
        } else {
            progress.visibility = View.GONE
        }
        showCategory(category)
    }

    override fun onProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
        // Called on the thread that reads the download, so view changes go through runOnUiThread.
        runOnUiThread {
            // Without a content length the bar only shows that something is loading.
            progress.isIndeterminate = contentLength <= 0 && !done
            if (contentLength > 0) {
                // For example, 800 of 2000 bytes gives 800 * 100 / 2000 = 40. The product is a
                // Long, so large bodies do not overflow.
                progress.progress = (bytesRead * 100 / contentLength).toInt()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any other item is a category whose resource equals the item id. An id that matches none
        // goes to the superclass, and its answer is returned instead of true.
        when (item.itemId) {
            R.id.search -> startActivityForResult(Intent(this, SearchActivity::class.java), requestChange)
            R.id.refresh -> download()
            R.id.settings -> startActivity(Intent(this, SettingsActivity::class.java))
            R.id.about -> startActivity(Intent(this, AboutActivity::class.java))
            else -> showCategory(Category.values().firstOrNull { it.resource == item.itemId }
                    ?: return super.onOptionsItemSelected(item))
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any child started with requestChange counts. The current category is read again so that
        // changes made there show.
        if (resultCode == resultChanged) {
            showCategory(category)
        }
    }
}
