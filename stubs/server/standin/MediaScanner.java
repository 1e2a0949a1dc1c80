/*
 * Stand-in for the device's media store, the provider on the authority "media": a row per file
 * (its _data path), added by insert or by the scan call (MediaStore.scanFile, which Android runs
 * on a capture intent's file:// EXTRA_OUTPUT) and answered as a content uri; query gives a row's
 * _data. The launcher (the device) and the tests register it.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class MediaScanner extends ContentProvider {
	private final List<String> files = new ArrayList<>();

	public Bundle call(String method, String arg, Bundle extras) {
		Bundle b = new Bundle();
		b.putParcelable(Intent.EXTRA_STREAM, add(MediaStore.Files.getContentUri("external"), arg));
		return b;
	}

	public Uri insert(Uri table, ContentValues values) {
		return add(table, values.getAsString(MediaStore.MediaColumns.DATA));
	}

	private synchronized Uri add(Uri table, String path) {
		files.add(path);
		return ContentUris.withAppendedId(table, files.size());
	}

	/**
	 * Unlike the media store, query ignores projection, selection and order, and always answers
	 * one _data row.
	 */
	public synchronized Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
		MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
		c.addRow(new Object[] { files.get((int) ContentUris.parseId(uri) - 1) });
		return c;
	}

	public boolean onCreate() { return true; }
	public String getType(Uri u) { return null; }
	public int delete(Uri u, String s, String[] a) { return 0; }
	public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
