package com.lanvebex.catjsystem.catjsyadmin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvebex.catjsystem.EnvironmentFolder;

import org.junit.Rule;
import org.junit.Test;

public class CATJDialogSecurityTest
{
  @Rule
  public EnvironmentFolder tmp = new EnvironmentFolder();

  @Test
  public void rolesMatrixAndAudit() throws Exception
  {
    TestHost.environment(tmp.getRoot());
    TestHost host = new TestHost(new CATJDialogSecurity(), "onInit");
    // Designers grants access to staff (jdoe's group), Managers to nobody. The matrix shows the
    // roles made in the same open; rows are the sorted commands of install/.
    String out = host.run("text _NewRole\nsend onNewRole _NewRole\ntext _NewRole Designers\nsend onNewRole _NewRole\n"
      + "text _NewRole Managers\nsend onNewRole _NewRole\nshow _Roles\n"
      + "cell onRoleSelected _Roles 0 0\ntext _ACLEditor._sid staff\nsend onAdd _ACLEditor\n"
      + "cell onPortletsMatrix _PortletsMatrix 6 4\n"
      + "cell onPortletsMatrix _PortletsMatrix 2 3\nshow _PortletsMatrix\n");
    assertTrue(out, out.contains("  | Roles |\n  Designers | Designers |\n  Managers | Managers |\n"));
    assertTrue(out, out.contains("  | Name | Description |  |  |  |\n"
      + "  CATEventLogAdmin | Event log | Sets up the event log | [x] Everyone | [ ] Designers | [ ] Managers |\n"));
    assertTrue(out, out.contains("  CATJadOptions | Options | Edits the options | [ ] Everyone | [ ] Designers | [x] Managers |\n"));

    // The ACL and the matrix are stored: a new page audits with them. Commands without a role fall
    // to "Default", and roles without an ACL are open.
    host = new TestHost(new CATJDialogSecurity(), "onInit");
    String audit = "text _User jdoe\nsend onAudit _User\nshow _AuditResultRoles\nshow _AuditResultCommands\n";
    out = host.run(audit + "text _User nobody\nsend onAudit _User\n");
    assertTrue(out, out.contains("  | Roles for John Doe |\n  Designers | Designers |\n_AuditResultCommands"));
    assertTrue(out, out.contains("  CATJDialogSecurity | CATJDialogSecurity |\n"));
    assertTrue(out, out.contains("  CATEventLogAdmin | CATEventLogAdmin |\n  CATEventLogQuery | CATEventLogQuery |\n"));
    assertFalse(out, out.contains("CATJadOptions"));
    assertTrue(out, out.endsWith("MessageBox(2) [Unknown user] User [nobody] not found\n"));

    // Removing Managers opens its commands again and takes its column away
    out = host.run("cell onRoleSelected _Roles 1 0\nmenu onRoleCommand _Roles RemoveRole\nshow _Roles\n"
      + "show _PortletsMatrix\n" + audit);
    assertTrue(out, out.contains("  | Roles |\n  Designers | Designers |\n_PortletsMatrix"));
    assertTrue(out, out.contains("  | Name | Description |  |  |\n"));
    assertTrue(out, out.contains("  CATJadOptions | CATJadOptions |\n"));
  }

  @Test
  public void descriptionCellKeepsTheRole() throws Exception
  {
    TestHost.environment(tmp.getRoot());
    TestHost host = new TestHost(new CATJDialogSecurity(), "onInit");
    String out = host.run("text _NewRole Designers\nsend onNewRole _NewRole\ncell onPortletsMatrix _PortletsMatrix 0 3\n"
      + "cell onPortletsMatrix _PortletsMatrix 0 1\nshow _PortletsMatrix\n");
    assertTrue(out, out.contains("  CATEventLogAdmin | Event log | Sets up the event log | [ ] Everyone | [x] Designers |\n"));
  }
}
