/*
 * Shows sponsor items in a two-column grid through RecyclerViewAdapter and checks the text bound
 * to each cell, the icon loaded from a URL, and the link opened on click. The icon is a small PNG
 * written to the cache dir and given by its file URI. The test first sees the placeholder, waits
 * for the loaded bitmap, then deletes the file to show that later binds take the icon from memory.
 */
package common.moreapp.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrania.call.callrecorder.HostTestCase;
import com.calrania.call.callrecorder.R;

import common.moreapp.model.SponsorAdItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RecyclerViewAdapterTest extends HostTestCase {
	private RecyclerView grid;

	private ImageView icon(int position) {
		return (ImageView) grid.getChildAt(position).findViewById(R.id.grid_item_image);
	}

	private String text(int position, int id) {
		return ((TextView) grid.getChildAt(position).findViewById(id)).getText().toString();
	}

	private static Bitmap bitmap(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void gridShowsItemsLoadsTheIconOnceAndOpensTheLink() throws Exception {
		// nanoTime makes the file name, and so the icon URL, new on each run.
		File file = new File(app.getCacheDir(), "icon-" + System.nanoTime() + ".png");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		String url = file.toURI().toString();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		grid = new RecyclerView(activity);
		grid.setLayoutManager(new GridLayoutManager(activity, 2));
		RecyclerViewAdapter adapter = new RecyclerViewAdapter(activity);
		grid.setAdapter(adapter);
		activity.setContentView(grid);
		ArrayList<SponsorAdItem> items = new ArrayList<SponsorAdItem>();
		items.add(new SponsorAdItem("Notes", "Productivity", url, "https://example.org/notes"));

		adapter.setList(items);
		// Laid out at once, before the main looper can take the loaded icon.
		grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 320, 480);
		assertEquals("Notes Productivity", text(0, R.id.grid_item_title) + " " + text(0, R.id.grid_item_cateogry));
		// Until the load finishes, the cell shows default_image_app.
		assertEquals(R.drawable.default_image_app, shadowOf(icon(0).getDrawable()).getCreatedFromResId());
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(icon(0).getDrawable()).getCreatedFromResId() != R.drawable.default_image_app;
			}
		});
		Bitmap loaded = bitmap(icon(0));

		// Once loaded, the URL is not read again: both items show the cached icon at once.
		assertTrue(file.delete());
		// The second item uses the same URL, so it is served the same cached icon.
		items.add(new SponsorAdItem("Clock", "Tools", url, "https://example.org/clock"));
		adapter.setList(items);
		idle();
		assertEquals("Clock Tools", text(1, R.id.grid_item_title) + " " + text(1, R.id.grid_item_cateogry));
		// assertSame needs the very same Bitmap object, not an equal copy, and the file is already
		// gone.
		assertSame(loaded, bitmap(icon(0)));
		assertSame(loaded, bitmap(icon(1)));

		grid.getChildAt(1).performClick();
		// Clicking the second cell starts a view intent for that item's own link.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.org/clock", view.getDataString());
	}
}
