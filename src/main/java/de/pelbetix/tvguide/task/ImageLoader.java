/*
 * Offers one static entry point that starts a task per image. The task fetches and decodes the
 * bitmap on a worker thread, then on the main thread sets it only if the view and activity are
 * still reachable and the activity is not finishing. Errors are only logged.
 */
package de.pelbetix.tvguide.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * Loads an image from a URL off the main thread and sets it on a view. A failed load, or one
 * that ends after the activity has gone, leaves the view as it is.
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    public static void loadImage(String url, ImageView view, Activity activity) {
        // THREAD_POOL_EXECUTOR lets several images load in parallel instead of waiting on
        // AsyncTask's serial default executor.
        new ImageLoadTask(view, activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    static class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Weak, so a pending load does not keep a closed screen alive.
         */
        private final WeakReference<ImageView> viewRef;
        private final WeakReference<Activity> activityRef;

        ImageLoadTask(ImageView view, Activity activity) {
            this.viewRef = new WeakReference<>(view);
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // try-with-resources closes the stream on success and on failure. decodeStream gives
            // null for data it cannot decode, and onPostExecute then leaves the view alone, just
            // as it does after an IOException.
            try (InputStream in = new URL(urls[0]).openStream()) {
                return BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                Log.w("ImageLoader", "Loading " + urls[0] + " failed", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            Activity activity = activityRef.get();
            ImageView view = viewRef.get();
            // Each reference may have been cleared by now. The activity check also stops a late
            // result from landing on a screen that is closing.
            if (bitmap != null && view != null && activity != null && !activity.isFinishing()) {
                view.setImageBitmap(bitmap);
            }
        }
    }
}
