/*
 * Applies proxy settings through one page instance, then opens fresh instances on the same test
 * folder to check that they persist. What was applied is read back, and applying a non-numeric
 * port leaves the port field at 80.
 */
package com.lanvebex.catjsystem.catjsyadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvebex.catjsystem.EnvironmentFolder;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;

public class CATProxyConfigTest
{
  @Rule
  public EnvironmentFolder tmp = new EnvironmentFolder();

  @Test
  public void applyKeepsTheProxy() throws Exception
  {
    TestHost.environment(tmp.getRoot());
    String out = new TestHost(new CATProxyConfig(), "onCreate").run("show _userValueLabel\nshow _portField\n"
      + "text _hostField proxy.local\ntext _portField 8080\ntext _usernameField bob\ntext _passwordField secret\n"
      + "send onApply page\n");
    // Before anything is typed, the user label shows the P&O display name and the port field shows
    // its default of 80.
    assertEquals("_userValueLabel: title=John Doe visible=true enabled=true\n"
      + "_portField: text=80 visible=true enabled=true\n", out);
    String stored = new String(Files.readAllBytes(new File(tmp.getRoot(), "settings/ProxyConfig.setting").toPath()));
    // The password reaches the settings file in the encoded form asserted here, not as typed.
    assertTrue(stored, stored.contains("ProxyPassword=c2VjcmV0"));

    out = new TestHost(new CATProxyConfig(), "onCreate").run("show _hostField\nshow _usernameField\n"
      + "show _passwordField\ntext _portField eighty\nsend onApply page\n");
    assertEquals("_hostField: text=proxy.local visible=true enabled=true\n_usernameField: text=bob visible=true "
      + "enabled=true\n_passwordField: text=secret visible=true enabled=true\n", out);
    out = new TestHost(new CATProxyConfig(), "onCreate").run("show _portField\n");
    assertEquals("_portField: text=80 visible=true enabled=true\n", out);
  }
}
