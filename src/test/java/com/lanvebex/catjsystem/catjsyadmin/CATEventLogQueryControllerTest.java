/*
 * Checks the event log query page, which builds a reporting link from the chosen select conditions
 * and return fields, and fetches that link from a running web application. The static run helper
 * opens the page for jdoe on CATJSystem, puts the server URL in the HTTP.Server session property,
 * replays the script lines and returns all output with line ends normalised. Without a connection
 * driver the page refuses to open. Once events are stored through the manager's connection, the
 * shown link is compared in full and its report body is checked. Cached managers are dropped after
 * each test.
 */
package com.lanvebex.catjsystem.catjsyadmin;

import static org.junit.Assert.assertEquals;

import com.lanvebex.catjdialog.CATConsoleHost;
import com.lanvebex.catjsystem.CATDate;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.EnvironmentFolder;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjsystem.catjsyeventlog.CATEvent;
import com.lanvebex.catjsystem.catjsyeventlog.CATEventManager;
import com.lanvebex.catjsystem.catjsyeventlog.CATEventManagerImpl;
import com.lanvebex.catjsystem.catjsyj2ee.WebApp;
import com.lanvebex.catjsystem.catjsypersistency.CATConnection;
import com.lanvebex.catjsystem.catjsypersistency.CATPersistencyManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.text.DateFormat;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

public class CATEventLogQueryControllerTest
{
  @Rule
  public EnvironmentFolder tmp = new EnvironmentFolder();

  @After
  public void clear() throws Exception
  {
    CATEventLogAdminTest.dropManagers();
  }

  /**
   * Opens the page for jdoe (a user of the Import driver) on CATJSystem, runs the lines and gives
   * what the creation and the lines printed.
   */
  static String run(String server, String lines) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    CATSession session = CATConsoleHost.openSession("jdoe", "CATJSystem");
    session.setProperty("HTTP.Server", server);
    // The null argument is the document; the page prints into the byte buffer, whose stream
    // autoflushes so toString sees every line.
    CATConsoleHost host = new CATConsoleHost(new CATEventLogQueryController(), session, null, new PrintStream(out, true));
    host.create("onCreate");
    host.run(new BufferedReader(new StringReader(lines)));
    // Replacing the platform line separator keeps the expected strings the same on every platform.
    return out.toString().replace(System.lineSeparator(), "\n");
  }

  @Test
  public void queryLinkGivesTheReport() throws Exception
  {
    WebApp app = new WebApp(tmp.getRoot());
    app.env("CATServletRootURI=/cat/jsystem/");
    CATEventLogAdminTest.dropManagers();
    // With no driver, creation unstacks the page and shows an error box, and the empty script adds
    // nothing.
    assertEquals("unstack\nMessageBox(1) [EventLog Services not initialized] EventLog Services has no connection "
      + "definition. Cannot perform query.\n", run(null, ""));

    CATEventManagerImpl impl = CATEventManager.getImpl(new CATEnvironment("CATJSystem"));
    // The driver array holds URL, user, password and driver class in that order; the H2 database
    // file sits in the temporary folder.
    impl.setConnectionDriver(new String[] { "jdbc:h2:" + tmp.getRoot() + "/events", "sa", "", "org.h2.Driver" });
    CATConnection con = CATPersistencyManager.getConnection(impl.getConnectionName());
    // Extension rows attach a name and value, such as User, to an EventID. Level 1 is printed as
    // ERROR, as the report test shows.
    con.insert(CATEvent.getStaticTableDef(), new String[] { "EventID", "EventLevel", "Code", "Message" },
      new Object[][] { { "e1", 1, 12, "bad password" }, { "e2", 2, 0, "welcome" }, { "e3", 1, 40, "disk full" } });
    con.insert(CATEvent.getExtensionTableDef(), CATEvent.getExtensionTableFields(),
      new Object[][] { { "e1", "User", "ann" }, { "e3", "Host", "pc1" } });
    app.start();
    // Cutting the last four characters, which the second test shows to be /cat, leaves the bare
    // server, since the page adds the /cat/jsystem/ root itself.
    String server = app.url.substring(0, app.url.length() - 4);
    // Row 3, EventLevel, is set to ERROR from its enum. On row 4, Code, x is refused as not an
    // Integer before 30 with < is applied. On row 0, EventDate, 2024-03-01 is refused because the
    // shown format is d/M/yy. Row 7, User, is checked without a value, so the first onQuery fails
    // and hides the link. Clicking row 7 again unchecks it, and the second onQuery succeeds.
    String out = run(server, "show _SelectTable\ncell onCellAction _SelectTable 3 3\nshow _SelectEnum\n"
      + "combo _SelectEnum ERROR\nsend onSetSelect page\ncell onCellAction _SelectTable 4 3\ntext _SelectValue x\n"
      + "send onSetSelect page\ntext _SelectValue 30\ncombo _SelectComparator <\nsend onSetSelect page\n"
      + "cell onCellAction _SelectTable 0 3\nshow _SelectFormat\ntext _SelectValue 2024-03-01\n"
      + "send onSetSelect page\ncell onCellAction _SelectTable 7 0\n"
      + "menu onToolbarCommand _ReturnTable SelectAllMI\nmenu onToolbarCommand _ReturnTable DeselectAllMI\n"
      + "cell onReturnCell _ReturnTable 5 0\ncell onReturnCell _ReturnTable 7 0\nshow _ReturnTable\n"
      + "send onQuery page\nshow _QueryLink\ncell onCellAction _SelectTable 7 0\nshow _SelectTable\n"
      + "send onQuery page\nshow _QueryLink\n");
    // The expected link carries the date and time formats URL-encoded. It has one
    // select.<field>.<op> pair per checked row, eq for == and lt for <, and the checked return
    // fields in table order.
    String link = server + "/cat/jsystem/reporting?processor=com.lanvebex.catjsystem.catjsyadmin.CATEventLogQuery"
      + "&format.date=d%2FM%2Fyy&format.time=H%3Amm%3Ass&select.EventLevel.eq=ERROR&select.Code.lt=30"
      + "&format.fields=Message,User";
    assertEquals("_SelectTable: selected= visible=true enabled=true\n  | Field | Type | Comparator | Value |\n"
      + "  0 | [ ] EventDate | Date | == |  |\n  1 | [ ] EventTime | Time | == |  |\n"
      + "  2 | [ ] Thematics | String | == |  |\n  3 | [ ] EventLevel | Enum | == |  |\n"
      + "  4 | [ ] Code | Integer | == |  |\n  5 | [ ] Message | String | == |  |\n"
      + "  6 | [ ] Host | String | == |  |\n  7 | [ ] User | String | == |  |\n"
      + "_SelectEnum: items=[ERROR, INFO, WARNING, STATS] selection=null visible=true enabled=true\n"
      + "MessageBox(1) [Wrong Type] Value must be of type Integer\n"
      + "_SelectFormat: text=d/M/yy visible=true enabled=true\n"
      + "MessageBox(1) [Wrong Type] Value must be of type Date\n"
      + "_ReturnTable: selected= cell=7@0 visible=true enabled=true\n  toolbar: SelectAllMI DeselectAllMI\n"
      + "  | Field |\n  0 | [ ] EventDate |\n  1 | [ ] EventTime |\n  2 | [ ] Thematics |\n"
      + "  3 | [ ] EventLevel |\n  4 | [ ] Code |\n  5 | [x] Message |\n  6 | [ ] Host |\n  7 | [x] User |\n"
      + "MessageBox(0) [Select Value undefined] Value for parameter [User] is not defined.\n"
      + "_QueryLink: url=null visible=false enabled=true\n"
      + "_SelectTable: selected= cell=7@0 visible=true enabled=true\n  | Field | Type | Comparator | Value |\n"
      + "  0 | [ ] EventDate | Date | == |  |\n  1 | [ ] EventTime | Time | == |  |\n"
      + "  2 | [ ] Thematics | String | == |  |\n  3 | [x] EventLevel | Enum | == | ERROR |\n"
      + "  4 | [x] Code | Integer | < | 30 |\n  5 | [ ] Message | String | == |  |\n"
      + "  6 | [ ] Host | String | == |  |\n  7 | [ ] User | String | == |  |\n"
      + "_QueryLink: url=" + link + " visible=true enabled=true\n", out);
    try
    {
      // Of e1 and e3, the two level-1 events, only e1 has a code below 30, and its User value ann
      // comes from the extension row.
      assertEquals("Message\tUser\nbad password\tann\n", WebApp.body(WebApp.get(link)));
    }
    finally
    {
      // Stopping in finally shuts the server down even when the body check fails.
      app.stop();
    }
  }

  @Test
  public void queryLinkCarriesValuesAsEdited() throws Exception
  {
    WebApp app = new WebApp(tmp.getRoot());
    app.env("CATServletRootURI=/cat/jsystem/");
    CATEventManagerImpl impl = CATEventManager.getImpl(new CATEnvironment("CATJSystem"));
    impl.setConnectionDriver(new String[] { "jdbc:h2:" + tmp.getRoot() + "/events", "sa", "", "org.h2.Driver" });
    // e1 and e2 share the message a&b=c d, whose & and = must be escaped in the link; only e1 is
    // dated before 4 March.
    CATPersistencyManager.getConnection(impl.getConnectionName()).insert(CATEvent.getStaticTableDef(),
      new String[] { "EventID", "EventDate", "Message" }, new Object[][] { { "e1", new CATDate(Date.valueOf("2024-03-01")), "a&b=c d" },
        { "e2", new CATDate(Date.valueOf("2024-03-05")), "a&b=c d" }, { "e3", new CATDate(Date.valueOf("2024-03-01")), "other" } });
    app.start();
    String server = app.url.substring(0, app.url.length() - 4);
    // the date is applied, then edited again and applied unchanged
    String out = run(server, "cell onCellAction _SelectTable 0 1\ntext _SelectValue 4/3/24\ncombo _SelectComparator <\n"
      + "send onSetSelect page\ncell onCellAction _SelectTable 0 1\nsend onSetSelect page\ncell onCellAction _SelectTable 5 1\n"
      + "text _SelectValue a&b=c d\nsend onSetSelect page\ncell onReturnCell _ReturnTable 5 0\nsend onQuery page\nshow _QueryLink\n");
    // The date typed as 4/3/24 comes back as the default date-time text of 2024-03-04,
    // URL-encoded, so the expected string is built with the same formatter. Applying the row again
    // unedited must keep that value. The message is encoded with + for the space.
    String link = app.url + "/jsystem/reporting?processor=com.lanvebex.catjsystem.catjsyadmin.CATEventLogQuery"
      + "&format.date=d%2FM%2Fyy&format.time=H%3Amm%3Ass&select.EventDate.lt="
      + URLEncoder.encode(DateFormat.getDateTimeInstance().format(Date.valueOf("2024-03-04")), StandardCharsets.UTF_8)
      + "&select.Message.eq=a%26b%3Dc+d&format.fields=Message";
    assertEquals("_QueryLink: url=" + link + " visible=true enabled=true\n", out);
    try
    {
      // e1 is the only event with that message and a date before the limit.
      assertEquals("Message\na&b=c d\n", WebApp.body(WebApp.get(link)));
    }
    finally
    {
      app.stop();
    }
  }
}
