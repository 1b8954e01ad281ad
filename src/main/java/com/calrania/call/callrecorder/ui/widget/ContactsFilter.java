package com.calrania.call.callrecorder.ui.widget;

import android.text.TextUtils;
import android.widget.Filter;

import com.calrania.call.callrecorder.data.ContactsEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Narrows a client's contacts to those whose name (in any case) or number holds the typed text;
 * empty text gives the whole list back.
 */
public class ContactsFilter extends Filter {

	/**
	 * The list a ContactsFilter reads, and the one that shows its result.
	 */
	public interface ContactsFilterClient {
		List<ContactsEntry> getBaseDataSet();

		void updateFilterDataSet(List<ContactsEntry> filterList);
	}

	private final ContactsFilterClient mClient;

	public ContactsFilter(ContactsFilterClient client) {
		mClient = client;
	}

	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		List<ContactsEntry> base = mClient.getBaseDataSet();
		List<ContactsEntry> list = base;
		if (base != null && !TextUtils.isEmpty(constraint)) {
			String text = constraint.toString().toLowerCase(Locale.getDefault());
			list = new ArrayList<ContactsEntry>();
			for (ContactsEntry entry : base) {
				String name = entry.getDisplayName();
				String number = entry.getPhoneNumber();
				if ((name != null && name.toLowerCase(Locale.getDefault()).contains(text))
						|| (number != null && number.contains(text))) {
					list.add(entry);
				}
			}
		}
		FilterResults results = new FilterResults();
		results.values = list;
		results.count = list != null ? list.size() : 0;
		return results;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		mClient.updateFilterDataSet((List<ContactsEntry>) results.values);
	}
}
