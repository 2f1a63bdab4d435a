// Stands in for the maker's web dialog framework com.lanvebex.catjdialog (a host and renderer, not
// rebuilt): it keeps widget state and runs pages from a console host, CATConsoleHost.
package com.lanvebex.catjdialog;

/**
 * A titled frame holding part of a page.
 */
public class CATWebPartFrame extends CATDialogFrame
{
}
