/*
 * Records user actions across several command windows from one portal. onCreate moves the record
 * from the caller's document window onto the "STACK" window. It then lists the other command
 * windows in a one-column table, where each row can be toggled between recording and not
 * recording. _excludeMgrs keeps the original document, STACK and the portal itself out of that
 * list. onCheck dumps the state of every window that is recording, and onStop closes the record,
 * detaches it everywhere and unstacks the portal.
 */
package com.lanvebex.catjsystem.catjsyadmin;

import com.lanvebex.catjdialog.CATCellActionNotification;
import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDialogBox;
import com.lanvebex.catjdialog.CATDialogFrame;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATKeyTableModel;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.CATRecord;
import com.lanvebex.catjdialog.CATSessionManager;
import com.lanvebex.catjdialog.CATSimpleMenuModel;
import com.lanvebex.catjdialog.CATTable;
import com.lanvebex.catjdialog.CATTextField;
import com.lanvebex.catjsystem.CATSession;

import java.util.Vector;

public class CATODTPortalController
{
  /**
   * This table also supplies the session used by getDocMgr, so it must be bound before any handler
   * runs.
   */
  public CATTable _DocMgrs;
  public CATTextField _CommentArea;

  private CATRecord _record;
  /**
   * Holds the window names that DocumentManagersModel.start leaves out of the table.
   */
  private Vector _excludeMgrs;

  //------------------------------------------------------------------------

  public CATODTPortalController()
  {
  }

  //------------------------------------------------------------------------

  public void onCreate(CATDialog caller, CATNotification evt, Object data)
  {
    String current = CATDocumentManager.getDocument(caller);
    if (current == null || current.length() == 0) return;

    CATDocumentManager curMgr = getDocMgr(current);
    if (curMgr == null) return;
    _record = curMgr.getRecordSupport();
    // The record is detached from the original window and then attached to STACK, so the original
    // window stops writing to it while STACK records.
    curMgr._internalSetRecordSupport(null);
    _record.recordNewStackerSessionManager();
    getDocMgr("STACK")._internalSetRecordSupport(_record);

    _excludeMgrs = new Vector();
    _excludeMgrs.addElement(current);
    _excludeMgrs.addElement("STACK");
    String portalName = CATDocumentManager.getDocumentManager(caller).getName();
    // The portal's own window name is excluded so that it cannot be toggled from its own table.
    _excludeMgrs.addElement(portalName);

    _DocMgrs.setKeyModel(new DocumentManagersModel(this));
    // The toolbar offers the single command "Refresh" from _commands.
    _DocMgrs.setToolbar(new CATSimpleMenuModel(_DocMgrs,_commands));
  }

  //------------------------------------------------------------------------

  private CATDocumentManager getDocMgr(String docName)
  {
    // The session comes from the table rather than from a caller, which lets the model reach this
    // lookup through its controller reference.
    CATSessionManager sMgr = CATSessionManager.getSessionManager(_DocMgrs.getSession());
    return sMgr.getCommandWindow(docName);
  }

  //------------------------------------------------------------------------

  public void onRecordMgr(CATDialog caller, CATNotification evt, Object data)
  {
    CATCellActionNotification celEvt = (CATCellActionNotification)evt;
    String key = celEvt.getSelection()._key;

    CATDocumentManager curMgr = getDocMgr(key);
    // Clicking toggles the window. If it is recording, its record is removed. Otherwise the
    // activation is recorded with the active command's name and document, both null when no
    // command is active, and then the record is attached.
    if (curMgr.getRecordSupport() != null)
    {
      curMgr._internalSetRecordSupport(null);
    }
    else
    {
      CATDialog active = curMgr.getActiveCommand();
      String cmdName = active == null ? null : active.getName();
      String doc     = active == null ? null : CATDocumentManager.getDocument(active);
      _record.recordActivate(curMgr,cmdName,doc);
      curMgr._internalSetRecordSupport(_record);
    }
  }

  //------------------------------------------------------------------------

  public void onComment(CATDialog caller, CATNotification evt, Object data)
  {
    if (_record == null) return;

    _record.writeComment(_CommentArea.getText());
    // The text is written before the field is cleared, so each comment is recorded once.
    _CommentArea.setText("");
  }

  //------------------------------------------------------------------------

  public void onCheck(CATDialog caller, CATNotification evt, Object data)
  {
    if (_record == null) return;

    CATSessionManager sMgr = CATSessionManager.getSessionManager(caller.getSession());
    CATDocumentManager [] windows = sMgr.getAllCommandWindows();
    for (int i=0;i<windows.length;i++)
    {
      // Only windows that are currently recording are dumped, each between comments that carry the
      // window's name.
      if (windows[i].getRecordSupport() != null)
      {
        CATDialog dlg = windows[i];
        _record.writeComment("Full command check of Manager " + dlg.getName());
        dlg._internalRecordState(_record,true);
        _record.writeComment("end of check of Manager " + dlg.getName());
      }
    }
  }

  //------------------------------------------------------------------------

  public void onStop(CATDialog caller, CATNotification evt, Object data)
  {
    if (_record != null)
    {
      _record.close();
      // Setting _record to null makes a repeated stop skip the close and detach steps.
      _record = null;

      CATSessionManager sessMgr = CATSessionManager.getSessionManager(caller.getSession());
      CATDocumentManager [] mgrs = sessMgr.getAllCommandWindows();
      for (int i=0;i<mgrs.length;i++)
      {
        // Only windows that still hold a record are reset, and the loop covers every command
        // window in the session.
        if (mgrs[i].getRecordSupport() != null)
        {
          mgrs[i]._internalSetRecordSupport(null);
        }
      }
      Runtime.getRuntime().gc();
    }

    CATDocumentManager docMgr = CATDocumentManager.getDocumentManager(caller);
    // Unstacking runs whether or not a record was open.
    docMgr.unstack();
  }

  //------------------------------------------------------------------------

  private static String [] _commands=
  {
    "Refresh"
  };

  //------------------------------------------------------------------------

  private static class DocumentManagersModel extends CATKeyTableModel
  {
    /**
     * Filled by start and set to null by stop, so the key methods must be called only between
     * those two calls.
     */
    private String []_names;
    private final CATODTPortalController _controller;

    private DocumentManagersModel(CATODTPortalController controller)
    {
      _controller = controller;
    }

    public void getKeys(int offset, String[] keys)
    {
      // This copies keys.length names beginning at offset, so offset plus that length must stay
      // within _names.
      System.arraycopy(_names,offset,keys,0,keys.length);
    }

    public String getCell(String key, int column)
    {
      // The cell shows the window name when no command is active. For a frame or a box it shows
      // "Title (name)", so a frame titled Edit and named EditCmd reads "Edit (EditCmd)", and any
      // other command shows just its name.
      CATDocumentManager docMgr = _controller.getDocMgr(key);
      CATDialog activeCmd = docMgr.getActiveCommand();
      if (activeCmd == null)
        return docMgr.getName();
      else
      {
        String cell = null;
        if (activeCmd instanceof CATDialogFrame)
          cell = (cell == null?"":cell) + ((CATDialogFrame)activeCmd).getTitle() +
                 " (" + activeCmd.getName() + ")";
        else if (activeCmd instanceof CATDialogBox)
          cell = (cell == null?"":cell) + ((CATDialogBox)activeCmd).getTitle() +
                 " (" + activeCmd.getName() + ")";
        else
          cell = activeCmd.getName();

        return cell;
      }
    }


    public int getColumnCount()
    {
      return 1;
    }

    public String getColumnTitle(int column)
    {
      // The title comes from the table's getNLS, called with these two strings.
      return _controller._DocMgrs.getNLS("Portlets","Record Portlets");
    }

    public int getKeyCount()
    {
      return _names.length;
    }

    public int getType(String key, int column)
    {
      // Every cell reports type 2. getState supplies its boolean per row.
      return 2;
    }

    public boolean getState(String key, int column)
    {
      // A row reads true while that window holds a record, which matches the toggle in
      // onRecordMgr.
      return _controller.getDocMgr(key).getRecordSupport() == null ? false : true;
    }

    public void start(CATSession session)
    {
      Vector names = new Vector ();
      CATSessionManager sMgr = CATSessionManager.getSessionManager(_controller._DocMgrs.getSession());
      CATDocumentManager [] mgrs = sMgr.getAllCommandWindows();

      // The names are a snapshot taken when start runs, so windows opened later appear only after
      // the next start.
      for (int i=0;i<mgrs.length;i++)
        if (!_controller._excludeMgrs.contains(mgrs[i].getName()))
          names.addElement(mgrs[i].getName());

      _names = new String [names.size()];
      names.copyInto(_names);
    }

    public void stop(CATSession session)
    {
      _names = null;
    }
  }

}
