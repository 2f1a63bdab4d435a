package com.lanvebex.catjsystem;

import java.util.Enumeration;

/**
 * An identity that access can be granted to: a user or a group.
 */
public interface CATSecurityID
{
	/**
	 * Unique identifier, the key that CATACL stores.
	 */
	public String getID();

	/**
	 * The security IDs this one belongs to (its groups), or null when it has none.
	 */
	public Enumeration getParents();
}
