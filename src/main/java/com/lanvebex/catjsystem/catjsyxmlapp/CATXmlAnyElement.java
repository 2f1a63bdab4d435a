/*
 * Acts as the fallback helper for elements that the application does not declare. createInstance
 * builds nodes of a configured CATXmlDefaultNode subclass by reflection on its single-argument
 * ICATXml constructor, then sets the tag and attributes. setValue stores text through setContent.
 * Both writeXml variants serialize a node and recurse over its children, encoding names, attribute
 * values and text through Util. Both getHelper overloads return this same object, so nested
 * unknown elements are also created and written by it.
 */
package com.lanvebex.catjsystem.catjsyxmlapp;

import com.lanvebex.catjsystem.catjsyxmlparser.Util;

import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.Enumeration;

public class CATXmlAnyElement implements IXmlHelper
{
  /**
   * nodeClass is expected to extend CATXmlDefaultNode. CATXmlApplication.allowAnyElement(Class)
   * checks this before calling here, and the casts in the methods below depend on it.
   */
  protected CATXmlAnyElement(Class nodeClass)
  {
    _defaultNodeClass = nodeClass;
    try
    {
      // Looks up the public constructor that takes a single ICATXml parent. If the lookup fails,
      // _constructor stays null and createInstance returns null.
      _constructor = nodeClass.getConstructor(new Class[]{ICATXml.class});
    }
    catch(Exception e)
    {
      // The failure is only printed and the object is still built, so any later problem shows up
      // as null results from createInstance.
      e.printStackTrace();
    }
  }
  
  public ICATXml createInstance(ICATXml parent,String tag,int anNb,String[] anNames,String[] anValues)
  {
    try
    {
      // If the constructor lookup failed, _constructor is null and the resulting exception is
      // caught below, so null is returned. Any exception thrown by the node's own constructor also
      // leads to null.
      CATXmlDefaultNode newNode = (CATXmlDefaultNode)_constructor.newInstance(new Object[]{parent});
      // The tag and attributes are set after construction because the reflected constructor
      // receives only the parent.
      newNode.setTag(tag);
      newNode.setAttributeValues(anNb,anNames,anValues);
      return newNode;
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return null;
    }
  }

  public IXmlHelper getHelper(String tag)
  {
    return this;
  }
  
  public IXmlHelper getHelper(Class nodeClass)
  {
    return this;
  }
  
  public void setValue(ICATXml parent,String value)
  {
    ((CATXmlDefaultNode)parent).setContent(value);
  }
  
  public void  writeXml(ICATXml node, String indent, StringBuffer output)
  {
    try
    {
      CATXmlDefaultNode childNode = (CATXmlDefaultNode)node;
      Enumeration children = childNode.getChildren();
      boolean hasChildren = children.hasMoreElements();
      String Tag = Util.encodeName(childNode.getTag());
      output.append(indent).append('<').append(Tag);
      Enumeration attributes = childNode.getAttributeNames();
      while(attributes.hasMoreElements())
      {
        String cur = (String)attributes.nextElement();
        String value = childNode.getAttributeValue(cur);
        if(value != null)
        {
          output.append(' ');
          output.append(Util.encodeName(cur));
          output.append('=');
          output.append(Util.encodeAttributeValue(value));
        }
      }
      String content = childNode.getContent();
      // Text is written only for a node without children. A node that has both children and
      // content is written with its children, and its content is dropped. For example, tag "a"
      // with content "x" and no children gives "<a>x</a>" followed by a newline.
      if(!hasChildren && (content != null))//content
      {
        output.append('>');
        output.append(Util.encodeValue(content));
        output.append('<');
        output.append('/').append(Tag).append('>').append('\n');
      }
      else // children or empty content
      {
        // A node with no children and null content is written as a self-closing tag, for example
        // "<a/>".
        if(hasChildren)
        {
          output.append('>').append('\n');
          while(children.hasMoreElements())
          {
            CATXmlDefaultNode xmlChild = (CATXmlDefaultNode)children.nextElement();
            // Each level of nesting adds one tab to the indent, so children of a root written with
            // "" start with "\t".
            writeXml(xmlChild,indent+'\t',output);
          }
          output.append(indent).append('<').append('/').append(Tag).append('>').append('\n');
        }
        else // empty
          output.append('/').append('>').append('\n');
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public void writeXml(ICATXml node, Writer output, String indent)
  {
    // A null indent selects compact output with no indentation or newlines. Because null is also
    // passed down to the children, the whole subtree is written on one line.
    boolean bIndent = indent != null;
    try
    {
      CATXmlDefaultNode childNode = (CATXmlDefaultNode)node;
      Enumeration children = childNode.getChildren();
      boolean hasChildren = children.hasMoreElements();
      String Tag = Util.encodeName(childNode.getTag());
      if(bIndent)
        output.write(indent);
      output.write('<');
      output.write(Tag);
      Enumeration attributes = childNode.getAttributeNames();
      while(attributes.hasMoreElements())
      {
        String cur = (String)attributes.nextElement();
        String value = childNode.getAttributeValue(cur);
        if(value != null)
        {
          output.write(' ');
          output.write(Util.encodeName(cur));
          output.write('=');
          // No quotes are written around the value here, so any quoting comes from
          // Util.encodeAttributeValue.
          output.write(Util.encodeAttributeValue(value));
        }
      }
      String content = childNode.getContent();
      if(!hasChildren && (content != null))//content
      {
        output.write('>');
        output.write(Util.encodeValue(content));
        output.write('<');
        output.write('/');
        output.write(Tag);
        output.write('>');
        if(bIndent)
          output.write('\n');
      }
      else // children or empty content
      {
        if(hasChildren)
        {
          output.write('>');
          if(bIndent)
            output.write('\n');
          while(children.hasMoreElements())
          {
            CATXmlDefaultNode xmlChild = (CATXmlDefaultNode)children.nextElement();
            writeXml(xmlChild,output,bIndent ? indent+'\t' : null);
          }
          if(bIndent)
            output.write(indent);
          output.write('<');
          output.write('/');
          output.write(Tag);
          output.write('>');
          if(bIndent)
            output.write('\n');
        }
        else
        {
          // empty
          output.write('/');
          output.write('>');
          if(bIndent)
            output.write('\n');
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  private Class _defaultNodeClass;
  private Constructor _constructor;
}
