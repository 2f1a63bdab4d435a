// Stands in for the maker's web dialog framework com.lanvebex.catjdialog (a host and renderer, not
// rebuilt): it keeps widget state and runs pages from a console host, CATConsoleHost.
package com.lanvebex.catjdialog;

import com.lanvebex.catjsystem.CATSession;

/**
 * Values an option panel edits; flush writes the changes. It sends its value-changed
 * notification on each change.
 */
public class CATOptionRepository extends CATCallbackSource
{
  public CATNotification getValueChangedNotification()
  {
    return _valueChanged;
  }

  public void flush(CATSession session, boolean map)
  {
  }

  private CATNotification _valueChanged = new CATNotification("ValueChanged");
}
