/*
 * Replaces the system's image store in tests with a content provider that answers queries from a
 * static list of file paths, one row per path, all in the "Camera" bucket. install empties that
 * list and registers the provider under the media authority, so a test calls it before adding
 * paths. pickNewest then works the app's photo picker: it idles the main looper until the grid's
 * last cell shows its marker, then clicks that cell and the finish button.
 */
package com.fenvolix.school;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.prirarix.whistle.module.album.view.SelectPhotoActivity;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's photo album, as the system's media provider gives it: the pictures a test put there,
 * all in one folder.
 */
public final class Album extends ContentProvider {
    /**
     * Static, so every test in the process shares it. install clears it, which drops any path
     * added before the call.
     */
    static final List<String> photos = new ArrayList<>();

    /** An empty album in place of the media provider. */
    static void install() {
        photos.clear();
        // Registered under MediaStore.AUTHORITY, this provider answers the app's media queries in
        // place of the framework's.
        Robolectric.setupContentProvider(Album.class, MediaStore.AUTHORITY);
    }

    /**
     * Selects the newest photo in the picker and finishes, once the album has loaded: until then the
     * grid holds only its take-photo cell.
     */
    static void pickNewest(SelectPhotoActivity picker) throws Exception {
        final GridView grid = (GridView) picker.findViewById(R.id.select_photo_gridview);
        // Program.waitUntil idles the main looper between checks, which lets the picker's loading
        // post its results. The count check keeps newest from asking for position -1 while the
        // adapter is still empty.
        Program.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0
                && newest(grid).findViewById(R.id.image_grid_item_isselected).getVisibility() == View.VISIBLE);
        newest(grid).findViewById(R.id.image_grid_item_bg).performClick();
        picker.findViewById(R.id.finish_select).performClick();
    }

    private static View newest(GridView grid) {
        // Count minus one is the last position: with one photo that is position 0. A null
        // convertView makes the adapter build a new cell.
        return grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // The URI check sits in the loop condition. A query on any other URI, such as one for
        // videos, gets an empty cursor that still has the requested columns.
        for (int p = 0; uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())
                && p < photos.size(); p++) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                String column = projection[i];
                // _ID is the list position and DATE_MODIFIED is 1000 plus it, so later photos are
                // newer: the second photo (p = 1) gets "1", "1001". SIZE is the file's length,
                // which is 0 for a missing file. Any other column gets "1".
                row[i] = column.equals(MediaStore.Images.Media.DATA) ? photos.get(p)
                        : column.equals(MediaStore.Images.Media.BUCKET_DISPLAY_NAME) ? "Camera"
                        : column.equals(MediaStore.Images.Media._ID) ? String.valueOf(p)
                        : column.equals(MediaStore.Images.ImageColumns.DATE_MODIFIED) ? String.valueOf(1000 + p)
                        : column.equals(MediaStore.Images.Media.SIZE) ? String.valueOf(new File(photos.get(p)).length())
                        : "1";
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
