// Stands in for the maker's web dialog framework com.lanvebex.catjdialog (a host and renderer, not
// rebuilt): it keeps widget state and runs pages from a console host, CATConsoleHost.
package com.lanvebex.catjdialog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 * Sends notifications to the callbacks registered on it. A callback is a public method
 * <code>name(CATDialog source, CATNotification evt, Object data)</code> called by reflection.
 */
public class CATCallbackSource
{
  /**
   * Calls target.method with this as source (null when this is no dialog) each time notification
   * is sent.
   */
  public void addCallback(CATNotification notification, Object target, String method, Object data)
  {
    _callbacks.addElement(new Object[] { notification, target, method, data });
  }

  public void sendNotification(CATNotification notification)
  {
    CATDialog source = (this instanceof CATDialog) ? (CATDialog) this : null;
    Object[][] callbacks = new Object[_callbacks.size()][];
    _callbacks.copyInto(callbacks);
    for (int i = 0; i < callbacks.length; i++)
    {
      if (callbacks[i][0] == notification)
        call(callbacks[i][1], (String) callbacks[i][2], source, notification, callbacks[i][3]);
    }
  }

  /**
   * Calls a callback by name; CATCallbackJournal counts and times it while active.
   */
  static void call(Object target, String method, CATDialog source, CATNotification evt, Object data)
  {
    Method m;
    try
    {
      m = target.getClass().getMethod(method, CATDialog.class, CATNotification.class, Object.class);
    }
    catch (NoSuchMethodException e)
    {
      throw new IllegalArgumentException("No callback " + method + " on " + target.getClass().getName());
    }
    long begin = System.currentTimeMillis();
    try
    {
      m.invoke(target, source, evt, data);
    }
    catch (InvocationTargetException e)
    {
      if (e.getCause() instanceof RuntimeException)
        throw (RuntimeException) e.getCause();
      if (e.getCause() instanceof Error)
        throw (Error) e.getCause();
      throw new RuntimeException(e.getCause());
    }
    catch (IllegalAccessException e)
    {
      throw new RuntimeException(e);
    }
    finally
    {
      CATCallbackJournal.record(target.getClass().getName(), method, System.currentTimeMillis() - begin);
    }
  }

  private Vector _callbacks = new Vector();
}
