/*
 * Drives the options dialog through a console host: its category tree, option frame, toolbar
 * policy panel and Save/Apply/Discard buttons. It checks what is printed and what lands in
 * settings/CATJDialogPrefs.setting. The private run helper opens the dialog for a login and
 * document; the document decides which category is selected when the dialog opens. The TestHost
 * tests keep one host across runs, so unsaved changes survive a failed save. PendingEdit hooks a
 * panel's flush notification to show that OK flushes panels before writing.
 */
package com.lanvebex.catjsystem.catjsyadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvebex.catjdialog.CATConsoleHost;
import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATJDialogPrefs;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.CATOptionPanel;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.EnvironmentFolder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

public class CATJadOptionsTest
{
  @Rule
  public EnvironmentFolder tmp = new EnvironmentFolder();

  @After
  public void clear()
  {
    // Resets the static current session so no test's login outlasts it.
    CATSession.setCurrentSession(null);
  }

  @Test
  public void categoriesPanelsApplyAndCancel() throws Exception
  {
    TestHost.environment(tmp.getRoot());
    String show = "show _categoryTree\nshow _optionsFrame\n";
    // The product groups page is for administrators only
    assertEquals("_categoryTree: expanded=[ROOT, /Licences] selected=/Licences/Products visible=true enabled=true\n"
      + "  /Licences: Licences +\n    /Licences/Products: Products\n  /Dialog: Dialog +\n"
      + "_optionsFrame: title=Products visible=true enabled=true\n", run("jdoe", "CATJadLicense", show));
    // An administrator also sees the Product groups page under Licences.
    assertTrue(run("Administrator", "CATJadLicense", show).contains(
      "    /Licences/Products: Products\n    /Licences/Groups: Product groups\n"));
    // For jdoe that page is not offered, so the frame stays hidden with no title.
    assertTrue(run("jdoe", "CATJadLicenseGroup", show).endsWith("_optionsFrame: title=null visible=false enabled=true\n"));

    String panel = "_optionsFrame.CATJadToolbarPrefs._PolicyCB";
    // Choosing Text only enables Save, Apply and Discard, and Apply writes the setting and
    // disables them. Choosing Hidden and then Discard leaves the saved policy unchanged and hides
    // the frame. Text only is item 2 of the policy list, hence ToolbarPolicy=2.
    String out = run("jdoe", null, "node _categoryTree /Dialog/Toolbar\nsend onCategorySelected _categoryTree\n"
      + "show _optionsFrame\ncombo " + panel + " Text only\nsend onPolicyChanged " + panel + "\nshow _jadOptions\n"
      + "send onApply _jadOptions\nshow _jadOptions\n"
      + "combo " + panel + " Hidden\nsend onPolicyChanged " + panel + "\nsend onCancel _jadOptions\nshow _optionsFrame\n");
    assertEquals("_optionsFrame: title=Toolbar visible=true enabled=true\n"
      + "_jadOptions: title=null style=1 OK=Save/true APPLY=true CANCEL=Discard/true visible=true enabled=true\n"
      + "_jadOptions: title=null style=1 OK=Save/false APPLY=false CANCEL=Discard/false visible=true enabled=true\n"
      + "_optionsFrame: title=Toolbar visible=false enabled=true\n", out);
    assertEquals("ToolbarPolicy=2\n",
      new String(Files.readAllBytes(new File(tmp.getRoot(), "settings/CATJDialogPrefs.setting").toPath())));
  }

  @Test
  public void failedSaveIsShownAndKept() throws Exception
  {
    TestHost.environment(tmp.getRoot());
    File prefs = new File(tmp.getRoot(), "settings/CATJDialogPrefs.setting");
    // A directory in place of the setting file makes every save fail.
    prefs.mkdir();
    String panel = "_optionsFrame.CATJadToolbarPrefs._PolicyCB";
    TestHost host = new TestHost(new CATJadOptions(), "onCreate");
    String out = host.run("node _categoryTree /Dialog/Toolbar\nsend onCategorySelected _categoryTree\n"
      + "combo " + panel + " Text only\nsend onPolicyChanged " + panel + "\nsend onApply _jadOptions\nshow _jadOptions\n"
      + "send onOk _jadOptions\nshow _jadOptions\nshow _optionsFrame\n");
    String buttons = "_jadOptions: title=null style=1 OK=Save/true APPLY=true CANCEL=Discard/true visible=true enabled=true\n";
    // Both Apply and OK fail with the message box. After each, the buttons stay enabled, and after
    // OK the frame remains visible.
    assertTrue(out, out.startsWith("MessageBox(2) [Options not saved] "));
    assertTrue(out, out.contains("CATJDialogPrefs cannot be saved"));
    assertTrue(out, out.contains(buttons + "MessageBox(2) [Options not saved] "));
    assertTrue(out, out.endsWith(buttons + "_optionsFrame: title=Toolbar visible=true enabled=true\n"));

    // The changes are still there to be saved
    prefs.delete();
    // Once the directory is gone, OK on the same host writes the policy that was never saved.
    host.run("send onOk _jadOptions\n");
    assertEquals("ToolbarPolicy=2\n", new String(Files.readAllBytes(prefs.toPath())));
  }

  @Test
  public void okSavesThePanelsPendingEdits() throws Exception
  {
    TestHost.environment(tmp.getRoot());
    CATJadOptions options = new CATJadOptions();
    TestHost host = new TestHost(options, "onCreate");
    host.run("node _categoryTree /Dialog/Toolbar\nsend onCategorySelected _categoryTree\n");
    // A panel that writes its edits when asked to flush them
    CATOptionPanel panel = (CATOptionPanel) options._optionsFrame.getChild("CATJadToolbarPrefs");
    // PendingEdit sets policy 3 when the panel is asked to flush, so ToolbarPolicy=3 in the file
    // shows OK flushed the panel before saving.
    panel.addCallback(panel.getFlushChangesNotification(), new PendingEdit(), "onFlush", null);
    host.run("send onOk _jadOptions\n");
    assertEquals("ToolbarPolicy=3\n",
      new String(Files.readAllBytes(new File(tmp.getRoot(), "settings/CATJDialogPrefs.setting").toPath())));
  }

  public static class PendingEdit
  {
    public void onFlush(CATDialog panel, CATNotification evt, Object data)
    {
      // Writes through the panel's own setting, the one the dialog then stores.
      CATJDialogPrefs.setToolbarDisplayPolicy(((CATOptionPanel) panel).getSetting(), 3);
    }
  }

  /**
   * Opens the options dialog for the login on the document, then gives what the lines print.
   */
  private String run(String login, String document, String lines) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The document argument decides the category selected at creation, as the first test shows.
    CATConsoleHost host = new CATConsoleHost(new CATJadOptions(), CATConsoleHost.openSession(login, "test"), document,
      new PrintStream(out, true));
    host.create("onCreate");
    host.run(new BufferedReader(new StringReader(lines)));
    return out.toString().replace(System.lineSeparator(), "\n");
  }
}
