package com.lanvebex.catjsystem.catjsyreplica;

import com.lanvebex.catjsystem.binarystream.ObjectInputStream;
import com.lanvebex.catjsystem.binarystream.ObjectOutputStream;
import com.lanvebex.catjsystem.binarystream.Streamable;

import java.io.IOException;
import java.util.Vector;

/**
 * The attribute definitions of a classdef, in the order of the instances' value slots.
 */
public class AttributeDefList implements Streamable {

  public int getCount() {
    return _attributes.size();
  }

  /**
   * Retrieves the attribute definition at anIndex, or null when there is none.
   */
  public AttributeDef getItem(int anIndex) {
    if (anIndex < 0 || anIndex >= _attributes.size()) return null;
    return (AttributeDef)_attributes.elementAt(anIndex);
  }

  /**
   * Retrieves the index of this very attribute definition, else -1.
   */
  public int indexOf(AttributeDef anAttributeDef) {
    return _attributes.indexOf(anAttributeDef);
  }

  protected void add(AttributeDef anAttributeDef) {
    _attributes.addElement(anAttributeDef);
  }

  public void readObject(ObjectInputStream aStream) throws IOException {
    _attributes = (Vector)aStream.readObject();
  }

  public void writeObject(ObjectOutputStream aStream) throws IOException {
    aStream.writeObject(_attributes);
  }

  private Vector _attributes = new Vector();
}
