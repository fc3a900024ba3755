/*
 * Turns the body of the status page into numbers and a title. parse strips the markup with
 * Html.fromHtml, splits on commas into at most seven fields and parses the first six as integers.
 * It returns null for anything malformed. EMPTY is the shared all-zero instance that callers
 * substitute for "no data".
 */
package com.mivorio.dev130378.app157393;

import android.text.Html;

/**
 * A SHOUTcast v1 server's status, as its 7.html page gives it:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
final class StreamInfo {

	/**
	 * All counts are zero and the title is empty.
	 */
	private static final StreamInfo EMPTY = new StreamInfo();

	/**
	 * Filled only by parse, in the page's field order.
	 */
	public int currentListeners, streamStatus, peakListeners, maxListeners, uniqueListeners, bitrate;
	/**
	 * Starts empty, so getSongTitle never returns null, even for EMPTY.
	 */
	private String songTitle = "";

	public String getSongTitle() {
		return songTitle;
	}

	/** The one "no data" instance; callers compare with it by identity. */
	public static StreamInfo empty() {
		return EMPTY;
	}

	/** Reads the page's body text; null when it does not hold the seven fields. */
	static StreamInfo parse(String html) {
		// The song title, last, may itself hold commas.
		String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
		// The split limit of 7 keeps later commas in the title, e.g. "5,1,9,100,7,128,A, B" gives
		// the title "A, B". Fewer than seven fields means the page is not a status line.
		if (fields.length < 7) {
			return null;
		}
		StreamInfo info = new StreamInfo();
		try {
			// A non-numeric value in any of the first six fields throws, and parse then returns
			// null.
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.streamStatus = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		// Unlike the numbers, the title is kept untrimmed.
		info.songTitle = fields[6];
		return info;
	}
}
