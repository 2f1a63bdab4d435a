/*
 * Keeps a replica's class definitions in a Vector ordered by name, ignoring an added classdef
 * whose name is already present and clearing the replica's runtime view reference after each
 * change. Removing a classdef also removes, recursively, each classdef whose extended classdef is
 * the removed one. The set streams its replica and vector, and writes an XML Schema key, element
 * declaration and complex type per classdef. Writing instances goes through
 * createInstanceHashtable, which gives string IDs to instances others point to, and
 * deleteInstanceHashtable drops that table; reading goes through resolveInstanceReferences, which
 * turns parsed ID strings back into instances and links extensions to the instances they extend.
 */
package com.lanvebex.catjsystem.catjsyreplica;

import com.lanvebex.catjsystem.binarystream.ObjectInputStream;
import com.lanvebex.catjsystem.binarystream.ObjectOutputStream;
import com.lanvebex.catjsystem.binarystream.Streamable;

import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ClassDefSet implements Streamable, IClassDefSet {

  /**
   * Constructs an empty classdef set.
   * @param aReplica the parent replica.
   */
  protected ClassDefSet(Replica aReplica) {
    // The set starts empty; the replica is bound to every classdef added later and is told to
    // clear its runtime view reference after each add or remove.
    _replica = aReplica;
  }
  
  /**
   * Retrieves the classdef number.
   */
  public int getCount() {
    return _classDefs.size();
  }

  /**
   * Retrieves the classdef at index.
   */
  public ClassDef getItem(final int anIndex) {
    return (ClassDef)_classDefs.elementAt(anIndex);
  }
  
  /**
   * Retrieves the classdef with name aName.
   */
  public ClassDef getItem(final String aName) {
    // Linear scan returning the first classdef whose name equals aName; a null or unknown name
    // yields null.
    Enumeration e = _classDefs.elements();
    while (e.hasMoreElements()) {
      ClassDef classDef = (ClassDef)e.nextElement();
      if (classDef.getName().equals(aName)) return classDef;
    }
    return null;
  }
  
  
  /**
   * A null classdef throws IllegalArgumentException; a name already present returns silently, so
   * the existing classdef stays and the new one is neither added nor bound to the replica.
   */
  protected void add(ClassDef aClassDef) {
    if (aClassDef == null) throw new IllegalArgumentException();
    String sName = aClassDef.getName();
    if (getItem(sName) != null) {
      return;
    }
    // Binding happens only after the duplicate check, so a rejected classdef keeps its previous
    // replica.
    aClassDef.setReplica(_replica);
    
      // Insert it where required in order to be sorted. 
      for (int i=0; i<_classDefs.size(); i++) {
        ClassDef classDef = (ClassDef)_classDefs.elementAt(i);
        // Inserts before the first name that sorts at or after the new one; e.g. with "A","C" and
        // adding "B", "A" compares below, "C" compares above, so "B" goes at index 1 giving A,B,C.
        // Equal names cannot reach here because duplicates returned earlier.
        if (classDef.getName().compareTo(sName) >= 0) {
          _classDefs.insertElementAt(aClassDef, i);
          _replica.clearRuntimeViewReference();
          return;
        }
      }
      // Reached when the set is empty or every existing name sorts before the new one, so it goes
      // last.
      _classDefs.addElement(aClassDef);
    _replica.clearRuntimeViewReference();
  }

  
  /**
   * return true if aName is in this list, else false.
   */
  public boolean includes(String aName) {
    return (indexOf(aName) != -1);
  }


  /**
   * return true if aClassDef is in this list, else false.
   */
  public boolean includes(ClassDef aClassDef) {
    return (indexOf(aClassDef) != -1);
  }


  /**
   * return the index in this classdef set of aClassDef, else -1.
   */
  public int indexOf(ClassDef aClassDef) {
    // Delegates to Vector.indexOf, so matching follows ClassDef.equals rather than the name.
    return _classDefs.indexOf(aClassDef, 0);
  }
  
  /**
   * A null name gives -1; otherwise the index of the first classdef whose name equals aName.
   */
  public int indexOf(String aName) {
    if (aName == null) return -1;
    for (int i=0; i<_classDefs.size(); i++) {
      ClassDef classDef = (ClassDef)_classDefs.elementAt(i);
      if (classDef.getName().equals(aName)) return i;
    }
    return -1;
  }

  /**
   * Removes the classdef aClassDef.
   */
  public void remove(ClassDef aClassDef) {
    int index = indexOf(aClassDef);
    if (index != -1) remove(index);
  }
  
  /**
   * Removes the classdef with name aName.
   */
  public void remove(String aName) {
    int index = indexOf(aName);
    if (index != -1) remove(index);
  }

  /**
   * Removes the classdef with index anIndex.
   */
  public void remove(int anIndex) {
    // An out-of-range index is ignored without error and leaves the runtime view reference
    // untouched.
    if (anIndex < 0 || anIndex >= _classDefs.size()) return;
    Vector derivedClassDefs = null;
    // Derived classdefs are gathered before the removal, because removing shifts indices in the
    // vector being scanned.
    ClassDef parentClassDef = (ClassDef)_classDefs.elementAt(anIndex);
    for (Enumeration e=_classDefs.elements(); e.hasMoreElements();) {
      ClassDef classDef = (ClassDef)e.nextElement();
      // The removed classdef is skipped even if it names itself as extended, which would otherwise
      // make the recursive removal reach it again.
      if (classDef != parentClassDef && classDef.getExtendedClassDef() == parentClassDef) {
        if (derivedClassDefs == null) derivedClassDefs = new Vector();
        derivedClassDefs.addElement(classDef);
      }
    }
    
    // The parent is removed first, so the recursive calls below scan a vector that no longer holds
    // it.
    _classDefs.removeElementAt(anIndex);

    if (derivedClassDefs != null) {
      for (Enumeration e=derivedClassDefs.elements(); e.hasMoreElements();) {
        ClassDef derivedClassDef = (ClassDef)e.nextElement();
        // Goes through remove(ClassDef), which finds the current index and calls remove(int)
        // again, so a whole chain of classdefs extending one another is removed and each level
        // clears the runtime view reference.
        remove(derivedClassDef);
      }
    }
    
    _replica.clearRuntimeViewReference();
  }
  
  //-----------------------------------------------------------
  // Streamable
  //-----------------------------------------------------------
  
  /**
   * Reads all the attributes.
   */
  public void readObject(ObjectInputStream aStream) throws IOException {
    // Must read in the same order writeObject writes: the replica, then the vector of classdefs.
    _replica = (Replica)aStream.readObject();
    _classDefs = (Vector)aStream.readObject();
  }  

  /**
   * Writes all the attributes.
   */
  public void writeObject(ObjectOutputStream aStream) throws IOException {
    aStream.writeObject(_replica);
    aStream.writeObject(_classDefs);
  }
  
  
  
  //----------------
  // Marshalling
  //----------------

  protected ClassDefSet() {
  }
  

  /**
   * Writes an xs:key for each classdef, plus an xs:keyref to the master for extensions.
   */
  protected void marshallKeys(final Writer aWriter) throws IOException {
    // For each classdef, an xs:key selects elements named by its encoded name and keys them on
    // @id; an extension also gets an xs:keyref named master name plus its own name, e.g. master
    // "Person" and extension "Employee" give keyref "PersonEmployee" refer="Person", matching the
    // extension's @ref.
    Enumeration e = _classDefs.elements();
    while (e.hasMoreElements()) {
      ClassDef classDef = (ClassDef)e.nextElement();
      String sName = classDef.getXmlEncodedName();
      aWriter.write("<xs:key name=\"");
      aWriter.write(sName);
      aWriter.write("\">");
      aWriter.write("<xs:selector xpath=\"");
      aWriter.write(sName);
      aWriter.write("\" />");
      aWriter.write("<xs:field xpath=\"@id\" />");
      aWriter.write("</xs:key>");
      if (classDef.isAnExtension()) {
      	String sMasterName = classDef._master.getXmlEncodedName();
      	aWriter.write("<xs:keyref name=\"");
      	aWriter.write(sMasterName);
      	aWriter.write(sName);
      	aWriter.write("\" refer=\"");
      	aWriter.write(sMasterName);
      	aWriter.write("\">");
      	aWriter.write("<xs:selector xpath=\"");
      	aWriter.write(sName);
      	aWriter.write("\" />");
      	aWriter.write("<xs:field xpath=\"@ref\" />");
      	aWriter.write("</xs:keyref>");
      }
    }
  }


  /**
   * Writes an xs:element declaration for each classdef.
   */
  protected void marshallElements(final Writer aWriter) throws IOException {
    Enumeration e = _classDefs.elements();
    while (e.hasMoreElements()) {
      String sName = ((ClassDef)e.nextElement()).getXmlEncodedName();
      aWriter.write("<xs:element name=\"");
      aWriter.write(sName);
      aWriter.write("\" type=\"");
      aWriter.write(sName);
      // Each classdef element may occur zero or more times and is declared unqualified.
      aWriter.write("\" minOccurs=\"0\" maxOccurs=\"unbounded\" form=\"unqualified\"/>");
    }
  }


  /**
   * Writes the complex type of each classdef.
   */
  protected void marshallComplexTypes(final Writer aWriter) throws IOException {
    Enumeration e = _classDefs.elements();
    while (e.hasMoreElements())
      ((ClassDef)e.nextElement()).marshall(aWriter, true);
  }


  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("ClassDefs=").append(_classDefs);
    return sb.toString();
  }
  
  
  /**
   * Compares classdefs position by position with ClassDef.isEqual, so both sets must hold them in
   * the same order; the replica is not compared.
   */
  public boolean isEqual(Object anObject) {
    if (anObject == null || !(anObject instanceof ClassDefSet)) return false;
    ClassDefSet cds = (ClassDefSet)anObject;
    if (_classDefs.size() != cds._classDefs.size()) return false;
    for (int i=0; i<_classDefs.size(); i++) {
      ClassDef classDef1 = (ClassDef)_classDefs.elementAt(i);
      ClassDef classDef2 = (ClassDef)cds._classDefs.elementAt(i);
      if (!classDef1.isEqual(classDef2)) return false;
    }
    return true;
  }
  
  

  //------------------------------------------------------------------------------------------
  //  Instances Hashtable
  //------------------------------------------------------------------------------------------

  /**
   * Algorithm:
   *  1- Compute all composition children instances (they are called orphans).
   *  2- Compute all the rest.
   *  3- Allocate an ID to all instances already in the hashtable + all orphans' related. 
   * 
   */
  protected void createInstanceHashtable() {
    // Get orphan instances
    Vector orphanInstances = new Vector();
    // Relation instances may span through different classdefs. We opted to build a table for all instances in the replica.
    _refInstances = new Hashtable();
    // One counter runs across all classdefs, so IDs are unique in the whole replica and go "0",
    // "1", "2" in the order instances are first met.
    int iID = 0;
    for (Enumeration e=_classDefs.elements(); e.hasMoreElements();) {
      ClassDef classDef = (ClassDef)e.nextElement();
      
      // Put instances that are referred to in a Hashtable (the refCounterID)
      AttributeDefList attributeDefs = classDef.getAttributes();
      // The attribute index i is also the value index on each instance, so every defined,
      // non-cleared non-composition relationship value gives its target instance an ID.
      for (int i=0; i<attributeDefs.getCount(); i++) {
        AttributeDef attributeDef = attributeDefs.getItem(i);
        // Put all referenced not-composition related instances into a hashtable. 
        if (attributeDef.getAttributeType() == AttributeType.Relationship &&
            !attributeDef.isCompositionMode()) {
          boolean multiValuated = attributeDef.isMultiValuated();
          InstanceSet instances = classDef.getInstances();
          for (int j=0; j<instances.getCount(); j++) {
            Instance instance = instances.getItem(j);
            if (!instance.isDefined(i) || instance.isCleared(i)) continue;
            if (multiValuated) {
              Instance[] instArray = (Instance[])instance.getValue(i);
              for (int k=0; k<instArray.length; k++) {
                // An instance already in the table keeps its first ID, so an instance referred to
                // many times is numbered once.
                if (_refInstances.get(instArray[k]) == null) {
                  _refInstances.put(instArray[k], String.valueOf(iID++));
                }
              }
            }
            else {
              Instance relInstance = (Instance)instance.getValue(i);
              if (_refInstances.get(relInstance) == null) {
                _refInstances.put(relInstance, String.valueOf(iID++));
              }
            }
          }            
        }
      }
      
      // Now put orphan-related instances
      InstanceSet instances = classDef.getInstances();
      for (int j=0; j<instances.getCount(); j++) {
        Instance instance = instances.getItem(j);
        // Collects, depth first, every instance reached through composition relationships from
        // this one.
        getOrphanInstances(instance, orphanInstances);
        
        // If a non-extension instance has been extended, then we give it an ID from now on.
        if (!classDef.isAnExtension() && instance._relatedInstances != null && _refInstances.get(instance) == null) {
          _refInstances.put(instance, String.valueOf(iID++));
        }
      }
    }
    
    // Treat all orphan-related instances
    for (Enumeration e=orphanInstances.elements(); e.hasMoreElements();) {
      Instance orphanInstance = (Instance)e.nextElement();
      Instance[] instArray = orphanInstance._relatedInstances;
      if (instArray != null) {
        for (int j=0; j<instArray.length; j++) {
          Instance relInstance = instArray[j];                // Don't forget the other extensions
          if (_refInstances.get(relInstance) == null) {
            _refInstances.put(relInstance, String.valueOf(iID++));
          }
        }
      }
    }
  }
  
  
  /**
   * Adds each composed child before recursing into its own composed children; a child reachable by
   * more than one path is added once per path.
   */
  private void getOrphanInstances(Instance anInstance, Vector anOrphanVector) {
    for (int i=0; i<anInstance.getClassDef().getAttributes().getCount(); i++) {
      if (!anInstance.isDefined(i) || anInstance.isCleared(i)) continue;
      AttributeDef attributeDef = anInstance.getClassDef().getAttributes().getItem(i);
      if (attributeDef.getAttributeType() == AttributeType.Relationship && 
          attributeDef.isCompositionMode()) {
        if (attributeDef.isMultiValuated()) {
          Instance[] instArray = (Instance[])anInstance.getValue(i);
          for (int j=0; j<instArray.length; j++) {
            anOrphanVector.addElement(instArray[j]);
            getOrphanInstances(instArray[j], anOrphanVector);
          }
        }
        else {
          anOrphanVector.addElement(anInstance.getValue(i));
          getOrphanInstances((Instance)anInstance.getValue(i), anOrphanVector);
        }
      }
    }
  }
  
  
  protected void deleteInstanceHashtable() {
    _refInstances = null;
  }
  
  
  /**
   * Each entry of aMasterNames must contain a space: the text before the first space names the
   * master classdef and the rest names the extension, e.g. "Person Employee" sets Employee's
   * master to Person.
   */
  protected void resolveInstanceReferences(Vector aMasterNames, Hashtable anIDtoInstances, Hashtable anInstancetoIDs) {
    // Resolve master/extension references
    for (Enumeration e=aMasterNames.elements(); e.hasMoreElements();) {
      String sMasterName = (String)e.nextElement();
      int iSpaceIndex = sMasterName.indexOf(' ');
      String sClassDefName = sMasterName.substring(0, iSpaceIndex);
      String sExtendedName = sMasterName.substring(iSpaceIndex+1);
      ClassDef master = getItem(sClassDefName);
      ClassDef extension = getItem(sExtendedName);
      extension._master = master;
    }
    

    for (Enumeration e = _classDefs.elements(); e.hasMoreElements();) {
      ClassDef classDef = (ClassDef)e.nextElement();
      
      // Resolve the IDs of non-composition relationship values into instances
      AttributeDefList attributeDefs = classDef.getAttributes();
      // Parsed relationship values still hold ID strings, a String[] when multivalued or a String
      // otherwise, and are replaced by the instances anIDtoInstances maps them to; an ID with no
      // entry becomes null.
      for (int i=0; i<attributeDefs.getCount(); i++) {
        AttributeDef attributeDef = attributeDefs.getItem(i);
        if (attributeDef.getAttributeType() == AttributeType.Relationship &&
            !attributeDef.isCompositionMode()) {
          boolean multiValuated = attributeDef.isMultiValuated();
          InstanceSet instances = classDef.getInstances();
          for (int j=0; j<instances.getCount(); j++) {
            Instance instance = instances.getItem(j);
            if (!instance.isDefined(i) || instance.isCleared(i)) continue;
            if (multiValuated) {
              String[] sIDs = (String[])instance.getValue(i);
              Instance[] relInstances = new Instance[sIDs.length];
              for (int k=0; k<sIDs.length; k++) {
                Instance relInstance = (Instance)anIDtoInstances.get(sIDs[k]);
                relInstances[k] = relInstance;
              }
              instance.setValueFromParser(i, relInstances);
            }
            else {
              Instance relInstance = (Instance)anIDtoInstances.get((String)instance.getValue(i));
              instance.setValueFromParser(i, relInstance);
            }
          }
        
        }
      }
    }
    

    // Link all extensions to their non-extended top-levels through a shared array
    for (Enumeration e = anInstancetoIDs.keys(); e.hasMoreElements();) {
      // Only instances of extension classdefs are linked; their ID maps to the non-extended
      // instance carrying the same ID.
      Instance instance = (Instance)e.nextElement();
      if (!instance.getClassDef().isAnExtension()) continue;
      Instance nonExtended = (Instance)anIDtoInstances.get((String)anInstancetoIDs.get(instance));
      // The new array is one longer than the current shared one, or two when none exists; e.g.
      // base B extended by X then Y gives [B,X], then [B,X,Y], and every member is pointed at the
      // latest array so all share it. Order follows the Hashtable key enumeration.
      Instance[] extendedInstances = new Instance[(nonExtended._relatedInstances == null)? 2 : nonExtended._relatedInstances.length + 1];
      if (nonExtended._relatedInstances == null) {
        extendedInstances[0] = nonExtended;
        extendedInstances[1] = instance;
      }
      else {
        System.arraycopy(nonExtended._relatedInstances, 0, extendedInstances, 0, nonExtended._relatedInstances.length);
        extendedInstances[extendedInstances.length-1] = instance;
      }
      for (int i=0; i<extendedInstances.length; i++)
        extendedInstances[i]._relatedInstances = extendedInstances;
    }
  }
  
  
  //------------------------------------------------------------------------------------------
  //  Fields
  //------------------------------------------------------------------------------------------
  
  private Vector _classDefs = new Vector();
  /**
   * Bound to each added classdef and told to clear its runtime view reference after each change.
   */
  private Replica _replica;
  
    
   /*
   * Table of instances, used when writing the replica
   */
  protected transient Hashtable _refInstances;
  
}
