/*
 * Shows the schedule of one channel passed in the launching intent, hosting a
 * ProgrammeOverviewFragment for it and offering a favourite toggle in the toolbar. onCreate must
 * run first because it sets channel, which both menu callbacks read. A favourite tap flips the
 * flag in memory and saves it on a background thread. It also logs the change, marks the activity
 * result as changed and rebuilds the menu so its title and icon follow the new state.
 */
package de.pelbetix.tvguide

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import de.pelbetix.tvguide.api.model.Channel
import de.pelbetix.tvguide.epg.EpgViewModel
import de.pelbetix.tvguide.fragment.ProgrammeOverviewFragment
import de.pelbetix.tvguide.viewmodel.AnalyticsViewModel

class ProgrammeActivity : AppCompatActivity() {

  lateinit var sharedPrefs: SharedPreferences
  lateinit var epgApi: EpgViewModel
  lateinit var channel: Channel
  lateinit var analyticsViewModel: AnalyticsViewModel

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    analyticsViewModel = ViewModelProviders.of(this).get(AnalyticsViewModel::class.java)
    sharedPrefs = getSharedPreferences(MainActivity.sharedPrefsName, Context.MODE_PRIVATE)
    epgApi = ViewModelProviders.of(this).get(EpgViewModel::class.java)
    setContentView(R.layout.activity_programme)
    setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))

    // The cast is non-nullable, so a missing extras bundle or a missing channel entry throws here
    // instead of leaving channel unset.
    channel = intent.getExtras()?.getSerializable("channel") as Channel
    title = channel.displayName
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setHomeButtonEnabled(true)

    val fragmentManager = supportFragmentManager
    val fragmentTransaction = fragmentManager.beginTransaction()
    fragmentTransaction.add(R.id.content, ProgrammeOverviewFragment.newInstance(channel))
    fragmentTransaction.commit()
  }

  /**
   * Runs again after invalidateOptionsMenu, so the item follows the current channel.favorite
   * value: true shows the remove text with the filled icon, false shows the set text with the
   * outlined icon.
   */
  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.menu_programme_overview, menu)
    val favoriteView = menu?.findItem(R.id.favorite)

    val favoriteText: Int
    val favoriteIcon: Int
    if (channel.favorite) {
      favoriteText = R.string.removeFavorite
      favoriteIcon = R.drawable.ic_favorite_white_24dp
    } else {
      favoriteText = R.string.setFavorite
      favoriteIcon = R.drawable.ic_favorite_border_white_24dp
    }

    favoriteView?.setTitle(favoriteText)
    favoriteView?.setIcon(favoriteIcon)
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem?): Boolean {
    // Up navigation acts like Back; the item still falls through to super at the end.
    if (item?.itemId == android.R.id.home) {
      onBackPressed()
    }
    if (item?.itemId == R.id.favorite) {
      // Flipped before the thread starts, so the database write, the analytics call and the
      // rebuilt menu all see the new value.
      channel.favorite = !channel.favorite
      // Persist the change and remember whether any favourites remain
      val thread = Thread {
        val channelDao = epgApi.database.channelDao
        channelDao.updateChannel(channel)

        val editor: SharedPreferences.Editor = sharedPrefs.edit()
        // Queried after updateChannel on the same thread, so clearing the last favourite stores
        // false.
        editor.putBoolean(MainActivity.favoritesKey, channelDao.favoriteChannels.isNotEmpty()).apply()
      }
      thread.start()
      analyticsViewModel.logFavoriteChange(channel)
      // Tells the caller that channel data changed once this activity finishes.
      setResult(MainActivity.resultChanged)
      invalidateOptionsMenu()
    }
    return super.onOptionsItemSelected(item)
  }

  override fun onResume() {
    super.onResume()
    analyticsViewModel.logScreenView(this, "ProgrammeActivity")
  }
}
