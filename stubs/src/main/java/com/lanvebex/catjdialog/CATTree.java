// Stands in for the maker's web dialog framework com.lanvebex.catjdialog (a host and renderer, not
// rebuilt): it keeps widget state and runs pages from a console host, CATConsoleHost.
package com.lanvebex.catjdialog;

import java.io.PrintStream;
import java.util.Vector;

/**
 * A tree shown through its key model, with its expanded keys and selected key.
 */
public class CATTree extends CATDialog
{
  public void setKeyModel(CATKeyTreeModel model)
  {
    _model = model;
  }

  public void setDisplayRoot(boolean display)
  {
    _displayRoot = display;
  }

  public void expandKey(String key)
  {
    if (!_expanded.contains(key))
      _expanded.addElement(key);
  }

  public void selectKey(String key)
  {
    _selectedKey = key;
  }

  public String getSelectedKey()
  {
    return _selectedKey;
  }

  public void unselectAll()
  {
    _selectedKey = null;
  }

  /**
   * Prints the nodes through the model: the root when it is displayed, the children of the root
   * when it is not, and the children of each expanded node.
   */
  void show(PrintStream out)
  {
    super.show(out);
    if (_model != null)
      showNode(out, _model.getRootKey(), "  ", _displayRoot);
  }

  private void showNode(PrintStream out, String key, String indent, boolean print)
  {
    CATTreeNodeInfo info = _model.getNodeInfo(key, true);
    if (info == null)
      return;
    if (print)
      out.println(indent + key + ": " + info._label + (info._hasChildren ? " +" : ""));
    for (int i = 0; info._childrenKeys != null && (!print || _expanded.contains(key)) && i < info._childrenKeys.length; i++)
      showNode(out, info._childrenKeys[i], print ? indent + "  " : indent, true);
  }

  String state()
  {
    return " expanded=" + _expanded + " selected=" + _selectedKey;
  }

  private CATKeyTreeModel _model;
  private boolean         _displayRoot = true;
  private Vector          _expanded = new Vector();
  private String          _selectedKey;
}
