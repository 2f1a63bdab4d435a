package com.lanvebex.catjsystem.catjsyadmin;

import com.lanvebex.catjdialog.CATConsoleHost;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;

/**
 * Runs a page in the console host on the environment "test" of a test folder, whose P&O file knows
 * the user jdoe (John Doe) and the group staff. The test's EnvironmentFolder clears CATEnvironmentPath.
 */
class TestHost
{
  static void environment(File folder) throws Exception
  {
    System.setProperty("CATEnvironmentPath", folder.getPath());
    File settings = new File(folder, "settings");
    settings.mkdir();
    write(new File(folder, "po.xml"), "<po><group id=\"staff\"/>"
      + "<user id=\"jdoe\" name=\"John Doe\"><groupref ref=\"staff\"/></user></po>");
    write(new File(settings, "CATPOManager.setting"), "Order=File1\nD.File1=File\n");
    write(new File(settings, "PO_File_File1.setting"), "Path=" + new File(folder, "po.xml").getPath() + "\n");
    write(new File(folder, "test.env"), "CATInstallPath=" + new File("install").getAbsolutePath()
      + "\nCATSettingPath=" + settings.getPath() + "\n");
  }

  static void write(File file, String text) throws Exception
  {
    Files.write(file.toPath(), text.getBytes());
  }

  TestHost(Object page, String callback) throws Exception
  {
    _host = new CATConsoleHost(page, CATConsoleHost.openSession("jdoe", "test"), null, new PrintStream(_out, true));
    _host.create(callback);
  }

  /**
   * Runs the command lines and gives what they printed.
   */
  String run(String lines) throws Exception
  {
    _out.reset();
    _host.run(new BufferedReader(new StringReader(lines)));
    return _out.toString().replace(System.lineSeparator(), "\n");
  }

  private CATConsoleHost        _host;
  private ByteArrayOutputStream _out = new ByteArrayOutputStream();

  /**
   * The page opened on the document; the command lines run before the creation callback.
   */
  TestHost(Object page, String callback, String document, String before) throws Exception
  {
    _host = new CATConsoleHost(page, CATConsoleHost.openSession("jdoe", "test"), document, new PrintStream(_out, true));
    _host.run(new BufferedReader(new StringReader(before)));
    _host.create(callback);
  }
}
