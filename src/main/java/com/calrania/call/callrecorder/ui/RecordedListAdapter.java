/*
 * Turns a cursor of recorded calls into a RecyclerView list grouped by calendar day, with search
 * and contact photos. When a cursor is set or reports new data, parserDataAsync starts a
 * LoaderTask. The task reads every row off the UI thread and inserts a header entry before the
 * first row of each day. On the UI thread it then installs the result as both the full list and
 * the shown list. Item counts, view types, binding and clicks read only the shown list;
 * RecordedFilter searches the full list and replaces the shown one.
 */
package com.calrania.call.callrecorder.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrania.call.callrecorder.R;
import com.calrania.call.callrecorder.cache.ImageCache;
import com.calrania.call.callrecorder.cache.RecyclingBitmapDrawable;
import com.calrania.call.callrecorder.data.RecordedEntry;
import com.calrania.call.callrecorder.ui.widget.ExViewHolder;
import com.calrania.call.callrecorder.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordedListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
                                 implements Filterable{

	private static final String TAG = "RecordedListAdapter";
	/**
	 * Stored as each entry's display type and returned by getItemViewType, so onCreateViewHolder
	 * picks the header or item layout from it.
	 */
	private static final int TYPE_HEADER = 1;
	private static final int TYPE_ITEM = 2;
	private LayoutInflater mInflater = null;
    /**
     * False after the cursor is invalidated or removed; getDataItem then returns null, so binding
     * leaves views as they were.
     */
    protected boolean mDataValid;
    /**
     * Index of the "_id" column, or -1 while there is no cursor.
     */
    private int mRowIDColumn;
    private Cursor mCursor;
    private Context mContext;
    protected ChangeObserver mChangeObserver;
    protected DataSetObserver mDataSetObserver;
    /**
     * Optional memory cache of contact photos keyed by content id; when null, photos are decoded
     * on every bind.
     */
    private ImageCache mCache;

	public RecordedListAdapter(Context context, Cursor c) {
	    this(context, c, null);
	}

    /**
     * The lists start empty, so getItemCount is 0 until the first background parse finishes; a
     * cursor without an "_id" column throws here through getColumnIndexOrThrow.
     */
    public  RecordedListAdapter(Context context, Cursor c, ImageCache cache) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        boolean cursorPresent = c != null;
        mDataValid = cursorPresent;
        mCursor = c;
        mRowIDColumn = cursorPresent ? c.getColumnIndexOrThrow("_id") : -1;
        mChangeObserver = new ChangeObserver();
        mDataSetObserver = new MyDataSetObserver();
        if (cursorPresent) {
            if (mChangeObserver != null)
                c.registerContentObserver(mChangeObserver);
            if (mDataSetObserver != null)
                c.registerDataSetObserver(mDataSetObserver);
            parserDataAsync();
        }
        mCache = cache;
    }

    /**
     * mShownDataSet is what the RecyclerView displays: item count, view types, binding and clicks
     * all index it. mDataSet holds every parsed row, headers included, and is the list the filter
     * searches.
     */
    private ArrayList<RecordedEntry> mShownDataSet = new ArrayList();
    private ArrayList<RecordedEntry> mDataSet = new ArrayList();

	@Override
	public int getItemCount() {
		return mShownDataSet.size();
	}

	/**
	 * Returns null for a position outside the shown list or while the data is invalid, and
	 * onBindViewHolder then skips the row.
	 */
	public RecordedEntry getDataItem(int dataPos) {
	    if (mDataValid
	            && mCursor != null
	            && dataPos >= 0
	            && dataPos < mShownDataSet.size()) {
	        return mShownDataSet.get(dataPos);
	    } else {
	        return null;
	    }
	}

	/**
	 * Defers to the base adapter, so rows carry no stable ids.
	 */
	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	@Override
	public int getItemViewType(int position) {
	    // Unlike getDataItem, this indexes the list directly, so a position outside mShownDataSet
	    // throws.
	    RecordedEntry dataItem = mShownDataSet.get(position);
        if (dataItem != null) 
            return dataItem.getDisplayType();
        else 
            return super.getItemViewType(position);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
	    // Both branches below need a non-null entry, so an invalid or out-of-range row is left
	    // unbound.
	    RecordedEntry dataItem = getDataItem(position);
	    int type = viewHolder.getItemViewType();
		if (TYPE_HEADER == type && dataItem != null) {
			((HeaderViewHolder) viewHolder).mDate.setText(dataItem.getDateString());
			((HeaderViewHolder) viewHolder).mDay.setText(dataItem.getDayString());
		} else if (TYPE_ITEM == type && dataItem != null) {
			// The subtitle's left compound drawable acts as the call-direction indicator: level 0
			// for in-call rows, 1 for out-call rows.
			Drawable indicator = ((ItemViewHolder) viewHolder).mSubTitle.getCompoundDrawables()[0];
			if (dataItem.isInCall()) {
				indicator.setLevel(0);
			} else {
				indicator.setLevel(1);
			}
            // Cached path: look up the photo by content id; on a miss, decode the contact photo,
            // wrap it and store it under the same id, so later binds of that contact skip
            // decoding.
            if (mCache != null) {
                BitmapDrawable dr = mCache.getBitmapFromMemCache(dataItem.getContentId());
                if (dr == null) {
                    Log.d(TAG, "photo == null");
                    InputStream input = Utils.openContactsPhoto(mContext, dataItem.getContentId());
                    if (input != null) {
                        dr = new RecyclingBitmapDrawable(mContext.getResources(), BitmapFactory.decodeStream(input));
                        try {
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        mCache.addBitmapToCache(dataItem.getContentId(), dr);
                    } else {
                        // Default portrait, cached under fixed resource keys
                        dr = mCache.getBitmapFromMemCache(2130837584L);
                        // A cached default whose bitmap has been recycled can no longer be drawn,
                        // so it is decoded again and re-cached.
                        if (dr == null || (dr != null && dr.getBitmap().isRecycled())) {
                            dr = new RecyclingBitmapDrawable(mContext.getResources(), BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bg_head_portrait));
                            mCache.addBitmapToCache(2130837584L, dr);
                        }
                    }
                }
                ((ItemViewHolder) viewHolder).mIcon.setImageDrawable(dr);
            } else {
                // Uncached path: the contact photo is decoded on every bind, while the default
                // portrait is kept in photoDef and shared by all rows without a photo.
                InputStream input = Utils.openContactsPhoto(mContext, dataItem.getContentId());
                if (input != null) {
                    ((ItemViewHolder) viewHolder).mIcon.setImageBitmap(BitmapFactory.decodeStream(input));
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (photoDef == null || (photoDef != null && photoDef.isRecycled())) {
                        photoDef = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bg_head_portrait);
                    }    
                    ((ItemViewHolder) viewHolder).mIcon.setImageBitmap(photoDef);
                }
            }
            // Rows with no display name show the "unknown" string as the title.
            String title = dataItem.getDisplayName();
            if (title == null)
                title = mContext.getString(R.string.unknown);
			((ItemViewHolder) viewHolder).mTitle.setText(title);
			((ItemViewHolder) viewHolder).mSubTitle.setText(dataItem.getName());
            ((ItemViewHolder) viewHolder).mNumber.setText(dataItem.getNumber());
            ((ItemViewHolder) viewHolder).mDuration.setText(Utils.changeLongToTimeStr(dataItem.getDuration()));
            // INVISIBLE rather than GONE keeps the star's space, so rows line up whether or not
            // they are favorites.
            if (dataItem.isFavorite())
                ((ItemViewHolder) viewHolder).mFavorite.setVisibility(View.VISIBLE);
            else
                ((ItemViewHolder) viewHolder).mFavorite.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Shared default portrait for the uncached path, decoded the first time it is needed and again
	 * if it has been recycled.
	 */
	private Bitmap photoDef;
	
	/**
	 * viewType comes from getItemViewType, that is, from the entry's display type.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder viewHolder = null;
		if (TYPE_HEADER == viewType) {
			viewHolder = new HeaderViewHolder(mInflater.inflate(R.layout.recorded_list_header, null));
		} else if (TYPE_ITEM == viewType) {
			viewHolder = new ItemViewHolder(mInflater.inflate(R.layout.recorded_list_item, null));
		}
		return viewHolder;
	}

    /**
     * Each call returns a new filter; all of them read and replace this adapter's lists.
     */
    @Override
    public Filter getFilter() {
        return new RecordedFilter();
    }

    /**
     * The Handler is bound to the thread that builds the adapter, so onChange runs there. Self
     * notifications are accepted, so changes made by this process also trigger a requery.
     */
    private class ChangeObserver extends ContentObserver {
        public ChangeObserver() {
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    }

    private class MyDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            // onChanged marks the data valid again, and the requeried rows are parsed anew.
            mDataValid = true;
            parserDataAsync();
        }

        @Override
        public void onInvalidated() {
            mDataValid = false;
            notifyDataSetChanged();
        }
    }

    /**
     * The old cursor is closed only when it actually differs from the new one, because swapCursor
     * returns null for the same cursor.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Moves both observers from the old cursor to the new one and reparses. A null cursor also
     * reparses, which empties both lists. The old cursor is returned unclosed, for the caller to
     * own.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == mCursor) {
            return null;
        }
        Cursor oldCursor = mCursor;
        if (oldCursor != null) {
            if (mChangeObserver != null) oldCursor.unregisterContentObserver(mChangeObserver);
            if (mDataSetObserver != null) oldCursor.unregisterDataSetObserver(mDataSetObserver);
        }
        mCursor = newCursor;
        if (newCursor != null) {
            if (mChangeObserver != null) newCursor.registerContentObserver(mChangeObserver);
            if (mDataSetObserver != null) newCursor.registerDataSetObserver(mDataSetObserver);
            mRowIDColumn = newCursor.getColumnIndexOrThrow("_id");
            mDataValid = true;
            parserDataAsync();
        } else {
            mRowIDColumn = -1;
            mDataValid = false;
            parserDataAsync();
        }
        return oldCursor;
    }

    /**
     * A successful requery notifies the registered DataSetObserver, whose onChanged reparses the
     * rows; a false result leaves the data marked invalid.
     */
    protected void onContentChanged() {
        if (mCursor != null && !mCursor.isClosed()) {
            Log.v("Cursor", "Auto requerying " + mCursor + " due to update");
            mDataValid = mCursor.requery();
        }
    }

    public void parserDataAsync() {
        LoaderTask loadTask = new LoaderTask();
        // The serial executor runs one parse at a time, in order, so the newest cursor's rows are
        // the ones shown last.
        loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, mCursor);
    }

    /**
     * The task's result is always null; the parsed rows travel in mParsed instead.
     */
    private class LoaderTask extends AsyncTask<Cursor, Integer, RecordedEntry> {
        // Each parse builds its own list from scratch; onPostExecute hands it to the adapter on
        // the UI thread, so the shown lists never change while they are read.
        private ArrayList<RecordedEntry> mParsed = new ArrayList();

        @Override
        protected RecordedEntry doInBackground(Cursor... cursors) {
            int parserPosition = 0;
            Cursor cursor = cursors[0];
            // A null or empty cursor leaves the list empty.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int count = cursor.getCount();
                for (int i = 0; i < count; i++) {
                    try {
                        // Each row is reached by its position, so a row that fails to parse is
                        // skipped and the rest still come.
                        cursor.moveToPosition(i);
                        boolean isInCall = false;
                        boolean isFavorite = false;
                        int columnIndexName = cursor.getColumnIndex("file_name");
                        int columnIndexPath = cursor.getColumnIndex("file_path");
                        int columnIndexDuration = cursor.getColumnIndex("duration");
                        int columnIndexDate = cursor.getColumnIndex("date");
                        int columnIndexCalledNumber = cursor.getColumnIndex("called_number");
                        // These four columns are required; if one is missing, every row throws and
                        // is skipped, leaving the list empty.
                        int columnIndexInOut = cursor.getColumnIndexOrThrow("incall_or_outcall");
                        int columnIndexFavorite = cursor.getColumnIndexOrThrow("is_favorite");
                        int columnIndexIsUploaded = cursor.getColumnIndexOrThrow("has_upload_cloud");
                        int columnIndexDriveId = cursor.getColumnIndexOrThrow("drive_id");

                        int columnIndexContactId = cursor.getColumnIndex("content_id");
                        int columnIndexLabel = cursor.getColumnIndex("display_name");
                        int columnIndexSortKey = cursor.getColumnIndex("sort_key");

                        // A non-numeric "_id" throws, and only that row is dropped.
                        String idnew = cursor.getString(cursor.getColumnIndex("_id"));
                        long id = Long.parseLong(idnew);
                        String name = cursor.getString(columnIndexName);
                        String path = cursor.getString(columnIndexPath);
                        long datetime = cursor.getLong(columnIndexDate);
                        long duration = cursor.getLong(columnIndexDuration);
                        String sourceNumber = cursor.getString(columnIndexCalledNumber);

                        // Any non-zero value in the flag columns counts as true.
                        int data = cursor.getInt(columnIndexInOut);
                        if (data != 0)
                            isInCall = true;
                        data = cursor.getInt(columnIndexFavorite);
                        if (data != 0)
                            isFavorite = true;

                        int hasUpload = cursor.getInt(columnIndexIsUploaded);
                        String driveId = cursor.getString(columnIndexDriveId);

                        long photoId = cursor.getLong(columnIndexContactId);
                        String label = null;
                        // Label and sort key are optional and stay null when their column is
                        // absent.
                        if (columnIndexLabel >= 0)
                            label = cursor.getString(columnIndexLabel);
                        
                        String sortKey = null;
                        if (columnIndexSortKey >= 0)
                            sortKey = cursor.getString(columnIndexSortKey);
                        RecordedEntry entry = new RecordedEntry(id, name, path, duration, datetime, sourceNumber, isInCall
                                , isFavorite, hasUpload, driveId, label, photoId, null);
                        // The header is a clone of the first entry of its day, so it carries that
                        // entry's date for getDateString and getDayString.
                        if (mParsed.size() == 0) {
                            RecordedEntry subitem = entry.clone();
                            subitem.setDisplayType(TYPE_HEADER);
                            mParsed.add(subitem);
                            publishProgress(parserPosition++);
                        } else {
                            // A header row is inserted whenever the calendar day changes
                            Date prior = new Date(mParsed.get(mParsed.size()-1).getDate());
                            Date current = new Date(entry.getDate());
                            boolean newDay = current.getYear() != (prior.getYear()) || current.getMonth() != (prior.getMonth()) || current.getDate() != (prior.getDate());
                            if (newDay) {
                                RecordedEntry subitem = entry.clone();
                                subitem.setDisplayType(TYPE_HEADER);
                                mParsed.add(subitem);
                                    publishProgress(parserPosition++);
                            }
                        }
                        entry.setDisplayType(TYPE_ITEM);
                        mParsed.add(entry);
                        // parserPosition counts every added entry, headers included;
                        // onProgressUpdate does nothing beyond the base call.
                        publishProgress(parserPosition++);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("TEST", "Err->"+e.getLocalizedMessage());
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(RecordedEntry item) {
            // The shown list is a copy and the full list is mParsed itself, so filtering never
            // alters the full list. A reparse also drops any filter result and shows everything
            // again.
            mShownDataSet = new ArrayList<RecordedEntry>(mParsed);
            mDataSet = mParsed;
            notifyDataSetChanged();
        }
    }

    private class RecordedFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            if (mDataSet != null) {
                List<RecordedEntry> tmpList = new ArrayList<RecordedEntry>();
                // An empty constraint restores every entry, headers included. Otherwise headers
                // are dropped and an entry is kept when its name, display name, date string or
                // number contains the text, case-sensitively. For example, "555" keeps a row
                // numbered "0105551234".
                if (TextUtils.isEmpty(constraint)) {
                    tmpList.addAll(mDataSet);
                } else {
                    for (RecordedEntry data : mDataSet) {
                        if (data.getDisplayType() != TYPE_HEADER) {
                            boolean contain = false;
                            String name = data.getName();
                            String displayName = data.getDisplayName();
                            String dateTime = data.getDateString();
                            String number = data.getNumber();
                            if (name != null && name.contains(constraint))
                                contain = true;
                            if (displayName != null && displayName.contains(constraint))
                                contain = true;
                            if (dateTime != null && dateTime.contains(constraint))
                                contain = true;
                            if (number != null && number.contains(constraint))
                                contain = true;
                            if (contain)
                                tmpList.add(data);
                        }
                    }
                }
                filterResults.count = tmpList.size();
                filterResults.values = tmpList;
            } else {
                filterResults.count = 0;
                filterResults.values = null;
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                FilterResults results) {
            // Runs on the UI thread; values is null only when there was no full list, and then the
            // shown list is kept.
            if (results.values != null) {
                mShownDataSet = (ArrayList<RecordedEntry>) results.values;
                notifyDataSetChanged();
            }
        }
    }

    private class ItemViewHolder extends ExViewHolder implements View.OnClickListener {

		private TextView mTitle;
        private TextView mSubTitle;
        private TextView mNumber;
        private TextView mDuration;
        private ImageView mIcon;
        private ImageView mFavorite;

        public ItemViewHolder(View itemView) {
			super(itemView, true);
			mTitle = (TextView) itemView.findViewById(R.id.title);
            mNumber = (TextView) itemView.findViewById(R.id.number);
            mSubTitle = (TextView) itemView.findViewById(R.id.subtitle);
            mDuration = (TextView) itemView.findViewById(R.id.duration);
			mIcon = (ImageView) itemView.findViewById(R.id.tag_icon);
            mFavorite = (ImageView) itemView.findViewById(R.id.favorite);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
		    // getPosition gives the adapter position, which indexes mShownDataSet, the currently
		    // displayed list.
		    int position = getPosition();
		    if (mOnItemClickListener != null) {
		        RecordedEntry item = mShownDataSet.get(position);
		        // The bitmap now shown in the icon is attached to the entry, so the listener
		        // receives the photo without decoding it again; both photo paths set a
		        // BitmapDrawable.
		        item.setBitmap(((BitmapDrawable)mIcon.getDrawable()).getBitmap());
	            mOnItemClickListener.onItemClick(v, item, position);
		    }
		}

		
	}

	/**
	 * Header rows take clicks but report nothing to the item listener.
	 */
	public class HeaderViewHolder extends ExViewHolder implements View.OnClickListener {

		public TextView mDay;
		public TextView mDate;

		public HeaderViewHolder(View itemView) {
			super(itemView, false);
			mDay = (TextView) itemView.findViewById(R.id.day);
			mDate = (TextView) itemView.findViewById(R.id.date);
			itemView.setOnClickListener(this);
			itemView.setDrawingCacheEnabled(true);
		}

		@Override
		public void onClick(View v) {
			getPosition();
		}

	}
	
    /**
     * Receives the shown entry with its photo bitmap set, and its position in the shown list.
     */
    public interface OnRecordedListItemClickListener {

    	void onItemClick(View view, RecordedEntry data, int position);
    }

	private OnRecordedListItemClickListener mOnItemClickListener;

	/**
	 * A null listener turns off click reporting.
	 */
	public void setOnItemClickedListener(OnRecordedListItemClickListener listener) {
		this.mOnItemClickListener = listener;
	}

}
