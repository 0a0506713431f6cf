package nz.co.meldavia.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loading of image files into bitmaps, and image helpers.
 */
public class JSAImageUtil {

	/**
	 * @param file image file
	 * @param sampleSize 1 for full size, n to load every n-th pixel (the decoder rounds down to a power of two)
	 * @return the bitmap, or null if the file cannot be read or decoded (the error is logged)
	 */
	public static Bitmap loadImageFile(File file, int sampleSize) {
		try {
			return loadImageFileWithException(file, sampleSize);
		} catch (IOException e) {
			JSALogUtil.e("error loading image file " + file, e);
			return null;
		}
	}

	/**
	 * Loads an image file to fit within maxWidth x maxHeight, keeping its aspect ratio.
	 * @param powerOfTwo true to only reduce by the decoder's power of two sampling (quick, the result can be up to
	 *                   half the size allowed); false to also scale to the largest size that fits
	 * @return the bitmap, or null if the file cannot be read or decoded (the error is logged)
	 */
	public static Bitmap loadImageFile(File file, int maxWidth, int maxHeight, boolean powerOfTwo) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// Only the header is read here, and no bitmap is returned. A size that is not positive
		// means the file could not be read as an image.
		BitmapFactory.decodeFile(file.getPath(), bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			JSALogUtil.e("error reading image size of " + file);
			return null;
		}

		// powerOfTwo: the smallest power of two sample that fits; otherwise the largest that still covers the bounds
		int sampleSize = 1;
		if (powerOfTwo) {
			// For example, 4000x3000 into 1000x1000 doubles to a sample of 4, which gives
			// 1000x750.
			while (bounds.outWidth / sampleSize > maxWidth || bounds.outHeight / sampleSize > maxHeight)
				sampleSize *= 2;
		} else {
			// For example, 4000x3000 into 1000x1000: a sample of 2 (2000x1500) still covers the
			// bounds, while 4 would give only 750 high. The sample stays at 2 and the bitmap is
			// then scaled by 0.5 to 1000x750.
			while (bounds.outWidth / (sampleSize * 2) >= maxWidth && bounds.outHeight / (sampleSize * 2) >= maxHeight)
				sampleSize *= 2;
		}

		Bitmap bitmap = loadImageFile(file, sampleSize);
		if (bitmap == null || powerOfTwo || (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight)) {
			return bitmap;
		}

		float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
		// Math.max keeps each side at least 1 pixel, so very thin images still scale.
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		// createScaledBitmap can return the same bitmap when the size is unchanged; recycling it
		// then would destroy the result.
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}

	/**
	 * As {@link #loadImageFile(File, int)}, but failures are thrown.
	 * @throws FileNotFoundException if the file does not exist
	 * @throws IOException if the file cannot be decoded as an image
	 */
	public static Bitmap loadImageFileWithException(File file, int sampleSize) throws IOException {
		// A null file or a folder is reported as not found instead of being passed to the decoder.
		if (file == null || !file.isFile()) {
			throw new FileNotFoundException("image file not found: " + file);
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Values below 1 are raised to 1, which means full size.
		options.inSampleSize = Math.max(1, sampleSize);
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
		if (bitmap == null) {
			throw new IOException("could not decode image file: " + file);
		}
		return bitmap;
	}

	/**
	 * Writes one EXIF tag of a JPEG file.
	 * @param tag e.g. {@link ExifInterface#TAG_ORIENTATION}
	 */
	public static void setExifTag(File file, String tag, String value) throws IOException {
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(tag, value);
		// The tag is not written to the file until this call rewrites it.
		exif.saveAttributes();
	}

	/**
	 * Sets the alpha (0 - 255) of the image drawn by the view, leaving its background alone.
	 */
	public static void setImageAlpha(ImageView imageView, int alpha) {
		imageView.setImageAlpha(alpha);
	}
}
