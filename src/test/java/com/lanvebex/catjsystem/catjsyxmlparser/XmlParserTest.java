package com.lanvebex.catjsystem.catjsyxmlparser;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Feeds a namespaced document to XmlParser.extract with a client that logs each callback, then
 * checks the order of the callbacks and that a parse error reports its position.
 */
public class XmlParserTest
{
  /** Records the callbacks it receives. */
  static class Recorder implements ISaxParser
  {
    StringBuffer log = new StringBuffer();
    public void startDocument() { log.append("[doc "); }
    public void endDocument() { log.append("doc]"); }
    public void startPrefixMapping(String prefix, String uri) { log.append("ns " + prefix + "=" + uri + " "); }
    public void endPrefixMapping(String prefix) { log.append("/ns " + prefix + " "); }
    public void startElement(String uri, String localName, String qName, ParserAttributes atts)
    {
      log.append("<" + uri + "|" + localName + "|" + qName);
      for (int i = 0; i < atts.getLength(); i++)
        log.append(" " + atts.getLocalName(i) + "=" + atts.getValue(i));
      log.append("> ");
    }
    public void endElement(String uri, String localName, String qName) { log.append("</" + localName + "> "); }
    public void characters(char[] ch, int start, int length) { log.append("'" + new String(ch, start, length) + "' "); }
    public String getSchemaLocation() { return null; }
    /**
     * Being namespace aware, the client gets resolved URIs and local names: p:e arrives as uri
     * urn:p and local name e, and its attribute p:b as b.
     */
    public boolean isNamespaceAware() { return true; }
  }

  @Test
  public void extractFeedsTheClient() throws Exception
  {
    Recorder client = new Recorder();
    XmlParser.extract(client, "<r xmlns:p=\"urn:p\" a=\"1\"><p:e p:b=\"2\">t</p:e></r>", false);
    // The prefix mapping opens before the root element and closes after it ends; the root has no
    // namespace, so its URI is empty.
    assertEquals("[doc ns p=urn:p <|r|r a=1> <urn:p|e|p:e b=2> 't' </e> </r> /ns p doc]", client.log.toString());

    try
    {
      XmlParser.extract(new Recorder(), "<r>\n<e></r>", false);
      fail();
    }
    catch (RuntimeException e)
    {
      // The unclosed e on the second line makes the parse fail with a RuntimeException whose
      // message gives the line and column.
      assertTrue(e.getMessage(), e.getMessage().contains(" line 2 column "));
    }
  }
}
