// Stands in for the maker's web dialog framework com.lanvebex.catjdialog (a host and renderer, not
// rebuilt): it keeps widget state and runs pages from a console host, CATConsoleHost.
package com.lanvebex.catjdialog;

/**
 * An event sent to callbacks. Callbacks registered with addCallback are matched by reference.
 */
public class CATNotification
{
  public CATNotification(String name)
  {
    _name = name;
  }

  public String toString()
  {
    return _name;
  }

  private String _name;
}
