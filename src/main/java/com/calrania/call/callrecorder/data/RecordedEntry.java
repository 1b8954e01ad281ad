/*
 * Holds one recording as read from the call_filter view, together with its contact name and sort
 * key, and passes it between components as a Parcelable. The flags arrive as booleans but are kept
 * as 1 or 0 ints, so they go through a Parcel with writeInt and readInt. Row fields are final.
 * Only the bitmap and display type change after construction, and neither is parceled, so a copy
 * that crosses a Parcel has a null bitmap and display type 0.
 */
package com.calrania.call.callrecorder.data;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RecordedEntry implements Parcelable,Cloneable  {

	private final long id;
	private final String name;
	private final String data;
	private final long duration;
	private final long date;
	private final String number;
	private final int isInCall;
	private final int favorite;
	private final int hasUpload;
	private final long contentId;
	private final String displayName;
	private final String sortKey;
	private final String driveId;
	/**
	 * Both constructors build this from date, read as milliseconds since the epoch, so the
	 * formatting methods need not rebuild it.
	 */
	private Date mDate;
	private Bitmap bitmap;

	private int displayType;
	@Override
	public String toString() {
		return name+", "+data+", "+number+", "+duration+", "+getDateString()+" , "+contentId;
	}

	public RecordedEntry(long id, String name, String data, long duration, long date,
			String number, boolean isInCall, boolean favorite, int hasUpload,
			String driveId, String displayName, long contentId, String sortKey) {
		this.id = id;
		this.name = name;
		this.data = data;
		this.duration = duration;
		this.date = date;
		this.number = number;
		this.isInCall = isInCall ? 1 : 0;
		this.favorite = favorite ? 1 : 0;
		this.hasUpload = hasUpload;
		this.driveId = driveId;
		this.displayName = displayName;
		this.contentId = contentId;
		this.sortKey = sortKey;

		mDate = new Date(date);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}


	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding or moving a field in one
	 * method without the other shifts every later value.
	 */
	private RecordedEntry(Parcel in) {
		this.id = in.readLong();
		this.name = in.readString();
		this.data = in.readString();
		this.duration = in.readLong();
		this.date = in.readLong();
		this.number = in.readString();
		this.isInCall = in.readInt();
		this.favorite = in.readInt();
		this.hasUpload = in.readInt();
		this.driveId = in.readString();
		this.contentId = in.readLong();
		this.displayName = in.readString();
		this.sortKey = in.readString();

		mDate = new Date(date);
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getData() {
		return data;
	}

	public long getDuration() {
		return duration;
	}

	public long getDate() {
		return date;
	}

	/**
	 * Formats in the default locale and time zone as full weekday name, stand-alone month name,
	 * two-digit day and four-digit year; a new formatter is made on each call.
	 */
	public String getDateString() {
		return new SimpleDateFormat("EEEE, LLLL dd, yyyy", Locale.getDefault()).format(mDate);
	}

	/**
	 * Returns the day of the month with no leading zero, so the 4th gives "4".
	 */
	public String getDayString() {

		Calendar cal = Calendar.getInstance(Locale.getDefault());
		cal.setTime(mDate);
		return String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
	}

	public String getNumber() {
		return number;
	}

	public String getDisplayName() {
		return displayName;
	}

	public boolean isInCall() {
		return isInCall != 0;
	}

	public boolean isFavorite() {
		return favorite != 0;
	}

	public boolean getHasUpload() {
		return hasUpload != 0;
	}

	public String getDriveId() {
		return driveId;
	}

	public long getContentId() {
		return contentId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(data);
		dest.writeLong(duration);
		dest.writeLong(date);
		dest.writeString(number);
		dest.writeInt(isInCall);
		dest.writeInt(favorite);
		dest.writeInt(hasUpload);
		dest.writeString(driveId);
		dest.writeLong(contentId);
		dest.writeString(displayName);
		dest.writeString(sortKey);
	}

	public static final Parcelable.Creator<RecordedEntry> CREATOR = new Parcelable.Creator<RecordedEntry>() {
		@Override
		public RecordedEntry createFromParcel(Parcel source) {
			return new RecordedEntry(source);
		}

		@Override
		public RecordedEntry[] newArray(int size) {
			return new RecordedEntry[size];
		}
	};

	public int getDisplayType() {
		return displayType;
	}

	public void setDisplayType(int displayType) {
		this.displayType = displayType;
	}

	/**
	 * Makes a shallow copy through Object.clone, so the bitmap and strings are shared with the
	 * original. The class is Cloneable, so the catch is not expected to run; if it did, null would
	 * be returned.
	 */
	@Override
	public RecordedEntry clone() {
		RecordedEntry info = null;
		try {
			info = (RecordedEntry) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return info;
	}
}
