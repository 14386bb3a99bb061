/*
 * Builds an XML settings document that holds watchlists under Settings/Watchlists, with one WList
 * element per quote page and one row per quote, and returns it as UTF-8 bytes. process starts from
 * a fresh empty document, so the merge methods find no old WList or row elements there and create
 * all of them. The merge methods can also take a document that already has content: they detach
 * old elements and reattach the ones still needed, in the new order.
 */
package com.lannelor.shared.activity.storage;

import amc.persistent.QuotePersistentItem;

import android.util.Xml;

import com.lannelor.shared.persistent.QuotePagePersistentItem;
import com.connection.util.BaseUtils;

import contract.ConidEx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

import utils.S;
import utils.StringUtils;

public abstract class ConfigFileGenerator
{

	/**
	 * Element names from the document root down to the node that holds the WList elements.
	 */
	public static final String[]	WATCHLISTS_PATH	= {"Settings", "Watchlists"};

	public static byte[] process(Vector quotePages) throws IOException, ParserConfigurationException
	{
		DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document doc = docBuilder.newDocument();
		Node watchlistsNode = getOrCreatePath(doc, doc, WATCHLISTS_PATH);
		mergeWatchlists(doc, watchlistsNode, quotePages);
		return encodeToXml(doc);
	}

	public static byte[] encodeToXml(Document document) throws IOException
	{
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		serializer.setOutput(outputStream, "UTF-8");
		serializer.startDocument("UTF-8", null);
		// Only the document's first child is written, which is the Settings root element that
		// process creates.
		encode(serializer, document.getFirstChild());
		serializer.endDocument();
		// This string is built only for the debug log; the returned bytes come straight from the
		// stream.
		String res = outputStream.toString();
		if (S.debugEnabled())
		{
			S.debug("Watchlists upload file contents \n");
			S.debug(res);
		}
		return outputStream.toByteArray();
	}

	/**
	 * Writes the node recursively: start tag, attributes, every child in order, then the end tag.
	 * Each child is written as a tag named by its node name.
	 */
	public static void encode(XmlSerializer serializer, Node node) throws IOException
	{
		serializer.startTag(node.getNamespaceURI(), node.getNodeName());
		// attributes
		NamedNodeMap attrs = node.getAttributes();
		if (attrs != null && attrs.getLength() > 0)
		{
			for (int i = 0; i < attrs.getLength(); i++)
			{
				Node attr = attrs.item(i);
				serializer.attribute(attr.getNamespaceURI(), attr.getNodeName(), attr.getNodeValue());
			}
		}
		// child nodes
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			encode(serializer, children.item(i));
		}
		serializer.endTag(node.getNamespaceURI(), node.getNodeName());
	}

	/**
	 * Old named WList elements are collected by name and detached. Each quote page then reuses or
	 * creates its WList and appends it, so the output order follows quotePages. Old lists that
	 * match no page are dropped, and WList elements without a name stay where they are.
	 */
	public static void mergeWatchlists(Document doc, Node watchlistsNode, Vector quotePages)
	{
		// extract old watchlists
		Map oldWatchlists = new HashMap();
		NodeList children = watchlistsNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (BaseUtils.equals("WList", child.getNodeName()))
			{
				Element wlist = (Element)child;
				String name = wlist.getAttribute("name");
				if (BaseUtils.isNotNull(name))
				{
					oldWatchlists.put(name, wlist);
					watchlistsNode.removeChild(child);
				}
			}
		}
		// fill new watchlists
		Iterator it = quotePages.iterator();
		while (it.hasNext())
		{
			QuotePagePersistentItem quotePage = (QuotePagePersistentItem)it.next();
			// A page whose quote list S.isNull reports gets no WList, even if an old one had its
			// name.
			if (S.isNull(quotePage.quotes()))
			{
				continue;
			}
			Element wlist = (Element)oldWatchlists.get(quotePage.pageName());
			if (wlist == null)
			{
				wlist = doc.createElement("WList");
				wlist.setAttribute("name", quotePage.pageName());
			}
			mergeRows(doc, wlist, quotePage);
			watchlistsNode.appendChild(wlist);
		}
	}

	/**
	 * Works like mergeWatchlists, one level down: old rows are keyed by their conidEx attribute
	 * and reused for a quote with the same conIdExchange key. Rows for quotes that are no longer
	 * present are dropped.
	 */
	public static void mergeRows(Document doc, Element wlistNode, QuotePagePersistentItem quotePage)
	{
		Map oldRows = new HashMap();
		NodeList children = wlistNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (BaseUtils.equals("row", child.getNodeName()))
			{
				Element rowNode = (Element)child;
				String conidEx = rowNode.getAttribute("conidEx");
				if (BaseUtils.isNotNull(conidEx))
				{
					oldRows.put(conidEx, rowNode);
					wlistNode.removeChild(child);
				}
			}
		}
		List quotes = quotePage.quotes();
		for (Iterator it = quotes.iterator(); it.hasNext();)
		{
			QuotePersistentItem item = (QuotePersistentItem)it.next();
			ConidEx cex = item.conidEx();
			String key = cex.conIdExchange();
			Element row = (Element)oldRows.get(key);
			if (row == null)
			{
				row = doc.createElement("row");
        // For a continuous future, conidEx holds the id built from conid and exchange, and
        // conidEx2 holds the full key.
        if (cex.isContinuousFuture()) {
          row.setAttribute("conidEx", StringUtils.conidEx(cex.conid(), cex.exchange()));
          row.setAttribute("conidEx2", key);
        } else {
          row.setAttribute("conidEx", key);
        }
			}
			wlistNode.appendChild(row);
		}
	}

	/**
	 * Walks the path one name at a time, reusing the first child with that name or appending a new
	 * element, and returns the last node. For example, on an empty document WATCHLISTS_PATH
	 * creates Settings and then Watchlists inside it. An empty path returns parentNode.
	 */
	public static Node getOrCreatePath(Document doc, Node parentNode, String[] name)
	{
		Node node = parentNode;
		for (int i = 0; i < name.length; i++)
		{
			String nodeName = name[i];
			NodeList childNodes = node.getChildNodes();
			Node child = null;
			for (int j = 0; j < childNodes.getLength(); j++)
			{
				child = childNodes.item(j);
				if (BaseUtils.equals(child.getNodeName(), nodeName))
				{
					break;
				}
				child = null;
			}
			if (child == null)
			{
				child = doc.createElement(nodeName);
				node.appendChild(child);
			}
			node = child;
		}
		return node;
	}

}
