/*
 * Wires the launcher's three pages to the toolbar and the record service, and owns the one
 * MediaPlayer behind the playback dialog. A tap on a recording stores its entry and shows
 * RecordedPlaybackDialog, which then calls back play, pause, seekTo and stop; the first play
 * builds the player lazily and stop releases it, so a later play opens the file anew. Preference
 * changes reach the service as Messages over the Messenger that the binding supplies, and they are
 * dropped while no connection exists. Edits to a recording go straight to the provider by row id.
 */
package com.calrania.call.callrecorder.phonecallrecorder;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;

import com.calrania.call.callrecorder.R;
import com.calrania.call.callrecorder.control.RecordedItemController;
import com.calrania.call.callrecorder.data.ComboPreferences;
import com.calrania.call.callrecorder.data.PhoneCallRecordDBHelper.RecordColumns;
import com.calrania.call.callrecorder.data.RecordedEntry;
import com.calrania.call.callrecorder.data.SettingsActivity;
import com.calrania.call.callrecorder.ui.BaseRecordedSection;
import com.calrania.call.callrecorder.ui.FavoriteSection;
import com.calrania.call.callrecorder.ui.RecordedPlaybackDialog;
import com.calrania.call.callrecorder.ui.RecordedSection;
import com.calrania.call.callrecorder.ui.SearchableFragment;
import com.calrania.call.callrecorder.ui.SectionContactsFilters;
import com.calrania.call.callrecorder.ui.SectionsPagerAdapter;
import com.calrania.call.callrecorder.utils.SettingsPreferences;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.ads.InterstitialAd;

/**
 * The main screen: the Recordings, Favourites and Filters pages under a toolbar with the search
 * field, the recording switch and Settings. It asks for the permissions recording needs, starts
 * both services, hands the recording switch and the filter mode to the running record service,
 * and plays recordings for the playback dialog.
 */
public class LauncherActivity extends AppCompatActivity implements RecordedItemController,
		BaseRecordedSection.OnPlayActionListener, SearchView.OnQueryTextListener,
		SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * The app's themes; SettingsActivity applies the one at its stored position, 0 by default.
	 */
	public static int[] themes = new int[]{R.style.AppTheme};

	private static final String TAG_PLAYBACK = "playback";
	/**
	 * Milliseconds between progress reports: 1000 / 200 gives about five updates a second while
	 * playing.
	 */
	private static final int PROGRESS_PERIOD = 200;
	/**
	 * Request code passed with the permission prompt in onCreate.
	 */
	private static final int REQUEST_PERMISSIONS = 1002;

	/**
	 * What recording rests on: the microphone and the file, the call's number, and the contacts
	 * the filters and the recordings' names come from.
	 */
	private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS};

	private ViewPager mPager;
	private SectionsPagerAdapter mPagerAdapter;
	private ComboPreferences mPrefs;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; sendToService drops
	 * messages while it is null.
	 */
	private Messenger mService;
	/**
	 * True only if bindService accepted the binding, and onDestroy unbinds only then, since
	 * unbinding a connection that was never bound throws.
	 */
	private boolean mServiceBound;

	/**
	 * Created by the first play for mEntry and released by stop; null means no file is open.
	 */
	private MediaPlayer mPlayer;
	/**
	 * Set before the dialog opens, so play, called from the dialog, knows which file to read.
	 */
	private RecordedEntry mEntry;
	private RecordedPlaybackDialog mPlaybackDialog;
	/**
	 * Built while the activity is constructed on the main thread, so mProgressUpdater runs on the
	 * main thread too.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Keeps mService in step with the record service's connection.
	 */
	private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = new Messenger(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	/**
	 * Reports the player's position to the dialog while it plays.
	 */
	private Runnable mProgressUpdater = new Runnable() {
		@Override
		public void run() {
			// Stops rescheduling itself once playback pauses or completes, or the player is
			// released; play posts it again.
			if (mPlayer != null && mPlayer.isPlaying()) {
				mPlaybackDialog.updateProgress(mPlayer.getCurrentPosition());
				mHandler.postDelayed(this, PROGRESS_PERIOD);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The pages are built anew below; the filter sections take their list in the constructor
		// and cannot be restored.
		super.onCreate(null);
		setContentView(R.layout.activity_launcher);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		// The list order is the pager order: index 0 is all recordings, 1 the favourites and 2 the
		// filters.
		List<Pair<String, Fragment>> pages = new ArrayList<Pair<String, Fragment>>();
		pages.add(new Pair<String, Fragment>(getString(R.string.page_recorded), new RecordedSection()));
		pages.add(new Pair<String, Fragment>(getString(R.string.page_favorite), new FavoriteSection()));
		pages.add(new Pair<String, Fragment>(getString(R.string.page_filters), new SectionContactsFilters()));
		mPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mPagerAdapter.setAdapter(pages);
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mPagerAdapter);

		mPrefs = ComboPreferences.fromContext(this);
		// Registered for the activity's lifetime and removed first thing in onDestroy.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

		// Starting the services keeps them running after onDestroy unbinds; with binding alone,
		// the record service would stop at the last unbind.
		startService(new Intent(this, PhoneCallRecordService.class));
		startService(new Intent(this, CleanAllService.class));
		mServiceBound = bindService(new Intent(this, PhoneCallRecordService.class), mServiceConn, Context.BIND_AUTO_CREATE);

		// Only permissions not yet granted are requested; if all five are held, no prompt appears.
		List<String> missing = new ArrayList<String>();
		for (String permission : PERMISSIONS) {
			if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (!missing.isEmpty()) {
			ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), REQUEST_PERMISSIONS);
		}
	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		if (mServiceBound) {
			unbindService(mServiceConn);
		}
		// Releases any player and cancels progress updates, so neither outlives the activity.
		stop();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.launcher, menu);
		((SearchView) menu.findItem(R.id.action_search).getActionView()).setOnQueryTextListener(this);
		SwitchCompat record = (SwitchCompat) menu.findItem(R.id.action_record).getActionView();
		// The switch starts from the stored value, on by default. Toggling it writes the
		// preference, and onSharedPreferenceChanged then forwards the change to the service.
		record.setChecked(mPrefs.isRecorderOpened());
		record.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mPrefs.setRecorderOpened(isChecked);
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Search text goes to whichever page the pager shows; this cast needs every page to be a
	 * SearchableFragment.
	 */
	private SearchableFragment currentPage() {
		return (SearchableFragment) mPagerAdapter.getItem(mPager.getCurrentItem());
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return currentPage().onQueryTextSubmit(query);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return currentPage().onQueryTextChange(newText);
	}

	/**
	 * The recording switch and the filter mode the Filters page stores reach the running record
	 * service at once.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (ComboPreferences.KEY_RECORDER_OPENED.equals(key)) {
			// arg1 carries 1 for on and 0 for off.
			sendToService(PhoneCallRecordService.MSG_OPEN_RECORD, mPrefs.isRecorderOpened() ? 1 : 0);
		} else if (ComboPreferences.KEY_CONTACTS_FILTER_MODE.equals(key)) {
			// The stored mode number travels in arg1 unchanged.
			sendToService(PhoneCallRecordService.MSG_CHANGE_CONTACTS_FILTER_MODE, mPrefs.getContactsFilterMode());
		}
	}

	/**
	 * Sends a one-way Message with arg1 set and arg2 at 0; with no connection the message is
	 * dropped, not queued.
	 */
	private void sendToService(int what, int arg1) {
		if (mService != null) {
			try {
				mService.send(Message.obtain(null, what, arg1, 0));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void showInterstitial() {
		// Shown only while the remove-ads setting is off.
		if (!SettingsPreferences.isRemoveAds(this)) {
			InterstitialAd.show(this);
		}
	}

	@Override
	public void onPlayActionForeground(RecordedEntry entry) {
		mEntry = entry;
		mPlaybackDialog = RecordedPlaybackDialog.newInstance(entry);
		mPlaybackDialog.show(getSupportFragmentManager(), TAG_PLAYBACK);
	}

	/**
	 * Opens the entry's file on the first call; later calls resume it, or replay it once it has
	 * completed.
	 */
	@Override
	public void play() {
		try {
			// Example: the first play creates and prepares the player and sets the dialog's
			// maximum to the file's length. After a pause, play skips this block, and start
			// resumes from the paused position.
			if (mPlayer == null) {
				mPlayer = new MediaPlayer();
				mPlayer.setDataSource(mEntry.getData());
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mPlaybackDialog.onCompleted();
					}
				});
				// prepare blocks until the file is ready, so getDuration below returns its length
				// in milliseconds.
				mPlayer.prepare();
				mPlaybackDialog.correctMaxProgress(mPlayer.getDuration());
			}
			mPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
			stop();
			return;
		}
		mPlaybackDialog.updatePlaybackState(mEntry, 5);
		// post runs the updater once now, and it reschedules itself while the player keeps
		// playing.
		mHandler.post(mProgressUpdater);
	}

	@Override
	public void pause() {
		// Does nothing unless the player is playing, so a pause before play or after completion
		// leaves the dialog's state unchanged.
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
			mPlaybackDialog.updatePlaybackState(mEntry, 6);
		}
	}

	@Override
	public void stop() {
		// Updates are cancelled first so that a pending run cannot touch the player after release.
		mHandler.removeCallbacks(mProgressUpdater);
		if (mPlayer != null) {
			mPlayer.release();
			// With the field null again, the next play builds and prepares a new player.
			mPlayer = null;
		}
	}

	@Override
	public void seekTo(int msec) {
		// A seek before the first play is ignored.
		if (mPlayer != null) {
			mPlayer.seekTo(msec);
		}
	}

	@Override
	public void favorite(long id, boolean isFavorite) {
		ContentValues values = new ContentValues();
		// Stored as 1 or 0, the same way insert stores it.
		values.put(RecordColumns.IS_FAVORITE, isFavorite ? 1 : 0);
		updateRecord(id, values);
	}

	@Override
	public void changeItemName(long id, String name) {
		ContentValues values = new ContentValues();
		values.put(RecordColumns.NAME, name);
		updateRecord(id, values);
	}

	/**
	 * The selection matches at most the one row with that _id.
	 */
	private void updateRecord(long id, ContentValues values) {
		getContentResolver().update(RecordColumns.CONTENT_URI, values,
				RecordColumns._ID + " =? ", new String[]{String.valueOf(id)});
	}

	@Override
	public void deleteItem(RecordedEntry entry) {
		// The row goes first, then the file; a failed file delete is not reported.
		getContentResolver().delete(RecordColumns.CONTENT_URI,
				RecordColumns._ID + " =? ", new String[]{String.valueOf(entry.getId())});
		new File(entry.getData()).delete();
		closePlaybackDialog();
	}

	@Override
	public void closePlaybackDialog() {
		// dismissAllowingStateLoss still works after the activity's state has been saved, where
		// dismiss would throw.
		if (mPlaybackDialog != null) {
			mPlaybackDialog.dismissAllowingStateLoss();
		}
	}
}
