package jec.framework.util;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * DOM helpers for server replies. Elements are found by their qualified node name as written in
 * the reply, prefix included, e.g. "t:Items".
 */
public class XmlNodes {

	/**
	 * Parses a whole document (an XML declaration is allowed). Returns null for null or malformed
	 * input.
	 */
	public static Document parseDocument(String xml) {
		if (xml == null)
			return null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// fail without printing to standard error
			builder.setErrorHandler(new DefaultHandler());
			return builder.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The document element, or null as for parseDocument.
	 */
	public static Element parse(String xml) {
		Document doc = parseDocument(xml);
		return doc == null ? null : doc.getDocumentElement();
	}

	public static Element parseXml(String xml) {
		return parse(xml);
	}

	/**
	 * The first descendant element of start, in document order, whose node name is name; null if
	 * there is none or start is null.
	 */
	public static Node findNode(Node start, String name) {
		if (start == null)
			return null;
		for (Node child = start.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name))
				return child;
			Node found = findNode(child, name);
			if (found != null)
				return found;
		}
		return null;
	}

	public static Node findElement(Node start, String name) {
		return findNode(start, name);
	}

	public static Node findChild(Node start, String name) {
		return findNode(start, name);
	}

	/**
	 * The node as XML without an XML declaration, prefixes kept, e.g.
	 * "&lt;t:Categories ...&gt;&lt;t:String&gt;a&lt;/t:String&gt;&lt;/t:Categories&gt;".
	 */
	public static String nodeToString(Node node) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(out));
			return out.toString();
		} catch (TransformerException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * Same as nodeToString.
	 */
	public static String toText(Node node) {
		return nodeToString(node);
	}

	/**
	 * The texts of the child elements joined with ",", e.g. "cat-1,cat-2".
	 */
	public static String listChildText(Node node) {
		StringBuffer text = new StringBuffer();
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if (text.length() > 0)
				text.append(",");
			text.append(child.getTextContent());
		}
		return text.toString();
	}

}
