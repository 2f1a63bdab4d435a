/*
 * Holds a name with a lazily cached XML-encoded form, plus properties kept in an array sorted by
 * property name with no two sharing a name. Streaming writes the name and properties but not the
 * encoded name, which is rebuilt on demand after reading. Marshalling wraps the properties in
 * xs:annotation/xs:appinfo, and isEqual compares the name and the properties position by position,
 * relying on the sorted order.
 */
package com.lanvebex.catjsystem.catjsyreplica;

import com.lanvebex.catjsystem.binarystream.ObjectInputStream;
import com.lanvebex.catjsystem.binarystream.ObjectOutputStream;
import com.lanvebex.catjsystem.binarystream.Streamable;
import com.lanvebex.catjsystem.catjsyxmlparser.Util;

import java.io.IOException;
import java.io.Writer;

public class Element implements Streamable, IElement {

  /**
   * Retrieves the name.
   */
  public String getName() {
    return _name;
  }

  /**
   * Sets the name.
   */
  public void setName(final String aName) {
    _name = aName;
    // Clearing the cache makes the next getXmlEncodedName re-encode the new name.
    _xmlEncodedName = null;  // autoset when needed
  }

  // Hack for XML encoding:
  protected String getXmlEncodedName() {
    // Encodes once and caches; a null name yields null each time.
    if (_xmlEncodedName == null && _name != null)
      _xmlEncodedName = Util.encodeName(_name);
    return _xmlEncodedName;
  }

  // Hack for XML decoding:
  protected void setNameFromXml(String anEncodedName) {
    // The given encoded form is kept as the cache, so it is not recomputed from the decoded name.
    _xmlEncodedName = anEncodedName;
    _name = Util.decodeName(anEncodedName);
  }
  
  /**
   * Retrieves all the properties.
   */
  public Property[] getProperties() {
    // Returns the field itself, not a copy.
    return _properties;
  }

  /**
   * Clears all the properties.
   */
  public void clearProperties() {
    _properties = new Property[0];
  }

  /**
   * Adds a new property.
   * @throws IllegalArgumentException if a property with the same name already exists.
   */
  public void addProperty(final Property aProperty) {
    // Names are compared with equals; a match throws before anything changes.
    for (int i=0; i<_properties.length; i++) {
      if (_properties[i].getPropertyName().equals(aProperty.getPropertyName()))
        throw new IllegalArgumentException("Already have a Property with the same name " + aProperty.getPropertyName());
    }
    Property[] newProperties = new Property[_properties.length + 1];
    // insert it where required in order to be sorted
    String sName = aProperty.getPropertyName();
    int index = 0;
    boolean inserted = false;
    // Single pass copying into an array one longer, placing the new property before the first name
    // that sorts at or after it; e.g. "a","c" plus "b": "a" goes to 0, then "c" triggers "b" at 1
    // and "c" at 2.
    for (int i=0; i < _properties.length ; i++ ) {
      if (!inserted) {
        if (_properties[i].getPropertyName().compareTo(sName) >= 0) {
          newProperties[index++] = aProperty;
          newProperties[index++] = _properties[i];
          inserted = true;
        }
        else {
          newProperties[index++] = _properties[i];
        }
      }
      else {
        newProperties[index++] = _properties[i];
      }
    }
    // Only when no existing name sorted at or after the new one does index stop one short, so the
    // property goes in the last slot.
    if (index < newProperties.length ) {
      newProperties[index] = aProperty;
    }
    _properties = newProperties;
  }

  
  //-----------------------------------------------------------
  // Streamable
  //-----------------------------------------------------------
  
  public void readObject(ObjectInputStream aStream) throws IOException {
    _name = (String)aStream.readObject();
    // The encoded name is not streamed, so the cache is reset and rebuilt on demand.
    _xmlEncodedName = null;
    // The count is read before the properties, matching writeObject.
    _properties = new Property[aStream.readInt()];
    for (int i=0; i<_properties.length; i++) {
      _properties[i] = (Property)aStream.readObject();
    }
  }

  public void writeObject(ObjectOutputStream aStream) throws IOException {
    aStream.writeObject(_name);
    aStream.writeInt(_properties.length);
    for (int i=0; i<_properties.length; i++) {
      aStream.writeObject(_properties[i]);
    }
  }
  
  

  
  //----------------
  // Marshalling 
  //----------------
  
  
  
  protected Element() {
  }
  

  public String toString() {
    StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append("Name=\"").append(_name).append("\" Properties=[");
    for ( int i=0 ; i<_properties.length ; i++ ) {
      stringBuffer.append(_properties[i]);
      if (i != _properties.length - 1) stringBuffer.append(" ,");
    }
    stringBuffer.append("]");
    return stringBuffer.toString();
  }

  
  /**
   * Writes the properties as an xs:annotation, if there are any.
   */
  protected void marshall(Writer aWriter) throws IOException {
    // Writes nothing when there are no properties.
    if (_properties.length > 0) {
      aWriter.write("<xs:annotation>");
      aWriter.write("<xs:appinfo>");
      for (int i=0; i<_properties.length; i++)
        _properties[i].marshall(aWriter);
      aWriter.write("</xs:appinfo>");
      aWriter.write("</xs:annotation>");
    }
  }
  
  
  public boolean isEqual(Object anObject) {
    if (anObject == null || !(anObject instanceof Element)) return false;
    Element e = (Element)anObject;
    if (!_name.equals(e._name)) return false;
    if (_properties.length != e._properties.length) return false;
    for (int i=0; i<_properties.length; i++) {
      if (!_properties[i].isEqual(e._properties[i])) return false;
    }    
    return true;
  }

  
  //-----------------------------------------------------------
  // Fields
  //-----------------------------------------------------------

  private String _name;
  private String _xmlEncodedName;
  private Property[] _properties = new Property[0];
  
  
  
}
