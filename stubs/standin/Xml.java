package standin;

import java.io.ByteArrayInputStream;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Stand-in for Microsoft Exchange (not the real server): XML and date helpers of its protocol
 * parts. Elements are looked up by local name, whatever prefix the client used.
 */
public final class Xml {

    private static final DateTimeFormatter UTC =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    private Xml() {
    }

    /** The document element of a namespace-aware parse; throws IllegalArgumentException on bad XML. */
    public static Element parse(byte[] data) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            javax.xml.parsers.DocumentBuilder builder = f.newDocumentBuilder();
            builder.setErrorHandler(null);
            return builder.parse(new ByteArrayInputStream(data)).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("malformed XML: " + e.getMessage());
        }
    }

    public static String local(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName().replaceFirst(".*:", "");
    }

    public static List<Element> kids(Node parent) {
        List<Element> list = new ArrayList<>();
        if (parent != null)
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
                if (n.getNodeType() == Node.ELEMENT_NODE)
                    list.add((Element) n);
        return list;
    }

    /** The first child element with this local name, or null. */
    public static Element kid(Node parent, String local) {
        for (Element e : kids(parent))
            if (local(e).equals(local))
                return e;
        return null;
    }

    /** The first descendant element with this local name, in document order, or null. */
    public static Element find(Node parent, String local) {
        for (Element e : kids(parent)) {
            if (local(e).equals(local))
                return e;
            Element found = find(e, local);
            if (found != null)
                return found;
        }
        return null;
    }

    public static List<Element> findAll(Node parent, String local, List<Element> into) {
        for (Element e : kids(parent)) {
            if (local(e).equals(local))
                into.add(e);
            findAll(e, local, into);
        }
        return into;
    }

    public static String text(Node n) {
        return n == null ? null : n.getTextContent();
    }

    /** The text of the first descendant with this local name, or null. */
    public static String text(Node parent, String local) {
        return text(find(parent, local));
    }

    /** An attribute's value, or null when it is absent. */
    public static String attr(Element e, String name) {
        return e != null && e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    public static String esc(Object value) {
        String s = String.valueOf(value);
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /** An element with escaped text, or nothing for a null value. */
    public static String el(String name, Object value) {
        return value == null ? "" : "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    /** Writes an element again with every element under the given prefix, compact. */
    public static void write(StringBuilder out, Element e, String prefix) {
        String name = prefix + ":" + local(e);
        out.append('<').append(name);
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            if (!a.getNodeName().startsWith("xmlns"))
                out.append(' ').append(a.getNodeName()).append("=\"").append(esc(a.getNodeValue())).append('"');
        }
        out.append('>');
        List<Element> children = kids(e);
        if (children.isEmpty())
            out.append(esc(e.getTextContent()));
        for (Element child : children)
            write(out, child, prefix);
        out.append("</").append(name).append('>');
    }

    /** xs:dateTime or xs:date, with or without zone (none means UTC). */
    public static Instant date(String s) {
        if (s == null || s.trim().isEmpty())
            return null;
        try {
            javax.xml.datatype.XMLGregorianCalendar c = DatatypeFactory.newInstance().newXMLGregorianCalendar(s.trim());
            if (c.getTimezone() == javax.xml.datatype.DatatypeConstants.FIELD_UNDEFINED)
                c.setTimezone(0);
            return c.toGregorianCalendar().toInstant();
        } catch (Exception e) {
            throw new IllegalArgumentException("bad date: " + s);
        }
    }

    public static String format(Instant instant) {
        return UTC.format(instant.truncatedTo(ChronoUnit.SECONDS));
    }
}
