/*
 * A tree node that holds a tag, attribute name/value pairs, optional text content and an ordered
 * list of children. The attribute and child Vectors are created only on first write. Until then,
 * reads return null, zero or a shared empty enumeration instead of touching a Vector.
 */
package com.lanvebex.catjsystem.catjsyxmlapp;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public class CATXmlDefaultNode implements ICATXml,Serializable
{
    String   _tag;
    /**
     * _attributeNames and _attributeValues are parallel: the value for the name at index i sits at
     * index i of _attributeValues. Both are null until the first attribute is set.
     */
    Vector   _attributeNames;
    Vector   _attributeValues;
    String   _content;
	Vector _children;

    public CATXmlDefaultNode(ICATXml Xml) {
    }
    
    public CATXmlDefaultNode(String tag) {
    	_tag=tag;
    }

	public void addChild(ICATXml child) {
		if (_children == null) {
			_children = new Vector();
		}
		_children.addElement(child);
	}
	public void removeChild(ICATXml child) {
		if (_children != null)
			_children.removeElement(child);
	}
    
	public void addChildAtBegin(ICATXml child) {
		if (_children == null) _children = new Vector();
		_children.insertElementAt(child, 0);
	}

	public Enumeration getChildren() {
		if (_children==null) 
			return emptyEnumerator;
		return _children.elements();
	}

	public void setTag(String tag) {
		_tag= tag;
		
	}
	public String getTag() {
		return _tag;
	}

	/**
	 * Replaces the value when the name is already present and appends the pair otherwise. Names
	 * are compared with equals, so setting "a" twice keeps a single entry holding the second
	 * value.
	 */
	public void setAttributeValue(String name, String value) {
		if (_attributeNames == null) {
			_attributeNames= new Vector();
			_attributeValues= new Vector();
		}
		int index= _attributeNames.indexOf(name, 0);
		if (index == -1) {
			_attributeNames.addElement(name); _attributeValues.addElement(value);
		} else {
			_attributeValues.setElementAt(value, index);
		}		
	}

	/**
	 * Appends the first len pairs as given, without looking for names already present, then calls
	 * endAttributes, which is an empty hook here. With len 0 on a node with no attributes, both
	 * Vectors stay null.
	 */
	protected void setAttributeValues(int len, String[] names, String[] values) {
		if (_attributeNames == null && len>0) {
			_attributeNames= new Vector(len);
			_attributeValues= new Vector(len);
		}
		for (int ind = 0; ind<len ; ind++) {
			_attributeNames.addElement(names[ind]); _attributeValues.addElement(values[ind]);
		}
		endAttributes();
	}
	public void endAttributes() {
	
	}
	public int countChildren() {
		if (_children == null) return 0;
		return _children.size();
	}
	/**
	 * Returns the value of the first matching name, or null when the node has no attributes or the
	 * name is absent.
	 */
	public String getAttributeValue(String name) {
		if (_attributeNames == null) return null;
		int index= _attributeNames.indexOf(name, 0);
		if (index == -1) return null;
        return (String) _attributeValues.elementAt(index);
	}
	public Enumeration getAttributeNames() {
		if (_attributeNames==null) return emptyEnumerator;
		return _attributeNames.elements();
	}

	public void setContent(String content) {
		_content= content;
		
	}
	public String getContent() {
		return _content;
	}
	
	/**
	 * One stateless instance serves every empty node. Its nextElement throws
	 * NoSuchElementException, which CATXMLNode.getFirstChild catches to return null.
	 */
	private static EmptyEnumerator emptyEnumerator=new EmptyEnumerator();
	
	private static class EmptyEnumerator implements Enumeration {

		EmptyEnumerator () {
			
		}
		public boolean hasMoreElements() {
			return false;
		}

		public Object nextElement() {
			  throw new NoSuchElementException();		
		}
		
	}
}
