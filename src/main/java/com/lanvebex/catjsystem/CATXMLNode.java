package com.lanvebex.catjsystem;

import com.lanvebex.catjsystem.catjsyxmlapp.CATXmlApplication;
import com.lanvebex.catjsystem.catjsyxmlapp.CATXmlDefaultNode;
import com.lanvebex.catjsystem.catjsyxmlapp.ICATXml;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

/**
 * Class that represents an XML Node.
 *
 * A node is characterized by:
 * <ul>
 * <li>a tag, for instance "Product", "Part", "Assembly"...
 * <li>attributes: a list of attributes. An attribute is a name/value pair.<BR>
 *     For instance: partNumber = L32-100.
 * <li>an optional content.
 * <li>a list of child nodes.
 * </ul>
 *
 * Trees of nodes are read with {@link #createNode(Reader)}; any element tag is accepted.
 **/
public class CATXMLNode extends CATXmlDefaultNode
{

  /**
   * Shared by every call to createNode. Its name "CATXMLNode" also switches off the XML Schema
   * namespace check, and a root element with this tag is read as a wrapper.
   */
  static CATXmlApplication _xmlapp = new CATXmlApplication("CATXMLNode");
  
  static {
	  // Every element read becomes a CATXMLNode built through the (ICATXml) constructor. That is
	  // what lets createNode cast its result without a check.
	  _xmlapp.allowAnyElement(CATXMLNode.class);
  }
  
   /**
    * Construct a new CATXMLNode
    */
   public CATXMLNode(ICATXml xml){
     super(xml);
   }

   public CATXMLNode(String tag){
	   super(tag);
	}

   /**
   * Adds the specified child <code>CATXMLNode</code> to this object.
   *
   * @param oNode  the node to be added to this object.
   * @see com.lanvebex.catjsystem.CATXMLNode#addNode
   * @see com.lanvebex.catjsystem.CATXMLNode#removeNode
   */
   public void addNode(CATXMLNode oNode)
   {
      // A null node is ignored rather than added.
      if (oNode == null) return;
      addChild(oNode);
   }

   /**
   * Adds the specified child <code>CATXMLNode</code>
   * at the first position.
   * @param oNode the node that will be added to this object at the first position (0).
   * @see com.lanvebex.catjsystem.CATXMLNode#addNode
   * @see com.lanvebex.catjsystem.CATXMLNode#removeNode
   */
    public void addNodeAtBegin(CATXMLNode oNode){
	  addChildAtBegin(oNode);
    }

  /**
   * Removes the specified child <code>CATXMLNode</code> from this object.
   *
   * @param oNode  the node to be removed from this object.
   * @see com.lanvebex.catjsystem.CATXMLNode#addNode
   * @see com.lanvebex.catjsystem.CATXMLNode#removeNode
   */
   public void removeNode(CATXMLNode oNode)
   {
      if (oNode == null) return;
      removeChild(oNode);
   }

   /**
    * Creates an XML node tree from a character stream.
    *
    * @param aXMLNode the reader providing the XML
    * @return An Xml Tree, or null if it could not be read.
    */
   public static CATXMLNode createNode(Reader aXMLNode)
    {
      // Parse errors are logged and give null. A root tagged "CATXMLNode" produces no node itself:
      // each direct child becomes the result in turn. For example,
      // <CATXMLNode><A/><B/></CATXMLNode> returns B, and an empty wrapper returns null.
      return (CATXMLNode) _xmlapp.readXmlStream(aXMLNode);
    }
   /**
    * Creates an XML node tree from a file (UTF-8).
    *
    * @return An Xml Tree, or null if it could not be read.
    */
   public static CATXMLNode createNode(File aXMLFile)
    {
      try (Reader reader = new FileReader(aXMLFile, StandardCharsets.UTF_8))
      {
        return createNode(reader);
      }
      catch (Exception e)
      {
        return null;
      }
    }
   /**
    * Returns the value of an attribute if the
    * attribute is found, else it returns the default value
    * (second argument).
    *
    * For instance, given the line:
    * &lt;Part Title="Wheel" Number="1"&gt;
    *
    * call to "Part".getAttr("Title", "")
    * will return "Wheel".
    *
    * call to "Part".getAttr("foo", "")
    * will return "".
    *
    * @param AttributeName
    *              The name of the attribute.
    *
    * @param DefaultValue
    *              A Default value that is returned if
    *              the attribute is not found.
    *
    * @return the value of the attribute, or the default value.
    */
   public String getAttr(String AttributeName, String DefaultValue)
   {
     String value = getAttributeValue(AttributeName);
     // Only a missing attribute gives the default. An attribute present with an empty value
     // returns "".
     if (value == null) return DefaultValue;
     return value;
   }


   /**
    * Tests the value of an attribute.
    * For instance, given the line:
    * &lt;Part Title="Wheel"&gt;
    * a call to "Part".attrIs("Title", "Wheel")
    * will return true,
    * and a call to  "Part".attrIs("foo", "Wheel")
    * will return false.
    *
    * @param AttributeName
    *              The name of the attribute to be tested.
    *
    * @param Value
    *              The value to be matched.
    *
    * @return true if the value of the attribute matches the user
    *              input (or both are absent); false otherwise.
    */
   public boolean attrIs(String AttributeName, String Value)
   {
     String value = getAttributeValue(AttributeName);
     // A missing attribute matches only a null Value.
     if (value == null) {
       return Value == null;
     }
     return value.equals(Value);
   }

   /**
    * Returns the first (in document order) child node of the current node.
    *
    * @return a CATXMLNode that represents the first child,
    *              null if no such node is found.
    */
   public CATXMLNode getFirstChild()
   {
     // A childless node's enumeration throws NoSuchElementException, and a child that is not a
     // CATXMLNode fails the cast. Both cases return null.
     Enumeration e = getChildren();
     try {
       return (CATXMLNode)e.nextElement();
     } catch (Exception ex) {
     }
     return null;
   }

   /**
    * Returns the content of the node, the string attached to the node.
    *
    * @return the node content
    */
   public String getFirstContent()
   { return getContent();  }


   /**
    * Sets the content of the node, the string attached to the node.
    *
    * @param oNodeContent The node content
    */
   public void setFirstContent(String oNodeContent)
   { setContent(oNodeContent);  }

  /**
   * Matches the current node Tag with a Tag value.
   *
   * For instance, given the line: &lt;Part&gt;,
   * a call to anyCATXMLNode.tagIs("Part")
   * will return true,
   * a call to anyCATXMLNode.tagIs("Product")
   * will return false.
   *
   * @param Tag the Tag that is compared to the
   *              current tag of the node.
   *
   * @return true if the value of the Tag matches the user
   *              input; false otherwise.
   */
   public boolean tagIs(String Tag)
   {
     String tag = getTag();
     // A node with no tag matches only a null Tag.
     if (tag == null) {
       return Tag == null;
     }
     return tag.equals(Tag);
   }

}
