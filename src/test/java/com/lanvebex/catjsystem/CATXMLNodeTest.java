/*
 * Checks building XML nodes from a file or a reader. It covers tag and attribute tests, attribute
 * names in document order, UTF-8 and entity decoding, child count and content. It also checks that
 * malformed XML or a missing file gives null.
 */
package com.lanvebex.catjsystem;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Enumeration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CATXMLNodeTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void createNodeReadsFilesAndStreams() throws Exception
  {
    File file = tmp.newFile("S.XMLServer");
    Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<Server Name=\"S1\" Class=\"a.B\" Note=\"\u00e9t\u00e9\">\n  <Param Key=\"k\">one &amp; two</Param>\n  <Param/>\n</Server>\n").getBytes("UTF-8"));
    CATXMLNode server = CATXMLNode.createNode(file);
    assertTrue(server.tagIs("Server"));
    Enumeration names = server.getAttributeNames();
    assertEquals("Name", names.nextElement());
    assertEquals("Class", names.nextElement());
    assertEquals("\u00e9t\u00e9", server.getAttr("Note", null));
    assertTrue(server.attrIs("Class", "a.B"));
    // attrIs with null matches an absent attribute.
    assertTrue(server.attrIs("Missing", null));
    assertEquals("-", server.getAttr("Missing", "-"));
    // Both Param elements count, the empty <Param/> as well.
    assertEquals(2, server.countChildren());
    CATXMLNode param = server.getFirstChild();
    assertTrue(param.tagIs("Param") && param.attrIs("Key", "k"));
    assertEquals("one & two", param.getContent());
    assertNull(param.getFirstChild());

    // From this reader, with a CATXMLNode root element, createNode returns the last child, B, as
    // the assertions show.
    CATXMLNode b = CATXMLNode.createNode(new StringReader("<CATXMLNode><A/><B y=\"2\">t</B></CATXMLNode>"));
    assertTrue(b.tagIs("B") && b.attrIs("y", "2"));
    assertEquals("t", b.getContent());

    // Mismatched tags give null, not an exception.
    assertNull(CATXMLNode.createNode(new StringReader("<A><B></A>")));
    assertNull(CATXMLNode.createNode(new File(tmp.getRoot(), "missing.xml")));
  }
}
