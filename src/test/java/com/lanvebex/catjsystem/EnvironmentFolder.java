package com.lanvebex.catjsystem;

import org.junit.rules.TemporaryFolder;

/** A temporary folder for a test's environments: CATEnvironmentPath, which the test points there, is cleared after it. */
public class EnvironmentFolder extends TemporaryFolder
{
  protected void after()
  {
    System.clearProperty("CATEnvironmentPath");
    super.after();
  }
}
