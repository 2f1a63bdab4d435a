/*
 * Runs the JDBC persistency layer against H2 files in a temporary folder. tablesOnH2 covers
 * insert, pattern selects, group, selectExt with comparison operators and ordering, delete, inner
 * and left outer joins, and the release of a connection held by an unclosed result set when the
 * session's request ends. oracleInsertBindsEachValueToItsPlaceholder wraps H2 in dynamic proxies
 * so that CATJDBCConnectionOracle sees inserts run through executeQuery and blobs written through
 * streams. checkNeedsDatabase shows that check throws, and select answers null, when no database
 * opens.
 */
package com.lanvebex.catjsystem.catjsypersistency.jdbc;

import static org.junit.Assert.*;

import com.lanvebex.catjsystem.CATDate;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.CATTime;
import com.lanvebex.catjsystem.catjdbc.DriverManager;
import com.lanvebex.catjsystem.catjsypersistency.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.Context;
import javax.sql.DataSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CATJDBCConnectionTest
{
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private CATConnection create(String name, String db) throws Exception
   {
      // The parameters are the connection class, the URL, the user, the password and the driver
      // class, registered under name and then fetched back as a connection.
      CATPersistencyManager.createInstance(name, new String[] { CATJDBCConnection.class.getName(),
         "jdbc:h2:" + tmp.getRoot() + "/" + db, "sa", "", "org.h2.Driver" });
      return CATPersistencyManager.getConnection(name);
   }

   /** The ids of the rows, in order. */
   private static String ids(CATResultSet rs)
   {
      StringBuffer b = new StringBuffer();
      while (rs.next())
         b.append(b.length() > 0 ? "," : "").append(rs.getString("id"));
      rs.close();
      return b.toString();
   }

   @Test
   public void tablesOnH2() throws Exception
   {
      CATConnection con = create("h2", "db");
      con.check();
      CATTable ev = new CATTable("EV", new CATColumn[] { new CATColumnString("id", 10), new CATColumnInteger("n"),
         new CATColumnDouble("d"), new CATColumnFloat("f"), new CATColumnBoolean("b"), new CATColumnShort("s"),
         new CATColumnLong("l"), new CATColumnDate("dt"), new CATColumnTime("tm"), new CATColumnBlob("data") });
      String []all = { "id", "n", "d", "f", "b", "s", "l", "dt", "tm", "data" };
      // The value is 50 years of 365 days plus 10 hours after the epoch, so both the date part and
      // the time part are non-zero.
      java.util.Date t0 = new java.util.Date(86400000L * 365 * 50 + 3600000L * 10);
      con.insert(ev, all, new Object[][] {
         { "e3", 3, 1.5, 2.5f, true, (short) 4, 5L, new CATDate(t0), new CATTime(t0), new byte[] { 1, 2 } },
         { "e1", 1, null, null, false, null, null, null, null, null } });
      // The value "50%" is stored as plain text, so later selects can show a percent sign in data
      // matching itself.
      con.insert(ev, new String[] { "id", "n" }, new Object[][] { { "50%", 2 } });

      CATResultSet rs = con.select(ev, new String[] { "id" }, new Object[] { "e3" }, all);
      assertEquals(1, rs.getCount());
      assertTrue(rs.next());
      Object []row = rs.getRow();
      // The boolean true reads back as 1 and the float 2.5f as 2.5. The date, time and blob
      // columns are checked separately below.
      assertEquals("[e3, 3, 1.5, 2.5, 1, 4, 5]", Arrays.asList(row).subList(0, 7).toString());
      assertTrue(row[7] instanceof CATDate && row[8] instanceof CATTime);
      // The date column keeps the day and the time column the hour and minute, so formatting the
      // two together rebuilds t0 at minute precision.
      assertEquals(new java.text.SimpleDateFormat("d/M/yy H:mm").format(t0),
         new java.text.SimpleDateFormat("d/M/yy ").format(row[7]) + new java.text.SimpleDateFormat("H:mm").format(row[8]));
      assertArrayEquals(new byte[] { 1, 2 }, (byte[]) row[9]);
      assertArrayEquals(new byte[] { 1, 2 }, rs.getBytes("data"));
      assertEquals(3, rs.getInteger("n"));
      rs.close();

      // A value containing % selects as a pattern: "e%" returns e3 then e1, "50%" returns itself,
      // and "e" without a wildcard matches nothing.
      assertEquals("e3,e1", ids(con.select(ev, new String[] { "id" }, new Object[] { "e%" }, null)));
      assertEquals("50%", ids(con.select(ev, new String[] { "id" }, new Object[] { "50%" }, null)));
      assertEquals("", ids(con.select(ev, new String[] { "id" }, new Object[] { "e" }, null)));
      // group over the rows with n=1, on column b, yields exactly one row for the single match e1.
      rs = con.group(ev, new String[] { "n" }, new Object[] { 1 }, new String[] { "b" });
      assertTrue(rs.next() && !rs.next());
      rs.close();

      // Operators 0 to 5 compare n against 2 over rows with n values 3, 1 and 2, sorted by n. The
      // expected ids read as equal, less or equal, less, greater, greater or equal, and not equal.
      // The row with n=2 has id 50%, hence the replace.
      String []expected = { "e2", "e1,e2", "e1", "e3", "e2,e3", "e1,e3" };
      for (int op = 0; op < expected.length; op++)
      {
         rs = con.selectExt(ev, new String[] { "n" }, new int[] { op }, new Object[] { 2 }, new String[] { "id" }, false, new String[] { "n" }, null);
         assertEquals(expected[op].split(",").length, rs.getCount());
         assertEquals("op " + op, expected[op].replace("e2", "50%"), ids(rs));
      }
      // Operator 6 on "e%" keeps ids starting with e, and operator 4 on 0 keeps n >= 0. So e1 and
      // e3 pass, and 50% fails the pattern.
      rs = con.selectExt(ev, new String[] { "id", "n" }, new int[] { 6, 4 }, new Object[] { "e%", 0 }, null, false, new String[] { "n" }, null);
      assertEquals("e1,e3", ids(rs));
      // With no conditions, false for n sorts descending: 3, 2, 1.
      rs = con.selectExt(ev, null, null, null, null, false, new String[] { "n" }, new boolean[] { false });
      assertEquals("e3,50%,e1", ids(rs));

      con.delete(ev, new String[] { "id" }, new Object[] { "e1" });
      assertEquals("e3,50%", ids(con.select(ev, null, null, null)));

      // A join over two tables: inner keeps matched rows only, left outer keeps every EV row.
      CATTable ext = new CATTable("EXT", new CATColumn[] { new CATColumnString("id", 10), new CATColumnString("k", 10) });
      con.insert(ext, new String[] { "id", "k" }, new Object[][] { { "e3", "x" }, { "e3", "y" } });
      String []sel = { "id", "k" };
      CATColumn [][]on = { { ev.getColumns()[0], ext.getColumns()[0] } };
      // The ON pair joins EV.id to EXT.id. The inner join keeps only e3, once for each of its two
      // EXT rows, ordered by k.
      rs = con.selectExt(new CATJoinTable("J", new CATTable[] { ev, ext }, on, null, false), null, null, null, sel, false, new String[] { "k" }, null);
      assertEquals(2, rs.getCount());
      assertTrue(rs.next());
      // A row holds the selected columns in order, id then k.
      assertEquals("[e3, x]", Arrays.asList(rs.getRow()).toString());
      assertEquals("e3", ids(rs));
      // Passing ev with true keeps every EV row, so the unmatched 50% appears once with k null and
      // sorts before x and y. Operator 3 with 0 (n > 0) removes no row.
      rs = con.selectExt(new CATJoinTable("J", new CATTable[] { ev, ext }, on, ev, true), new String[] { "n" }, new int[] { 3 }, new Object[] { 0 }, sel, false, new String[] { "k" }, null);
      assertEquals(3, rs.getCount());
      assertEquals("50%,e3,e3", ids(rs));

      // Rows left open in a request give their connection back when the request ends.
      CATSession session = new CATSession(null, "s1", null, null);
      session.beginService();
      con.select(ev, null, null, null);
      java.sql.Connection probe = java.sql.DriverManager.getConnection("jdbc:h2:" + tmp.getRoot() + "/db", "sa", "");
      String sessions = "select count(*) from information_schema.sessions";
      // H2 counts the probe plus the connection held by the open result set. After endRequest only
      // the probe is left.
      assertEquals(2, intOf(probe, sessions));
      session.endRequest();
      session.endService();
      assertEquals(1, intOf(probe, sessions));
      probe.close();
   }

   /** Oracle's EMPTY_BLOB() in H2. */
   public static byte[] emptyBlob()
   {
      return new byte[0];
   }

   /** The result of m on target, throwing what m throws. */
   private static Object call(Method m, Object target, Object []a) throws Throwable
   {
      try
      {
         // Unwrapping InvocationTargetException lets an SQLException from H2 reach the caller with
         // its own type.
         return m.invoke(target, a);
      }
      catch (InvocationTargetException e)
      {
         throw e.getCause();
      }
   }

   /**
    * h2 answering as Oracle's driver: an insert runs through executeQuery, and the stream of a
    * selected blob is kept in written.
    */
   private static java.sql.Connection oracleLike(java.sql.Connection h2, List written)
   {
      ClassLoader cl = CATJDBCConnectionTest.class.getClassLoader();
      // Only the results of prepareStatement are wrapped, and every other call on the connection
      // goes straight to H2.
      return (java.sql.Connection) Proxy.newProxyInstance(cl, new Class[] { java.sql.Connection.class }, (p, m, a) -> {
         Object r = call(m, h2, a);
         if (!m.getName().equals("prepareStatement"))
            return r;
         java.sql.PreparedStatement ps = (java.sql.PreparedStatement) r;
         return Proxy.newProxyInstance(cl, new Class[] { java.sql.PreparedStatement.class }, (p2, m2, a2) -> {
            if (!m2.getName().equals("executeQuery"))
               return call(m2, ps, a2);
            // a[0] is the SQL given to prepareStatement. An insert sent to executeQuery runs as an
            // update and answers with the generated-keys result set instead of failing.
            if (((String) a[0]).startsWith("insert"))
            {
               ps.executeUpdate();
               return ps.getGeneratedKeys();
            }
            java.sql.ResultSet rs = ps.executeQuery();
            // Each getBlob on a selected row returns a Blob proxy whose every method returns a new
            // ByteArrayOutputStream kept in written, so the bytes written into blobs can be
            // checked afterwards.
            return Proxy.newProxyInstance(cl, new Class[] { java.sql.ResultSet.class }, (p3, m3, a3) ->
               !m3.getName().equals("getBlob") ? call(m3, rs, a3)
                  : Proxy.newProxyInstance(cl, new Class[] { java.sql.Blob.class }, (p4, m4, a4) -> {
                     ByteArrayOutputStream out = new ByteArrayOutputStream();
                     written.add(out);
                     return out;
                  }));
         });
      });
   }

   @Test
   public void oracleInsertBindsEachValueToItsPlaceholder() throws Exception
   {
      String url = "jdbc:h2:" + tmp.getRoot() + "/ora";
      java.sql.Connection h2 = java.sql.DriverManager.getConnection(url, "sa", "");
      h2.createStatement().execute("create alias EMPTY_BLOB for '" + getClass().getName() + ".emptyBlob'");
      List written = new ArrayList();
      // Every call on this DataSource proxy returns a fresh wrapped H2 connection, and TestNaming
      // serves its lookup.
      TestNaming.BOUND.put("jdbc/Oracle", Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { DataSource.class },
         (p, m, a) -> oracleLike(java.sql.DriverManager.getConnection(url, "sa", ""), written)));
      System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestNaming.class.getName());
      DriverManager.JSystemJNDI = "jdbc/Oracle";
      CATJDBCConnectionOracle con;
      try
      {
         // The JNDI settings are needed only while the constructor runs, and finally clears them
         // even if it throws.
         con = new CATJDBCConnectionOracle(new CATInstanceDefinition(new String[] { url, "sa", "", "org.h2.Driver" }));
      }
      finally
      {
         DriverManager.JSystemJNDI = null;
         System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
      }

      // The blob column comes first; the second row holds nulls.
      CATTable ot = new CATTable("OT", new CATColumn[] { new CATColumnBlob("data"), new CATColumnString("id", 10),
         new CATColumnInteger("n"), new CATColumnDate("dt") });
      // The blob comes first and the second row holds nulls, so a value bound to the wrong
      // placeholder would land bytes or nulls in the wrong column and fail the checks below.
      con.insert(ot, new String[] { "data", "id", "n", "dt" }, new Object[][] {
         { new byte[] { 1 }, "a", 1, new CATDate(new java.util.Date(86400000L * 365 * 50)) }, { new byte[] { 2 }, "b", null, null } });
      CATResultSet rs = con.select(ot, null, null, new String[] { "id", "n", "dt" });
      assertTrue(rs.next());
      assertEquals("a 1 true", rs.getRow()[0] + " " + rs.getRow()[1] + " " + (rs.getRow()[2] != null));
      assertTrue(rs.next());
      assertEquals("[b, null, null]", Arrays.asList(rs.getRow()).toString());
      assertFalse(rs.next());
      rs.close();
      // The streams are kept in the order the blobs were fetched, so [1] then [2] shows that each
      // row's bytes went to its own blob.
      assertEquals("[[1], [2]]", written.stream().map(o -> Arrays.toString(((ByteArrayOutputStream) o).toByteArray())).toList().toString());
      h2.close();
   }

   private static int intOf(java.sql.Connection con, String sql) throws Exception
   {
      java.sql.ResultSet rs = con.createStatement().executeQuery(sql);
      rs.next();
      return rs.getInt(1);
   }

   @Test
   public void checkNeedsDatabase() throws Exception
   {
      // Three setups that cannot open a database: a missing database with IFEXISTS and no driver
      // class, the same with the H2 driver named, and a driver class that does not exist.
      for (String []params : new String[][] { { "jdbc:h2:" + tmp.getRoot() + "/none;IFEXISTS=TRUE", "sa", "" },
                                              { "jdbc:h2:" + tmp.getRoot() + "/none;IFEXISTS=TRUE", "sa", "", "org.h2.Driver" },
                                              { "jdbc:h2:" + tmp.getRoot() + "/none", "sa", "", "no.such.Driver" } })
      {
         CATJDBCConnection con = new CATJDBCConnection(new CATInstanceDefinition(params));
         try
         {
            con.check();
            fail(params[params.length - 1]);
         }
         catch (RuntimeException e)
         {
         }
         // After a failed check, select answers null instead of throwing.
         assertNull(con.select(new CATTable("T", new CATColumn[] { new CATColumnInteger("n") }), null, null, null));
      }
   }
}
