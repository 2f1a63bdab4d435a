/*
 * Runs the in-memory persistency connection through insert, select, group and delete. Columns left
 * out of an insert read back as null in the row, while getInteger gives 0 for them. A null
 * condition value matches null cells.
 */
package com.lanvebex.catjsystem.catjsypersistency.memory;

import static org.junit.Assert.*;

import com.lanvebex.catjsystem.catjsypersistency.*;

import org.junit.Test;

public class CATMemoryConnectionTest
{
   @Test
   public void insertSelectGroupDelete() throws Exception
   {
      CATPersistencyManager.createInstance("mem", new String[] { CATMemoryConnection.class.getName() });
      CATConnection con = CATPersistencyManager.getConnection("mem");
      con.check();
      CATTable t = new CATTable("T", new CATColumn[] { new CATColumnString("name", 20), new CATColumnInteger("n"), new CATColumnBlob("data") });
      con.insert(t, new String[] { "n", "name" }, new Object[][] { { 1, "a" }, { 2, null } });
      con.insert(t, new String[] { "name", "data" }, new Object[][] { { "a", new byte[] { 7 } } });

      CATResultSet rs = con.select(t, new String[] { "name" }, new Object[] { "a" }, null);
      // Two rows have name "a": the one with n=1 from the first insert, then the later one
      // carrying only data.
      assertEquals(2, rs.getCount());
      assertTrue(rs.next());
      assertEquals("a", rs.getString("name"));
      assertEquals(1, rs.getInteger("n"));
      assertNull(rs.getBytes("data"));
      assertTrue(rs.next());
      assertEquals(0, rs.getInteger("n"));
      assertArrayEquals(new byte[] { 7 }, rs.getBytes("data"));
      assertEquals(3, rs.getRow().length);
      assertNull(rs.getRow()[1]);
      assertFalse(rs.next());
      rs.close();

      // A null condition picks the row whose name was never set, the one with n=2.
      rs = con.select(t, new String[] { "name" }, new Object[] { null }, null);
      assertTrue(rs.next());
      assertEquals(2, rs.getInteger("n"));
      assertFalse(rs.next());
      // group with no conditions and no columns counts all three rows.
      assertEquals(3, con.group(t, null, null, null).getCount());

      // Both conditions must hold, so only the "a" row with n null, the data row, is removed, and
      // the row with n=1 stays.
      con.delete(t, new String[] { "name", "n" }, new Object[] { "a", null });
      rs = con.select(t, null, null, null);
      assertEquals(2, rs.getCount());
      rs.next();
      assertEquals(1, rs.getInteger("n"));
   }
}
