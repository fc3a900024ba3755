/*
 * Static-only holder whose getPlayerType ignores the context and returns the one player type.
 */
package com.mivorio.dev130378.app157393;

import android.content.Context;

/**
 * The player settings the screens read. No setting changes the player type, so it is always
 * {@link PlayerType#STREAM}.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
