/*
 * Looks up users and their group memberships in an LDAP directory through JNDI, and caches the
 * results for each driver instance. init reads connection and attribute settings from the
 * "PO_LDAP_<name>" section, builds the JNDI environment and fixes the attribute list to fetch.
 * getUserFromLogin opens a new directory context on each cache miss, finds the user entry, copies
 * its attributes, searches the group entries that name its DN, adds the PO's Everybody group and
 * then prunes the cache. getUserFromID and getGroupsFromLogin both go through it. Users are cached
 * in _users under "<name>:<login>", and Group objects in _groups under their name value; getGroups
 * shares _groups.
 */
package com.lanvebex.catjsystem.catjsypo;

import com.lanvebex.catjsystem.CATSecurityID;
import com.lanvebex.catjsystem.CATSetting;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjsystem.catjsymonitor.CATIMonitor;
import com.lanvebex.catjsystem.catjsymonitor.CATMonitorManager;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public final class CATPODriverLDAP implements CATIPODriver
{
	// -----------------------------------------------------------------------
	// Constructeurs et methodes de construction
	// -----------------------------------------------------------------------
	public CATPODriverLDAP(CATPO po,String name, CATEnvironment env)
	{
		_po		= po;
		_name	= name;
		// For a driver named "corp" the prefix is "corp:", so login "jdoe" gets the ID and cache
		// key "corp:jdoe"; getUserFromID strips the prefix back off.
		_prefix	= new StringBuffer().append(name).append(":").toString();
		_env	= env;
		init();
	}

	// -----------------------------------------------------------------------
	// Initialisation des variables internes (CTR, MAJ)
	// -----------------------------------------------------------------------
	public void init()
	{
		// Variables internes
		_users		= new Hashtable();
		// The tables are replaced, so calling init again drops every cached user and group.
		_rootEnv	= new Properties();
		_groups		= new Hashtable();

		// Valeurs par defaut
		_baseName 			= "o=dassault-systemes";
		_userNameAttr		= "cn";
		_userLoginAttr		= "uid";
		_groupNameAttr		= "cn";
		_groupBaseName		= "cn=groups";
		// A semicolon-separated list: getUserFromLogin runs one group search for each name in it.
		_groupMemberAttr	= "member;uniqueMember";
		// Seconds; a value of 0 makes cleanup empty the whole user cache instead of expiring
		// entries.
		_cacheTimeout		= 3600;

		String server = "ldap:389";
		String user = "cn=Administrator,O=dassault-systemes";
		String pwd = "";
		String attrList = "mail";

		// Recuperer les valeurs specifiques
		try
		{
			// Each key missing from the section keeps the default passed as the third argument; if
			// an exception occurs, values already read stay and the rest keep their defaults.
			CATSetting setting = new CATSetting(_env, false);
			String section = new StringBuffer().append("PO_LDAP_").append(_name).toString();

			server				= setting.getString(	section,	"Server"			,	server);
			user				= setting.getString(	section,	"User"				,	user);
			pwd					= setting.getString(	section,	"Password"			,	pwd);
			attrList			= setting.getString(	section, 	"Attributes"		,	attrList);
			_userLoginAttr		= setting.getString(	section, 	"UserLoginAttr"		,	_userLoginAttr);
			_userNameAttr		= setting.getString(	section, 	"UserNameAttr"		,	_userNameAttr);
			_groupNameAttr		= setting.getString(	section, 	"GroupNameAttr"		,	_groupNameAttr);
			_groupBaseName		= setting.getString(	section, 	"GroupRootDN"		,	_groupBaseName);
			_groupMemberAttr	= setting.getString(	section, 	"GroupMemberAttr"	,	_groupMemberAttr);
			_baseName			= setting.getString(	section, 	"RootDN"			,	_baseName);
			_cacheTimeout		= setting.getInt(		section, 	"CacheTimeout"		,	_cacheTimeout);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		if(_trace.isDebugging())
		{
			_trace.traceText(new StringBuffer().append("LDAP Server          [").append(server).append("]").toString());
			_trace.traceText(new StringBuffer().append("LDAP User            [").append(user).append("]").toString());
			// Only asterisks are traced, never the configured password.
			_trace.traceText(new StringBuffer().append("LDAP Password        [").append("********").append("]").toString());
			_trace.traceText(new StringBuffer().append("LDAP Attributes      [").append(attrList).append("]").toString());
			_trace.traceText(new StringBuffer().append("User Base Name       [").append(_baseName).append("]").toString());
			_trace.traceText(new StringBuffer().append("User Login Attribute [").append(_userLoginAttr).append("]").toString());
			_trace.traceText(new StringBuffer().append("User Name Attribute  [").append(_userNameAttr).append("]").toString());
			_trace.traceText(new StringBuffer().append("Group Name Attribute [").append(_groupNameAttr).append("]").toString());
			_trace.traceText(new StringBuffer().append("Group Base Name\t  [").append(_groupBaseName).append("]").toString());
			_trace.traceText(new StringBuffer().append("Group Member Attribute[").append(_groupMemberAttr).append("]").toString());
			_trace.traceText(new StringBuffer().append("Cache Timeout        [").append(_cacheTimeout).append("]").toString());
		}

		// Mettre en place l environement
		_rootEnv.put("java.naming.factory.initial","com.sun.jndi.ldap.LdapCtxFactory");
		_rootEnv.put("java.naming.factory.url.pkgs","com.ibm.jndi");
		_rootEnv.put("java.naming.provider.url", new StringBuffer().append("ldap://").append(server).toString());
		_rootEnv.put("java.naming.security.principal", user);
		_rootEnv.put("java.naming.security.credentials", pwd);

		if(_trace.isDebugging())
		{
			// Masquer le mot de passe dans la trace
			Properties tracedEnv = (Properties)_rootEnv.clone();
			tracedEnv.put("java.naming.security.credentials", "********");
			_trace.traceText(new StringBuffer().append(_name).append(" = ").append(tracedEnv.toString()).toString());
		}

		// Decomposer la liste des attributs
		StringTokenizer sttAttrList = new StringTokenizer(attrList,";");
		// The two extra slots put the login and name attributes first, e.g. with the defaults and
		// Attributes "mail;phone" the array is {uid, cn, mail, phone}; these are the only
		// attributes the user search returns.
		_attributes = new String[sttAttrList.countTokens()+2];
		int idx=0;
		_attributes[idx++] = _userLoginAttr;
		_attributes[idx++] = _userNameAttr;

		while(sttAttrList.hasMoreTokens())
		{
			_attributes[idx++] = sttAttrList.nextToken();
		}
	}

	// -----------------------------------------------------------------------
	// Acces aux donnees
	// -----------------------------------------------------------------------
	public synchronized CATIUser getUserFromLogin(String login)
	{
		if(_trace.isDebugging())
		{
			_trace.traceEntry("CATPODriverLDAP.getUserFromLogin",new Object[]{login});
		}

		// Verifier si on est deja dans le cache
		StringBuffer buf = new StringBuffer(_prefix);
		buf.append(login);
		User user = (User)_users.get(buf.toString());

		// A cache hit is returned as is; expiry happens only when cleanup runs after a later miss
		// loads a user.
		if(user != null)
		{
			return user;
		}

		InitialDirContext ldap = null;
		NamingEnumeration ntlEnum = null;

		try
		{
			// A new connection per miss, closed in the finally block whatever path returns.
			ldap = new InitialDirContext(_rootEnv);
		}
		catch(NamingException ex)
		{
			_trace.traceText(new StringBuffer().append("Exception while connecting to LDAP :").append(ex.getMessage()).toString());
			return null;
		}

		try
		{
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningAttributes(_attributes);

			// Escaped before it is placed in either filter form, so '*' or parentheses in the
			// login cannot change the filter's structure.
			String filterLogin = escapeFilterValue(login);

			// Remplacer l attribut par le login dans le filtre
			int idx = _userLoginAttr.indexOf('%');

			if(idx >= 0)
			{
				String strFilter = _userLoginAttr;

				while(idx >= 0)
				{
					StringBuffer buffer = new StringBuffer(strFilter.substring(0,idx));
					buffer.append(filterLogin);
					buffer.append(strFilter.substring(idx+1));
					strFilter = buffer.toString();
					// The next search starts after the inserted text, so a '%' inside the login
					// itself is not substituted again and the loop ends.
					idx = strFilter.indexOf('%', idx + String.valueOf(filterLogin).length());
				}

				try
				{
					ntlEnum = ldap.search(_baseName,strFilter,controls);
				}
				catch(NamingException ex)
				{
					ex.printStackTrace();
					return null;
				}
			}
			else
			{
				try
				{
					// Plain form: attribute=value, e.g. "uid=jdoe".
					ntlEnum = ldap.search(_baseName, new StringBuffer().append(_userLoginAttr).append("=").append(filterLogin).toString(), controls);
				}
				catch(NamingException ex)
				{
					ex.printStackTrace();
					return null;
				}
			}

			if (ntlEnum == null)
			{
				_trace.traceText("No LDAP result to search");
				return null;
			}

			// Only the first matching entry is used; any further matches are ignored.
			if(ntlEnum.hasMoreElements()==true)
			{
				SearchResult searchResult = (SearchResult)ntlEnum.nextElement();

				// Recuperer le nom
				Attributes attrs = searchResult.getAttributes();
				Attribute attr = attrs.get(_userNameAttr);
				String name = null;

				try
				{
					// The name must come back as a String; a missing or non-string value leaves
					// name null and the lookup fails without caching anything.
					Object value = attr == null ? null : attr.get();

					if(value instanceof String)
					{
						name = (String)value;
					}
				}
				catch(NamingException ex)
				{
					ex.printStackTrace();
					return null;
				}

				if(name == null)
				{
					_trace.traceText("No valid LDAP result to search");
					return null;
				}

				// Creer l'utilisateur
				user = new User(new StringBuffer().append(_prefix).append(login).toString(),login,name);
				_users.put(new StringBuffer().append(_prefix).append(login).toString(),user);

				Vector tmp = new Vector();
			    try
			    {
			    	// getName gives the entry's name as a JNDI composite name, quoted when it holds a '/'.
			    	tmp.addElement(new CompositeName(searchResult.getName()).get(0));
			    }
			    catch(NamingException ex)
			    {
			    	ex.printStackTrace();
			    }
			    // getName is relative to the search base, so "dn" here lacks _baseName; the group
			    // search appends it again. If parsing fails the list stays empty and
			    // getAttribute("dn") returns null.
			    user._attributes.put("dn",tmp);

				// attr.get() yields only the first value, so each attribute of the entry
				// contributes one value to its Vector.
				for(Enumeration tmpEnum = attrs.getAll();tmpEnum.hasMoreElements();)
				{
					attr = (Attribute)tmpEnum.nextElement();
					String value = null;

					try
					{
						value = attr.get().toString();
					}
					catch(NamingException ex)
					{
						ex.printStackTrace();
					}

					if(value != null)
					{
            			if(_trace.isDebugging())
            			{
					    	_trace.traceText(new StringBuffer().append("  Attribute ").append(attr.getID()).append("=").append(value).toString());
					    }

						// Memoriser l'attribut
						Vector valueList = (Vector)user._attributes.get(attr.getID());

						if(valueList == null)
						{
							valueList = new Vector();
							user._attributes.put(attr.getID(),valueList);
						}

						valueList.addElement(value);
					}
				}

				// Charger ses groupes
				if( _groupBaseName != null
					&&  _groupMemberAttr != null
					&&  _groupNameAttr != null
					&&  _groupBaseName.length() != 0
					&&  _groupMemberAttr.length() != 0
					&&  _groupNameAttr.length() != 0)
				{
					// Lecture des valeurs possibles des attributs
					StringTokenizer sttGroupMemberAttr = new StringTokenizer(new String(_groupMemberAttr),";");

					// Each member attribute name gets its own search; a group matched by two of
					// them is added to the user's list twice, since addElement does not check for
					// duplicates.
					while(sttGroupMemberAttr.hasMoreTokens())
					{
						String currMemberAttr = sttGroupMemberAttr.nextToken();

						// Rechercher les groupes
						SearchControls controls1 = new SearchControls();
						// One level below the group base only; entries deeper under it are not
						// found.
						controls1.setSearchScope(SearchControls.ONELEVEL_SCOPE);

						controls1.setReturningAttributes(new String[]{_groupNameAttr});

						NamingEnumeration tmpNtl = null;


						try
						{
							// Rebuilds the full DN, e.g. "uid=jdoe,ou=people" plus base
							// "o=example" gives "uid=jdoe,ou=people,o=example".
							StringBuffer bufFilterGroup = new StringBuffer().append(user.getAttribute("dn")).append(",").append(_baseName);
							// With defaults the filter reads
							// "(&(cn=*)(member=uid=jdoe,ou=people,o=example))", the DN escaped
							// like the login.
							tmpNtl = ldap.search(_groupBaseName,new StringBuffer().append("(&(").append(_groupNameAttr).append("=*)(").append(currMemberAttr).append("=").append(escapeFilterValue(bufFilterGroup.toString())).append("))").toString(),controls1);
						}
						catch(NamingException ex)
						{
							// A failed search skips only this member attribute; the loop goes on
							// with the next one.
							ex.printStackTrace();
						}

						if(tmpNtl != null)
						{
							while(tmpNtl.hasMoreElements())
							{
								searchResult = (SearchResult)tmpNtl.nextElement();

								String grpPrintableName = null;
								try
								{
									// If reading fails the name stays null and the entry is
									// skipped.
									grpPrintableName = searchResult.getAttributes().get(_groupNameAttr).get().toString();
								}
								catch(NamingException ex)
								{
								}

								if(grpPrintableName != null)
								{
									// Group objects are shared across users through _groups, so
									// the same name always maps to one instance.
									Group group = (Group)_groups.get(grpPrintableName);

									if(group == null)
									{
										group = new Group(grpPrintableName);
										_groups.put(grpPrintableName,group);
									}

									user._groups.addElement(group);
									if(_trace.isDebugging())
									{
										_trace.traceText(new StringBuffer().append("User ").append(user.getName()).append(" belongs to Group :").append(grpPrintableName).toString());
									}
								}
							}

							// Liberer les resultats
							try
							{
								tmpNtl.close();
							}
							catch(NamingException ex)
							{
								ex.printStackTrace();
							}
						}
					}
				}

				// Rajouter le groupe "Everybody" dans l'appartenance de l'utilisateur
				user._groups.addElement(_po.getEverybody());

				// faire le menage dans le cache
				cleanup(_cacheTimeout);
			}
			else
			{
				// No entry matched: nothing is cached, and the finally block still closes the
				// connection.
				return null;
			}
		}
		finally
		{
			// Liberer les resultats
			if(ntlEnum != null)
			{
				try
				{
					ntlEnum.close();
				}
				catch(NamingException ex)
				{
					ex.printStackTrace();
				}
			}

			// Fermer la connexion
			if(ldap != null)
			{
				try
				{
					ldap.close();
				}
				catch(NamingException ex)
				{
					ex.printStackTrace();
				}
			}
		}

		// Reached only after a fresh load; cache hits returned earlier.
		return user;
	}

	// Echapper les caracteres speciaux d'une valeur de filtre LDAP (RFC 4515)
	private static String escapeFilterValue(String value)
	{
		// Null in, null out, so callers get no filter text for a null login.
		if(value == null)
		{
			return null;
		}

		StringBuffer buf = new StringBuffer();

		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);

			switch(c)
			{
				// Each character is mapped alone, e.g. "a*(b" becomes "a\2a\28b"; '%' passes
				// through unchanged.
				case '\\':	buf.append("\\5c");	break;
				case '*':	buf.append("\\2a");	break;
				case '(':	buf.append("\\28");	break;
				case ')':	buf.append("\\29");	break;
				case '\0':	buf.append("\\00");	break;
				default:	buf.append(c);
			}
		}

		return buf.toString();
	}

	public synchronized CATIUser getUserFromID(String id)
	{
		// IDs with another driver's prefix are rejected with null.
		if(id.startsWith(_prefix) == false)
		return null;

		return getUserFromLogin(id.substring(_prefix.length()));
	}

	public String getName()
	{
		return _name;
	}

	public Enumeration getUsers()
	{
		return null;
	}

	public Enumeration getGroups()
	{
		// Charger la liste des groupes possibles
		if(_groupBaseName != null && _groupMemberAttr != null && _groupNameAttr != null &&
			_groupBaseName.length() != 0 && _groupMemberAttr.length() != 0 && _groupNameAttr.length() != 0)
		{
			InitialDirContext ldap = null;
			NamingEnumeration ntlEnum = null;

			try
			{
				ldap = new InitialDirContext(_rootEnv);

				// No scope is set, so the JNDI default of one level below the group base applies.
				SearchControls controls = new SearchControls();

				controls.setReturningAttributes(new String[]{_groupNameAttr});
				StringBuffer bufFilter = new StringBuffer("(&(");
				bufFilter.append(_groupNameAttr);

				// With defaults the filter is "(&(cn=*))", matching every entry that has a group
				// name.
				bufFilter.append("=*))");
				ntlEnum = ldap.search(_groupBaseName,bufFilter.toString(),controls);

				if(ntlEnum != null)
				{
					while(ntlEnum.hasMoreElements())
					{
						SearchResult searchResult = (SearchResult)ntlEnum.nextElement();

						String strValueOfCurrentGroup = null;

						strValueOfCurrentGroup = searchResult.getAttributes().get(_groupNameAttr).get().toString();

						// Existing Group objects are kept so references already held by cached
						// users stay the same instances.
						if(strValueOfCurrentGroup != null && ((Group)_groups.get(strValueOfCurrentGroup)) == null)
						{
							Group group = new Group(strValueOfCurrentGroup);
							_groups.put(strValueOfCurrentGroup,group);
						}
					}
				}
			}
			catch(NamingException ex)
			{
				// Any failure stops the scan; groups loaded up to that point remain in _groups.
				ex.printStackTrace();
			}
			finally
			{
				// Liberer les resultats
				try
				{
					if(ntlEnum != null)
					{
						ntlEnum.close();
					}

					// Fermer la connexion
					if(ldap != null)
					{
						ldap.close();
					}
				}
				catch(NamingException ex)
				{
					ex.printStackTrace();
				}
			}
		}

		// Stored under the key "Everybody" but with the PO's Everybody ID; this is a new Group,
		// not the object getUserFromLogin adds to users.
		if(_groups.get("Everybody") == null)
		{
			Group group = new Group(_po.getEverybody().getID());
			_groups.put("Everybody",group);
		}
		// Enumerates the shared table itself, not a copy.
		return _groups.elements();
	}

	public Enumeration getGroupsFromLogin(String login)
	{
		Enumeration grps = null;
		// Returns null when the login is not found or the directory cannot be reached.
		CATSecurityID su = getUserFromLogin(login);

		if(su != null)
		{
			grps = su.getParents();
		}

		return grps;
	}

	private class User implements CATIUser
	{
		public User(String id,String login,String name)
		{
			_id		= id;
			_login	= login;
			_name	= name;

			Date date = new Date();
			// Seconds since the epoch, compared against the timeout in cleanup.
			_timestamp = date.getTime()/1000;
		}

		public Enumeration getParents()
		{
			// A copy, so the caller's enumeration is not affected if the user's group list changes
			// later.
			return new Vector(_groups).elements();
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
			// Has a value only if "mail" was among the fetched attributes, as it is with the
			// default Attributes setting.
			return getAttribute("mail");
		}

		public String getAttribute(String name)
		{
			String[] values = getAttributeValues(name);

			if(values == null)
			{
			 	return null;
			}

			if(values.length == 0)
			{
			 	return null;
			}

			// The first stored value; getUserFromLogin stores only one value per attribute.
			return values[0];
		}

		public String[] getAttributeValues(String name)
		{
			Vector values = (Vector)_attributes.get(name);

			if(values == null)
			{
				return null;
			}

			// An empty list is treated like a missing attribute.
			if(values.size() == 0)
			{
			 	return null;
			}

			String[] strings = new String[values.size()];
			values.copyInto(strings);
			return strings;
		}

		public String _id;
		public String _login;
		public String _name;
		public String _mail;
		public Vector _groups	= new Vector();
		public Hashtable _attributes = new Hashtable();
		public long _timestamp;
	}

	public class Group implements CATIGroup
	{
		public Group(String id)
		{
			_id = id;
		}

		public Enumeration getParents()
		{
			// Groups have no parents; callers get null rather than an empty enumeration.
			return null;
		}

		public String getID()
		{
			return _id;
		}

		private String _id;
	}

	public synchronized void cleanup(int timeout)
	{
		// Expiry uses a strict comparison, e.g. with timeout 3600 a user stamped at 1000 is kept
		// at time 4600 and removed at 4601.
		if(timeout != 0)
		{
			Date date = new Date();
			long currTs = date.getTime()/1000;
			// Expired users are collected first and removed afterwards, so the table is not
			// changed while its enumeration is being walked.
			Vector toBeRemoved = null;

			// faire le menage
			for(Enumeration enm = _users.elements();enm.hasMoreElements();)
			{
				User user = (User)enm.nextElement();

				if(currTs - user._timestamp > timeout)
				{
					if(toBeRemoved == null)
					{
						toBeRemoved = new Vector();
					}

					toBeRemoved.addElement(user);
				}
			}

			if(toBeRemoved != null)
			{
				// Enlever les elements
				for(Enumeration enm=toBeRemoved.elements();
					enm.hasMoreElements();)
				{
				  	User user = (User)enm.nextElement();
				  	if(_trace.isDebugging())
				  	{
				    	_trace.traceText(new StringBuffer().append("Remove [").append(user.getID()).append("] from cache").toString());
				  	}
				  	// getID equals the cache key, so this removes exactly the expired entry.
				  	_users.remove(user.getID());
				}
			}
		}
		else
		{
			// Vider le cache
			_users = new Hashtable();

			// Timeout 0: the whole table was replaced above instead of expiring entries one by
			// one.
			if(_trace.isDebugging())
			{
				_trace.traceText(new StringBuffer().append("Cache cleared for instance ").append(_name).toString());
			}
		}
		if(_trace.isDebugging())
		{
			_trace.traceText(new StringBuffer().append(_users.size()).append(" users in cache for instance ").append(_name).toString());
		}
	}

	// ----------------------------------------------------------------------
	// Variables membres
	// ----------------------------------------------------------------------
	private Properties	_rootEnv;					// Environnement LDAP
	/**
	 * Keyed by "<name>:<login>", holding User objects.
	 */
	private Hashtable	_users;						// Data Cache
	private int 		_cacheTimeout;				// Temps de garder dans le cache en s
	private String[]	_attributes;				// Liste des Attributs recherches
	private String 		_prefix;					// Prefixe des IDs des Utilisateur ("<name>:")
	private String		_baseName;					// Base de Recherche de l'utilisateur
	private String		_userLoginAttr;				// Nom de l'attribut Login
	private String		_userNameAttr;				// Nom de l'attribut Nom
	private String 		_groupNameAttr;				// Unique identifier associated with the group
	private String 		_groupMemberAttr;			// DN for members of the group
	private String 		_groupBaseName;				// DN pour la base de recherche des groupes
	/**
	 * Group objects keyed by the value of the group name attribute, filled by both
	 * getUserFromLogin and getGroups.
	 */
	private Hashtable	_groups;
	private String		_name;						// Nom de l'instance
	private CATPO		_po;						// Reference a l'objet PO
	private CATEnvironment _env;

	// ----------------------------------------------------------------------
	// Gestion des traces
	// ----------------------------------------------------------------------
	private static CATIMonitor _trace = CATMonitorManager.get("PO");
}
