/*
 * Shows the about screen: a toolbar with its up arrow enabled, and a floating button that opens a
 * mail app addressed to support. onCreate gets the analytics view model before the layout is
 * inflated. onResume reports the screen name to that view model, so it relies on onCreate having
 * run first. View lookups go through a per-activity cache of findViewById results.
 */
package de.pelbetix.tvguide;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.pelbetix.tvguide.viewmodel.AnalyticsViewModel;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class AboutActivity extends AppCompatActivity {
   private AnalyticsViewModel firebaseAnalytics;
   private HashMap cachedViews;

   /**
    * Looks up each view once and keeps it by id; the map is created on the first call. A null
    * lookup is stored too, but get then returns null again, so the next call simply repeats the
    * lookup.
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

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      ViewModel viewModel = ViewModelProviders.of(this).get(AnalyticsViewModel.class);
      Intrinsics.checkNotNullExpressionValue(viewModel, "ViewModelProviders.of(th\u2026icsViewModel::class.java)");
      this.firebaseAnalytics = (AnalyticsViewModel)viewModel;
      this.setContentView(R.layout.activity_about);
      // The toolbar must be installed as the action bar before getSupportActionBar below can
      // return it.
      this.setSupportActionBar((Toolbar)this.findCachedViewById(ViewIds.toolbar));
      ((FloatingActionButton)this.findCachedViewById(ViewIds.fab)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            // SENDTO with a mailto URI limits the handlers to mail apps; the same recipient is
            // also passed in the EXTRA_EMAIL array.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setType("*/*");
            intent.setData(Uri.parse("mailto:info@support.example"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@support.example"});
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The activity is started only when some app resolves the intent, which avoids
            // ActivityNotFoundException on a device with no mail app; otherwise the tap does
            // nothing.
            if (intent.resolveActivity(AboutActivity.this.getPackageManager()) != null) {
               AboutActivity.this.startActivity(intent);
            }

         }
      });
      androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
      if (actionBar != null) {
         actionBar.setDisplayHomeAsUpEnabled(true);
      }

   }

   @Override
   protected void onResume() {
      super.onResume();
      // The field is set in onCreate; if it were still unset this throws an error naming the field
      // instead of failing later with a NullPointerException.
      AnalyticsViewModel analytics = this.firebaseAnalytics;
      if (analytics == null) {
         Intrinsics.throwUninitializedPropertyAccessException("firebaseAnalytics");
      }

      analytics.setCurrentScreen(this, "AboutActivity");
   }
}
