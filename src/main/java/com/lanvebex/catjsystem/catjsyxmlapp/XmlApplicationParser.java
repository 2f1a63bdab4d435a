/*
 * Builds a tree of ICATXml nodes from SAX-style callbacks that XmlFastParser.extract issues while
 * reading a Reader. Each document gets an Xml record, pushed on _xmlstack, whose stackppr stack
 * tracks the open elements. For each element, startElement asks the application (for a root) or
 * the parent's helper for a helper, creates the node through it and links it to its parent.
 * endElement passes the collected text to that helper and recycles the wrapper through _freeNodes.
 * The element node created at the top level is returned as the root.
 */
package com.lanvebex.catjsystem.catjsyxmlapp;

import com.lanvebex.catjsystem.catjsyxmlparser.ISaxParser;
import com.lanvebex.catjsystem.catjsyxmlparser.ParserAttributes;
import com.lanvebex.catjsystem.catjsyxmlparser.ParserException;
import com.lanvebex.catjsystem.catjsyxmlparser.Schema;
import com.lanvebex.catjsystem.catjsyxmlparser.XmlFastParser;

import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

class XmlApplicationParser extends Schema  implements ISaxParser  {
	private final XLogger _log= XLoggerFactory.getXLogger(getClass());
	Vector		_xsdNodes;
	ICATXml _firstNode;
	LightStack	_freeNodes;
	String _schemaLocation;
	boolean  _bFastParser;



	/**
	 * Scratch arrays reused for every element's attributes. They start with 20 slots, so only the
	 * first rlen entries handed to createInstance are meaningful.
	 */
	String []  _attributeNames,_attributeValues;


	XmlStack _xmlstack;
	Xml[] _xmls;

	CATXmlApplication _xmlapp;
	boolean _bProcessSchema=true;

	XmlApplicationParser () {			
		_xsdNodes= new Vector();
		_freeNodes= new LightStack();
		_attributeNames = new String[20]; _attributeValues = new String[20];
		_xmlstack= new XmlStack();
		_xmls  = new Xml[0];
	}
	
	
	/**
	 * Stores the application and options in fields that the callbacks read, then lets
	 * XmlFastParser drive them. The result is whatever startElement stored in _firstNode.
	 */
	ICATXml  parse(CATXmlApplication app, Reader reader, String resource, boolean bFastParser, boolean bValidating) {
		_xmlapp=app;
		_schemaLocation = resource;
		_bFastParser = bFastParser;

		try {
			// Errors are logged and give null, not the part built so far.
			if (_bFastParser) XmlFastParser.extract(this,reader);
		} catch (Exception ex) {
			_log.catching(ex);
			_firstNode = null;
		}
		_freeNodes=null;
		return _firstNode;
	}
	public String getSchemaLocation() {
		return _schemaLocation;
	}

	/**
	 * Callbacks invoked by the FastParser
	 * @param : differ depending on each method
	 */
	public void startDocument() throws ParserException
	{
		// Grows _xmls by one slot per document and copies the old entries, so every Xml record
		// seen stays reachable. The new record is initialised before it becomes the current one on
		// _xmlstack.
		Xml xml= new Xml();
		Xml[] list = _xmls;
		_xmls = new Xml[list.length+1];
		if (list.length>0)
			System.arraycopy(list,0,_xmls,0,list.length);
		_xmls[list.length]=xml;

		xml.init();
		_xmlstack.push(xml);
	}
	public void endDocument() throws ParserException
	{
		_xmlstack.getCurrentXml().term();
		_xmlstack.pop();
	}
	public void startPrefixMapping(String prefix, String uri) throws ParserException {
		_xmlstack.getCurrentXml().getNamespaces().put(prefix,uri);
	}
	public void endPrefixMapping(String prefix) throws ParserException {
		_xmlstack.getCurrentXml().getNamespaces().remove(prefix);
	}
	public void startElement(String ns, String tag, String qName,ParserAttributes attributes) throws ParserException
	{
		Xml xml = _xmlstack.getCurrentXml();
		LightStack stack = xml.getStackppr();
		if (xml.isSchema()) {
			throw new ParserException("This Parser does not support schema [XmlApplicationParser line 126]");
		}
		// Elements in the XML Schema namespace are rejected while _bProcessSchema is true.
		if (_bProcessSchema && ns.equals("http://www.w3.org/2001/XMLSchema"))
		{
			throw new ParserException("This Parser does not support schema [XmlApplicationParser line 220]");

		}
		else if (stack.isEmpty()) {
			// At the outermost element, the parser itself is pushed as a marker. If the tag equals
			// the application's name, the element is only a wrapper and no node is built for it.
			// Example: with an application named "CATXMLNode", parsing
			// <CATXMLNode><Part/></CATXMLNode> makes Part the returned root.
			if (_xmlapp._children != null || _xmlapp._bAllowAny) {
				stack.push(this);
				if (!tag.equals(_xmlapp._name)) {
					XmlNode xn= getXmlNode(null,tag,attributes);
					_firstNode =xn._node;
					stack.push(xn);
				}
			} else {
				// Without registered children or allow-any, every top-level tag is rejected, and a
				// namespaced one gets its own message.
				if (ns.length()!=0) {
					throw new ParserException("This Parser does not support external XSD [XmlApplicationParser line 240]");
				}
				throw new ParserException("invalid tag "+tag);
			}
		} else {
			Object xn = stack.peek();
			XmlNode last =null;
			// The marker on top means this element sits directly inside the wrapper element, so it
			// is created without a parent and stored in _firstNode.
			if (xn == this) {
				last = getXmlNode(null,tag,attributes);
				_firstNode =last._node;
			}
			else if (xn instanceof XmlNode) {
				last = getXmlNode((XmlNode)xn,tag,attributes);
			} else {
				throw new ParserException("unexpected tag "+tag);

			}
			stack.push(last);
		}
	}
	public void endElement(String ns,String tag, String qName) throws ParserException {
		Xml xml = _xmlstack.getCurrentXml();
		LightStack stack = xml.getStackppr();
		if (xml.isSchema())
		{
				throw new ParserException("This Parser does not support schema [XmlApplicationParser line 288]");
		}
		else
		{
			 // Only element wrappers carry data: their text goes to the helper's setValue before
			 // the wrapper is recycled, while the marker is simply popped. The pop comes last
			 // because the wrapper is read from the top of the stack.
			 Object obj = stack.peek();
			 if (obj instanceof XmlNode) {
			   XmlNode xmlNode = (XmlNode) obj;
			   xmlNode._elt.setValue(xmlNode._node, xmlNode._value);
			   releaseXmlNode(xmlNode);
			 }
		}
		stack.pop();
	}

	public void characters(char []ch, int start, int length) throws ParserException {
		String s = new String(ch,start,length);
		// Whitespace-only runs are dropped, so indentation between elements never reaches a node.
		// Any other text is kept untrimmed.
		if (s.trim().length()==0) return;
		Xml xml = _xmlstack.getCurrentXml();
		// Inside an appinfo section, the integer on top of stackinst chooses which Xml field
		// receives the text.
		if (xml.isAppInfo() && !xml.getStackinst().isEmpty()) {
			int type = ((Integer)xml.getStackinst().peek()).intValue();
			switch (type) {
			case 43 : // provider
				xml.setProvider(s);
				break;
			case 44 : // version
				xml.setVersion(s);
				break;
			case 45 : // date
				// A date that does not match the pattern is logged, and the earlier date is left
				// unchanged.
				try {
					SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
					xml.setDate(sf.parse(s));
				} catch (Exception ex) {
					_log.catching(ex);				
				}
			    break;
			}
		} else if (!xml.getStackppr().isEmpty()) {
			Object xn = xml.getStackppr().peek();
			// Text arriving while the marker is on top is an error.
			if (!xml.isSchema() && xn instanceof XmlNode) {
				XmlNode xmlNode = (XmlNode) xn;
				// One text value can arrive in several calls, so the chunks are concatenated: "ab"
				// followed by "c" gives "abc".
				if (xmlNode._value==null)
					xmlNode._value=s;
				else
					xmlNode._value=xmlNode._value.concat(s);
			} else
				throw new ParserException("unexpected value "+s);
		} 
	}
	/**
	 * Takes a recycled wrapper when one is free. Because wrappers are released at endElement, a
	 * document allocates at most as many wrappers as its deepest nesting.
	 */
	XmlNode getXmlNode(XmlNode parent, String tag, ParserAttributes attributes)
	{
		XmlNode result;
		if (_freeNodes.isEmpty())
		  result = new XmlNode();
		else
		  result = (XmlNode) _freeNodes.pop();
		
		result.init(parent,tag,attributes);
		return result;
	}
	void releaseXmlNode(XmlNode xmlNode)
	{
		// Clearing the fields before pooling keeps the free list from holding on to built nodes.
		xmlNode.reset();
		_freeNodes.push(xmlNode);
	}


	/**
	 * Per-document parse state. init must run before the callbacks use the stacks, and term drops
	 * them when the document ends.
	 */
	public class Xml {
		private String id;
		private String file;
		private String version;
		private Date date;
		private String provider;
		
		private Hashtable namespaces;
		
		private LightStack stackppr;
		private LightStack stackinst;
		private boolean bSchema;
		private boolean bAppinfo;
		
		public void init() {
			namespaces = new Hashtable();
			stackppr = new LightStack();
			stackinst = new LightStack();
			bSchema=false;
			bAppinfo =false;
		}
		
		public void term() {
			namespaces=null;
			stackppr=null;
			stackinst=null;
			bSchema=false;
			bAppinfo=false;

		}

		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getFile() {
			return file;
		}
		public void setFile(String file) {
			this.file = file;
		}
		public String getVersion() {
			return version;
		}
		public void setVersion(String version) {
			this.version = version;
		}
		/**
		 * @return Returns the namespaces.
		 */
		public Hashtable getNamespaces() {
			return namespaces;
		}
		/**
		 * @return Returns the stackppr.
		 */
		public LightStack getStackppr() {
			return stackppr;
		}
		/**
		 * @return Returns the stackinst.
		 */
		public LightStack getStackinst() {
			return stackinst;
		}
		/**
		 * @return Returns the bSchema.
		 */
		public boolean isSchema() {
			return bSchema;
		}
		/**
		 * @param schema The bSchema to set.
		 */
		public void setSchema(boolean schema) {
			bSchema = schema;
		}
		public boolean isAppInfo() {
			return bAppinfo;
		}
		/**
		 * @param appinfo The bAppinfo to set.
		 */
		public void setAppInfo(boolean appinfo) {
			bAppinfo = appinfo;
		}
		public void setDate(Date da) {
			this.date = da;
		}
		public Date getDate() {
			return date;
		}
		public void setProvider(String provider) {
			this.provider = provider;
		}
		public String getProvider() {
			return provider;
		}
	}
	class XmlStack extends LightStack {
		Xml getCurrentXml () {
			return (Xml) super.peek();
		}
	}


	class XmlNode {
		IXmlHelper _elt;
		ICATXml _node;
		String 	_value;
		void reset() {
			_elt=null;
			_node=null;
			_value=null;
		}
		void init(XmlNode parent, String tag, ParserAttributes attributes) {
			IXmlHelper parentElt;
			if (parent == null) {
				parentElt=_xmlapp;
			} else
				parentElt=parent._elt;
				
			// The helper comes from the parent's helper, or from the application for a root, so
			// which tags are accepted depends on nesting. A tag with no helper throws.
			_elt= parentElt.getHelper(tag);
			if (_elt == null)
				throw new RuntimeException("unregistered type "+tag);
			int len= attributes.getLength();
			int rlen=len;
			// With the fast parser every attribute is kept. Otherwise, JavaMapping attributes are
			// counted out first so the arrays are sized for the kept ones only.
			if (!_bFastParser)
			 {
				rlen=0;
				for (int ind=0;ind<len;ind++) {
					if (!attributes.getLocalName(ind).equals("JavaMapping"))  {
						rlen++;
					}
				}
			}
			// Arrays grow to twice the needed count: 25 attributes against 20 slots gives arrays
			// of 50.
			if (rlen > _attributeNames.length) {
				_attributeNames=new String[2 * rlen];
				_attributeValues=new String[2 * rlen];
			}
			rlen=0;
			for (int ind=0; ind<len; ind++) {
			 if (_bFastParser || !attributes.getLocalName(ind).equals("JavaMapping"))  {
				_attributeNames[rlen]= attributes.getLocalName(ind);
				_attributeValues[rlen++]=attributes.getValue(ind);
			}

			}
			// The parent node is passed to createInstance, and the new node is then appended to
			// it, so children keep document order.
			ICATXml parentNode = parent == null ?null:parent._node;
				_node = _elt.createInstance(parentNode, tag, rlen, _attributeNames, _attributeValues);
			if (parentNode !=null) {
				parentNode.addChild(_node);
			}
		}
	}

	class XsdNode {
		String _name;
		Vector _contents;
		XsdNode () {
			_contents= new Vector();
		}
	}
	/**
	 * An array-backed stack that starts with 10 slots and doubles when full. peek and pop need a
	 * non-empty stack, so callers check isEmpty first.
	 */
	static class LightStack {
		private Object[] _elts;
		private int      _cursor;

		public LightStack() {
			_cursor = -1;
			_elts = new Object[10];
		}

		public Object peek() {
			return _elts[_cursor];
		}

		public Object pop() {
			Object result = _elts[_cursor];
			// Clearing the slot lets the popped object be collected.
			_elts[_cursor--] = null;
			return result;
		}

		public void push(Object obj) {
			int length = _elts.length;
			if (_cursor >= length - 1) {
				Object[] old = _elts;
				_elts = new Object[2 * length];
				System.arraycopy(old, 0, _elts, 0, length);
			}
			_elts[++_cursor] = obj;
		}

		public boolean isEmpty() {
			return _cursor == -1;
		}
		public int size() {
			return _cursor+1;
		}
	}

	/**
	 * The same flag that rejects XML Schema elements in startElement is reported here as namespace
	 * awareness.
	 */
	public boolean isNamespaceAware() {
		return _bProcessSchema;
	}
	void	processSchema(boolean bProcessSchema) {
		_bProcessSchema=bProcessSchema;
	}
}
