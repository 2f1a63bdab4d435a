/*
 * Holds the attribute values of one object described by a ClassDef, with one slot per attribute: a
 * null slot means undefined, and the replica's shared null-instance object means an explicitly
 * cleared value. Values are read and written by index or by AttributeDef, which is resolved
 * through the class's attribute list; the public setters check type and length and clone composed
 * instances. Instances joined by composition share one _relatedInstances array, built by the copy
 * constructor and copied as a group by cloneInstance. marshall and marshallComposition write the
 * slots as XML elements, using ids from the replica's _refInstances table, and
 * writeObject/readObject stream the class, the slots and the related array in one fixed order that
 * both must keep.
 */
package com.lanvebex.catjsystem.catjsyreplica;

import com.lanvebex.catjsystem.binarystream.ObjectInputStream;
import com.lanvebex.catjsystem.binarystream.ObjectOutputStream;
import com.lanvebex.catjsystem.binarystream.Streamable;
import com.lanvebex.catjsystem.catjsyxmlparser.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class contains all data handling in instances. This class is the
 * class used by the handler to store all contents of XML tags.
 */   
public class Instance implements Streamable, IInstance
{
  /**
   * Set by setClassDef, readObject or cloneSingleInstance; almost every method dereferences it, so
   * it must be set before values are touched.
   */
  private ClassDef _classDef;
  /**
   * One slot per attribute, in the order of the class's attribute list. null means never set, the
   * replica's _nullInstance means cleared, and anything else is the value itself (an array for
   * multi-valued attributes).
   */
  private Object[] _items;
  /**
   * null while this instance is not coupled; otherwise one array that holds this instance and
   * every coupled instance, and every member points to that same array object.
   */
  protected Instance[] _relatedInstances = null;

    /**
     * Leaves both fields null; cloneSingleInstance uses it and then assigns _classDef and _items
     * directly.
     */
    protected Instance() {
    }

  /**
   * Reserved for the implementation.
   */   
    protected Instance(Instance inInstance) {
        // No values are copied here; the constructor only joins this new instance to inInstance's
        // coupling group. Example: if inInstance's group is [A, B], a new array [A, B, this] is
        // built.
        if (inInstance._relatedInstances != null) {
            Instance[] relInst = new Instance[inInstance._relatedInstances.length + 1];
            System.arraycopy(inInstance._relatedInstances, 0,
                             relInst, 0, relInst.length - 1);
            relInst[relInst.length - 1] = this;
            // Every member, old and new, is repointed at the new array, so the group keeps sharing
            // a single array and the old one is dropped.
            for (int i = 0; i < relInst.length; i++) {
                relInst[i]._relatedInstances = relInst;
            }
        } else {
            // The first coupling creates a two-element group of inInstance and this and gives it
            // to both.
            Instance[] relInst = new Instance[2];
            relInst[0] = inInstance;
            relInst[1] = this;
            inInstance._relatedInstances = relInst;
            _relatedInstances = relInst;
        }
    }


    /**
     * Allocates a fresh slot array sized to the attribute count, so every slot starts undefined
     * and any earlier values are discarded.
     */
    protected void setClassDef(ClassDef inClassDef) {
        _classDef = inClassDef;
        _items = new Object [_classDef.getAttributes().getCount()];
    }


    /**
     * Returns the class of the object.
     */   
    public ClassDef         getClassDef () {return _classDef;}


    /**
     * Increments the size by one, positioned as the last value (reserved for
     * implementation)
     */     
    protected void incrementSize() {
        // Existing values keep their indices and the new last slot is null (undefined), which
        // keeps _items one longer to match an attribute added at the end of the list.
        Object[] oldItems = _items;
        _items = new Object[oldItems.length + 1];
        System.arraycopy(oldItems, 0, _items, 0, oldItems.length);
    }


    /**
     * Remove the value at the given position (reserved for implementation)
     */     
    protected void removeAt(int inPos) {
        // The new array is one shorter. Example: length 4 and inPos 1 copies old[0] into new[0],
        // then leftToCopy = 4-1-1 = 2 moves old[2..3] into new[1..2].
        Object[] oldItems = _items;
        _items = new Object[oldItems.length - 1];

        // inPos+1-1 is simply inPos elements: everything before the removed slot. When inPos is 0
        // there is nothing before it, so the copy is skipped.
        if (inPos > 0)
            System.arraycopy(oldItems, 0, _items, 0, inPos+1-1); //Delete the one at the "inPos" position !

        // Number of slots after the removed one; it is 0 when the last slot is removed, and then
        // the second copy is skipped.
        int leftToCopy = oldItems.length - inPos - 1;
        if (leftToCopy > 0)
            System.arraycopy(oldItems, inPos+1, _items, inPos, leftToCopy);
    }

    /**
     * Sets null to the value at the given position.  This clears the actual value and prepares this
     * slot to received a null value.
     */     
    public void clearValue(int inPos) {
        // An out-of-range position, or a missing _items or _classDef, is silently ignored because
        // both exceptions are caught.
        try {
            _items[inPos] = _classDef.getReplica()._nullInstance;
        } catch (ArrayIndexOutOfBoundsException e) {
        } catch (NullPointerException e) {
        }
    }


    /**
     * Sets null to the value at the given attribute definition.  This clears the actual value and prepares
     * this slot to received a null value.
     */     
    public void clearValue(AttributeDef inAttributeDef) {
        // indexOf gives -1 for an attribute not in this class, and then nothing happens. Unlike
        // the positional overload, a null _classDef is not caught here.
        int pos = _classDef.getAttributes().indexOf(inAttributeDef);
        if (_items != null && pos >= 0) {
            _items[pos] = _classDef.getReplica()._nullInstance;
        }
    }


    /**
     * Returns the value at the given position. Value could be null.
     */   
    public Object getValue(int inPos) {
        // Stays null when the position is out of range or nothing is set up, because the
        // exceptions are swallowed.
        Object result = null;

        try {
            result = _items[inPos];

            // The cleared marker is turned back into null, so callers get null for undefined,
            // cleared and invalid positions alike; isDefined and isCleared tell these cases apart.
            if  (result == _classDef.getReplica()._nullInstance) {
                result = null;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        } catch (NullPointerException e) {
        }

        return result;
    }

    /**
     * Returns the value at the given attribute definition. Value could be null.
     */   
    public Object getValue(AttributeDef inAttributeDef) {
        Object result = null;
        // An unknown attribute (-1) or missing _items leaves the result null.
        int pos = _classDef.getAttributes().indexOf(inAttributeDef);
        if (_items != null && pos >= 0) { 
            result = _items[pos];
            if  (result == _classDef.getReplica()._nullInstance) {
                result = null;
            }
        }

        return result;
    }


    /**
     * Specifies if the value at the given position has been defined. 
     * Value could be "cleared".
     */  
    public boolean isDefined(int inPos) {
        // A cleared slot holds the non-null marker, so it counts as defined here; only a never-set
        // slot gives false.
        try {
            return (_items[inPos] != null);
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Specifies if the value at the given attribute definition has been defined. 
     * Value could be "cleared".
     */  
    public boolean isDefined(AttributeDef inAttributeDef) {
        // Same rule as the positional overload: a cleared slot is defined, and an unknown
        // attribute gives false.
        int pos = _classDef.getAttributes().indexOf(inAttributeDef);
        if (_items != null && pos >= 0) {
            return (_items[pos] != null);
        } else {
            return false;
        }
    }


    /**
     * Specifies if the value at the given position has been cleared.
     */  
    public boolean isCleared(int inPos) {
        try {
            // Identity comparison with the replica's single marker object; an invalid position
            // gives false instead of throwing.
            return (_items[inPos] == _classDef.getReplica()._nullInstance);
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Specifies if the value at the given attribute definition has been cleared.
     */  
    public boolean isCleared(AttributeDef inAttributeDef) {
        int pos = _classDef.getAttributes().indexOf(inAttributeDef);
        if (_items != null && pos >= 0) {
            // Same identity test, reached through the attribute's index; an unknown attribute
            // gives false.
            return (_items[pos] == _classDef.getReplica()._nullInstance);
        } else {
            return false;
        }
    }


    /**
     * Sets the value at the the given position.  Exceptions are raised if the
     * value is illegal.  This is usable for single-valuated and multi-valuated
     * attributes.
     */  
    public void setValue(int inPos, Object inValue) {
        // When the attribute list gives no attribute for the position, the call is rejected before
        // any checks run.
        AttributeDef attr = _classDef.getAttributes().getItem(inPos);
        if (attr == null) {
            throw new IllegalArgumentException();
        } else {
            setValue(inPos, attr, inValue);
        }
    }

    /**
     * Stores the raw object with no null check, type check, length check or cloning, so a parser
     * can put null, the cleared marker or an unchecked value straight into the slot.
     */
    protected void setValueFromParser(int inPos, Object inValue) {
        _items[inPos] = inValue;
    }

    /**
     * Sets the value of the given attribute.  Exceptions are raised if the
     * value is illegal.  This is usable for single-valuated and multi-valuated
     * attributes.
     */  
    public void setValue(AttributeDef inAttributeDef, Object inValue) {
        AttributeDefList attrList = _classDef.getAttributes(); 
        // An attribute that does not belong to this class (-1) is rejected.
        int pos = attrList.indexOf(inAttributeDef);
        if (pos == -1) {
            throw new IllegalArgumentException();
        }
        setValue(pos, inAttributeDef, inValue);
    }

    /**
     * Checks run in order: null rejected, then type (checked for single or multi value), then
     * length, and only then is the slot written, so a failed check leaves the old value in place.
     */
    protected void setValue(int inPos, AttributeDef inAttribute, Object inValue) {
        // Set the specified attribute to the specified value.

        if (inValue == null) {
            // To receive null, we must use "clearValue" method.
            throw new IllegalArgumentException();
        }
    
        // Verify that the attribute type is correct.
        AttributeType attrType = inAttribute.getAttributeType();
        // The same flag tells the type and length checks whether inValue is expected to be an
        // array.
        boolean multiValuated = inAttribute.isMultiValuated();
        if (!attrType.isValidObject(multiValuated, inValue)) {
	    throw new IllegalArgumentException();
        }
    
        // Verify the length value.
        int length = inAttribute.getLength();
        // A length of -1 means the attribute has no length constraint, so the check is skipped.
        if (length != -1) {
	    if (!attrType.isLengthConstraintVerified(multiValuated, length, inValue)) {
                throw new IllegalArgumentException();
	    }
        }

        // Composed values are stored as clones, so the caller's instances never become the stored
        // parts. Plain references are stored as given.
        if  ((attrType == AttributeType.Relationship) && (inAttribute.isCompositionMode())) {
            // Clone depending Instances
            if (multiValuated) {
                // In the multi-valued case the caller's array is reused: each element is replaced
                // in place by its clone, and that same array is stored.
                Instance[] values = (Instance[]) inValue;
                for (int i=0; i<values.length; i++) {
                    values[i] = values[i].cloneInstance();
                }
                _items[inPos] = values;
            } else {
                _items[inPos] = ((Instance) inValue).cloneInstance();
            }
        } else {
            // Set defined value.
            _items[inPos] = inValue;
        }
    }

    /**
     * To get instances related by composition links.
     */   
    public Instance[] getRelatedInstances() {
        // An uncoupled instance returns an empty array, never null.
        if (_relatedInstances == null) {
            return new Instance[0];
        }

        // The result is one shorter than the group because this instance is left out. Example:
        // group [A, this, B] returns [A, B].
        Instance[] results = new Instance[_relatedInstances.length - 1];
        int ind=0;
        for (int i=0; i<_relatedInstances.length; i++) {
            if (_relatedInstances[i] != this) {
                results[ind++] = _relatedInstances[i];
            }
        }

        return results;
    }


    /**
     * writeObject (reserved for the implementation) 
     */
    public void writeObject(ObjectOutputStream stream) throws IOException {
        // Write the classdef
        stream.writeObject(_classDef);

        // Write the items
        stream.writeInt(_items.length);
        // writeObject and readObject must agree on this order: class definition, slot count, each
        // slot, then the related-instances array.
        for (int i=0; i <_items.length; i++) {
            stream.writeObject(_items[i]);
        }

        // Write the related instances
        stream.writeObject(_relatedInstances);
    }


    /**
     * readObject (reserved for the implementation) 
     */
    public void readObject(ObjectInputStream stream) throws IOException {
        // Read the classdef
        _classDef = (ClassDef)stream.readObject();

        // Read the items
        _items = new Object[stream.readInt()];
        // The slot count comes from the stream, not from the class definition, and every field is
        // overwritten.
        for (int i=0; i <_items.length; i++) {
            _items[i] = stream.readObject();
        }

        // Read the related instances
        _relatedInstances = (Instance[])stream.readObject();
    }


    /**
     * Returns a String representation, useful for quick dump and debug.
     */   
    public String toString() {
        // Format is Instance<identity hash>[name=value, ...], listing only defined slots.
        // Multi-valued values appear in parentheses, for example Instance123[a=x, b=(1, 2),
        // c=cleared].
        StringBuffer buff = new StringBuffer();
        buff.append("Instance").append(System.identityHashCode(this)).append('[');

        AttributeDefList attrList = _classDef.getAttributes();
        boolean used = false;
        // Undefined slots are skipped entirely, and used adds the ", " separator only before the
        // second and later entries.
        for (int i=0; i<attrList.getCount(); i++) {
          if (isDefined(i)) {
              if (used) {
                  buff.append(", ");
              }
              used = true;
              AttributeDef attr = attrList.getItem(i);
              buff.append(attr.getName()).append('=');

              if (isCleared(i)) {
                  buff.append("cleared");
              } else {
                  AttributeType attrType = attr.getAttributeType();
                  if (attrType == AttributeType.Relationship) {
                      // RelationReference 
                      Instance[] vals;
                      // A single value is wrapped in a one-element array so that one loop prints
                      // both shapes.
                      if (attr.isMultiValuated()) {
                          vals = (Instance[])getValue(i);
                          buff.append('(');
                      } else {
                          vals = new Instance[1];
                          vals[0] = (Instance)getValue(i);
                      }
                            
                      for (int j=0; j<vals.length; j++) {
                          if (j != 0) {
                              buff.append(", ");
                          }
                          // Composed parts are printed in full by their own toString. Plain
                          // references print only Instance plus their identity hash, so referenced
                          // instances are not expanded.
                          if (attr.isCompositionMode()) {
                              buff.append(vals[j].toString());
                          } else {
                              buff.append("Instance").append(System.identityHashCode(vals[j]));
                          }
                      }
                      if (attr.isMultiValuated()) {
                          buff.append(')');
                      }
                  } else if (attrType == AttributeType.String) {
                      // String
                      String[] vals;
                      if (attr.isMultiValuated()) {
                          vals = (String[])getValue(i);
                          buff.append('(');
                      } else {
                          vals = new String[1];
                          vals[0] = (String)getValue(i);
                      }
                            
                      for (int j=0; j<vals.length; j++) {
                          if (j != 0) {
                              buff.append(", ");
                          }
                          buff.append(vals[j]);
                      }
                      if (attr.isMultiValuated()) {
                          buff.append(')');
                      }
                  } else {
                      // Default case.
                      String[] vals;
                      if (attr.isMultiValuated()) {
                          // Types other than string and relationship are printed through the
                          // attribute type's own string conversion.
                          vals = attrType.getStringsFromObject(getValue(i));
                          buff.append('(');
                      } else {
                          vals = new String[1];
                          vals[0] = attrType.getStringFromObject(getValue(i));
                      }
                            
                      for (int j=0; j<vals.length; j++) {
                          if (j != 0) {
                              buff.append(", ");
                          }
                          buff.append(vals[j]);
                      }
                      if (attr.isMultiValuated()) {
                          buff.append(')');
                      }
                  }
              }
          }
        }
        buff.append(']');
        return buff.toString();
    }

  
    /**
     * Specifies if both instances have the same content.
     */   
    public boolean isEqual(Object inObject) {
        // Each top-level comparison starts with an empty visited list.
        return isEqual(inObject, new Vector());
    }

    /**
     * Compares content, not identity: the same defined, cleared and value state in every slot.
     */
    private boolean isEqual(Object inObject, Vector ioResursions) {
        // Check for recursions.
        if (ioResursions.contains(this)) {
            // Already done --> Ok!
            return true;
        } else {
            // Add to recursions.
            ioResursions.addElement(this);
        }

        // The visited entry is added before this type check, so a non-Instance argument still
        // leaves this in the list.
        if (inObject == null || !(inObject instanceof Instance)) {
            return false;
        }
        
        Instance other = (Instance) inObject;
    
        // Both sides must either have slots or have none; two instances with no slots are equal.
        if ((_items == null && other._items != null) ||
            (_items != null && other._items == null)) {
            return false;
        }

        // Check the items count
        if (_items == null) {
            // Items = null, so nothing to check more.
            return true;
        }
        if (_items.length != other._items.length) {
            return false;
        }

        // Loop on items
        AttributeDefList attrList = _classDef.getAttributes();
        // Slots are compared in three stages: defined state, then cleared state, then the value.
        // Attributes come from this side's class definition only.
        for (int i=0; i<_items.length; i++) {
            if (isDefined(i) != other.isDefined(i)) {
                return false;
            }
            if (isDefined(i)) {
                if (isCleared(i) != other.isCleared(i)) {
                    return false;
                }
                
                if (!isCleared(i)) {
                    AttributeDef attr = attrList.getItem(i);
                    AttributeType attrType = attr.getAttributeType();
                    // Relationship values are compared recursively through the shared visited
                    // list, element by element and in order for multi-valued ones.
                    if (attrType == AttributeType.Relationship) {
                        if (attr.isMultiValuated()) {
                            Instance[] inst1 = (Instance[])_items[i];
                            Instance[] inst2 = (Instance[])other._items[i];
                            if (inst1.length != inst2.length) {
                                return false;
                            }
                            for (int j=0; j<inst1.length; j++) {
                                if (!inst1[j].isEqual(inst2[j], ioResursions)) {
                                    return false;
                                }
                            }
                        } else {
                            if (!((Instance)_items[i]).isEqual((Instance)other._items[i], ioResursions)) {
                                return false;
                            }
                        }
                    } else {
                        if (attr.isMultiValuated()) {
                            // Other types are compared by their string forms, so two values with
                            // the same text count as equal.
                            String[] string1 = attrType.getStringsFromObject(_items[i]);
                            String[] string2 = attrType.getStringsFromObject(other._items[i]);
                            if (string1.length != string2.length) {
                                return false;
                            }
                            for (int j=0; j<string1.length; j++) {
                                if (!string1[j].equals(string2[j])) {
                                    return false;
                                }
                            }
                        } else {
                            if (!(attrType.getStringFromObject(_items[i])).equals(attrType.getStringFromObject(other._items[i]))) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Writes one child element per defined slot in attribute order, with no enclosing element of
     * its own (marshallComposition or another caller writes that). Undefined slots produce
     * nothing.
     */
    protected void marshall(Writer finalOut) throws IOException {
        AttributeDefList attrList = _classDef.getAttributes();
        for (int i=0; i<attrList.getCount(); i++) {
            if (_items[i] != null) {
                // Get the XML encoded name.
                AttributeDef attrDef = attrList.getItem(i);
                String name = attrDef.getXmlEncodedName();
                // A cleared slot becomes an empty element with xsi:nil="true", for example <price
                // xsi:nil="true"/>.
                if (_items[i] == _classDef.getReplica()._nullInstance) {
                    finalOut.write('<');
                    finalOut.write(name);
                    finalOut.write(" xsi:nil=\"true\"/>");
                } else {
                    String start = new StringBuffer().append('<').append(name).append('>').toString();
                    String end = new StringBuffer().append("</").append(name).append('>').toString();
            
                    // Marshall the value
                    AttributeType attrType = attrDef.getAttributeType();
                    if (attrType == AttributeType.Relationship) {
                        // Relationship attribute = link
                        Hashtable instances =_classDef.getReplica().getClasses()._refInstances;
                        // A plain reference is written as the letter i followed by the target's
                        // id. Example: id 7 gives <owner>i7</owner>. A multi-valued reference
                        // repeats the element once per target.
                        if (!(attrDef.isCompositionMode())) {
                            if (attrDef.isMultiValuated()) {
                                Instance[] insts = (Instance[])_items[i];
                                for (int j=0; j<insts.length; j++) {
                                    finalOut.write(start);                            
                                    finalOut.write('i');
                                    finalOut.write((String) instances.get(insts[j]));
                                    finalOut.write(end);                            
                                }
                            } else {
                                Instance inst = (Instance)_items[i];
                                finalOut.write(start);                            
                                finalOut.write('i');
                                finalOut.write((String) instances.get(inst));
                                finalOut.write(end);                            
                            }
                        } else {
                            // A composed part is written inline: the attribute element wraps the
                            // part's own class element and its content.
                            if (attrDef.isMultiValuated()) {
                                Instance[] insts = (Instance[])_items[i];
                                for (int j=0; j<insts.length; j++) {
                                    finalOut.write(start);                            
                                    insts[j].marshallComposition(finalOut);
                                    finalOut.write(end);                            
                                }
                            } else {
                                Instance inst = (Instance)_items[i];
                                finalOut.write(start);                            
                                inst.marshallComposition(finalOut);
                                finalOut.write(end);                            
                            }
                        }
                    } else {
                        // Other attribute types
                        if (attrDef.isMultiValuated()) {
                            String[] values = attrType.getStringsFromObject(_items[i]);
                            // For strings, an empty value becomes a self-closing element and any
                            // other value is escaped with Util.encodeValue. Values of other types
                            // are written as their string forms without escaping.
                            if  (attrType == AttributeType.String) {
                                // Multi-valued attributes repeat the same element name once per
                                // value.
                                for (int j=0; j<values.length; j++) {
                                    if (values[j].length() == 0) {
                                        finalOut.write('<');
                                        finalOut.write(name);
                                        finalOut.write("/>");
                                    } else {
                                        finalOut.write(start);                            
                                        finalOut.write(Util.encodeValue(values[j]));
                                        finalOut.write(end);                            
                                    }
                                }
                            } else {
                                for (int j=0; j<values.length; j++) {
                                    finalOut.write(start);                            
                                    finalOut.write(values[j]);
                                    finalOut.write(end);                            
                                }
                            }
                        } else {
                            String value = attrType.getStringFromObject(_items[i]);
                            if  (attrType == AttributeType.String) {
                                if (value.length() == 0) {
                                    finalOut.write('<');
                                    finalOut.write(name);
                                    finalOut.write("/>");
                                } else {
                                    finalOut.write(start);                            
                                    finalOut.write(Util.encodeValue(value));
                                    finalOut.write(end);                            
                                }
                            } else {
                                finalOut.write(start);                            
                                finalOut.write(value);
                                finalOut.write(end);                            
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes a composed part inside its class element. When the part is coupled, one element is
     * written for each group member, and each element carries its own id and the ids of the
     * others.
     */
    private void marshallComposition(Writer finalOut) throws IOException {
        if (_relatedInstances != null) {
            // We have to create "coupled" intances and use 
            // multi-reference feature (ref attribute)
    
            Hashtable instances =_classDef.getReplica().getClasses()._refInstances;
    
            // Loop on related instances ; put "this" in first position
            Instance[] insts = new Instance[_relatedInstances.length];
            // This instance goes first so that the element directly inside the attribute is the
            // part that was referenced; the other members follow in group order.
            insts[0] = this;
            int ind=1;
            for (int i=0 ; i<_relatedInstances.length; i++) {
                if (_relatedInstances[i] != this) {
                    insts[ind++] = _relatedInstances[i];
                }
            }
            for (int i=0 ; i<insts.length; i++) {
                Instance inst = insts[i];
                String name = inst._classDef.getXmlEncodedName();

                // Ids come from the same _refInstances table as plain references and are written
                // with the i prefix. Example: this with id 1 and partner with id 2 give <C id="i1"
                // ref="i2">...</C><D id="i2" ref="i1">...</D>.
                String myId = (String) instances.get(inst);

                finalOut.write('<');
                finalOut.write(name);
                finalOut.write(" id=\"i");
                finalOut.write(myId);
                finalOut.write('\"');
        
                finalOut.write(" ref=\"");
                boolean used = false;
                // The ref value lists every other member's id, separated by single spaces and
                // without a leading space.
                for (int j=0; j<insts.length; j++) {
                    if (insts[j]!=inst) {
                        if  (!used) {
                            used = true;
                        } else {
                            finalOut.write(' ');
                        }

                        finalOut.write('i');
                        finalOut.write((String) instances.get(insts[j]));
                    }
                }
    
                finalOut.write("\">");
                // Each member's own slots are written inside its element by marshall, so nested
                // compositions recurse through marshallComposition.
                insts[i].marshall(finalOut);
                finalOut.write("</");
                finalOut.write(name);
                finalOut.write('>');
            }
        } else {
            // An uncoupled part is simply its class element wrapped around its marshalled slots.
            String name = _classDef.getXmlEncodedName();
            finalOut.write('<');
            finalOut.write(name);
            finalOut.write('>');
    
            marshall(finalOut);
    
            finalOut.write("</");
            finalOut.write(name);
            finalOut.write('>');
        }
    }

    /**
     * A coupled instance is cloned together with its whole group, and every clone gets one new
     * shared array; the clone returned is the one at this instance's position in the group.
     */
    private Instance cloneInstance() {
        if (_relatedInstances != null) {
            // Clone all "coupled" instances together so that the clones
            // share their own related instances array
            Instance[] relInsts = new Instance[_relatedInstances.length];
            int resultPos = -1;

            // this is located by identity while every member is being cloned in the same loop.
            for (int i=0 ; i<_relatedInstances.length; i++) {
                if (_relatedInstances[i] == this) {
                    resultPos = i;
                }

                relInsts[i] = _relatedInstances[i].cloneSingleInstance();
                relInsts[i]._relatedInstances = relInsts;
            }

            return relInsts[resultPos];
        } else {
            return cloneSingleInstance();
        }
    }


    /**
     * Copies plain values deeply through a binary stream round trip. Relationship values and the
     * cleared marker are held aside and filled in afterwards. The new instance's _relatedInstances
     * stays null; cloneInstance sets it for groups.
     */
    private Instance cloneSingleInstance() {
        Instance inst = new Instance();
        inst._classDef = _classDef;

        if (_items != null) {
            Object[] tmpItems = new Object[_items.length];
            AttributeDefList attrList = _classDef.getAttributes();
            NullInstance nullInstance = _classDef.getReplica()._nullInstance;
    
            // Loop on all attributes and save Related instances
            // (we don't serialize them)
            for (int j=0; j<_items.length; j++) {
                // Cleared markers and relationship values are moved into tmpItems and their slots
                // emptied, so only plain values go through the stream. This lets the clone point
                // at the replica's own marker later, which the == checks elsewhere need.
                if (_items[j] != null) {
                    if (_items[j] == nullInstance) {
                        tmpItems[j] = _items[j];
                        _items[j] = null;
                    } else {
                        AttributeDef attr = attrList.getItem(j);
                        AttributeType attrType = attr.getAttributeType();
            
                        if (attrType == AttributeType.Relationship) {
                            tmpItems[j] = _items[j];
                            _items[j] = null;
                        }
                    }
                }
            }
        
            // Clone the items array
            try {
                // The slot array is written to memory and read back, so the clone gets its own
                // copies of the plain values.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                ObjectOutputStream objOut = new ObjectOutputStream(stream, false);

                objOut.writeObject(_items);
                objOut.finish();

                ObjectInputStream objIn = new ObjectInputStream(new ByteArrayInputStream(stream.toByteArray()), false);
                inst._items = (Object[])objIn.readObject();
                objIn.finish();
            } catch (IOException e) {
                // An IOException is only printed, and then inst._items is not assigned here.
                e.printStackTrace();
            }
    
            // Loop on all attributes and get Related instances
            for (int j=0; j<_items.length; j++) {
                if (tmpItems[j] != null) {
                    _items[j] = tmpItems[j];
                    if (_items[j] != nullInstance) {
                        AttributeDef attr = attrList.getItem(j);
        
                        // Composed parts are cloned recursively, coupled groups included, so the
                        // copy owns its parts. Plain references keep pointing at the same target
                        // instances.
                        if (attr.isCompositionMode()) {
                            Instance[] insts;
                            Instance[] otherInsts;

                            if (attr.isMultiValuated()) {
                                insts = (Instance[])_items[j];
                            } else {
                                insts = new Instance[1];
                                insts[0] = (Instance)_items[j];
                            }
            
                            otherInsts = new Instance[insts.length];
                            for (int k=0; k<insts.length; k++) {
                                otherInsts[k] = insts[k].cloneInstance();
                            }
        
                            if (attr.isMultiValuated()) {
                                inst._items[j] = otherInsts;
                            } else {
                                inst._items[j] = otherInsts[0];
                            }
                        } else {
                            inst._items[j] = _items[j];
                        }
                    } else {
                        // A cleared slot gets the same replica marker object, so isCleared on the
                        // clone still matches by identity.
                        inst._items[j] = nullInstance;
                    }
                }
            }
        }
        return inst;
    }
}
