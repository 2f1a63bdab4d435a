// Stands in for the maker's web dialog framework com.lanvebex.catjdialog (a host and renderer, not
// rebuilt): it keeps widget state and runs pages from a console host, CATConsoleHost.
package com.lanvebex.catjdialog;

import com.lanvebex.catjsystem.CATServerManager;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.CATXMLNode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Vector;

/**
 * A widget or dialog: its name, its parent, visibility and enablement. The session is the one of
 * the document manager it lives in.
 */
public class CATDialog extends CATCallbackSource
{
  public CATSession getSession()
  {
    if (_session != null)
      return _session;
    return _parent == null ? null : _parent.getSession();
  }

  public String getName()
  {
    return _name;
  }

  public CATDialog getParent()
  {
    return _parent;
  }

  /**
   * No message catalogs are loaded: the default is returned.
   */
  public String getNLS(String key, String defaultValue)
  {
    return defaultValue;
  }

  public void setVisibility(boolean visible)
  {
    _visible = visible;
  }

  public void setEnable(boolean enable)
  {
    _enabled = enable;
  }

  /**
   * Prints the widget's state on one line (tables print more).
   */
  void show(PrintStream out)
  {
    out.println(_name + ":" + state() + " visible=" + _visible + " enabled=" + _enabled);
  }

  String state()
  {
    return "";
  }

  CATDialog  _parent;
  String     _name;
  CATSession _session;
  boolean    _visible = true;
  boolean    _enabled = true;

  /**
   * Creates, as a child of this dialog named by the command, the dialog that the command's
   * description (server CATJdgCmdDesc) tells: for an option page, an option panel holding the page,
   * whose widget fields are filled and whose option panel fields take the panel; the page gets its
   * creation callback when the panel is initialized (CATOptionPanel.init).
   */
  public CATDialog instanciate(String command) throws Exception
  {
    CATXMLNode description = description(command);
    if (description == null)
      throw new IllegalArgumentException("No dialog description " + command);
    Object page = Class.forName(description.getAttr("Class", null)).getConstructor().newInstance();
    CATDialog dialog = description.getAttr("Option", null) == null ? new CATDialog() : new CATOptionPanel();
    dialog._name = command;
    dialog._parent = this;
    dialog._page = page;
    dialog._create = description.getAttr("Create", null);
    CATConsoleHost.fill(page, dialog);
    if (dialog instanceof CATOptionPanel)
    {
      ((CATOptionPanel) dialog)._title = description.getAttr("Title", null);
      Field[] fields = page.getClass().getFields();
      for (int i = 0; i < fields.length; i++)
        if (fields[i].getType() == CATOptionPanel.class)
          fields[i].set(page, dialog);
    }
    _children.addElement(dialog);
    return dialog;
  }

  /**
   * The command's dialog description (server CATJdgCmdDesc), or null.
   */
  CATXMLNode description(String command)
  {
    CATCommandDescriptionServer cds = (CATCommandDescriptionServer) CATServerManager.getServer(getSession().getEnv(),
      "CATJdgCmdDesc");
    return cds == null ? null : cds.getDescription(command);
  }

  /**
   * The child of that name (made by instanciate), or null.
   */
  public CATDialog getChild(String name)
  {
    for (int i = 0; i < _children.size(); i++)
      if (((CATDialog) _children.elementAt(i))._name.equals(name))
        return (CATDialog) _children.elementAt(i);
    return null;
  }

  /**
   * Takes the dialog out of its parent.
   */
  public void requestDestruction()
  {
    if (_parent != null)
      _parent._children.removeElement(this);
  }

  /** The object holding the callbacks and widget fields of a dialog made by instanciate. */
  Object _page;
  /** Its creation callback, from its description. */
  String _create;
  Vector _children = new Vector();

  /**
   * Writes the dialog's state, as the host's show prints it, into the record; a full record of a
   * page's dialog then writes each widget of the page.
   */
  public void _internalRecordState(CATRecord record, boolean full)
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    show(new PrintStream(buf, true));
    record.write("State " + buf.toString().trim());
    Field[] fields = full && _page != null ? _page.getClass().getFields() : new Field[0];
    for (int i = 0; i < fields.length; i++)
    {
      try
      {
        Object widget = fields[i].get(_page);
        if (!Modifier.isStatic(fields[i].getModifiers()) && widget instanceof CATDialog && widget != this)
          ((CATDialog) widget)._internalRecordState(record, full);
      }
      catch (IllegalAccessException e)
      {
        throw new RuntimeException(e);
      }
    }
  }
}
