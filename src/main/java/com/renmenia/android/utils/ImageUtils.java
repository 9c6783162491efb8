/*
 * Decodes an image from a content Uri at a power-of-two sample size, and shrinks a bitmap by
 * re-encoding it as JPEG at falling quality.
 */
package com.renmenia.android.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

/**
 * 相册头像的压缩
 */
public class ImageUtils {

	/** 按约 480x800 缩小采样读取图片 */
	public static Bitmap compressImageFromFile(ContentResolver cr, Uri uri) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// This pass only fills outWidth and outHeight; decode opens a fresh stream each time.
		decode(cr, uri, opts);
		int scale = 1;
		// Doubles while both sides stay at least 480x800. For example, 3000x4000 gives scale 4,
		// which decodes to about 750x1000.
		while (opts.outWidth / (scale * 2) >= 480 && opts.outHeight / (scale * 2) >= 800)
			scale *= 2;
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = scale;
		return decode(cr, uri, opts);
	}

	private static Bitmap decode(ContentResolver cr, Uri uri, BitmapFactory.Options opts) throws IOException {
		InputStream in = cr.openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
	}

	/** 降低 JPEG 质量直到不超过约 100KB */
	public static Bitmap compressImage(Bitmap image) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 100;
		image.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// Quality steps down 100, 90, ... 10 and stops at 10 even if the output is still above 100
		// KB. The limit applies to the encoded bytes, not to the returned bitmap.
		while (out.size() > 100 * 1024 && quality > 10) {
			out.reset();
			quality -= 10;
			image.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		return BitmapFactory.decodeStream(new ByteArrayInputStream(out.toByteArray()));
	}
}
