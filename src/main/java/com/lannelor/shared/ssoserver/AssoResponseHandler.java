/*
 * Collects a response document into one Properties object as a SAX parser reports elements and
 * text. startElement maps each known element to a fixed key, and characters folds any text into
 * the ERROR entry. Callers read the result through processedResponse after parsing, and a key
 * written later replaces an earlier one.
 */
package com.lannelor.shared.ssoserver;

import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implementation of SAX Handler that handles ASSO response, extracting the parameters
 * needed for authentication
 * 
 */
public class AssoResponseHandler extends DefaultHandler{

	public Properties m_processedResponse = new Properties();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if ("Challenge".equals(localName)) {
			String challenge = attributes.getValue("value");
			if(challenge != null)
				m_processedResponse.put("Challenge", challenge);
			else
				m_processedResponse.put("ERROR", "Missing challenge");
		} else if ("Token".equals(localName)) {
			// A Token element's value attribute is stored under the key URL, not Token.
			String url = attributes.getValue("value");
			if(url != null)
				m_processedResponse.put("URL", url);
			else
				m_processedResponse.put("ERROR", "Missing URL for WEB access");
		} else if ("Session".equals(localName)) {
			readAttributes(m_processedResponse, attributes);
		} else if ("ERROR".equals(localName)) {
			String value = attributes.getValue("type");
			m_processedResponse.put("ERROR", value == null ? "unknown" : value);
		} else {
			// Any other element records an error and still copies all its attributes, so an
			// attribute named ERROR would replace this message.
			m_processedResponse.setProperty("ERROR", "Unknown response: " + localName);
			readAttributes(m_processedResponse, attributes);
		}
	}

	/**
	 * Text chunks are joined with one space, so chunks "a" and "b" give ERROR "a b"; a parser may
	 * split one text node into several chunks.
	 */
	public void characters(final char[] ch, final int start, final int length) {
		final String text = new String(ch, start, length);
		String error = m_processedResponse.getProperty("ERROR");
		if (error != null) {
			m_processedResponse.setProperty("ERROR", error + " " + text);
		} else {
			m_processedResponse.setProperty("ERROR", text);
		}
	}


	public static void readAttributes(final Properties props, final Attributes attrs) {
		final int count = attrs.getLength();
		for (int i = 0; i < count; ++i) {
			props.setProperty(attrs.getQName(i), attrs.getValue(i));
		}
	}

	public Properties processedResponse() {
		return m_processedResponse;
	}
}
