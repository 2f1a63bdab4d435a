/*
 * Ticks licence cells in the group licensing page inside the options dialog and checks that
 * applying the dialog writes each product's chosen group to the licence settings file. The page is
 * reached through reflection and its cell callback is called directly. The console host then shows
 * the table and sends the apply.
 */
package com.lanvebex.catjsystem.catjsyadmin.licence;

import static org.junit.Assert.assertEquals;

import com.lanvebex.catjdialog.CATCellActionNotification;
import com.lanvebex.catjdialog.CATCellSelection;
import com.lanvebex.catjdialog.CATConsoleHost;
import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.EnvironmentFolder;
import com.lanvebex.catjsystem.catjsyadmin.CATJadOptions;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

public class CATJadLicenseGroupTest
{
  @Rule
  public EnvironmentFolder tmp = new EnvironmentFolder();

  @After
  public void clear()
  {
    // The current session is static, and resetting it keeps the session opened here from reaching
    // later tests.
    CATSession.setCurrentSession(null);
  }

  /**
   * The page in the options dialog, for the Administrator, with the P&O group staff. The licence
   * server lists no products, so the cells are sent as the host sends them for a row of X.prd.
   */
  @Test
  public void ticksReachGroupLicensingOnSubmit() throws Exception
  {
    File dir = tmp.getRoot();
    File settings = new File(dir, "settings");
    settings.mkdir();
    write(new File(dir, "po.xml"), "<po><group id=\"staff\"/></po>");
    write(new File(settings, "CATPOManager.setting"), "Order=F\nD.F=File\n");
    write(new File(settings, "PO_File_F.setting"), "Path=" + new File(dir, "po.xml") + "\n");
    write(new File(dir, "lg.env"), "CATInstallPath=" + new File("install").getAbsolutePath() + "\nCATSettingPath=" + settings + "\n");
    // Points the environment lookup at the folder holding lg.env, whose setting path leads to the
    // P&O file with the group staff.
    System.setProperty("CATEnvironmentPath", dir.getPath());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    CATJadOptions options = new CATJadOptions();
    CATConsoleHost host = new CATConsoleHost(options, CATConsoleHost.openSession("Administrator", "lg"),
      "CATJadLicenseGroup", new PrintStream(out, true));
    host.create("onCreate");

    // The page instance sits in CATDialog's private field _page of the frame's child, so it is
    // read through reflection.
    Field page = CATDialog.class.getDeclaredField("_page");
    page.setAccessible(true);
    CATJadLicenseGroup group = (CATJadLicenseGroup) page.get(options._optionsFrame.getChild("CATJadLicenseGroup"));
    // Everybody is column 1, staff column 2; ticking one drops the other
    group.onCell(group._Table, cell("X.prd", 1), null);
    // Worked through: X.prd ticks column 1 then 2 and ends on staff, while Y.prd ticks 2 then 1
    // and ends on Everybody, as the saved file shows.
    group.onCell(group._Table, cell("X.prd", 2), null);
    group.onCell(group._Table, cell("Y.prd", 2), null);
    group.onCell(group._Table, cell("Y.prd", 1), null);
    host.run(new BufferedReader(new StringReader("show _optionsFrame.CATJadLicenseGroup._Table\nshow _jadOptions\n"
      + "send onApply _jadOptions\n")));
    // The table prints no rows because the licence server lists none, yet the apply still saves
    // the ticks held by the page.
    assertEquals("_Table: selected= visible=true enabled=true\n  toolbar: Reset\n  | Component |  |  |\n"
      + "_jadOptions: title=Admin style=1 OK=Save/true APPLY=true CANCEL=Discard/true visible=true enabled=true\n",
      out.toString().replace(System.lineSeparator(), "\n"));
    assertEquals("Modify=\nX.prd=staff\nY.prd=Everybody\n",
      new String(Files.readAllBytes(new File(settings, "Licence.AdminSettings.setting").toPath())));
  }

  private static CATCellActionNotification cell(String product, int column)
  {
    return new CATCellActionNotification(new CATCellSelection(product, 0, column));
  }

  private static void write(File file, String text) throws Exception
  {
    Files.write(file.toPath(), text.getBytes());
  }
}
