package com.lanvebex.catjsystem.catjsyxmlparser;

import java.io.Reader;

/**
 * Hands a document to XmlParser (not validating). For a client that is not namespace-aware the
 * parser reports no local names: the element's qualified name is passed as its local name then.
 */
public class XmlFastParser implements ISaxParser
{
  private ISaxParser _client;

  private XmlFastParser(ISaxParser client)
  {
    _client = client;
  }

  public static void extract(ISaxParser client, Reader reader) throws Exception
  {
    XmlParser.extract(client.isNamespaceAware() ? client : new XmlFastParser(client), reader, false);
  }

  public void startElement(String namespaceURI, String localName, String qName, ParserAttributes attributes) throws ParserException
  {
    _client.startElement(namespaceURI, qName, qName, attributes);
  }

  public void endElement(String namespaceURI, String localName, String qName) throws ParserException
  {
    _client.endElement(namespaceURI, qName, qName);
  }

  public void startDocument() throws ParserException
  {
    _client.startDocument();
  }

  public void endDocument() throws ParserException
  {
    _client.endDocument();
  }

  public void startPrefixMapping(String prefix, String uri) throws ParserException
  {
    _client.startPrefixMapping(prefix, uri);
  }

  public void endPrefixMapping(String prefix) throws ParserException
  {
    _client.endPrefixMapping(prefix);
  }

  public void characters(char ch[], int start, int length) throws ParserException
  {
    _client.characters(ch, start, length);
  }

  public String getSchemaLocation()
  {
    return _client.getSchemaLocation();
  }

  public boolean isNamespaceAware()
  {
    return false;
  }
}
