/*
 * Fills a CATFileResultSet's column map and row vector directly through an anonymous subclass,
 * then walks the cursor. Getters find the column index by name in the current row, and a null cell
 * comes back as null bytes. next is false past the end, and close empties the rows, so the count
 * drops to 0.
 */
package com.lanvebex.catjsystem.catjsypersistency.file;

import static org.junit.Assert.*;

import org.junit.Test;

public class CATFileResultSetTest
{
   @Test
   public void cursorOverFilledRows()
   {
      CATFileResultSet rs = new CATFileResultSet()
      {
         {
            _cols.put("name", 0);
            _cols.put("n", 1);
            _cols.put("data", 2);
            _rows.addElement(new Object[] { "a", 1, new byte[] { 7 } });
            _rows.addElement(new Object[] { "b", 2, null });
         }
      };
      assertEquals(2, rs.getCount());
      assertTrue(rs.next());
      assertEquals("a", rs.getString("name"));
      assertEquals(1, rs.getInteger("n"));
      assertArrayEquals(new byte[] { 7 }, rs.getBytes("data"));
      assertTrue(rs.next());
      assertEquals("b", rs.getRow()[0]);
      assertNull(rs.getBytes("data"));
      assertFalse(rs.next());
      rs.close();
      assertEquals(0, rs.getCount());
      assertFalse(rs.next());
   }
}
