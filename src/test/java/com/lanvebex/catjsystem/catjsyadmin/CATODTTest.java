/*
 * Checks the two recording controllers, which write window activations, comments and full state
 * checks into the file named by the CATODTRecord system property. install points test.env at a
 * small install tree whose server and driver resources are copied from the real install folder;
 * clear removes the property after each test. The single-window controller records until onStop.
 * The portal controller lists the session's windows with a checkbox each, and its check covers the
 * stack and the checked windows.
 */
package com.lanvebex.catjsystem.catjsyadmin;

import static org.junit.Assert.assertEquals;

import com.lanvebex.catjsystem.EnvironmentFolder;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class CATODTTest
{
  @Rule
  public EnvironmentFolder tmp = new EnvironmentFolder();

  private File _record;

  /**
   * An install tree with the dialogs A and B (the proxy page) and the P&O File driver; the window Main is recorded into record.txt.
   */
  @Before
  public void install() throws Exception
  {
    TestHost.environment(tmp.getRoot());
    File install = tmp.newFolder("install");
    for (String dir : new String[] { "dialog", "server", "podriver" })
      new File(install, "resources/" + dir).mkdirs();
    TestHost.write(new File(install, "resources/dialog/A.XMLDlg"), "<Dialog/>");
    TestHost.write(new File(install, "resources/dialog/B.XMLDlg"), "<Dialog Class=\"" + CATProxyConfig.class.getName()
      + "\" Create=\"onCreate\"/>");
    for (String file : new String[] { "server/CATJsyPO.XMLServer", "server/CATJdgCmdDesc.XMLServer",
      "podriver/File.XMLPODriver" })
      Files.copy(new File("install/resources/" + file).toPath(), new File(install, "resources/" + file).toPath());
    TestHost.write(new File(tmp.getRoot(), "test.env"), "CATInstallPath=" + install.getPath()
      + "\nCATSettingPath=" + new File(tmp.getRoot(), "settings").getPath() + "\n");
    _record = new File(tmp.getRoot(), "record.txt");
    // The controllers find the record file through this property, so it is set before any page is
    // created.
    System.setProperty("CATODTRecord", _record.getPath());
  }

  @After
  public void clear()
  {
    System.clearProperty("CATODTRecord");
  }

  private String recorded() throws Exception
  {
    return new String(Files.readAllBytes(_record.toPath())).replace(System.lineSeparator(), "\n");
  }

  @Test
  public void controllerRecordsTheWindowUntilStop() throws Exception
  {
    // The Late activation before onStop is recorded, as are the comment and both checks. Choosing
    // row 1 runs command B in Main, so the second check adds B's fields. The Late activation after
    // onStop is absent from the record, and the comment area shows empty after onComment.
    String out = new TestHost(new CATODTController(), "onCreate", "Main", "").run("show _Commands\n"
      + "window Late X d\ntext _CommentArea hello\nsend onComment page\nshow _CommentArea\nsend onCheck page\n"
      + "cell onCommand _Commands 1 0\nsend onCheck page\nsend onStop page\nwindow Late Y\n");
    assertEquals("_Commands: selected= visible=true enabled=true\n  | Command Name |\n  A | A |\n  B | B |\n"
      + "_CommentArea: text= visible=true enabled=true\nunstack\n", out);
    assertEquals("NewSessionManager\nActivate Late command=X document=d\n# hello\n# Full command check\n"
      + "State Main: document=null command=null visible=true enabled=true\n# end of check\n"
      + "Activate Main command=B document=\n# Full command check\n"
      + "State Main: document= command=B visible=true enabled=true\nState B: visible=true enabled=true\n"
      + "State _userValueLabel: title=John Doe visible=true enabled=true\n"
      + "State _hostField: text= visible=true enabled=true\nState _portField: text=80 visible=true enabled=true\n"
      + "State _usernameField: text= visible=true enabled=true\nState _passwordField: text= visible=true enabled=true\n"
      + "# end of check\n", recorded());
  }

  @Test
  public void portalRecordsTheChosenWindows() throws Exception
  {
    TestHost host = new TestHost(new CATODTPortalController(), "onCreate", "Main", "window Other P doc\nwindow Idle\n");
    String out = host.run("window Late\ncell onRecordMgr _DocMgrs 0 0\ncell onRecordMgr _DocMgrs 1 0\n"
      + "cell onRecordMgr _DocMgrs 1 0\nshow _DocMgrs\ntext _CommentArea hi\nsend onComment page\nsend onCheck page\nsend onStop page\n"
      + "show _DocMgrs\n");
    String table = "  toolbar: Refresh\n  | Record Portlets |\n";
    // Other shows its command P as the row label. Idle, toggled twice, ends unchecked, and after
    // onStop every row is unchecked.
    assertEquals("_DocMgrs: selected= cell=Idle@0 visible=true enabled=true\n" + table + "  Other | [x] P |\n"
      + "  Idle | [ ] Idle |\n  Late | [ ] Late |\nunstack\n_DocMgrs: selected= cell=Idle@0 visible=true enabled=true\n"
      + table + "  Other | [ ] P |\n  Idle | [ ] Idle |\n  Late | [ ] Late |\n", out);
    // The record starts with the two windows open at creation, not Late, and the full check covers
    // the stack and the one checked window, Other.
    assertEquals("NewStackerSessionManager\nActivate Other command=P document=doc\n"
      + "Activate Idle command=null document=null\n# hi\n# Full command check of Manager STACK\n"
      + "State STACK: document=null command=null visible=true enabled=true\n# end of check of Manager STACK\n"
      + "# Full command check of Manager Other\n"
      + "State Other: document=doc command=P visible=true enabled=true\nState P: visible=true enabled=true\n"
      + "# end of check of Manager Other\n", recorded());
  }
}
