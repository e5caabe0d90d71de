/*
 * Serves the mail side of the EWS operations: CreateItem follow-up, SendItem, attachments,
 * ConvertId and extended properties. A send copies the message into the Inbox of each recipient
 * address with a mailbox in the shared store. Derived values such as DisplayTo, HasAttachments and
 * Size are recomputed by refresh after each change to recipients, body or attachments.
 */
package standin;

import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.w3c.dom.Element;

import standin.Store.Folder;
import standin.Store.Item;
import standin.Store.Mailbox;

/**
 * Stand-in for Microsoft Exchange (not the real server): the EWS mail part. A sent message goes
 * unread to the Inbox of every recipient with a mailbox here, From the sender; file attachments
 * live with their message; GetItem returns the extended properties UpdateItem stored; ConvertId
 * maps a legacy id, the hex form of a stand-in id, to the id itself.
 */
public class EwsMail {

    static final String[] RECIPIENTS = {"message:ToRecipients", "message:CcRecipients", "message:BccRecipients"};
    static final String PROPERTY_TYPES = "(ApplicationTime|Binary|CLSID|Currency|Double|Float|Integer|Long|Object|Short"
            + "|SystemTime|String)(Array)?|Boolean|Error|Null";

    static final class Attachment {
        String id = Store.newId(), name, contentType;
        byte[] content;

        Attachment copy() {
            Attachment a = new Attachment();
            a.name = name;
            a.contentType = contentType;
            a.content = content;
            return a;
        }
    }

    final Ews ews;

    EwsMail(Ews ews) {
        this.ews = ews;
    }

    /** The legacy (entry) id the stand-in knows for one of its ids. */
    public static String legacyId(String id) {
        return HexFormat.of().withUpperCase().formatHex(Base64.getDecoder().decode(id));
    }

    /** One response message per request entry: the step's content, or its fault and the empty element. */
    static void each(StringBuilder out, String op, String empty, Supplier<String> step) {
        String content;
        Ews.Fault fault = null;
        try {
            content = step.get();
        } catch (Ews.Fault f) {
            fault = f;
            content = empty;
        }
        Ews.message(out, op, fault);
        out.append(content).append("</m:").append(op).append("ResponseMessage>");
    }

    @SuppressWarnings("unchecked")
    static List<Attachment> attachments(Item it) {
        Object v = it.props.get("item:Attachments");
        return v instanceof List ? (List<Attachment>) v : new ArrayList<>();
    }

    /** Sets what follows from the recipients, the body and the attachments. */
    static void refresh(Item it) {
        for (String uri : new String[] {"message:ToRecipients", "message:CcRecipients"}) {
            List<String> names = new ArrayList<>();
            for (Object m : list(it, uri))
                names.add(((String[]) m)[0]);
            it.props.put(uri.equals(RECIPIENTS[0]) ? "item:DisplayTo" : "item:DisplayCc", String.join("; ", names));
        }
        // Size here is only the subject length plus the body's UTF-8 bytes plus the raw attachment
        // bytes, unlike Exchange, where Size counts the whole stored item with its headers and
        // properties.
        long size = String.valueOf(it.props.get("item:Subject")).length();
        for (Attachment a : attachments(it))
            size += a.content.length;
        if (attachments(it).isEmpty())
            it.props.remove("item:Attachments");
        it.props.put("item:HasAttachments", it.props.containsKey("item:Attachments"));
        String[] body = (String[]) it.props.get("item:Body");
        it.props.put("item:Size", size + (body == null ? 0 : body[1].getBytes(StandardCharsets.UTF_8).length));
    }

    static List<?> list(Item it, String uri) {
        Object v = it.props.get(uri);
        return v instanceof List ? (List<?>) v : new ArrayList<>();
    }

    /**
     * After CreateItem stored a message: names local recipients, sends it unless it is only saved.
     * True when the response was written here.
     */
    boolean created(Element op, Item it, Mailbox sender, StringBuilder out) {
        for (String uri : RECIPIENTS) {
            List<Object> named = new ArrayList<>();
            for (Object o : list(it, uri)) {
                String[] m = (String[]) o;
                Mailbox box = ews.store.mailbox(m[1]);
                named.add(box != null && m[0].equals(m[1]) ? new String[] {box.user, box.address} : m);
            }
            if (it.props.containsKey(uri))
                it.props.put(uri, named);
        }
        it.props.putIfAbsent("item:Importance", "Normal");
        it.props.putIfAbsent("item:Sensitivity", "Normal");
        refresh(it);
        String disposition = op.getAttribute("MessageDisposition");
        // A missing MessageDisposition is treated as SaveOnly in this stub, unlike Exchange, which
        // rejects a message CreateItem without one (ErrorMessageDispositionRequired).
        if (disposition.isEmpty() || disposition.equals("SaveOnly"))
            return false;
        if (Xml.kid(op, "SavedItemFolderId") == null)
            it.folder = sender.folder("sentitems");
        send(it, sender);
        if (disposition.equals("SendOnly"))
            ews.store.remove(it);
        Ews.message(out, "CreateItem", null);
        out.append("<m:Items/></m:CreateItemResponseMessage>");
        return true;
    }

    /** Marks the message sent and puts an unread copy, without Bcc, in each local recipient's Inbox. */
    void send(Item it, Mailbox sender) {
        Instant now = Instant.now();
        it.props.put("item:DateTimeSent", now);
        it.props.put("message:From", new String[] {sender.user, sender.address});
        Set<Mailbox> boxes = new LinkedHashSet<>();
        for (String uri : RECIPIENTS)
            for (Object m : list(it, uri))
                boxes.add(ews.store.mailbox(((String[]) m)[1]));
        boxes.remove(null);
        // Recipient copies are placed in the store at once, inside the same request, unlike
        // Exchange, where delivery goes through its transport and arrives later.
        for (Mailbox box : boxes) {
            Item copy = ews.store.add(box.folder("inbox"), "Message");
            copy.props.putAll(it.props);
            copy.props.remove(RECIPIENTS[2]);
            copy.props.put("message:IsRead", false);
            copy.props.put("item:DateTimeReceived", now);
            copy.props.put("item:DateTimeCreated", now);
            List<Attachment> atts = new ArrayList<>();
            for (Attachment a : attachments(it))
                atts.add(a.copy());
            copy.props.put("item:Attachments", atts);
            refresh(copy);
        }
    }

    void sendItem(Element op, Mailbox target, StringBuilder out) {
        Element saved = Xml.kid(op, "SavedItemFolderId");
        for (Element id : Xml.kids(Xml.kid(op, "ItemIds")))
            each(out, "SendItem", "", () -> {
                Item it = ews.item(id);
                if (id.hasAttribute("ChangeKey") && !id.getAttribute("ChangeKey").equals(it.changeKey))
                    throw new Ews.Fault("ErrorStaleObject", "The change key does not match the current change key for the item.");
                Mailbox sender = it.folder.owner != null ? it.folder.owner : target;
                send(it, sender);
                if (!"true".equals(op.getAttribute("SaveItemToFolder"))) {
                    ews.store.remove(it);
                } else {
                    it.folder = saved != null ? ews.folder(saved, sender) : sender.folder("sentitems");
                    it.touch();
                }
                return "";
            });
    }

    void createAttachment(Element op, StringBuilder out) {
        Item it = ews.item(Xml.kid(op, "ParentItemId"));
        List<Attachment> all = new ArrayList<>(attachments(it)), added = new ArrayList<>();
        for (Element f : Xml.kids(Xml.kid(op, "Attachments"))) {
            Attachment a = new Attachment();
            a.name = Xml.text(f, "Name");
            a.contentType = Xml.text(f, "ContentType");
            if (a.contentType == null)
                a.contentType = a.name == null ? null : URLConnection.guessContentTypeFromName(a.name);
            if (a.contentType == null)
                a.contentType = "application/octet-stream";
            a.content = Base64.getMimeDecoder().decode(Xml.text(f, "Content"));
            added.add(a);
        }
        all.addAll(added);
        it.props.put("item:Attachments", all);
        refresh(it);
        it.touch();
        for (Attachment a : added)
            each(out, "CreateAttachment", "", () -> "<m:Attachments><t:FileAttachment><t:AttachmentId Id=\"" + a.id
                    + "\" RootItemId=\"" + it.id + "\" RootItemChangeKey=\"" + it.changeKey + "\"/></t:FileAttachment></m:Attachments>");
    }

    void getAttachment(Element op, StringBuilder out) {
        for (Element id : Xml.kids(Xml.kid(op, "AttachmentIds")))
            each(out, "GetAttachment", "<m:Attachments/>", () -> {
                for (Item it : ews.store.items.values())
                    for (Attachment a : attachments(it))
                        if (a.id.equals(id.getAttribute("Id")))
                            return "<m:Attachments>" + xml(a, true) + "</m:Attachments>";
                throw new Ews.Fault("ErrorItemNotFound", "The attachment could not be found.");
            });
    }

    static String xml(Attachment a, boolean content) {
        return "<t:FileAttachment><t:AttachmentId Id=\"" + a.id + "\"/>" + Xml.el("t:Name", a.name)
                + Xml.el("t:ContentType", a.contentType) + Xml.el("t:Size", a.content.length)
                + (content ? Xml.el("t:Content", Base64.getEncoder().encodeToString(a.content)) : "") + "</t:FileAttachment>";
    }

    /** The t:Attachments element of GetItem: ids, names and types, no content. */
    static String attachmentsXml(List<?> attachments) {
        StringBuilder sb = new StringBuilder("<t:Attachments>");
        for (Object a : attachments)
            sb.append(xml((Attachment) a, false));
        return sb.append("</t:Attachments>").toString();
    }

    void convertId(Element op, StringBuilder out) {
        String destination = op.getAttribute("DestinationFormat");
        // Only EwsId and EwsLegacyId are accepted here, unlike Exchange, which also converts to
        // EntryId, HexEntryId, OwaId and StoreId.
        if (!destination.matches("EwsId|EwsLegacyId"))
            throw new IllegalArgumentException("unsupported DestinationFormat " + destination);
        for (Element alt : Xml.kids(Xml.kid(op, "SourceIds")))
            each(out, "ConvertId", "", () -> {
                Mailbox box = ews.mailbox(alt.getAttribute("Mailbox"));
                String id = alt.getAttribute("Id");
                if (alt.getAttribute("Format").equals("EwsLegacyId"))
                    id = legacyToId(id);
                else if (!alt.getAttribute("Format").equals("EwsId"))
                    throw new IllegalArgumentException("unsupported Format " + alt.getAttribute("Format"));
                Folder f = ews.store.folders.get(id);
                Item it = ews.store.items.get(id);
                if ((f == null || f.owner != box) && (it == null || it.folder.owner != box))
                    throw new Ews.Fault("ErrorItemNotFound", "The specified object was not found in the store.");
                return "<m:AlternateId Format=\"" + destination + "\" Id=\"" + (destination.equals("EwsId") ? id : legacyId(id))
                        + "\" Mailbox=\"" + box.address + "\"/>";
            });
    }

    static String legacyToId(String legacy) {
        try {
            return Base64.getEncoder().encodeToString(HexFormat.of().parseHex(legacy));
        } catch (IllegalArgumentException e) {
            throw new Ews.Fault("ErrorInvalidIdMalformed", "Id is malformed.");
        }
    }

    /** Stores or deletes the extended property an update entry names; false when it names none. */
    static boolean extended(Element update, Item it) {
        Element path = Xml.kid(update, "ExtendedFieldURI");
        if (path == null)
            return false;
        if (Xml.local(update).equals("DeleteItemField"))
            it.props.remove(key(path));
        else
            it.props.put(key(path), Xml.text(update, "Value"));
        return true;
    }

    /** A property's identity: its set (or tag) and its name (or id). */
    static String key(Element path) {
        if (!path.getAttribute("PropertyType").matches(PROPERTY_TYPES))
            throw new IllegalArgumentException("invalid PropertyType " + path.getAttribute("PropertyType"));
        return "ext:" + path.getAttribute("DistinguishedPropertySetId") + path.getAttribute("PropertySetId")
                + path.getAttribute("PropertyTag") + "/" + path.getAttribute("PropertyName") + path.getAttribute("PropertyId");
    }

    /** The t:ExtendedProperty of each asked-for extended property the item has. */
    static void writeExtended(StringBuilder out, Item it, Element shape) {
        for (Element path : Xml.kids(Xml.kid(shape, "AdditionalProperties")))
            if (Xml.local(path).equals("ExtendedFieldURI") && it.props.get(key(path)) != null) {
                out.append("<t:ExtendedProperty>");
                Xml.write(out, path, "t");
                out.append(Xml.el("t:Value", it.props.get(key(path)))).append("</t:ExtendedProperty>");
            }
    }
}
