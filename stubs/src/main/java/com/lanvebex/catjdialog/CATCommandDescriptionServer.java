// Stands in for the maker's web dialog framework com.lanvebex.catjdialog (a host and renderer, not
// rebuilt): it keeps widget state and runs pages from a console host, CATConsoleHost.
package com.lanvebex.catjdialog;

import com.lanvebex.catjsystem.CATServer;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.CATUtilities;
import com.lanvebex.catjsystem.CATXMLNode;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The server "CATJdgCmdDesc": the commands and option pages described by the dialog descriptions
 * <code>&lt;CATInstallPath&gt;/resources/dialog/&lt;command&gt;.XMLDlg</code>, one element each:
 * <pre>
 * &lt;Dialog Class="page class" Create="creation callback" Title="..." ShortHelp="..." LongHelp="..." Icon="..."
 *         Option="/Category/Name" Admin="true"/&gt;
 * </pre>
 * A description with an Option path is an option page, placed in the options tree under that path
 * (Admin="true": for administrators only); the others are commands. Texts are not translated.
 */
public class CATCommandDescriptionServer extends CATServer
{
  /**
   * A node of the options tree: a category, or an option page (its command name set).
   */
  public static class OptionInfo
  {
    public String _catName;
    /** null: the default icon */
    public String _icon;
    public String _commandname;

    String  _label;
    boolean _admin = true;
    Vector  _children = new Vector();
  }

  public void init(CATEnvironment env)
  {
    _root._catName = "ROOT";
    String path = env.getValue("CATInstallPath", null);
    String[] names = path == null ? new String[0] : CATUtilities.searchFileNames(path, "resources/dialog", ".XMLDlg");
    for (int i = 0; i < names.length; i++)
    {
      CATXMLNode node = CATXMLNode.createNode(CATUtilities.searchFile(path, "resources/dialog/" + names[i] + ".XMLDlg"));
      if (node == null)
        continue;
      _descriptions.put(names[i], node);
      String option = node.getAttr("Option", null);
      if (option == null)
        _commands.addElement(names[i]);
      else
        addOption(option, names[i], node);
    }
  }

  /**
   * The names of the commands; the filter (callers give null) is not used.
   */
  public String[] getAllCommandsWithInfo(CATSession session, String filter)
  {
    String[] result = new String[_commands.size()];
    _commands.copyInto(result);
    return result;
  }

  /**
   * The name of the command's dialog description: commands are named by theirs.
   */
  public String getXMLDlgName(CATSession session, String command)
  {
    return _descriptions.containsKey(command) ? command : null;
  }

  public String getCommandTitle(String command, String locale, String defaultValue)
  {
    return attr(command, "Title", defaultValue);
  }

  public String getCommandLongHelp(String command, String locale, String defaultValue)
  {
    return attr(command, "LongHelp", defaultValue);
  }

  public String getCommandShortHelp(String command, String locale, String defaultValue)
  {
    return attr(command, "ShortHelp", defaultValue);
  }

  /**
   * The path of the option page of that command, or null.
   */
  public String getPathFromName(CATSession session, String command)
  {
    return (String) _paths.get(command);
  }

  /**
   * The node of the path (null: the root), or null.
   */
  public OptionInfo getOptions(CATSession session, String path)
  {
    return path == null ? _root : (OptionInfo) _options.get(path);
  }

  /**
   * The option page's title; null for a category.
   */
  public String getCategoryLabel(CATSession session, String path)
  {
    OptionInfo info = getOptions(session, path);
    return info == null ? null : info._label;
  }

  public boolean hasChildren(CATSession session, String path)
  {
    OptionInfo info = getOptions(session, path);
    return info != null && info._children.size() > 0;
  }

  /**
   * The children of the node, without those for administrators only unless forAdmin; null for an
   * unknown path. A category is for administrators only when all its option pages are.
   */
  public OptionInfo[] getChildOptions(CATSession session, String path, boolean forAdmin)
  {
    OptionInfo info = getOptions(session, path);
    if (info == null)
      return null;
    Vector children = new Vector();
    for (int i = 0; i < info._children.size(); i++)
    {
      OptionInfo child = (OptionInfo) info._children.elementAt(i);
      if (forAdmin || !child._admin)
        children.addElement(child);
    }
    OptionInfo[] result = new OptionInfo[children.size()];
    children.copyInto(result);
    return result;
  }

  public boolean isOptionAdmin(CATSession session, String command)
  {
    OptionInfo info = getOptions(session, getPathFromName(session, command));
    return info != null && info != _root && info._admin;
  }

  /**
   * The description of the command, or null.
   */
  CATXMLNode getDescription(String command)
  {
    return (CATXMLNode) _descriptions.get(command);
  }

  private String attr(String command, String name, String defaultValue)
  {
    CATXMLNode node = getDescription(command);
    return node == null ? defaultValue : node.getAttr(name, defaultValue);
  }

  /**
   * Puts the option page at the path, making the categories on the way.
   */
  private void addOption(String path, String command, CATXMLNode node)
  {
    boolean admin = "true".equals(node.getAttr("Admin", null));
    OptionInfo parent = _root;
    String key = "";
    for (StringTokenizer st = new StringTokenizer(path, "/"); st.hasMoreTokens();)
    {
      String name = st.nextToken();
      key = key + "/" + name;
      OptionInfo info = (OptionInfo) _options.get(key);
      if (info == null)
      {
        info = new OptionInfo();
        info._catName = name;
        _options.put(key, info);
        parent._children.addElement(info);
      }
      if (!admin)
        info._admin = false;
      parent = info;
    }
    parent._commandname = command;
    parent._label = node.getAttr("Title", null);
    parent._icon = node.getAttr("Icon", null);
    _paths.put(command, key);
  }

  private Hashtable  _descriptions = new Hashtable();
  private Vector     _commands = new Vector();
  private OptionInfo _root = new OptionInfo();
  private Hashtable  _options = new Hashtable();
  private Hashtable  _paths = new Hashtable();
}
