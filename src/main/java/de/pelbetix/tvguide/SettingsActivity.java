/*
 * Shows the settings screen with two rows: one toggles analytics collection and one opens the ad
 * consent form. The analytics choice is read from and written to the preferences file named by
 * MainActivity, with enabled as the default, and each toggle is passed to the analytics view
 * model. The consent form is built on tap, kept in consentForm, loaded, and shown from its loaded
 * callback. The status chosen when it closes is stored through ConsentInformation. The static
 * accessors let the anonymous listeners reach the private fields.
 */
package de.pelbetix.tvguide;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import de.pelbetix.tvguide.viewmodel.AnalyticsViewModel;

import java.net.URL;
import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class SettingsActivity extends AppCompatActivity {
   private AnalyticsViewModel firebaseAnalytics;
   private ConsentInformation consentInformation;
   private ConsentForm consentForm;
   private HashMap cachedViews;

   /**
    * Throws an error naming the field if onCreate has not set it yet.
    */
   public static final ConsentInformation getConsentInformation(SettingsActivity activity) {
      ConsentInformation information = activity.consentInformation;
      if (information == null) {
         Intrinsics.throwUninitializedPropertyAccessException("consentInformation");
      }

      return information;
   }

   public static final void setConsentForm(SettingsActivity activity, ConsentForm form) {
      activity.consentForm = form;
   }

   public static final AnalyticsViewModel getFirebaseAnalytics(SettingsActivity activity) {
      AnalyticsViewModel analytics = activity.firebaseAnalytics;
      if (analytics == null) {
         Intrinsics.throwUninitializedPropertyAccessException("firebaseAnalytics");
      }

      return analytics;
   }

   /**
    * Unlike the other accessors this returns null without throwing, because the form exists only
    * after the consent row is tapped; each caller checks for null.
    */
   public static final ConsentForm getConsentForm(SettingsActivity activity) {
      return activity.consentForm;
   }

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
      // The consent store is fetched first, so it is set before any listener can use it.
      ConsentInformation consentInfo = ConsentInformation.getInstance(this);
      Intrinsics.checkNotNullExpressionValue(consentInfo, "ConsentInformation.getInstance(this)");
      this.consentInformation = consentInfo;
      ViewModel viewModel = ViewModelProviders.of(this).get(AnalyticsViewModel.class);
      Intrinsics.checkNotNullExpressionValue(viewModel, "ViewModelProviders.of(th\u2026icsViewModel::class.java)");
      this.firebaseAnalytics = (AnalyticsViewModel)viewModel;
      this.setContentView(R.layout.activity_settings);
      this.setSupportActionBar((Toolbar)this.findCachedViewById(ViewIds.toolbar));
      // getSupportActionBar can return null, so each call is guarded; together they show the up
      // arrow and make it clickable.
      androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
      if (actionBar != null) {
         actionBar.setHomeButtonEnabled(true);
      }

      androidx.appcompat.app.ActionBar supportActionBar = this.getSupportActionBar();
      if (supportActionBar != null) {
         supportActionBar.setDisplayHomeAsUpEnabled(true);
      }

      final SharedPreferences prefs = this.getSharedPreferences(MainActivity.Companion.getSharedPrefsName(), Context.MODE_PRIVATE);
      final Switch theSwitch = (Switch)this.findCachedViewById(ViewIds.firebaseAnalyticsSwitch);
      Intrinsics.checkNotNullExpressionValue(theSwitch, "firebaseAnalyticsSwitch");
      // With no saved choice the default is true, so the switch shows analytics as enabled.
      theSwitch.setChecked(prefs.getBoolean(MainActivity.Companion.getAnalyticsEnabledKey(), true));
      ((RelativeLayout)this.findCachedViewById(ViewIds.firebaseAnalyticsButton)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            // The whole row is the click target. The switch is flipped first, so the stored value
            // and the analytics setting both use the new state: a checked switch becomes
            // unchecked, false is saved and collection is disabled.
            theSwitch.setChecked(!theSwitch.isChecked());
            SharedPreferences.Editor editor = prefs.edit();
            String analyticsKey = MainActivity.Companion.getAnalyticsEnabledKey();
            editor.putBoolean(analyticsKey, theSwitch.isChecked()).apply();
            AnalyticsViewModel analytics = SettingsActivity.getFirebaseAnalytics(SettingsActivity.this);
            analytics.setAnalyticsCollectionEnabled(theSwitch.isChecked());
         }
      });
      ((RelativeLayout)this.findCachedViewById(ViewIds.consentButton)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            try {
               // A malformed URL throws here and reaches the catch below.
               URL privacyUrl = new URL("http://privacy.example/?page_id=30");
               // The form is stored in the field before form.load() is called, because the listener
               // can reach it only through that field.
               SettingsActivity.setConsentForm(SettingsActivity.this, (new ConsentForm.Builder(SettingsActivity.this, privacyUrl)).withListener(new ConsentFormListener() {
                  @Override
                  public void onConsentFormLoaded() {
                     // By the time the form has loaded, the field holds it, because it was
                     // assigned before load was called.
                     ConsentForm form = SettingsActivity.getConsentForm(SettingsActivity.this);
                     if (form != null) {
                        form.show();
                     }

                  }

                  @Override
                  public void onConsentFormOpened() {
                  }

                  @Override
                  public void onConsentFormClosed(ConsentStatus status, Boolean userPrefersAdFree) {
                     // The chosen status is stored, so ConsentInformation can report it later.
                     SettingsActivity.getConsentInformation(SettingsActivity.this).setConsentStatus(status);
                  }

                  @Override
                  public void onConsentFormError(String error) {
                     // A load error is only logged, and the form is then never shown.
                     Log.d("ConsentFormError", error);
                  }
               }).withPersonalizedAdsOption().withNonPersonalizedAdsOption().build());
               ConsentForm form = SettingsActivity.getConsentForm(SettingsActivity.this);
               if (form != null) {
                  form.load();
               }
            } catch (Throwable thr) {
               // The helper throws thr itself, so the caller gets the original exception type. The
               // outer throw keyword never runs; it only lets the catch block end in a throw
               // statement.
               throw this.<RuntimeException>rethrow(thr);
            }

         }

         // Rethrows checked exceptions (such as MalformedURLException) without declaring them
         @SuppressWarnings("unchecked")
         private <T extends Throwable> RuntimeException rethrow(Throwable thr) throws T {
            // The cast to T is erased at run time, so it cannot fail, and thr is thrown unchanged
            // even when it is a checked exception.
            throw (T) thr;
         }
      });
   }
}
