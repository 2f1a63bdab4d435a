/*
 * SAX callbacks rebuild a Replica from the document that Replica.marshall writes. Inside
 * xs:schema, each named complex type becomes a ClassDef and each xs:element nested in it becomes
 * an AttributeDef, while keyref selectors record which classdef extends which. After the schema, a
 * stack of Frames follows the open instance elements: texts and contained instances gather per
 * slot and are set on the instance when its element ends. The id and ref attributes are only
 * stored, and endDocument resolves them once every instance has been read.
 */
package com.lanvebex.catjsystem.catjsyreplica;

import com.lanvebex.catjsystem.catjsyxmlparser.ISaxParser;
import com.lanvebex.catjsystem.catjsyxmlparser.ParserAttributes;
import com.lanvebex.catjsystem.catjsyxmlparser.Util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads the document that Replica.marshall writes (prefixes xs: and xsi: as written there): the
 * schema gives the classdefs, the elements after it the instances. References and couplings are
 * resolved at the end of the document.
 */
class ReplicaParser implements ISaxParser {

  ReplicaParser(Replica aReplica) {
    _replica = aReplica;
  }

  public void startElement(String aNamespaceURI, String aLocalName, String aQName, ParserAttributes anAttributes) {
    // Depth 1 is the root Replica element, which carries nothing to read; endElement decrements
    // the same counter to skip its end.
    if (++_depth == 1) return;
    // Outside the schema, an element is an instance when no instance is open or the open one is
    // inside a value element (a composition); otherwise it opens a value slot of the current
    // instance.
    if (aQName.equals("xs:schema")) _inSchema = true;
    else if (_inSchema) startSchemaElement(aQName, anAttributes);
    else if (_frames.isEmpty() || top().attr != -1) startInstance(aQName, anAttributes);
    else {
      // A value element of the instance being read.
      Frame frame = top();
      AttributeDefList attributes = frame.instance.getClassDef().getAttributes();
      // The element name must be one of the classdef's attribute names: the scan stops only on a
      // match.
      for (frame.attr=0; !attributes.getItem(frame.attr).getXmlEncodedName().equals(aQName); frame.attr++);
      // Counts the instance elements inside this value, so startInstance can tell the first one
      // (the value) from the coupled ones after it.
      frame.children = 0;
      // A nil value only clears the slot; values stays untouched, so endElement sets nothing for
      // it.
      if ("true".equals(anAttributes.getValue("xsi:nil"))) {
        frame.instance.clearValue(frame.attr);
        return;
      }
      if (frame.values[frame.attr] == null) frame.values[frame.attr] = new Vector();
      // Only a non-composition value gathers text; a composition gets its values from nested
      // instance elements instead.
      if (!attributes.getItem(frame.attr).isCompositionMode()) _text = new StringBuffer();
    }
  }

  public void endElement(String aNamespaceURI, String aLocalName, String aQName) {
    if (--_depth == 0) return;
    if (_inSchema) {
      if (aQName.equals("xs:schema")) _inSchema = false;
      else if (aQName.equals("xs:element") && _attrName != null) {
        // The attribute is built only when its xs:element closes, because its type, length and
        // composition come from nested elements read after its start.
        AttributeDef attributeDef = new AttributeDef(_type, _multiValuated, _length, _composition);
        attributeDef.setNameFromXml(_attrName);
        for (int i=0; i<_properties.size(); i++) attributeDef.addProperty((Property)_properties.elementAt(i));
        _classDef.addAttribute(attributeDef);
        _attrName = null;
      }
      else if (aQName.equals("xs:complexType") && _attrName == null) _classDef = null;
      return;
    }
    Frame frame = top();
    if (frame.attr != -1) {
      // End of a value element.
      if (_text != null) frame.values[frame.attr].addElement(_text.toString());
      _text = null;
      frame.attr = -1;
      return;
    }
    // The instance ends: its frame is popped and each slot that received values is set. Example: a
    // multi-valued xs:int slot with texts 3 and 5 becomes an Integer array {3, 5}; single-valued,
    // only the first text is kept.
    _frames.removeElementAt(_frames.size() - 1);
    AttributeDefList attributes = frame.instance.getClassDef().getAttributes();
    for (int i=0; i<frame.values.length; i++) {
      if (frame.values[i] == null) continue;
      AttributeDef attributeDef = attributes.getItem(i);
      boolean multiValuated = attributeDef.isMultiValuated();
      if (attributeDef.isCompositionMode()) {
        Instance[] instances = new Instance[frame.values[i].size()];
        frame.values[i].copyInto(instances);
        // A single-valued composition takes only the first gathered instance.
        frame.instance.setValueFromParser(i, multiValuated ? (Object)instances : instances[0]);
      }
      else {
        String[] strings = new String[frame.values[i].size()];
        frame.values[i].copyInto(strings);
        frame.instance.setValueFromParser(i, attributeDef.getAttributeType().getObjectFromStrings(multiValuated, strings));
      }
    }
  }

  public void characters(char[] aChars, int aStart, int aLength) {
    if (_text != null) _text.append(aChars, aStart, aLength);
  }

  /**
   * Resolves the references, and couples each extension instance to the master instance its ref names.
   */
  public void endDocument() {
    Hashtable extensions = new Hashtable();
    for (int i=0; i<_masterNames.size(); i++) {
      String names = (String)_masterNames.elementAt(i);
      // Each entry is two names joined by a space; the part after the first space, taken from the
      // selector, becomes the key. Example: an entry "A B" gives key B.
      extensions.put(names.substring(names.indexOf(' ') + 1), names);
    }
    Hashtable masterIDs = new Hashtable();
    for (Enumeration e=_refs.keys(); e.hasMoreElements();) {
      Instance instance = (Instance)e.nextElement();
      if (extensions.get(instance.getClassDef().getName()) == null) continue;
      String[] ids = ((String)_refs.get(instance)).split(" ");
      for (int i=0; i<ids.length; i++) {
        Instance other = (Instance)_idToInstances.get(ids[i]);
        // The master is the first id in ref that names an instance of a classdef that is not an
        // extension; ids of other extension instances are skipped.
        if (other != null && extensions.get(other.getClassDef().getName()) == null) {
          masterIDs.put(instance, ids[i]);
          break;
        }
      }
    }
    _replica.getClasses().resolveInstanceReferences(_masterNames, _idToInstances, masterIDs);
  }

  private void startSchemaElement(String aQName, ParserAttributes anAttributes) {
    // Only a named complexType starts a classdef; the anonymous ones inside attribute declarations
    // do not.
    if (aQName.equals("xs:complexType") && anAttributes.getValue("name") != null) {
      _classDef = new ClassDef();
      _classDef.setNameFromXml(anAttributes.getValue("name"));
      _replica.addClassDef(_classDef);
    }
    else if (aQName.equals("xs:element") && _classDef != null) {
      _attrName = anAttributes.getValue("name");
      _type = AttributeType.get(anAttributes.getValue("type"));
      // Every attribute declaration resets the pending fields, since they are reused for each
      // attribute of the classdef.
      _multiValuated = "unbounded".equals(anAttributes.getValue("maxOccurs"));
      _length = -1;
      _composition = false;
      _properties.clear();
    }
    else if (aQName.equals("xs:restriction")) _type = AttributeType.get(anAttributes.getValue("base"));
    else if (aQName.equals("xs:maxLength")) _length = Integer.parseInt(anAttributes.getValue("value"));
    else if (aQName.equals("xs:any")) {
      // An xs:any, written only for a composition, turns the pending attribute into an owned
      // relationship.
      _type = AttributeType.Relationship;
      _composition = true;
    }
    else if (aQName.equals("Property")) {
      Property property = new Property(anAttributes.getValue("name"), anAttributes.getValue("value"));
      // A Property belongs to the attribute being declared when one is open, else to the classdef.
      if (_attrName != null) _properties.addElement(property);
      else _classDef.addProperty(property);
    }
    else if (aQName.equals("xs:keyref")) _keyrefMaster = anAttributes.getValue("refer");
    else if (aQName.equals("xs:selector") && _keyrefMaster != null) {
      // The keyref's refer value is held until its selector arrives; both names are stored
      // decoded.
      _masterNames.addElement(Util.decodeName(_keyrefMaster) + " " + Util.decodeName(anAttributes.getValue("xpath")));
      _keyrefMaster = null;
    }
  }

  /**
   * An instance element: top-level, or inside a composition value, where the first is the value and
   * the ones after it are the instances coupled to it.
   */
  private void startInstance(String aQName, ParserAttributes anAttributes) {
    ClassDef classDef = _replica.getClasses().getItem(Util.decodeName(aQName));
    Instance instance = classDef.createInstance();
    // A nested instance joins the open slot only as its first child; the later children stay out
    // of it and are linked through their ref.
    if (_frames.isEmpty()) classDef.getInstances().add(instance);
    else if (top().children++ == 0) top().values[top().attr].addElement(instance);
    if (anAttributes.getValue("id") != null) _idToInstances.put(anAttributes.getValue("id"), instance);
    if (anAttributes.getValue("ref") != null) _refs.put(instance, anAttributes.getValue("ref"));
    Frame frame = new Frame();
    frame.instance = instance;
    // One Vector per attribute slot, null until a value element for that slot is met.
    frame.values = new Vector[classDef.getAttributes().getCount()];
    _frames.addElement(frame);
  }

  private Frame top() {
    return (Frame)_frames.lastElement();
  }

  public void startDocument() {
  }

  public void startPrefixMapping(String aPrefix, String anURI) {
  }

  public void endPrefixMapping(String aPrefix) {
  }

  public String getSchemaLocation() {
    return null;
  }

  public boolean isNamespaceAware() {
    return false;
  }

  /** An instance element being read: its values as read so far, and the value element open in it. */
  private static class Frame {
    Instance instance;
    Vector[] values;
    /**
     * -1 while no value element of this instance is open.
     */
    int attr = -1;
    int children;
  }

  private Replica _replica;
  private int _depth;
  private boolean _inSchema;
  // The classdef and the attribute declaration being read in the schema.
  private ClassDef _classDef;
  private String _attrName;
  private AttributeType _type;
  private boolean _multiValuated;
  private int _length;
  private boolean _composition;
  private Vector _properties = new Vector();
  private String _keyrefMaster;
  private Vector _masterNames = new Vector();
  // The instances being read, the ids and the ref attributes met.
  private Vector _frames = new Vector();
  /**
   * Non-null only while a non-composition value element is open; characters appends to it.
   */
  private StringBuffer _text;
  private Hashtable _idToInstances = new Hashtable();
  private Hashtable _refs = new Hashtable();
}
