/*
 * Exercises the monitor framework through CATMonitorManager's static state. It covers trace levels
 * read from a configuration file and the line format the default listener prints. It also covers
 * how tracing and counting depend on per-monitor flags and listeners, how a malformed SET command
 * is answered, and a checkpoint handshake in which a worker thread blocks until a debug listener
 * sends GO. The monitors in the tests have distinct names. captured swaps System.out for an
 * in-memory stream around a block, so printed trace lines can be matched.
 */
package com.lanvebex.catjsystem.catjsymonitor;

import static org.junit.Assert.*;

import com.lanvebex.catjsystem.CATTrace;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CATMonitorTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Runs the traces with standard output (where the default listener writes) captured. */
  static String captured(Runnable traces)
  {
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The autoflush PrintStream pushes each println into bytes at once, and the finally restores
    // the real stream even if a trace throws.
    System.setOut(new PrintStream(bytes, true));
    try { traces.run(); } finally { System.setOut(out); }
    return bytes.toString();
  }

  @Test
  public void tracesFileSwitchesMonitorsOn() throws Exception
  {
    File traces = tmp.newFile("traces");
    // The file gives T3A level 5 and T3B "high", and the line starting with // is skipped, so T3C
    // stays off. The asserts show that level 5 passes 5 but not 6, and that "high" passes 99.
    Files.write(traces.toPath(), "T3A 5\nT3B high\n// T3C 1\n".getBytes());
    CATMonitorManager.setTraceConfigurationFile(traces.getPath());
    CATIMonitor a = CATMonitorManager.get("T3A");
    assertTrue(a.isTracing(5));
    assertFalse(a.isTracing(6));
    assertTrue(CATMonitorManager.get("T3B").isTracing(99));
    assertFalse(CATMonitorManager.get("T3C").isTracing(0));

    String out = captured(() -> {
      a.traceText("hello");
      a.traceEntry("m", new Object[] {"a", 5});
      a.traceExit("m", 7);
      a.traceException("m", new Exception("boom"));
      CATTrace.getTrace("T3A").println("via CATTrace");
      CATMonitorManager.get("T3C").traceText("not shown");
    });
    // The caller field is this test's lambda frame with its source line, so a trace reports the
    // code that called it rather than the monitor's own frames.
    String caller = " com\\.lanvebex\\.catjsystem\\.catjsymonitor\\.CATMonitorTest\\.lambda\\$\\S+\\(CATMonitorTest\\.java:\\d+\\) ";
    String[] lines = out.split("\n");
    // A line is TRC, a timestamp of three digits then dotted two-digit fields and milliseconds, a
    // non-space token, the caller, then the message and a trailing space.
    assertTrue(out, lines[0].matches("TRC \\d{3}\\.\\d\\d\\.\\d\\d\\.\\d\\d\\.\\d{3} \\S+" + caller + "hello "));
    assertTrue(out, lines[1].matches("TRC .*" + caller + "Entering\\.\\.\\. m param 0=a,param 1=5 "));
    assertTrue(out, lines[2].matches("TRC .*" + caller + "Exiting\\.\\.\\. m return value=7 "));
    assertTrue(out, lines[3].matches("TRC .*" + caller + "Exception\\.\\.\\. m java\\.lang\\.Exception: boom"));
    // The last TRC line comes from CATTrace.getTrace on T3A and has the same format, and nothing
    // from the disabled T3C follows it.
    assertTrue(out, out.substring(out.lastIndexOf("\nTRC ") + 1).matches("TRC .*" + caller + "via CATTrace \n"));
    assertFalse(out, out.contains("not shown"));
  }

  @Test
  public void unlistenedMonitorCountersAndBadCommands()
  {
    CATMonitor m = new CATMonitor("T3N");
    // Tracing is switched on at level 3 by setting the fields directly, yet isTracing(1) is false
    // and nothing prints while the monitor has no listener. After addListener the same call
    // prints.
    m.bTrace = true;
    m.traceLevel = 3;
    assertFalse(m.isTracing(1));
    assertEquals("", captured(() -> m.traceText("nobody")));
    m.addListener(new CATMonitorDefaultTraces());
    assertTrue(captured(() -> m.traceText("somebody")).contains(" somebody \n"));

    // counterSetValue records nothing while bCounting is false, and adds the counter key once it
    // is true.
    m.counterSetValue("c", 1);
    assertTrue(m.counters.isEmpty());
    m.bCounting = true;
    m.counterSetValue("c", 2);
    assertTrue(m.counters.containsKey("c"));

    // The x sits where the other SET in this class passes the number 0, and the command is
    // answered with ERR followed by the echoed command line.
    assertEquals("ERR SET T3N true x false false\n",
                 captured(() -> CATMonitorManager.executeCommand(new CATMonitorDefaultTraces(), "SET T3N true x false false")));
  }

  static class Point { int value = 1; }

  @Test(timeout = 10000)
  public void checkPointWaitsForTheDebugListener() throws Exception
  {
    LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
    // The listener is the queue's add method, so every message sent to the debugger lands in
    // received, and take reads the messages in order.
    CATIMonitorListener debugger = received::add;
    // This SET, sent from the queue listener, makes T3D report its checkpoint to that listener.
    // The worker's checkPoint then blocks until a GO with its id arrives.
    CATMonitorManager.executeCommand(debugger, "SET T3D false 0 true false");
    Point point = new Point();
    Thread worker = new Thread(() -> CATMonitorManager.get("T3D").checkPoint("my point", point));
    worker.start();

    // The CKP message carries an id as its second token, then the point name with the space turned
    // into an underscore, the object's class, its fields as name=value and the caller frame.
    String ckp = received.take();
    String id = ckp.split(" ")[1];
    assertTrue(ckp, ckp.startsWith("CKP " + id + " my_point " + Point.class.getName() + " value=1\n"));
    assertTrue(ckp, ckp.contains("CATMonitorTest"));
    // EVT with the id, a field name and a value sets that field on the paused object. It is
    // answered with a fresh dump showing value=2 while the worker stays blocked.
    CATMonitorManager.executeCommand(debugger, "EVT " + id + " value 2");
    assertTrue(received.take().contains(" value=2\n"));
    assertTrue(worker.isAlive());
    // GO releases the worker, and the final poll shows that no further message arrives after it
    // ends.
    CATMonitorManager.executeCommand(debugger, "GO " + id);
    worker.join(5000);
    assertFalse(worker.isAlive());
    assertEquals(2, point.value);
    assertNull(received.poll(100, TimeUnit.MILLISECONDS));
  }
}
