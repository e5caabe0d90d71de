package standin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;

import standin.Ews.Field;
import standin.Store.Item;

/**
 * Stand-in for Microsoft Exchange (not the real server): the contact part of its EWS side. A
 * dictionary property (EmailAddresses, PhoneNumbers, ImAddresses, PhysicalAddresses) is kept as a
 * map sorted by entry key, an address entry as a map of its fields; UpdateItem changes one entry
 * or one address field through t:IndexedFieldURI and keeps t:ExtendedFieldURI values as sent.
 */
final class EwsContacts {

    static final String FIELDS = "item:ItemClass s,item:Subject s,item:Sensitivity s,item:Body B*,"
            + "item:DateTimeReceived d,item:Size i,item:Categories S,item:Importance s,item:DateTimeCreated d,"
            + "item:HasAttachments b,contacts:FileAs s,contacts:FileAsMapping s,contacts:DisplayName s,"
            + "contacts:GivenName s,contacts:MiddleName s,contacts:CompanyName s,contacts:EmailAddresses D,"
            + "contacts:PhysicalAddresses D,contacts:PhoneNumbers D,contacts:BusinessHomePage s,"
            + "contacts:ImAddresses D,contacts:JobTitle s,contacts:PostalAddressIndex s,contacts:Surname s";

    /** The fields of an address entry in schema order. */
    static final String[] ADDRESS = {"Street", "City", "State", "CountryOrRegion", "PostalCode"};

    private EwsContacts() {
    }

    /** Reads a dictionary element: key to text, or key to address fields. */
    static Map<String, Object> read(Element dictionary) {
        Map<String, Object> entries = new TreeMap<>();
        for (Element entry : Xml.kids(dictionary)) {
            List<Element> fields = Xml.kids(entry);
            if (fields.isEmpty()) {
                entries.put(entry.getAttribute("Key"), entry.getTextContent());
                continue;
            }
            Map<String, String> address = new LinkedHashMap<>();
            for (Element f : fields)
                address.put(Xml.local(f), f.getTextContent());
            entries.put(entry.getAttribute("Key"), address);
        }
        return entries;
    }

    static void write(StringBuilder out, String name, Map<?, ?> entries) {
        out.append('<').append(name).append('>');
        for (Map.Entry<?, ?> e : entries.entrySet()) {
            out.append("<t:Entry Key=\"").append(Xml.esc(e.getKey())).append("\">");
            if (e.getValue() instanceof Map)
                for (String f : ADDRESS)
                    out.append(Xml.el("t:" + f, ((Map<?, ?>) e.getValue()).get(f)));
            else
                out.append(Xml.esc(e.getValue()));
            out.append("</t:Entry>");
        }
        out.append("</").append(name).append('>');
    }

    /** Item class, display name and file-as (from FileAsMapping when none was given). */
    static void derive(Item it) {
        Map<String, Object> p = it.props;
        p.putIfAbsent("item:ItemClass", "IPM.Contact");
        StringBuilder name = new StringBuilder();
        for (String part : new String[] {"contacts:GivenName", "contacts:MiddleName", "contacts:Surname"})
            if (p.get(part) != null)
                name.append(name.length() > 0 ? " " : "").append(p.get(part));
        p.put("contacts:DisplayName", name.length() > 0 ? name.toString() : p.get("contacts:CompanyName"));
        String given = (String) p.get("contacts:GivenName"), sur = (String) p.get("contacts:Surname");
        String mapping = (String) p.get("contacts:FileAsMapping");
        if (p.get("contacts:FileAs") == null && mapping != null && given != null && sur != null)
            p.put("contacts:FileAs", mapping.equals("LastCommaFirst") ? sur + ", " + given
                    : mapping.equals("FirstSpaceLast") ? given + " " + sur : sur + " " + given);
    }

    /** An UpdateItem change whose path is a t:IndexedFieldURI (extended ones are EwsMail's). */
    @SuppressWarnings("unchecked")
    static void update(Item it, Element change) {
        Element path = Xml.kids(change).get(0);
        boolean delete = Xml.local(change).equals("DeleteItemField");
        Element wrapper = delete ? null : Xml.kids(change).get(1);
        // contacts:EmailAddress -> contacts:EmailAddresses, contacts:PhysicalAddress:City -> the City of an address
        String[] uri = path.getAttribute("FieldURI").split(":");
        String index = path.getAttribute("FieldIndex");
        Field f = uri.length > 1 ? Ews.field(it.type, uri[0] + ":" + uri[1] + (uri[1].endsWith("s") ? "es" : "s")) : null;
        if (f == null || f.kind != 'D' || index.isEmpty())
            throw new IllegalArgumentException("unsupported update of " + path.getAttribute("FieldURI") + " on " + it.type);
        Map<String, Object> entries = (Map<String, Object>) it.props.getOrDefault(f.uri, new TreeMap<String, Object>());
        if (uri.length > 2) {
            Map<String, String> address = (Map<String, String>) entries.computeIfAbsent(index, k -> new LinkedHashMap<String, String>());
            if (delete)
                address.remove(uri[2]);
            else
                address.put(uri[2], Xml.text(wrapper, uri[2]));
            if (address.isEmpty())
                entries.remove(index);
        } else if (delete) {
            entries.remove(index);
        } else {
            entries.put(index, Xml.text(wrapper, "Entry"));
        }
        if (entries.isEmpty())
            it.props.remove(f.uri);
        else
            it.props.put(f.uri, entries);
    }
}
