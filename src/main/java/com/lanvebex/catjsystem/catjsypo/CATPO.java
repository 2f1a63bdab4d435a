/*
 * Merges users and groups from an ordered list of pluggable directory drivers into one view, with
 * three built-in security IDs answered before any driver is asked. init reads a '%'-separated
 * driver order and a type for each driver name from the CATPOManager settings section. loadClasses
 * then finds each type's XML definition under the install path, builds the named class by
 * reflection and appends it to _drivers. Lookups walk _drivers in that load order and take the
 * first non-null answer, while listings merge all drivers and drop duplicates. The static methods
 * edit the stored order and types, which only take effect at the next init.
 */
package com.lanvebex.catjsystem.catjsypo;

import com.lanvebex.catjsystem.CATSecurityID;
import com.lanvebex.catjsystem.CATServer;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.CATSetting;
import com.lanvebex.catjsystem.CATUtilities;
import com.lanvebex.catjsystem.CATXMLNode;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjsystem.catjsymonitor.CATIMonitor;
import com.lanvebex.catjsystem.catjsymonitor.CATMonitorManager;
import com.lanvebex.catjsystem.catjsysetting.CATSettingException;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/** <b><dfn>P&O : Persons & Organizations module</dfn></b>.
  * <br><b>Role</b>: to list all company users and groups (and parents groups)
  * based on multiple P&O HR Drivers handled by CATPODriver<br>
*/
public final class CATPO extends CATServer {
	 /**
	  * Special security ID Administrator used to manage security in CATIA
	  */
    private User _administrator= new User("Administrator","Administrator","Administrator");
    /**
     * Static, unlike the other two built-in IDs, so every CATPO instance hands out the same
     * Everybody object; it is also the fallback group in getGroupIDsFromUser and getGroups.
     */
    static User _everybody= new User("Everybody","Everybody","Everybody");
	/**
	  * Special security ID Anonymous used to manage no security in CATIA
	  */
    private User _anonymous= new User("Anonymous","Anonymous","Anonymous");

	/**
	  * Retrieves the  ID <b>Administrator </b><tt>CATSecurityID</tt>.
	  *  <br><b>Role:</b> to retrieve the administrator P&O ID.
	  * @return the P&O Administrator account.
	*/
    public CATSecurityID getAdministrator()
    {
        return _administrator;
    }

	/**
	  * Retrieves the  ID <b>Anonymous </b><tt>CATSecurityID</tt>.
	  *  <br><b>Role:</b> to retrieve the anonymous ID.
	  * @return the P&O Anonymous ID.
	*/
    public CATSecurityID getAnonymous()
    {
        return _anonymous;
    }
		/**
	  * Retrieves the  ID <b>Everybody </b><tt>CATSecurityID</tt>.
	  *  <br><b>Role:</b> to retrieve  the group Everybody 
	  * @return  the P&O Everybody group.
	*/
    public CATSecurityID getEverybody()
    {	
        return _everybody;
    }
	/**
	 * A null login means Anonymous, and the three built-in logins are matched before any driver,
	 * so no driver can supply its own user under those logins. Drivers are asked in load order and
	 * the first non-null answer wins; a loaded CATPODriverImport answers every login, so drivers
	 * after it are never reached here. Returns null when no driver knows the login.
	 */
	public CATIUser getUserFromLogin(String login) 
	{
        
		if(login == null)
                    return _anonymous; 
		if(_anonymous._login.equals(login)) 
			return _anonymous;
		if(_administrator._login.equals(login)) 
			return _administrator;
		if(_everybody._login.equals(login)) 
			return _everybody;

		Enumeration enumeration = _drivers.elements();
		while(enumeration.hasMoreElements()) {
			CATIUser ret = ((CATIPODriver)enumeration.nextElement()).getUserFromLogin(login);
			if(ret != null)
				return ret;
		}
		return null;
	}

	/**
	 * Same resolution order as getUserFromLogin but on IDs; a driver may key IDs differently from
	 * logins, as CATPODriverFile does with its name-prefixed keys.
	 */
	public CATIUser getUserFromID(String id) 
	{       
		if(id == null) 
			return _anonymous;  
		if(_anonymous._id.equals(id)) 
			return _anonymous; 
		if(_administrator._id.equals(id)) 
			return _administrator;
		if(_everybody._id.equals(id)) 
			return _everybody;

		Enumeration enumeration = _drivers.elements();
		while(enumeration.hasMoreElements()) {
			CATIUser ret = ((CATIPODriver)enumeration.nextElement()).getUserFromID(id);
			if(ret != null)
				return ret;
		}
		return null;
	}
	

	/**
	 * Collects the distinct group IDs that the drivers return for the user's login, keeping
	 * first-seen order and checking each ID with a linear scan. Example: driver A gives g1, g2 and
	 * driver B gives g2, g3, yielding [g1, g2, g3]. Drivers that return null add nothing.
	 */
	public ArrayList getGroupIDsFromUser(CATIUser user) 
	{
		ArrayList ret = new ArrayList();
		if(null != user) 
		{
			String login = user.getLogin();
			Enumeration enumeration = _drivers.elements();
			while(enumeration.hasMoreElements()) 
			{
				Enumeration e = ((CATIPODriver)enumeration.nextElement()).getGroupsFromLogin(login);
				if(e != null) 
				{
					while(e.hasMoreElements()) 
					{
						String groupID = ((CATIGroup)e.nextElement()).getID();
						boolean bFound = false;
						for(int i = 0; i < ret.size(); i++) 
							if ( groupID.equals(( String ) ret.get(i))) 
							{
								bFound = true;
								break;
							}
						if(false == bFound) {
							ret.add(groupID);
						}
					}
				}
			}
			// A known user with no groups still gets Everybody, but a null user gets an empty
			// list.
			if(0 == ret.size()) 
			{
			    _trace.traceText("No groups defined => add Everybody");
			    ret.add(_everybody.getID());
			}
		}
		return ret;
	}
 
	/**
	 * Despite the name, the enumeration yields CATIUser objects, one per distinct login; when two
	 * drivers report the same login the earlier driver's user is kept. The Hashtable gives no
	 * defined order.
	 */
	public Enumeration 	getUserLogins() {
		
		_trace.traceEntry("CATPO.getUsers",null);
		Enumeration enumeration = null;

        // Hash table containing all different users from all drivers
        Hashtable users = new Hashtable();
        int i = 0;           
		
		// for each driver known...
		enumeration = _drivers.elements();
		_trace.traceText("listing drivers...");
		while(enumeration.hasMoreElements()) {
			
			CATIPODriver driver = (CATIPODriver)enumeration.nextElement();
			_trace.traceText("checking with driver "+driver);

			Enumeration usersE = driver.getUsers();
			
			// Drivers that cannot list users, such as CATPODriverImport, return null and are
			// skipped.
			if (usersE != null) {
				
				for (;usersE.hasMoreElements(); ) {
					
					CATIUser usr = (CATIUser) usersE.nextElement();
					String login = usr.getLogin();
					_trace.traceText("found user login="+login);
			
					if ( users.get(login) == null ) {
						
						users.put(login,usr);
						i++;	
					}						
				}				
			}			
		}
		
		enumeration = users.elements();
	    _trace.traceExit("CATPO.getUsers",enumeration);
		return enumeration;		
	}


	// Groups
	public Enumeration getGroups()
	{
		// Merges groups from all drivers keyed by ID, the first driver winning on duplicates, and
		// places the shared Everybody first in the result.
		_trace.traceEntry("CATPO.getGroups",null);
		Enumeration enumeration = null;
		
		// Hash table containing all different groups from all drivers
        Hashtable groups = new Hashtable();
        int i = 0;           
		
		// for each driver known...
		enumeration = _drivers.elements();
		_trace.traceText("listing drivers...");
		while(enumeration.hasMoreElements()) {
			
			CATIPODriver driver = (CATIPODriver)enumeration.nextElement();
			_trace.traceText("checking with driver "+driver);

			Enumeration grps = driver.getGroups();
			
			if (grps != null) {
				
				for (;grps.hasMoreElements(); ) {
					
					CATIGroup grp = (CATIGroup) grps.nextElement();
					String groupid = grp.getID();
					_trace.traceText("found groupid="+groupid);
			
					// A driver group whose ID is Everybody is dropped so it is not listed twice;
					// CATPODriverFile, for one, returns the shared Everybody among its groups.
					if ( !(groupid.equals("Everybody")) ) {
					
						if ( groups.get(groupid) == null ) {
							
							groups.put(groupid,grp);
							i++;	
						}						
					}
				}				
			}			
		}
		
		// add 'Everybody group too for nothified users'
		if ( i> 0 ) {

			// Capacity 1+i holds Everybody plus the i distinct groups counted above. Example: two
			// drivers giving A, B and B, C make i = 3 and a result of Everybody followed by A, B,
			// C in Hashtable order.
			Vector vector = new Vector(1+i);
			vector.addElement(_everybody);
			for (Enumeration enumGrps =  groups.elements();enumGrps.hasMoreElements(); ) {   	         
				vector.addElement(enumGrps.nextElement());
			}
			enumeration = vector.elements();		
		}
		else {
			
			_trace.traceText("no group defined => return dummy 'EveryBody' group");
			Vector vector = new Vector();
			vector.addElement(_everybody);;
			enumeration = vector.elements();		
		}
	    _trace.traceExit("CATPO.getGroups",enumeration);
		return enumeration;
	}

	/**
	 * Clearing first means a second init replaces the drivers rather than appending to them. Each
	 * order entry becomes one loadClasses call, so the order string decides lookup priority; an
	 * entry whose type has no definition file or whose class fails to load is skipped.
	 */
	public void init(CATEnvironment env) 
	{
		_trace.traceEntry("CATPO.init", new Object[] {env});
		_drivers.removeAllElements();

		CATSetting setting = new CATSetting(env,false);

		String [] order = getDriversOrder(setting);
		
		for(int i=0; i<order.length; i++) 
		{
			String type = getDriverType(setting, order[i]);
			loadClasses(env, order[i], type);
		}
		
		_trace.traceExit("CATPO.init", null);
	}

	
	/**
	 * Replaces all drivers with a single Import-type driver named FirstImport; the string argument
	 * is not read here.
	 */
	public void switchODTMode(String s, CATEnvironment env)
	{
		_drivers.removeAllElements();
		// The flag is set before loading so the driver constructor already sees it; nothing shown
		// resets it, so once set it stays true for this instance.
		ODTMode = true;
		loadClasses(env, "FirstImport", "Import");
	}

	public boolean getODTMode()
	{
		return ODTMode;
	}
	/**
	 * In ODT mode path is both the driver name and, for CATPODriverFile, the path of the XML file
	 * to read.
	 */
	public void runODTMode(String path, CATEnvironment env)
	{
		// Set before loadClasses because CATPODriverFile's constructor reads this flag to use the
		// driver name as its file path.
		_drivers.removeAllElements();
		ODTMode = true;
		loadClasses(env, path, "File");
	}
	

	/**
	 * Returns the loaded drivers in lookup order, which is the order in which loadClasses appended
	 * them.
	 */
	public Enumeration getDrivers()
	{
		Enumeration enumeration = null;		
		_trace.traceEntry("CATPO.getDrivers", null);
		enumeration = _drivers.elements();	  
		_trace.traceExit("CATPO.getDrivers", enumeration);
		return enumeration;
	}
	
  
	private void loadClasses(CATEnvironment env, 
							 String driverName, 
							 String driverType) 
	{
		_trace.traceEntry(	"CATPO.loadClasses", 
							new Object[] {env, driverName, driverType});
		// Build path to XMLPODriver file
		String catInstallPath = env.getValue("CATInstallPath", null);
		if ( null == catInstallPath ) 
		{
			System.err.println("Parameter CATInstallPath not set, init failed.");
			return;
		}

		File podriverFile = CATUtilities.searchFile(catInstallPath, 
													"resources/podriver/"+driverType+XMLPODriver);
		if(null == podriverFile ) 
		{
			_trace.traceText("No XML definition file found for type "+driverType);
			return;
		}
		
		CATXMLNode pXmlNode = CATXMLNode.createNode(podriverFile);
		if(null == pXmlNode ) 
		{
			_trace.traceText("Failed to parse XML definition file "+podriverFile);
			return;
		}

		// The root element's Class attribute names the driver implementation.
		String className = pXmlNode.getAttr("Class", null);
		_trace.traceText("className: "+className);
        
		if(className == null) 
		{
			_trace.traceText("Invalid XML definition file "+podriverFile);
		}

		try {
			Class classe = Class.forName(className);
			Object[] args = new Object[ 3 ];
			// Only the first public constructor is used, called with this CATPO, the driver name
			// and the environment, so a driver class is expected to expose exactly one public
			// constructor of that shape, as CATPODriverFile and CATPODriverImport do.
			Constructor[] cs = classe.getConstructors();

			args[0] = this;
			args[1] = driverName;
			args[2] = env;

			_trace.traceText("Constructor[]: " + cs[0].toString());
			_trace.traceText("Register PO driver " + "[" +driverType + "]" + "\t" );
			// Appending here fixes the driver's position in lookup order.
			_drivers.addElement(cs[0].newInstance(args));
		}

		catch (ClassNotFoundException e) 
		{
			_trace.traceText("Failed to register P&O Driver "
								+ "["+driverType+"]"
								+" - Class not found: "+className);
		}
		catch (Throwable t) 
		{
		    // Anything else, such as a constructor that throws or an argument list that does not
		    // match, is traced with its stack trace and the driver is dropped.
		    _trace.traceText("Failed to register P&O Driver "+"["+driverType+"]");
			t.printStackTrace();
		}
		_trace.traceExit("CATPO.loadClasses", null);

	} // end loadClasses()

	/**
	 * Reads Order from CATPOManager and splits it on '%', where StringTokenizer skips empty
	 * tokens: A%%B gives [A, B]. An empty value, or a settings failure that leaves order null,
	 * falls back to the single entry ImportFromWAS, so the result always has at least one entry.
	 */
	public static String[] getDriversOrder(CATSetting setting) {

		_trace.traceEntry("CATPO.getDriversOrder", new Object[] { setting });
		boolean bUseDefault = true;
		String order[] = null;
		try {
			String orderSetting = setting.getString("CATPOManager", "Order", "");
			StringTokenizer tokenizer = new StringTokenizer(orderSetting, "%");
			order = new String[tokenizer.countTokens()];
			int i = 0;

			while (tokenizer.hasMoreTokens()) {
				order[i++] = tokenizer.nextToken();
			}
			bUseDefault = (order.length == 0);
		} catch (CATSettingException e) {
			e.printStackTrace();
		}
		if (bUseDefault) {
			order = new String[1];
			order[0] = "ImportFromWAS";
		}
		if (_trace.isTracing(0)) {
			int nb = order.length;
			if (nb > 0) {
				for (int i = 0; i < nb; i++)
					_trace.traceExit("CATPO.getDriversOrder[" + i + "]=",
							order[i]);
			} else
				_trace.traceExit("CATPO.getDriversOrder", order);
		}
		return order;
	}

	/**
	 * Joins the names with '%', the inverse of getDriversOrder; a null or empty array is stored as
	 * an empty string, which reads back as the ImportFromWAS default. Returns false only when the
	 * settings write throws.
	 */
	public static boolean setDriversOrder(CATSetting setting, String order[])
	{
		_trace.traceEntry("CATPO.moveDriverBefore", new Object[] {setting, order});
		String orderSetting = "";
		if (order != null)
		{
			StringBuffer stringbuffer = new StringBuffer(30);
			for (int i = 0; i < order.length; i++)
			{
				if (i > 0)
					stringbuffer.append("%");
				stringbuffer.append(order[i]);
			}
			orderSetting = stringbuffer.toString();
		}
		try {
			setting.setString("CATPOManager", "Order", orderSetting, 0);
			return true;
		} catch (CATSettingException e) {
			e.printStackTrace();
		}
		return false;
	}
	
    /**
     * Swaps the named driver with the one just before it and saves. Example: [A, B, C] with C
     * gives [A, C, B]. The loop starts at 1, so a name already first, or absent, returns false
     * with nothing written.
     */
    public static boolean moveDriverBefore(CATSetting setting, String name)
    {
        _trace.traceEntry("CATPO.moveDriverBefore", new Object[] {setting, name});
        String order[] = getDriversOrder(setting);
        for (int i = 1; i < order.length; i++)
        {
            if (order[i].equals(name))
            {
                String tmp = order[i];
                order[i] = order[i - 1];
                order[i - 1] = tmp;
                return setDriversOrder(setting, order);
            }
        }
        return false;
    } // end moveDriverBefore()

    /**
     * Mirror of moveDriverBefore: swaps with the next entry, and a name already last or absent
     * returns false without writing.
     */
    public static boolean moveDriverAfter(CATSetting setting, String name)
    {
        _trace.traceEntry("CATPO.moveDriverAfter", new Object[] {setting, name});
        String order[] = getDriversOrder(setting);
        for (int i = 0; i < order.length - 1; i++)
        {
            if (order[i].equals(name))
            {
                String tmp = order[i];
                order[i] = order[i + 1];
                order[i + 1] = tmp;
                return setDriversOrder(setting, order);
            }
        }
        return false;
    } // end moveDriverAfter()

    /**
     * Stores the type under key D.<name>, then appends the name to the order if it is not listed
     * yet. Example: order [A] and setDriver B gives [A, B], and a second call only updates the
     * type. If the stored order was empty, the default ImportFromWAS is read and kept ahead of the
     * new name.
     */
    public static void setDriver(CATSetting setting, String name, String type)
    {
        _trace.traceEntry("CATPO.setDriver", new Object[] {setting, name, type});
        try {
            setting.setString("CATPOManager", "D."+name, type, 0);
            String order[] = getDriversOrder(setting);
            for (int i = 0; i < order.length; i++)
            {
                if (order[i].equals(name))
                {
                    return;
                }
            }
            String neworder[] = new String[order.length + 1];
            System.arraycopy(order, 0, neworder, 0, order.length);
            neworder[order.length] = name;
            setDriversOrder(setting, neworder);
        } catch (CATSettingException e) {
            e.printStackTrace();
        }
    } // end setDriver()

    public static void removeDriver(CATSetting setting, String name)
    {
        _trace.traceEntry("CATPO.removeDriver", new Object[] {setting, name});
        try {
            // Deletes the type key and the driver's entries in both the PO_LDAP_<name> and
            // PO_File_<name> sections whatever its type, then removes the name from the order.
            setting.delete("CATPOManager", "D."+name, 0);
            String settingSection = "PO_LDAP_"+name;
            setting.delete(settingSection, "Server", 0);
            setting.delete(settingSection, "User", 0);
            setting.delete(settingSection, "Password", 0);
            setting.delete(settingSection, "RootDN", 0);

            setting.delete(settingSection, "UserLoginAttr", 0);
            setting.delete(settingSection, "UserNameAttr", 0);

            setting.delete(settingSection, "GroupNameAttr", 0);

            setting.delete(settingSection, "GroupNameAttr", 0);

            setting.delete(settingSection, "RootDN", 0);
            setting.delete(settingSection, "CacheTimeout", 0);

            settingSection = "PO_File_"+name;
            setting.delete(settingSection, "Path", 0);

            String order[] = getDriversOrder(setting);
            for (int i = 0; i < order.length; i++)
            {
                if (order[i].equals(name))
                {
                    // Copies the entries before and after index i. Example: [A, B, C] removing B
                    // gives [A, C]; removing the only entry stores an empty order, which then
                    // reads back as ImportFromWAS.
                    String neworder[] = new String[order.length - 1];
                    System.arraycopy(order, 0, neworder, 0, i);
                    System.arraycopy(order, i + 1, neworder, i, order.length - i - 1);
                    setDriversOrder(setting, neworder);
                    return;
                }
            }
        } catch (CATSettingException e) {
            e.printStackTrace();
        }
    } // end removeDriver()

    /**
     * ImportFromWAS is always typed Import regardless of any D. setting; any other name with no
     * setting gets an empty type, and a settings failure gives null.
     */
    public static String getDriverType(CATSetting setting, String name)
    {
        try {
            if (name.equals("ImportFromWAS"))
                return "Import";
            
            return setting.getString("CATPOManager", "D."+name, "");
        } catch (CATSettingException e) {
            return null;
        }
    } // end getDriverType()
	
	/**
	 * Lists the definition file names with the .XMLPODriver suffix found under resources/podriver.
	 * Unlike loadClasses, a missing CATInstallPath throws here instead of printing.
	 */
	public static String[] getDriverNames(CATSession session) throws Exception {
		_trace.traceEntry("CATPO.getDriverNames", new Object[] {session});
		// Build path to XMLPODriver file
		String catInstallPath = session.getEnv().getValue("CATInstallPath", null);
		if ( null == catInstallPath ) 
		{
			throw new Exception("Parameter CATInstallPath not set, init failed.");
		}
		String driverFiles[] = CATUtilities.searchFileNames(
			catInstallPath, 
			"resources/podriver",
			XMLPODriver);
			
		if(_trace.isDebugging())
		{
			for(int i=0;i<driverFiles.length;i++)
			{
				_trace.traceText(" file["+i+"]="+driverFiles[i]);
			}				
		}
		_trace.traceExit("CATPO.getDriverNames",driverFiles);
		return driverFiles;
	}

	/**
	 * Loaded drivers in lookup order; emptied and refilled by init, switchODTMode and runODTMode.
	 */
	private Vector _drivers = new Vector();
	private boolean ODTMode = false;	

    private static final String XMLPODriver=".XMLPODriver";
	/**
	 * Static so the static settings helpers can trace too.
	 */
	static CATIMonitor _trace = CATMonitorManager.get("PO");
}
