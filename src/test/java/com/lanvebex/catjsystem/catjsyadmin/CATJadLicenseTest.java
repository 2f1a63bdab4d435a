/*
 * Creates the licence list and licence audit pages in a console host for jdoe on the test
 * environment and compares everything they print. The list created through onCreate shows a Reset
 * toolbar, and through onCreateAll it does not. Appending GROUPLICENSE=1 to test.env makes
 * onCreate unstack with a warning before the table. The private run helper does the
 * create-then-replay sequence both tests share.
 */
package com.lanvebex.catjsystem.catjsyadmin;

import static org.junit.Assert.assertEquals;

import com.lanvebex.catjdialog.CATConsoleHost;
import com.lanvebex.catjsystem.EnvironmentFolder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;

/**
 * The licence pages behind the licence server, which refuses everything and holds no products.
 */
public class CATJadLicenseTest
{
  @Rule
  public EnvironmentFolder tmp = new EnvironmentFolder();

  @Test
  public void productListAndGroupLicensingWarning() throws Exception
  {
    TestHost.environment(tmp.getRoot());
    String table = "_Table: selected= visible=true enabled=true\n";
    assertEquals(table + "  toolbar: Reset\n  | Component |\n" + table + "  toolbar: Reset\n  | Component |\n",
      run(new CATJadLicense(), "onCreate", "show _Table\nmenu onToolbar _Table Reset\nshow _Table\n"));
    assertEquals(table + "  | Component |\n", run(new CATJadLicense(), "onCreateAll", "show _Table\n"));

    File env = new File(tmp.getRoot(), "test.env");
    // The flag is appended to the file's current text so the settings written by
    // TestHost.environment stay in place.
    Files.write(env.toPath(), (new String(Files.readAllBytes(env.toPath())) + "GROUPLICENSE=1\n").getBytes());
    assertEquals("unstack\nMessageBox(2) [Warning] Licensing Group services activated\n" + table,
      run(new CATJadLicense(), "onCreate", "show _Table\n"));
  }

  @Test
  public void auditRefusesAnyHost() throws Exception
  {
    TestHost.environment(tmp.getRoot());
    // Any key typed into the field is refused, leaving Not Authorized as the status title.
    assertEquals("_Status: title=Not Authorized visible=true enabled=true\n",
      run(new CATJadLicenseAudit(), "-", "text _Field 0A1B2C3D\nsend onAudit _Field\nshow _Status\n"));
  }

  /**
   * What the creation callback and the lines print.
   */
  private static String run(Object page, String callback, String lines) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    CATConsoleHost host = new CATConsoleHost(page, CATConsoleHost.openSession("jdoe", "test"), null,
      new PrintStream(out, true));
    host.create(callback);
    host.run(new BufferedReader(new StringReader(lines)));
    return out.toString().replace(System.lineSeparator(), "\n");
  }
}
