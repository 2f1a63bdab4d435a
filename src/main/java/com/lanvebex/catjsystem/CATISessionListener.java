package com.lanvebex.catjsystem;

/**
 * Told when the session it was added to (CATSession.addSessionListener) is closed.
 */
public interface CATISessionListener
{
	public void close(CATSession aSession);
}
