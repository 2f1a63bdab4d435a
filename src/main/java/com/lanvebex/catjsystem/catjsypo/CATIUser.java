package com.lanvebex.catjsystem.catjsypo;

import com.lanvebex.catjsystem.CATSecurityID;

/**
 * A P&O user. Its parents are the groups it belongs to.
 */
public interface CATIUser extends CATSecurityID
{
	public String getLogin();

	/**
	 * Display name.
	 */
	public String getName();

	public String getMail();

	/**
	 * First value of a directory attribute, or null.
	 */
	public String getAttribute(String name);

	/**
	 * All values of a directory attribute, or null.
	 */
	public String[] getAttributeValues(String name);
}
