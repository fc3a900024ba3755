/*
 * A single-value enum, so every switch on the player type sees only STREAM.
 */
package com.mivorio.dev130378.app157393;

/**
 * How the screens play their tracks. The radio screens only stream.
 */
public enum PlayerType {
	STREAM
}
