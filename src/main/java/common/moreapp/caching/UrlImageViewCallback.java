package common.moreapp.caching;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Told when UrlImageViewHelper has set a URL's image, and whether it came from the memory cache.
 */
public interface UrlImageViewCallback {
    void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache);
}
