// Stands in for the maker's web dialog framework com.lanvebex.catjdialog (a host and renderer, not
// rebuilt): it keeps widget state and runs pages from a console host, CATConsoleHost.
package com.lanvebex.catjdialog;

import com.lanvebex.catjsystem.CATSession;

import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * The command windows (document managers) of a session, by name. A session starts with the
 * portal's stacker window STACK; each window added is announced by the new window notification.
 */
public class CATSessionManager extends CATCallbackSource
{
  /**
   * The session's manager, made at the first call.
   */
  public static synchronized CATSessionManager getSessionManager(CATSession session)
  {
    CATSessionManager manager = (CATSessionManager) _managers.get(session);
    if (manager == null)
    {
      manager = new CATSessionManager();
      _managers.put(session, manager);
      CATDocumentManager stack = new CATDocumentManager();
      stack._name = "STACK";
      stack._session = session;
      manager.addCommandWindow(stack);
    }
    return manager;
  }

  /**
   * The window of that name, or null.
   */
  public CATDocumentManager getCommandWindow(String name)
  {
    for (int i = 0; i < _windows.size(); i++)
    {
      CATDocumentManager window = (CATDocumentManager) _windows.elementAt(i);
      if (window.getName().equals(name))
        return window;
    }
    return null;
  }

  public CATDocumentManager[] getAllCommandWindows()
  {
    CATDocumentManager[] windows = new CATDocumentManager[_windows.size()];
    _windows.copyInto(windows);
    return windows;
  }

  /**
   * Sent, as a CATNewWindowNotification, each time a window is added.
   */
  public CATNotification getNewWindowNotification()
  {
    return _newWindow;
  }

  void addCommandWindow(CATDocumentManager window)
  {
    _windows.addElement(window);
    _newWindow._window = window;
    sendNotification(_newWindow);
  }

  /**
   * Tells which window was added.
   */
  public static class CATNewWindowNotification extends CATNotification
  {
    CATNewWindowNotification()
    {
      super("NewWindow");
    }

    public CATDialog getWindow()
    {
      return _window;
    }

    private CATDialog _window;
  }

  private static Map               _managers = new WeakHashMap();
  private Vector                   _windows = new Vector();
  private CATNewWindowNotification _newWindow = new CATNewWindowNotification();
}
