/*
 * Drives the environment list and environment content pages through TestHost script lines against
 * a temporary environment folder, then checks the printed widget states and the saved file. Each
 * test first lays out the environment with TestHost.environment and creates the page with its
 * onCreate callback. The content test builds a fresh page to see what onSave wrote. The last test
 * turns test.env into a directory so that the save must fail.
 */
package com.lanvebex.catjsystem.catjsyadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvebex.catjsystem.EnvironmentFolder;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;

public class CATEnvironmentPagesTest
{
  @Rule
  public EnvironmentFolder tmp = new EnvironmentFolder();

  @Test
  public void listStacksTheEditor() throws Exception
  {
    TestHost.environment(tmp.getRoot());
    // A second environment file gives the list two rows, other then test. So the selected cell at
    // row 1, column 0 resolves to test@0, which stacks the editor for test.
    TestHost.write(new File(tmp.getRoot(), "other.env"), "A=1\n");
    TestHost host = new TestHost(new CATEnvironmentList(), "onCreate");
    assertEquals("stack CATJadEnvEditor test\n_Content: selected= cell=test@0 visible=true enabled=true\n"
      + "  | Name |\n  other | other |\n  test | test |\n", host.run("cell onCellSelect _Content 1 0\nshow _Content\n"));
  }

  @Test
  public void editAndSaveVariables() throws Exception
  {
    TestHost.environment(tmp.getRoot());
    TestHost host = new TestHost(new CATEnvironmentContent(), "onCreate");
    // FOO is set with value bar, then GONE and ALSO are set, and onDelete runs while the name
    // field holds ALSO. GONE is then deleted through the context menu. Editing FOO must load its
    // name and value back into the two fields, which are the only things shown.
    String out = host.run("send onDocumentChanged page\n"
      + "text _Name FOO\ntext _Value bar\nsend onSet page\ntext _Name GONE\nsend onSet page\n"
      + "text _Name ALSO\nsend onSet page\nsend onDelete page\n"
      + "select _Content GONE\nmenu onCommand _Content Delete\n"
      + "select _Content FOO\nmenu onCommand _Content Edit\nshow _Name\nshow _Value\nsend onSave page\n");
    assertEquals("_Name: text=FOO visible=true enabled=true\n_Value: text=bar visible=true enabled=true\n", out);

    // A new page reloads the environment from disk, so these checks see only what onSave
    // persisted. That is the Edit and Delete toolbar, the existing CATInstallPath row first, and
    // FOO with bar as the last row.
    out = new TestHost(new CATEnvironmentContent(), "onCreate").run("send onDocumentChanged page\nshow _Content\n");
    assertTrue(out, out.contains("  toolbar: Edit Delete\n  | Name | Value |\n  CATInstallPath |"));
    assertTrue(out, out.endsWith("  FOO | FOO | bar |\n"));
  }

  @Test
  public void failedSaveIsShown() throws Exception
  {
    TestHost.environment(tmp.getRoot());
    TestHost host = new TestHost(new CATEnvironmentContent(), "onCreate");
    host.run("send onDocumentChanged page\ntext _Name FOO\ntext _Value bar\nsend onSet page\n");
    // The environment's file cannot be written any more
    File env = new File(tmp.getRoot(), "test.env");
    env.delete();
    env.mkdir();
    String out = host.run("send onSave page\n");
    // The failure reaches the output as a message naming the environment, and run still returns
    // normally.
    assertTrue(out, out.contains("Environment [test] cannot be saved"));
  }
}
