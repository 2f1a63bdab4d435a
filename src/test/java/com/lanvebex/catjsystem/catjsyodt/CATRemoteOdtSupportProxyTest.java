/*
 * Runs CATRemoteOdtSupportProxy in a separate JVM whose ODT input and output folders are one
 * temporary folder, reads the port it announces, and opens one socket per request. A request is a
 * command line, a path line and then a body, ended by shutting down output. The reply is a status
 * line, followed by the file bytes after OK for reads. The tests cover a byte-exact round trip, a
 * missing file, paths outside the ODT folder, a relative path, and PRINT echoing to the child's
 * output.
 */
package com.lanvebex.catjsystem.catjsyodt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Starts the proxy through its main in a child JVM and talks to it on the port it printed. */
public class CATRemoteOdtSupportProxyTest
{
  @ClassRule public static TemporaryFolder odt = new TemporaryFolder();
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  static Process proxy;
  static BufferedReader out;
  static int port;

  @BeforeClass public static void start() throws Exception
  {
    // The child runs the same java binary as the test and loads its classes from target/classes,
    // so the main code must already be compiled there. Standard error is merged so the port line
    // and PRINT text both arrive on out.
    proxy = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", "target/classes",
                               "-DADL_ODT_IN=" + odt.getRoot(), "-DADL_ODT_OUT=" + odt.getRoot(),
                               CATRemoteOdtSupportProxy.class.getName()).redirectErrorStream(true).start();
    out = new BufferedReader(new InputStreamReader(proxy.getInputStream()));
    // Lines are read until one starts with ProxyPort=, and the digits after that 10-character
    // prefix become the port. If the process ends first, port stays 0.
    for (String line; port == 0 && (line = out.readLine()) != null; )
      if (line.startsWith("ProxyPort=")) port = Integer.parseInt(line.substring(10));
  }

  @AfterClass public static void stop()
  { proxy.destroy(); }

  static byte[] request(String head, byte[] body) throws Exception
  {
    try (Socket s = new Socket("localhost", port)) {
      s.getOutputStream().write(head.getBytes());
      s.getOutputStream().write(body);
      // Half-closing the output marks the end of the body, and the answer is read until the proxy
      // closes the socket.
      s.shutdownOutput();
      return s.getInputStream().readAllBytes();
    }
  }

  @Test public void writeThenReadRoundTripsTheBytes() throws Exception
  {
    String path = new File(odt.getRoot(), "sub/f.bin").getPath();
    // The bytes include 0, 255 and a newline, to show the body is copied as raw bytes rather than
    // as text lines.
    byte[] data = {0, 1, 2, (byte) 255, '\n', 'x'};
    assertEquals("OK\n", new String(request("WRITEFILE\n" + path + "\n", data)));
    assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));
    byte[] back = request("READFILE\n" + path + "\n", new byte[0]);
    assertEquals("OK\n", new String(back, 0, 3));
    assertArrayEquals(data, java.util.Arrays.copyOfRange(back, 3, back.length));
  }

  @Test public void readOfMissingFileAnswersNotFound() throws Exception
  {
    assertEquals("NOTFOUND\n", new String(request("READFILE\n" + odt.getRoot() + "/none\n", new byte[0])));
  }

  @Test public void filesAreKeptInsideTheOdtFolders() throws Exception
  {
    File other = tmp.newFile("other.txt");
    Files.write(other.toPath(), "other".getBytes());
    // An existing file outside the ODT folder reads as NOTFOUND, and a write there answers ERROR
    // and creates nothing.
    assertEquals("NOTFOUND\n", new String(request("READFILE\n" + other + "\n", new byte[0])));
    assertEquals("ERROR\n", new String(request("WRITEFILE\n" + tmp.getRoot() + "/new.txt\n", "x".getBytes())));
    assertFalse(new File(tmp.getRoot(), "new.txt").exists());
    // A relative path is resolved under the ODT folder, as the read of the same file by its
    // absolute path shows.
    assertEquals("OK\n", new String(request("WRITEFILE\nrel/g.txt\n", "g".getBytes())));
    assertEquals("OK\ng", new String(request("READFILE\n" + odt.getRoot() + "/rel/g.txt\n", new byte[0])));
  }

  @Test public void printReachesStandardOutput() throws Exception
  {
    request("PRINT:0\n", "a traced line".getBytes());
    String line;
    // Earlier child output is skipped until the printed body appears. A null line means the
    // process ended without printing it.
    while ((line = out.readLine()) != null && !line.equals("a traced line")) { }
    assertEquals("a traced line", line);
  }
}
