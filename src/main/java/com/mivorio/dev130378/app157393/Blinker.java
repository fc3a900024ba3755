/*
 * Repeats the tick through a main-thread Handler. start queues the repeater 500 ms ahead, and each
 * run calls tick and queues itself again until stop removes it.
 */
package com.mivorio.dev130378.app157393;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between {@link #start()} and {@link #stop()};
 * the screens use it to blink the time of a paused track.
 */
public class Blinker {

	private static final long PERIOD_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable repeater = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, PERIOD_MILLIS);
		}
	};

	public Blinker(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		// Removing first keeps repeated start calls from running two chains at once, and restarts
		// the delay.
		handler.removeCallbacks(repeater);
		handler.postDelayed(repeater, PERIOD_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(repeater);
	}
}
