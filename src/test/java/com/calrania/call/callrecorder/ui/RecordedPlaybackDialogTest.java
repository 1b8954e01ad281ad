/*
 * Opens the playback dialog the way a user does, by clicking the single recording on the
 * launcher's first page. It then drives the dialog's controls and checks their effects on the
 * player, the stored row, the recording file and the activity. The setup creates the recording
 * file, gives the host's media player a length for it and inserts the matching row. Each test then
 * finds the dialog fragment by its playback tag. Playback progress is advanced with the main
 * looper's clock, not real time.
 */
package com.calrania.call.callrecorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calrania.call.callrecorder.HostTestCase;
import com.calrania.call.callrecorder.R;
import com.calrania.call.callrecorder.data.PhoneCallRecordDBContrl;
import com.calrania.call.callrecorder.data.PhoneCallRecordDBHelper.RecordColumns;
import com.calrania.call.callrecorder.phonecallrecorder.LauncherActivity;
import com.calrania.call.callrecorder.utils.Utils;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class RecordedPlaybackDialogTest extends HostTestCase {
	private LauncherActivity launcher;
	private File file;
	private RecordedPlaybackDialog dialog;

	@Before
	public void openDialogOnRecording() throws Exception {
		file = new File(Utils.getDefaultDir(), "2026_12_01_10_00_00.mp3");
		Utils.touch(file);
		// The host's player learns the file's length, as a real one reads it from the file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(10000, 0));
		// The player was given a length of 10000 with no preparation delay, while the row stores
		// 9000, so the bar's maximum later shows which source the dialog uses.
		PhoneCallRecordDBContrl.insert(app.getContentResolver(), RecordColumns.CONTENT_URI,
				"2026_12_01_10_00_00", file.getAbsolutePath(), 9000, file.lastModified(), "5550199", null,
				true, false, null);
		launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		final RecyclerView list = (RecyclerView) launcher.getSupportFragmentManager().getFragments().get(0)
				.getView().findViewById(R.id.list);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getChildCount() == 2;
			}
		});
		// Child 0 is the day header; child 1 is the recording itself.
		list.getChildAt(1).performClick();
		idle();
		dialog = (RecordedPlaybackDialog) launcher.getSupportFragmentManager().findFragmentByTag("playback");
	}

	private View button(int id) {
		return dialog.getView().findViewById(id);
	}

	/**
	 * Reads the column from the first records row as a string, so a flag reads "1" or "0"; these
	 * tests hold only one row.
	 */
	private String stored(String column) {
		Cursor cursor = app.getContentResolver().query(RecordColumns.CONTENT_URI, new String[] {column}, null, null, null);
		cursor.moveToFirst();
		String value = cursor.getString(0);
		cursor.close();
		return value;
	}

	/**
	 * Returns the resource id the shown drawable was created from.
	 */
	private static int shownImage(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void playSeekPauseAndCloseFollowThePlayer() throws Exception {
		// The number has no contact, so the title falls back to the unknown string.
		assertEquals(app.getString(R.string.unknown), ((TextView) button(R.id.item_title)).getText().toString());
		button(R.id.play).performClick();
		idle();
		// Play opens a dialog holding the progress bar and the play indicator.
		Dialog player = ShadowDialog.getLatestDialog();
		SeekBar bar = (SeekBar) player.findViewById(R.id.dialog_playback_progress);
		ImageView indicator = (ImageView) player.findViewById(R.id.dialog_playback_indicator);
		assertEquals(10000, bar.getMax());
		assertEquals(R.drawable.btn_icon_play, shownImage(indicator));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// One second of looper time should move the bar by about 1000, allowing 100 either way for
		// update timing.
		assertTrue(bar.getProgress() >= 900 && bar.getProgress() <= 1100);

		// A user seek to 6000, followed by 400 more of looper time, should leave the bar between
		// 6000 and 6500.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6000, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertTrue(bar.getProgress() >= 6000 && bar.getProgress() <= 6500);

		indicator.performClick();
		idle();
		assertEquals(R.drawable.btn_icon_stop, shownImage(indicator));
		int paused = bar.getProgress();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// While paused, the bar stays put through another second.
		assertEquals(paused, bar.getProgress());

		button(R.id.phone).performClick();
		Intent dial = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The phone button opens the dialer with the recording's number rather than placing the
		// call.
		assertEquals("tel:5550199", dial.getDataString());

		button(R.id.empty).performClick();
		idle();
		// Clicking the empty area closes the dialog fragment.
		assertNull(launcher.getSupportFragmentManager().findFragmentByTag("playback"));
	}

	@Test
	public void favouriteRenameAndDeleteAreStored() throws Exception {
		CheckBox favorite = (CheckBox) button(R.id.favorite_indicator);
		favorite.performClick();
		// Each click stores the checkbox's new state at once, with no idle needed.
		assertEquals("1", stored(RecordColumns.IS_FAVORITE));
		favorite.performClick();
		assertEquals("0", stored(RecordColumns.IS_FAVORITE));

		button(R.id.edit).performClick();
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.edit_change_name)).setText("Ann's call");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Ann's call", stored(RecordColumns.NAME));
		button(R.id.edit).performClick();
		rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.edit_change_name)).setText("");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// An empty name is not stored, and the previous name stays.
		assertEquals("Ann's call", stored(RecordColumns.NAME));

		button(R.id.delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Cursor rows = app.getContentResolver().query(RecordColumns.CONTENT_URI, null, null, null, null);
		assertEquals(0, rows.getCount());
		rows.close();
		// A confirmed delete removes the row, the file on disk and the dialog.
		assertFalse(file.exists());
		assertNull(launcher.getSupportFragmentManager().findFragmentByTag("playback"));
	}
}
