/*
 * Opens the toolbar preference page with onInit and checks that its combo lists the four policies
 * with Icons and text selected, and that choosing Text only stores policy 2, its index in that
 * list, in the page's option setting.
 */
package com.lanvebex.catjsystem.catjsyadmin;

import static org.junit.Assert.assertEquals;

import com.lanvebex.catjdialog.CATJDialogPrefs;
import com.lanvebex.catjsystem.EnvironmentFolder;

import org.junit.Rule;
import org.junit.Test;

public class CATJadToolbarPrefsTest
{
  @Rule
  public EnvironmentFolder tmp = new EnvironmentFolder();

  @Test
  public void policyGoesToTheSetting() throws Exception
  {
    TestHost.environment(tmp.getRoot());
    CATJadToolbarPrefs page = new CATJadToolbarPrefs();
    String out = new TestHost(page, "onInit").run("show _PolicyCB\ncombo _PolicyCB Text only\n"
      + "send onPolicyChanged _PolicyCB\n");
    assertEquals("_PolicyCB: items=[Icons and text, Icons only, Text only, Hidden] selection=Icons and text"
      + " visible=true enabled=true\n", out);
    assertEquals(2, CATJDialogPrefs.getToolbarDisplayPolicy(page._Option.getSetting()));
  }
}
