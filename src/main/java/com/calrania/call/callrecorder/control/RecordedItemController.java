package com.calrania.call.callrecorder.control;

import com.calrania.call.callrecorder.data.RecordedEntry;

/**
 * What RecordedPlaybackDialog asks of its host activity: playback of the shown recording, and the
 * changes a user makes to it.
 */
public interface RecordedItemController {
	void play();

	void pause();

	void stop();

	void seekTo(int msec);

	void favorite(long id, boolean isFavorite);

	void changeItemName(long id, String name);

	void deleteItem(RecordedEntry entry);

	void closePlaybackDialog();
}
