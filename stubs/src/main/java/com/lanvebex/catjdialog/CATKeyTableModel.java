// Stands in for the maker's web dialog framework com.lanvebex.catjdialog (a host and renderer, not
// rebuilt): it keeps widget state and runs pages from a console host, CATConsoleHost.
package com.lanvebex.catjdialog;

import com.lanvebex.catjsystem.CATSession;

/**
 * The rows of a table, by key. A table starts the model afresh (stop, start) with its session at each
 * rendering, and between renderings the model is not active; refreshContent restarts it.
 */
public abstract class CATKeyTableModel
{
  public abstract int getKeyCount();

  public abstract int getColumnCount();

  /**
   * Fills keys with the keys of the rows from start on.
   */
  public abstract void getKeys(int start, String[] keys);

  public abstract String getCell(String key, int column);

  public abstract String getColumnTitle(int column);

  public void start(CATSession session)
  {
  }

  public void stop(CATSession session)
  {
  }

  /**
   * The cell's type: 0 text; 2 and 8 are check boxes, whose state getState gives.
   */
  public int getType(String key, int column)
  {
    return 0;
  }

  public boolean getState(String key, int column)
  {
    return false;
  }

  public void refreshContent()
  {
    stop(_session);
    start(_session);
  }

  /**
   * Starts the model with the session unless it is active (within a rendering of its table).
   */
  public void activate(CATSession session)
  {
    if (_active)
      return;
    _session = session;
    _active = true;
    start(session);
  }

  CATSession _session;
  boolean    _active;
}
