package com.valvorio.optimizer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes and deletes files through the MediaStore content provider. On API 19-20 the secondary
 * SD card can not be written with File, but the media provider still can: it is the fallback
 * used when File.delete fails there.
 */
public class MediaFileHelper {

	private final ContentResolver contentResolver;
	private final Uri filesUri;
	private final Uri imagesUri;

	public MediaFileHelper(ContentResolver contentResolver) {
		this.contentResolver = contentResolver;
		filesUri = MediaStore.Files.getContentUri("external");
		imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	}

	/**
	 * Deletes the file, or the folder once it is empty, through the media provider. Returns true
	 * when it is gone.
	 */
	public boolean deleteFile(File file) {
		try {
			if (!file.exists()) {
				return true;
			}
			if (file.isDirectory()) {
				String[] children = file.list();
				if (children != null && children.length > 0) {
					return false;
				}
			}
			String where = MediaStore.MediaColumns.DATA + "=?";
			String[] whereArgs = new String[] { file.getAbsolutePath() };
			// A media entry for the path is deleted together with the file.
			contentResolver.delete(filesUri, where, whereArgs);
			if (file.exists()) {
				// Not a known media file: register the path as an image, then delete that entry
				// so that the provider removes the file.
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				contentResolver.insert(imagesUri, values);
				contentResolver.delete(filesUri, where, whereArgs);
			}
		} catch (Exception e) {
		}
		return !file.exists();
	}

	/**
	 * Opens a stream that writes the file through the media provider, or null when the provider
	 * gives no entry for the path.
	 */
	public OutputStream openOutputStream(File file) throws IOException {
		String where = MediaStore.MediaColumns.DATA + "=?";
		String[] whereArgs = new String[] { file.getAbsolutePath() };
		contentResolver.delete(filesUri, where, whereArgs);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		Uri uri = contentResolver.insert(filesUri, values);
		if (uri == null) {
			return null;
		}
		return contentResolver.openOutputStream(uri);
	}
}
