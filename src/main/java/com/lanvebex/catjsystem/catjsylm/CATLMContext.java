package com.lanvebex.catjsystem.catjsylm;

import java.util.Hashtable;

/**
 * The licences one session holds: the transaction id of each grant, keyed by host id and token
 * count. CATLM fills it and gives the licences back in release.
 */
public class CATLMContext {
	Hashtable grants = new Hashtable ();
}
