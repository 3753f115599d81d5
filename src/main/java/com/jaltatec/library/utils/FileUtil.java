/*
 * Reads whole files into byte arrays from a file or content Uri, an app asset or a File, and saves
 * or resizes bitmaps. The Uri reader appends fixed-size chunks until the stream ends. The asset
 * and File readers size one buffer from available() and fill it with a single read call. Every
 * method catches its own exceptions and prints them, so callers see no exceptions. For the Uri
 * reader, a failure means a null result.
 */
package com.jaltatec.library.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;

import com.jaltatec.library.utils.zhy.L;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

	//get the bytes data.
	public static byte[] getBytesFromUri(Uri uri, Context ctx) {
		byte[] buffer = null;
		try {
			InputStream is;
			// Only the "file" and "content" schemes are read. Any other scheme throws, and the
			// catch below turns that into a null result.
			if (uri.getScheme().equals("file")) {
				is = new FileInputStream(uri.getPath());
				if (L.isDebug) {
					L.i("file: uri path=" + uri.getPath());
				}
			} else if (uri.getScheme().equals("content")) {
				is = ctx.getContentResolver().openInputStream(uri);
				if (L.isDebug) {
					L.i("content: uri path=" + uri.getPath());
				}
			} else {
				throw new RuntimeException("getBytesData: scheme not file/content");
			}
			
			// available() is only an estimate, so the stream is read until its end.
			int size = is.available();
			if (L.isDebug) {
				L.i(" filename=" + uri.getPath() + ", size=" + size);
			}
			// The size only sets the starting capacity, and the stream grows as chunks arrive. For
			// example, a 20000-byte stream takes reads of 8192, 8192 and 3616 bytes before read
			// returns -1.
			ByteArrayOutputStream bos = new ByteArrayOutputStream(size);
			byte[] chunk = new byte[8192];
			int n;
			while ((n = is.read(chunk)) != -1) {
				bos.write(chunk, 0, n);
			}
			is.close();
			buffer = bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buffer;
	}
	
	void test() {
		
	}
	
	public static byte[] getBytesFromAssets(String fileName, Context ctx) {
		byte[] buffer = null;
		try {
			InputStream is = ctx.getAssets().open(fileName);
			int size = is.available();
			if (L.isDebug) {
				L.i("getBytesData: filename=" + fileName + ", size=" + size);	
			}
			// The array length comes from available(), and one read call fills it. If opening the
			// asset fails, buffer is still null when it is returned.
			buffer = new byte[size];
			is.read(buffer);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer;
	}
	
	public static byte[] getBytesFromPath(File path) {
		byte[] buffer = null;
		try {
			InputStream is = new FileInputStream(path);
			int size = is.available();
			if (L.isDebug) {
				L.i("getBytesData: filename=" + path + ", size=" + size);	
			}
			buffer = new byte[size];
			is.read(buffer);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer;
	}
	
	public static void saveBitmap(Bitmap b, String filePath) {
		// PNG is lossless, so Bitmap.compress ignores the quality value of 90 for this format.
		saveBitmap(b, Bitmap.CompressFormat.PNG, 90, filePath);
	}
	
	public static void saveBitmap(Bitmap b, Bitmap.CompressFormat format, int quality,
			String filePath) {
		try {
			FileOutputStream fos = new FileOutputStream(filePath);
			if (fos != null) {
				// The stream is flushed and then closed after compressing. Errors are only
				// printed, so the caller cannot tell whether the file was written.
				b.compress(format, quality, fos);
				fos.flush();
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static Bitmap scaleBitmap(Bitmap b, int toWidth, int toHeight) {
		 // extractThumbnail scales and center-crops to exactly toWidth by toHeight.
		 // OPTIONS_RECYCLE_INPUT lets it recycle b, so callers should use the returned bitmap
		 // afterwards.
		 return ThumbnailUtils.extractThumbnail(b, toWidth, toHeight,
	                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}
}
