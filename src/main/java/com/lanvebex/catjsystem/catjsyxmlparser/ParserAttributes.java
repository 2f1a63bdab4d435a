package com.lanvebex.catjsystem.catjsyxmlparser;

import org.xml.sax.helpers.AttributesImpl;

/**
 * The attributes of an element, as XmlParser hands them to its client. An attribute that the
 * parser reports without a local name (no namespace processing) gets its qualified name as one.
 */
public class ParserAttributes extends AttributesImpl
{
  public void addAttribute(String uri, String localName, String qName, String type, String value)
  {
    if (localName == null || localName.length() == 0)
      localName = qName;
    super.addAttribute(uri, localName, qName, type, value);
  }
}
