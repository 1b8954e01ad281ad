/*
 * Reads and writes the unknown_filter flag for each phone number through the content resolver. It
 * does this the same way as the contacts section, but against a different column.
 */
package com.calrania.call.callrecorder.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.SwitchCompat;

import com.calrania.call.callrecorder.data.ContactsEntry;
import com.calrania.call.callrecorder.data.PhoneCallRecordDBHelper;

import java.util.List;

public class ContactsFilterSectionUnknown extends BaseContactsFilterSection {
	public ContactsFilterSectionUnknown(List<ContactsEntry> dataSet) {
		super(dataSet);
	}

	@Override
	public void onExtraBindSwitch(SwitchCompat switchBtn, ContactsEntry contacts) {
		String phoneNumber = contacts.getPhoneNumber();
		String selection = "phone_number =? ";
		String selectionArgs[] = {phoneNumber};
		String columns[] = {"unknown_filter"};
		Cursor cursor = switchBtn.getContext().getContentResolver()
							.query(PhoneCallRecordDBHelper.PhoneColumns.CONTENT_URI, columns, selection, selectionArgs, null);
		// The cursor holds only unknown_filter, so index 0 is that column. A missing row leaves
		// the switch unchanged.
		if((cursor != null) && (cursor.moveToFirst())) {
			switchBtn.setChecked(cursor.getInt(0) != 0);
		}
		// The cursor is closed whether or not a row was found. Only a null cursor skips this step.
		if (cursor != null) {
			cursor.close();
		}
	}

	@Override
	public void onSwitchToggle(Context context, ContactsEntry contacts, boolean isChecked) {
		String phoneNumber = contacts.getPhoneNumber();
		ContentValues values = new ContentValues();
		// The flag is stored as 1 or 0 so that the nonzero test used when binding reads it back as
		// the same state.
		values.put("unknown_filter", isChecked ? 1 : 0);
	
		// This is an update only. A number with no row in the phone table gets no stored flag.
		context.getContentResolver()
				.update(PhoneCallRecordDBHelper.PhoneColumns.CONTENT_URI, 
							values, 
							"phone_number =? ", 
							new String[]{phoneNumber});
	}
}
