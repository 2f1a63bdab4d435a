package com.lanvebex.catjsystem.catjsyj2ee;

import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.CATTrace;
import com.lanvebex.catjsystem.catjsypo.CATIUser;
import com.lanvebex.catjsystem.catjsypo.CATPO;

import java.lang.reflect.Method;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Java Servlet implementation of a persistent session.
 * <br>
 * <b>Role:</b> Serves as base class for a persistent session.
 */
public class CATJ2EESession extends CATSession implements HttpSessionBindingListener
{
   // CATTrace
   private static CATTrace _trace = CATTrace.getTrace("CATJ2EESession");

   /**
    * Construct a session from an existing session object
    *
    * @param sessionId			Session identifier
    * @param user				The user who owns the session
    * @param presentationId		The presentation identifier
    * @param presentationClass	The presentation class name
    * @param application		The application which created the session
    */
	public CATJ2EESession
		(
			String sessionId,
			CATIUser user,
			String presentationId,
			String presentationClass,
			CATPO application
		)
   {
	  super(sessionId, user, presentationId, presentationClass, application);
	  // user must not be null, because its name is read here.
	  _trace.println("New session for "+user.getName());
   }


   /**
    * Construct a session
    */
   public CATJ2EESession
		   (
			   CATIUser user,
			   String sessionId,
			   String sessionClass,
			   CATPO application
		   )
   {
	  super(user,sessionId,sessionClass,application);
	  _trace.println("New session for "+user.getName());
   }

   /**
    * Cf implements HttpSessionBindingListener
    */
   public void valueBound(HttpSessionBindingEvent event)
   {
	  // This is called when this object is stored as an attribute of an HttpSession.
	  _trace.println("Session bounded for "+this.getUser().getName());
   }

   /**
    * Cf implements HttpSessionBindingListener
    */
   public void valueUnbound(HttpSessionBindingEvent event)
   {
	  _trace.println("Session unbounded for "+this.getUser().getName());

	  // The session is marked as dying before cleanup and unmarked afterwards. Every Throwable
	  // from the cleanup is caught, so the unmarking always runs.
	  CATJ2EEServletManager.addDyingSession(this);
	  // Ensure current session is this session
	  try
	  {
		// Cleanup calls super.invalidateInternal, not the override. The override would remove the
		// attribute again and come back here.
		CATSession.setCurrentSession(this);
		super.invalidateInternal();
		CATSession.removeSession(this);
	  }
	  catch(Throwable expt)
	  {
		expt.printStackTrace();
	  }
	  CATJ2EEServletManager.removeDyingSession(this);
   }

	 /**
	  * Cleanup This object.
	  */
	public void invalidateInternal()
	{
	   _trace.println("End of session for "+this.getUser().getName());

	   // When the session is bound to an HTTP session, cleanup only goes through removing the
	   // attribute, so it runs once, in valueUnbound. Otherwise the base cleanup runs directly.
	   HttpSession http_session = (HttpSession) this.getProperty("HTTP.SessionObject");

	   if ( http_session != null )
	   {
		   // Removing the attribute triggers valueUnbound, which does the cleanup
		   http_session.removeAttribute("CATJSystem.CATSession");
	   }    else
		  super.invalidateInternal();
	}

	/**
	 * Calls sync() on the underlying HTTP session when it provides one.
	 */
	public void sync()
	{
		HttpSession http_session = (HttpSession) this.getProperty("HTTP.SessionObject");
		   if ( http_session != null )
		   {
				Class session_class = http_session.getClass();
				try
				{
				   // A null parameter list looks up the no-argument sync. If the container's
				   // session class has no such method, the exception is printed and not rethrown.
				   Method method_sync = session_class.getMethod("sync",null);
				   if ( method_sync != null )
					  method_sync.invoke(http_session, null);
				}
			  catch (Exception exception)
			  {
				  exception.printStackTrace();
			  }
		   }
	}

}
