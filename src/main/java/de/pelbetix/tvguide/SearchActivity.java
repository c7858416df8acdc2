/*
 * Lets the user search the full channel list, mark favorites and save the choices. onCreate builds
 * the analytics and EPG view models and the preferences handle, loads every channel in a
 * ChannelLoadTask whose callback feeds the adapter, and wires the search view and the list to that
 * adapter. Tapping a row flips that channel's favorite flag and checkbox. The floating button
 * writes arrayList to the database on a background thread, stores whether any favorite exists,
 * logs each channel and finishes with a changed result. The static getters let the anonymous
 * callbacks reach the private fields.
 */
package de.pelbetix.tvguide;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.pelbetix.tvguide.adapter.ChannelSearchAdapter;
import de.pelbetix.tvguide.api.model.Category;
import de.pelbetix.tvguide.api.model.Channel;
import de.pelbetix.tvguide.api.persistance.ChannelDao;
import de.pelbetix.tvguide.api.persistance.EpgDatabase;
import de.pelbetix.tvguide.epg.EpgViewModel;
import de.pelbetix.tvguide.task.ChannelLoadTask;
import de.pelbetix.tvguide.viewmodel.AnalyticsViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class SearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
   private AnalyticsViewModel firebaseAnalytics;
   private SharedPreferences sharedPrefs;
   private ArrayList<Channel> arrayList;
   private ChannelSearchAdapter arrayAdapter;
   private EpgViewModel epgApi;
   private HashMap cachedViews;

   /**
    * Like the getters below, this throws an UninitializedPropertyAccessException naming the field
    * if it is read before onCreate has set it.
    */
   public static final ChannelSearchAdapter getArrayAdapter(SearchActivity activity) {
      ChannelSearchAdapter adapter = activity.arrayAdapter;
      if (adapter == null) {
         Intrinsics.throwUninitializedPropertyAccessException("arrayAdapter");
      }

      return adapter;
   }

   public static final ArrayList getArrayList(SearchActivity activity) {
      ArrayList<Channel> list = activity.arrayList;
      if (list == null) {
         Intrinsics.throwUninitializedPropertyAccessException("arrayList");
      }

      return list;
   }

   public static final EpgViewModel getEpgApi(SearchActivity activity) {
      EpgViewModel api = activity.epgApi;
      if (api == null) {
         Intrinsics.throwUninitializedPropertyAccessException("epgApi");
      }

      return api;
   }

   public static final AnalyticsViewModel getFirebaseAnalytics(SearchActivity activity) {
      AnalyticsViewModel analytics = activity.firebaseAnalytics;
      if (analytics == null) {
         Intrinsics.throwUninitializedPropertyAccessException("firebaseAnalytics");
      }

      return analytics;
   }

   public static final SharedPreferences getSharedPrefs(SearchActivity activity) {
      SharedPreferences prefs = activity.sharedPrefs;
      if (prefs == null) {
         Intrinsics.throwUninitializedPropertyAccessException("sharedPrefs");
      }

      return prefs;
   }

   @Override
   public boolean onQueryTextSubmit(String query) {
      ChannelSearchAdapter adapter = this.arrayAdapter;
      if (adapter == null) {
         Intrinsics.throwUninitializedPropertyAccessException("arrayAdapter");
      }

      // Android's Filter runs the filtering off the UI thread and publishes the result back to the
      // adapter. Returning true tells the SearchView the query was handled, so it takes no default
      // action.
      adapter.getFilter().filter(query);
      return true;
   }

   /**
    * Caches findViewById results by id, built on first use; null results are looked up again on
    * the next call.
    */
   public View findCachedViewById(int viewId) {
      if (this.cachedViews == null) {
         this.cachedViews = new HashMap();
      }

      View view = (View)this.cachedViews.get(viewId);
      if (view == null) {
         view = this.findViewById(viewId);
         this.cachedViews.put(viewId, view);
      }

      return view;
   }

   /**
    * Filters like onQueryTextSubmit, so both callbacks narrow the list to the current text.
    */
   @Override
   public boolean onQueryTextChange(String query) {
      ChannelSearchAdapter adapter = this.arrayAdapter;
      if (adapter == null) {
         Intrinsics.throwUninitializedPropertyAccessException("arrayAdapter");
      }

      adapter.getFilter().filter(query);
      // Returning true marks the change as handled.
      return true;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      ViewModel viewModel = ViewModelProviders.of(this).get(AnalyticsViewModel.class);
      Intrinsics.checkNotNullExpressionValue(viewModel, "ViewModelProviders.of(th\u2026icsViewModel::class.java)");
      this.firebaseAnalytics = (AnalyticsViewModel)viewModel;
      // The file name comes from MainActivity, so the favorites flag written below lands in the
      // same store that MainActivity reads.
      SharedPreferences prefs = this.getSharedPreferences(MainActivity.Companion.getSharedPrefsName(), Context.MODE_PRIVATE);
      Intrinsics.checkNotNullExpressionValue(prefs, "getSharedPreferences(Mai\u2026FS, Context.MODE_PRIVATE)");
      this.sharedPrefs = prefs;
      this.setContentView(R.layout.activity_search);
      this.setSupportActionBar((Toolbar)this.findCachedViewById(ViewIds.toolbar));
      // The adapter receives this list, and the save button later writes arrayList itself to the
      // database.
      this.arrayList = new ArrayList<>();
      ArrayList<Channel> channels = this.arrayList;
      if (channels == null) {
         Intrinsics.throwUninitializedPropertyAccessException("arrayList");
      }

      this.arrayAdapter = new ChannelSearchAdapter(this, channels);
      viewModel = ViewModelProviders.of(this).get(EpgViewModel.class);
      Intrinsics.checkNotNullExpressionValue(viewModel, "ViewModelProviders.of(th…).get(EpgApi::class.java)");
      this.epgApi = (EpgViewModel)viewModel;
      EpgViewModel api = this.epgApi;
      if (api == null) {
         Intrinsics.throwUninitializedPropertyAccessException("epgApi");
      }

      EpgDatabase database = api.getDatabase();
      // The task gets a one-element array holding Category.ALL, so the whole channel list is
      // loaded, not one category. A null result is skipped and leaves the list empty.
      ChannelLoadTask.ChannelsLoadedListener listener = new ChannelLoadTask.ChannelsLoadedListener() {
         @Override
         public final void onChannelsLoaded(List<Channel> loaded) {
            if (loaded != null) {
               SearchActivity.getArrayAdapter(SearchActivity.this).addChannels(loaded);
            }

         }
      };
      (new ChannelLoadTask(database, null, listener)).execute(new Category[]{Category.ALL});
      ListView listView = (ListView)this.findCachedViewById(ViewIds.list);
      Intrinsics.checkNotNullExpressionValue(listView, "list");
      ChannelSearchAdapter adapter = this.arrayAdapter;
      if (adapter == null) {
         Intrinsics.throwUninitializedPropertyAccessException("arrayAdapter");
      }

      listView.setAdapter(adapter);
      ((ListView)this.findCachedViewById(ViewIds.list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public final void onItemClick(AdapterView<?> parent, View selectedView, int position, long id) {
            Intrinsics.checkNotNullParameter(parent, "<anonymous parameter 0>");
            Intrinsics.checkNotNullParameter(selectedView, "selectedView");
            // ListView positions index the adapter's items, so the channel is read through the
            // adapter, whose rows can be narrowed by a search.
            Channel channel = SearchActivity.getArrayAdapter(SearchActivity.this).getItem(position);
            // Only the in-memory flag changes here; nothing is saved until the floating button is
            // pressed. The tapped row's checkbox is set directly, so it shows the new value at
            // once.
            channel.setFavorite(!channel.getFavorite());
            View checkbox = selectedView.findViewById(R.id.checkbox);
            Intrinsics.checkNotNullExpressionValue(checkbox, "selectedView.findViewById<CheckBox>(R.id.checkbox)");
            ((CheckBox)checkbox).setChecked(channel.getFavorite());
         }
      });
      ((SearchView)this.findCachedViewById(ViewIds.search)).setOnQueryTextListener(this);
      ((FloatingActionButton)this.findCachedViewById(ViewIds.fab)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            (new Thread(new Runnable() {
               @Override
               public final void run() {
                  // The writes run on a new thread, off the UI thread. The favorites flag is
                  // computed from the database after updateChannels, so it matches the saved data:
                  // if the user unmarked the last favorite, getFavoriteChannels is empty and false
                  // is stored.
                  ChannelDao channelDao = SearchActivity.getEpgApi(SearchActivity.this).getDatabase().getChannelDao();
                  channelDao.updateChannels(SearchActivity.getArrayList(SearchActivity.this));
                  SharedPreferences.Editor editor = SearchActivity.getSharedPrefs(SearchActivity.this).edit();
                  String favoritesKey = MainActivity.Companion.getFavoritesKey();
                  Intrinsics.checkNotNullExpressionValue(channelDao, "channelDao");
                  editor.putBoolean(favoritesKey, channelDao.getFavoriteChannels().size() != 0).apply();
                  Iterator iterator = SearchActivity.getArrayList(SearchActivity.this).iterator();

                  while(iterator.hasNext()) {
                     Channel channel = (Channel)iterator.next();
                     // Each channel in arrayList is logged, whether or not its flag changed.
                     SearchActivity.getFirebaseAnalytics(SearchActivity.this).logChannel(channel);
                  }

               }
            })).start();
            // The result and finish happen right after the thread starts and do not wait for the
            // save; the changed result tells the caller to refresh.
            SearchActivity.this.setResult(MainActivity.Companion.getResultChanged());
            SearchActivity.this.finish();
         }
      });
      // Result reported when the activity is left without saving
      this.setResult(MainActivity.Companion.getResultUnchanged());
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Runs every time the activity comes to the front, so each return to this screen is
      // reported.
      AnalyticsViewModel analytics = this.firebaseAnalytics;
      if (analytics == null) {
         Intrinsics.throwUninitializedPropertyAccessException("firebaseAnalytics");
      }

      analytics.setCurrentScreen(this, "SearchActivity");
   }
}
