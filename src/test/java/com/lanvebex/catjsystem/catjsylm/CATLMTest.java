package com.lanvebex.catjsystem.catjsylm;

import static org.junit.Assert.*;

import org.junit.Test;

public class CATLMTest {

	/** The licence server refuses every check; the native catalogue is missing, so no products. */
	@Test
	public void checksAreRefused () throws Exception {
		// twice: the catalogue class fails once to load, then is unusable
		for (int i = 0; i < 2; i++) {
			CATLM lm = new CATLM (null, 60, true);
			CATLMContext context = new CATLMContext ();
			assertEquals (0, lm.getProductArray ().length);
			assertFalse (lm.isProductAuthorized (context, "host" + i));
			assertFalse (lm.isFrameworkAuthorized (context, "host" + i, 2));
			assertTrue (context.grants.isEmpty ());
		}
	}

	@Test
	public void lumFailsWithServerMessage () {
		try {
			new LUM (60, false).init ();
			fail ();
		} catch (CATLMException e) {
			assertEquals ("initSession: no licence server available", e.getMessage ());
		}
	}
}
