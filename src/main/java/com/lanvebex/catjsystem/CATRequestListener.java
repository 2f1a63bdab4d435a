package com.lanvebex.catjsystem;

/**
 * Lives for one request of a session (CATSession.addRequestListener): start is called when it
 * is added, stop when the request ends.
 */
public interface CATRequestListener
{
	public void start(CATSession session);

	public void stop(CATSession session);
}
