/*
 * Runs CATEventLogQuery as the reporting processor of a started web application and checks its
 * reports over three stored events. The event helper builds one static-table row with the date and
 * time wrapped as CATDate and CATTime, and extension rows add User and Host values per event id.
 * Each request exercises one feature: the default report, select conditions with a custom
 * separator, missing-value text and date format, an unknown level that fails the request,
 * selection on an extension field, and a custom time format.
 */
package com.lanvebex.catjsystem.catjsyadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvebex.catjsystem.CATDate;
import com.lanvebex.catjsystem.CATTime;
import com.lanvebex.catjsystem.EnvironmentFolder;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjsystem.catjsyeventlog.CATEvent;
import com.lanvebex.catjsystem.catjsyeventlog.CATEventManagerImpl;
import com.lanvebex.catjsystem.catjsyeventlog.CATEventManager;
import com.lanvebex.catjsystem.catjsyj2ee.WebApp;
import com.lanvebex.catjsystem.catjsypersistency.CATConnection;
import com.lanvebex.catjsystem.catjsypersistency.CATPersistencyManager;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.sql.Date;
import java.sql.Time;
import java.text.DateFormat;
import org.junit.Rule;
import org.junit.Test;

public class CATEventLogQueryTest
{
  @Rule public EnvironmentFolder tmp = new EnvironmentFolder();

  static Object[] event(String id, String day, String time, String them, int level, int code, String msg)
  { return new Object[] { id, new CATDate(Date.valueOf(day)), new CATTime(Time.valueOf(time)), them, level, code, msg }; }

  @Test public void reportThroughTheWebApplication() throws Exception
  {
    WebApp app = new WebApp(tmp.getRoot());
    app.env();
    CATEventManagerImpl impl = CATEventManager.getImpl(new CATEnvironment("CATJSystem"));
    impl.setConnectionDriver(new String[] { "jdbc:h2:" + tmp.getRoot() + "/events", "sa", "", "org.h2.Driver" });
    CATConnection con = CATPersistencyManager.getConnection(impl.getConnectionName());
    con.insert(CATEvent.getStaticTableDef(),
        new String[] { "EventID", "EventDate", "EventTime", "Thematics", "EventLevel", "Code", "Message" },
        new Object[][] { event("e2", "2024-03-02", "11:30:00", "Login", 2, 0, "welcome"),
                         event("e1", "2024-03-01", "10:00:00", "Login", 1, 12, "bad password"),
                         event("e3", "2024-03-05", "09:15:00", "Backup", 4, 40, "slow disk") });
    con.insert(CATEvent.getExtensionTableDef(), CATEvent.getExtensionTableFields(),
        new Object[][] { { "e1", "User", "ann" }, { "e2", "User", "bob" }, { "e1", "Host", "pc1" } });
    app.start();
    PrintStream stdout = System.out;
    try
    {
      String q = app.url + "/jsystem/reporting?processor=" + CATEventLogQuery.class.getName();
      // Without parameters every field comes out tab-separated. Rows come out as e1, e2, e3 though
      // e2 was inserted first, and a value an event lacks prints as -.
      assertEquals("EventDate\tEventTime\tThematics\tEventLevel\tCode\tMessage\tHost\tUser\n"
          + "1/3/24\t10:00:00\tLogin\tERROR\t12\tbad password\tpc1\tann\n"
          + "2/3/24\t11:30:00\tLogin\tINFO\t0\twelcome\t-\tbob\n"
          + "5/3/24\t9:15:00\tBackup\tWARNING\t40\tslow disk\t-\t-\n", WebApp.body(WebApp.get(q)));

      ByteArrayOutputStream log = new ByteArrayOutputStream();
      // System.out is captured because the failing request below is checked through what it prints
      // there; finally restores it.
      System.setOut(new PrintStream(log, true));
      // The limit is the default date-time text of 2024-03-04, so e3 on 5 March drops out. Code
      // below 20 keeps both e1 (12) and e2 (0).
      String before = URLEncoder.encode(DateFormat.getDateTimeInstance().format(Date.valueOf("2024-03-04")), "UTF-8");
      assertEquals("Message;EventDate;Host\nbad password;2024-03-01;pc1\nwelcome;2024-03-02;none\n",
          WebApp.body(WebApp.get(q + "&select.Code.lt=20&select.EventDate.lt=" + before
              + "&format.fields=Message,EventDate,Host&format.separator=;&format.nonavail=none&format.date=yyyy-MM-dd")));
      // FATAL is none of the levels, so the server answers 500 and prints Unknown Type.
      assertEquals(500, WebApp.get(q + "&select.EventLevel=FATAL").getResponseCode());
      assertTrue(log.toString(), log.toString().contains("Unknown Type: FATAL"));

      // A select on User, an extension field, keeps only ann's event e1, and Host still comes from
      // the extension rows.
      assertEquals("Message\tHost\nbad password\tpc1\n", WebApp.body(WebApp.get(q + "&select.User=ann&format.fields=Message,Host")));

      // Level WARNING matches e3, whose code 40 passes ne=12. HH.mm pads its hour to 09, where the
      // default format printed 9:15:00.
      assertEquals("EventTime\tThematics\n09.15\tBackup\n", WebApp.body(WebApp.get(q
          + "&select.EventLevel=WARNING&select.Code.ne=12&format.fields=EventTime,Thematics&format.time=HH.mm")));
    }
    finally
    {
      System.setOut(stdout);
      app.stop();
    }
  }
}
