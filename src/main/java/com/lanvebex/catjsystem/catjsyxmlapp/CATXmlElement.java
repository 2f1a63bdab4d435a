package com.lanvebex.catjsystem.catjsyxmlapp;

import com.lanvebex.catjsystem.catjsyxmlparser.StringPool;
import com.lanvebex.catjsystem.catjsyxmlparser.Util;

/**
 * A declared root element of an XML application: its tag and the node class (a CATXmlDefaultNode)
 * built for it and for the elements it holds.
 */
public class CATXmlElement extends CATXmlAnyElement
{
  String _name;
  Class _class;

  public CATXmlElement(String name, Class nodeClass)
  {
    super(nodeClass);
    _name = StringPool.addString(name);
    _class = nodeClass;
  }

  /**
   * Appends the type of the element: any attributes, text and child elements.
   */
  void writeXsd(String indent, StringBuffer output)
  {
    output.append(indent).append("<xs:complexType name=\"").append(Util.encodeName(_name)).append("\" mixed=\"true\">\n");
    output.append(indent).append("\t<xs:sequence>\n");
    output.append(indent).append("\t\t<xs:any minOccurs=\"0\" maxOccurs=\"unbounded\" processContents=\"skip\"/>\n");
    output.append(indent).append("\t</xs:sequence>\n");
    output.append(indent).append("\t<xs:anyAttribute processContents=\"skip\"/>\n");
    output.append(indent).append("</xs:complexType>\n");
  }

  /** Nothing is kept from one schema to the next. */
  void reset()
  {
  }
}
