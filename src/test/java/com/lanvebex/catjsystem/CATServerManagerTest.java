/*
 * Checks the loading of servers from *.XMLServer files under the install folder's
 * resources/server. Each parsable file with a loadable class gives a server named after the file,
 * and it is inited with the environment. A missing class, broken XML or an unknown name gives
 * null. LazyLoading and ServletInitialization put off init until getServer, and destroy calls each
 * server's destroy and then forgets them. The static log records each init and destroy in the
 * order they happen.
 */
package com.lanvebex.catjsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class CATServerManagerTest
{
  @Rule public EnvironmentFolder tmp = new EnvironmentFolder();
  /**
   * Static, because the manager creates the server instances itself; files() empties it before
   * each test.
   */
  static StringBuilder log = new StringBuilder();

  /**
   * Named by its class in the server files. The assertions show that _name is the file's base
   * name, such as "A".
   */
  public static class TestServer extends CATServer
  {
    public void init(CATEnvironment env) { log.append("init " + _name + " " + env.getName() + ";"); }
    public void destroy() { log.append("destroy " + _name + ";"); }
  }

  @Before public void files() throws Exception
  {
    log.setLength(0);
    File dir = new File(tmp.getRoot(), "inst/resources/server");
    dir.mkdirs();
    String cls = TestServer.class.getName();
    write(dir, "A", "<Server Class=\"" + cls + "\" Description=\"first\"/>");
    // B sets LazyLoading="false" in its own file, so it is inited at start even when the
    // environment asks for lazy loading.
    write(dir, "B", "<Server Class=\"" + cls + "\" LazyLoading=\"false\"/>");
    write(dir, "Missing", "<Server Class=\"no.such.Server\"/>");
    // Truncated XML that cannot parse.
    write(dir, "Broken", "<Server Class=");
  }

  static void write(File dir, String name, String xml) throws Exception
  { Files.write(new File(dir, name + ".XMLServer").toPath(), xml.getBytes()); }

  CATServerManager start(String env, String vars) throws Exception
  {
    CATServerManager sm = new CATServerManager();
    sm.init(TestEnv.create(tmp.getRoot(), env, "CATInstallPath=" + new File(tmp.getRoot(), "inst") + "\n" + vars));
    return sm;
  }

  @Test public void eagerRegistryAndFailures() throws Exception
  {
    CATServerManager sm = start("Eager", "");
    // Only A and B are inited: the Missing and Broken files are skipped without stopping the
    // others.
    assertEquals("init A Eager;init B Eager;", log.toString());
    CATEnvironment env = new CATEnvironment("Eager");
    CATServer a = CATServerManager.getServer(env, "A");
    assertEquals("A", a._name);
    assertSame(a, sm.getServer("A"));
    assertNull(CATServerManager.getServer(env, "Missing"));
    assertNull(CATServerManager.getServer(env, "Broken"));
    assertNull(CATServerManager.getServer(env, "Unknown"));
    sm.destroy();
    // sortDestroys makes the check independent of destroy order.
    assertEquals("init A Eager;init B Eager;destroy A;destroy B;", sortDestroys(log.toString()));
    assertNull(CATServerManager.getServer(env, "A"));
  }

  @Test public void lazyAndDeferred() throws Exception
  {
    // With LazyLoading=true only B, which opts out, starts at once; A is inited on its first
    // getServer.
    start("Lazy", "LazyLoading=true\n");
    assertEquals("init B Lazy;", log.toString());
    CATServerManager.getServer(new CATEnvironment("Lazy"), "A");
    assertEquals("init B Lazy;init A Lazy;", log.toString());

    log.setLength(0);
    // ServletInitialization=false puts off even B, whose file sets LazyLoading false, until it is
    // requested.
    start("Deferred", "ServletInitialization=false\n");
    assertEquals("", log.toString());
    CATServerManager.getServer(new CATEnvironment("Deferred"), "B");
    assertEquals("init B Deferred;", log.toString());
  }

  /** The manager keeps its servers in a Hashtable: destroy order is not fixed. */
  static String sortDestroys(String s)
  { return s.replace("destroy B;destroy A;", "destroy A;destroy B;"); }
}
