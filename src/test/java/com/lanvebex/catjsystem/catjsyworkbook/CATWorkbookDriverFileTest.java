/*
 * Checks that getList gives the base names of files ending in ".XMLWorkbook", skips other files,
 * and returns an empty array for a folder that does not exist.
 */
package com.lanvebex.catjsystem.catjsyworkbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CATWorkbookDriverFileTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test public void listsWorkbooksAndNoneForMissingFolder() throws Exception
  {
    tmp.newFile("Parts.XMLWorkbook");
    tmp.newFile("Tools.XMLWorkbook");
    tmp.newFile("readme.txt");
    String[] list = new CATWorkbookDriverFile(tmp.getRoot()).getList();
    // The listing order is not fixed, so the names are sorted before comparison.
    Arrays.sort(list);
    assertArrayEquals(new String[] {"Parts", "Tools"}, list);
    assertEquals(0, new CATWorkbookDriverFile(new File(tmp.getRoot(), "missing")).getList().length);
  }
}
