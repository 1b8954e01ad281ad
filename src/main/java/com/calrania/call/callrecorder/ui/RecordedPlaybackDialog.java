/*
 * Shows one recorded call's details with actions to play it in a pop-up dialog with a seek bar,
 * dial its number, rename it, delete it and mark it favorite. The host activity must implement
 * RecordedItemController, and every playback or data change goes through it. The controller
 * reports back through updatePlaybackState, correctMaxProgress, updateProgress and onCompleted.
 * The last three post messages to mHandler, so the views change on the handler's thread. Playback
 * views exist only after showPlayDialog, so the handler checks mSeekBar before touching them, and
 * destroying the fragment stops playback.
 */
package com.calrania.call.callrecorder.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calrania.call.callrecorder.R;
import com.calrania.call.callrecorder.control.RecordedItemController;
import com.calrania.call.callrecorder.data.RecordedEntry;
import com.calrania.call.callrecorder.utils.Utils;

public class RecordedPlaybackDialog extends DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
	private static final String LOG_TAG = RecordedPlaybackDialog.class.getSimpleName();
	private static final int MSG_UPDATE_PROGRESS = 1;
	private static final int MSG_CORRECT_MAX_PROGRESS = 2;
	private static final int MSG_DO_ONCOMPLETED = 3;

	private Activity mActivity;

	private View mEmpty;
	private LinearLayout mPlayBtn;
	private LinearLayout mPhoneBtn;
	private LinearLayout mEditBtn;
	private LinearLayout mDeleteBtn;
	private TextView mItemTitle;
	private TextView mNumber;
	private TextView mItemSubTitle;
	private ImageView mIcon;
	private CheckBox mFavoriteIndicator;

	private SeekBar mSeekBar;
	private ImageView mPlayStateIndicator;
	private TextView mItemRecordedTime;
	private TextView mItemPlayTime;
	// playback state: 1 stopped, 5 playing, 6 idle/paused
	private int mCurrentState;

	private boolean mIsOnResumed;
	private RecordedItemController mController;
	private String mDurationStr;

	private RecordedEntry entry;

	/**
	 * A Handler built with no argument uses the looper of the thread that creates the fragment,
	 * normally the main thread, so UI updates posted from other threads run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
				case MSG_UPDATE_PROGRESS:
					int msec = msg.arg1;
					if (mSeekBar != null) {
						mSeekBar.setProgress(msec);
						// The label shows the elapsed time, a slash, then mDurationStr, which the
						// correction message may have replaced with the player's real length.
						mItemPlayTime.setText(Utils.changeLongToTimeStr(msec) + "/" + mDurationStr);
					}
					break;
				case MSG_CORRECT_MAX_PROGRESS:
					if (mSeekBar != null) {
						int maxMsec = msg.arg1;
						mSeekBar.setMax(maxMsec);
						// The duration text is kept so later progress messages append the
						// corrected length, not the one from the entry.
						mDurationStr = Utils.changeLongToTimeStr(maxMsec);
						mItemPlayTime.setText(Utils.changeLongToTimeStr(maxMsec));
					}
					break;
				case MSG_DO_ONCOMPLETED:
					if (mSeekBar != null) {
						// The icon changes only while resumed, but the state becomes 1 either way,
						// so the next tap on the indicator plays again.
						if (mIsOnResumed) {
							mPlayStateIndicator.setImageResource(R.drawable.btn_icon_stop);
							mItemPlayTime.setText(mDurationStr);
						}
						mCurrentState = 1;
					}
					break;
			}
		}
	};

	/**
	 * Keeps the entry whose details and actions the dialog shows; newInstance is the only way
	 * callers build one.
	 */
	private RecordedPlaybackDialog(RecordedEntry entry) {
		this.entry = entry;
	}

	public static RecordedPlaybackDialog newInstance(RecordedEntry entry) {
		return new RecordedPlaybackDialog(entry);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mActivity = activity;
		// An activity that does not implement the controller makes the cast fail, and the failure
		// is rethrown with a message that names the required interface.
		try {
			mController = (RecordedItemController) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Must implements RecordedItemController in attach activity.");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_playback, container, false);
		// An empty listener makes the root clickable, so taps on it are consumed instead of
		// reaching views beneath.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mIcon = (ImageView) view.findViewById(R.id.item_icon);
		mItemTitle = (TextView) view.findViewById(R.id.item_title);
		mNumber = (TextView) view.findViewById(R.id.item_number);
		mItemSubTitle = (TextView) view.findViewById(R.id.item_subtitle);
		mPlayBtn = (LinearLayout) view.findViewById(R.id.play);
		mPhoneBtn = (LinearLayout) view.findViewById(R.id.phone);
		mEditBtn = (LinearLayout) view.findViewById(R.id.edit);
		mDeleteBtn = (LinearLayout) view.findViewById(R.id.delete);
		mFavoriteIndicator = (CheckBox) view.findViewById(R.id.favorite_indicator);

		mIcon.setImageBitmap(entry.getBitmap());
		String displayName = entry.getDisplayName();
		// A null display name falls back to the localized unknown string.
		if (displayName == null) displayName = mActivity.getString(R.string.unknown);
		mItemTitle.setText(displayName);
		mNumber.setText(entry.getNumber());
		mItemSubTitle.setText(entry.getName());

		// Uses the subtitle's left compound drawable and sets its level to 0 for entries where
		// isInCall is true, and to 1 otherwise.
		Drawable d = mItemSubTitle.getCompoundDrawables()[0];
		if (entry.isInCall()) {
			d.setLevel(0);
		} else {
			d.setLevel(1);
		}

		// The checked state is set before the listener is registered, so showing the entry does
		// not call favorite().
		if (entry.isFavorite()) {
			mFavoriteIndicator.setChecked(true);
		} else {
			mFavoriteIndicator.setChecked(false);
		}
		mFavoriteIndicator.setOnCheckedChangeListener(this);

		mPlayBtn.setOnClickListener(this);
		mDeleteBtn.setOnClickListener(this);
		mEditBtn.setOnClickListener(this);
		mPhoneBtn.setOnClickListener(this);

		// Starting at 1 means the first tap on the indicator calls play().
		mCurrentState = 1;


		mEmpty = view.findViewById(R.id.empty);
		// A tap on the empty area asks the controller to close the dialog rather than dismissing
		// it here.
		mEmpty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mController.closePlaybackDialog();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		mIsOnResumed = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		mIsOnResumed = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mController != null) {
			// Playback is stopped when the fragment goes away, so audio does not outlive the
			// dialog.
			mController.stop();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// The indicator lives in the play dialog. States 1 and 6 start playback, 5 pauses it, and
		// any other value does nothing.
		if (R.id.dialog_playback_indicator == id) {
			if (mCurrentState == 1
					|| mCurrentState == 6) {
				if (mController != null) {
					mController.play();
				}
			} else if (mCurrentState == 5) {
				if (mController != null) {
					mController.pause();
				}
			}

		} else if (R.id.play == id) {
			showPlayDialog();
		} else if (R.id.phone == id) {
			actionPhoneCall(entry.getNumber());
		} else if (R.id.edit == id) {
			editName();
		} else if (R.id.delete == id) {
			deleteAlert();
		}
	}

	/**
	 * Each call inflates a new layout and points the playback fields at it. The seek bar's maximum
	 * comes from the entry's duration cast to int until correctMaxProgress changes it.
	 */
	private void showPlayDialog() {
		View view = LayoutInflater.from(mActivity).inflate(R.layout.play_dialog, null);
		mSeekBar = (SeekBar) view.findViewById(R.id.dialog_playback_progress);
		mSeekBar.setMax((int) entry.getDuration());
		mSeekBar.setOnSeekBarChangeListener(this);
		mPlayStateIndicator = (ImageView) view.findViewById(R.id.dialog_playback_indicator);
		mItemRecordedTime = (TextView) view.findViewById(R.id.dialog_recorded_time);
		mItemPlayTime = (TextView) view.findViewById(R.id.dialog_playing_duration);
		mItemRecordedTime.setText(entry.getDateString());
		mDurationStr = Utils.changeLongToTimeStr(entry.getDuration());
		mItemPlayTime.setText(mDurationStr);

		mPlayStateIndicator.setOnClickListener(this);

		// Dismissing the pop-up pauses only while the state is 5, so a stopped or paused recording
		// is left as it is.
		new AlertDialog.Builder(mActivity).setView(view).setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (mCurrentState == 5
						&& mController != null) {
					mController.pause();
				}
			}
		}).show();

		// auto play when show dialog.
		if (mController != null) {
			mController.play();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == mFavoriteIndicator && mController != null) {
			// The new checked value is passed to the controller with the entry's id, so a tap both
			// checks and unchecks the favorite.
			mController.favorite(entry.getId(), isChecked);
		}
	}

	/**
	 * Only 5 counts as playing and shows btn_icon_play; any other value is stored as 6 with
	 * btn_icon_stop. Icons change only while resumed and after the play dialog exists.
	 */
	public void updatePlaybackState(RecordedEntry entry, int state) {
		if (5 == state) {
			if (mIsOnResumed && mPlayStateIndicator != null) {
				mPlayStateIndicator.setImageResource(R.drawable.btn_icon_play);
			}
			mCurrentState = 5;
		} else {
			if (mIsOnResumed && mPlayStateIndicator != null) {
				mPlayStateIndicator.setImageResource(R.drawable.btn_icon_stop);
			}
			mCurrentState = 6;
		}
	}

	public void correctMaxProgress(int maxMsec) {
		// The duration travels in arg1, so this method can be called from any thread.
		mHandler.obtainMessage(MSG_CORRECT_MAX_PROGRESS, maxMsec, 0).sendToTarget();
	}

	public void updateProgress(int msec) {
		mHandler.obtainMessage(MSG_UPDATE_PROGRESS, msec, 0).sendToTarget();
	}

	public void onCompleted() {
		mHandler.obtainMessage(MSG_DO_ONCOMPLETED).sendToTarget();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress set by MSG_UPDATE_PROGRESS reports fromUser as false, so only drags seek and
		// programmatic updates do not seek back in a loop.
		if (fromUser) {
			// only user changed.
			mController.seekTo(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	private void actionPhoneCall(String number) {
		// ACTION_DIAL opens the dialer with the number filled in and does not place the call.
		// NEW_TASK lets the dialer start in its own task.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * showing edit name dialog
	 */
	private void editName() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AlertDialogCustom);
		View customView = mActivity.getLayoutInflater().inflate(R.layout.dialog_change_name, null);

		final EditText editText = (EditText) customView.findViewById(R.id.edit_change_name);
		editText.setTextColor(mActivity.getResources().getColor(R.color.black));

		// The field starts with the shown recording name and the cursor at its end.
		editText.setText(mItemSubTitle.getText());
		editText.setSelection(mItemSubTitle.getText().length());

		builder.setView(customView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				String name = editText.getText().toString();
				// Empty input is ignored, so the stored name and the subtitle change only for
				// non-empty text.
				if (name != null && !"".equals(name)) {
					mController.changeItemName(entry.getId(), name);
					mItemSubTitle.setText(name);
				}
			}
		}).setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}

	/**
	 * showing delete dialog
	 */
	private void deleteAlert() {
		// The item is deleted only after OK; cancel just closes the alert.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AlertDialogCustom);
		builder.setTitle(R.string.alert_delete_item);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				mController.deleteItem(entry);
			}
		}).setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}

}
