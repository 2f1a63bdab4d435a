package com.lanvebex.catjsystem.catjsyxmlparser;

/**
 * A client of XmlParser: it receives the SAX callbacks of the document.
 */
public interface ISaxParser
{
  public void startDocument() throws ParserException;
  public void endDocument() throws ParserException;
  public void startPrefixMapping(String prefix, String uri) throws ParserException;
  public void endPrefixMapping(String prefix) throws ParserException;
  public void startElement(String namespaceURI, String localName, String qName, ParserAttributes attributes) throws ParserException;
  public void endElement(String namespaceURI, String localName, String qName) throws ParserException;
  public void characters(char ch[], int start, int length) throws ParserException;

  /** @return the directories (path-separator list) where a validating parse looks for schemas, or null. */
  public String getSchemaLocation();
  public boolean isNamespaceAware();
}
