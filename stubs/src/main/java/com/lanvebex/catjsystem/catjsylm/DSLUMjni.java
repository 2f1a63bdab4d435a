// Stand-in for the native licence client DSLUMjni, which is not available: there is no licence
// server behind it, so every licence request, release and check fails with a CATLMException.
package com.lanvebex.catjsystem.catjsylm;

final class DSLUMjni implements InternalLM {

	DSLUMjni (int heartBeatPeriod, boolean traceOn) {
	}

	public void init () {
	}

	public int request (int nbTokens) throws CATLMException {
		throw new CATLMException ("request: licence server refused (no licence server)");
	}

	public void release (int tid) throws CATLMException {
		throw new CATLMException ("release: licence server refused (no licence server)");
	}

	public void check (int tid) throws CATLMException {
		throw new CATLMException ("check: licence server refused (no licence server)");
	}

	public String toString () {
		return "DSLUMjni";
	}
}
