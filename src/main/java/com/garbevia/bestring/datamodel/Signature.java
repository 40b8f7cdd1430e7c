package com.garbevia.bestring.datamodel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * The customer's signature as a Base64 PNG, stored in the transaction XML.
 */
public class Signature {
	private String imageEncodedBase64 = null;

	public Signature(String imageEncodedBase64) {
		this.imageEncodedBase64 = imageEncodedBase64;
	}

	public String getImageEncodedBase64() {
		return imageEncodedBase64;
	}

	// NO_WRAP keeps the text on one line; the Base64 alphabet needs no XML escaping
	public static String encodeTobase64(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 is ignored.
		image.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
	}

	public static Bitmap decodeBase64(String input) {
		// DEFAULT also accepts the single-line NO_WRAP text written by encodeTobase64.
		byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
		// BitmapFactory returns null when the bytes are not an image.
		return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
	}
}
