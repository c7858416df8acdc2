/*
 * Loads channel logos from the app's assets, scales them from dp to pixels with the display
 * density and keeps them in a concurrent map. Later calls, and getCachedBitmap, can then answer
 * without touching the assets.
 */
package de.pelbetix.tvguide.viewmodel;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.lifecycle.AndroidViewModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Channel logos from the app's assets, logos/XMLID.png, scaled to the asked size in dp and
 * cached. Called from worker threads, hence the concurrent map.
 */
public final class AssetBitmapViewModel extends AndroidViewModel {

    private final Map<String, Bitmap> cache = new ConcurrentHashMap<>();

    public AssetBitmapViewModel(Application application) {
        super(application);
    }

    /**
     * Returns null where the assets hold no logo for this channel.
     */
    public Bitmap loadBitmap(String xmlId, int width, int height) {
        // The cache is keyed by xmlId alone, so a later call with another size gets the bitmap at
        // the size the first call asked for.
        Bitmap bitmap = cache.get(xmlId);
        if (bitmap != null) {
            return bitmap;
        }
        try (InputStream in = getApplication().getAssets().open("logos/" + xmlId + ".png")) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // A missing asset, or one that does not decode, is not cached, so every later call
            // tries the asset again.
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        float density = getApplication().getResources().getDisplayMetrics().density;
        // For example, 45 x 45 dp at density 1.5 gives 67.5, which the cast cuts to 67 x 67
        // pixels. Filtering is on, for smoother scaling.
        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (width * density), (int) (height * density), true);
        cache.put(xmlId, bitmap);
        return bitmap;
    }

    /**
     * Never reads the assets; it returns null until loadBitmap has succeeded for that id.
     */
    public Bitmap getCachedBitmap(String xmlId) {
        return cache.get(xmlId);
    }
}
