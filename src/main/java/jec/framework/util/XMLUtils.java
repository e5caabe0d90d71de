package jec.framework.util;

import java.io.IOException;

import org.jdom.JDOMException;
import org.jdom.input.DOMBuilder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML helpers of the older WebDAV classes; see XmlNodes.
 */
public class XMLUtils {

    /**
     * The document element of the text, or null if it is not XML.
     */
    public static Element string2XML(String xml) {
        return XmlNodes.parseXml(xml);
    }

    /**
     * The first descendant whose qualified name is name, e.g. "a:status".
     */
    public static Node findNode(Element start, String name) {
        return XmlNodes.findNode(start, name);
    }

    public static org.jdom.Document w3cDocument2JDomDocument(org.w3c.dom.Document document) throws JDOMException, IOException {
        if (document == null)
            throw new JDOMException("no document to convert");
        return new DOMBuilder().build(document);
    }

}
