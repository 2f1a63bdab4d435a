// Stands in for the maker's web dialog framework com.lanvebex.catjdialog (a host and renderer, not
// rebuilt): it keeps widget state and runs pages from a console host, CATConsoleHost.
package com.lanvebex.catjdialog;

/**
 * A link.
 */
public class CATWebLink extends CATDialog
{
  public void setURL(String url)
  {
    _url = url;
  }

  String state()
  {
    return " url=" + _url;
  }

  private String _url;
}
