/*
 * Older ListView adapter for the same recordings cursor, which builds a RecordedEntry per row
 * through RecordedEntryFactory at bind time instead of parsing the whole cursor in advance.
 * CursorAdapter calls newView to inflate an item and tag it with an ItemViewHolder, then bindView
 * to fill that holder from the current row. It has no day headers and no filtering.
 */
package com.calrania.call.callrecorder.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrania.call.callrecorder.R;
import com.calrania.call.callrecorder.data.RecordedEntry;
import com.calrania.call.callrecorder.data.RecordedEntryFactory;
import com.calrania.call.callrecorder.utils.Utils;

@Deprecated
public class RecordedListViewAdapter extends CursorAdapter {

	private LayoutInflater mInflater = null;

    public RecordedListViewAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public  RecordedListViewAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

	/**
	 * Moves the adapter's own cursor to the position, and returns null past the end or when the
	 * move fails.
	 */
	@Override
	public RecordedEntry getItem(int position) {
        Cursor cursor = getCursor();
        if (cursor.getCount() > position) {
            if (cursor.moveToPosition(position)) {
                return RecordedEntryFactory.create(cursor);
            }
        }
        return null;
	}

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        RecordedEntry entry = RecordedEntryFactory.create(cursor);
        // The tag is always the holder set in newView, so findViewById runs once per view rather
        // than once per bind.
        ItemViewHolder holder = (ItemViewHolder)view.getTag();
        // The tag icon's level shows call direction: 0 for in-call rows, 1 for out-call rows.
        if (entry.isInCall()) {
            holder.mIcon.setImageLevel(0);
        } else {
            holder.mIcon.setImageLevel(1);
        }
        // The title shows the entry's name; the display name moves into the subtitle below.
        holder.mTitle.setText(entry.getName());
        // The subtitle joins display name and number with a comma; no name shows as "unknown".
        String displayName = entry.getDisplayName();
        if (displayName == null)
            displayName = context.getString(R.string.unknown);
        holder.mSubTitle.setText(displayName + "," + entry.getNumber());
        holder.mDuration.setText(Utils.changeLongToTimeStr(entry.getDuration()));
        if (entry.isFavorite())
            holder.mFavorite.setVisibility(View.VISIBLE);
        else 
            holder.mFavorite.setVisibility(View.INVISIBLE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.recorded_list_item, null);
        ItemViewHolder holder = new ItemViewHolder(view);
        view.setTag(holder);
        return view;
    }

    private class ItemViewHolder {

        private TextView mTitle;
        private TextView mSubTitle;
        private TextView mDuration;
        private ImageView mIcon;
        private ImageView mFavorite;

        private ItemViewHolder(View container) {
            mTitle = (TextView) container.findViewById(R.id.title);
            mSubTitle = (TextView) container.findViewById(R.id.subtitle);
            mDuration = (TextView) container.findViewById(R.id.duration);
            mIcon = (ImageView) container.findViewById(R.id.tag_icon);
            mFavorite = (ImageView) container.findViewById(R.id.favorite);
        }
    }
}
