package com.lanvebex.catjsystem.catjsyxmlapp;

import java.io.Writer;

/**
 * Builds and writes the nodes of one kind of element, and names the helpers of its children.
 */
public interface IXmlHelper
{
  public ICATXml createInstance(ICATXml parent, String tag, int anNb, String[] anNames, String[] anValues);
  public IXmlHelper getHelper(String tag);
  public void setValue(ICATXml parent, String value);
  public void writeXml(ICATXml node, String indent, StringBuffer output);
  public void writeXml(ICATXml node, Writer output, String indent);
}
