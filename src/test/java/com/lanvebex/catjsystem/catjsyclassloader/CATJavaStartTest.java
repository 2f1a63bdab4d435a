/*
 * Compiles two small main classes, packs them into separate jars of one folder and launches
 * CATJavaStart in a child JVM whose class path holds that folder rather than the jars. Any class
 * that runs must therefore be found by CATJavaStart itself. The output shows which jar was loaded,
 * whether main got the passed arguments, and whether the CAA loader policy blocks a jar that the
 * blind scan would find.
 */
package com.lanvebex.catjsystem.catjsyclassloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs CATJavaStart in a child JVM on classes packed into jars of a folder on the class path. */
public class CATJavaStartTest
{
  /**
   * Both tests share this folder; packJars builds the jars once, and each child JVM reuses them.
   */
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
  static File jars;

  @BeforeClass public static void packJars() throws Exception
  {
    File src = tmp.newFolder("src"), cls = tmp.newFolder("cls");
    jars = tmp.newFolder("jars");
    File hello = write(src, "Hello.java", "package com.lanvebex.fw.mod; public class Hello { public static void main(String[] a) throws Exception {"
      + " System.out.println(\"Hello \" + String.join(\",\", a));"
      + " System.out.println(new String(Hello.class.getResourceAsStream(\"/data/msg.txt\").readAllBytes())); } }");
    File odd = write(src, "Odd.java", "package org.other; public class Odd { public static void main(String[] a) { System.out.println(\"Odd ran\"); } }");
    // The compiler returns 0 on success; the classes go to cls, from which jar() copies them.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", cls.getPath(), hello.getPath(), odd.getPath()));
    jar(new File(jars, "mod.jar"), cls, "com/lanvebex/fw/mod/Hello.class", "data/msg.txt", "from the jar".getBytes());
    jar(new File(jars, "stuff.jar"), cls, "org/other/Odd.class", null, null);
  }

  static File write(File dir, String name, String text) throws Exception
  {
    File f = new File(dir, name);
    Files.writeString(f.toPath(), text);
    return f;
  }

  static void jar(File jar, File cls, String classEntry, String resource, byte[] data) throws Exception
  {
    // The class entry comes first, then the optional resource; with a null resource the jar holds
    // only the class.
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
      out.putNextEntry(new JarEntry(classEntry));
      out.write(Files.readAllBytes(new File(cls, classEntry).toPath()));
      if (resource != null) {
        out.putNextEntry(new JarEntry(resource));
        out.write(data);
      }
    }
  }

  static String start(String mainClass, String... props) throws Exception
  {
    java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of(
      new File(System.getProperty("java.home"), "bin/java").getPath(),
      "-cp", "target/classes" + File.pathSeparator + jars.getPath(), "-DMainClass=" + mainClass));
    cmd.addAll(java.util.List.of(props));
    cmd.addAll(java.util.List.of(CATJavaStart.class.getName(), "a", "b"));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // Reads all output before waiting, so a child that fills the pipe can't stall.
    String out = new String(p.getInputStream().readAllBytes());
    p.waitFor();
    return out;
  }

  @Test public void runsMainFromDerivedJarAndReadsItsResource() throws Exception
  {
    String out = start("com.lanvebex.fw.mod.Hello");
    assertTrue(out, out.contains("Load " + new File(jars, "mod.jar").getPath()));
    // Shows that both arguments reached main and that the resource was loaded from the jar that
    // holds Hello.
    assertTrue(out, out.contains("Hello a,b\nfrom the jar"));
  }

  @Test public void blindScanFindsOddJarUnlessPolicyIsCAA() throws Exception
  {
    String out = start("org.other.Odd");
    assertTrue(out, out.contains("found in jar [stuff.jar]") && out.contains("Odd ran"));
    out = start("org.other.Odd", "-DLoaderPolicy=CAA");
    assertTrue(out, out.contains("class [org.other.Odd] not found") && !out.contains("Odd ran"));
  }
}
