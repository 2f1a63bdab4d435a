/*
 * Accepts any login or ID without a directory behind it: each unknown name gets a cached user
 * whose login, name and ID all equal that name and whose only parent is Everybody.
 */
package com.lanvebex.catjsystem.catjsypo;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CATPODriverImport implements CATIPODriver {

	private class User implements CATIUser {

		public User(String login) {
			_login = login;
		}

		public Enumeration getParents()
		{
			Vector vector = new Vector();
			vector.addElement(_po.getEverybody());
			return vector.elements();			
		}
		public String getLogin()
		{
			 return _login;
		} 
		public String getName()
		{
			 return _login;
		} 
		public String getID()
		{
			 return _login;
		}
		public String getMail()
		{
			 return null; 
		}
		public String getAttribute(String name)
		{
			return null;
		}
		public String[] getAttributeValues(String attribute)
		{
			return null;
		} 
		public String _login;
	}

    public  CATPODriverImport(	CATPO po,
								String name, 
								CATEnvironment env) 
	{
		_po = po;
	}
	    
	/**
	 * Never returns null, so in CATPO's lookups no driver after this one is reached.
	 */
	public CATIUser getUserFromLogin(String login) 
	{
		CATIUser user = (CATIUser)_users.get(login);
		if(null == user) 
		{
			user = new User(login);
			_users.put(login, user);
		}
		return user;
	}
        
	public CATIUser getUserFromID(String id) 
	{
		 CATIUser user = (CATIUser)_users.get(id);
		 if(null == user) 
		 {
			user = new User(id);
			_users.put(id, user);
		 }
		 return user;
	}
	/**
	 * These listings return null, which CATPO treats as contributing nothing; getGroupIDsFromUser
	 * then falls back to Everybody.
	 */
	public Enumeration getUsers() 
	{
		return null;
	}
   	public Enumeration getGroups() 
	{
		return null;
	}
	public Enumeration getGroupsFromLogin(  String login) 
	{
		return null;
	}
	/**
	 * Logins and IDs share one table, so getUserFromID and getUserFromLogin with the same string
	 * return the same object.
	 */
	private Hashtable _users = new Hashtable();
	private CATPO _po;
}
