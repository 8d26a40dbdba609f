/*
 * Backs the media store authority with an in-memory SQLite database. install registers the
 * provider, and add inserts a row for a file as the scanner would. A URI's first two path segments
 * name the table, such as external_images; a URI with more than three segments picks one row by
 * its id. query and delete route their selection through byId, while getType and openFile look up
 * a row's _data path through query.
 */
package elvilin.sweethome;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

/**
 * Stand-in for Android's media store, which Robolectric lacks: rows for real files in
 * content://media/{external|internal}/{images|video|audio}/media, and each image as its own
 * thumbnail.
 */
public class MediaStoreStandIn extends ContentProvider {
	/**
	 * SQLiteDatabase.create(null) gives an in-memory database, so the rows exist only as long as
	 * this provider.
	 */
	private SQLiteDatabase mDb;

	public static void install() {
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	/** Adds a file as the media scanner would: its bucket, size and date in seconds. */
	public static Uri add(File file, String strBucket) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, strBucket);
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
		// Only .mp4 and .3gp names count as video; every other file, audio included, goes to the
		// images table.
		boolean bVideo = file.getName().endsWith(".mp4") || file.getName().endsWith(".3gp");
		Uri uri = bVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		return Host.app().getContentResolver().insert(uri, values);
	}

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		// Six tables: two volumes times three media types.
		for (String strVolume : new String[] { "external", "internal" })
			for (String strType : new String[] { "images", "video", "audio" })
				mDb.execSQL("CREATE TABLE " + strVolume + "_" + strType + " (_id INTEGER PRIMARY KEY, _data TEXT, "
					+ "bucket_display_name TEXT, album TEXT, _size INTEGER, date_modified INTEGER, title TEXT, "
					+ "_display_name TEXT, mime_type TEXT, bucket_id INTEGER, album_id INTEGER, is_ringtone INTEGER, "
					+ "is_notification INTEGER, is_alarm INTEGER, is_music INTEGER)");
		return true;
	}

	private static String table(Uri uri) {
		return uri.getPathSegments().get(0) + "_" + uri.getPathSegments().get(1);
	}

	private static String[] byId(Uri uri, String strSelection) {
		return uri.getPathSegments().size() > 3 ? new String[] { "_id=?", uri.getLastPathSegment() } : new String[] { strSelection };
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] where = byId(uri, selection);
		return mDb.query(table(uri), projection, where[0], where.length > 1 ? new String[] { where[1] } : selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Returns the table URI with the new row id appended.
		return ContentUris.withAppendedId(uri, mDb.insert(table(uri), null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] where = byId(uri, selection);
		return mDb.delete(table(uri), where[0], where.length > 1 ? new String[] { where[1] } : selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Unlike query and delete, this does not go through byId, so only the selection picks the
		// rows.
		return mDb.update(table(uri), values, selection, selectionArgs);
	}

	/** A row's MIME type, from its file's name, as the media scanner gives it. */
	@Override
	public String getType(Uri uri) {
		// Three or fewer segments address a whole table.
		if (uri.getPathSegments().size() <= 3)
			return null; // a table, not a row
		try (Cursor cur = query(uri, new String[] { "_data" }, null, null, null)) {
			// The type is guessed from the file name's extension; it is null when the row is
			// missing or the extension is unknown.
			return cur.moveToFirst() ? URLConnection.guessContentTypeFromName(cur.getString(0)) : null;
		}
	}

	/** A row's thumbnail is its own file. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The file is opened read-only whatever mode is asked for; a URI with no matching row
		// throws FileNotFoundException.
		try (Cursor cur = query(uri, new String[] { "_data" }, null, null, null)) {
			if (!cur.moveToFirst())
				throw new FileNotFoundException(uri.toString());
			return ParcelFileDescriptor.open(new File(cur.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}
}
