/*
 * Scales a bitmap to an exact width and height with filtering, and writes a bitmap as a PNG file
 * under a given directory.
 */
package com.renmenia.android.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

/**
 * 拍照头像的缩放与保存
 */
public class ImageTools {

	public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** 保存为 dirPath + name + ".png" */
	public static void savePhotoToSDCard(Bitmap photo, String dirPath, String name) {
		// Returns silently when external storage is not mounted, leaving no file.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return;
		new File(dirPath).mkdirs();
		File file = new File(dirPath, name + ".png");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (IOException e) {
			Log.e("【savePhotoToSDCard】", "" + e);
			// A failed write removes the partial file.
			file.delete();
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
		}
	}
}
