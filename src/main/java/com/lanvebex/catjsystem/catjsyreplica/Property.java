/*
 * A name and a text value attached to a classdef or an attribute definition. marshall writes it as
 * a Property element, which ReplicaParser reads back into a new Property. readObject and
 * writeObject stream the name and then the value, so the two must keep the same order.
 */
package com.lanvebex.catjsystem.catjsyreplica;

import com.lanvebex.catjsystem.binarystream.ObjectInputStream;
import com.lanvebex.catjsystem.binarystream.ObjectOutputStream;
import com.lanvebex.catjsystem.binarystream.Streamable;
import com.lanvebex.catjsystem.catjsyxmlparser.Util;

import java.io.IOException;
import java.io.Writer;

/**
 * A named value attached to a classdef or an attribute definition.
 */
public class Property implements Streamable {

  public Property(String aName, String aValue) {
    _name = aName;
    _value = aValue;
  }

  protected Property() {
  }

  public String getPropertyName() {
    return _name;
  }

  public String getValue() {
    return _value;
  }

  /**
   * Writes the property as a Property element, for an xs:appinfo.
   */
  protected void marshall(Writer aWriter) throws IOException {
    aWriter.write("<Property name=");
    aWriter.write(Util.encodeAttributeValue(_name));
    aWriter.write(" value=");
    aWriter.write(Util.encodeAttributeValue(_value));
    aWriter.write("/>");
  }

  /**
   * Two properties are equal when both their names and their values match as text; a null argument
   * is never equal.
   */
  public boolean isEqual(Property aProperty) {
    return aProperty != null && _name.equals(aProperty._name) && _value.equals(aProperty._value);
  }

  public void readObject(ObjectInputStream aStream) throws IOException {
    _name = (String)aStream.readObject();
    _value = (String)aStream.readObject();
  }

  public void writeObject(ObjectOutputStream aStream) throws IOException {
    aStream.writeObject(_name);
    aStream.writeObject(_value);
  }

  public String toString() {
    return _name + "=" + _value;
  }

  private String _name;
  private String _value;
}
