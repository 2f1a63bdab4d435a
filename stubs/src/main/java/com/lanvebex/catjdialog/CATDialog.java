// Stands in for the maker's web dialog framework com.lanvebex.catjdialog (a host and renderer, not
// rebuilt): it keeps widget state and runs pages from a console host, CATConsoleHost.
package com.lanvebex.catjdialog;

import com.lanvebex.catjsystem.CATSession;

import java.io.PrintStream;

/**
 * A widget or dialog: its name, its parent, visibility and enablement. The session is the one of
 * the document manager it lives in.
 */
public class CATDialog extends CATCallbackSource
{
  public CATSession getSession()
  {
    if (_session != null)
      return _session;
    return _parent == null ? null : _parent.getSession();
  }

  public String getName()
  {
    return _name;
  }

  public CATDialog getParent()
  {
    return _parent;
  }

  /**
   * No message catalogs are loaded: the default is returned.
   */
  public String getNLS(String key, String defaultValue)
  {
    return defaultValue;
  }

  public void setVisibility(boolean visible)
  {
    _visible = visible;
  }

  public void setEnable(boolean enable)
  {
    _enabled = enable;
  }

  /**
   * Prints the widget's state on one line (tables print more).
   */
  void show(PrintStream out)
  {
    out.println(_name + ":" + state() + " visible=" + _visible + " enabled=" + _enabled);
  }

  String state()
  {
    return "";
  }

  CATDialog  _parent;
  String     _name;
  CATSession _session;
  boolean    _visible = true;
  boolean    _enabled = true;
}
