/*
 * Lists contacts that have a phone number under three filters: all, contacts and unknown. Each
 * filter swaps a child section fragment into contacts_container, built over the shared
 * mContactsList. Contacts load through a CursorLoader once READ_CONTACTS is held, and
 * ParserContactsAsync parses the cursor off the UI thread. Its results refill mContactsList, and
 * then the saved filter mode (1, 2 or 3 in ComboPreferences) is applied. Search text goes to the
 * current section, which is built from the saved mode if no filter has been picked yet.
 */
package com.calrania.call.callrecorder.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContentResolverCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.os.CancellationSignal;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import com.calrania.call.callrecorder.R;
import com.calrania.call.callrecorder.app.RecorderApplication;
import com.calrania.call.callrecorder.data.ComboPreferences;
import com.calrania.call.callrecorder.data.ContactsEntry;
import com.calrania.call.callrecorder.data.ContactsEntryFactory;

import java.util.ArrayList;
import java.util.List;

public class SectionContactsFilters extends SearchableFragment implements LoaderManager.LoaderCallbacks<Cursor>, RadioGroup.OnCheckedChangeListener {
	private static final String TAG = "SectionContactsFilters";
	private Context mContext;
	private LoaderManager mLoaderManager;
	private ComboPreferences mPrefs;
	private RadioGroup mRadioGroup;
	private ProgressBar mProgressBar;

	/**
	 * Refilled in place with clear() then addAll(), so the list object handed to each section
	 * stays the same.
	 */
	private List<ContactsEntry> mContactsList = new ArrayList<ContactsEntry>();

	private SearchableFragment mSection;

	/**
	 * Index order matches the saved modes: index 0 is mode 1, index 1 is mode 2 and index 2 is
	 * mode 3.
	 */
	private int[] mRadioButtonIds = new int[]{
			R.id.radio_all,
			R.id.radio_contacts,
			R.id.radio_unknown
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mContext = activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mPrefs = ComboPreferences.fromContext(mContext);
		mLoaderManager = getLoaderManager();
		// Runtime permission checks apply from Android M. Older versions start loader 10001
		// directly, and request code 1001 must match the check in onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ActivityCompat.checkSelfPermission(mContext,
					Manifest.permission.READ_CONTACTS)
					!= PackageManager.PERMISSION_GRANTED) {

				requestPermissions(new String[]{
								Manifest.permission.READ_CONTACTS},
						1001);
			} else {
				mLoaderManager.initLoader(10001, null, this);
			}
		} else {
			mLoaderManager.initLoader(10001, null, this);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == 1001) {
			boolean isGranted = false;
			// An empty result means the request was interrupted. The loader is started only if
			// the permission is held. If it is denied, nothing loads and the progress bar stays.
			if (grantResults.length == 0) {
				isGranted = false;
				if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS)
						== PackageManager.PERMISSION_GRANTED) {
					mLoaderManager.initLoader(10001, null, this);
				}

			} else {
				// Only one permission was requested, so only the first result is read.
				isGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (isGranted) {
					mLoaderManager.initLoader(10001, null, this);
				}
			}

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.section_contacts_filters, null);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mRadioGroup = (RadioGroup) view.findViewById(R.id.filters_group);
		mProgressBar = (ProgressBar) view.findViewById(R.id.loading);
		mRadioGroup.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each radio id builds its section, swaps it in and saves the mode. For example,
		// radio_contacts gives ContactsFilterSectionContacts and mode 2.
		if (mRadioGroup == group) {
			if (mRadioButtonIds[0] == checkedId) {
				mSection = new ContactsFilterSectionAll(mContactsList);
				changedSection(mSection);
				mPrefs.setContactsFilterMode(1);
			} else if (mRadioButtonIds[1] == checkedId) {
				mSection = new ContactsFilterSectionContacts(mContactsList);
				changedSection(mSection);
				mPrefs.setContactsFilterMode(2);
			} else if (mRadioButtonIds[2] == checkedId) {
				mSection = new ContactsFilterSectionUnknown(mContactsList);
				changedSection(mSection);
				mPrefs.setContactsFilterMode(3);
			}
		}
	}

	private String[] projection = { ContactsContract.Contacts._ID,
			ContactsContract.Contacts.DISPLAY_NAME,
			ContactsContract.Contacts.SORT_KEY_PRIMARY };

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The selection with argument "1" keeps only contacts that have at least one phone number,
		// and a null sort order leaves ordering to the provider.
		CursorLoader cursorLoader = new CursorLoader(mContext,
				ContactsContract.Contacts.CONTENT_URI, projection, ContactsContract.Contacts.HAS_PHONE_NUMBER + " =? ", new String[]{String.valueOf(1)}, null);

		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (getActivity() != null) {
			// A null or closed cursor is replaced by running the same query directly, so the
			// parser always gets the same rows.
			if (data == null || data.isClosed()) {
				data = ContentResolverCompat.query(getContext().getContentResolver(), ContactsContract.Contacts.CONTENT_URI, projection,
						ContactsContract.Contacts.HAS_PHONE_NUMBER + " =? ",
						new String[]{String.valueOf(1)}, null, new CancellationSignal());
			}
			// THREAD_POOL_EXECUTOR lets parsing run without waiting behind other AsyncTasks on the
			// default serial executor.
			new ParserContactsAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Searching before any filter is picked builds the section from the saved mode; it is not
		// placed in the container here.
		if (mSection == null) {
			mPrefs = ComboPreferences.fromContext(RecorderApplication.mContext);
			if (mPrefs.getContactsFilterMode() == 1) {
				mSection = new ContactsFilterSectionAll(mContactsList);
			} else if (mPrefs.getContactsFilterMode() == 2) {
				mSection = new ContactsFilterSectionContacts(mContactsList);
			} else if (mPrefs.getContactsFilterMode() == 3) {
				mSection = new ContactsFilterSectionUnknown(mContactsList);
			}
		}
		mSection.onQueryTextSubmit(query);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {

		if (mSection == null) {
			Log.e(TAG, "sec_null");
			if (mContactsList.size() == 0) Log.e(TAG, "size0");
			mPrefs = ComboPreferences.fromContext(RecorderApplication.mContext);
			if (mPrefs.getContactsFilterMode() == 1) {
				mSection = new ContactsFilterSectionAll(mContactsList);
			} else if (mPrefs.getContactsFilterMode() == 2) {
				mSection = new ContactsFilterSectionContacts(mContactsList);
			} else if (mPrefs.getContactsFilterMode() == 3) {
				mSection = new ContactsFilterSectionUnknown(mContactsList);
			}
		}
		Log.e(TAG, "newText");
		mSection.onQueryTextChange(newText);
		return true;
	}

	/**
	 * commitAllowingStateLoss does not throw when the swap happens after state is saved, as it can
	 * from the async parser's callback.
	 */
	private void changedSection(SearchableFragment section) {
		if (getActivity() != null) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.replace(R.id.contacts_container, section);
			ft.commitAllowingStateLoss();
		}
	}

	private class ParserContactsAsync extends AsyncTask<Cursor, Integer, Boolean> {
		// Filled off the UI thread; onPostExecute moves it into mContactsList.
		private List<ContactsEntry> mParsed = new ArrayList<ContactsEntry>();

		@Override
		protected Boolean doInBackground(Cursor... params) {
			Cursor cursor = params[0];
			if (cursor != null) {
				try {
					// One row may give several entries. The result is true when the cursor was
					// read, even with no row, and the cursor is closed on every path.
					if (cursor.moveToFirst()) {
						Log.e(TAG, "not_null");
						do {
							mParsed.addAll(ContactsEntryFactory.create(mContext, cursor));
						} while (cursor.moveToNext());
					}
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage());
				} finally {
					cursor.close();
				}
			}
			// null cursor, or parsing failed
			Log.e(TAG, "params_null");
			Log.e(TAG, "false");
			return false;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			// The list is replaced even on failure, so after a parse error it holds whatever
			// entries were parsed before the exception.
			mContactsList.clear();
			mContactsList.addAll(mParsed);

			if (success) {


				// The progress bar is hidden only on success; on failure it stays visible.
				mProgressBar.setVisibility(View.INVISIBLE);
				Log.e(TAG, "INVISIBLE");
				int filterMode = mPrefs.getContactsFilterMode();

				// Mode 1 builds and swaps the section directly. Modes 2 and 3 check their radio
				// button, and the resulting onCheckedChanged builds the section, swaps it in and
				// saves the mode again.
				if (1 == filterMode) {
					mSection = new ContactsFilterSectionAll(mContactsList);
					changedSection(mSection);
				} else if (2 == filterMode) {
					mRadioGroup.check(mRadioButtonIds[1]);
				} else if (3 == filterMode) {
					mRadioGroup.check(mRadioButtonIds[2]);
				}

			} else {


				Log.e(TAG, "VISIBLE");
			}
		}
	}
}
