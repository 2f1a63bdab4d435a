/*
 * Parses XML from a file, string, character array or reader with a SAX XMLReader and forwards each
 * content event to a client ISaxParser. The three other static extract overloads each wrap their
 * input in a Reader and call the Reader overload. That overload builds the parser and sets its
 * features. It installs a fresh XmlParser as content and error handler, and also as entity
 * resolver when validating, then parses. Each callback traces through the shared monitor and
 * passes the event on; a client exception becomes a SAXException, which ends the parse. On
 * failure, extract adds the line and column from the stored Locator to the RuntimeException
 * message.
 */
package com.lanvebex.catjsystem.catjsyxmlparser;

import java.io.File;

/**
 * XmlParser to extract content in an xml file.
 *
 * Sample of use:
 *
 * XmlParser.extract(new ISaxParser() {
 *      public void startDocument()  
 *      public void endDocument()  
 *      public void startPrefixMapping(String prefix, String uri)
 *      public void endPrefixMapping(String prefix)
 *      public void startElement(String namespaceURI, String localName, String qName, Attributes attributes)
 *      public void endElement(String namespaceURI, String localName, String qName)
 *      public void characters(char ch[], int start, int length) 
 * }, new FileReader(new File("foo.xml")), false);
 */
public class XmlParser extends org.xml.sax.helpers.DefaultHandler implements org.xml.sax.EntityResolver {

  /**
   * Shared by every instance: content events are traced only at level 14 and entity resolution at
   * level 2.
   */
  private static com.lanvebex.catjsystem.catjsymonitor.CATIMonitor mon = com.lanvebex.catjsystem.catjsymonitor.CATMonitorManager
      .get("XMLParser");
  private static final String DEFAULT_PARSER_NAME = "org.apache.xerces.parsers.SAXParser";

  private static final String NAMESPACES_FEATURE_ID = "http://xml.org/sax/features/namespaces";

  private static final String VALIDATION_FEATURE_ID = "http://xml.org/sax/features/validation";

  private static final String SCHEMA_VALIDATION_FEATURE_ID = "http://apache.org/xml/features/validation/schema";

  private static final String SCHEMA_FULL_CHECKING_FEATURE_ID = 
    "http://apache.org/xml/features/validation/schema-full-checking";

  private static final String EXTERNAL_GENERAL_ENTITIES_FEATURE_ID = 
    "http://xml.org/sax/features/external-general-entities";

  private static final String EXTERNAL_PARAMETER_ENTITIES_FEATURE_ID = 
    "http://xml.org/sax/features/external-parameter-entities";

  /**
   * Set by the parser through setDocumentLocator and read by extract after a failed parse to
   * report the position; it stays null if the parser never supplies one.
   */
  private org.xml.sax.Locator locator;

  private ISaxParser _client;
  /**
   * One object per handler, cleared and refilled on each startElement, so a client holding it sees
   * its contents replaced at the next element.
   */
  private ParserAttributes att;

  /**
   * Private, so only extract creates instances: one per parse, which keeps locator and att from
   * being shared between parses.
   */
  private XmlParser(ISaxParser cp) {
    if (mon.isTracing(14)) {
      mon.traceText("XmlParser constructor");
    }
    _client = cp;
    att = new ParserAttributes();
  }

  public void setDocumentLocator(org.xml.sax.Locator locator) {
    if (mon.isTracing(14)) {
      mon.traceText("XmlParser setDocumentLocator Locator " + locator);
    }
    this.locator = locator;
  }

  public void startDocument() throws org.xml.sax.SAXException {
    if (mon.isTracing(14)) {
      mon.traceText("XmlParser startDocument");
    }
    // Any exception from the client is printed and rethrown as a SAXException carrying only its
    // message, which makes the parser abort and reach the catch in extract.
    try {
      _client.startDocument();
    } catch (Exception xe) {
      xe.printStackTrace();
      throw new org.xml.sax.SAXException(xe.getMessage());
    }
  }

  public void endDocument() throws org.xml.sax.SAXException {
    if (mon.isTracing(14)) {
      mon.traceText("XmlParser endDocument");
    }
    try {
      _client.endDocument();
    } catch (Exception xe) {
      xe.printStackTrace();
      throw new org.xml.sax.SAXException(xe.getMessage());
    }
  }

  public void startPrefixMapping(String prefix, String uri) throws org.xml.sax.SAXException {
    if (mon.isTracing(14)) {
      mon.traceText("XmlParser startPrefixMapping prefix=" + prefix + " uri=" + uri);
    }
    try {
      _client.startPrefixMapping(prefix, uri);
    } catch (Exception xe) {
      xe.printStackTrace();
      throw new org.xml.sax.SAXException(xe.getMessage());
    }
  }

  public void endPrefixMapping(String prefix) throws org.xml.sax.SAXException {
    if (mon.isTracing(14)) {
      mon.traceText("XmlParser endPrefixMapping prefix=" + prefix);
    }
    try {
      _client.endPrefixMapping(prefix);
    } catch (Exception xe) {
      xe.printStackTrace();
      throw new org.xml.sax.SAXException(xe.getMessage());
    }
  }

  /**
   * Copies each attribute's URI, local name, qualified name, type and value into att, so the
   * client receives a ParserAttributes and not the parser's own Attributes object.
   */
  public void startElement(String namespaceURI, String localName, String qName, org.xml.sax.Attributes attributes)
    throws org.xml.sax.SAXException {

    // Reset Attributes
    att.clear();

    // Copy Attributes
    String uri, localname, qname, type, value;
    for (int i = 0; i < attributes.getLength(); i++) {
      uri = attributes.getURI(i);
      localname = attributes.getLocalName(i);
      qname = attributes.getQName(i);
      type = attributes.getType(i);
      value = attributes.getValue(i);
      att.addAttribute(uri, localname, qname, type, value);
    }

    if (mon.isTracing(14)) {
      mon.traceText("XmlParser startElement uri=" + namespaceURI + " localName=" + localName + " qName=" + qName + " "
          + att);
    }
    try {
      _client.startElement(namespaceURI, localName, qName, att);
    } catch (Exception xe) {
      xe.printStackTrace();
      throw new org.xml.sax.SAXException(xe.getMessage());
    }
  }

  public void endElement(String namespaceURI, String localName, String qName) throws org.xml.sax.SAXException {

    if (mon.isTracing(14)) {
      mon.traceText("XmlParser endElement uri=" + namespaceURI + " localName=" + localName + " qName=" + qName);
    }
    try {
      _client.endElement(namespaceURI, localName, qName);
    } catch (Exception xe) {
      xe.printStackTrace();
      throw new org.xml.sax.SAXException(xe.getMessage());
    }
  }

  public void characters(char ch[], int start, int length) throws org.xml.sax.SAXException {

    if (mon.isTracing(14)) {
      // Builds a String from the whole array and keeps only the start to start+length slice; this
      // is done only while level 14 tracing is on.
      mon.traceText("XmlParser characters ch=" + (new String(ch)).substring(start, start + length));
    }
    try {
      _client.characters(ch, start, length);
    } catch (Exception xe) {
      xe.printStackTrace();
      throw new org.xml.sax.SAXException(xe.getMessage());
    }
  }

  /** Warning. */
  public void warning(org.xml.sax.SAXParseException ex) throws org.xml.sax.SAXException {
    // A warning is printed to standard output only, so parsing continues.
    System.out.println("warning ");
    ex.printStackTrace(System.out);
  }

  /** Error. */
  public void error(org.xml.sax.SAXParseException ex) throws org.xml.sax.SAXException {
    System.out.println("error ");
    ex.printStackTrace(System.out);
    throw ex;
  }

  /** Fatal error. */
  public void fatalError(org.xml.sax.SAXParseException ex) throws org.xml.sax.SAXException {
    System.out.println("fatalError ");
    ex.printStackTrace(System.out);
    // Errors and fatal errors stop parsing; a warning above just prints to standard output and
    // lets it go on.
    throw ex;
  }

  /**
   * Looks for the entity in each directory of the client's schema location path, split on
   * File.pathSeparator, under the last path segment of systemId. For example, with systemId
   * "x/y/a.dtd" and location "d1" and "d2" joined by the separator, it tries d1/a.dtd and then
   * d2/a.dtd and stops at the first that exists.
   */
  public org.xml.sax.InputSource resolveEntity(String publicId, String systemId) {

    if (mon.isTracing(2)) {
      mon.traceText("XmlParser resolveEntity publicId=" + publicId + " systemId=" + systemId);
    }

    // Resolve the dtd using the client method getSchemaLocation and by accessing the local file system
    String schemaLocation = _client.getSchemaLocation();

    // No location. The default resolution will occur. Problem if no network in case of absolute name
    if (schemaLocation == null) {
      return null;
    }

    boolean loopExist = false;

    // When systemId has no '/', lastIndexOf gives -1, so the whole systemId is used as the file
    // name.
    String fileName = systemId.substring(systemId.lastIndexOf('/') + 1);

    java.io.File candidate = null;
    java.util.StringTokenizer tokenizer = null;

    tokenizer = new java.util.StringTokenizer(schemaLocation, java.io.File.pathSeparator);

    // Stops at the first existing candidate; if none exists, loopExist stays false and candidate
    // is left at the last path tried.
    while (tokenizer.hasMoreTokens() && !loopExist) {

      candidate = new java.io.File(tokenizer.nextToken() + java.io.File.separator + fileName);
      loopExist = candidate.exists();
    }

    // A schema file selection has been found
    //
    char[] content_char = null;
    if (loopExist == true) {
      int readTot = 0;
      try {
        java.io.InputStream stream = new java.io.FileInputStream(candidate);
        // The array is sized from the byte count reported by available() and filled by a single
        // read using the platform default charset. Only the readTot characters actually decoded
        // are passed on.
        content_char = new char[stream.available()];
        java.io.InputStreamReader reader = new java.io.InputStreamReader(stream);

        readTot = reader.read(content_char);

        reader.close();
      } catch (Exception e) {
        // Any I/O failure yields a null result, so the parser falls back to its default
        // resolution.
        e.printStackTrace();
        content_char = null;
      }

      if (content_char != null) {
        org.xml.sax.InputSource istr = new org.xml.sax.InputSource(new java.io.CharArrayReader(content_char, 0,
            readTot));
        // Keeps the declared identifiers on the source instead of the local file path.
        istr.setPublicId(publicId);
        istr.setSystemId(systemId);
        return (istr);
      } else {
        return (null);
      }

    }
    // The schema file selection could not be found
    else {
      return (null);
    }
  }

  /**
   * Reads the file with the platform default charset and closes the reader in finally, whether or
   * not parsing succeeds.
   */
  public static void extract(ISaxParser client, File file, boolean validating) throws Exception {

    java.io.Reader reader = new java.io.InputStreamReader(new java.io.FileInputStream(file));
    try {
      extract(client, reader, validating);
    } finally {
      reader.close();
    }
  }

  public static void extract(ISaxParser client, String xmlString, boolean validating) throws Exception {

    java.io.Reader reader = new java.io.StringReader(xmlString);
    extract(client, reader, validating);
    reader.close();
  }

  /**
   * Only the first size characters of the array are parsed.
   */
  public static void extract(ISaxParser client, char[] xmlArrayOfChar, int size, boolean validating) throws Exception {

    java.io.Reader reader = new java.io.CharArrayReader(xmlArrayOfChar, 0, size);
    extract(client, reader, validating);
    reader.close();
  }

  public static void extract(ISaxParser client, java.io.Reader reader, boolean validating) throws Exception {
    // create parser
    org.xml.sax.XMLReader parser = null;
    try {
      // The parser is created by class name; if creation fails, the cause is replaced by a
      // RuntimeException naming the class.
      parser = org.xml.sax.helpers.XMLReaderFactory.createXMLReader(DEFAULT_PARSER_NAME);
    } catch (Exception e) {
      throw new RuntimeException("error: Unable to instantiate parser (" + DEFAULT_PARSER_NAME + ")");
    }

    // External entities are never expanded
    parser.setFeature(EXTERNAL_GENERAL_ENTITIES_FEATURE_ID, false);
    parser.setFeature(EXTERNAL_PARAMETER_ENTITIES_FEATURE_ID, false);

    // Set features according to the client

    try {
      // Namespace features
      parser.setFeature(NAMESPACES_FEATURE_ID, client.isNamespaceAware());
      // Validation turns on DTD validation, schema validation and full schema checking together. A
      // failure to set any of these features, or the namespace one, is only printed, and parsing
      // goes on with the features already set.
      if (validating) {
        parser.setFeature(VALIDATION_FEATURE_ID, true);
        parser.setFeature(SCHEMA_VALIDATION_FEATURE_ID, true);
        parser.setFeature(SCHEMA_FULL_CHECKING_FEATURE_ID, true);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }

    // set handlers
    XmlParser handler = new XmlParser(client);
    parser.setContentHandler(handler);
    parser.setErrorHandler(handler);
    // Without validation no resolver is installed, so the parser resolves entities by its default
    // means.
    if (validating) {
      parser.setEntityResolver(handler);
    }

    // parse file
    try {
      // The reader is not closed here; the overloads that create one close it.
      parser.parse(new org.xml.sax.InputSource(reader));
    } catch (Exception e) {
      e.printStackTrace();
      String message = "error: Parse error occurred - ";
      if (handler.locator != null) {
        int line = handler.locator.getLineNumber();
        int column = handler.locator.getColumnNumber();
        message += (" line " + line + " column " + column + " : ");
      }
      message += e.getMessage();
      throw new RuntimeException(message);
    }
  }
}
