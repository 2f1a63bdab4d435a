package com.lanvebex.catjsystem;

import java.io.PrintWriter;

/**
 * A piece of information kept by CATAbendInfoManager for the abend trace file.
 */
public interface CATIAbendInfo
{
	/**
	 * Writes this information into the abend trace.
	 */
	public void dump(PrintWriter aPW);
}
