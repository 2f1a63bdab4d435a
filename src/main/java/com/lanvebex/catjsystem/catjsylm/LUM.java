/*
 * Implements InternalLM on top of the LumClient library. init obtains the client and opens a
 * session, after which request, release and check each make one call and store the result in lt.
 * checkStatus turns any non-zero server status into a CATLMException that carries the server
 * message, and finalize cleans up the client.
 */
package com.lanvebex.catjsystem.catjsylm;

import com.ibm.LUMClient.LicenseTransaction;
import com.ibm.LUMClient.LumClient;

final class LUM implements InternalLM {
	private int heartBeatPeriod;
	private boolean traceOn;


	// LUM
	private LumClient lum;
	private LicenseTransaction lt;
	/**
	 * Zero-filled and never written in this class; it is passed on every requestLicense call.
	 */
	private final byte[] requestOptions = new byte [132];
	
	private final String vendorID="YOUR_LUM_VENDOR_ID";
	// filled by the native _getLicenseArray
	private int[] intArray;
	static final int []emptyArray = new int[0];


	public LUM (int heartBeatPeriod, boolean traceOn) {
		this.traceOn = traceOn;
		this.heartBeatPeriod=heartBeatPeriod;
		intArray = emptyArray;
	}

	protected void finalize () {
		if (lum != null) {
			lum.cleanUp ();
		}
		lum = null;
	}


	// Public API
	public void init() throws CATLMException {
		lum = LumClient.getLumClient ();

		lt = lum.initSession (vendorID);
		checkStatus (lt, "initSession");
	}

	public String toString () {
		return "LUM";
	}

	/**
	 * Returns the transaction id narrowed to int, which release and check take back; synchronized
	 * because all three calls share lt.
	 */
	public synchronized int request (int nbTokens) throws CATLMException{
		lt = lum.requestLicense(2, nbTokens, "", 1, heartBeatPeriod, false, "", "", requestOptions);
		checkStatus (lt, "requestLicense");
		return (int)(lt.getTransactionID());
	}

	public synchronized void release (int tid) throws CATLMException{
		lt = lum.releaseLicense(tid);
		checkStatus (lt, "releaseLicense");
	}

	public synchronized void check (int tid) throws CATLMException{
		lt = lum.checkIn (tid);
		checkStatus (lt, "checkIn");
	}

	private void checkStatus (LicenseTransaction lt, String method) throws CATLMException {
		if (lt.getServerStatus () != 0l) {
			throw new CATLMException (method+": "+(lt.getServerErrMsg()));
		}
	}

	private void traceln (String string) {
		if (traceOn) {
			System.out.println (string);
		}
	}

	private native int _getLicenseArray (String token);
	public String[] getServerArray () {
		return lum.configureClient (2, 0, 0, null, null, null, null).getServerNames();
	}

	public int [] getLicenseArray () {
		// A positive count means the native call filled intArray; otherwise the shared empty array
		// is returned.
		if (_getLicenseArray (vendorID) > 0 ) {
			return intArray;
		} else {
			return emptyArray;
		}
	}
}
