package com.garbevia.bestring.utilities.starprinter;

import java.io.ByteArrayOutputStream;

/**
 * Star Line Mode raster document: the commands that enter raster mode with the document's settings,
 * and the commands that end the document and quit raster mode. The raster lines in between come
 * from StarBitmap. Setting values are sent as ASCII decimal digits followed by NUL.
 */
public class RasterDocument {

	/** Raster print quality (ESC * r Q n NUL). */
	public enum RasSpeed {
		Medium(1);

		final int value;

		RasSpeed(int value) {
			this.value = value;
		}
	}

	/** What the printer does at a page end (ESC * r F n NUL) or document end (ESC * r E n NUL). */
	public enum RasPageEndMode {
		// form feed only: no feed to the cutter and no cut
		None(1),
		// feed to the cutter and full cut
		FeedAndFullCut(9);

		final int value;

		RasPageEndMode(int value) {
			this.value = value;
		}
	}

	/** Raster top margin (ESC * r T n NUL). */
	public enum RasTopMargin {
		Standard(2);

		final int value;

		RasTopMargin(int value) {
			this.value = value;
		}
	}

	private final RasSpeed speed;
	private final RasPageEndMode pageEndMode;
	private final RasPageEndMode documentEndMode;
	private final RasTopMargin topMargin;
	private final int pageLength;
	private final int leftMargin;
	private final int rightMargin;

	/**
	 * pageLength 0 is continuous paper; the margins are in units of 8 dots.
	 */
	public RasterDocument(RasSpeed speed, RasPageEndMode pageEndMode, RasPageEndMode documentEndMode, RasTopMargin topMargin, int pageLength, int leftMargin, int rightMargin) {
		this.speed = speed;
		this.pageEndMode = pageEndMode;
		this.documentEndMode = documentEndMode;
		this.topMargin = topMargin;
		this.pageLength = pageLength;
		this.leftMargin = leftMargin;
		this.rightMargin = rightMargin;
	}

	/**
	 * Enter raster mode (ESC * r A), then the settings: entering raster mode resets them, so they
	 * must follow it.
	 */
	public byte[] BeginDocumentCommandData() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x1b); out.write('*'); out.write('r'); out.write('A');
		setting(out, "Q", speed.value);
		setting(out, "P", pageLength);
		setting(out, "F", pageEndMode.value);
		setting(out, "E", documentEndMode.value);
		setting(out, "T", topMargin.value);
		setting(out, "ml", leftMargin);
		setting(out, "mr", rightMargin);
		return out.toByteArray();
	}

	/**
	 * End the document by its end mode (ESC FF EOT), then quit raster mode (ESC * r B).
	 */
	public byte[] EndDocumentCommandData() {
		// The document end comes first so its end mode (feed and cut) applies before raster mode
		// is left.
		return new byte[] { 0x1b, 0x0c, 0x04, 0x1b, '*', 'r', 'B' };
	}

	// ESC * r <name> <n as ASCII digits> NUL
	private static void setting(ByteArrayOutputStream out, String name, int value) {
		// The value is written as decimal digits. For example, "ml" with 12 gives 1B 2A 72 6D 6C
		// 31 32 00. Values are expected to be non-negative, as a minus sign would be sent as a
		// character.
		byte[] command = ("\u001b*r" + name + value).getBytes();
		out.write(command, 0, command.length);
		out.write(0);
	}
}
