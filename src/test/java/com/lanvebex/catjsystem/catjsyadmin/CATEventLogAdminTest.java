/*
 * Runs the event log administration page twice over the same settings file, checking that what the
 * first run edits and saves is what the second run shows. Event managers are cached in the static
 * _impls table of CATEventManager. dropManagers clears that table by reflection before each page
 * is built and after each test, so no page or test sees a manager left by an earlier one.
 */
package com.lanvebex.catjsystem.catjsyadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvebex.catjsystem.EnvironmentFolder;
import com.lanvebex.catjsystem.catjsyeventlog.CATEventManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

public class CATEventLogAdminTest
{
  @Rule
  public EnvironmentFolder tmp = new EnvironmentFolder();

  @After
  public void clear() throws Exception
  {
    dropManagers();
  }

  /**
   * Forgets the event managers, as a new process would.
   */
  static void dropManagers() throws Exception
  {
    Field f = CATEventManager.class.getDeclaredField("_impls");
    // setAccessible lets the reflective read reach the field whatever its access; get(null) works
    // because the field is static.
    f.setAccessible(true);
    ((Hashtable) f.get(null)).clear();
  }

  @Test
  public void pageKeepsDriverActivitiesAndThematics() throws Exception
  {
    TestHost.environment(tmp.getRoot());
    dropManagers();
    File stored = new File(tmp.getRoot(), "settings/EventLog.AdminSettings.setting");
    // The stored setting holds the connection as Driver0 and Driver1, shown by the page as URL and
    // user, plus a level value and an Active flag for the Login thematic.
    TestHost.write(stored, "Driver0=jdbc:h2:mem:a\nDriver1=sa\nLevels.Login=5\nActive.Login=false\n");
    // onStart swaps which of _Start and _Stop is enabled. The empty user text and the new URL,
    // password and driver go in through onSetDriver. The thematic cells at columns 2, 4 and 0 are
    // toggled before onSave.
    String out = new TestHost(new CATEventLogAdmin(), "onCreate").run("show _dbURL\nshow _dbUser\nshow _Stop\n"
      + "show _DefaultInfoActivity\nshow _ThematicsTable\nsend onStart _Start\nshow _Start\nshow _Stop\n"
      + "text _dbURL jdbc:h2:mem:b\ntext _dbUser\ntext _dbPassword pw\ntext _dbDriver org.h2.Driver\n"
      + "send onSetDriver page\ncheck _DefaultInfoActivity false\nsend onDfltInfoActivity _DefaultInfoActivity\n"
      + "cell onCellAction _ThematicsTable 0 2\ncell onCellAction _ThematicsTable 0 4\n"
      + "cell onCellAction _ThematicsTable 0 0\nsend onSave page\n");
    assertEquals("_dbURL: text=jdbc:h2:mem:a visible=true enabled=true\n"
      + "_dbUser: text=sa visible=true enabled=true\n_Stop: visible=true enabled=false\n"
      + "_DefaultInfoActivity: state=true visible=true enabled=true\n"
      + "_ThematicsTable: selected= visible=true enabled=true\n  | Name | ERROR | WARNING | INFO | STATS |\n"
      + "  0 | Login | [x] | [x] | [ ] | [ ] |\n"
      + "_Start: visible=true enabled=false\n_Stop: visible=true enabled=true\n", out);
    String setting = new String(Files.readAllBytes(stored.toPath()));
    // The saved file must hold Active.Login=true, and the empty user must remove the Driver1 key
    // rather than store an empty value.
    assertTrue(setting, setting.contains("Active.Login=true") && !setting.contains("Driver1"));

    // Clearing the cache again makes the second page read the saved file. Its expected state
    // matches: URL b, info default unchecked, WARNING off and STATS on for Login, and an empty
    // password although pw was typed.
    dropManagers();
    out = new TestHost(new CATEventLogAdmin(), "onCreate").run("show _dbURL\nshow _dbPassword\nshow _Start\n"
      + "show _DefaultInfoActivity\nshow _DefaultErrorActivity\nshow _ThematicsTable\n"
      + "send onStop _Stop\nshow _Start\n");
    assertEquals("_dbURL: text=jdbc:h2:mem:b visible=true enabled=true\n"
      + "_dbPassword: text= visible=true enabled=true\n_Start: visible=true enabled=false\n"
      + "_DefaultInfoActivity: state=false visible=true enabled=true\n"
      + "_DefaultErrorActivity: state=true visible=true enabled=true\n"
      + "_ThematicsTable: selected= visible=true enabled=true\n  | Name | ERROR | WARNING | INFO | STATS |\n"
      + "  0 | Login | [x] | [ ] | [ ] | [x] |\n_Start: visible=true enabled=true\n", out);
  }
}
