package com.lanvebex.catjsystem;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

/**
 * <b>CATAbendInfo</b> manager.
 * The aim of this class is to collect all information required by abend analysis .
 * Next step is to export all these collected informations into a dedicated file, with an
 * exception of a product.
 */
public class CATAbendInfoManager
{
	/**
	 * While false, storeAbendInfo and dumpAbendTrace return without doing anything. Only
	 * initializeManager sets it.
	 */
	private boolean _activated;
	
	//	hastable storage for abend infos informations , with as a key a session ID
	private Hashtable _sessionTable;
	
	// 	hastable storage for session IDs, with as a key a session ID, in order to be
	//	able to recover session object
	// 	key : session ID (String)
	// 	content : session object (CATSession)
	private Hashtable _sessionIDTable;
	/**
	 * Maximum stack size per category ID. It is shared by all sessions and kept after a session
	 * closes.
	 */
	private Hashtable _maxTable;
	
	//	directory where abend trace files are written
	private String _abendTracePath;
	
	private CATEnvironment _env;

	private static CATAbendInfoManager _instance;

	private CATAbendInfoManager()
	{
		_sessionTable = new Hashtable();
		_sessionIDTable = new Hashtable();
		_maxTable = new Hashtable();
	}

	/**
	 * Created lazily under the class lock, so concurrent first calls share one instance.
	 * initializeManager must still run before anything is stored.
	 */
	public static synchronized CATAbendInfoManager getInstance()
	{
		if (_instance == null)
			_instance = new CATAbendInfoManager();

		return _instance;
	}
	
	/**
	 * Picks the trace directory. CATAbendTracePath is used if usable, and created if missing.
	 * Otherwise user.home is used if it exists and is writable. Otherwise tracing is turned off.
	 * Unlike the configured path, user.home is never created.
	 */
	public void initializeManager(CATEnvironment anEnv)
	{
		_env = anEnv;
		String directory = anEnv.getValue("CATAbendTracePath",null);
		
		// validity of the CATAbendTracePath : write access, exists ....
		if(directory == null || directory.length() < 0)
		{
			// CATAbendTracePath does not exists
		}
		else
		{
			File aDirectory = new File(directory);
			if(aDirectory.exists())
			{
				if(aDirectory.isDirectory())
				{
					if (!aDirectory.canWrite()) 
					{
						System.out.println("[CATAbendTraceManager] don't have write access on "+directory+".");
						directory = null;
					}
				}
				else
				{
					// can't write into a file
					System.out.println("[CATAbendTraceManager] "+directory+" is not a directory.");
					directory = null;
				}
			}
			else
			{
				// directory doesn't exists
				boolean ok = false;
				try
				{
					ok = aDirectory.mkdirs();
				}
				catch (SecurityException e)
				{
					e.printStackTrace();
				} 
				
				if(ok == false)
				{
					System.out.println("[CATAbendTraceManager] Directory "+directory+" couldn't be created.");
					directory = null;
				}
			}
			
		}
		
		// CATAbendTraceManager
		// 		real directory where abend traces will be written 
		//  	default value = user home directory
		
		if(directory == null)
		{	
			directory = System.getProperty("user.home");
			if(directory != null)
			{
				System.out.println("[CATAbendTraceManager] Abend traces will be generated in "+directory);
				File aDirectory = new File(directory);
				if(aDirectory.exists())
				{
					if(aDirectory.isDirectory())
					{
						if (!aDirectory.canWrite()) 
						{
							System.out.println("[CATAbendTraceManager] don't have write access on "+directory+".");
							directory = null;
						}
					}
					else
					{
						// can't write into a file
						System.out.println("[CATAbendTraceManager] "+directory+" is not a directory.");
						directory = null;
					}
				}
				else
				{
					// directory doesn't exists
					System.out.println("[CATAbendTraceManager] Directory "+directory+" doesn't exist.");
					directory = null;
				
				}
			}
		}
		if(directory == null)
		{
			System.out.println("[CATAbendTraceManager] can't get a directory where to write abend traces.");
			System.out.println("[CATAbendTraceManager] abend traces won't be generated.");
			_activated = false;
			return ;
		}
		else
		{
			_activated = true;
			_abendTracePath = directory;
		}
	}
	
	/**
	 * Add an abend information in the current session
	 * 
	 * @param  id shortcut of the abend information.
	 * @param  anInfo abend information. 
	 */
	public synchronized void storeAbendInfo(String id, String anInfo)
	{
		storeAbendInfo(CATSession.getCurrentSession(), id, new SimpleAbendInfo(anInfo));
	}
	
	
	/**
	 * Add an abend information object in the current session.
	 * 
	 * @param  id shortcut of the abend information.
	 * @param  anInfo abend information. 
	 */
	public synchronized void storeAbendInfo(String id, CATIAbendInfo anInfo)
	{
		storeAbendInfo(CATSession.getCurrentSession(), id, anInfo);
	}
	
	/**
	 * Add an abend information in a specific session.
	 * 
	 * @param  id shortcut of the abend information.
	 * @param  anInfo abend information. 
	 */
	public synchronized void storeAbendInfo(CATSession aSession, String id, String anInfo)
	{
		storeAbendInfo(aSession, id, new SimpleAbendInfo(anInfo));
	}
	
	/**
	 * Add an abend information in a specific session.
	 * 
	 * @param  id shortcut of the abend information.
	 * @param  anInfo abend information. 
	 */
	public synchronized void storeAbendInfo(CATSession aSession, String id, CATIAbendInfo anInfo)
	{
		if(_activated == false)
			return;
		
		// Info stored without a session is grouped under this key, which no session listener ever
		// clears.
		String sessionID = "No session";
		
		if(aSession != null)
			sessionID = aSession.getID();
		
		// Hashtable content : a Hashtable which contains all abend categories for a session 
		Hashtable content = (Hashtable)_sessionTable.get(sessionID);
		if(content == null)
		{
			// There isn't any abend information stored for this session .
			
			content = new Hashtable();
			_sessionTable.put(sessionID, content);
			
			// The listener and the ID mapping are registered only once, when the session's first
			// info arrives. Closing the session then drops its entries from both tables.
			if(aSession != null) // this condition should remain
			{
				// we have to destroy hashtable content, when the session which is linked to is
				// closed
				aSession.addSessionListener(new SessionListener());
				
				// add session in hashtable
				_sessionIDTable.put(sessionID,aSession);
				
				
			}
		}
		
		// Abend category: a stack which contains abend information. 
		// nbr of abend Info is limited
		Stack category = (Stack)content.get(id);
		
		if(category == null)
		{
			// There isn't any abend information for this category.
			
			category = new Stack();
			content.put(id,category);
		}
		
		// put element on the top of the stack. Elements above the limit are removed from the bottom
		category.push(anInfo);
		
		Integer limit = new Integer(5);
		
		synchronized (_maxTable)
		{
			limit = (Integer)_maxTable.get(id);
		}
		// Categories default to 5 entries unless setCategorySize was called first. A limit of 0
		// keeps nothing.
		if(limit == null)
		{
			limit = new Integer(5);
			_maxTable.put(id,limit);
		}
		
		while(limit.intValue() < category.size())
		{
			category.remove(0);
		}
	}
	
	/**
	 * Defines the maximum number of element for a category.
	 * 
	 * @param sCategory Category name
	 * @param nCategorySize Maximum number of elements which can be stored for a category
	 */
	public void setCategorySize(String sCategory, int nCategorySize)
	{
		synchronized (_maxTable)
		{
			_maxTable.put(sCategory,new Integer(nCategorySize));
		}
	}
		
	/**
	 * It will be called if the process ends in unexpected error (process crash)
	 * in order to gather together all abend information already collected.
	 * 
	 * @param  aThrowable the error which ended the process
	 * @param  aSession the current session, or null
	 */
	public void dumpAbendTrace(java.lang.Throwable aThrowable, CATSession aSession)
	{
		if(_activated == false)
		{
			return;
		}
		

		File anAbendTraceFile;
		// Name fields are not zero-padded and Calendar.MONTH is zero-based. So 9:05 in the first
		// month yields "_m0" and "_h9m5" in the name.
		Calendar cal = Calendar.getInstance();
		int day = cal.get(cal.DAY_OF_MONTH);
		int month = cal.get(cal.MONTH);
		int year = cal.get(cal.YEAR);
		int hour = cal.get(cal.HOUR_OF_DAY);
		int minute = cal.get(cal.MINUTE);
		
		StringBuffer fileName = new StringBuffer();
		fileName.append("AbendTrace_m").append(month).append("_d");
		fileName.append(day).append("_y").append(year).append("_h");
		fileName.append(hour).append("m").append(minute);
		
		String Name = fileName.toString();
		
		Name = Name+".txt";
		
		anAbendTraceFile = new File(_abendTracePath,Name);
		
		// Find a name for the new file
		int inc = 1;
		// Names that collide within the same minute get a counter suffix (_1, _2, and so on) until
		// a free name is found.
		while(anAbendTraceFile.exists())
		{
			Name = fileName.toString() + "_" + inc + ".txt";
			anAbendTraceFile = new File(_abendTracePath,Name);
			inc++;
			
		}
		
		// Trace
		System.out.println("[CATAbendTraceManager] Generate AbendInfo file "+ anAbendTraceFile.getAbsolutePath());
		
		// Steam initalization. Data will be written in the
		// abend trace file.
		FileOutputStream anOS = null;
		try
		{
			anOS = new FileOutputStream(anAbendTraceFile);
		 	// char stream
			PrintWriter aPW = new PrintWriter(anOS);
		 	
			aPW.println("******************************************************");
			aPW.println("********* Abend Trace File "+Name);
			aPW.println("******************************************************");
		 	aPW.println();
		 	
		 	aPW.println(""+DateFormat.getInstance().format(cal.getTime()) );
		 	aPW.println();
		 	
		 	aPW.println("-----------------------------------------");
		 	aPW.println("Dump Exception");
		 	aPW.println();
		 	aThrowable.printStackTrace(aPW);
		 	aPW.println("-----------------------------------------");
		 	aPW.println();
		 	
		 	aPW.println("-----------------------------------------");
		 	aPW.println("Dump CATEnvironment");
		 	aPW.println();
		 	
		 	aPW.println("Env name: "+_env.getName());
		 	String[] vars = _env.getVariables();
		 	if (vars != null) {
				int length = vars.length;
				for (int i = 0; i < length; i++) {
				 	aPW.println(vars[i] + " = " + _env.getValue(vars[i],""));
				}
			}
		 		
		 	aPW.println("-----------------------------------------");
		 	aPW.println();
		 	
         	dumpWebSphereConfig(aPW); 
		 	 
		 	Properties aProps = System.getProperties();
		 	
			aPW.println("-----------------------------------------");
		 	aPW.println("Dump System Properties");
		 	aPW.println();
	
			for (Enumeration e = aProps.keys(); e.hasMoreElements(); )
			{
				String key = (String)e.nextElement();
				String value = aProps.getProperty(key);
				aPW.println( key + " = " + value);
			}
			
		 	aPW.println("-----------------------------------------");
		 	aPW.println();
		 	
		 	
		 	  
		 	// The current session is dumped first. The loop below then covers every other session
		 	// that has a registered CATSession.
		 	String sessionId = "No session";
		 	if(aSession!=null)
		 	{
		 		sessionId = aSession.getID();
		 		aPW.println("Current CATSession ID: "+sessionId);
		 	}
			else
			{
				aPW.println("There is no current active CATSession");
			}
		 	aPW.println();
	
			dumpForSession(sessionId,aPW);
	
			
			/* other sessions dump */
			for (Enumeration ids = _sessionIDTable.keys(); ids.hasMoreElements(); )
			{
				String aSessionID = (String)ids.nextElement();
				if( aSessionID.equals(sessionId) )
					continue;	/* already done */ 
					
				dumpForSession(aSessionID,aPW);
			}
	
			aPW.flush();
		 	aPW.close();
			anOS.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}

	}
	
	 /**
	  * Loads the WebSphere product class by reflection, so there is no compile-time dependency.
	  * When the class is absent, the exception is printed and this section is left out of the
	  * file.
	  */
	 private void dumpWebSphereConfig(PrintWriter aPW)
   {
   	try {
   		Class WASProductClass = Class.forName("com.ibm.websphere.product.WASProduct");
   		String productVersion = (String)WASProductClass.getMethod("getProductVersion", null).invoke(null, null);
   		String editionName = (String)WASProductClass.getMethod("getProductEditionName", null).invoke(null, null);
   		Date buildDate = (Date)WASProductClass.getMethod("getProductBuildDate", null).invoke(null, null);
   		String buildVersion = (String)WASProductClass.getMethod("getProductBuild", null).invoke(null, null);
   
   			
   		aPW.println("-----------------------------------------");
   		aPW.println("Dump WebSphere config");
   		aPW.println();
   			
   			
   		aPW.println("Version: "+productVersion);
   		aPW.println("Edition: "+editionName);
   		aPW.println("Build Date: "+buildDate);
   		aPW.println("Build: "+buildVersion);
   			
   		aPW.println("-----------------------------------------");
   		aPW.println();
   	} catch (Exception e) {
   		e.printStackTrace();
   	}
   }
	
	
	
	/**
	 * Writes the session user and properties when the session is known. Then it writes every
	 * category in stack order, oldest first.
	 */
	private void dumpForSession(String aSessionID, PrintWriter aPW)
	{

	 	aPW.println("-----------------------------------------");
	 	aPW.println("Dump Abend Info for CATSession "+aSessionID);
	 	aPW.println();
	 	
	 	CATSession aSession = (CATSession)_sessionIDTable.get(aSessionID);
	 	if(aSession!=null)
	 	{
	 		aPW.println("Session user: "+aSession.getUserID());
	 		aPW.println();

	 		/* dump props de la session */
	 		Enumeration eProps = aSession.properties();
	 		if(eProps != null)
	 		{
	 			aPW.println("--- CATSession properties");

	 			while(eProps.hasMoreElements()  )
	 			{
	 		
	 				String idProp = (String)eProps.nextElement();
	 				Object valueProp = aSession.getProperty(idProp);
	 		
	 				aPW.println( idProp + " = " + valueProp);
	  			}
	 			aPW.println();
	 		}
	 	}
	 	
	 	Hashtable aContent = (Hashtable)_sessionTable.get(aSessionID);
	 	if(aContent != null)
	 	{
			for (Enumeration ids = aContent.keys(); ids.hasMoreElements(); )
			{
				String anID = (String)ids.nextElement();
			 	aPW.println("--- Abend Info for "+anID);
			 	Vector abends = (Stack)aContent.get(anID);
			 	
			 	int nbElements = abends.size();
			 	for(int i=0;i< nbElements;i++)
			 	{
				 	CATIAbendInfo anAbendInfo = (CATIAbendInfo)abends.elementAt(i);
				 	// A failing dump is printed and skipped, so one bad info does not stop the
				 	// rest of the file.
				 	try
				 	{
					 	anAbendInfo.dump(aPW);
				 	}
					catch(Throwable th)
				 	{
					 	th.printStackTrace();
				 	}
			 	}
			 	aPW.println();
			}
		}
	 
		aPW.println("-----------------------------------------");
	 	aPW.println();
		
	}
	
	/**
	 * <b>CATISessionListener</b> implementation.
	 */
	private class SessionListener implements CATISessionListener
	{
		/**
		 * <b>CATISessionListener</b> : when the session listened is closed all collected
		 * information are destroyed.
		 */
		public void close(CATSession aSession)
		{
			// Remove abend informations collected for a session
			String aSessID = aSession.getID();
			// _maxTable is left alone, so category limits outlive the session.
			_sessionTable.remove(aSessID);
			_sessionIDTable.remove(aSessID);
			
		}

	}
	
	/** 
	 * <b>CATAbendInfo</b> implementation usefull to encapsulate a string 
	 */
	private class SimpleAbendInfo implements CATIAbendInfo
	{
		private String _message;
		
		/**
		 * Wraps a plain string; dump prints it as one line.
		 */
		public SimpleAbendInfo(String aMessage)
		{
			_message = aMessage;
		}
		
		public void dump(PrintWriter anOS)
		{
			anOS.println(_message);
		}
	}
}
