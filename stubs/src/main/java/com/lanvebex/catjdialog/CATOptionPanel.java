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

  /**
   * Takes the options dialog's setting, repository table (repositories set from now on go there),
   * submit registrations and submit notifications, then sends the page its creation callback.
   */
  public void init(CATSetting setting, Hashtable repositories, Hashtable beforeIDs, Hashtable afterIDs,
    CATDialog dialog, CATNotification beforeSubmit, CATNotification afterSubmit)
  {
    _setting = setting;
    _repositories = repositories;
    _beforeIDs = beforeIDs;
    _afterIDs = afterIDs;
    _dialog = dialog;
    _beforeSubmit = beforeSubmit;
    _afterSubmit = afterSubmit;
    if (_create != null)
      call(_page, _create, this, new CATNotification(_create), null);
  }

  /**
   * The title of the option page, from its description.
   */
  public String getTitle()
  {
    return _title;
  }

  /**
   * Sent by the options dialog to have pending edits written into the setting.
   */
  public CATNotification getFlushChangesNotification()
  {
    return _flushChanges;
  }

  /**
   * The options dialog calls the method before each submit; of the registrations under one id, the
   * latest is called.
   */
  public void registerToBeforeSubmit(String id, Object target, String method, Object data)
  {
    register(_beforeIDs, _beforeSubmit, id, new Object[] { target, method, data });
  }

  /**
   * As registerToBeforeSubmit, after each submit.
   */
  public void registerToAfterSubmit(String id, Object target, String method, Object data)
  {
    register(_afterIDs, _afterSubmit, id, new Object[] { target, method, data });
  }

  /**
   * Outside an options dialog (no init) registrations are kept but never called.
   */
  private void register(Hashtable ids, CATNotification submit, String id, Object[] callback)
  {
    if (_dialog != null && !ids.containsKey(id))
      _dialog.addCallback(submit, new Submit(ids, id), "onSubmit", null);
    ids.put(id, callback);
  }

  /**
   * Calls the callback registered under the id.
   */
  static class Submit
  {
    Submit(Hashtable ids, String id)
    {
      _ids = ids;
      _id = id;
    }

    public void onSubmit(CATDialog source, CATNotification evt, Object data)
    {
      Object[] callback = (Object[]) _ids.get(_id);
      call(callback[0], (String) callback[1], source, evt, callback[2]);
    }

    private Hashtable _ids;
    private String    _id;
  }

  /** Set by CATDialog.instanciate from the description. */
  String                  _title;
  private Hashtable       _beforeIDs = new Hashtable();
  private Hashtable       _afterIDs = new Hashtable();
  private CATDialog       _dialog;
  private CATNotification _beforeSubmit;
  private CATNotification _afterSubmit;
  private CATNotification _flushChanges = new CATNotification("FlushChanges");
}
