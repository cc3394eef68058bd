/*
 * Shows an album picker: onCreate wires a ListView to a MultiLayoutAdapter that reads the shared
 * items list, asks the app state manager to load albums in the background, and registers a
 * listener for later album changes. Both the load callback and the listener turn each AlbumInfo
 * into a row map of cover path, album name and a count label chosen by the current media mode,
 * then notify the adapter. Rows are appended in albumList order. onDestroy unregisters the
 * listener and the activity from the manager.
 */
package com.prirarix.whistle.module.album.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.IphoneTitleBarActivity;
import com.prirarix.whistle.common.entity.AlbumInfo;
import com.prirarix.whistle.common.manager.MediaPickerManager;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the albums known to the media picker; tapping one returns that album's index as
 * "position" to SelectPhotoActivity, and backing out reports RESULT_CANCELED.
 */
public class AlbumListActivity extends IphoneTitleBarActivity {
	private ListView listView;

	private MultiLayoutAdapter adapter;
	/**
	 * Albums behind the rows; a tapped row's index is looked up in the same order.
	 */
	private List<AlbumInfo> albumList = new ArrayList<AlbumInfo>();

	/**
	 * The single row layout; its id is the key under which fromKeys and toViewIds are registered
	 * for the adapter in onCreate.
	 */
	private int[] itemLayouts = { R.layout.album_list_item };
	/**
	 * Map keys for each row, paired by index with toViewIds: cover path, album name, count label.
	 */
	private String[] fromKeys = { "IMAGE_CONTENT_PATH", "name", "count" };
	private int[] toViewIds = { R.id.album_list_item_image,
			R.id.album_list_item_name, R.id.album_list_item_count };
	/**
	 * Row data shared with the adapter and filled in place, so notifyDataSetChanged is enough to
	 * refresh the list.
	 */
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	private MediaPickerManager.AlbumsChangedListener albumListener = new MediaPickerManager.AlbumsChangedListener() {

		@Override
		public void onAlbumsChanged(final List<AlbumInfo> albums) {
			// Both lists are cleared before rebuilding, so albums missing from the new list
			// disappear.
			items.clear();
			albumList.clear();
			albumList.addAll(albums);
			for (AlbumInfo albumInfo : albumList) {
				Map<String, Object> map = new HashMap<String, Object>();
				// The cover is the first image's path, otherwise the first video's; an album with
				// neither gets no cover key at all.
				if (!ListUtils.isEmpty(albumInfo.imageList)) {
					map.put(fromKeys[0], albumInfo.imageList.get(0).imagePath);
				} else if (!ListUtils.isEmpty(albumInfo.videoList)) {
					map.put(fromKeys[0], albumInfo.videoList.get(0).imagePath);
				}
				map.put(fromKeys[1], albumInfo.albumName);
				// mode_both formats both counts, mode_only_video only videoCount, and any other
				// mode only count, e.g. count 12 in image mode formats page_image with 12.
				String mediaMode = application.appStateManagerRef.mediaMode;
				if ("mode_both".equals(mediaMode)) {
					map.put(fromKeys[2], getString(R.string.page,
							albumInfo.count, albumInfo.videoCount));
				} else if ("mode_only_video".equals(mediaMode)) {
					map.put(fromKeys[2], getString(R.string.page_video,
							albumInfo.videoCount));
				} else {
					map.put(fromKeys[2], getString(R.string.page_image,
							albumInfo.count));
				}
				items.add(map);
			}
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_list);
		setIphoneTitle(R.string.add_activity_albumSelect);
		listView = (ListView) findViewById(R.id.album_list_listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// The index returned is the list position, which matches albumList because rows are
				// built in albumList order; SelectPhotoActivity shows that album's grid.
				intent.putExtra("position", position);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		// The adapter is configured per layout id, so with one layout each map has one entry.
		HashMap<Integer, String[]> fromKeyMap = new HashMap<Integer, String[]>();
		fromKeyMap.put(itemLayouts[0], fromKeys);

		HashMap<Integer, int[]> toViewIdMap = new HashMap<Integer, int[]>();
		toViewIdMap.put(itemLayouts[0], toViewIds);

		// The last two arguments are 60 times the value from WhistleUtils.getDensity, truncated by
		// the cast, e.g. 120 at a density of 2.0.
		adapter = new MultiLayoutAdapter(AlbumListActivity.this, items,
				itemLayouts, fromKeyMap, toViewIdMap,
				(int) (60 * WhistleUtils.getDensity(this)),
				(int) (60 * WhistleUtils.getDensity(this)));
		listView.setAdapter(adapter);

		// Fills albumList and items once the background load finishes, building each row as
		// albumListener does, then refreshes the adapter.
		application.appStateManagerRef.loadAlbumsAsync(false, new MediaPickerManager.AlbumsLoadedCallback() {
			@Override
			public void onAlbumsLoaded(final List<AlbumInfo> list) {
				albumList.addAll(list);
				for (AlbumInfo albumInfo : albumList) {
					Map<String, Object> map = new HashMap<String, Object>();
					if (!ListUtils.isEmpty(albumInfo.imageList)) {
						map.put(fromKeys[0],
								albumInfo.imageList.get(0).imagePath);
					} else if (!ListUtils.isEmpty(albumInfo.videoList)) {
						map.put(fromKeys[0],
								albumInfo.videoList.get(0).imagePath);
					}
					map.put(fromKeys[1], albumInfo.albumName);
					String mediaMode = application.appStateManagerRef.mediaMode;
					if ("mode_both".equals(mediaMode)) {
						map.put(fromKeys[2], getString(R.string.page,
								albumInfo.count, albumInfo.videoCount));
					} else if ("mode_only_video".equals(mediaMode)) {
						map.put(fromKeys[2], getString(R.string.page_video,
								albumInfo.videoCount));
					} else {
						map.put(fromKeys[2], getString(R.string.page_image,
								albumInfo.count));
					}
					items.add(map);
				}
				adapter.notifyDataSetChanged();
			}
		});

		// The observer is registered after the initial load is requested; onDestroy removes it
		// with the activity.
		application.appStateManagerRef.addObserver(albumListener);
		application.appStateManagerRef.addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the activity and then the listener, the reverse of the order onCreate added
		// them.
		application.appStateManagerRef.removeActivity(this);
		application.appStateManagerRef.observers.remove(albumListener);
	}

	@Override
	protected View createLeftView() {
		View leftView = generateDefaultLeftView();
		leftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The title-bar back button and the system back key both report RESULT_CANCELED
				// with no position extra.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		return leftView;
	}

	@Override
	public void onBackPressed() {
		// Set before super.onBackPressed, which finishes the activity, so the caller receives the
		// cancel result.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}
