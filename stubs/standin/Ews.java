/*
 * Answers EWS SOAP requests from the in-memory Store. handle parses the envelope and takes the
 * single operation under Body. It switches the target mailbox when the header names one to
 * impersonate, and runs the operation while holding the store's lock. Each operation appends
 * response messages to a buffer, which handle wraps in the envelope. TYPES, built once from
 * compact field specs, drives both reading request properties and writing items back, and derive
 * recomputes dependent properties after each create or update. Mail, calendar, contact and task
 * details are handed to EwsMail, EwsCalendar, EwsContacts and EwsTasks.
 */
package standin;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

import standin.Store.Folder;
import standin.Store.Item;
import standin.Store.Mailbox;

/**
 * Stand-in for Microsoft Exchange (not the real server): the EWS (SOAP) part. It answers
 * POST /ews/Exchange.asmx from what the store holds, in the compact, prefixed form the
 * library's parsers read.
 */
public class Ews {

    static final String M = "http://schemas.microsoft.com/exchange/services/2006/messages";
    static final String T = "http://schemas.microsoft.com/exchange/services/2006/types";

    /**
     * The properties of each item type in schema order: field URI and kind (s text, d date,
     * b boolean, i number, B body, A attendees, R recipients, M one mailbox, X XML kept as sent,
     * S strings, D entries by key, F file attachments, I another item's id); a trailing * marks what
     * only GetItem returns.
     */
    static final Map<String, List<Field>> TYPES = new LinkedHashMap<>();

    static {
        type("CalendarItem", "item:ItemClass s,item:Subject s,item:Sensitivity s,item:Body B*,"
                + "item:DateTimeReceived d,item:Size i,item:Categories S,item:Importance s,item:DateTimeSent d,"
                + "item:DateTimeCreated d,item:ReminderIsSet b,item:ReminderMinutesBeforeStart i,"
                + "item:HasAttachments b,calendar:Start d,calendar:End d,calendar:IsAllDayEvent b,"
                + "calendar:LegacyFreeBusyStatus s,calendar:Location s,calendar:IsMeeting b,calendar:IsCancelled b,"
                + "calendar:IsRecurring b,calendar:CalendarItemType s,calendar:MyResponseType s,"
                + "calendar:Organizer M,calendar:RequiredAttendees A*,calendar:OptionalAttendees A*,"
                + "calendar:Recurrence X*");
        type("Contact", EwsContacts.FIELDS);
        type("Task", EwsTasks.FIELDS);
        type("Message", "item:ItemClass s,item:Subject s,item:Sensitivity s,item:Body B*,item:Attachments F*,"
                + "item:DateTimeReceived d,item:Size i,item:Importance s,item:DateTimeSent d,item:DateTimeCreated d,"
                + "item:DisplayCc s,item:DisplayTo s,item:HasAttachments b,message:ToRecipients R*,message:CcRecipients R*,"
                + "message:BccRecipients R*,message:From M,message:IsRead b");
    }

    static void type(String name, String fields) {
        List<Field> list = new ArrayList<>();
        for (String f : fields.split(","))
            list.add(new Field(f));
        TYPES.put(name, list);
    }

    static final class Field {
        final String uri, elem;
        final char kind;
        final boolean detail;

        Field(String spec) {
            String[] p = spec.trim().split(" ");
            uri = p[0];
            elem = uri.substring(uri.indexOf(':') + 1);
            kind = p[1].charAt(0);
            detail = p[1].endsWith("*");
        }
    }

    /** An EWS error that becomes ResponseClass="Error" with this response code. */
    static final class Fault extends RuntimeException {
        final String code;

        Fault(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    final Store store;
    final EwsMail mail = new EwsMail(this);
    final EwsCalendar calendar;

    public Ews(Store store) {
        this.store = store;
        this.calendar = new EwsCalendar(this);
    }

    /** The whole SOAP reply to one request of an authenticated user. */
    public String handle(byte[] body, Mailbox user) {
        Element envelope = Xml.parse(body);
        Element op = Xml.kids(Xml.kid(envelope, "Body")).get(0);
        String name = Xml.local(op);
        Mailbox target = user;
        String impersonated = Xml.text(Xml.kid(envelope, "Header"), "PrimarySmtpAddress");
        StringBuilder out = new StringBuilder();
        synchronized (store) {
            try {
                if (impersonated != null)
                    target = mailbox(impersonated);
                switch (name) {
                    case "GetItem": getItem(op, out); break;
                    case "CreateItem": createItem(op, target, out); break;
                    case "UpdateItem": updateItem(op, out); break;
                    case "DeleteItem": deleteItem(op, out); break;
                    case "FindItem": findItem(op, target, out); break;
                    case "FindFolder": findFolder(op, target, out); break;
                    case "GetAttachment": mail.getAttachment(op, out); break;
                    case "CreateAttachment": mail.createAttachment(op, out); break;
                    case "SendItem": mail.sendItem(op, target, out); break;
                    case "ConvertId": mail.convertId(op, out); break;
                    case "GetUserAvailabilityRequest": return calendar.availability(op);
                    default: throw new IllegalArgumentException("unsupported operation " + name);
                }
            } catch (Fault f) {
                // A fault clears every response message already written, so a batch of several
                // items is answered with the error alone; the real EWS returns one response
                // message per item, successes included.
                out.setLength(0);
                message(out, name, f);
                out.append(name.equals("FindItem") || name.equals("FindFolder") ? "" : "<m:Items/>");
                out.append("</m:").append(name).append("ResponseMessage>");
            }
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<s:Body><m:" + name + "Response xmlns:m=\"" + M + "\" xmlns:t=\"" + T + "\"><m:ResponseMessages>"
                + out + "</m:ResponseMessages></m:" + name + "Response></s:Body></s:Envelope>";
    }

    Mailbox mailbox(String address) {
        Mailbox box = store.mailbox(address);
        if (box == null)
            throw new Fault("ErrorNonExistentMailbox", "No mailbox with address " + address);
        return box;
    }

    /** Opens one response message; a null fault means success. */
    static void message(StringBuilder out, String op, Fault fault) {
        out.append("<m:").append(op).append("ResponseMessage ResponseClass=\"")
                .append(fault == null ? "Success\"><m:ResponseCode>NoError</m:ResponseCode>" : "Error\">"
                        + Xml.el("m:MessageText", fault.getMessage()) + Xml.el("m:ResponseCode", fault.code)
                        + "<m:DescriptiveLinkKey>0</m:DescriptiveLinkKey>");
    }

    /** The folder that a DistinguishedFolderId or FolderId under the given element names. */
    Folder folder(Element holder, Mailbox target) {
        Element distinguished = Xml.find(holder, "DistinguishedFolderId");
        String owner = Xml.text(holder, "EmailAddress");
        Folder f;
        if (distinguished != null) {
            String id = distinguished.getAttribute("Id");
            f = id.equals("publicfoldersroot") ? store.publicRoot : (owner != null ? mailbox(owner) : target).folder(id);
        } else {
            f = store.folders.get(Xml.find(holder, "FolderId").getAttribute("Id"));
        }
        if (f == null)
            throw new Fault("ErrorFolderNotFound", "The specified folder could not be found in the store.");
        return f;
    }

    Item item(Element itemId) {
        Item it = itemId == null ? null : store.items.get(itemId.getAttribute("Id"));
        if (it == null && itemId != null)
            it = calendar.occurrence(itemId.getAttribute("Id"));
        if (it == null)
            throw new Fault("ErrorItemNotFound", "The specified object was not found in the store.");
        return it;
    }

    // ---- operations ----

    void getItem(Element op, StringBuilder out) {
        Element shape = Xml.kid(op, "ItemShape");
        for (Element id : Xml.kids(Xml.kid(op, "ItemIds"))) {
            Item it = item(id);
            message(out, "GetItem", null);
            out.append("<m:Items>");
            writeItem(out, it, shape, false);
            out.append("</m:Items></m:GetItemResponseMessage>");
        }
    }

    void createItem(Element op, Mailbox target, StringBuilder out) {
        Element saved = Xml.kid(op, "SavedItemFolderId");
        for (Element el : Xml.kids(Xml.kid(op, "Items"))) {
            String type = Xml.local(el);
            if (calendar.respond(el, op, out))
                continue;
            List<Field> fields = TYPES.get(type);
            if (fields == null)
                throw new IllegalArgumentException("unsupported item " + type);
            Folder folder = saved != null ? folder(saved, target) : target.folder(defaultFolder(type));
            Item it = store.add(folder, type);
            it.props.put("item:DateTimeCreated", Instant.now());
            it.props.put("item:DateTimeReceived", Instant.now());
            for (Element child : Xml.kids(el))
                for (Field f : fields)
                    if (f.elem.equals(Xml.local(child)))
                        it.props.put(f.uri, value(f, child));
            if (type.equals("CalendarItem")) {
                it.props.put("item:ItemClass", "IPM.Appointment");
                it.props.put("calendar:Organizer", new String[] {target.user, target.address});
                it.props.put("calendar:MyResponseType", "Organizer");
            }
            derive(it);
            if (type.equals("Message") && mail.created(op, it, target, out))
                continue;
            calendar.invite(it, op);
            message(out, "CreateItem", null);
            out.append("<m:Items><t:").append(type).append('>').append(itemId(it)).append("</t:")
                    .append(type).append("></m:Items></m:CreateItemResponseMessage>");
        }
    }

    static String defaultFolder(String type) {
        switch (type) {
            case "CalendarItem": return "calendar";
            case "Contact": return "contacts";
            case "Task": return "tasks";
            default: return "drafts";
        }
    }

    /** Properties that follow from the others, set again after every change. */
    static void derive(Item it) {
        if (it.type.equals("CalendarItem")) {
            boolean recurring = it.props.get("calendar:Recurrence") != null;
            it.props.put("calendar:IsRecurring", recurring);
            it.props.put("calendar:CalendarItemType", recurring ? "RecurringMaster" : "Single");
            EwsCalendar.align(it);
            it.props.put("calendar:IsMeeting", it.props.get("calendar:RequiredAttendees") != null
                    || it.props.get("calendar:OptionalAttendees") != null);
            it.props.putIfAbsent("calendar:IsCancelled", false);
            it.props.putIfAbsent("item:HasAttachments", false);
        }
        if (it.type.equals("Contact"))
            EwsContacts.derive(it);
        if (it.type.equals("Task"))
            EwsTasks.derive(it);
    }

    void updateItem(Element op, StringBuilder out) {
        String conflict = op.getAttribute("ConflictResolution");
        for (Element change : Xml.kids(Xml.kid(op, "ItemChanges"))) {
            Element idEl = Xml.kid(change, "ItemId");
            Item it = item(idEl);
            if (conflict.equals("NeverOverwrite") && !it.changeKey.equals(idEl.getAttribute("ChangeKey")))
                throw new Fault("ErrorIrresolvableConflict", "The change key is out of date.");
            for (Element update : Xml.kids(Xml.kid(change, "Updates"))) {
                if (EwsMail.extended(update, it))
                    continue;
                String uri = Xml.kid(update, "FieldURI") != null ? Xml.kid(update, "FieldURI").getAttribute("FieldURI") : null;
                if (uri == null) {
                    EwsContacts.update(it, update);
                    continue;
                }
                Field f = field(it.type, uri);
                if (f == null)
                    throw new IllegalArgumentException("unsupported update of " + uri + " on " + it.type);
                String how = Xml.local(update);
                if (how.equals("DeleteItemField")) {
                    it.props.remove(f.uri);
                    continue;
                }
                Element wrapper = Xml.kids(update).get(1);
                Object v = value(f, Xml.kids(wrapper).get(0));
                Object old = it.props.get(f.uri);
                if (how.equals("AppendToItemField") && old instanceof List) {
                    @SuppressWarnings("unchecked")
                    List<Object> merged = new ArrayList<>((List<Object>) old);
                    merged.addAll((List<?>) v);
                    v = merged;
                }
                it.props.put(f.uri, v);
            }
            derive(it);
            it.touch();
            message(out, "UpdateItem", null);
            out.append("<m:Items><t:").append(it.type).append('>').append(itemId(it)).append("</t:").append(it.type)
                    .append("></m:Items><m:ConflictResults><m:Count>0</m:Count></m:ConflictResults></m:UpdateItemResponseMessage>");
        }
    }

    static Field field(String type, String uri) {
        for (Field f : TYPES.get(type))
            if (f.uri.equals(uri))
                return f;
        return null;
    }

    void deleteItem(Element op, StringBuilder out) {
        String how = op.getAttribute("DeleteType");
        for (Element id : Xml.kids(Xml.kid(op, "ItemIds"))) {
            Item it = item(id);
            if (it.master != null)
                calendar.delete(it);
            else if (how.equals("MoveToDeletedItems") && it.folder.owner != null) {
                it.folder = it.folder.owner.folder("deleteditems");
                it.touch();
            } else {
                store.remove(it);
            }
            message(out, "DeleteItem", null);
            out.append("</m:DeleteItemResponseMessage>");
        }
    }

    void findItem(Element op, Mailbox target, StringBuilder out) {
        Folder folder = folder(Xml.kid(op, "ParentFolderIds"), target);
        List<Item> found = new ArrayList<>();
        Element restriction = Xml.kid(op, "Restriction");
        for (Item it : calendar.view(Xml.kid(op, "CalendarView"), store.itemsIn(folder)))
            if (restriction == null || calendar.matches(it, Xml.kids(restriction).get(0)))
                found.add(it);
        sort(found, Xml.kid(op, "SortOrder"));
        message(out, "FindItem", null);
        // Every match is returned and IncludesLastItemInRange is always true, because the paging
        // element of the request is never read; the real EWS returns only the requested page of an
        // IndexedPageItemView.
        out.append("<m:RootFolder TotalItemsInView=\"").append(found.size()).append("\" IncludesLastItemInRange=\"true\"><t:Items>");
        for (Item it : found)
            writeItem(out, it, Xml.kid(op, "ItemShape"), true);
        out.append("</t:Items></m:RootFolder></m:FindItemResponseMessage>");
    }

    void findFolder(Element op, Mailbox target, StringBuilder out) {
        Folder parent = folder(Xml.kid(op, "ParentFolderIds"), target);
        List<Folder> found = new ArrayList<>();
        collect(parent, "Deep".equals(op.getAttribute("Traversal")), found);
        message(out, "FindFolder", null);
        out.append("<m:RootFolder TotalItemsInView=\"").append(found.size()).append("\" IncludesLastItemInRange=\"true\"><t:Folders>");
        for (Folder f : found) {
            int unread = 0;
            List<Item> items = store.itemsIn(f);
            for (Item it : items)
                if (Boolean.FALSE.equals(it.props.get("message:IsRead")))
                    unread++;
            // The folder shape of the request is ignored, and every folder is written with its id,
            // name and three counts; the real EWS returns the properties the shape asks for, so
            // IdOnly gives just the id.
            out.append("<t:").append(f.folderClass).append("><t:FolderId Id=\"").append(f.id).append("\" ChangeKey=\"")
                    .append(f.changeKey).append("\"/>").append(Xml.el("t:DisplayName", f.name))
                    .append(Xml.el("t:TotalCount", items.size())).append(Xml.el("t:ChildFolderCount", f.children.size()))
                    .append(Xml.el("t:UnreadCount", unread)).append("</t:").append(f.folderClass).append('>');
        }
        out.append("</t:Folders></m:RootFolder></m:FindFolderResponseMessage>");
    }

    static void collect(Folder parent, boolean deep, List<Folder> into) {
        for (Folder child : parent.children) {
            into.add(child);
            if (deep)
                collect(child, true, into);
        }
    }

    // ---- restrictions and sort orders ----

    boolean matches(Item it, Element r) {
        List<Element> k = Xml.kids(r);
        switch (Xml.local(r)) {
            case "And":
                for (Element e : k)
                    if (!matches(it, e))
                        return false;
                return true;
            case "Or":
                for (Element e : k)
                    if (matches(it, e))
                        return true;
                return false;
            case "Not":
                return !matches(it, k.get(0));
            case "Exists":
                return lookup(it, k.get(0)) != null;
            case "Contains":
                return contains(text(lookup(it, k.get(0))), k.get(1).getAttribute("Value"),
                        r.getAttribute("ContainmentMode"), r.getAttribute("ContainmentComparison"));
            default:
                Object v = lookup(it, k.get(0));
                Element constant = Xml.find(k.get(1), "Constant");
                Object other = constant != null ? constant.getAttribute("Value") : lookup(it, Xml.kids(k.get(1)).get(0));
                if (v == null || other == null)
                    return Xml.local(r).equals("IsNotEqualTo") && v != other;
                int c = compare(v, other instanceof String ? coerce(v, (String) other) : other);
                switch (Xml.local(r)) {
                    case "IsEqualTo": return c == 0;
                    case "IsNotEqualTo": return c != 0;
                    case "IsGreaterThan": return c > 0;
                    case "IsGreaterThanOrEqualTo": return c >= 0;
                    case "IsLessThan": return c < 0;
                    case "IsLessThanOrEqualTo": return c <= 0;
                    default: throw new IllegalArgumentException("unsupported restriction " + Xml.local(r));
                }
        }
    }

    /** The stored value that a FieldURI path names. */
    Object lookup(Item it, Element path) {
        return it.props.get(path.getAttribute("FieldURI"));
    }

    /** Text of a value for Contains: a body's text, a list's names and addresses. */
    static String text(Object v) {
        if (v == null)
            return null;
        if (v instanceof String[])
            return ((String[]) v)[1];
        if (v instanceof List) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (List<?>) v)
                sb.append(o instanceof String[] ? String.join(" ", (String[]) o) : String.valueOf(o)).append(' ');
            return sb.toString();
        }
        return v instanceof Instant ? Xml.format((Instant) v) : String.valueOf(v);
    }

    static boolean contains(String value, String constant, String mode, String comparison) {
        if (value == null)
            return false;
        if (comparison.contains("NonSpacing") || comparison.startsWith("Loose")) {
            value = stripMarks(value);
            constant = stripMarks(constant);
        }
        if (comparison.contains("IgnoreCase") || comparison.equals("LooseAndIgnoreCaseAndIgnoreNonSpace")) {
            value = value.toLowerCase();
            constant = constant.toLowerCase();
        }
        switch (mode) {
            case "FullString": return value.equals(constant);
            case "Prefixed": return value.startsWith(constant);
            case "PrefixOnWords":
                for (String word : value.split("\\W+"))
                    if (word.startsWith(constant))
                        return true;
                return false;
            case "ExactPhrase":
                return (" " + String.join(" ", value.split("\\W+")) + " ").contains(" " + String.join(" ", constant.split("\\W+")) + " ");
            default: return value.contains(constant);
        }
    }

    static String stripMarks(String s) {
        return java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /** A request constant in the type of the stored value it is compared with. */
    static Object coerce(Object stored, String constant) {
        if (stored instanceof Instant)
            return Xml.date(constant);
        if (stored instanceof Long)
            return Long.parseLong(constant.trim());
        if (stored instanceof Boolean)
            return Boolean.parseBoolean(constant.trim());
        return constant;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a instanceof Comparable && a.getClass() == b.getClass())
            return ((Comparable) a).compareTo(b);
        return String.valueOf(text(a)).compareTo(String.valueOf(text(b)));
    }

    void sort(List<Item> items, Element sortOrder) {
        if (sortOrder == null)
            return;
        List<Element> orders = Xml.kids(sortOrder);
        java.util.Collections.reverse(orders);
        for (Element order : orders) {
            Element path = Xml.kids(order).get(0);
            Comparator<Item> c = (x, y) -> {
                Object a = lookup(x, path), b = lookup(y, path);
                return a == null ? (b == null ? 0 : -1) : b == null ? 1 : compare(a, b);
            };
            items.sort("Descending".equals(order.getAttribute("Order")) ? c.reversed() : c);
        }
    }

    // ---- values in and out ----

    /** Reads one property element of a request. */
    static Object value(Field f, Element e) {
        String text = e.getTextContent();
        if (f.kind == 'B' && !e.getAttribute("BodyType").matches("|Text|HTML"))
            throw new IllegalArgumentException("BodyType " + e.getAttribute("BodyType") + " is not a schema value");
        switch (f.kind) {
            case 'd': return Xml.date(text);
            case 'b': return Boolean.parseBoolean(text.trim());
            case 'i': return Long.parseLong(text.trim());
            case 'B': return new String[] {e.hasAttribute("BodyType") ? e.getAttribute("BodyType") : "Text", text};
            case 'M': return mailbox(Xml.find(e, "Mailbox"));
            case 'X': return e;
            case 'D': return EwsContacts.read(e);
            case 'A': case 'R': {
                List<Object> list = new ArrayList<>();
                for (Element m : Xml.findAll(e, "Mailbox", new ArrayList<>()))
                    list.add(mailbox(m));
                return list;
            }
            case 'S': {
                List<Object> list = new ArrayList<>();
                for (Element s : Xml.kids(e))
                    list.add(s.getTextContent());
                return list;
            }
            default: return text;
        }
    }

    /** Name and address of a t:Mailbox element. */
    static String[] mailbox(Element m) {
        String address = Xml.text(m, "EmailAddress");
        String name = Xml.text(m, "Name");
        return new String[] {name != null ? name : address, address};
    }

    static String itemId(Item it) {
        return "<t:ItemId Id=\"" + it.id + "\" ChangeKey=\"" + it.changeKey + "\"/>";
    }

    /** Writes one item in the shape asked for; FindItem leaves out what only GetItem returns. */
    void writeItem(StringBuilder out, Item it, Element shape, boolean find) {
        String base = Xml.text(shape, "BaseShape");
        Set<String> additional = new HashSet<>();
        for (Element path : Xml.kids(Xml.kid(shape, "AdditionalProperties")))
            additional.add(path.getAttribute("FieldURI"));
        out.append("<t:").append(it.type).append('>').append(itemId(it));
        if (!"IdOnly".equals(base))
            out.append("<t:ParentFolderId Id=\"").append(it.folder.id).append("\" ChangeKey=\"").append(it.folder.changeKey).append("\"/>");
        for (Field f : TYPES.get(it.type)) {
            Object v = it.props.get(f.uri);
            if (v != null && ("IdOnly".equals(base) ? additional.contains(f.uri) : !(find && f.detail) || additional.contains(f.uri)))
                write(out, f, v);
        }
        EwsMail.writeExtended(out, it, shape);
        out.append("</t:").append(it.type).append('>');
    }

    static void write(StringBuilder out, Field f, Object v) {
        String name = "t:" + f.elem;
        switch (f.kind) {
            case 'd': out.append(Xml.el(name, Xml.format((Instant) v))); return;
            case 'B': {
                String[] body = (String[]) v;
                out.append('<').append(name).append(" BodyType=\"").append(body[0]).append("\">").append(Xml.esc(body[1]))
                        .append("</").append(name).append('>');
                return;
            }
            case 'X': Xml.write(out, (Element) v, "t"); return;
            case 'D': EwsContacts.write(out, name, (Map<?, ?>) v); return;
            case 'F': out.append(EwsMail.attachmentsXml((List<?>) v)); return;
            case 'I': out.append('<').append(name).append(" Id=\"").append(((Item) v).id).append("\" ChangeKey=\"").append(((Item) v).changeKey).append("\"/>"); return;
            case 'M': out.append('<').append(name).append('>').append(mailboxXml((String[]) v)).append("</").append(name).append('>'); return;
            case 'A': case 'R': case 'S': {
                out.append('<').append(name).append('>');
                for (Object o : (List<?>) v)
                    out.append(f.kind == 'S' ? Xml.el("t:String", o) : f.kind == 'R' ? mailboxXml((String[]) o)
                            : "<t:Attendee>" + mailboxXml((String[]) o) + "<t:ResponseType>"
                            + (((String[]) o).length > 2 ? ((String[]) o)[2] : "Unknown") + "</t:ResponseType></t:Attendee>");
                out.append("</").append(name).append('>');
                return;
            }
            default: out.append(Xml.el(name, v));
        }
    }

    static String mailboxXml(String[] m) {
        return "<t:Mailbox>" + Xml.el("t:Name", m[0]) + Xml.el("t:EmailAddress", m[1]) + "<t:RoutingType>SMTP</t:RoutingType></t:Mailbox>";
    }
}
