package com.calrania.call.callrecorder.ui.widget;

import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * A list row. Rows that open something (selectable) show the theme's touch feedback; headers do
 * not.
 */
public class ExViewHolder extends RecyclerView.ViewHolder {
	public ExViewHolder(View itemView, boolean selectable) {
		super(itemView);
		if (selectable) {
			TypedValue value = new TypedValue();
			itemView.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
			itemView.setBackgroundResource(value.resourceId);
		}
	}
}
