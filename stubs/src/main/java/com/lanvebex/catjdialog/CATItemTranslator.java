// Stands in for the maker's web dialog framework com.lanvebex.catjdialog (a host and renderer, not
// rebuilt): it keeps widget state and runs pages from a console host, CATConsoleHost.
package com.lanvebex.catjdialog;

/**
 * Gives the label a combo box shows for one of its items.
 */
public interface CATItemTranslator
{
  public String getItemLabel(String item);
}
