/*
 * Describes an XML application, made of a named set of root CATXmlElement definitions and an
 * optional any-element fallback. Helper lookups by tag name or by node class go to the matching
 * root element, and otherwise to _any when allowAnyElement was called. getXsd turns the registered
 * roots into a schema, the writeXml and getXml methods serialize node trees through the looked-up
 * helper, and the read methods hand parsing to XmlApplicationParser. The parser receives this
 * object, the search path and the two feature flags set through setFeature. Roots are registered
 * with addRootElement before getXsd or parsing is used.
 */
package com.lanvebex.catjsystem.catjsyxmlapp;

import com.lanvebex.catjsystem.catjsymonitor.CATIMonitor;
import com.lanvebex.catjsystem.catjsymonitor.CATMonitorManager;
import com.lanvebex.catjsystem.catjsyxmlparser.StringPool;
import com.lanvebex.catjsystem.catjsyxmlparser.Util;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class CATXmlApplication implements IXmlHelper
{
  /**
   * This monitor receives the level-1 trace messages emitted by setFeature.
   */
  static CATIMonitor mon = CATMonitorManager.get("XMLApplication");
  private static final String NAMESPACE = "urn:com:lanvebex:xmlapplication";
  String _name;
  Vector _children;
  boolean _bAllowAny;
  protected CATXmlAnyElement _any;
  
  //Features
  public static final String FASTPARSER = "FastParser";
  public static final String VALIDATEXML = "ValidateXml";
  
  /**
   * By default the fast parser is on and validation is off, until setFeature changes them.
   */
  boolean _bFastParser = true;
  boolean _bValidateXml = false;

  /**
   * This holds a list of directories separated by File.pathSeparator, which readXmlFile searches
   * in order.
   */
  String _xmlLocation;

  public CATXmlApplication(String name)
  {
    _name = StringPool.addString(name);
  }
  
  public void addRootElement(CATXmlElement child)
  {
    // Null roots are rejected so that the lookup loops in getHelper can read cur._name and
    // cur._class without checks.
    if(child == null)
      throw new RuntimeException("child cannot be null");
    // The list is created on the first addition, so it stays null until a root exists, and reset
    // and getHelper guard against that.
    if(_children == null)
      _children = new Vector();
    _children.addElement(child);
  }
  public void allowAnyElement()
  {
    _any = new CATXmlAnyElement(CATXmlDefaultNode.class);
    _bAllowAny = true;

  }
  public void allowAnyElement(Class clazz)
  {
    // This check keeps the casts to CATXmlDefaultNode inside CATXmlAnyElement valid for the chosen
    // class.
    if(!CATXmlDefaultNode.class.isAssignableFrom(clazz))
      throw new RuntimeException("class "+clazz+" does not extend CATXmlDefaultNode");
    _any = new CATXmlAnyElement(clazz);
    _bAllowAny = true;

  }
  
  
  //Builds the XML schema of the application
  public String getXsd()
  {
    reset();
    
    StringBuffer output = new StringBuffer(8192);
    String indent = "";
    String root = Util.encodeName(_name);
    output.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    // The schema id, the top element and the namespace all come from the encoded application name
    // and NAMESPACE, and element and attribute forms are qualified.
    output.append(indent).append("<xs:schema id=\"").append(root).append("\" xmlns=\"").append(NAMESPACE).append("\" targetNamespace=\"").append(NAMESPACE).append("\" xmlns:xs=\"").append("http://www.w3.org/2001/XMLSchema").append("\"").append(" attributeFormDefault=\"qualified\" elementFormDefault=\"qualified\">\n");
    indent += '\t';
    output.append(indent).append("<xs:annotation>\n");
    indent += '\t'; 
    output.append(indent).append("<xs:appinfo>\n");
    indent += '\t';
    output.append(indent).append("<genApp>CATXmlApplication</genApp>\n");
    output.append(indent).append("<version>1.0</version>\n");
    // Each substring(1) removes one tab and closes the nesting level opened by a matching += '\t'.
    indent = indent.substring(1);
    output.append(indent).append("</xs:appinfo>\n");
    indent = indent.substring(1);
    output.append(indent).append("</xs:annotation>\n");
    output.append(indent).append("<xs:element name=\"").append(root).append("\">\n");
    indent += '\t';
    output.append(indent).append("<xs:complexType>\n");
    indent += '\t';
    // With maxOccurs 1 and the default minOccurs, a document holds exactly one of the registered
    // roots under the top element.
    output.append(indent).append("<xs:choice maxOccurs=\"1\">\n");
    indent +='\t';
    for(int i = 0 ; i< _children.size();i++)
    {
      CATXmlElement cur = (CATXmlElement)_children.elementAt(i);
      String name = Util.encodeName(cur._name); 
      // Each root is declared with a type of the same name, and that type is defined by the root's
      // own writeXsd call in the loop below.
      output.append(indent).append("<xs:element name=\"").append(name).append("\" type=\"").append(name).append("\"/>\n");
    }
    indent = indent.substring(1);
    output.append(indent).append("</xs:choice>\n");
    indent = indent.substring(1);
    output.append(indent).append("</xs:complexType>\n");
    indent = indent.substring(1);
    output.append(indent).append("</xs:element>\n");
    for(int i = 0 ; i< _children.size();i++)
    {
      CATXmlElement cur = (CATXmlElement)_children.elementAt(i);
      cur.writeXsd(indent,output);
    }
    // These simple types restrict xs:int, xs:decimal and xs:string to the ranges of Java short,
    // byte, long and char.
    output.append(indent).append("<xs:simpleType name=\"JavaShort\">\n");
    indent += '\t'; 
    output.append(indent).append("<xs:restriction base=\"xs:int\">\n");
    indent += '\t';
    output.append(indent).append("<xs:minInclusive value=\"-32768\"/>\n");
    output.append(indent).append("<xs:maxInclusive value=\"32767\"/>\n");
    indent = indent.substring(1);
    output.append(indent).append("</xs:restriction>\n");
    indent = indent.substring(1);
    output.append(indent).append("</xs:simpleType>\n");
    output.append(indent).append("<xs:simpleType name=\"JavaByte\">\n");
    indent += '\t'; 
    output.append(indent).append("<xs:restriction base=\"xs:int\">\n");
    indent += '\t';
    output.append(indent).append("<xs:minInclusive value=\"-128\"/>\n");
    output.append(indent).append("<xs:maxInclusive value=\"127\"/>\n");
    indent = indent.substring(1);
    output.append(indent).append("</xs:restriction>\n");
    indent = indent.substring(1);
    output.append(indent).append("</xs:simpleType>\n");
    output.append(indent).append("<xs:simpleType name=\"JavaLong\">\n");
    indent += '\t'; 
    output.append(indent).append("<xs:restriction base=\"xs:decimal\">\n");
    indent += '\t';
    output.append(indent).append("<xs:minInclusive value=\"-9223372036854775808\"/>\n");
    output.append(indent).append("<xs:maxInclusive value=\"9223372036854775807\"/>\n");
    indent = indent.substring(1);
    output.append(indent).append("</xs:restriction>\n");
    indent = indent.substring(1);
    output.append(indent).append("</xs:simpleType>\n");   
    output.append(indent).append("<xs:simpleType name=\"JavaCharacter\">\n");
    indent += '\t'; 
    output.append(indent).append("<xs:restriction base=\"xs:string\">\n");
    output.append(indent);
    indent += '\t';
    output.append("<xs:length value=\"1\"/>\n");
    indent = indent.substring(1);
    output.append(indent).append("</xs:restriction>\n");
    indent = indent.substring(1);
    output.append(indent).append("</xs:simpleType>\n");        
    indent = indent.substring(1);
    output.append("</xs:schema>\n");
    return output.toString();
  }
  
  public String getXml(ICATXml root,boolean header)
  {
    StringBuffer output = new StringBuffer();
    String indent = "";
    output.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    if(header)
    {
      // The wrapper element is named after the application and points to "<name>.xsd" in
      // NAMESPACE. For example, name "Cfg" gives schemaLocation
      // "urn:com:lanvebex:xmlapplication Cfg.xsd". The root is then indented by one tab.
      output.append("<").append(_name).append(" xmlns=\"").append(NAMESPACE).append("\" xmlns:xsi=\"").append("http://www.w3.org/2001/XMLSchema-instance").append("\" xsi:schemaLocation=\"").append(NAMESPACE).append(' ').append(_name).append(".xsd\">\n");
      indent += '\t';
    }
    // A null root, or a root whose class has no helper, produces only the XML declaration and the
    // optional wrapper.
    if(root != null)
    {
      // The lookup compares the exact runtime class, so a subclass of a registered class is
      // written by _any, or not at all.
      IXmlHelper helper = getHelper(root.getClass());
      if(helper != null)
        helper.writeXml(root,indent,output);
    }
    if(header)
    {
      indent = indent.substring(1);
      output.append("</").append(_name).append(">\n");
    }
    return output.toString();
  }

  /**
   * Unlike getXml, this method writes no XML declaration and no wrapper, only the node tree passed
   * to it.
   */
  public void writeXml(ICATXml anXml, Writer aWriter, String aIndent)
  {
    IXmlHelper lHelper = null;
    if ( anXml != null )
    {
      lHelper = getHelper( anXml.getClass() );
      if ( lHelper != null )
        lHelper.writeXml( anXml, aWriter, aIndent );
    }
  }

  //reset all elements and their attributes
  void reset()
  {
    if(_children == null) return;
    for(int i = 0 ; i< _children.size();i++)
    {
      CATXmlElement cur = (CATXmlElement)_children.elementAt(i);
      cur.reset();
    }
  }
  public void setXmlLocation(String location)
  {
    _xmlLocation = location;
  }
  
 
  
  public void setFeature(String name,boolean bEnabled)
  {
    // A flag is traced and updated only when its value actually changes. An unknown feature name
    // changes nothing and is at most traced.
    if(name.equals(FASTPARSER))
    {
      if(bEnabled != _bFastParser)
      {
        if(mon.isTracing(1)) 
        {
          mon.traceText((bEnabled ? "Activating" : "Deactivating") + " light xml parsing");
        }
        _bFastParser = bEnabled;
      }
    }
    else if(name.equals(VALIDATEXML))
    {
      if(bEnabled != _bValidateXml)
      {
        if(mon.isTracing(1)) 
        {
          mon.traceText((bEnabled ? "Activating" : "Deactivating") + " xml validating");
        }
        _bValidateXml = bEnabled;
      }
    }
    else if(mon.isTracing(1)) 
    {
      mon.traceText("Unknown feature " + name);
    }
  }
  

  public ICATXml readXmlFile(String name)
  {
    try
    {
      if(_xmlLocation == null)
        return null;
      // For example, on a system with ":" as the path separator, a location of "a:b" with the name
      // "x.xml" tries a/x.xml and then b/x.xml. The first file that exists is parsed, and later
      // directories are not checked.
      StringTokenizer parser = new StringTokenizer(_xmlLocation,File.pathSeparator);
      while(parser.hasMoreTokens())
      {
        File xml = new File(parser.nextToken() + File.separator + name);
        if(xml.exists())
        {
          XmlApplicationParser ap = new XmlApplicationParser();
          // An application named "CATXMLNode" has schema processing turned off in the parser
          // before parsing.
          if(_name.equals("CATXMLNode"))
            ap.processSchema(false);
          // The file is read as UTF-8, and try-with-resources closes the reader even if parsing
          // fails.
          try (Reader reader = new FileReader(xml, StandardCharsets.UTF_8))
          {
            return ap.parse(this,reader,_xmlLocation,_bFastParser,_bValidateXml);
          }
        }
      }
    }
    catch(Exception e)
    {
      // A missing location, a file found in no directory, or any parse or I/O error all end with a
      // null return.
      e.printStackTrace();
    }
    return null;

  }

  /**
   * The caller's Reader is not closed here, so the caller keeps ownership of it.
   */
  public ICATXml readXmlStream(Reader aReader)
  {
    try
    {
      XmlApplicationParser ap = new XmlApplicationParser();
      if(_name.equals("CATXMLNode"))
        ap.processSchema(false);
      return ap.parse(this,aReader,_xmlLocation,_bFastParser,_bValidateXml);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return null;

  }


  public IXmlHelper getHelper(String name)
  {
    if(_children != null)
    {
      Enumeration children = _children.elements();
      while(children.hasMoreElements())
      {
        CATXmlElement cur = (CATXmlElement)children.nextElement();
        // The first registered root with an equal name wins, so a later root with the same name is
        // never returned.
        if(cur._name.equals(name))
          return cur;
      }
    }
    if(_bAllowAny)
      return _any;
    return null;
  }

  public IXmlHelper getHelper(Class clazz)
  {
    if(_children != null)
    {
      Enumeration children = _children.elements();
      while(children.hasMoreElements())
      {
        CATXmlElement cur = (CATXmlElement)children.nextElement();
        // Classes are compared by identity, so only a root registered for exactly this class
        // matches.
        if(cur._class == clazz)
          return cur;
      }
    }
    if(_bAllowAny)
      return _any;
    return null;
  }


  /**
   * The application object creates no nodes, stores no values and writes nothing itself. Node work
   * is done by the element helpers that getHelper returns.
   */
  public ICATXml createInstance(ICATXml parent,String tag,int anNb,String[] anNames,String[] anValues)
  {
    return null;
  }
  public void setValue(ICATXml parent,String value)
  {
  }
  public void  writeXml(ICATXml node, String tag, StringBuffer output)
  {
  }
}
