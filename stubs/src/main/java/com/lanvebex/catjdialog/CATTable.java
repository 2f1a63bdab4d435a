// Stands in for the maker's web dialog framework com.lanvebex.catjdialog (a host and renderer, not
// rebuilt): it keeps widget state and runs pages from a console host, CATConsoleHost.
package com.lanvebex.catjdialog;

import java.io.PrintStream;
import java.util.Enumeration;

/**
 * A table shown through its key model, with selected keys, a selected cell and a toolbar.
 */
public class CATTable extends CATDialog
{
  /**
   * Takes the model, for the table's session; it is started at each rendering.
   */
  public void setKeyModel(CATKeyTableModel model)
  {
    _model = model;
    model._session = getSession();
  }

  public CATKeyTableModel getKeyModel()
  {
    return _model;
  }

  public String[] getSelectedKeys()
  {
    return _selectedKeys;
  }

  public void setSelectedKeys(String[] keys)
  {
    _selectedKeys = keys;
  }

  public CATCellSelection getSelection()
  {
    return _selection;
  }

  public void setSelection(CATCellSelection selection)
  {
    _selection = selection;
  }

  public void setSelectionMode(int mode)
  {
    _selectionMode = mode;
  }

  public void setToolbar(CATMenuModel toolbar)
  {
    _toolbar = toolbar;
  }

  /**
   * Sent when a toolbar command is chosen.
   */
  public CATNotification getToolbarNotification()
  {
    return _toolbarNotification;
  }

  /**
   * The keys of all rows, as a rendering gives them (before a cell action is sent).
   */
  String[] getKeys()
  {
    if (_model == null)
      return new String[0];
    render();
    String[] keys = keys();
    _model._active = false;
    return keys;
  }

  /**
   * Starts the model afresh (stop, start) for a rendering; between renderings it is not active.
   */
  private void render()
  {
    _model._session = getSession();
    _model.stop(_model._session);
    _model.start(_model._session);
    _model._active = true;
  }

  private String[] keys()
  {
    String[] keys = new String[_model.getKeyCount()];
    if (keys.length > 0)
      _model.getKeys(0, keys);
    return keys;
  }

  /**
   * Prints the toolbar, the column titles and each row: its key, then its cells, check box
   * columns (types 2 and 8) with their state.
   */
  void show(PrintStream out)
  {
    super.show(out);
    if (_toolbar != null)
    {
      StringBuffer buf = new StringBuffer("  toolbar:");
      for (Enumeration en = _toolbar.getItems(null, null); en != null && en.hasMoreElements();)
        buf.append(" ").append(_toolbar.getItemLabel((String) en.nextElement(), null));
      out.println(buf);
    }
    if (_model == null)
      return;
    render();
    int columns = _model.getColumnCount();
    StringBuffer buf = new StringBuffer("  |");
    for (int c = 0; c < columns; c++)
      buf.append(" ").append(_model.getColumnTitle(c)).append(" |");
    out.println(buf);
    String[] keys = keys();
    for (int r = 0; r < keys.length; r++)
    {
      buf = new StringBuffer("  " + keys[r] + " |");
      for (int c = 0; c < columns; c++)
      {
        int type = _model.getType(keys[r], c);
        if (type == 2 || type == 8)
          buf.append(_model.getState(keys[r], c) ? " [x]" : " [ ]");
        String cell = _model.getCell(keys[r], c);
        buf.append(cell == null ? "" : " " + cell).append(" |");
      }
      out.println(buf);
    }
    _model._active = false;
  }

  String state()
  {
    StringBuffer buf = new StringBuffer(" selected=");
    for (int i = 0; _selectedKeys != null && i < _selectedKeys.length; i++)
      buf.append(i > 0 ? "," : "").append(_selectedKeys[i]);
    if (_selection != null)
      buf.append(" cell=").append(_selection._key).append("@").append(_selection._column);
    return buf.toString();
  }

  private CATKeyTableModel _model;
  private String[]         _selectedKeys;
  private CATCellSelection _selection;
  private int              _selectionMode;
  private CATMenuModel     _toolbar;
  private CATNotification  _toolbarNotification = new CATNotification("Toolbar");
}
