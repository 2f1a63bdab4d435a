/*
 * Runs a recording session for one command window. onCreate fills a one-column table with dialog
 * resource file names. It then takes the record from the caller's document window and registers
 * for new-window notifications, so windows opened later write to the same record. The command,
 * comment and check handlers act through that window and its record, and they return early if
 * onCreate stopped before setting them. onStop closes the record, detaches it from every command
 * window and unstacks the dialog.
 */
package com.lanvebex.catjsystem.catjsyadmin;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATKeyTableModel;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.CATRecord;
import com.lanvebex.catjdialog.CATSessionManager;
import com.lanvebex.catjdialog.CATTable;
import com.lanvebex.catjdialog.CATTextField;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.CATUtilities;

public class CATODTController
{
  public CATTable _Commands;
  public CATTextField _CommentArea;

  private CATDocumentManager _recordRoot;
  private CATRecord _record;

  //------------------------------------------------------------------------

  public CATODTController()
  {
  }

  //------------------------------------------------------------------------

  public void onCreate(CATDialog caller, CATNotification evt, Object data)
  {
    // The model is installed before the document checks, so the table is filled even when onCreate
    // returns early.
    _Commands.setKeyModel(new CommandTableModel());

    String doc = CATDocumentManager.getDocument(caller);
    // With no document name, _recordRoot and _record stay null, and onCommand, onComment and
    // onCheck then do nothing.
    if (doc == null || doc.length() == 0) return;

    CATSessionManager sessMgr = CATSessionManager.getSessionManager(caller.getSession());
    _recordRoot = sessMgr.getCommandWindow(doc);
    if (_recordRoot == null) return ;
    // The record belongs to the document's command window, and recordNewSessionManager starts it
    // off with a new-session entry.
    _record = _recordRoot.getRecordSupport();
    _record.recordNewSessionManager();

    // The callback is bound by the method name "onNewWindow", so renaming that method silently
    // breaks the binding.
    sessMgr.addCallback(sessMgr.getNewWindowNotification(),this,"onNewWindow",null);
  }

  //------------------------------------------------------------------------

  public void onNewWindow(CATDialog caller, CATNotification evt, Object data)
  {
    CATSessionManager.CATNewWindowNotification windowEvt =
      (CATSessionManager.CATNewWindowNotification)evt;
    CATDocumentManager docMgr = (CATDocumentManager)windowEvt.getWindow();
    // Each window opened later gets the shared record. After onStop, _record is null, so windows
    // opened then are given no record.
    docMgr._internalSetRecordSupport(_record);
  }

  //------------------------------------------------------------------------

  public void onCommand(CATDialog caller, CATNotification evt, Object data)
  {
    if (_recordRoot == null) return;

    if (_Commands != null)
    {
      // The selected key is a dialog file name taken from CommandTableModel and is passed on to
      // the root window for activation.
      _recordRoot._internalDoActivate(true, _Commands.getSelection()._key, "");
    }
  }

  //------------------------------------------------------------------------

  public void onComment(CATDialog caller, CATNotification evt, Object data)
  {
    if (_recordRoot == null || _record == null) return;

    _record.writeComment(_CommentArea.getText());
    // The field is cleared only after its text has been written, so each comment is recorded once.
    _CommentArea.setText("");
  }

  //------------------------------------------------------------------------

  public void onCheck(CATDialog caller, CATNotification evt, Object data)
  {
    if (_recordRoot == null || _record == null) return;

    // The two comments bracket the full state dump, so the check can be found in the recorded
    // output.
    _record.writeComment("Full command check");
    _recordRoot._internalRecordState(_record,true);
    _record.writeComment("end of check");
  }

  //------------------------------------------------------------------------

  public void onStop(CATDialog caller, CATNotification evt, Object data)
  {
    if (_record != null)
    {
      _record.close();
      // Setting _record to null makes a second stop skip the close and detach steps but still
      // unstack.
      _record = null;

      CATSessionManager sMgr = CATSessionManager.getSessionManager(caller.getSession());
      CATDocumentManager [] windows = sMgr.getAllCommandWindows();
      // Every command window is reset, not only the ones that were given the record.
      for (int i=0;i<windows.length;i++)
        windows[i]._internalSetRecordSupport(null);

      Runtime.getRuntime().gc();
    }
    CATDocumentManager docMgr = CATDocumentManager.getDocumentManager(caller);
    // Unstacking runs even when no record was ever opened.
    docMgr.unstack();
  }

  //------------------------------------------------------------------------

  private static class CommandTableModel extends CATKeyTableModel
  {
    private CommandTableModel()
    {
    }

    /**
     * This is set by start, which must run before getKeyCount or getKeys.
     */
    private CATSession _Session;

    public int getColumnCount()
    {
      return 1;
    }

    public String getCell(String key, int column)
    {
      return key;
    }

    public String getColumnTitle(int column)
    {
      return "Command Name";
    }

    public int getKeyCount()
    {
      // The resource folder under the install path is rescanned on each call, so the count and the
      // keys can change between calls.
      String fullName = _Session.getEnv().getValue("CATInstallPath",null);
      return CATUtilities.searchFileNames(fullName,"resources/dialog",
                                ".XMLDlg").length;
    }

    public void getKeys(int offset, String[] keys)
    {
      String fullName = _Session.getEnv().getValue("CATInstallPath",null);
      String files [] = CATUtilities.searchFileNames(fullName,"resources/dialog",
                                ".XMLDlg");
      // This copies keys.length names beginning at offset. For example, offset 10 with a five-slot
      // array takes files 10 to 14.
      System.arraycopy(files,offset,keys,0,keys.length);
    }

    public void start(CATSession session)
    {
      _Session = session;
    }

    public void stop(CATSession session)
    {
    }
  };


}
