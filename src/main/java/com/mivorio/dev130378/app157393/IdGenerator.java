/*
 * A process-wide counter that starts at the current time in seconds; next increments it
 * atomically, so concurrent callers each get a distinct value.
 */
package com.mivorio.dev130378.app157393;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, so that two intents that differ only in their
 * extras are not merged into one.
 */
public final class IdGenerator {

	// seeded from the clock, so codes of PendingIntents left from an earlier process are not reused
	private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

	private IdGenerator() {
	}

	public static int next() {
		// Each call returns one more than the last; after Integer.MAX_VALUE the int wraps to
		// negative.
		return lastId.incrementAndGet();
	}
}
