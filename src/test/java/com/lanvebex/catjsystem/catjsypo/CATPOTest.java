/*
 * Tests CATPO, which answers user and group queries through configured drivers. One test serves a
 * file driver from XML through CATServerManager and checks logins, groups, IDs, the built-in
 * Everybody, Administrator and Anonymous objects, ACL checks and ODT mode. Another edits, saves
 * and rereads the driver order in CATSetting. The last shows that with a bare environment any
 * login resolves to a user whose ID is that login. ids collects the logins from an enumeration of
 * users.
 */
package com.lanvebex.catjsystem.catjsypo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanvebex.catjsystem.CATACL;
import com.lanvebex.catjsystem.CATSecurityToken;
import com.lanvebex.catjsystem.CATServerManager;
import com.lanvebex.catjsystem.CATSetting;
import com.lanvebex.catjsystem.EnvironmentFolder;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;

public class CATPOTest
{
  @Rule public EnvironmentFolder tmp = new EnvironmentFolder();

  static List ids(Enumeration e)
  {
    List ids = new ArrayList();
    while (e.hasMoreElements())
      ids.add(((CATIUser) e.nextElement()).getLogin());
    return ids;
  }

  @Test public void fileDriverServedAsCATJsyPO() throws Exception
  {
    File xml = tmp.newFile("po.xml");
    // The XML holds four users and one group. jdoe is in Designers, solo has no group, ann refers
    // to everybody in lower case, and one file user takes the Administrator login.
    Files.writeString(xml.toPath(), "<po><user id=\"jdoe\" name=\"John Doe\" email=\"jd@x.org\"><groupref ref=\"Designers\"/></user>"
        + "<group id=\"Designers\"/><user id=\"solo\" name=\"Solo\"/><user id=\"ann\" name=\"Ann\"><groupref ref=\"everybody\"/></user><user id=\"Administrator\" name=\"Impostor\"/></po>");
    CATEnvironment env = POTestEnv.create(tmp.getRoot(), "CATPOManager/Order=Staff", "CATPOManager/D.Staff=File",
        "PO_File_Staff/Path=" + xml);
    new CATServerManager().init(env);
    CATPO po = (CATPO) CATServerManager.getServer(env, "CATJsyPO");

    List logins = ids(po.getUserLogins());
    Collections.sort(logins);
    assertEquals("[Administrator, ann, jdoe, solo]", logins.toString());
    Enumeration groups = po.getGroups();
    // Everybody is listed first, then the file's one group, and ann's lowercase reference adds no
    // group of its own.
    assertSame(po.getEverybody(), groups.nextElement());
    assertEquals("Designers", ((CATIGroup) groups.nextElement()).getID());
    assertFalse(groups.hasMoreElements());

    CATIUser jdoe = po.getUserFromLogin("jdoe");
    assertEquals("Staff:jdoe John Doe jd@x.org", jdoe.getID() + " " + jdoe.getName() + " " + jdoe.getMail());
    assertSame(jdoe, po.getUserFromID("Staff:jdoe"));
    // A user with an explicit group reports only that group, while solo and ann report Everybody.
    assertEquals("[Designers]", po.getGroupIDsFromUser(jdoe).toString());
    assertEquals("[Everybody]", po.getGroupIDsFromUser(po.getUserFromLogin("solo")).toString());
    assertEquals("[Everybody]", po.getGroupIDsFromUser(po.getUserFromLogin("ann")).toString());
    // The Administrator login resolves to the built-in administrator rather than the file's entry,
    // and a null ID yields the anonymous user.
    assertSame(po.getAdministrator(), po.getUserFromLogin("Administrator"));
    assertSame(po.getAnonymous(), po.getUserFromID(null));
    assertNull(po.getUserFromLogin("nobody"));
    CATSecurityToken read = new CATSecurityToken("potest.read");
    CATACL acl = new CATACL();
    acl.add(po.getEverybody(), read);
    // solo is authorized through the grant to Everybody, while the same ACL denies the anonymous
    // user.
    assertTrue(acl.isAuthorized(po.getUserFromLogin("solo"), read));
    assertFalse(acl.isAuthorized(po.getAnonymous(), read));

    // runODTMode with the same file still serves solo. After switchODTMode with null, an unknown
    // login resolves to a user named after it.
    po.runODTMode(xml.getPath(), env);
    assertEquals("Solo", po.getUserFromLogin("solo").getName());
    po.switchODTMode(null, env);
    assertEquals("anyone", po.getUserFromLogin("anyone").getName());
  }

  @Test public void driverOrderIsKeptInTheSettings() throws Exception
  {
    CATEnvironment env = POTestEnv.create(tmp.getRoot(), "CATPOManager/Order=Staff", "CATPOManager/D.Staff=File");
    CATSetting setting = new CATSetting(env, true);
    // Each setDriver appends the name to the order after Staff and stores its type.
    CATPO.setDriver(setting, "Dir", "LDAP");
    CATPO.setDriver(setting, "Imp", "Import");
    assertEquals("[Staff, Dir, Imp]", Arrays.toString(CATPO.getDriversOrder(setting)));
    // Tracing the order from [Staff, Dir, Imp]: moving Dir before gives [Dir, Staff, Imp], and
    // repeating returns false since Dir is first. Moving Staff after gives [Dir, Imp, Staff], and
    // repeating returns false since Staff is last. Removing Dir leaves [Imp, Staff].
    CATPO.moveDriverBefore(setting, "Dir");
    assertFalse(CATPO.moveDriverBefore(setting, "Dir"));
    CATPO.moveDriverAfter(setting, "Staff");
    assertFalse(CATPO.moveDriverAfter(setting, "Staff"));
    CATPO.removeDriver(setting, "Dir");
    // saveRepo writes the changes, so a fresh CATSetting reads back the new order, and the removed
    // driver's type reads as an empty string.
    setting.saveRepo("CATPOManager");

    CATSetting saved = new CATSetting(env, false);
    assertEquals("[Imp, Staff]", Arrays.toString(CATPO.getDriversOrder(saved)));
    assertEquals("Import", CATPO.getDriverType(saved, "Imp"));
    assertEquals("", CATPO.getDriverType(saved, "Dir"));
  }

  @Test public void importDriverResolvesAnyLogin() throws Exception
  {
    CATPO po = new CATPO();
    po.init(POTestEnv.create(tmp.getRoot()));
    CATIUser user = po.getUserFromLogin("someone");
    // The ID is the bare login with no driver prefix, and lookup by that ID returns the same
    // object.
    assertEquals("someone", user.getID());
    assertSame(user, po.getUserFromID("someone"));
    assertEquals("[Everybody]", po.getGroupIDsFromUser(user).toString());
  }
}
