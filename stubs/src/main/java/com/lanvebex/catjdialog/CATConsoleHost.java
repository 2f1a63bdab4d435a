// Stands in for the maker's web dialog framework com.lanvebex.catjdialog (a host and renderer, not
// rebuilt): it keeps widget state and runs pages from a console host, CATConsoleHost.
package com.lanvebex.catjdialog;

import com.lanvebex.catjsystem.CATServerManager;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.catjsyenv.CATEnvException;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjsystem.catjsypo.CATIUser;
import com.lanvebex.catjsystem.catjsypo.CATPO;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.StringTokenizer;

/**
 * Runs one page from the console, as the framework's host would: it opens a session for a P&O user
 * on an environment, creates the page, puts a fresh widget into each public widget field (a field
 * holding a page that is a dialog itself gets its own fields filled, inside a CATWebPartFrame),
 * sends the creation callback, then reads commands from standard input, one a line:
 * <pre>
 * text &lt;widget&gt; [text]                   set a text field
 * combo &lt;widget&gt; &lt;item&gt;                  select a combo item
 * check &lt;widget&gt; true|false              set a check box
 * node &lt;tree&gt; &lt;key&gt;                     select a tree node
 * select &lt;table&gt; [key ...]               select table keys (none: clear)
 * send &lt;callback&gt; &lt;widget&gt;              send a callback with the widget as source
 * menu &lt;callback&gt; &lt;widget&gt; &lt;command&gt;    ... as a menu or toolbar command
 * cell &lt;callback&gt; &lt;table&gt; &lt;row&gt; &lt;column&gt; ... as a cell action (the cell is selected)
 * show &lt;widget&gt;                          print the widget's state
 * window &lt;name&gt; [command [document]]     open a command window, activate a command in it
 * </pre>
 * Widgets are named by their field ("_list", "_ACLEditor._sid"), inside a panel made in a frame by
 * its name ("_optionsFrame.CATProxyConfig._hostField"); "page" is the page's own dialog.
 * Callbacks go to the page owning the widget. Lines starting with # are skipped.
 * The page's window is a command window of the session; with the system property CATODTRecord, the
 * window named by the document is opened first, recorded into that file. Command lines given after
 * the document run before the creation callback.
 */
public class CATConsoleHost
{
  public static void main(String[] args) throws Exception
  {
    if (args.length < 4)
    {
      System.err.println("usage: CATConsoleHost <page class> <login> <environment> <creation callback> [document [command line ...]]");
      System.exit(2);
    }
    CATSession session = openSession(args[1], args[2]);
    // The web application's address (http://host:port), as the sessions it opens hold it
    session.setProperty("HTTP.Server", System.getProperty("HTTP.Server"));
    CATConsoleHost host = new CATConsoleHost(Class.forName(args[0]).getConstructor().newInstance(), session,
      args.length > 4 ? args[4] : null, System.out);
    for (int i = 5; i < args.length; i++)
      host.command(args[i]);
    host.create(args[3]);
    host.run(new BufferedReader(new InputStreamReader(System.in)));
  }

  /**
   * A session for the user of that login, found through the environment's P&O server (CATJsyPO).
   */
  public static CATSession openSession(String login, String envName) throws CATEnvException
  {
    CATEnvironment env = new CATEnvironment(envName);
    new CATServerManager().init(env);
    CATPO po = (CATPO) CATServerManager.getServer(env, "CATJsyPO");
    CATIUser user = po == null ? null : po.getUserFromLogin(login);
    if (user == null)
      throw new IllegalArgumentException("No P&O user " + login + " in environment " + envName);
    return new CATSession("ConsoleHost", user, null, envName, po);
  }

  /**
   * Puts the page into a document manager of the session, opened on the document, and fills its
   * widget fields. Output goes to out.
   */
  public CATConsoleHost(Object page, CATSession session, String document, PrintStream out) throws Exception
  {
    _page = page;
    _out = out;
    _session = session;
    CATDocumentManager manager = new CATDocumentManager();
    manager._name = "ConsoleHost";
    manager._session = session;
    manager._document = document;
    manager._out = out;
    CATSessionManager.getSessionManager(session).addCommandWindow(manager);
    if (document != null && System.getProperty("CATODTRecord") != null)
      window(document, null, null)._internalSetRecordSupport(new CATRecord(new File(System.getProperty("CATODTRecord"))));
    _dialog = (page instanceof CATDialog) ? (CATDialog) page : new CATDialog();
    _dialog._parent = manager;
    _dialog._name = page.getClass().getName().substring(page.getClass().getName().lastIndexOf('.') + 1);
    manager._children.addElement(_dialog);
    session.beginService();
    fill(page, _dialog);
  }

  static void fill(Object owner, CATDialog parent) throws Exception
  {
    Field[] fields = owner.getClass().getFields();
    for (int i = 0; i < fields.length; i++)
    {
      if (Modifier.isStatic(fields[i].getModifiers()) || !CATDialog.class.isAssignableFrom(fields[i].getType()))
        continue;
      CATDialog widget = (CATDialog) fields[i].getType().getConstructor().newInstance();
      widget._name = fields[i].getName();
      widget._parent = parent;
      if (isPage(widget))
      {
        widget._parent = new CATWebPartFrame();
        widget._parent._name = fields[i].getName() + "Frame";
        widget._parent._parent = parent;
        fill(widget, widget);
      }
      fields[i].set(owner, widget);
    }
  }

  private static boolean isPage(Object widget)
  {
    return !widget.getClass().getName().startsWith("com.lanvebex.catjdialog.");
  }

  /**
   * Sends the page's creation callback (onCreate, onInit, onCreateAll...; "-" for none), after the
   * onCreate of each page it embeds.
   */
  public void create(String callback)
  {
    createParts(_page);
    if (!callback.equals("-"))
      CATCallbackSource.call(_page, callback, _dialog, new CATNotification(callback), null);
  }

  private static void createParts(Object owner)
  {
    Field[] fields = owner.getClass().getFields();
    for (int i = 0; i < fields.length; i++)
    {
      Object part;
      try
      {
        part = fields[i].get(owner);
        if (!(part instanceof CATDialog) || !isPage(part))
          continue;
        part.getClass().getMethod("onCreate", CATDialog.class, CATNotification.class, Object.class);
      }
      catch (Exception e)
      {
        continue;
      }
      createParts(part);
      CATCallbackSource.call(part, "onCreate", (CATDialog) part, new CATNotification("onCreate"), null);
    }
  }

  /**
   * Runs the commands read, until the end of the input.
   */
  public void run(BufferedReader in) throws IOException
  {
    String line;
    while ((line = in.readLine()) != null)
      command(line);
  }

  /**
   * Runs one command line; a failure is printed as "error: ...".
   */
  public void command(String line)
  {
    StringTokenizer st = new StringTokenizer(line);
    if (!st.hasMoreTokens() || line.trim().startsWith("#"))
      return;
    try
    {
      String word = st.nextToken();
      if (word.equals("text"))
        ((CATTextField) widget(st.nextToken())).setText(rest(st));
      else if (word.equals("combo"))
        ((CATComboBox) widget(st.nextToken())).setSelection(rest(st));
      else if (word.equals("check"))
        ((CATCheckBox) widget(st.nextToken())).setState(Boolean.parseBoolean(st.nextToken()));
      else if (word.equals("node"))
        ((CATTree) widget(st.nextToken())).selectKey(rest(st));
      else if (word.equals("select"))
      {
        CATTable table = (CATTable) widget(st.nextToken());
        String[] keys = new String[st.countTokens()];
        for (int i = 0; i < keys.length; i++)
          keys[i] = st.nextToken();
        table.setSelectedKeys(keys.length == 0 ? null : keys);
      }
      else if (word.equals("send"))
      {
        String callback = st.nextToken();
        send(callback, st.nextToken(), new CATNotification(callback));
      }
      else if (word.equals("menu"))
      {
        String callback = st.nextToken();
        String name = st.nextToken();
        send(callback, name, new CATMenuNotification(rest(st)));
      }
      else if (word.equals("cell"))
      {
        String callback = st.nextToken();
        String name = st.nextToken();
        int row = Integer.parseInt(st.nextToken());
        CATCellSelection cell = new CATCellSelection(((CATTable) widget(name)).getKeys()[row], row,
          Integer.parseInt(st.nextToken()));
        ((CATTable) widget(name)).setSelection(cell);
        send(callback, name, new CATCellActionNotification(cell));
      }
      else if (word.equals("window"))
        window(st.nextToken(), st.hasMoreTokens() ? st.nextToken() : null, rest(st));
      else if (word.equals("show"))
        show(widget(st.nextToken()), _out);
      else
        _out.println("error: unknown command " + word);
    }
    catch (Exception e)
    {
      _out.println("error: " + e);
    }
  }

  /**
   * Prints the widget's state: a table its toolbar, column titles and rows; a field its text, a
   * label its title, a link its URL; each its visibility and enablement.
   */
  public static void show(CATDialog widget, PrintStream out)
  {
    widget.show(out);
  }

  private void send(String callback, String name, CATNotification evt) throws Exception
  {
    CATDialog widget = widget(name);
    Object target = _page;
    if (isPage(widget))
      target = widget;
    else if (name.lastIndexOf('.') > 0)
      target = owner(name.substring(0, name.lastIndexOf('.')));
    CATCallbackSource.call(target, callback, widget, evt, null);
  }

  /**
   * The widget of a field path; "page" is the page's dialog.
   */
  private CATDialog widget(String name) throws Exception
  {
    return (CATDialog) owner(name);
  }

  /**
   * The object of a field path; a name that is a child dialog's (a panel in a frame) gives the page
   * the child holds.
   */
  private Object owner(String name) throws Exception
  {
    if (name.equals("page"))
      return _dialog;
    Object owner = _page;
    for (StringTokenizer st = new StringTokenizer(name, "."); st.hasMoreTokens();)
    {
      String token = st.nextToken();
      CATDialog child = owner instanceof CATDialog ? ((CATDialog) owner).getChild(token) : null;
      owner = child != null ? child._page : owner.getClass().getField(token).get(owner);
    }
    if (owner == null)
      throw new IllegalArgumentException("No widget " + name);
    return owner;
  }

  private static String rest(StringTokenizer st)
  {
    return st.hasMoreTokens() ? st.nextToken("").trim() : "";
  }

  private Object      _page;
  private CATDialog   _dialog;
  private PrintStream _out;

  /**
   * Opens the session's command window of that name unless it is open, and activates the command
   * (if any) in it, on the document.
   */
  private CATDocumentManager window(String name, String command, String document)
  {
    CATSessionManager windows = CATSessionManager.getSessionManager(_session);
    CATDocumentManager window = windows.getCommandWindow(name);
    if (window == null)
    {
      window = new CATDocumentManager();
      window._name = name;
      window._session = _session;
      window._out = _out;
      windows.addCommandWindow(window);
    }
    if (command != null)
      window._internalDoActivate(true, command, document);
    return window;
  }

  private CATSession _session;
}
