/*
 * Runs the common job walk from RadioScreenWalk against Radio12713, with no checks of its own.
 */
package com.mivorio.dev130378.app157393;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio12713Test {

	@Rule
	public final RadioScreenWalk walk = new RadioScreenWalk(Radio12713.class);

	@Test
	public void walksTheJobs() throws Exception {
		walk.walkTheJobs();
	}
}
