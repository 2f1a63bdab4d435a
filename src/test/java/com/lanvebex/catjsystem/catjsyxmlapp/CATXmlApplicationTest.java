/*
 * Reads a tree with CATXmlApplication and writes it back in several forms: with the XML
 * declaration, inside a schema header, indented, on one line, and from a file found along a
 * location list. Other tests check that a node of an undeclared element writes nothing and that
 * the XSD describes the declared root.
 */
package com.lanvebex.catjsystem.catjsyxmlapp;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CATXmlApplicationTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The attribute value holds escaped "<" and quotes, which must come back in the same escaped
   * form; tabs mark each nesting level.
   */
  static final String TREE = "<Cfg a=\"1\" b=\"x &lt; &quot;y&quot;\">\n\t<Item>one</Item>\n\t<Item k=\"2\">\n\t\t<Sub/>\n\t</Item>\n</Cfg>\n";

  @Test
  public void readsAndWritesBackTheSameTree() throws Exception
  {
    CATXmlApplication app = new CATXmlApplication("App");
    app.allowAnyElement();
    ICATXml root = app.readXmlStream(new StringReader(TREE));
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + TREE, app.getXml(root, false));
    String withHeader = app.getXml(root, true);
    // The header wraps the tree in an element named after the application, whose schema location
    // names App.xsd; reading that text back gives the same tree.
    assertTrue(withHeader, withHeader.contains(" xsi:schemaLocation=\"urn:com:lanvebex:xmlapplication App.xsd\">\n\t<Cfg a=\"1\""));
    assertEquals(app.getXml(root, false), app.getXml(app.readXmlStream(new StringReader(withHeader)), false));

    StringWriter indented = new StringWriter();
    app.writeXml(root, indented, "");
    assertEquals(TREE, indented.toString());
    StringWriter oneLine = new StringWriter();
    app.writeXml(root, oneLine, null);
    // A null indent puts everything on one line, so the expected text is TREE with each newline
    // and its following tabs removed.
    assertEquals(TREE.replaceAll("\n\t*", ""), oneLine.toString());

    File second = tmp.newFolder("second");
    Files.write(new File(second, "cfg.xml").toPath(), TREE.getBytes());
    // The location is a list joined by the platform path separator; the first folder is empty, so
    // cfg.xml is found in the second.
    app.setXmlLocation(tmp.newFolder("first") + File.pathSeparator + second);
    assertEquals(TREE, app.getXml(app.readXmlFile("cfg.xml"), false).substring(39));
    // A file missing from every folder gives null rather than an exception.
    assertNull(app.readXmlFile("none.xml"));
  }

  @Test
  public void writesNothingForANodeOfAnUndeclaredClass()
  {
    CATXmlApplication app = new CATXmlApplication("App");
    app.addRootElement(new CATXmlElement("Cfg", CATXmlDefaultNode.class));
    StringWriter out = new StringWriter();
    // The node's name Other matches no declared root, so nothing is written.
    app.writeXml(new com.lanvebex.catjsystem.CATXMLNode("Other"), out, "");
    assertEquals("", out.toString());
  }

  @Test
  public void xsdDescribesTheDeclaredRoots()
  {
    CATXmlApplication app = new CATXmlApplication("App");
    app.addRootElement(new CATXmlElement("Cfg", CATXmlDefaultNode.class));
    String xsd = app.getXsd();
    assertTrue(xsd, xsd.contains("<xs:element name=\"App\">\n\t\t<xs:complexType>\n\t\t\t<xs:choice maxOccurs=\"1\">\n"
                                 + "\t\t\t\t<xs:element name=\"Cfg\" type=\"Cfg\"/>\n"));
    assertTrue(xsd, xsd.contains("\t<xs:complexType name=\"Cfg\" mixed=\"true\">\n"));
    assertTrue(xsd, xsd.endsWith("</xs:simpleType>\n</xs:schema>\n"));
  }
}
