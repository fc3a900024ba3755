package com.mivorio.dev130378.app157393;

/**
 * Stand-in for the ad service's settings: where an ad goes in a screen. AdHelper shows none.
 */
public class AdConfig {

	public enum AdPosition {
		DEFAULT, CONTENT
	}
}
