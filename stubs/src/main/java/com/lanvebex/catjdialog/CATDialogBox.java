// Stands in for the maker's web dialog framework com.lanvebex.catjdialog (a host and renderer, not
// rebuilt): it keeps widget state and runs pages from a console host, CATConsoleHost.
package com.lanvebex.catjdialog;

/**
 * A dialog box with OK, Apply and Cancel buttons.
 */
public class CATDialogBox extends CATDialogFrame
{
  public void setStyle(int style)
  {
    _style = style;
  }

  public void setOKEnable(boolean enable)
  {
    _ok = enable;
  }

  public void setAPPLYEnable(boolean enable)
  {
    _apply = enable;
  }

  public void setCANCELEnable(boolean enable)
  {
    _cancel = enable;
  }

  public void setOKTitle(String title)
  {
    _okTitle = title;
  }

  public void setCANCELTitle(String title)
  {
    _cancelTitle = title;
  }

  String state()
  {
    return super.state() + " style=" + _style + " OK=" + _okTitle + "/" + _ok + " APPLY=" + _apply
      + " CANCEL=" + _cancelTitle + "/" + _cancel;
  }

  private int     _style;
  private boolean _ok = true;
  private boolean _apply = true;
  private boolean _cancel = true;
  private String  _okTitle = "OK";
  private String  _cancelTitle = "Cancel";
}
