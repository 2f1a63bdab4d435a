package com.lanvebex.catjsystem.catjsypersistency.jdbc;

import static org.junit.Assert.*;

import com.lanvebex.catjsystem.CATDate;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.CATTime;
import com.lanvebex.catjsystem.catjsypersistency.*;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CATJDBCConnectionTest
{
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private CATConnection create(String name, String db) throws Exception
   {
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
      java.util.Date t0 = new java.util.Date(86400000L * 365 * 50 + 3600000L * 10);
      con.insert(ev, all, new Object[][] {
         { "e3", 3, 1.5, 2.5f, true, (short) 4, 5L, new CATDate(t0), new CATTime(t0), new byte[] { 1, 2 } },
         { "e1", 1, null, null, false, null, null, null, null, null } });
      con.insert(ev, new String[] { "id", "n" }, new Object[][] { { "50%", 2 } });

      CATResultSet rs = con.select(ev, new String[] { "id" }, new Object[] { "e3" }, all);
      assertEquals(1, rs.getCount());
      assertTrue(rs.next());
      Object []row = rs.getRow();
      assertEquals("[e3, 3, 1.5, 2.5, 1, 4, 5]", Arrays.asList(row).subList(0, 7).toString());
      assertTrue(row[7] instanceof CATDate && row[8] instanceof CATTime);
      assertEquals(new java.text.SimpleDateFormat("d/M/yy H:mm").format(t0),
         new java.text.SimpleDateFormat("d/M/yy ").format(row[7]) + new java.text.SimpleDateFormat("H:mm").format(row[8]));
      assertArrayEquals(new byte[] { 1, 2 }, (byte[]) row[9]);
      assertArrayEquals(new byte[] { 1, 2 }, rs.getBytes("data"));
      assertEquals(3, rs.getInteger("n"));
      rs.close();

      assertEquals("e3,e1", ids(con.select(ev, new String[] { "id" }, new Object[] { "e%" }, null)));
      assertEquals("50%", ids(con.select(ev, new String[] { "id" }, new Object[] { "50%" }, null)));
      assertEquals("", ids(con.select(ev, new String[] { "id" }, new Object[] { "e" }, null)));
      rs = con.group(ev, new String[] { "n" }, new Object[] { 1 }, new String[] { "b" });
      assertTrue(rs.next() && !rs.next());
      rs.close();

      String []expected = { "e2", "e1,e2", "e1", "e3", "e2,e3", "e1,e3" };
      for (int op = 0; op < expected.length; op++)
      {
         rs = con.selectExt(ev, new String[] { "n" }, new int[] { op }, new Object[] { 2 }, new String[] { "id" }, false, new String[] { "n" }, null);
         assertEquals(expected[op].split(",").length, rs.getCount());
         assertEquals("op " + op, expected[op].replace("e2", "50%"), ids(rs));
      }
      rs = con.selectExt(ev, new String[] { "id", "n" }, new int[] { 6, 4 }, new Object[] { "e%", 0 }, null, false, new String[] { "n" }, null);
      assertEquals("e1,e3", ids(rs));

      con.delete(ev, new String[] { "id" }, new Object[] { "e1" });
      assertEquals("e3,50%", ids(con.select(ev, null, null, null)));

      // A join over two tables: inner keeps matched rows only, left outer keeps every EV row.
      CATTable ext = new CATTable("EXT", new CATColumn[] { new CATColumnString("id", 10), new CATColumnString("k", 10) });
      con.insert(ext, new String[] { "id", "k" }, new Object[][] { { "e3", "x" }, { "e3", "y" } });
      String []sel = { "id", "k" };
      CATColumn [][]on = { { ev.getColumns()[0], ext.getColumns()[0] } };
      rs = con.selectExt(new CATJoinTable("J", new CATTable[] { ev, ext }, on, null, false), null, null, null, sel, false, new String[] { "k" }, null);
      assertEquals(2, rs.getCount());
      assertTrue(rs.next());
      assertEquals("[e3, x]", Arrays.asList(rs.getRow()).toString());
      assertEquals("e3", ids(rs));
      rs = con.selectExt(new CATJoinTable("J", new CATTable[] { ev, ext }, on, ev, true), new String[] { "n" }, new int[] { 3 }, new Object[] { 0 }, sel, false, new String[] { "k" }, null);
      assertEquals(3, rs.getCount());
      assertEquals("50%,e3,e3", ids(rs));

      // Rows left open in a request give their connection back when the request ends.
      CATSession session = new CATSession(null, "s1", null, null);
      session.beginService();
      con.select(ev, null, null, null);
      java.sql.Connection probe = java.sql.DriverManager.getConnection("jdbc:h2:" + tmp.getRoot() + "/db", "sa", "");
      String sessions = "select count(*) from information_schema.sessions";
      assertEquals(2, intOf(probe, sessions));
      session.endRequest();
      session.endService();
      assertEquals(1, intOf(probe, sessions));
      probe.close();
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
         assertNull(con.select(new CATTable("T", new CATColumn[] { new CATColumnInteger("n") }), null, null, null));
      }
   }
}
