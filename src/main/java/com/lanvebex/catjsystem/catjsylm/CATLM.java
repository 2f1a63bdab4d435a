package com.lanvebex.catjsystem.catjsylm;

import java.util.Enumeration;

/**
 * Licence manager: the product catalogue (ComponentDB) and the licence client of
 * InternalLMFactory. A check is authorized only when the licence server grants it.
 */
public class CATLM {
	private ComponentDB db;
	private InternalLM lm;
	private boolean traceOn;

	/**
	 * Loads the catalogue of icPath and opens the licence client. When the catalogue's native
	 * library cannot be loaded, the manager holds no products.
	 */
	public CATLM (String icPath, int heartBeatPeriod, boolean traceOn) throws CATLMException {
		this.traceOn = traceOn;
		try {
			ComponentDB components = new ComponentDB (icPath, traceOn);
			components.init (null);
			db = components;
		} catch (LinkageError e) {
			System.out.println ("Licence catalogue not available: "+e);
		}
		lm = InternalLMFactory.getLM (InternalLMFactory.UNDEFINED, heartBeatPeriod, traceOn);
		if (lm == null) {
			throw new CATLMException ("No licence client");
		}
		lm.init ();
	}

	/** The products of the catalogue, none when it could not be loaded. */
	public CATLMProduct[] getProductArray () {
		if (db == null) {
			return new CATLMProduct [0];
		}
		return db.getProductArray ();
	}

	/** Whether the licence server grants the host a product licence (one token). */
	public boolean isProductAuthorized (CATLMContext context, String hostid) {
		return authorize (context, hostid, 1);
	}

	/** Whether the licence server grants the host a framework licence of nbTokens tokens. */
	public boolean isFrameworkAuthorized (CATLMContext context, String hostid, int nbTokens) {
		return authorize (context, hostid, nbTokens);
	}

	/**
	 * A grant already held in the context is checked with the server, otherwise one is requested
	 * and kept there. A refusal answers false and drops the grant.
	 */
	private boolean authorize (CATLMContext context, String hostid, int nbTokens) {
		String key = hostid+"/"+nbTokens;
		Integer tid = (Integer) context.grants.get (key);
		try {
			if (tid != null) {
				lm.check (tid.intValue ());
			} else {
				context.grants.put (key, Integer.valueOf (lm.request (nbTokens)));
			}
			return true;
		} catch (CATLMException e) {
			context.grants.remove (key);
			traceln (lm+" refused "+key+": "+e.getMessage ());
			return false;
		}
	}

	/** Gives back every licence the context holds. */
	public void release (CATLMContext context) {
		for (Enumeration tids = context.grants.elements (); tids.hasMoreElements ();) {
			int tid = ((Integer) tids.nextElement ()).intValue ();
			try {
				lm.release (tid);
			} catch (CATLMException e) {
				traceln (lm+" release "+tid+": "+e.getMessage ());
			}
		}
		context.grants.clear ();
	}

	private void traceln (String string) {
		if (traceOn) {
			System.out.println (string);
		}
	}
}
