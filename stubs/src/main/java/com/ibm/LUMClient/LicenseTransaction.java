// Stand-in for com.ibm.LUMClient.LicenseTransaction, which is not available: the result of a
// LumClient call; the stand-in's transactions are always refused by the (missing) server.
package com.ibm.LUMClient;

public class LicenseTransaction {
	private final long status;
	private final String message;

	private LicenseTransaction (long status, String message) {
		this.status = status;
		this.message = message;
	}

	static LicenseTransaction refused () {
		return new LicenseTransaction (1, "no licence server available");
	}

	public long getServerStatus () {
		return status;
	}

	public String getServerErrMsg () {
		return message;
	}

	public long getTransactionID () {
		return 0;
	}

	public String[] getServerNames () {
		return new String [0];
	}
}
