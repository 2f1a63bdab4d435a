/*
 * Checks that an environment is read from its .env file in the folder named by CATEnvironmentPath,
 * then edited, saved and read back. It also checks how listing and opening behave when the folder
 * or the file is absent.
 */
package com.lanvebex.catjsystem.catjsyenv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanvebex.catjsystem.EnvironmentFolder;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;

public class CATEnvironmentTest
{
  @Rule public EnvironmentFolder tmp = new EnvironmentFolder();

  @Test public void createSetDeleteSaveReadBackAndList() throws Exception
  {
    System.setProperty("CATEnvironmentPath", tmp.getRoot().getPath());
    // A comment line, and a value holding a backslash, a semicolon and a second equals sign, which
    // must survive the save unchanged.
    Files.write(new File(tmp.getRoot(), "Dev.env").toPath(), "# made by hand\nCATInstallPath=C:\\inst;x=y\n".getBytes());
    CATEnvironment env = new CATEnvironment("Dev");
    env.setValue("LazyLoading", "true");
    env.setValue("Old", "1");
    env.delVariable("Old");
    env.save();

    CATEnvironment back = new CATEnvironment("Dev");
    assertEquals("Dev", back.getName());
    assertArrayEquals(new String[] {"CATInstallPath", "LazyLoading"}, back.getVariables());
    assertEquals("C:\\inst;x=y", back.getValue("CATInstallPath", null));
    assertEquals("dflt", back.getValue("Old", "dflt"));
    // A file without the .env suffix must not show up in the list, which names environments
    // without their suffix.
    new File(tmp.getRoot(), "notes.txt").createNewFile();
    assertArrayEquals(new String[] {"Dev"}, CATEnvironment.getList());
  }

  @Test public void missingEnvironmentOrFolder() throws Exception
  {
    System.setProperty("CATEnvironmentPath", new File(tmp.getRoot(), "none").getPath());
    assertEquals(0, CATEnvironment.getList().length);
    try {
      new CATEnvironment("Nope");
      fail();
    } catch (CATEnvException e) {
      assertEquals(true, e.getMessage().contains("Nope"));
    }
  }
}
