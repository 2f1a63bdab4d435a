/*
 * Checks that LUM's init, with no licence server reachable, fails with a CATLMException carrying
 * the initSession message.
 */
package com.lanvebex.catjsystem.catjsylm;

import static org.junit.Assert.*;

import org.junit.Test;

public class LUMTest {

	@Test
	public void failsWithServerMessage () {
		try {
			new LUM (60, false).init ();
			fail ();
		} catch (CATLMException e) {
			assertEquals ("initSession: no licence server available", e.getMessage ());
		}
	}
}
