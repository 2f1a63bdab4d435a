/*
 * Loads users and groups from one XML file when constructed, then answers lookups from two
 * in-memory tables. Top-level group elements are read in a first pass so that user elements in the
 * second pass can reference groups declared anywhere in the file. User keys are prefixed with the
 * driver name, so getUserFromLogin adds the prefix while getUserFromID expects the full key. A
 * missing file leaves the driver with no users and only the shared Everybody group.
 */
package com.lanvebex.catjsystem.catjsypo;

import com.lanvebex.catjsystem.CATSecurityID;
import com.lanvebex.catjsystem.CATSetting;
import com.lanvebex.catjsystem.CATXMLNode;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjsystem.catjsymonitor.CATIMonitor;
import com.lanvebex.catjsystem.catjsymonitor.CATMonitorManager;
import com.lanvebex.catjsystem.catjsysetting.CATSettingException;
import com.lanvebex.catjsystem.catjsyxmlapp.CATXmlDefaultNode;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** <b><dfn>P&O HR Driver based on File</dfn></b>.
  * <br><p>This class aims to provide P&O related informations from an XMLfile</p>
  *
*/
public final class CATPODriverFile implements CATIPODriver {


	/** a <b><dfn>group driver</dfn></b>.
	  * <br><p>This class aims to provide informations such as the 
	  * <b>group</b> name and its parents. </p>
	  */
	private class Group implements CATIGroup {
		public Group(String name) {
			_name = name;
		}
		/**
		  * Gets the parents of the current group.
		  *  <br><b>Role:</b> to retrieve the group parent name 
		  * @return  a <tt>Vector</tt> with group parent name 
		*/
		public Enumeration getParents()
		{
			// Each file group reports only Everybody as its parent; group nesting is not read from
			// the file.
			Vector vector = new Vector();
			vector.addElement(_po.getEverybody());
			return vector.elements();			
		}
		public String getID()
		{
			return _name;
		}
		public String _name;
	}

	     public  CATPODriverFile(	CATPO po,
									String name, 
									CATEnvironment env) 
		{
			_trace.traceEntry("CATPODriverFile ctor", new Object[] {po, name, env});
			
			_po = po;
			_name = name;
			String fileName = "";

			// Seeding the lowercase key everybody lets a groupref with ref everybody resolve to
			// the shared Everybody group; getGroups also returns it, and CATPO.getGroups filters
			// it out by ID.
			_groups.put("everybody",_po.getEverybody());
			// In ODT mode the driver name is itself the file path; otherwise the path comes from
			// Path in section PO_File_<name>, with a fixed default.
			if (po.getODTMode())
			{
				fileName = name;
			}
			else
			{
				try
				{
					_settings = new CATSetting(env, false);

					String settingSection = "PO_File_" + name;

					fileName = _settings.getString(settingSection, "Path", "E:\\po.xml");
				}
				catch (CATSettingException e)
				{
					e.printStackTrace();
				}
			}
			try
			{
				_trace.traceText("parsing file: "+fileName);
				CATXmlDefaultNode document = 
						CATXMLNode.createNode(new FileReader(fileName));

				for (Enumeration elements =  document.getChildren();elements.hasMoreElements(); ) 
				{
					CATXMLNode child = (CATXMLNode) elements.nextElement();
					if ( child.tagIs("group"))
					{
						String gname = child.getAttr("id", null);
						if (null != gname)
						{
							_groups.put(gname, new Group(gname));
						}
						else
						{
							System.err.println("Error: missing 'Name' attribute for <Group> tag");
						}
					}
				}    
				for (Enumeration elements =  document.getChildren(); elements.hasMoreElements(); ) 
				{
					CATXMLNode child = (CATXMLNode) elements.nextElement();
					if ( child.tagIs("user"))
					{
						String id = child.getAttr("id", null);
						String userName = child.getAttr("name", null);
						String email = child.getAttr("email", null);
						User usr = null;
						if (null != email)
						{
							// Example: driver Local and id jdoe give the table key Local:jdoe;
							// getUserFromLogin("jdoe") rebuilds that key, while getUserFromID
							// needs it whole.
							usr =  new User(name+":"+id, id, userName, email);
						}
						else
						{
							usr =  new User(name+":"+id, id, userName);
						}

						for (Enumeration elements2 =  child.getChildren(); elements2.hasMoreElements(); ) 
						{
							CATXMLNode child2 = (CATXMLNode) elements2.nextElement();
							if ( child2.tagIs("groupref"))
							{
								String gref = child2.getAttr("ref", null);
								if(null != gref)
								{
									// A groupref must name a group id from the first pass or
									// everybody; unknown or missing refs are reported on stderr
									// and skipped.
									CATIGroup grp = (CATIGroup) _groups.get(gref);
									if(null != grp)
									{  
										usr._groups.addElement(grp);
									}
									else
									{
										System.err.println("Error: invalid group reference "+gref+" for user "+userName);
									}
								}
								else
								{
									System.err.println("Error: missing group reference for user "+userName);
								}
							}
						}
						// A user left with no valid group gets Everybody.
						if (usr._groups.isEmpty())
							usr._groups.addElement(_po.getEverybody());
						// A repeated id overwrites the earlier user under the same key.
						_users.put(name+":"+id, usr);
					}
				}

			}
			catch(FileNotFoundException e) 
			{
				// Also reached when a settings failure leaves fileName empty; the driver stays
				// usable with no users.
				System.out.println("File not found for PODriverFile");
			}
			_trace.traceExit("CATPODriverFile ctor", null);
		}

	    /**
		  * Gets the  <b>Users</b> <tt>CATIUser</tt> from login.
		  *  <br><b>Role:</b> to retrieve  users with login. 
		  * @return <tt>CATIUser</tt> the P&O user.
		 **/
		public CATIUser getUserFromLogin(String login) 
		{
			return (CATIUser)_users.get(_name+":"+login);
		}
		   	      
        /**
		  * Gets the <b>User</b> <tt>CATIUser</tt> from its ID.
		  *  <br><b>Role:</b> to retrieve a user with id. 
		  * @return a <tt>CATIUser</tt> 
		 **/
		public CATIUser getUserFromID(String id) 
		{
			return (CATIUser)_users.get(id);
		}
		public Enumeration getUsers() 
		{
			_trace.traceEntry("CATPODriverFile.getUsers", null);
			Enumeration enumeration = _users.elements();
			_trace.traceExit("CATPODriverFile.getUsers", null);
			return enumeration;
		}

   		public Enumeration getGroups() 
		{
			_trace.traceEntry("CATPODriverFile.getGroups", null);
			Enumeration enumeration = _groups.elements();
			_trace.traceExit("CATPODriverFile.getGroups", null);
			return enumeration;
		}

		public Enumeration getGroupsFromLogin(  String login) 
		{
			Enumeration enumeration = null;
			// Returns the user's parents as its User class reports them, or null for an unknown
			// login.
			CATSecurityID user = getUserFromLogin(login);
			if(null != user) {
				enumeration = user.getParents();
			}
			return enumeration;
		}
    /**
     * Keyed by group id, plus the seeded everybody key.
     */
    private Hashtable _groups = new Hashtable();
	private Hashtable _users = new Hashtable();
	private CATPO _po;
	private CATSetting _settings; 
	private final String _name;
	private static CATIMonitor _trace = CATMonitorManager.get("PO");
}
