package com.lanvebex.catjsystem;

import com.lanvebex.catjsystem.catjsyenv.CATEnvException;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjsystem.catjsypo.CATIUser;
import com.lanvebex.catjsystem.catjsypo.CATPO;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A user's session: its environment, its P&O application, its properties and its listeners.
 * The session served by a thread is its current session.
 */
public class CATSession
{
	/**
	 * @param sessionId			Session identifier
	 * @param user				The user who owns the session
	 * @param presentationId	The presentation (browser) language, given by getLocale
	 * @param presentationClass	The name of the session's environment
	 * @param application		The P&O application which created the session
	 */
	public CATSession(String sessionId, CATIUser user, String presentationId, String presentationClass, CATPO application)
	{
		_id = sessionId;
		_user = user;
		_locale = presentationId;
		_po = application;
		if (presentationClass != null)
		{
			try
			{
				_env = new CATEnvironment(presentationClass);
			}
			catch (CATEnvException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * A session without a presentation language; sessionClass names the environment.
	 */
	public CATSession(CATIUser user, String sessionId, String sessionClass, CATPO application)
	{
		this(sessionId, user, null, sessionClass, application);
	}

	public String getID()
	{
		return _id;
	}

	public CATIUser getUser()
	{
		return _user;
	}

	public String getUserID()
	{
		return _user.getID();
	}

	/**
	 * The environment, or null when it could not be read.
	 */
	public CATEnvironment getEnv()
	{
		return _env;
	}

	/**
	 * The presentation language, or null.
	 */
	public String getLocale()
	{
		return _locale;
	}

	public CATPO getPO()
	{
		return _po;
	}

	/**
	 * A volatile property hides a lasting one of the same name until the request ends.
	 */
	public Object getProperty(String name)
	{
		Object value = _volatileProperties.get(name);
		if (value == null)
			value = _properties.get(name);
		return value;
	}

	/**
	 * Sets a property for the life of the session; a null value removes it.
	 */
	public void setProperty(String name, Object value)
	{
		if (value == null)
			_properties.remove(name);
		else
			_properties.put(name, value);
	}

	/**
	 * Sets a property until the end of the current request (endRequest); a null value removes it.
	 */
	public void setVolatileProperty(String name, Object value)
	{
		if (value == null)
			_volatileProperties.remove(name);
		else
			_volatileProperties.put(name, value);
	}

	/**
	 * The names of all properties, lasting then volatile.
	 */
	public Enumeration properties()
	{
		Vector names = new Vector();
		for (Enumeration e = _properties.keys(); e.hasMoreElements();)
			names.addElement(e.nextElement());
		for (Enumeration e = _volatileProperties.keys(); e.hasMoreElements();)
		{
			Object name = e.nextElement();
			if (!names.contains(name))
				names.addElement(name);
		}
		return names.elements();
	}

	/**
	 * The session the calling thread serves, or null.
	 */
	public static CATSession getCurrentSession()
	{
		return (CATSession) _current.get();
	}

	public static void setCurrentSession(CATSession session)
	{
		_current.set(session);
	}

	/**
	 * Called once a session is closed: it is no longer the calling thread's current session.
	 */
	public static void removeSession(CATSession session)
	{
		if (_current.get() == session)
			_current.set(null);
	}

	/**
	 * The listener is told when the session is closed (invalidateInternal).
	 */
	public void addSessionListener(CATISessionListener listener)
	{
		_sessionListeners.addElement(listener);
	}

	/**
	 * Starts the listener now and stops it at the end of the current request.
	 */
	public void addRequestListener(CATRequestListener listener)
	{
		_requestListeners.addElement(listener);
		listener.start(this);
	}

	/**
	 * A service on this session starts on the calling thread, which now serves it.
	 */
	public void beginService()
	{
		setCurrentSession(this);
	}

	/**
	 * The service is over: the calling thread no longer serves this session.
	 */
	public void endService()
	{
		removeSession(this);
	}

	/**
	 * Stops and drops the request listeners, then the volatile properties.
	 */
	public void endRequest()
	{
		Vector listeners;
		synchronized (_requestListeners)
		{
			listeners = (Vector) _requestListeners.clone();
			_requestListeners.removeAllElements();
		}
		for (int i = 0; i < listeners.size(); i++)
			((CATRequestListener) listeners.elementAt(i)).stop(this);
		_volatileProperties.clear();
	}

	/**
	 * Closes the session: each session listener is told once.
	 */
	public void invalidateInternal()
	{
		Vector listeners;
		synchronized (_sessionListeners)
		{
			listeners = (Vector) _sessionListeners.clone();
			_sessionListeners.removeAllElements();
		}
		for (int i = 0; i < listeners.size(); i++)
			((CATISessionListener) listeners.elementAt(i)).close(this);
	}

	private String _id;
	private CATIUser _user;
	private String _locale;
	private CATEnvironment _env;
	private CATPO _po;
	private Hashtable _properties = new Hashtable();
	private Hashtable _volatileProperties = new Hashtable();
	private Vector _sessionListeners = new Vector();
	private Vector _requestListeners = new Vector();

	private static ThreadLocal _current = new ThreadLocal();
}
