// Stand-in for the licence client com.ibm.LUMClient.LumClient, which is not available: there is
// no licence server behind it, so every transaction it gives reports a non-zero server status.
package com.ibm.LUMClient;

public class LumClient {

	public static LumClient getLumClient () {
		return new LumClient ();
	}

	public LicenseTransaction initSession (String vendorID) {
		return LicenseTransaction.refused ();
	}

	public LicenseTransaction requestLicense (int a, int nbTokens, String b, int c, int heartBeat,
			boolean d, String e, String f, byte[] options) {
		return LicenseTransaction.refused ();
	}

	public LicenseTransaction releaseLicense (int tid) {
		return LicenseTransaction.refused ();
	}

	public LicenseTransaction checkIn (int tid) {
		return LicenseTransaction.refused ();
	}

	public LicenseTransaction configureClient (int a, int b, int c, String d, String e, String f, String g) {
		return LicenseTransaction.refused ();
	}

	public void cleanUp () {
	}
}
