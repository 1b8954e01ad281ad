/*
 * Shows contact entries in a RecyclerView, each with a name, number, photo and filter switch. The
 * shown rows can be narrowed through a ContactsFilter. The adapter keeps the full list apart from
 * the list currently shown, and updateFilterDataSet replaces the shown list. Binding loads a
 * photo, using an ImageCache when one was given, and then hands the switch to the assistant. The
 * assistant also receives every switch change. mContext is set only in onCreateViewHolder, so
 * binding relies on at least one holder having been created first.
 */
package com.calrania.call.callrecorder.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrania.call.callrecorder.R;
import com.calrania.call.callrecorder.cache.ImageCache;
import com.calrania.call.callrecorder.data.ContactsEntry;
import com.calrania.call.callrecorder.phonecallrecorder.LauncherActivity;
import com.calrania.call.callrecorder.ui.widget.ContactsFilter;
import com.calrania.call.callrecorder.ui.widget.ExViewHolder;
import com.calrania.call.callrecorder.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ContactsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
		implements Filterable, ContactsFilter.ContactsFilterClient {
	private static final String TAG = "ContactsListAdapter";
	/**
	 * Holds the rows currently shown. It starts as the same list object as mBaseDataSet and is
	 * replaced by each filter result.
	 */
	private List<ContactsEntry> mDataSet;
	/**
	 * Holds the unfiltered list from the constructor. getBaseDataSet returns it.
	 */
	private List<ContactsEntry> mBaseDataSet;
	private LayoutInflater mInflater = null;
	private ContactsListAdapterAssistant mAssistant;
	private Context mContext;
	/**
	 * The default portrait used when there is no ImageCache. It is decoded again only if it is
	 * missing or has been recycled.
	 */
	private Bitmap photoDef;
	private ImageCache mImageCache;

	private class ItemViewHolder extends ExViewHolder 
						implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
 		private TextView mContactsName;
 		private TextView mPhoneNumber;
 		private ImageView mPhoto;
 		private SwitchCompat mSwitch;

		public ItemViewHolder(View v) {
			super(v, true);
			mContactsName = (TextView)v.findViewById(R.id.contacts_name);
			mPhoneNumber = (TextView)v.findViewById(R.id.phone_number);	
			mPhoto = (ImageView)v.findViewById(R.id.photo);	
			mSwitch = (SwitchCompat)v.findViewById(R.id.switch_filter);
			v.setOnClickListener(this);
			// The switch has its own click listener. A tap on it goes to the else branch of
			// onClick, while a tap anywhere else on the row goes to the first branch.
			mSwitch.setOnClickListener(this);
			mSwitch.setOnCheckedChangeListener(this);
		}

		/**
		 * This also fires on programmatic setChecked. So onExtraBindSwitch reaches onSwitchToggle
		 * whenever the stored value differs from the recycled switch. The position indexes the
		 * filtered list.
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(mAssistant != null)
				mAssistant.onSwitchToggle(buttonView.getContext(), 
											mDataSet.get(getPosition()), 
											mSwitch.isChecked());
		}

		@Override
		public void onClick(View v) {
			// A row tap toggles the switch, which then fires onCheckedChanged. A tap on the switch
			// has already toggled it and only adds the interstitial, and the cast needs mContext
			// to be a LauncherActivity.
			if(v == itemView) {
				mSwitch.toggle();
			} else {
				((LauncherActivity)mContext).showInterstitial();
			}
		}
	}

	public interface ContactsListAdapterAssistant {
		public void onExtraBindSwitch(SwitchCompat switchBtn, ContactsEntry contacts);
		public void onSwitchToggle(Context context, ContactsEntry contacts, boolean isChecked);
	}

	public ContactsListAdapter(List<ContactsEntry> dataSet, ContactsListAdapterAssistant assistant) {
 		// With no ImageCache, each bind decodes the contact photo again, and only the default
 		// portrait is kept.
 		this(dataSet, assistant, null);
	}

	public ContactsListAdapter(List<ContactsEntry> dataSet, ContactsListAdapterAssistant assistant, ImageCache imageCache) {
 		mBaseDataSet = dataSet;
 		mDataSet = mBaseDataSet;
 		mAssistant = assistant;
 		mImageCache = imageCache;
	}

 	@Override
	public int getItemCount() {
		// A null list counts as empty, so the RecyclerView shows no rows.
		return mDataSet != null ? mDataSet.size(): 0;
	}

 	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if(holder instanceof ItemViewHolder) {
			ContactsEntry entry = mDataSet.get(holder.getPosition());
			((ItemViewHolder)holder).mContactsName.setText(entry.getDisplayName());
			((ItemViewHolder)holder).mPhoneNumber.setText(entry.getPhoneNumber());
			if(mImageCache != null) {
				// Photos are cached under the entry's content id. On a miss, the contact photo
				// stream is decoded, closed and added to the cache.
				BitmapDrawable value = mImageCache.getBitmapFromMemCache(entry.getContentId());
				if(value == null) {
					InputStream photoIS =  
							Utils.openContactsPhoto(mContext, entry.getContentId());
					if(photoIS != null) {
						value = new BitmapDrawable(mContext.getResources(), BitmapFactory.decodeStream(photoIS));
						try{
							photoIS.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						mImageCache.addBitmapToCache(entry.getContentId(), value);
					} else {
						// Entries without a photo share one default drawable, cached under the
						// fixed key 2130837584L so it is decoded once. A content id equal to that
						// key would share the same cache slot.
						value = mImageCache.getBitmapFromMemCache(2130837584L);
						if(value == null) {
							value = new BitmapDrawable(mContext.getResources(), 
										BitmapFactory.decodeResource(mContext.getResources(), 
																	 R.drawable.bg_head_portrait));
							mImageCache.addBitmapToCache(2130837584L, value);
						}
					}
				}

				((ItemViewHolder)holder).mPhoto.setImageDrawable(value);
			} else {
				InputStream photoIS =  
						Utils.openContactsPhoto(mContext, entry.getContentId());
				if(photoIS != null) {
					((ItemViewHolder)holder).mPhoto.setImageBitmap(BitmapFactory.decodeStream(photoIS));
					try{
						photoIS.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					// Decodes the default portrait the first time it is needed, and again if the
					// bitmap has been recycled.
					if(photoDef == null || (photoDef != null) && photoDef.isRecycled()) {
						photoDef = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bg_head_portrait);
					}
					((ItemViewHolder)holder).mPhoto.setImageBitmap(photoDef);
				}
			}

			// Without an assistant, the switch keeps whatever checked state the recycled view had.
			if(mAssistant != null)
				mAssistant.onExtraBindSwitch(((ItemViewHolder)holder).mSwitch, entry);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The context and inflater come from the first parent and are reused for every later
		// holder.
		if(mInflater == null) {
			mContext = parent.getContext();
			mInflater = LayoutInflater.from(mContext);
		}
		return new ItemViewHolder(mInflater.inflate(R.layout.section_contacts_list_item, null));
	}

	@Override
	public Filter getFilter() {
		// Each call returns a new ContactsFilter with this adapter as its client.
		return new ContactsFilter(this);
	}

	@Override
	public List<ContactsEntry> getBaseDataSet() {
		return mBaseDataSet;
	}

	@Override
	public void updateFilterDataSet(List<ContactsEntry> filterList) {
		// Only the shown list is replaced, and mBaseDataSet keeps the full set.
		// notifyDataSetChanged then rebinds every visible row, and each rebind queries its switch
		// state again.
		mDataSet = filterList;
		notifyDataSetChanged();
	}
}
