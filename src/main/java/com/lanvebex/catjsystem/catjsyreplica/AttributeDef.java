package com.lanvebex.catjsystem.catjsyreplica;

import com.lanvebex.catjsystem.binarystream.ObjectInputStream;
import com.lanvebex.catjsystem.binarystream.ObjectOutputStream;

import java.io.IOException;
import java.io.Writer;

/**
 * The definition of an attribute of a classdef: a value of an AttributeType with an optional length
 * limit, or a relationship to instances, held by composition (owned copies) or by reference.
 */
public class AttributeDef extends Element {

  /**
   * Defines a value attribute.
   * @param aLength the longest text a value may have, or -1 for no limit.
   */
  public AttributeDef(String aName, AttributeType aType, boolean aMultiValuated, int aLength) {
    this(aType, aMultiValuated, aLength, false);
    setName(aName);
  }

  /**
   * Defines a relationship attribute.
   * @param aCompositionMode the related instances are owned (and cloned when set), else only referred to.
   */
  public AttributeDef(String aName, boolean aMultiValuated, boolean aCompositionMode) {
    this(AttributeType.Relationship, aMultiValuated, -1, aCompositionMode);
    setName(aName);
  }

  AttributeDef(AttributeType aType, boolean aMultiValuated, int aLength, boolean aCompositionMode) {
    _type = aType;
    _multiValuated = aMultiValuated;
    _length = aLength;
    _compositionMode = aCompositionMode;
  }

  protected AttributeDef() {
  }

  public AttributeType getAttributeType() {
    return _type;
  }

  public boolean isMultiValuated() {
    return _multiValuated;
  }

  /**
   * Retrieves the length limit, -1 when there is none.
   */
  public int getLength() {
    return _length;
  }

  public boolean isCompositionMode() {
    return _compositionMode;
  }

  /**
   * Writes the xs:element declaring the attribute inside its classdef's complex type. A composition
   * holds any instance elements; a length limit becomes an xs:maxLength restriction.
   */
  protected void marshall(Writer aWriter) throws IOException {
    aWriter.write("<xs:element name=\"");
    aWriter.write(getXmlEncodedName());
    aWriter.write(_multiValuated ? "\" minOccurs=\"0\" maxOccurs=\"unbounded\"" : "\" minOccurs=\"0\"");
    aWriter.write(" nillable=\"true\"");
    if (!_compositionMode && _length == -1) {
      aWriter.write(" type=\"" + _type.getXmlType() + "\">");
      super.marshall(aWriter);
    }
    else if (_compositionMode) {
      aWriter.write(">");
      super.marshall(aWriter);
      aWriter.write("<xs:complexType><xs:sequence><xs:any processContents=\"lax\" maxOccurs=\"unbounded\"/></xs:sequence></xs:complexType>");
    }
    else {
      aWriter.write(">");
      super.marshall(aWriter);
      aWriter.write("<xs:simpleType><xs:restriction base=\"" + _type.getXmlType() + "\"><xs:maxLength value=\""
                    + _length + "\"/></xs:restriction></xs:simpleType>");
    }
    aWriter.write("</xs:element>");
  }

  public boolean isEqual(Object anObject) {
    if (!(anObject instanceof AttributeDef) || !super.isEqual(anObject)) return false;
    AttributeDef a = (AttributeDef)anObject;
    return _type == a._type && _multiValuated == a._multiValuated && _length == a._length
      && _compositionMode == a._compositionMode;
  }

  public void readObject(ObjectInputStream aStream) throws IOException {
    super.readObject(aStream);
    _type = AttributeType.get((String)aStream.readObject());
    _multiValuated = aStream.readBoolean();
    _length = aStream.readInt();
    _compositionMode = aStream.readBoolean();
  }

  public void writeObject(ObjectOutputStream aStream) throws IOException {
    super.writeObject(aStream);
    aStream.writeObject(_type.getXmlType());
    aStream.writeBoolean(_multiValuated);
    aStream.writeInt(_length);
    aStream.writeBoolean(_compositionMode);
  }

  private AttributeType _type;
  private boolean _multiValuated;
  private int _length = -1;
  private boolean _compositionMode;
}
