/*
 * Drives the performance monitor page through the console host's text commands and checks the
 * tables it prints: once started, the monitor counts callbacks in a row for the class and a row
 * for each method, each with a count and an elapsed time.
 */
package com.lanvebex.catjsystem.catjsyadmin;

import static org.junit.Assert.assertTrue;

import com.lanvebex.catjsystem.EnvironmentFolder;

import org.junit.Rule;
import org.junit.Test;

public class CATPerformanceMonitorTest
{
  @Rule
  public EnvironmentFolder tmp = new EnvironmentFolder();

  @Test
  public void countsCallbacksPerClassAndMethod() throws Exception
  {
    TestHost.environment(tmp.getRoot());
    TestHost host = new TestHost(new CATPerformanceMonitor(), "onCreate");
    String out = host.run("menu onToolbar _Table Start\nmenu onToolbar _Table Refresh\nshow _Table\n"
      + "cell onCellSelect _Table 0 0\nshow _Table\nmenu onToolbar _Table Stop\ncell onCellSelect _Table 0 0\n"
      + "show _Table\n");
    String name = CATPerformanceMonitor.class.getName();
    // The first show must list the class row and the onToolbar row at a count of 2; a later show
    // must list the class row at 3.
    assertTrue(out, out.contains("toolbar: Start Stop Refresh\n  | Name | Count | Elapse Time (ms) |\n  "
      + name + " | " + name + " | 2 |"));
    assertTrue(out, out.contains("\n  onToolbar | onToolbar | 2 |"));
    assertTrue(out, out.contains(name + " | " + name + " | 3 |"));
  }
}
