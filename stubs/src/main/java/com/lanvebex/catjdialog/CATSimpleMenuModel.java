// Stands in for the maker's web dialog framework com.lanvebex.catjdialog (a host and renderer, not
// rebuilt): it keeps widget state and runs pages from a console host, CATConsoleHost.
package com.lanvebex.catjdialog;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A flat menu of commands, labelled through the dialog's NLS.
 */
public class CATSimpleMenuModel implements CATMenuModel
{
  public CATSimpleMenuModel(CATDialog dialog, String[] commands)
  {
    _dialog = dialog;
    _commands = commands;
  }

  public Enumeration getItems(String item, Object data)
  {
    Vector items = new Vector();
    for (int i = 0; item == null && i < _commands.length; i++)
      items.addElement(_commands[i]);
    return items.elements();
  }

  public String getItemLabel(String item, Object data)
  {
    return _dialog.getNLS(item, item);
  }

  private CATDialog _dialog;
  private String[]  _commands;
}
