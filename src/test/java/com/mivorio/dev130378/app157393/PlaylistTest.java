/*
 * Checks how PlaylistExpander.parse reads M3U and PLS text into audio items, and that expand gives
 * no playlist when a playlist URL answers with an HTTP error.
 */
package com.mivorio.dev130378.app157393;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * One line per item, "uri title type", so whole parse results compare as a single string.
	 */
	private static String describe(List<AudioItem> items) {
		StringBuilder text = new StringBuilder();
		for (AudioItem item : items) {
			text.append(item.uri).append(' ').append(item.title).append(' ').append(item.type).append('\n');
		}
		return text.toString();
	}

	@Test
	public void m3uAndPlsListTheirEntriesWithTitlesAndLiveOrFileByLength() {
		// An M3U length of -1 gives LIVE_STREAM and 215 gives FILE. The bare entry has no EXTINF,
		// so it takes the given title and LIVE_STREAM, and blank and comment lines are skipped.
		assertEquals("http://a/live Live LIVE_STREAM\nhttp://a/song.mp3 Song FILE\nhttp://a/bare Given LIVE_STREAM\n",
				describe(Playlist.PlaylistExpander.parse("#EXTM3U\r\n#EXTINF:-1,Live\r\nhttp://a/live\r\n#EXTINF:215,Song\r\n"
						+ "http://a/song.mp3\r\n\r\n# a comment\r\nhttp://a/bare\r\n", "Given", "d")));
		// In the PLS text, entry 2 has no Title2, so it takes the given title; its Length2=215
		// makes it FILE, while entry 1 has no length and is LIVE_STREAM.
		assertEquals("http://a/live Live LIVE_STREAM\nhttp://a/song.mp3 Given FILE\n",
				describe(Playlist.PlaylistExpander.parse("[playlist]\nNumberOfEntries=2\nTitle1=Live\nFile1=http://a/live\n"
						+ "File2=http://a/song.mp3\nLength2=215\nVersion=2\n", "Given", "d")));
	}

	@Test
	public void aPlaylistUrlAnsweredWithAnErrorFailsTheExpand() throws Exception {
		StationServer.start();
		// the station without a status page has no playlist: 404
		assertNull(new Playlist.PlaylistExpander("id", "folder").expand(new String[] { StationServer.BARE_URL + "/playlist.m3u" },
				new String[] { "t" }, new String[] { "d" }, new String[] { "PLAYLIST" }).build());
	}
}
