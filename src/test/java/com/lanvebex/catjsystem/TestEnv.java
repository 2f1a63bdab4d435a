package com.lanvebex.catjsystem;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import java.io.File;
import java.nio.file.Files;

/** Writes an environment file into a test folder and loads it; the test's EnvironmentFolder clears CATEnvironmentPath. */
class TestEnv
{
  static CATEnvironment create(File folder, String name, String content) throws Exception
  {
    System.setProperty("CATEnvironmentPath", folder.getPath());
    Files.write(new File(folder, name + ".env").toPath(), content.getBytes());
    return new CATEnvironment(name);
  }
}
