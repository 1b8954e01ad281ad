package com.calrania.call.callrecorder.app;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Tints the status bar of an activity whose status bar is translucent: a view of the status bar's
 * height at the top of the window's decor, under the bar, takes the given colour.
 */
public class SystemBarTintManager {
	private final View mStatusBarTintView;

	public SystemBarTintManager(Activity activity) {
		Resources res = activity.getResources();
		int heightId = res.getIdentifier("status_bar_height", "dimen", "android");
		int height = heightId > 0 ? res.getDimensionPixelSize(heightId) : 0;

		mStatusBarTintView = new View(activity);
		mStatusBarTintView.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
		mStatusBarTintView.setVisibility(View.GONE);
		((ViewGroup) activity.getWindow().getDecorView()).addView(mStatusBarTintView);
	}

	public void setStatusBarTintEnabled(boolean enabled) {
		mStatusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void setStatusBarTintResource(int res) {
		mStatusBarTintView.setBackgroundResource(res);
	}
}
