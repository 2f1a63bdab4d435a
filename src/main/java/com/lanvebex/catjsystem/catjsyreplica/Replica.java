package com.lanvebex.catjsystem.catjsyreplica;

import com.lanvebex.catjsystem.binarystream.ObjectInputStream;
import com.lanvebex.catjsystem.binarystream.ObjectOutputStream;
import com.lanvebex.catjsystem.binarystream.Streamable;
import com.lanvebex.catjsystem.catjsyxmlparser.XmlParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Hashtable;

/**
 * A set of classdefs with their instances. It is written as one XML document: a Replica element
 * holding the XML Schema of the classdefs, then one element per top-level instance.
 */
public class Replica implements Streamable {

  public Replica() {
    _classes = new ClassDefSet(this);
  }

  public ClassDefSet getClasses() {
    return _classes;
  }

  /**
   * Adds a classdef, unless one with the same name is there.
   */
  public void addClassDef(ClassDef aClassDef) {
    _classes.add(aClassDef);
  }

  /**
   * Called whenever the classdefs change. This replica builds no runtime view over them, so there is
   * nothing to drop.
   */
  protected void clearRuntimeViewReference() {
  }

  /**
   * Writes the schema, then the top-level instances. An instance that others refer to, or that is
   * extended, gets id="i&lt;n&gt;"; an instance of an extension names its master instance with ref.
   */
  public void marshall(Writer aWriter) throws IOException {
    _classes.createInstanceHashtable();
    try {
      aWriter.write("<?xml version=\"1.0\"?>\n<Replica xmlns:xs=\"http://www.w3.org/2001/XMLSchema\""
                    + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n");
      aWriter.write("<xs:schema><xs:element name=\"Replica\"><xs:complexType><xs:sequence>");
      _classes.marshallElements(aWriter);
      aWriter.write("</xs:sequence></xs:complexType>");
      _classes.marshallKeys(aWriter);
      aWriter.write("</xs:element>");
      _classes.marshallComplexTypes(aWriter);
      aWriter.write("</xs:schema>\n");
      Hashtable ids = _classes._refInstances;
      for (int i=0; i<_classes.getCount(); i++) {
        ClassDef classDef = _classes.getItem(i);
        String name = classDef.getXmlEncodedName();
        for (int j=0; j<classDef.getInstances().getCount(); j++) {
          Instance instance = classDef.getInstances().getItem(j);
          aWriter.write("<" + name);
          if (ids.get(instance) != null) aWriter.write(" id=\"i" + ids.get(instance) + "\"");
          Instance[] related = instance.getRelatedInstances();
          for (int k=0; classDef.isAnExtension() && k<related.length; k++) {
            if (!related[k].getClassDef().isAnExtension()) {
              aWriter.write(" ref=\"i" + ids.get(related[k]) + "\"");
              break;
            }
          }
          aWriter.write(">");
          instance.marshall(aWriter);
          aWriter.write("</" + name + ">\n");
        }
      }
      aWriter.write("</Replica>\n");
    }
    finally {
      _classes.deleteInstanceHashtable();
    }
  }

  /**
   * Reads a replica from the document that marshall wrote.
   */
  public static Replica unmarshall(Reader aReader) throws Exception {
    Replica replica = new Replica();
    XmlParser.extract(new ReplicaParser(replica), aReader, false);
    return replica;
  }

  /**
   * Same classdefs, with equal instances.
   */
  public boolean isEqual(Object anObject) {
    return anObject instanceof Replica && _classes.isEqual(((Replica)anObject)._classes);
  }

  public void readObject(ObjectInputStream aStream) throws IOException {
    _classes = (ClassDefSet)aStream.readObject();
    _nullInstance = (NullInstance)aStream.readObject();
  }

  public void writeObject(ObjectOutputStream aStream) throws IOException {
    aStream.writeObject(_classes);
    aStream.writeObject(_nullInstance);
  }

  public String toString() {
    return _classes.toString();
  }

  private ClassDefSet _classes;
  /** Stored in the slot of a cleared value. */
  protected NullInstance _nullInstance = new NullInstance();
}
