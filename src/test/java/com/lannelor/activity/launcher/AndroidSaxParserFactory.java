package com.lannelor.activity.launcher;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The host's SAX parser as Android's behaves: Android's parser reports an element's name as its local name also
 * when namespaces are off, the JVM's reports an empty one (which the program's handlers, such as
 * AssoResponseHandler, read). The JVM's parser made namespace aware gives those names. Named in
 * META-INF/services for the tests and the start.
 */
public class AndroidSaxParserFactory extends SAXParserFactory {
	private final SAXParserFactory m_jvm = SAXParserFactory.newDefaultInstance();

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		m_jvm.setNamespaceAware(true);
		m_jvm.setValidating(isValidating());
		return m_jvm.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		m_jvm.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return m_jvm.getFeature(name);
	}
}
