package standin.ads;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the ad network's interstitial, which cannot be had here: no network and no ad. A
 * show only logs that an interstitial would cover the activity now, so the app's ad calls run.
 */
public final class InterstitialAd {
	private static final String TAG = "InterstitialAd";

	private InterstitialAd() {
	}

	public static void show(Activity activity) {
		Log.i(TAG, "interstitial over " + activity.getClass().getSimpleName());
	}
}
