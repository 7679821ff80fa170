/*
 * Decodes and plays an animated GIF in plain Java. setBytes parses the logical screen descriptor
 * and the global colour table, remembers where the first frame's blocks begin, and allocates one
 * pixel buffer and one bitmap of the screen size. Each run calls nextFrame, which reads extension
 * blocks up to the next image descriptor, applies the previous frame's disposal, LZW-decodes the
 * image into the buffer and returns its delay. run then copies the buffer into the bitmap and
 * posts itself again. Short data never throws: u8 returns 0 past the end, and nextFrame treats
 * that like a trailer and rewinds.
 */
package com.caldaza.ads.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * An ImageView that plays the animated GIF given to setBytes: each frame is decoded in turn
 * onto one canvas and shown after the delay the GIF asks for, looping forever.
 */
public class GifImageView extends ImageView implements Runnable {

	private byte[] bytes;
	/**
	 * Read cursor into bytes, shared by every parsing helper.
	 */
	private int pos;
	/**
	 * Offset just after the header and the global table, where playback restarts after the
	 * trailer.
	 */
	private int firstFrame;
	private int width;
	private int height;
	private int[] globalColors;
	private int[] pixels;
	private Bitmap frame;
	/**
	 * Rectangle and disposal method of the last drawn frame, applied before the next frame is
	 * drawn.
	 */
	private int lastX, lastY, lastW, lastH, lastDispose;

	public GifImageView(Context context) {
		super(context);
	}

	public GifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GifImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setBytes(byte[] bytes) {
		removeCallbacks(this);
		this.bytes = bytes;
		pos = 6; // "GIF87a" / "GIF89a"
		width = u16();
		height = u16();
		int flags = u8();
		pos += 2; // background colour index, aspect ratio
		// Bit 7 of the packed field says a global table follows, and the low 3 bits n give 2<<n
		// entries; n=7 gives 256 colours.
		globalColors = (flags & 0x80) != 0 ? colorTable(2 << (flags & 7)) : null;
		firstFrame = pos;
		lastDispose = 0;
		pixels = new int[width * height];
		// A zero width or height leaves frame null, and run then does nothing.
		frame = width > 0 && height > 0 ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) : null;
	}

	public void startAnimation() {
		// Cancels any pending post first, so two chains of frames never run at once.
		removeCallbacks(this);
		run();
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(this);
		super.onDetachedFromWindow();
	}

	/** Shows the next frame and schedules the one after it. */
	@Override
	public void run() {
		if (frame == null) {
			return;
		}
		int delay = nextFrame();
		// -1 means no image was found even after one rewind; playback then stops without
		// rescheduling.
		if (delay < 0) {
			return;
		}
		frame.setPixels(pixels, 0, width, 0, 0, width, height);
		setImageBitmap(frame);
		postDelayed(this, delay);
	}

	private int u8() {
		// Past the end this returns 0 instead of throwing, and callers read that 0 as an end
		// marker.
		return pos < bytes.length ? bytes[pos++] & 0xff : 0;
	}

	private int u16() {
		// Little-endian, as GIF stores every 16-bit value.
		return u8() | (u8() << 8);
	}

	private int[] colorTable(int n) {
		int[] table = new int[n];
		for (int i = 0; i < n; i++) {
			// Each entry becomes an opaque ARGB colour built from three bytes: red, green, blue.
			table[i] = 0xff000000 | (u8() << 16) | (u8() << 8) | u8();
		}
		return table;
	}

	/** Reads data sub-blocks up to the empty one. */
	private byte[] blocks() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n;
		while ((n = u8()) > 0) {
			// Copies only what remains of the data, so a sub-block length that runs past the end
			// gives a shorter result instead of an exception.
			out.write(bytes, pos, Math.max(0, Math.min(n, bytes.length - pos)));
			pos += n;
		}
		return out.toByteArray();
	}

	/** Draws the next image onto pixels (from the start after the last) and returns its delay in ms, -1 if none. */
	private int nextFrame() {
		int delay = 0, transparent = -1, dispose = 0;
		boolean rewound = false;
		while (true) {
			int block = u8();
			if (block == 0x21) {
				// Graphic control extension: a size byte, flags, the delay in hundredths of a
				// second, and the transparent index. Disposal is in bits 2 to 4, and delay bytes
				// 0x05 0x00 give 50 ms.
				if (u8() == 0xf9) {
					u8();
					int flags = u8();
					delay = u16() * 10;
					int index = u8();
					transparent = (flags & 1) != 0 ? index : -1;
					dispose = (flags >> 2) & 7;
				}
				// Other extensions, and the terminator of the control extension, are skipped as
				// sub-blocks.
				blocks();
			} else if (block == 0x2c) {
				break;
			} else {
				// trailer or end of data: loop back to the first frame
				if (rewound) {
					return -1;
				}
				rewound = true;
				pos = firstFrame;
				Arrays.fill(pixels, 0);
				lastDispose = 0;
			}
		}
		// Disposal method 2 clears the previous frame's rectangle to 0 before drawing; every other
		// method leaves those pixels as drawn.
		if (lastDispose == 2) {
			for (int y = lastY; y < lastY + lastH && y < height; y++) {
				for (int x = lastX; x < lastX + lastW && x < width; x++) {
					pixels[y * width + x] = 0;
				}
			}
		}
		int ix = u16(), iy = u16(), iw = u16(), ih = u16(), flags = u8();
		// A local table, when present, replaces the global one for this image only.
		int[] colors = (flags & 0x80) != 0 ? colorTable(2 << (flags & 7)) : globalColors;
		int minCodeSize = u8();
		byte[] indexes = lzw(blocks(), minCodeSize, iw * ih);
		// Interlaced images store their rows in four passes: every 8th row from 0, every 8th from
		// 4, every 4th from 2, then every 2nd from 1.
		int[] start = { 0, 4, 2, 1 }, step = { 8, 8, 4, 2 };
		for (int row = 0; row < ih; row++) {
			int line = row;
			if ((flags & 0x40) != 0) {
				int n = row;
				for (int p = 0; p < 4; p++) {
					int count = (ih - start[p] + step[p] - 1) / step[p];
					if (n < count) {
						line = start[p] + n * step[p];
						break;
					}
					n -= count;
				}
			}
			int y = iy + line;
			for (int col = 0; col < iw && y < height; col++) {
				int x = ix + col, index = indexes[row * iw + col] & 0xff;
				// Skips pixels outside the canvas, the transparent index and indexes beyond the
				// table, so those pixels keep their earlier colour.
				if (x < width && index != transparent && colors != null && index < colors.length) {
					pixels[y * width + x] = colors[index];
				}
			}
		}
		lastX = ix;
		lastY = iy;
		lastW = iw;
		lastH = ih;
		lastDispose = dispose;
		// Delays under 20 ms, including frames with no control extension, play at 100 ms.
		return delay < 20 ? 100 : delay;
	}

	/** GIF's variable-length LZW: turns the image data into n colour indexes. */
	private static byte[] lzw(byte[] data, int minCodeSize, int n) {
		byte[] out = new byte[n];
		// With minCodeSize 2, the clear code is 4, the end code is 5, the first free entry is 6,
		// and codes start 3 bits wide.
		int clear = 1 << minCodeSize, end = clear + 1;
		short[] prefix = new short[4096];
		byte[] suffix = new byte[4096];
		// One slot larger than the table, so the extra first byte of a code not yet in the table
		// still fits.
		byte[] stack = new byte[4097];
		for (int i = 0; i < clear && i < 4096; i++) {
			suffix[i] = (byte) i;
		}
		int codeSize = minCodeSize + 1, mask = (1 << codeSize) - 1, avail = clear + 2;
		int old = -1, first = 0, bits = 0, datum = 0, in = 0, op = 0;
		while (op < n) {
			// Codes are packed least significant bit first across bytes. When the data runs out,
			// the decoded part is returned and the remaining indexes stay 0.
			while (bits < codeSize) {
				if (in >= data.length) {
					return out;
				}
				datum |= (data[in++] & 0xff) << bits;
				bits += 8;
			}
			int code = datum & mask;
			datum >>= codeSize;
			bits -= codeSize;
			if (code == clear) {
				codeSize = minCodeSize + 1;
				mask = (1 << codeSize) - 1;
				avail = clear + 2;
				old = -1;
				continue;
			}
			if (code == end) {
				break;
			}
			// The first code after a clear is a root and is written out directly.
			if (old == -1) {
				first = code & 0xff;
				out[op++] = suffix[code & 0xfff];
				old = code;
				continue;
			}
			int current = code, sp = 0;
			// A code that is not yet in the table decodes as the previous string plus that
			// string's first byte.
			if (code >= avail) {
				stack[sp++] = (byte) first;
				code = old;
			}
			// Walks the prefix chain and pushes bytes in reverse order; the sp bound stops a
			// corrupt chain from overrunning the stack.
			while (code >= clear && sp < 4096) {
				stack[sp++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code] & 0xff;
			stack[sp++] = (byte) first;
			if (avail < 4096) {
				prefix[avail] = (short) old;
				suffix[avail] = (byte) first;
				avail++;
				// The code width grows when the next free code reaches a power of two; when avail
				// hits 8, mask goes from 7 to 15. Widths stop at 12 bits, which is the table's
				// 4096 entries.
				if ((avail & mask) == 0 && avail < 4096) {
					codeSize++;
					mask += avail;
				}
			}
			old = current;
			while (sp > 0 && op < n) {
				out[op++] = stack[--sp];
			}
		}
		return out;
	}
}
