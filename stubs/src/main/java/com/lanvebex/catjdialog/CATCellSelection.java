// Stands in for the maker's web dialog framework com.lanvebex.catjdialog (a host and renderer, not
// rebuilt): it keeps widget state and runs pages from a console host, CATConsoleHost.
package com.lanvebex.catjdialog;

/**
 * One cell of a table: the row's key, the row index and the column.
 */
public class CATCellSelection
{
  public CATCellSelection(String key, int row, int column)
  {
    _key = key;
    _row = row;
    _column = column;
  }

  public String _key;
  public int    _row;
  public int    _column;
}
