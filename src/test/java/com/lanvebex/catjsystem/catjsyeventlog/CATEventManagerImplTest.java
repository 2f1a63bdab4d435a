/*
 * Sets event manager options for an environment, including one thematic, and saves them into its
 * settings. A new manager instance built on the same environment then reads them back.
 */
package com.lanvebex.catjsystem.catjsyeventlog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvebex.catjsystem.EnvironmentFolder;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;

public class CATEventManagerImplTest
{
  @Rule public EnvironmentFolder tmp = new EnvironmentFolder();

  @Test public void settingsAreSavedAndReadBack() throws Exception
  {
    System.setProperty("CATEnvironmentPath", tmp.getRoot().getPath());
    Files.write(new File(tmp.getRoot(), "EV.env").toPath(), ("CATSettingPath=" + tmp.getRoot() + "/settings\n").getBytes());
    CATEnvironment env = new CATEnvironment("EV");
    CATEventManagerImpl impl = CATEventManager.getImpl(env);
    // Nothing is configured yet, so there is no connection name.
    assertNull(impl.getConnectionName());
    impl.setConnectionDriver(new String[] { "jdbc:h2:mem:ev;DB_CLOSE_DELAY=-1", "sa" });
    impl.setActive(true);
    impl.setDefaultThematicsGlobalActivity(false);
    impl.setDefaultThematicsActivity(CATEvent.STATS, false);
    CATEventThematics th = CATEventManager.getThematics(env, "Login");
    assertFalse(th.isActive());
    th.setActive(true);
    th.setActive(CATEvent.INFO, false);
    // One save stores the manager's options together with the Login thematic, which was changed
    // after it was fetched.
    impl.save();

    CATEventManagerImpl back = new CATEventManagerImpl(env);
    assertArrayEquals(new String[] { "jdbc:h2:mem:ev;DB_CLOSE_DELAY=-1", "sa" }, back.getConnectionDriver());
    // Although it was never set, the connection name reads back as CATEventLog followed by the
    // environment name.
    assertEquals("CATEventLog.EV", back.getConnectionName());
    assertTrue(back.isActive());
    assertFalse(back.getDefaultThematicsGlobalActivity());
    // Only STATS was switched off in the defaults, so WARNING stays on.
    assertTrue(back.getDefaultThematicsActivity(CATEvent.WARNING));
    assertFalse(back.getDefaultThematicsActivity(CATEvent.STATS));
    CATEventThematics login = (CATEventThematics) back.getThematics().nextElement();
    assertEquals("Login", login.getName());
    assertTrue(login.isActive());
    assertTrue(login.isActive(CATEvent.ERROR));
    assertFalse(login.isActive(CATEvent.INFO));
    // ERROR reads active, INFO was switched off on the thematic, and STATS reads off as the
    // defaults set it.
    assertFalse(login.isActive(CATEvent.STATS));
  }
}
