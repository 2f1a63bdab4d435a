// Stands in for the maker's web dialog framework com.lanvebex.catjdialog (a host and renderer, not
// rebuilt): it keeps widget state and runs pages from a console host, CATConsoleHost.
package com.lanvebex.catjdialog;

/**
 * The base of the pages that are dialogs themselves.
 */
public class CATUserDialog extends CATDialog
{
  public CATUserDialog()
  {
  }

  /**
   * @param description name of the dialog description the page is built from
   */
  public CATUserDialog(CATDialog parent, String name, String description)
  {
    _parent = parent;
    _name = name;
  }
}
