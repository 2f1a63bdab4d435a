package com.lanvebex.catjsystem.catjsypo;

import java.util.Enumeration;

/**
 * A source of users and groups for CATPO. Drivers are built by CATPO with a public constructor
 * (CATPO po, String name, CATEnvironment env).
 */
public interface CATIPODriver
{
	/**
	 * The user of that login, or null when this driver does not know it.
	 */
	public CATIUser getUserFromLogin(String login);

	/**
	 * The user of that ID, or null when this driver does not know it.
	 */
	public CATIUser getUserFromID(String id);

	/**
	 * The users this driver can list, or null.
	 */
	public Enumeration getUsers();

	/**
	 * The groups (CATIGroup) this driver can list, or null.
	 */
	public Enumeration getGroups();

	/**
	 * The groups of the user of that login, or null.
	 */
	public Enumeration getGroupsFromLogin(String login);
}
