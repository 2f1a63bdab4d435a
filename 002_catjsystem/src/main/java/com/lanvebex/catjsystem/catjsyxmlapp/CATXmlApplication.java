package com.lanvebex.catjsystem.catjsyxmlapp;

import com.lanvebex.catjsystem.catjsyxmlparser.StringPool;

import java.io.Reader;
import java.io.Writer;
import java.util.Vector;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * class CATXmlApplication reads XML streams into trees of ICATXml nodes;
 * the creation of the nodes is delegated to IXmlHelper objects
 * (any element is accepted once allowAnyElement has been called).
 */

public class CATXmlApplication implements IXmlHelper {
	private final XLogger _log= XLoggerFactory.getXLogger(getClass());
	private static final String NAMESPACE = "urn:com:lanvebex:xmlapplication";

	String	_name;
	Vector	_children;
	boolean _bAllowAny;
	protected CATXmlAnyElement	_any;

	public static final String FASTPARSER ="FastParser";
	public static final String VALIDATEXML ="ValidateXml";

	/**
	 * public CATXmlApplication: constructor of a CATXmlApplication from its Name
	 *
	 * @param name : the name
	 */
	public CATXmlApplication(String name) {
		// The name is compared with equals in readXmlStream and with each root tag by the parser.
		_name= StringPool.addString(name);
	}
	/**
	 * The class must extend CATXmlDefaultNode because created nodes are cast to it. Until this is
	 * called, both getHelper methods return null, and reading any element fails with "unregistered
	 * type".
	 */
	public void allowAnyElement(Class cl) {
		if (! CATXmlDefaultNode.class.isAssignableFrom(cl)) {
			throw new RuntimeException("class "+ cl + " does not extend CATXmlDefaultNode");
		}
		_any= new CATXmlAnyElement(cl);
		_bAllowAny=true;
	}

	/**
	 * When any element is allowed, the helper is a CATXmlAnyElement, whose writeXml always throws.
	 */
	public void writeXml(ICATXml rootElt, Writer wr, String aHeaderString)
	{
		if (rootElt != null)
			getHelper(rootElt.getClass()).writeXml(rootElt,wr,aHeaderString);
	}
	public void setXmlLocation(String file) {
		_xmlLocation=file;
	}
	public void setFeature(String feat, boolean value) {

	}
	/**
	 * public ICATXml readXmlStream(Reader)
	 * read and Parse an XML from a stream and produce an ICATXml allowing access to the whole tree in the XML
	 * @param : stream on the XML file
	 * @return : ICATXml, or null if the stream could not be parsed
	 */
	public ICATXml readXmlStream(Reader fr)
	{
		try {
			XmlApplicationParser xap= new XmlApplicationParser();
			// For this name the parser also reports itself as not namespace-aware.
			if (_name.equals("CATXMLNode")) {
				// remove any namespace and schema processing
				xap.processSchema(false);
			}
			// A new parser is needed for each stream, because a parser drops its node pool after
			// parse. The fast parser is always used, and validation stays off unless _bValidateXml
			// is set.
			return	xap.parse(this, fr,_xmlLocation, true,_bValidateXml);
		} catch (Exception e) {
			_log.catching(e);
		}
		// Reached only when the parser itself throws; element errors are logged inside parse.
		return null;

	}
	@Override
	public ICATXml createInstance(ICATXml parent, String tag, int len,
			String[] names, String[] values) {
		return null;
	}
	@Override
	public IXmlHelper getHelper(String tag) {
		if (_bAllowAny)
			return _any;
		return null;
	}
	@Override
	public IXmlHelper getHelper(Class cl) {
		if (_bAllowAny)
			return _any;
		return null;
	}
	@Override
	public void setValue(ICATXml parent, String value) {

	}
	@Override
	public void writeXml(ICATXml el, String prefix, StringBuffer sbValue) {

	}
	
	boolean _bValidateXml=false;
	String _xmlLocation;

	
}
