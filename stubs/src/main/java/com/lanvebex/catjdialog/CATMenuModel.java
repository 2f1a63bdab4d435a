// Stands in for the maker's web dialog framework com.lanvebex.catjdialog (a host and renderer, not
// rebuilt): it keeps widget state and runs pages from a console host, CATConsoleHost.
package com.lanvebex.catjdialog;

import java.util.Enumeration;

/**
 * The commands of a menu, toolbar or context menu. A null item asks for the top level.
 */
public interface CATMenuModel
{
  public Enumeration getItems(String item, Object data);

  public String getItemLabel(String item, Object data);
}
