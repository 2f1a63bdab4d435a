package com.lanvebex.catjsystem.catjsyreplica;

import java.lang.reflect.Array;

/**
 * The type of an attribute: a value type, or Relationship (a link to instances). Each type is one
 * shared object, compared with ==; it is named in XML Schema terms (xs:string, ...). Inside this
 * class, String, Integer, Double and Boolean are the type objects: the java.lang classes are named
 * in full.
 */
public class AttributeType {

  public static final AttributeType String = new AttributeType("xs:string", java.lang.String.class);
  public static final AttributeType Integer = new AttributeType("xs:int", java.lang.Integer.class);
  public static final AttributeType Double = new AttributeType("xs:double", java.lang.Double.class);
  public static final AttributeType Boolean = new AttributeType("xs:boolean", java.lang.Boolean.class);
  /** Values are Instance (Instance[] when multi-valued). */
  public static final AttributeType Relationship = new AttributeType("xs:IDREF", Instance.class);

  private static final AttributeType[] TYPES = {String, Integer, Double, Boolean, Relationship};

  private AttributeType(java.lang.String anXmlType, Class aClass) {
    _xmlType = anXmlType;
    _class = aClass;
  }

  /**
   * Retrieves the type with the given XML Schema name, else null.
   */
  public static AttributeType get(java.lang.String anXmlType) {
    for (int i=0; i<TYPES.length; i++)
      if (TYPES[i]._xmlType.equals(anXmlType)) return TYPES[i];
    return null;
  }

  public java.lang.String getXmlType() {
    return _xmlType;
  }

  /**
   * True if anObject is a value of this type, or (multi-valued) an array of this type without null.
   */
  public boolean isValidObject(boolean aMultiValuated, Object anObject) {
    if (!aMultiValuated) return _class.isInstance(anObject);
    if (anObject == null || anObject.getClass().getComponentType() != _class) return false;
    Object[] values = (Object[])anObject;
    for (int i=0; i<values.length; i++)
      if (values[i] == null) return false;
    return true;
  }

  /**
   * True if the text of each value is at most aLength characters long. A relationship has no length.
   */
  public boolean isLengthConstraintVerified(boolean aMultiValuated, int aLength, Object anObject) {
    if (this == Relationship) return true;
    java.lang.String[] values = aMultiValuated ? getStringsFromObject(anObject)
                                               : new java.lang.String[] {getStringFromObject(anObject)};
    for (int i=0; i<values.length; i++)
      if (values[i].length() > aLength) return false;
    return true;
  }

  public java.lang.String getStringFromObject(Object anObject) {
    return anObject.toString();
  }

  public java.lang.String[] getStringsFromObject(Object anObject) {
    Object[] values = (Object[])anObject;
    java.lang.String[] strings = new java.lang.String[values.length];
    for (int i=0; i<values.length; i++) strings[i] = getStringFromObject(values[i]);
    return strings;
  }

  /**
   * Makes a value (or, multi-valued, an array) from its texts. A relationship keeps the texts: they
   * are the ids of the instances, resolved once all are read.
   */
  public Object getObjectFromStrings(boolean aMultiValuated, java.lang.String[] aStrings) {
    if (this == Relationship || this == String) return aMultiValuated ? aStrings : aStrings[0];
    Object[] values = (Object[])Array.newInstance(_class, aStrings.length);
    for (int i=0; i<aStrings.length; i++) {
      if (this == Integer) values[i] = java.lang.Integer.valueOf(aStrings[i]);
      else if (this == Double) values[i] = java.lang.Double.valueOf(aStrings[i]);
      else values[i] = java.lang.Boolean.valueOf(aStrings[i]);
    }
    return aMultiValuated ? values : values[0];
  }

  public java.lang.String toString() {
    return _xmlType;
  }

  private java.lang.String _xmlType;
  private Class _class;
}
