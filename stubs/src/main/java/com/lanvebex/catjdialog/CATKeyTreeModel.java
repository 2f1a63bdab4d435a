// Stands in for the maker's web dialog framework com.lanvebex.catjdialog (a host and renderer, not
// rebuilt): it keeps widget state and runs pages from a console host, CATConsoleHost.
package com.lanvebex.catjdialog;

/**
 * The nodes of a tree, by key.
 */
public interface CATKeyTreeModel
{
  public String getRootKey();

  /**
   * @param firstLevel whether the node's children keys are wanted too
   */
  public CATTreeNodeInfo getNodeInfo(String key, boolean firstLevel);
}
