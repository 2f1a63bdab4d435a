// Stands in for the maker's web dialog framework com.lanvebex.catjdialog (a host and renderer, not
// rebuilt): it keeps widget state and runs pages from a console host, CATConsoleHost.
package com.lanvebex.catjdialog;

import com.lanvebex.catjsystem.CATRuntimeError;

/**
 * An error a page reports to the user: a title and a message.
 */
public class CATDialogError extends CATRuntimeError
{
  public CATDialogError(String title, String message)
  {
    super(title, message);
  }
}
