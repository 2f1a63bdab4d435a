/*
 * Shows timing statistics from CATCallbackJournal as a three-column table and acts as that table's
 * own key model. At the top level the rows are the journal's classes with their totals. Selecting
 * a row switches to that class's methods, and any selection after that returns to the class list.
 * start rebuilds a sorted snapshot of names together with count and time strings, and stop clears
 * it. The cell and key methods read only from that snapshot, and the toolbar turns the journal on
 * or off or refreshes the view.
 */
package com.lanvebex.catjsystem.catjsyadmin;

import com.lanvebex.catjdialog.CATCallbackJournal;
import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATKeyTableModel;
import com.lanvebex.catjdialog.CATMenuNotification;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.CATSimpleMenuModel;
import com.lanvebex.catjdialog.CATTable;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.CATUtilities;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CATPerformanceMonitor extends CATKeyTableModel
{
  public CATTable _Table;

  private CATSimpleMenuModel _menu;

  //--------------------------------------------------------------------------

  public void onCreate(CATDialog caller, CATNotification evt, Object data)
  {
    // The monitor serves as its own model, so the table calls start, stop and the cell methods on
    // this object.
    _Table.setKeyModel(this);
    _menu = new CATSimpleMenuModel(_Table,_commands);
    _Table.setToolbar(_menu);
  }

  //--------------------------------------------------------------------------

  public void onToolbar(CATDialog caller, CATNotification evt, Object data)
  {
    CATMenuNotification menuEvt = (CATMenuNotification)evt;
    String cmd = menuEvt.getCommand();
    // Any command other than Start, Stop or Refresh is ignored.
    if ( cmd.equals("Start"))
      CATCallbackJournal.setActive(true);
    else if ( cmd.equals("Stop"))
      CATCallbackJournal.setActive(false);
    else if ( cmd.equals("Refresh"))
      refreshContent();
  }

  //--------------------------------------------------------------------------

  public void onCellSelect(CATDialog caller, CATNotification evt, Object data)
  {
    // This works as a two-level toggle. From the class list, selecting row X shows X's methods.
    // From a method list, any selection returns to the classes, whichever row was clicked.
    if (_class == null)
    {
      _class = _Table.getSelection()._key;
      // start is called directly so the snapshot is rebuilt for the new level before
      // refreshContent redraws it.
      start(caller.getSession());
      refreshContent();
    }
    else
    {
      _class = null;
      start(caller.getSession());
      refreshContent();
    }
    // The selection is cleared after each switch.
    _Table.setSelection(null);
  }

  //--------------------------------------------------------------------------

  public void start(CATSession session)
  {
    Vector names = new Vector ();
    Enumeration entries = null;
    if (_class == null)
    {
      entries = CATCallbackJournal.getClasses();
      while (entries.hasMoreElements())
        names.addElement((String)entries.nextElement());
    }
    else
    {
      entries = CATCallbackJournal.getMethods(_class);
      while (entries.hasMoreElements())
        names.addElement((String)entries.nextElement());
    }
    // The names are sorted so that the rows appear in a stable order between refreshes.
    CATUtilities.sort(names);
    _names = new String [names.size()];
    names.copyInto(_names);
    // New tables are built on each start, and each count and time is stored as a decimal string
    // keyed by its row name.
    _count = new Hashtable ();
    _time = new Hashtable ();
    for (int i=0; i<_names.length; i++)
    {
      if (_class == null)
      {
        // At the top level the totals are per class. At the method level they come from the class
        // and method pair.
        long duration = CATCallbackJournal.getTotalTime(_names[i]);
        _time.put(_names[i],Long.toString(duration));
        long count = CATCallbackJournal.getTotalCount(_names[i]);
        _count.put(_names[i],Long.toString(count));
      }
      else
      {
        long duration = CATCallbackJournal.getTotalTime(_class,_names[i]);
        _time.put(_names[i],Long.toString(duration));
        long count = CATCallbackJournal.getTotalCount(_class,_names[i]);
        _count.put(_names[i],Long.toString(count));
      }
    }
  }

  //--------------------------------------------------------------------------

  public void stop(CATSession session)
  {
    _names = null;
    _time = null;
    _count = null;
  }

  //--------------------------------------------------------------------------

  public int getColumnCount()
  {
    return 3;
  }

  //--------------------------------------------------------------------------

  public String getColumnTitle(int column)
  {
    switch (column)
    {
      case 0:
        return "Name";
      case 1:
        return "Count";
      default:
        return "Elapse Time (ms)";
    }
  }

  //--------------------------------------------------------------------------

  public String getCell(String row, int column)
  {
    switch (column)
    {
      case 0:
        return row;
      case 1:
        // When stop has cleared the snapshot, both number columns show "NULL".
        return (_count != null) ? (String)_count.get(row) : "NULL";
      default:
        return (_count != null) ? (String)_time.get(row) : "NULL";
    }
  }

  //--------------------------------------------------------------------------

  public void getKeys(int start, String[] keys)
  {
    for (int i=0; i< keys.length; i++)
    {
      // This reads keys.length names from start onward, so start plus that length must not exceed
      // _names.length.
      keys[i] = _names[start+i];
    }
  }

  //--------------------------------------------------------------------------

  public int getKeyCount()
  {
    return _names.length;
  }

  //--------------------------------------------------------------------------

  private static final String [] _commands=
  {
    "Start", "Stop","Refresh"
  };

  private String [] _names = null;
  private Hashtable _count = null;
  private Hashtable _time = null;
  /**
   * Null while the class list is shown. Otherwise it holds the class whose methods are listed.
   */
  private String _class = null;

}
