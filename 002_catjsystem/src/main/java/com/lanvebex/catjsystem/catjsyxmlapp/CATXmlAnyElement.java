package com.lanvebex.catjsystem.catjsyxmlapp;

import java.io.Writer;
import java.lang.reflect.Constructor;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Helper that builds every element, whatever its tag, as an instance of one class, and stores
 * element text as that node's content.
 */
public class CATXmlAnyElement implements IXmlHelper  {
	private Constructor _constructor;
	private final XLogger _log= XLoggerFactory.getXLogger(getClass());
	/**
	 * Requires a public constructor taking ICATXml. If there is none, the failure is only logged,
	 * and every later createInstance returns null.
	 */
	protected CATXmlAnyElement(Class cl) {
		try {
			_constructor = cl.getConstructor(new Class[]{ICATXml.class});
		} catch (Exception e) {
			_log.catching(e);
		}
	}
	@Override
	public ICATXml createInstance(ICATXml parent, String tag, int len,
			String[] names, String[] values) {
		try {
		CATXmlDefaultNode node =(CATXmlDefaultNode) _constructor.newInstance(parent);
		node.setTag(tag);
		node.setAttributeValues(len, names, values);
		return node;
		} catch (Exception e) {
			_log.catching(e);
		}
		return null;
	}

	@Override
	public IXmlHelper getHelper(String tag) {
		// The same helper serves all tags, so children are built with the same class as their
		// parent.
		return this;
	}

	@Override
	public void setValue(ICATXml parent, String value) {
    CATXmlDefaultNode node = (CATXmlDefaultNode) parent;
	node.setContent(value);
	}

	@Override
	public IXmlHelper getHelper(Class cl) {
		return this;
	}

	/**
	 * Writing is not supported: both writeXml methods always throw.
	 */
	@Override
	public void writeXml(ICATXml el, String prefix, StringBuffer sbValue) {
		throw new RuntimeException("Method writeXml not supported");

	}

	@Override
	public void writeXml(ICATXml el, Writer wr, String prefix) {
		throw new RuntimeException("Method writeXml not supported");
	}

}
