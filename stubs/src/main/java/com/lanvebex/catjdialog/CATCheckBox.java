// Stands in for the maker's web dialog framework com.lanvebex.catjdialog (a host and renderer, not
// rebuilt): it keeps widget state and runs pages from a console host, CATConsoleHost.
package com.lanvebex.catjdialog;

/**
 * A check box.
 */
public class CATCheckBox extends CATDialog
{
  public boolean getState()
  {
    return _state;
  }

  public void setState(boolean state)
  {
    _state = state;
  }

  String state()
  {
    return " state=" + _state;
  }

  private boolean _state;
}
