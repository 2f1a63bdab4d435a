/*
 * Fills the workplace list model with two column titles and five values split into rows of two,
 * shows it in a table and checks the printed rows. The trailing c yields no third row: only a,1
 * and b,2 appear, keyed K0 and K1.
 */
package com.lanvebex.catjsystem.catjsyadmin;

import static org.junit.Assert.assertEquals;

import com.lanvebex.catjdialog.CATConsoleHost;
import com.lanvebex.catjdialog.CATTable;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CATJadWorkplaceListTest
{
  @Test
  public void tableShowsTheValues() throws Exception
  {
    CATJadWorkplaceList model = new CATJadWorkplaceList();
    model.setColumnTitles(new String[] { "Name", "Size" });
    model.setColumnValues(new String[] { "a", "1", "b", "2", "c" }, 2);
    CATTable table = new CATTable();
    table.setKeyModel(model);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    CATConsoleHost.show(table, new PrintStream(out, true));
    assertEquals("null: selected= visible=true enabled=true\n  | Name | Size |\n  K0 | a | 1 |\n  K1 | b | 2 |\n",
      out.toString().replace(System.lineSeparator(), "\n"));
  }
}
