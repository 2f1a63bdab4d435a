// Stands in for the maker's web dialog framework com.lanvebex.catjdialog (a host and renderer, not
// rebuilt): it keeps widget state and runs pages from a console host, CATConsoleHost.
package com.lanvebex.catjdialog;

/**
 * Sent when a menu, toolbar or context menu command is chosen.
 */
public class CATMenuNotification extends CATNotification
{
  public CATMenuNotification(String command)
  {
    super(command);
    _command = command;
  }

  public String getCommand()
  {
    return _command;
  }

  private String _command;
}
