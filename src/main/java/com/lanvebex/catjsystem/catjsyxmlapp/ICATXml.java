package com.lanvebex.catjsystem.catjsyxmlapp;

/**
 * A node of an XML application's tree.
 */
public interface ICATXml
{
  public void addChild(ICATXml child);
}
