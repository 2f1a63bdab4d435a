package com.lanvebex.catjsystem.catjsypo;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/** An environment "PO" in a test folder, on the shipped install tree, with the given "Class/name=value" settings. */
class POTestEnv
{
  static CATEnvironment create(File dir, String... settings) throws Exception
  {
    System.setProperty("CATEnvironmentPath", dir.getPath());
    Files.writeString(new File(dir, "PO.env").toPath(),
        "CATInstallPath=" + new File("install").getAbsolutePath() + "\nCATSettingPath=" + dir + "\n");
    for (String s : settings)
      Files.writeString(new File(dir, s.substring(0, s.indexOf('/')) + ".setting").toPath(), s.substring(s.indexOf('/') + 1) + "\n",
          StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    return new CATEnvironment("PO");
  }
}
