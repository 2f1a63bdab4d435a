/*
 * Drives the ACL editor page through TestHost scripts of widget commands and checks the output,
 * the privilege combo, the list rows and the resulting ACL. Adding an unknown user shows a message
 * box. setTokens gives the context menu the privileges used to change a selected entry, and Remove
 * deletes user and group entries alike.
 */
package com.lanvebex.catjsystem.catjsyadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvebex.catjsystem.CATSecurityToken;
import com.lanvebex.catjsystem.EnvironmentFolder;

import org.junit.Rule;
import org.junit.Test;

public class CATACLEditorTest
{
  @Rule
  public EnvironmentFolder tmp = new EnvironmentFolder();

  @Test
  public void addRemoveAndChangePrivilege() throws Exception
  {
    CATSecurityToken read = token("Read");
    CATSecurityToken write = token("Write");
    // Sets up the test environment under the temporary folder before the page and host are made.
    TestHost.environment(tmp.getRoot());
    CATACLEditor page = new CATACLEditor();
    TestHost host = new TestHost(page, "onCreate");

    // Three adds: jdoe with Read, staff with Write, and nobody with the combo left as is, which
    // fails as an unknown user.
    String out = host.run("text _sid jdoe\ncombo _st Read\nsend onAdd page\n"
      + "text _sid staff\ncombo _st Write\nsend onAdd page\n"
      + "text _sid nobody\nsend onAdd page\nshow _st\nshow _list\n");
    // The failed add for nobody is reported first, as a message box.
    assertTrue(out, out.startsWith("MessageBox(2) [Unknown user] User [nobody] not found\n"));
    assertTrue(out, out.contains("Read, Write] selection=Write"));
    // Row keys join identity and privilege with ";": jdoe's key carries a "File1:" prefix and
    // staff's does not.
    assertTrue(out, out.contains("  | Identity | Privileges |\n  File1:jdoe;Read | John Doe | Read |\n"
      + "  staff;Write | staff | Write |\n"));
    assertTrue(page.getACL().isAuthorized(page.getSession().getPO().getUserFromLogin("jdoe"), read));

    // The context menu's privileges are those an embedding page gives with setTokens.
    page.setTokens(new CATSecurityToken[] { read, write });
    // Choosing Write from the menu changes the selected entry's privilege, so its key becomes
    // File1:jdoe;Write.
    out = host.run("select _list File1:jdoe;Read\nmenu onCommand _list Write\nshow _list\n");
    assertTrue(out, out.contains("File1:jdoe;Write | John Doe | Write |"));
    out = host.run("select _list File1:jdoe;Write\nmenu onCommand _list Remove\nshow _list\n");
    assertEquals("_list: selected= visible=true enabled=true\n  toolbar: Remove\n  | Identity | Privileges |\n"
      + "  staff;Write | staff | Write |\n", out);
    // A group's entry is removed as well
    out = host.run("select _list staff;Write\nmenu onCommand _list Remove\nshow _list\n");
    assertEquals("_list: selected= visible=true enabled=true\n  toolbar: Remove\n  | Identity | Privileges |\n", out);
  }

  /**
   * Reuses the token already known under the name, or else makes one, because tokens are found by
   * name and may already exist.
   */
  private static CATSecurityToken token(String name)
  {
    CATSecurityToken token = CATSecurityToken.get(name);
    return token != null ? token : new CATSecurityToken(name);
  }
}
