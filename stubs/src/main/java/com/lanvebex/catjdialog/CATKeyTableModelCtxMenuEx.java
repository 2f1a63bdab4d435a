// Stands in for the maker's web dialog framework com.lanvebex.catjdialog (a host and renderer, not
// rebuilt): it keeps widget state and runs pages from a console host, CATConsoleHost.
package com.lanvebex.catjdialog;

/**
 * Marks a table model that gives its cells a context menu (getContextualMenu(key, column)).
 */
public interface CATKeyTableModelCtxMenuEx
{
}
