package com.lanvebex.catjsystem.catjsylm;

/**
 * A licence client, as InternalLMFactory gives it: LUM or DSLUMjni.
 */
interface InternalLM {

	/** Opens the session with the licence server; call it before the others. */
	void init () throws CATLMException;

	/** Requests nbTokens licence tokens and gives the transaction id of the grant. */
	int request (int nbTokens) throws CATLMException;

	/** Gives back the licence of a transaction. */
	void release (int tid) throws CATLMException;

	/** Confirms to the server that the licence of a transaction is still in use. */
	void check (int tid) throws CATLMException;
}
