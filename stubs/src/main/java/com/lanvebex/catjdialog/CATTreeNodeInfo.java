// Stands in for the maker's web dialog framework com.lanvebex.catjdialog (a host and renderer, not
// rebuilt): it keeps widget state and runs pages from a console host, CATConsoleHost.
package com.lanvebex.catjdialog;

/**
 * What a tree model tells of one node.
 */
public class CATTreeNodeInfo
{
  public CATTreeNodeInfo(boolean hasChildren, String label, String icon)
  {
    _hasChildren = hasChildren;
    _label = label;
  }

  public void setChildrenKeys(String[] keys)
  {
    _childrenKeys = keys;
  }

  boolean  _hasChildren;
  String   _label;
  String[] _childrenKeys;
}
