package com.lanvebex.catjsystem;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A named privilege. There is one token object per name: CATACL compares tokens by reference.
 */
public class CATSecurityToken
{
	/**
	 * Creates the token of this name and registers it, so get(name) finds it afterwards. Each
	 * name is meant to be created once.
	 */
	public CATSecurityToken(String name)
	{
		_name = name;
		synchronized (_tokens)
		{
			_tokens.addElement(this);
		}
	}

	public String getName()
	{
		return _name;
	}

	/**
	 * The token of that name, or null when none was created.
	 */
	public static CATSecurityToken get(String name)
	{
		synchronized (_tokens)
		{
			for (int i = 0; i < _tokens.size(); i++)
			{
				CATSecurityToken token = (CATSecurityToken) _tokens.elementAt(i);
				if (token._name.equals(name))
					return token;
			}
		}
		return null;
	}

	/**
	 * The tokens whose name starts with filter, in creation order; all of them for a null filter.
	 */
	public static Enumeration getTokens(String filter)
	{
		Vector result = new Vector();
		synchronized (_tokens)
		{
			for (int i = 0; i < _tokens.size(); i++)
			{
				CATSecurityToken token = (CATSecurityToken) _tokens.elementAt(i);
				if (filter == null || token._name.startsWith(filter))
					result.addElement(token);
			}
		}
		return result.elements();
	}

	private final String _name;

	private static final Vector _tokens = new Vector();
}
