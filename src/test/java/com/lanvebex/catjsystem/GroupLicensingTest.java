/*
 * Checks that licence groups per product are kept in the current session's settings, so that a new
 * instance reads them back. An empty group list clears a product, and an unknown product gives an
 * empty array. Without a settings path, setLicense throws CATLMException.
 */
package com.lanvebex.catjsystem;

import static org.junit.Assert.*;

import com.lanvebex.catjsystem.catjsylm.CATLMException;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

public class GroupLicensingTest
{
  @Rule public EnvironmentFolder tmp = new EnvironmentFolder();

  @After public void clear()
  {
    // Clears the thread's current session so that it does not carry into later tests.
    CATSession.setCurrentSession(null);
  }

  @Test public void groupsRoundTripThroughSettings() throws Exception
  {
    TestEnv.create(tmp.getRoot(), "Groups", "CATSettingPath=" + tmp.getRoot() + "/settings\n");
    CATSession.setCurrentSession(new CATSession("g", null, null, "Groups", null));
    GroupLicensing gl = new GroupLicensing();
    gl.setLicense("A.prd", new String[] {"Everybody"});
    gl.setLicense("B.prd", new String[] {"Admins", "Designers"});
    // An empty array removes A.prd's groups, so a later getGroups gives an empty array, as it does
    // for the unknown C.prd.
    gl.setLicense("A.prd", new String[0]);
    assertArrayEquals(new String[] {"Admins", "Designers"}, gl.getGroups("B.prd"));

    // A new instance starts from the saved settings, which shows the groups were stored.
    GroupLicensing again = new GroupLicensing();
    assertArrayEquals(new String[] {"Admins", "Designers"}, again.getGroups("B.prd"));
    assertEquals(0, again.getGroups("A.prd").length);
    assertEquals(0, again.getGroups("C.prd").length);

    // without a settings folder the groups cannot be kept
    TestEnv.create(tmp.getRoot(), "NoSettings", "");
    CATSession.setCurrentSession(new CATSession("n", null, null, "NoSettings", null));
    try
    {
      new GroupLicensing().setLicense("A.prd", new String[] {"Everybody"});
      fail();
    }
    catch (CATLMException e)
    {
    }
  }
}
