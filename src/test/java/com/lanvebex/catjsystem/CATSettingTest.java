/*
 * Checks settings kept per class of data in repositories under CATSettingPath. It covers typed
 * writes and reads, saving and reading back in a fresh instance, delete, reset to the saved state
 * and listing attribute names. It also covers the protected setAttribute that every write passes
 * through, a type error on read, and what happens with no path set.
 */
package com.lanvebex.catjsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjsystem.catjsysetting.CATSettingException;
import org.junit.Rule;
import org.junit.Test;

public class CATSettingTest
{
  @Rule public EnvironmentFolder tmp = new EnvironmentFolder();

  /**
   * Joins one class's attribute names with spaces, in the order getAttributes returns them.
   */
  static String names(CATSetting s, String dclass) throws Exception
  {
    String r = "";
    CATSetting.CATAttribute[] attrs = s.getAttributes(dclass);
    for (int i = 0; i < attrs.length; i++) r += attrs[i]._name + " ";
    return r.trim();
  }

  @Test public void saveResetDeleteAndList() throws Exception
  {
    CATEnvironment env = TestEnv.create(tmp.getRoot(), "E", "CATSettingPath=" + tmp.getRoot().getPath() + "/settings\n");
    CATSetting s = new CATSetting(env, true);
    s.setString("ProxyConfig", "ProxyHost", "proxy.local", 0);
    s.setInt("ProxyConfig", "ProxyPort", 8080, 0);
    s.setBoolean("CATJsyLM", "PRD", true, 0);
    // Each class is saved on its own with saveRepo; s2, a fresh instance, then reads both back.
    s.saveRepo("ProxyConfig");
    s.saveRepo("CATJsyLM");

    CATSetting s2 = new CATSetting(env, false);
    assertEquals("proxy.local", s2.getString("ProxyConfig", "ProxyHost", ""));
    assertEquals(8080, s2.getInt("ProxyConfig", "ProxyPort", 80));
    assertTrue(s2.getBoolean("CATJsyLM", "PRD", false));
    assertEquals("ProxyHost ProxyPort", names(s2, "ProxyConfig"));

    s2.setString("ProxyConfig", "ProxyUsername", "bob", 0);
    s2.delete("ProxyConfig", "ProxyHost", 0);
    assertEquals("ProxyPort ProxyUsername", names(s2, "ProxyConfig"));
    // resetRepo drops the unsaved changes: ProxyUsername goes, and the deleted ProxyHost comes
    // back from the saved repository.
    s2.resetRepo("ProxyConfig");
    assertEquals("ProxyHost ProxyPort", names(s2, "ProxyConfig"));

    s2.delete("ProxyConfig", "ProxyHost", 0);
    s2.saveRepo("ProxyConfig");
    // A delete followed by a save removes the value from the repository, so a fresh instance gets
    // the default "none".
    assertEquals("none", new CATSetting(env, false).getString("ProxyConfig", "ProxyHost", "none"));
    assertFalse(new CATSetting(env, false).getBoolean("CATJsyLM", "Other", false));
  }

  /** Every write reaches the protected setAttribute that the options dialog overrides. */
  @Test public void writesGoThroughSetAttributeAndErrors() throws Exception
  {
    CATEnvironment env = TestEnv.create(tmp.getRoot(), "E", "CATSettingPath=" + tmp.getRoot().getPath() + "\n");
    final StringBuilder touched = new StringBuilder();
    CATSetting s = new CATSetting(env, false) {
      // Records each write's class, name and value before passing it on.
      protected void setAttribute(String c, String n, Object v, int st) { touched.append(c + "." + n + "=" + v + " "); super.setAttribute(c, n, v, st); }
    };
    s.setString("A", "x", "1", 0);
    s.setInt("B", "port", 8, 0);
    s.setBoolean("B", "on", true, 0);
    // delete passes through setAttribute with a null value.
    s.delete("A", "x", 0);
    // A string may replace an int. getInt then throws CATSettingException, since "eighty" is not a
    // number.
    s.setString("B", "port", "eighty", 0);
    assertEquals("A.x=1 B.port=8 B.on=true A.x=null B.port=eighty ", touched.toString());
    try {
      s.getInt("B", "port", 80);
      fail();
    } catch (CATSettingException e) { }

    // With no CATSettingPath, reads give their defaults while a save fails with a message that
    // names the variable.
    CATSetting none = new CATSetting(TestEnv.create(tmp.getRoot(), "NoPath", ""), false);
    assertEquals("d", none.getString("A", "x", "d"));
    try {
      none.saveRepo("A");
      fail();
    } catch (CATSettingException e) {
      assertTrue(e.getMessage().contains("CATSettingPath"));
    }
  }
}
