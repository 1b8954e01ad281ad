/*
 * Reads and writes the per-number contacts_filter flag in the phone table through the content
 * resolver, matching rows on the entry's phone number. onExtraBindSwitch loads the stored flag
 * into a row's switch, and onSwitchToggle writes a new switch state back.
 */
package com.calrania.call.callrecorder.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.SwitchCompat;

import com.calrania.call.callrecorder.data.ContactsEntry;
import com.calrania.call.callrecorder.data.PhoneCallRecordDBHelper;

import java.util.List;

public class ContactsFilterSectionContacts extends BaseContactsFilterSection {
	public ContactsFilterSectionContacts(List<ContactsEntry> dataSet) {
		super(dataSet);
	}

	@Override
	public void onExtraBindSwitch(SwitchCompat switchBtn, ContactsEntry contacts) {
		String selection = "phone_number =? ";
		String selectionArgs[] = {contacts.getPhoneNumber()};
		String columns[] = {"contacts_filter"};
		Cursor cursor = switchBtn.getContext().getContentResolver()
							.query(PhoneCallRecordDBHelper.PhoneColumns.CONTENT_URI, columns, selection, selectionArgs, null);
		// Any nonzero stored value counts as on. If no row matches the number, the switch keeps
		// the state it already had, which on a recycled row may be the previous entry's.
		if((cursor != null) && (cursor.moveToFirst())) {
			switchBtn.setChecked(cursor.getInt(0) != 0);
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	@Override
	public void onSwitchToggle(Context context, ContactsEntry contacts, boolean isChecked) {
		ContentValues values = new ContentValues();
		values.put("contacts_filter", isChecked ? 1 : 0);
		// Every row with a matching phone_number is updated. If none match, nothing is written and
		// no row is created.
		context.getContentResolver()
				.update(PhoneCallRecordDBHelper.PhoneColumns.CONTENT_URI, 
							values, 
							"phone_number =? ", 
							new String[]{contacts.getPhoneNumber()});
	}
}
