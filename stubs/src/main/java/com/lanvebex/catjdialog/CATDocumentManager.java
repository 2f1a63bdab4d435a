// Stands in for the maker's web dialog framework com.lanvebex.catjdialog (a host and renderer, not
// rebuilt): it keeps widget state and runs pages from a console host, CATConsoleHost.
package com.lanvebex.catjdialog;

import java.io.PrintStream;
import java.util.Enumeration;

/**
 * The window a page runs in: it holds the session, the document the page was opened on, and
 * prints the message boxes, stacks and unstacks it is asked for.
 */
public class CATDocumentManager extends CATDialog
{
  /**
   * The document manager the dialog lives in, or null.
   */
  public static CATDocumentManager getDocumentManager(CATDialog dialog)
  {
    while (dialog != null && !(dialog instanceof CATDocumentManager))
      dialog = dialog._parent;
    return (CATDocumentManager) dialog;
  }

  /**
   * The document the dialog's page was opened on, or null.
   */
  public static String getDocument(CATDialog dialog)
  {
    CATDocumentManager manager = getDocumentManager(dialog);
    return manager == null ? null : manager._document;
  }

  public void MessageBox(String title, String message, int style)
  {
    _out.println("MessageBox(" + style + ") [" + title + "] " + message);
  }

  /**
   * Asks for the command to be opened on the document, above the current page.
   */
  public void stack(String command, String document)
  {
    _out.println("stack " + command + " " + document);
  }

  /**
   * Asks for the current page to be closed.
   */
  public void unstack()
  {
    _out.println("unstack");
  }

  String      _document;
  PrintStream _out = System.out;

  /**
   * The pages the window holds.
   */
  public Enumeration getChildren()
  {
    return _children.elements();
  }

  public CATRecord getRecordSupport()
  {
    return _record;
  }

  /**
   * Attaches the record support (null detaches it).
   */
  public void _internalSetRecordSupport(CATRecord record)
  {
    _record = record;
  }

  /**
   * Makes the command, opened on the document, the active command: its page, made from its dialog
   * description and sent the description's Create callback (a command without a description gets an
   * empty dialog). Recorded when asked and the window has a record support.
   */
  public void _internalDoActivate(boolean record, String command, String document)
  {
    if (record && _record != null)
      _record.recordActivate(this, command, document);
    if (_active != null)
      _active.requestDestruction();
    _document = document;
    if (description(command) == null)
    {
      _active = new CATDialog();
      _active._name = command;
      _active._parent = this;
      return;
    }
    try
    {
      _active = instanciate(command);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
    if (_active._create != null)
      call(_active._page, _active._create, _active, new CATNotification(_active._create), null);
  }

  public CATDialog getActiveCommand()
  {
    return _active;
  }

  /**
   * Records the window's state; a full check records its active command's too.
   */
  public void _internalRecordState(CATRecord record, boolean full)
  {
    super._internalRecordState(record, full);
    if (full && _active != null)
      _active._internalRecordState(record, full);
  }

  String state()
  {
    return " document=" + _document + " command=" + (_active == null ? null : _active.getName());
  }

  CATRecord _record;
  CATDialog _active;
}
