// Stands in for the maker's web dialog framework com.lanvebex.catjdialog (a host and renderer, not
// rebuilt): it keeps widget state and runs pages from a console host, CATConsoleHost.
package com.lanvebex.catjdialog;

/**
 * Sent when a table cell is clicked.
 */
public class CATCellActionNotification extends CATNotification
{
  public CATCellActionNotification(CATCellSelection selection)
  {
    super("CellAction");
    _selection = selection;
  }

  public CATCellSelection getSelection()
  {
    return _selection;
  }

  private CATCellSelection _selection;
}
