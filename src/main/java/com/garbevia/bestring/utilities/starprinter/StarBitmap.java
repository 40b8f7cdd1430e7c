package com.garbevia.bestring.utilities.starprinter;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

/**
 * A bitmap as Star Line Mode raster lines, one bit per dot (1 = black), for use between
 * RasterDocument's begin and end commands. A bitmap wider than the printer is scaled down to its
 * width in dots.
 */
public class StarBitmap {

	private final int width;
	private final int height;
	// true for each black dot, row by row
	private final boolean[] dots;

	public StarBitmap(Bitmap bitmap, boolean dithering, int maxWidthDots) {
		if (bitmap.getWidth() > maxWidthDots) {
			// The aspect ratio is kept with integer division and a height of at least 1. For
			// example, 1000x500 scaled to 576 dots gives 576x288.
			int scaledHeight = Math.max(1, bitmap.getHeight() * maxWidthDots / bitmap.getWidth());
			bitmap = Bitmap.createScaledBitmap(bitmap, maxWidthDots, scaledHeight, true);
		}
		width = bitmap.getWidth();
		height = bitmap.getHeight();

		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		// Grey level of each dot, drawn over white paper so that transparent pixels stay white.
		int[] grey = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			// The weights sum to 1000, so luminance stays within 0..255.
			int luminance = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
			// The pixel is blended over white by alpha. Alpha 0 gives 255, and black at alpha 128
			// gives 255 - 255*128/255 = 127.
			grey[i] = 255 - (255 - luminance) * Color.alpha(p) / 255;
		}

		dots = new boolean[pixels.length];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = y * width + x;
				// Diffused values can leave the 0..255 range. Only the 128 threshold is applied to
				// them.
				dots[i] = grey[i] < 128;
				if (dithering) {
					// Floyd-Steinberg: pass the rounding error on to the dots not yet decided.
					int error = grey[i] - (dots[i] ? 0 : 255);
					// The error only goes to the right and to the next row, so it never reaches a
					// dot already decided.
					if (x + 1 < width) grey[i + 1] += error * 7 / 16;
					if (y + 1 < height) {
						if (x > 0) grey[i + width - 1] += error * 3 / 16;
						grey[i + width] += error * 5 / 16;
						if (x + 1 < width) grey[i + width + 1] += error / 16;
					}
				}
			}
		}
	}

	/**
	 * One raster line per dot row (b n1 n2 data, which feeds one dot row). With bitPattern false,
	 * a blank row is sent as a one-dot vertical move (ESC * r Y 1 NUL) instead.
	 */
	public byte[] getImageRasterDataForPrinting(boolean bitPattern) {
		// Rows are padded to whole bytes: a width of 100 gives 13 bytes, with the last 4 bits left
		// 0.
		int rowBytes = (width + 7) / 8;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int y = 0; y < height; y++) {
			byte[] row = new byte[rowBytes];
			boolean blank = true;
			for (int x = 0; x < width; x++) {
				if (dots[y * width + x]) {
					// The most significant bit is the leftmost dot in each byte.
					row[x / 8] |= (byte) (0x80 >> (x % 8));
					blank = false;
				}
			}
			if (blank && !bitPattern) {
				// The '1' is the ASCII digit, followed by NUL.
				out.write(new byte[] { 0x1b, '*', 'r', 'Y', '1', 0 }, 0, 6);
			} else {
				out.write('b');
				// n1 is the low byte of the row length and n2 is the high byte.
				out.write(rowBytes & 0xff);
				out.write(rowBytes >> 8);
				out.write(row, 0, rowBytes);
			}
		}
		return out.toByteArray();
	}
}
