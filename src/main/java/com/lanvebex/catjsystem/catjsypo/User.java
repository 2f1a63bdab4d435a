package com.lanvebex.catjsystem.catjsypo;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A user built by CATPO (the built-in accounts) and CATPODriverFile. Its parents are its groups.
 * It is a CATIGroup too, since Everybody is a User that is listed among the groups.
 */
class User implements CATIUser, CATIGroup
{
	public User(String id, String login, String name)
	{
		this(id, login, name, null);
	}

	public User(String id, String login, String name, String email)
	{
		_id = id;
		_login = login;
		_name = name;
		_mail = email;
	}

	/**
	 * The groups, or null when there are none.
	 */
	public Enumeration getParents()
	{
		if (_groups.isEmpty())
			return null;
		return _groups.elements();
	}

	public String getID()
	{
		return _id;
	}

	public String getLogin()
	{
		return _login;
	}

	public String getName()
	{
		return _name;
	}

	public String getMail()
	{
		return _mail;
	}

	/**
	 * This user holds no directory attributes.
	 */
	public String getAttribute(String name)
	{
		return null;
	}

	public String[] getAttributeValues(String name)
	{
		return null;
	}

	public String _id;
	public String _login;
	public String _name;
	public String _mail;
	public Vector _groups = new Vector();
}
