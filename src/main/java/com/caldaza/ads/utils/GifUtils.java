package com.caldaza.ads.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressLint("NewApi")
public class GifUtils {

	// Intrinsics Stuff
	private static boolean configured = false;
	private static RenderScript rs;
	private static ScriptIntrinsicBlur script;
	private static Allocation input;
	private static Allocation output;
	/**
	 * tmp and pixels are allocated for the size asked for, again whenever that size changes, and
	 * shared by both conversion methods and both blur methods.
	 */
	private static Bitmap tmp = null;
	private static int pixels[] = null;
	private static final float BLUR_RADIUS = 25f;

	/**
	 * Copies src into the shared ARGB_8888 bitmap. The same bitmap object is returned on every
	 * call, so a caller must finish with it before the next call.
	 */
	private static Bitmap RGB565toARGB888(Activity activity, Bitmap src) {
		final int nbPixels = src.getWidth() * src.getHeight();
		if (tmp == null || tmp.getWidth() != src.getWidth() || tmp.getHeight() != src.getHeight()) {
			tmp = Bitmap.createBitmap(src.getWidth(), src.getHeight(),
					Bitmap.Config.ARGB_8888);
			// The blur's allocations have the old size: set them up again for this one.
			configured = false;
			Log.i("TAG Blur", "width:" + src.getWidth() + ", heght:"
					+ src.getHeight());
			pixels = new int[nbPixels];
		}

		src.getPixels(pixels, 0, src.getWidth(), 0, 0, src.getWidth(),
				src.getHeight());
		tmp.setPixels(pixels, 0, tmp.getWidth(), 0, 0, tmp.getWidth(),
				tmp.getHeight());
		return tmp;
	}

	public static Bitmap RGB565toARGB888(Activity activity, Bitmap src, int w,
			int h) {
		final int nbPixels = w * h;
		if (tmp == null || tmp.getWidth() != w || tmp.getHeight() != h) {
			tmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			configured = false;
			Log.i("TAG Blur", "width:" + src.getWidth() + ", heght:"
					+ src.getHeight());
			pixels = new int[nbPixels];
		}

		// Rows of w pixels, as pixels and tmp hold them: src, cut to w x h where it is larger.
		src.getPixels(pixels, 0, w, 0, 0, Math.min(w, src.getWidth()), Math.min(h, src.getHeight()));
		tmp.setPixels(pixels, 0, tmp.getWidth(), 0, 0, tmp.getWidth(),
				tmp.getHeight());
		return tmp;
	}

	public static Bitmap blur(Activity activity, Bitmap src) {
		if (src == null)
			return null;
		Bitmap mBitmap = RGB565toARGB888(activity, src);
		if (!configured) {
			rs = RenderScript.create(activity);
			// input takes its type and size from the converted bitmap. Later calls of that size
			// only copy into it.
			input = Allocation.createFromBitmap(rs, mBitmap);
			output = Allocation.createTyped(rs, input.getType());
			// U8_4 matches the four 8-bit channels of ARGB_8888, which is why the source is
			// converted first.
			script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

			script.setRadius(BLUR_RADIUS);
			configured = true;
		} else {
			input.copyFrom(mBitmap);
		}

		script.setInput(input);
		script.forEach(output);

		// The blurred pixels overwrite the shared tmp bitmap in place.
		output.copyTo(mBitmap);
		return mBitmap;
	}
	public static Bitmap blur(Activity activity, Bitmap src, int width, int height) {
		if (src == null)
			return null;
		Bitmap mBitmap = RGB565toARGB888(activity, src, width, height);
		if (!configured) {
			rs = RenderScript.create(activity);
			input = Allocation.createFromBitmap(rs, mBitmap);
			output = Allocation.createTyped(rs, input.getType());
			script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

			script.setRadius(BLUR_RADIUS);
			configured = true;
		} else {
			input.copyFrom(mBitmap);
		}

		script.setInput(input);
		script.forEach(output);

		output.copyTo(mBitmap);
		return mBitmap;
	}

	/**
	 * Returns true when the first three bytes read as "GIF". A null array gives false. If the
	 * array is shorter than six bytes, the underflow is swallowed and zero chars are appended, so
	 * an empty array also gives false.
	 */
	public static boolean isGif(byte[] src) {
		boolean result = false;
		if (src == null) {
			return result;
		}
		ByteBuffer buff = ByteBuffer.wrap(src);
		buff.rewind();
		// Byte order has no effect on these single-byte reads.
		buff.order(ByteOrder.LITTLE_ENDIAN);

		String gifHeader = "";
		int count = 0;
		while (count < 6) {
			int tmp = 0;
			try {
				tmp = buff.get() & 0xFF;
			} catch (Exception e) {
			}
			gifHeader += ((char) tmp);
			count++;
		}
		if (gifHeader.startsWith("GIF")) {
			result = true;
		}

		return result;
	}
}
