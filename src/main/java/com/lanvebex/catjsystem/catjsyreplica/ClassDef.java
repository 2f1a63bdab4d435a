package com.lanvebex.catjsystem.catjsyreplica;

import com.lanvebex.catjsystem.binarystream.ObjectInputStream;
import com.lanvebex.catjsystem.binarystream.ObjectOutputStream;

import java.io.IOException;
import java.io.Writer;

/**
 * A class of a replica: its attribute definitions and its top-level instances. A classdef that
 * extends a master classdef adds attributes to the master's instances: each of its instances is
 * coupled to one master instance.
 */
public class ClassDef extends Element {

  public ClassDef(String aName) {
    setName(aName);
  }

  /**
   * Constructs a classdef that extends aMaster.
   */
  public ClassDef(String aName, ClassDef aMaster) {
    setName(aName);
    _master = aMaster;
  }

  protected ClassDef() {
  }

  public AttributeDefList getAttributes() {
    return _attributes;
  }

  /**
   * Appends an attribute definition; the instances of the set get an undefined slot for it.
   */
  public void addAttribute(AttributeDef anAttributeDef) {
    _attributes.add(anAttributeDef);
    for (int i=0; i<_instances.getCount(); i++) _instances.getItem(i).incrementSize();
  }

  /**
   * Retrieves the top-level instances; add to it the instances that are not held by a composition.
   */
  public InstanceSet getInstances() {
    return _instances;
  }

  /**
   * Creates an instance of this classdef, in no set.
   */
  public Instance createInstance() {
    Instance instance = new Instance();
    instance.setClassDef(this);
    return instance;
  }

  /**
   * Creates an instance of this extension, coupled to aMasterInstance (and to its other extensions).
   */
  public Instance createInstance(Instance aMasterInstance) {
    Instance instance = new Instance(aMasterInstance);
    instance.setClassDef(this);
    return instance;
  }

  public ClassDef getExtendedClassDef() {
    return _master;
  }

  public boolean isAnExtension() {
    return _master != null;
  }

  public Replica getReplica() {
    return _replica;
  }

  protected void setReplica(Replica aReplica) {
    _replica = aReplica;
  }

  /**
   * Writes the complex type of the instance elements: properties, attribute elements, id and ref.
   * @param aNamed writes the type's name (a top-level definition), else an anonymous type.
   */
  protected void marshall(Writer aWriter, boolean aNamed) throws IOException {
    aWriter.write(aNamed ? "<xs:complexType name=\"" + getXmlEncodedName() + "\">" : "<xs:complexType>");
    marshall(aWriter);
    aWriter.write("<xs:sequence>");
    for (int i=0; i<_attributes.getCount(); i++) _attributes.getItem(i).marshall(aWriter);
    aWriter.write("</xs:sequence>");
    aWriter.write("<xs:attribute name=\"id\" type=\"xs:ID\"/><xs:attribute name=\"ref\" type=\"xs:IDREFS\"/>");
    aWriter.write("</xs:complexType>");
  }

  /**
   * Same name, properties, master name, attribute definitions and instances, in the same order.
   */
  public boolean isEqual(Object anObject) {
    if (!(anObject instanceof ClassDef) || !super.isEqual(anObject)) return false;
    ClassDef c = (ClassDef)anObject;
    if ((_master == null) != (c._master == null)) return false;
    if (_master != null && !_master.getName().equals(c._master.getName())) return false;
    if (_attributes.getCount() != c._attributes.getCount() || _instances.getCount() != c._instances.getCount())
      return false;
    for (int i=0; i<_attributes.getCount(); i++)
      if (!_attributes.getItem(i).isEqual(c._attributes.getItem(i))) return false;
    for (int i=0; i<_instances.getCount(); i++)
      if (!_instances.getItem(i).isEqual(c._instances.getItem(i))) return false;
    return true;
  }

  public void readObject(ObjectInputStream aStream) throws IOException {
    super.readObject(aStream);
    _replica = (Replica)aStream.readObject();
    _master = (ClassDef)aStream.readObject();
    _attributes = (AttributeDefList)aStream.readObject();
    _instances = (InstanceSet)aStream.readObject();
  }

  public void writeObject(ObjectOutputStream aStream) throws IOException {
    super.writeObject(aStream);
    aStream.writeObject(_replica);
    aStream.writeObject(_master);
    aStream.writeObject(_attributes);
    aStream.writeObject(_instances);
  }

  /** The master classdef of an extension, else null. */
  ClassDef _master;
  private Replica _replica;
  private AttributeDefList _attributes = new AttributeDefList();
  private InstanceSet _instances = new InstanceSet();
}
