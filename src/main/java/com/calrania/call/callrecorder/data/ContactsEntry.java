package com.calrania.call.callrecorder.data;

/**
 * One phone number of a system contact, as the Filters page lists it.
 */
public class ContactsEntry {
	private final String phoneNumber;
	private final String displayName;
	private final long contentId;

	public ContactsEntry(String phoneNumber, String displayName, long contentId) {
		this.phoneNumber = phoneNumber;
		this.displayName = displayName;
		this.contentId = contentId;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getDisplayName() {
		return displayName;
	}

	public long getContentId() {
		return contentId;
	}
}
