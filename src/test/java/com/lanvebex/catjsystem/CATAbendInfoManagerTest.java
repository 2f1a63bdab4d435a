/*
 * Checks the abend trace dump, which writes one text file per call into the folder named by
 * CATAbendTracePath. A file holds the exception, environment variables, system properties, the
 * session's user and properties, and the infos kept per category, where each category keeps only
 * its latest entries. Other cases cover infos stored without a session, a session that was
 * invalidated, and a setting that names no usable folder. The manager is a singleton, and each
 * test initializes it again from its own environment.
 */
package com.lanvebex.catjsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjsystem.catjsypo.CATIUser;
import com.lanvebex.catjsystem.catjsypo.CATPO;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;

public class CATAbendInfoManagerTest
{
  @Rule public EnvironmentFolder tmp = new EnvironmentFolder();

  @Test public void dumpsExceptionEnvironmentSessionAndKeptInfos() throws Exception
  {
    File traces = new File(tmp.getRoot(), "traces");
    TestEnv.create(tmp.getRoot(), "Abend", "CATAbendTracePath=" + traces + "\n");
    CATAbendInfoManager manager = CATAbendInfoManager.getInstance();
    manager.initializeManager(new CATEnvironment("Abend"));
    CATPO po = new CATPO();
    CATSession session = new CATSession("abend1", (CATIUser) po.getAdministrator(), null, "Abend", po);
    session.setProperty("Page", "Home");
    // Category "Two" keeps two entries. "Five" gets no size, and the assertions show it keeps
    // five. So after six stores, five-2 to five-6 and two-5 and two-6 are left, while five-1 and
    // two-4 are dropped.
    manager.setCategorySize("Two", 2);
    for (int i = 1; i <= 6; i++)
    {
      manager.storeAbendInfo(session, "Five", "five-" + i);
      manager.storeAbendInfo(session, "Two", "two-" + i);
    }
    manager.dumpAbendTrace(new IllegalStateException("boom"), session);

    String[] files = traces.list();
    assertEquals(1, files.length);
    // The name is AbendTrace_ followed by numeric m, d, y and h..m.. fields and then .txt.
    assertTrue(files[0], files[0].matches("AbendTrace_m\\d+_d\\d+_y\\d+_h\\d+m\\d+\\.txt"));
    String text = Files.readString(new File(traces, files[0]).toPath());
    for (String s : new String[] {"IllegalStateException: boom", "CATAbendTracePath = " + traces, "java.version = ",
                                  "Session user: Administrator", "Page = Home", "five-2", "five-6", "two-5", "two-6"})
      assertTrue(s, text.contains(s));
    assertFalse(text.contains("five-1"));
    assertFalse(text.contains("two-4"));

    // Invalidating the session drops its kept infos, so the second dump no longer has five-2.
    session.invalidateInternal();
    manager.dumpAbendTrace(new IllegalStateException("again"), session);
    String[] both = traces.list();
    assertEquals(2, both.length);
    // traces.list gives no fixed order, so the new file is the name that differs from the first
    // dump's.
    String second = Files.readString(new File(traces, both[0].equals(files[0]) ? both[1] : both[0]).toPath());
    assertTrue(second.contains("again"));
    assertFalse(second.contains("five-2"));
  }

  @Test public void dumpsInfoStoredWithoutSession() throws Exception
  {
    File traces = new File(tmp.getRoot(), "traces");
    TestEnv.create(tmp.getRoot(), "Abend", "CATAbendTracePath=" + traces + "\n");
    CATAbendInfoManager manager = CATAbendInfoManager.getInstance();
    manager.initializeManager(new CATEnvironment("Abend"));
    // With a null session the info is kept apart, and a dump with no session still writes it under
    // the no-session notice.
    manager.storeAbendInfo(null, "Batch", "sessionless info");
    manager.dumpAbendTrace(new IllegalStateException("boom"), null);

    String text = Files.readString(new File(traces, traces.list()[0]).toPath());
    assertTrue(text, text.contains("There is no current active CATSession"));
    assertTrue(text, text.contains("sessionless info"));
  }

  @Test public void writesNothingWithoutUsableFolder() throws Exception
  {
    File notADir = tmp.newFile("plain");
    TestEnv.create(tmp.getRoot(), "NoTrace", "CATAbendTracePath=" + notADir + "\n");
    String home = System.getProperty("user.home");
    // user.home is pointed at a folder that does not exist, and it is set back in finally so later
    // tests see the real value.
    System.setProperty("user.home", new File(tmp.getRoot(), "missing").getPath());
    try
    {
      CATAbendInfoManager manager = CATAbendInfoManager.getInstance();
      manager.initializeManager(new CATEnvironment("NoTrace"));
      manager.storeAbendInfo(null, "General", "x");
      manager.dumpAbendTrace(new Exception("lost"), null);
      String[] left = tmp.getRoot().list();
      Arrays.sort(left);
      // Only the environment file and the plain file remain, so the dump created nothing and threw
      // nothing.
      assertEquals("[NoTrace.env, plain]", Arrays.toString(left));
    }
    finally
    {
      System.setProperty("user.home", home);
    }
  }
}
