// Stands in for the maker's web dialog framework com.lanvebex.catjdialog (a host and renderer, not
// rebuilt): it keeps widget state and runs pages from a console host, CATConsoleHost.
package com.lanvebex.catjdialog;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A combo box: its items, the selected index (the first item until another is chosen) and an
 * optional translator for the labels shown.
 */
public class CATComboBox extends CATDialog
{
  public void addItem(String item)
  {
    _items.addElement(item);
  }

  public void setItems(Enumeration items)
  {
    _items = new Vector();
    while (items.hasMoreElements())
      _items.addElement(items.nextElement());
    _selection = 0;
  }

  public void setItems(String[] items)
  {
    _items = new Vector();
    for (int i = 0; i < items.length; i++)
      _items.addElement(items[i]);
    _selection = 0;
  }

  public void setItemTranslator(CATItemTranslator translator)
  {
    _translator = translator;
  }

  /**
   * The selected item, or null when none.
   */
  public String getSelection()
  {
    return (_selection >= 0 && _selection < _items.size()) ? (String) _items.elementAt(_selection) : null;
  }

  public int getSelectionIndex()
  {
    return _selection;
  }

  /**
   * Selects the item; an item the combo does not hold leaves nothing selected.
   */
  public void setSelection(String item)
  {
    _selection = _items.indexOf(item);
  }

  public void setSelection(int index)
  {
    _selection = index;
  }

  String state()
  {
    StringBuffer buf = new StringBuffer(" items=[");
    for (int i = 0; i < _items.size(); i++)
    {
      String item = (String) _items.elementAt(i);
      buf.append(i > 0 ? ", " : "").append(_translator == null ? item : _translator.getItemLabel(item));
    }
    return buf.append("] selection=").append(getSelection()).toString();
  }

  private Vector            _items = new Vector();
  private int               _selection = 0;
  private CATItemTranslator _translator;
}
