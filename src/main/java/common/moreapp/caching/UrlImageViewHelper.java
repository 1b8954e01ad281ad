package common.moreapp.caching;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Shows the image at a URL in an ImageView. A cached image is set at once; otherwise the default
 * resource shows while the image loads off the main thread, and the loaded image is kept in memory
 * for the next view that asks for the same URL.
 */
public final class UrlImageViewHelper {
    private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private UrlImageViewHelper() {
    }

    /**
     * A recycled view may be asked for another URL before the first one loads; the view's tag
     * holds the URL it wants now, so a late image goes only to the view still waiting for it.
     */
    public static void setUrlDrawable(final ImageView imageView, final String url, int defaultResource,
                                      final UrlImageViewCallback callback) {
        imageView.setTag(url);
        Bitmap cached = sCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            if (callback != null) {
                callback.onLoaded(imageView, cached, url, true);
            }
            return;
        }
        imageView.setImageResource(defaultResource);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    InputStream in = new URL(url).openStream();
                    try {
                        return BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap == null) {
                    return;
                }
                sCache.put(url, bitmap);
                if (url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                    if (callback != null) {
                        callback.onLoaded(imageView, bitmap, url, false);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
