package com.calrania.call.callrecorder.ui;

import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;

/**
 * A launcher page that the toolbar's search field narrows: the launcher hands it the field's text
 * as SearchView reports it. A submitted query narrows the page as the typed text does, unless the
 * page says otherwise.
 */
public abstract class SearchableFragment extends Fragment implements SearchView.OnQueryTextListener {
	@Override
	public boolean onQueryTextSubmit(String query) {
		return onQueryTextChange(query);
	}
}
