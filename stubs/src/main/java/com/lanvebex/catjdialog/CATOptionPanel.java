// Stands in for the maker's web dialog framework com.lanvebex.catjdialog (a host and renderer, not
// rebuilt): it keeps widget state and runs pages from a console host, CATConsoleHost.
package com.lanvebex.catjdialog;

import com.lanvebex.catjsystem.CATSetting;

import java.util.Hashtable;

/**
 * A page of the options dialog: the setting it writes through (by default one opened on the
 * session's environment) and the option repositories kept by name.
 */
public class CATOptionPanel extends CATDialog
{
  public CATSetting getSetting()
  {
    if (_setting == null)
      _setting = new CATSetting(getSession().getEnv(), false);
    return _setting;
  }

  /**
   * The repository kept under the name, or null.
   */
  public CATOptionRepository getOptionRepository(String name)
  {
    return (CATOptionRepository) _repositories.get(name);
  }

  public void setOptionRepository(String name, CATOptionRepository repository)
  {
    _repositories.put(name, repository);
  }

  private CATSetting _setting;
  private Hashtable  _repositories = new Hashtable();
}
