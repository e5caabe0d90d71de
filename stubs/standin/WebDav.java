/*
 * Answers WebDAV requests from in-memory trees of folders, items and attachments: one per mailbox
 * of the Store, made on first use with the Store's standard folders, plus one public tree. A
 * request's path is split into decoded segments whose leading ones pick the tree, and the rest are
 * matched to child names without regard to case. handle checks the caller (Basic credentials or a
 * session cookie from the form login) and passes the request to a new Call, which finds nodes,
 * reads and writes their property maps and writes the multistatus XML. deliver, and MOVE to the
 * submission URI, put copies of messages into each local recipient's Inbox. Requests and
 * deliveries hold the store's lock while they touch the trees.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import standin.Store.Mailbox;

/**
 * Stand-in for Microsoft Exchange (not the real server): the WebDAV part. Every mailbox of the
 * Store has a tree of folders and items at /PREFIX/MAILBOX/ (any prefix), the public folders are
 * at /public/. Each item and folder holds its properties by full name (namespace + local name),
 * items hold attachments as children and possibly the MIME message they came from. Answers are
 * computed from the tree and the request, with the prefixes and shapes the client's parsers read.
 */
public class WebDav {

    static final String DAV = "DAV:", MAIL = "urn:schemas:httpmail:", HEADER = "urn:schemas:mailheader:",
            CAL = "urn:schemas:calendar:", EX = "http://schemas.microsoft.com/exchange/", TASK = EX + "tasks/",
            TYPES = "urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/", CLASS = "urn:content-classes:",
            TASKSET = "http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/",
            COMMONSET = "http://schemas.microsoft.com/mapi/id/{00062008-0000-0000-C000-000000000046}/";
    /** Names that stand for the same property, with the name it is stored under. */
    static final Map<String, String> ALIAS = new HashMap<>();
    static final String[] IMPORTANCE = {"Low", "Normal", "High"};
    static final Pattern NCNAME = Pattern.compile("[A-Za-z_][\\w.-]*");
    static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final Session MIME = Session.getInstance(new Properties());

    static {
        for (String p : new String[] {"to", "from", "cc", "bcc", "subject", "importance", "date"})
            ALIAS.put(HEADER + p, MAIL + p);
        String[] tasks = {TASKSET + "0x8101", "status", TASKSET + "0x8102", "percentcomplete", TASKSET + "0x8104", "dtstart",
            TASKSET + "0x8105", "dtdue", COMMONSET + "0x8516", "dtstart", COMMONSET + "0x8517", "dtdue"};
        for (int i = 0; i < tasks.length; i += 2)
            ALIAS.put(tasks[i], TASK + tasks[i + 1]);
    }

    /** A folder, an item, or an attachment of an item. */
    static final class Node {
        String name;
        Node parent;
        final boolean folder;
        /** The mailbox of a tree's root (null for the public tree and below the root). */
        final Mailbox box;
        final List<Node> kids = new ArrayList<>();
        final Map<String, Object> props = new LinkedHashMap<>();
        /** The MIME message an item came from (until its properties change), or an attachment's bytes. */
        byte[] content;

        Node(Node parent, String name, boolean folder, Mailbox box) {
            this.name = name;
            this.folder = folder;
            this.box = box;
            if (parent != null)
                attach(parent);
            String now = now();
            props.put(DAV + "uid", Store.newId().replace('+', '-').replace('/', '_'));
            props.put(DAV + "creationdate", now);
            props.put(DAV + "getlastmodified", now);
            if (!folder)
                props.put(MAIL + "datereceived", now);
        }

        void attach(Node to) {
            if (parent != null)
                parent.kids.remove(this);
            parent = to;
            to.kids.add(this);
        }

        Node kid(String name) {
            for (Node k : kids)
                if (k.name.equalsIgnoreCase(name))
                    return k;
            return null;
        }

        Mailbox owner() {
            return parent == null ? box : parent.owner();
        }

        void touch() {
            props.put(DAV + "getlastmodified", now());
            if (!folder && parent != null && parent.folder)
                content = null;
        }
    }

    final Store store;
    private final Map<Mailbox, Node> roots = new HashMap<>();
    private final Node publicRoot;
    private final Map<String, Mailbox> sessions = new HashMap<>();
    /** Addresses that mail was sent to but that have no mailbox here. */
    public final List<String> undelivered = new ArrayList<>();

    public WebDav(Store store) {
        this.store = store;
        publicRoot = new Node(null, "public", true, null);
        for (Store.Folder f : store.publicRoot.children)
            folder(publicRoot, f.name, f.folderClass);
    }

    static String now() {
        return UTC.format(Instant.now());
    }

    /** A folder with the content and Outlook classes its kind has. */
    static Node folder(Node parent, String name, String kind) {
        Node f = new Node(parent, name, true, null);
        String[] c = kind.startsWith("Calendar") ? new String[] {"calendarfolder", "IPF.Appointment"}
                : kind.startsWith("Contacts") ? new String[] {"contactfolder", "IPF.Contact"}
                : kind.startsWith("Tasks") ? new String[] {"taskfolder", "IPF.Task"} : new String[] {"mailfolder", "IPF.Note"};
        f.props.put(DAV + "contentclass", CLASS + c[0]);
        f.props.put(EX + "outlookfolderclass", c[1]);
        return f;
    }

    Node root(Mailbox box) {
        return roots.computeIfAbsent(box, b -> {
            Node root = new Node(null, b.user, true, b);
            for (String[] f : Store.MAILBOX_FOLDERS)
                folder(root, f[1], f[2]);
            return root;
        });
    }

    // ---- addressing ----

    /** The decoded, non-empty segments of a URL's path (scheme, host and query left out). */
    static List<String> segments(String url) {
        String path = url.trim().replaceFirst("^[A-Za-z]+://[^/]*", "").replaceFirst("[?#].*", "");
        List<String> out = new ArrayList<>();
        for (String s : path.split("/"))
            if (!s.isEmpty())
                out.add(decode(s));
        return out;
    }

    /** Percent-decoding of UTF-8 bytes that keeps '+' and stray '%'. */
    static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B").replaceAll("%(?![0-9A-Fa-f]{2})", "%25"), StandardCharsets.UTF_8);
    }

    /** Percent-encoding of every byte outside A-Z a-z 0-9 - _ . ~ */
    static String encode(String s) {
        StringBuilder out = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if (c < 128 && (Character.isLetterOrDigit(c) || "-_.~".indexOf(c) >= 0))
                out.append(c);
            else
                out.append('%').append(String.format("%02X", b & 0xff));
        }
        return out.toString();
    }

    /** How many leading segments name a tree's root (public, MAILBOX or PREFIX/MAILBOX); 0 if none. */
    int rootLength(List<String> s) {
        if (s.isEmpty())
            return 0;
        if (s.get(0).equalsIgnoreCase("public"))
            return 1;
        if (s.size() > 1 && store.mailbox(s.get(1)) != null)
            return 2;
        return store.mailbox(s.get(0)) != null ? 1 : 0;
    }

    /** The node these segments name (names compare without regard to case), or null. */
    Node find(List<String> s) {
        int r = rootLength(s);
        if (r == 0)
            return null;
        Node n = r == 1 && s.get(0).equalsIgnoreCase("public") ? publicRoot : root(store.mailbox(s.get(r - 1)));
        for (String name : s.subList(r, s.size()))
            if ((n = WebDavCalendar.kid(n, name)) == null)
                return null;
        return n;
    }

    /** The node that would hold the last segment, or null. */
    Node parent(List<String> s) {
        return s.size() > rootLength(s) && rootLength(s) > 0 ? find(s.subList(0, s.size() - 1)) : null;
    }

    /** The name itself, or NAME-1.EXT, NAME-2.EXT... if the folder has it already. */
    static String free(Node folder, String name) {
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        String free = name;
        for (int i = 1; folder.kid(free) != null; i++)
            free = name.substring(0, dot) + "-" + i + name.substring(dot);
        return free;
    }

    // ---- requests ----

    /**
     * Answers a WebDAV request if its path is one of this part's (the trees, the free/busy GET,
     * the forms-based login POST); returns false for any other path. The user is the one of the
     * request's Basic credentials, or null.
     */
    public boolean handle(HttpExchange x, byte[] body, Mailbox user) throws Exception {
        List<String> s = segments(x.getRequestURI().getRawPath());
        String method = x.getRequestMethod().toUpperCase();
        if (method.equals("POST") && !s.isEmpty() && s.get(s.size() - 1).equalsIgnoreCase("owaauth.dll")) {
            login(x, body);
            return true;
        }
        if (rootLength(s) == 0)
            return false;
        synchronized (store) {
            String cookie = x.getRequestHeaders().getFirst("Cookie");
            Matcher m = Pattern.compile("sessionid=([^;\\s]+)").matcher(cookie == null ? "" : cookie);
            if (user == null && m.find())
                user = sessions.get(m.group(1));
            if (user == null) {
                StandInExchange.challenge(x, store);
            } else {
                try {
                    new Call(x, s).dispatch(method, body);
                } catch (IllegalArgumentException e) {
                    StandInExchange.reply(x, 400, "text/plain", e.getMessage());
                }
            }
        }
        return true;
    }

    /** The forms-based login: a session cookie for good credentials, back to the logon page otherwise. */
    void login(HttpExchange x, byte[] body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&"))
            if (pair.contains("="))
                form.put(pair.substring(0, pair.indexOf('=')).toLowerCase(), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
        String destination = form.getOrDefault("destination", "/");
        synchronized (store) {
            Mailbox box = store.login(form.getOrDefault("username", ""), form.getOrDefault("password", ""));
            if (box != null) {
                String id = Store.newId().replace('+', '-').replace('/', '_');
                sessions.put(id, box);
                x.getResponseHeaders().add("Set-Cookie", "sessionid=" + id + "; path=/");
                x.getResponseHeaders().add("Set-Cookie", "cadata=" + Store.newChangeKey().replace('+', '-').replace('/', '_') + "; path=/");
            } else {
                destination = x.getRequestURI().getRawPath().replaceFirst("owaauth\\.dll$", "logon.aspx") + "?reason=2";
            }
        }
        x.getResponseHeaders().add("Location", destination);
        StandInExchange.reply(x, 302, "text/plain", "");
    }

    /** Puts a stored MIME message into each recipient's Inbox (the SMTP listener's delivery). */
    public void deliver(List<String> recipients, byte[] message) throws Exception {
        synchronized (store) {
            for (String r : recipients) {
                Mailbox box = store.mailbox(r.replaceAll("[<>]", ""));
                if (box == null) {
                    undelivered.add(r);
                    continue;
                }
                Node inbox = root(box).kid("Inbox");
                Node item = new Node(inbox, "", false, null);
                readMime(item, message);
                item.name = free(inbox, itemName(item));
                WebDavCalendar.received(item);
            }
        }
    }

    static String itemName(Node item) {
        String subject = String.valueOf(item.props.getOrDefault(MAIL + "subject", "")).replaceAll("(?U)[^\\w .-]|(?<= ) ", "").trim();
        return (subject.isEmpty() ? "Message" : subject.substring(0, Math.min(40, subject.length()))) + ".EML";
    }

    /** A copy of a node (with fresh uid and dates) in the given folder. */
    static Node copy(Node n, Node to) {
        Node c = new Node(to, free(to, n.name), n.folder, null);
        n.props.forEach((k, v) -> c.props.putIfAbsent(k, v instanceof List ? new ArrayList<>((List<?>) v) : v));
        c.content = n.content;
        for (Node k : new ArrayList<>(n.kids))
            copy(k, c);
        return c;
    }

    /** Addresses of a To/Cc/Bcc value. */
    static List<String> addresses(Object value) {
        List<String> out = new ArrayList<>();
        if (value != null)
            for (String part : value.toString().split("[,;](?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
                Matcher m = Pattern.compile("<([^>]*)>").matcher(part);
                if (!part.isBlank())
                    out.add(m.find() ? m.group(1).trim() : part.trim().replaceAll("^\"|\"$", ""));
            }
        return out;
    }

    // ---- MIME ----

    /** Fills an item from a MIME message: headers, text and HTML bodies, attachments. */
    static void readMime(Node item, byte[] raw) throws Exception {
        MimeMessage m = new MimeMessage(MIME, new ByteArrayInputStream(raw));
        item.props.put(DAV + "contentclass", CLASS + "message");
        item.props.put(EX + "outlookmessageclass", "IPM.Note");
        item.props.put(MAIL + "read", "0");
        if (m.getSubject() != null)
            item.props.put(MAIL + "subject", m.getSubject());
        for (String h : new String[] {"From", "To", "Cc", "Bcc"}) {
            String v = m.getHeader(h, ", ");
            if (v != null)
                item.props.put(MAIL + h.toLowerCase(), MimeUtility.decodeText(MimeUtility.unfold(v)));
        }
        if (m.getSentDate() != null)
            item.props.put(MAIL + "date", UTC.format(m.getSentDate().toInstant()));
        String importance = m.getHeader("Importance", null);
        for (int i = 0; i < 3; i++)
            if (IMPORTANCE[i].equalsIgnoreCase(importance))
                item.props.put(MAIL + "importance", String.valueOf(i));
        readPart(item, m);
        item.content = raw;
    }

    static void readPart(Node item, Part p) throws Exception {
        if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++)
                readPart(item, mp.getBodyPart(i));
        } else if (Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition()) || p.getFileName() != null) {
            Node a = new Node(item, free(item, p.getFileName() != null ? p.getFileName() : "attachment"), false, null);
            a.content = p.getInputStream().readAllBytes();
            a.props.put(DAV + "getcontenttype", p.getContentType().replaceFirst(";.*", "").trim());
        } else if (p.isMimeType("text/plain") && !item.props.containsKey(MAIL + "textdescription")) {
            item.props.put(MAIL + "textdescription", String.valueOf(p.getContent()));
        } else if (p.isMimeType("text/html") && !item.props.containsKey(MAIL + "htmldescription")) {
            item.props.put(MAIL + "htmldescription", String.valueOf(p.getContent()));
        } else if (p.isMimeType("text/calendar")) {
            WebDavCalendar.read(item, new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The message an item came from, or one made from its properties and attachments. */
    byte[] mime(Node item, Call c) throws Exception {
        if (item.content != null)
            return item.content;
        MimeMessage m = new MimeMessage(MIME);
        for (String h : new String[] {"From", "To", "Cc"}) {
            Object v = c.get(item, MAIL + h.toLowerCase());
            if (v != null && !v.toString().isBlank())
                m.setHeader(h, MimeUtility.fold(h.length() + 2, MimeUtility.encodeText(v.toString(), "UTF-8", null)));
        }
        m.setSubject(c.text(item, MAIL + "subject"), "UTF-8");
        Instant date = Sql.date(String.valueOf(c.get(item, MAIL + "datereceived")));
        m.setSentDate(Date.from(date != null ? date : Instant.now()));
        if (c.get(item, HEADER + "importance") != null)
            m.setHeader("Importance", c.get(item, HEADER + "importance").toString());
        MimeMultipart body = new MimeMultipart("alternative");
        MimeBodyPart text = new MimeBodyPart(), html = new MimeBodyPart();
        text.setText(c.text(item, MAIL + "textdescription"), "UTF-8");
        body.addBodyPart(text);
        if (c.get(item, MAIL + "htmldescription") != null) {
            html.setText(c.text(item, MAIL + "htmldescription"), "UTF-8", "html");
            body.addBodyPart(html);
        }
        if (item.kids.isEmpty()) {
            m.setContent(body);
        } else {
            MimeMultipart mixed = new MimeMultipart("mixed");
            MimeBodyPart first = new MimeBodyPart();
            first.setContent(body);
            mixed.addBodyPart(first);
            for (Node a : item.kids) {
                MimeBodyPart part = new MimeBodyPart();
                part.setDataHandler(new DataHandler(new ByteArrayDataSource(a.content, String.valueOf(c.get(a, DAV + "getcontenttype")))));
                part.setFileName(a.name);
                mixed.addBodyPart(part);
            }
            m.setContent(mixed);
        }
        m.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writeTo(out);
        return out.toByteArray();
    }

    // ---- XML ----

    /** Parses without namespace awareness: Exchange clients send names such as h:0x8104. */
    static Element plain(byte[] body) {
        try {
            javax.xml.parsers.DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(null);
            return builder.parse(new ByteArrayInputStream(body)).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("malformed XML: " + e.getMessage());
        }
    }

    /** The namespace of an element's prefix, from the xmlns attributes on it and its ancestors. */
    static String namespace(Element e) {
        String n = e.getNodeName();
        String attr = n.contains(":") ? "xmlns:" + n.substring(0, n.indexOf(':')) : "xmlns";
        for (org.w3c.dom.Node p = e; p instanceof Element; p = p.getParentNode())
            if (((Element) p).hasAttribute(attr))
                return ((Element) p).getAttribute(attr);
        return "";
    }

    /** Namespace and local name of a full property name (the local name is its trailing word). */
    static String[] split(String name) {
        int i = name.length();
        while (i > 0 && (Character.isLetterOrDigit(name.charAt(i - 1)) || "-_.".indexOf(name.charAt(i - 1)) >= 0))
            i--;
        return i == 0 ? new String[] {DAV, name} : new String[] {name.substring(0, i), name.substring(i)};
    }

    /** One request: its answers' hrefs and namespace prefixes. */
    final class Call {
        final HttpExchange x;
        final List<String> path;
        final String base;
        /** Hrefs spelled as the client spelled the URLs it sent. */
        final Map<Node, String> spelled = new HashMap<>();
        final Map<String, String> prefixes = new LinkedHashMap<>();
        String prefix = "Exchange";

        Call(HttpExchange x, List<String> path) {
            this.x = x;
            this.path = path;
            String host = x.getRequestHeaders().getFirst("Host");
            base = (x instanceof HttpsExchange ? "https" : "http") + "://"
                    + (host != null ? host : "127.0.0.1:" + x.getLocalAddress().getPort());
            prefixes.put(DAV, "a");
            prefixes.put(TYPES, "b");
            prefixes.put("xml:", "c");
        }

        /** The node a URL names, or null; its href is then spelled as in the URL. */
        Node at(List<String> s) {
            Node n = find(s);
            if (n != null) {
                int r = rootLength(s);
                if (r > 0 && !s.get(0).equalsIgnoreCase("public"))
                    prefix = r == 2 ? s.get(0) : "";
                spelled.putIfAbsent(n, url(s) + (n.folder ? "/" : ""));
            }
            return n;
        }

        String url(List<String> s) {
            StringBuilder h = new StringBuilder(base);
            for (String seg : s)
                h.append('/').append(encode(seg));
            return h.toString();
        }

        String href(Node n) {
            String h = spelled.get(n);
            if (h != null)
                return h;
            if (n.parent == null)
                return base + "/" + (n.box == null ? "public" : (prefix.isEmpty() ? "" : encode(prefix) + "/") + encode(n.box.user)) + "/";
            String p = href(n.parent);
            return p + (p.endsWith("/") ? "" : "/") + encode(n.name) + (n.folder ? "/" : "");
        }

        String prefix(String namespace) {
            return prefixes.computeIfAbsent(namespace, k -> String.valueOf((char) ('a' + prefixes.size())));
        }

        /** A property's value: stored (under its alias), or computed; null if the node has none. */
        Object get(Node n, String name) {
            Object v = n.props.get(ALIAS.getOrDefault(name, name));
            if (name.equals(HEADER + "importance") && v != null && v.toString().matches("[012]"))
                return IMPORTANCE[Integer.parseInt(v.toString())];
            if (v != null)
                return v;
            boolean item = !n.folder && n.parent != null && n.parent.folder;
            switch (name) {
                case DAV + "href": return href(n);
                case DAV + "parentname": return n.parent == null ? null : href(n.parent);
                case DAV + "displayname": return n.name;
                case DAV + "id": return n.props.get(DAV + "uid");
                case DAV + "isfolder": case DAV + "iscollection": return n.folder ? "1" : "0";
                case DAV + "ishidden": return "0";
                case DAV + "hassubs": return n.folder ? (n.kids.stream().anyMatch(k -> k.folder) ? "1" : "0") : null;
                case DAV + "resourcetype": case DAV + "lockdiscovery": return "";
                case DAV + "getcontentlength": return String.valueOf(n.content == null ? 0 : n.content.length);
                case DAV + "getcontenttype":
                    String guess = java.net.URLConnection.guessContentTypeFromName(n.name);
                    return n.folder ? null : item ? "message/rfc822" : guess != null ? guess : "application/octet-stream";
                case MAIL + "read": return item ? "0" : null;
                case MAIL + "hasattachment": return item ? (n.kids.isEmpty() ? "0" : "1") : null;
                case MAIL + "attachmentfilename": return item || n.folder ? null : n.name;
                case MAIL + "textdescription":
                    Object html = n.props.get(MAIL + "htmldescription");
                    return html == null ? null : html.toString().replaceAll("(?is)<(script|style).*?</\\1>|<[^>]*>", "")
                            .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").trim();
                case TASK + "is_complete": return item ? ("2".equals(String.valueOf(get(n, TASK + "status")).trim()) ? "1" : "0") : null;
                default: return null;
            }
        }

        String text(Node n, String name) {
            Object v = get(n, name);
            return v == null ? "" : v.toString();
        }

        void set(Node n, String name, Object value) {
            if (name.equals(HEADER + "importance"))
                for (int i = 0; i < 3; i++)
                    if (IMPORTANCE[i].equalsIgnoreCase(value.toString().trim()))
                        value = String.valueOf(i);
            n.props.put(ALIAS.getOrDefault(name, name), value);
        }

        void dispatch(String method, byte[] body) throws Exception {
            String query = x.getRequestURI().getRawQuery();
            if (method.equals("GET") && query != null && query.toLowerCase().contains("cmd=freebusy")) {
                freeBusy(query);
                return;
            }
            Node n = at(path);
            switch (method) {
                case "PROPPATCH": case "BPROPPATCH": propPatch(body, method.startsWith("B")); return;
                case "MKCOL": mkcol(n); return;
                case "PUT": put(n, body); return;
                case "BMOVE": case "BDELETE": batch(method, body); return;
                case "SEARCH": search(body); return;
                default:
            }
            if (n == null) {
                reply(404, "");
                return;
            }
            switch (method) {
                case "PROPFIND": propFind(n, body); return;
                case "GET": get(n); return;
                case "DELETE":
                    if (n.parent != null)
                        n.parent.kids.remove(n);
                    reply(n.parent != null ? 200 : 403, "");
                    return;
                case "MOVE": move(n); return;
                case "X-MS-ENUMATTS": enumAtts(n); return;
                // Any other method, such as COPY, LOCK, UNLOCK or OPTIONS, gets 405 here even
                // though WebDAV defines it; a path that names no node gets 404 first.
                default: reply(405, "");
            }
        }

        void reply(int status, String body) throws Exception {
            StandInExchange.reply(x, status, body.startsWith("<?xml") ? "text/xml; charset=utf-8" : "text/plain", body);
        }

        /** The multistatus around the responses, declaring the prefixes they use. */
        void multistatus(CharSequence responses) throws Exception {
            StringBuilder out = new StringBuilder("<?xml version=\"1.0\"?><a:multistatus");
            prefixes.forEach((ns, p) -> out.append(" xmlns:").append(p).append("=\"").append(Xml.esc(ns)).append('"'));
            reply(207, out.append('>').append(responses).append("</a:multistatus>").toString());
        }

        /** One response: found properties under 200, missing ones (empty) under 404, in the order asked. */
        void response(StringBuilder out, Node n, List<String[]> names) {
            StringBuilder found = new StringBuilder(), missing = new StringBuilder();
            for (String[] p : names) {
                if (!NCNAME.matcher(p[1]).matches())
                    continue;
                String q = prefix(p[0]) + ":" + p[1];
                Object v = get(n, p[0] + p[1]);
                if (v == null)
                    missing.append('<').append(q).append("/>");
                else if (v instanceof List) {
                    found.append('<').append(q).append(" b:dt=\"mv.string\">");
                    for (Object o : (List<?>) v)
                        found.append(Xml.el("c:v", o));
                    found.append("</").append(q).append('>');
                } else if (q.equals("a:resourcetype") && n.folder)
                    found.append("<a:resourcetype><a:collection/></a:resourcetype>");
                else
                    found.append('<').append(q).append('>').append(Xml.esc(v)).append("</").append(q).append('>');
            }
            out.append("<a:response>").append(Xml.el("a:href", href(n)));
            if (found.length() > 0)
                out.append("<a:propstat><a:status>HTTP/1.1 200 OK</a:status><a:prop>").append(found).append("</a:prop></a:propstat>");
            if (missing.length() > 0)
                out.append("<a:propstat><a:status>HTTP/1.1 404 Resource Not Found</a:status><a:prop>").append(missing)
                        .append("</a:prop></a:propstat>");
            out.append("</a:response>");
        }

        /** The properties named in a request body's prop element, or null when it has none (allprop). */
        List<String[]> names(byte[] body) {
            Element prop = body.length == 0 ? null : Xml.find(plain(body), "prop");
            if (prop == null)
                return null;
            List<String[]> names = new ArrayList<>();
            for (Element p : Xml.kids(prop)) {
                names.add(new String[] {namespace(p), Xml.local(p)});
                prefix(namespace(p));
            }
            return names;
        }

        List<String[]> all(Node n) {
            List<String[]> names = new ArrayList<>();
            for (String p : new String[] {"href", "displayname", "resourcetype", "getcontenttype", "getcontentlength",
                "isfolder", "ishidden", "hassubs"})
                names.add(new String[] {DAV, p});
            for (String key : n.props.keySet())
                names.add(split(key));
            return names;
        }

        void propFind(Node n, byte[] body) throws Exception {
            List<String[]> names = names(body);
            List<Node> rows = new ArrayList<>();
            rows.add(n);
            // Only a Depth of exactly 1 lists the children. A missing Depth header, or one of
            // infinity, answers for the node alone here, while WebDAV takes a PROPFIND without
            // Depth as infinity.
            if (n.folder && "1".equals(x.getRequestHeaders().getFirst("Depth")))
                rows.addAll(n.kids);
            StringBuilder out = new StringBuilder();
            for (Node r : rows)
                response(out, r, names != null ? names : all(r));
            multistatus(out);
        }

        void search(byte[] body) throws Exception {
            String sql = Xml.text(Xml.find(plain(body), "sql"));
            Sql q = new Sql(sql);
            Node folder = at(resolve(q.from));
            if (folder == null) {
                reply(404, "");
                return;
            }
            List<Node> rows = new ArrayList<>(folder.kids);
            rows = WebDavCalendar.search(rows, sql);
            rows.removeIf(n -> !q.where.test(name -> get(n, name)));
            if (q.order != null)
                rows.sort((a, b) -> q.order.compare(name -> get(a, name), name -> get(b, name)));
            Matcher range = Pattern.compile("rows=(\\d+)-(\\d+)").matcher(String.valueOf(x.getRequestHeaders().getFirst("Range")));
            int total = rows.size();
            if (range.find()) {
                int from = Integer.parseInt(range.group(1)), to = Math.min(total - 1, Integer.parseInt(range.group(2)));
                rows = from <= to ? rows.subList(from, to + 1) : new ArrayList<>();
                x.getResponseHeaders().add("Content-Range", "rows " + from + "-" + to + "; total=" + total);
            }
            List<String[]> names = new ArrayList<>();
            for (String p : q.select)
                names.add(split(p));
            for (String[] p : names)
                prefix(p[0]);
            StringBuilder out = new StringBuilder();
            for (Node n : rows)
                response(out, n, names);
            multistatus(out);
        }

        /** PROPPATCH (the request URL) or BPROPPATCH (its targets): sets and removes, creating a missing item. */
        void propPatch(byte[] body, boolean batch) throws Exception {
            Element root = plain(body);
            StringBuilder out = new StringBuilder();
            for (List<String> target : targets(root)) {
                Node n = at(target);
                Node parent = n != null ? null : parent(target);
                if (n == null && (parent == null || !parent.folder)) {
                    if (!batch) {
                        reply(409, "");
                        return;
                    }
                    out.append("<a:response>").append(Xml.el("a:href", url(target)))
                            .append("<a:status>HTTP/1.1 409 Conflict</a:status></a:response>");
                    continue;
                }
                if (n == null)
                    n = new Node(parent, target.get(target.size() - 1), false, null);
                for (Element op : Xml.kids(root))
                    for (Element prop : Xml.kids(op))
                        if (Xml.local(prop).equals("prop"))
                            for (Element p : Xml.kids(prop))
                                if (Xml.local(op).equals("remove"))
                                    n.props.remove(ALIAS.getOrDefault(namespace(p) + Xml.local(p), namespace(p) + Xml.local(p)));
                                else if (Xml.local(op).equals("set"))
                                    set(n, namespace(p) + Xml.local(p), value(p));
                if (parent != null && !n.props.containsKey(DAV + "contentclass")) {
                    String type = String.valueOf(n.props.get(EX + "outlookmessageclass"));
                    n.props.put(DAV + "contentclass", CLASS + (type.startsWith("IPM.Appointment") ? "appointment"
                            : type.startsWith("IPM.Contact") ? "person" : type.startsWith("IPM.Task") ? "task" : "message"));
                }
                n.touch();
                // Each success answer carries only a status, with no prop element naming the
                // properties that were set or removed, though WebDAV's propstat holds one.
                out.append("<a:response>").append(Xml.el("a:href", href(n)))
                        .append("<a:propstat><a:status>HTTP/1.1 200 OK</a:status></a:propstat></a:response>");
            }
            multistatus(out);
        }

        /** The targets of a batch body (D:target/D:href, relative to the request URL), else the request URL. */
        List<List<String>> targets(Element root) {
            List<List<String>> out = new ArrayList<>();
            Element target = Xml.find(root, "target");
            for (Element h : Xml.findAll(target, "href", new ArrayList<>()))
                out.add(resolve(h.getTextContent()));
            if (out.isEmpty())
                out.add(path);
            return out;
        }

        /** The segments of an absolute URL, a path, or a URL relative to the request's. */
        List<String> resolve(String url) {
            List<String> s = segments(url);
            if (url.trim().contains("://") || url.trim().startsWith("/"))
                return s;
            List<String> out = new ArrayList<>(path.subList(0, path.size() - (x.getRequestURI().getRawPath().endsWith("/") ? 0 : 1)));
            out.addAll(s);
            return out;
        }

        /** A property element's value: a list for x:v children, else its text (dateTime values as UTC). */
        Object value(Element p) {
            List<Element> kids = Xml.kids(p);
            if (!kids.isEmpty() && Xml.local(kids.get(0)).equals("v")) {
                List<String> list = new ArrayList<>();
                for (Element v : kids)
                    list.add(v.getTextContent());
                return list;
            }
            String text = p.getTextContent();
            for (int i = 0; i < p.getAttributes().getLength(); i++) {
                org.w3c.dom.Node a = p.getAttributes().item(i);
                if (a.getNodeName().matches("(.*:)?dt") && a.getNodeValue().startsWith("dateTime") && Sql.date(text) != null)
                    return UTC.format(Sql.date(text));
            }
            return text;
        }

        void mkcol(Node n) throws Exception {
            Node parent = parent(path);
            if (n != null)
                reply(405, "");
            else if (parent == null || !parent.folder)
                reply(409, "");
            else {
                new Node(parent, path.get(path.size() - 1), true, null).props.put(DAV + "contentclass", CLASS + "folder");
                reply(201, "");
            }
        }

        /** PUT under an item stores an attachment; in a folder it stores an item (a MIME message if it is one). */
        void put(Node n, byte[] body) throws Exception {
            Node parent = n != null ? n.parent : parent(path);
            if (parent == null || n != null && n.folder) {
                reply(409, "");
                return;
            }
            if (n == null)
                n = new Node(parent, path.get(path.size() - 1), false, null);
            String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type")).replaceFirst(";.*", "").trim();
            if (parent.folder && (type.equals("message/rfc822") || n.name.toLowerCase().endsWith(".eml"))) {
                n.kids.clear();
                readMime(n, body);
            } else {
                n.content = body;
                if (!type.equals("null"))
                    n.props.put(DAV + "getcontenttype", type);
                parent.touch();
            }
            n.props.put(DAV + "getlastmodified", now());
            reply(201, "");
        }

        void get(Node n) throws Exception {
            if (n.folder) {
                reply(405, "");
                return;
            }
            byte[] bytes = n.parent.folder ? mime(n, this) : n.content;
            x.getResponseHeaders().set("Content-Type", String.valueOf(get(n, DAV + "getcontenttype")));
            x.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            try (java.io.OutputStream out = x.getResponseBody()) {
                out.write(bytes);
            }
        }

        /** MOVE into a folder, to a new name, or to the mail submission URI (which sends the item). */
        void move(Node n) throws Exception {
            String destination = String.valueOf(x.getRequestHeaders().getFirst("Destination"));
            List<String> d = segments(destination);
            if (!d.isEmpty() && d.get(d.size() - 1).equalsIgnoreCase("##DavMailSubmissionURI##")) {
                submit(n);
                reply(201, "");
                return;
            }
            Node to = find(d), parent = parent(d);
            if (to != null && to.folder && !within(to, n)) {
                moveInto(n, to);
            } else if (parent != null && parent.folder && !within(parent, n)) {
                if (to != null && String.valueOf(x.getRequestHeaders().getFirst("Overwrite")).equalsIgnoreCase("F")) {
                    reply(412, "");
                    return;
                }
                if (to != null)
                    to.parent.kids.remove(to);
                n.attach(parent);
                n.name = d.get(d.size() - 1);
            } else {
                reply(409, "");
                return;
            }
            reply(201, "");
        }

        boolean within(Node folder, Node n) {
            return folder == n || folder.parent != null && within(folder.parent, n);
        }

        void moveInto(Node n, Node folder) {
            n.name = free(folder, n.name);
            n.attach(folder);
        }

        /**
         * Sends an item: a copy to the Inbox of each local recipient (To, Cc, Bcc), the sender's
         * calendar item for one with a start and end, and the item itself moved to Sent Items.
         */
        void submit(Node n) throws Exception {
            Mailbox sender = n.owner();
            if (sender != null && get(n, MAIL + "from") == null)
                n.props.put(MAIL + "from", sender.address);
            for (String field : new String[] {"to", "cc", "bcc"})
                for (String address : addresses(get(n, MAIL + field))) {
                    Mailbox box = store.mailbox(address);
                    if (box == null)
                        undelivered.add(address);
                    else
                        WebDavCalendar.received(copy(n, root(box).kid("Inbox"))).props.put(MAIL + "read", "0");
                }
            if (sender == null)
                return;
            WebDavCalendar.file(n, root(sender).kid("Calendar"), null);
            moveInto(n, root(sender).kid("Sent Items"));
            n.props.put(MAIL + "datereceived", now());
            n.props.put(MAIL + "read", "1");
        }

        /** BMOVE and BDELETE of the body's targets; an answer past 1000 bytes is sent without its hrefs. */
        void batch(String method, byte[] body) throws Exception {
            Element root = body.length == 0 ? null : plain(body);
            String destination = String.valueOf(x.getRequestHeaders().getFirst("Destination"));
            Node to = method.equals("BMOVE") ? find(segments(destination)) : null;
            StringBuilder out = new StringBuilder(), brief = new StringBuilder();
            if (method.equals("BMOVE") && (to == null || !to.folder)) {
                reply(409, "<?xml version=\"1.0\"?><a:multistatus xmlns:a=\"DAV:\"><a:response>" + Xml.el("a:href", destination)
                        + "<a:status>HTTP/1.1 409 Conflict</a:status></a:response></a:multistatus>");
                return;
            }
            for (List<String> target : root == null ? List.of(path) : targets(root)) {
                Node n = at(target);
                String source = n != null ? href(n) : url(target), status = "404 Resource Not Found";
                String location = "";
                if (n != null && n.parent != null && (to == null || !within(to, n))) {
                    if (to != null) {
                        moveInto(n, to);
                        spelled.remove(n);
                        location = Xml.el("a:location", href(n));
                        status = "201 Created";
                    } else {
                        n.parent.kids.remove(n);
                        status = "200 OK";
                    }
                }
                String end = "<a:status>HTTP/1.1 " + status + "</a:status></a:response>";
                out.append("<a:response>").append(Xml.el("a:href", source)).append(location).append(end);
                brief.append("<a:response>").append(end);
            }
            String head = "<?xml version=\"1.0\"?><a:multistatus xmlns:a=\"DAV:\">";
            reply(207, head + (out.length() + head.length() < 980 ? out : brief) + "</a:multistatus>");
        }

        /** X-MS-ENUMATTS: the item's attachments, compact, href first and propstat last in each response. */
        void enumAtts(Node n) throws Exception {
            prefixes.put("http://schemas.microsoft.com/mapi/proptag/", "d");
            prefixes.put(MAIL, "e");
            StringBuilder out = new StringBuilder();
            for (Node a : n.folder ? List.<Node>of() : n.kids)
                out.append("<a:response>").append(Xml.el("a:href", href(a))).append("<a:propstat><a:status>HTTP/1.1 200 OK</a:status>")
                        .append("<a:prop><d:x37050003 b:dt=\"int\">1</d:x37050003>")
                        .append("<d:x0e200003 b:dt=\"int\">").append(a.content == null ? 0 : a.content.length).append("</d:x0e200003>")
                        .append(Xml.el("d:x370e001f", get(a, DAV + "getcontenttype"))).append(Xml.el("e:attachmentfilename", a.name))
                        .append("</a:prop></a:propstat></a:response>");
            multistatus(out);
        }

        /**
         * GET /public/?Cmd=freebusy&start=&end=&interval=MINUTES&u=SMTP:address...: per address one
         * digit per interval (0 free, 1 tentative, 2 busy, 3 away), from its Calendar's items.
         */
        void freeBusy(String query) throws Exception {
            Map<String, String> args = new HashMap<>();
            List<String> users = new ArrayList<>();
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                String v = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
                args.put(kv[0].toLowerCase(), v);
                if (kv[0].equalsIgnoreCase("u"))
                    users.add(v.replaceFirst("(?i)^SMTP:", ""));
            }
            Instant start = Sql.date(args.get("start")), end = Sql.date(args.get("end"));
            long step = Long.parseLong(args.getOrDefault("interval", "30").trim()) * 60000;
            if (start == null || end == null || step <= 0)
                throw new IllegalArgumentException("bad free/busy query " + query);
            StringBuilder out = new StringBuilder("<a:response xmlns:a=\"WM\"><a:recipients>");
            for (String user : users) {
                Mailbox box = store.mailbox(user);
                out.append("<a:item>").append(Xml.el("a:displayname", box != null ? box.user : user))
                        .append("<a:email type=\"SMTP\">").append(Xml.esc(user)).append("</a:email><a:type>1</a:type><a:fbdata>");
                for (long t = start.toEpochMilli(); box != null && t < end.toEpochMilli(); t += step) {
                    int busy = 0;
                    for (Node e : WebDavCalendar.expand(root(box).kid("Calendar").kids, end)) {
                        Instant s = Sql.date(String.valueOf(get(e, CAL + "dtstart"))), f = Sql.date(String.valueOf(get(e, CAL + "dtend")));
                        int level = List.of("FREE", "TENTATIVE", "BUSY", "OOF").indexOf(String.valueOf(get(e, CAL + "busystatus")).toUpperCase());
                        if (s != null && f != null && s.toEpochMilli() < t + step && f.toEpochMilli() > t)
                            busy = Math.max(busy, level < 0 ? 2 : level);
                    }
                    out.append(busy);
                }
                out.append("</a:fbdata></a:item>");
            }
            StandInExchange.reply(x, 200, "text/xml; charset=utf-8", out.append("</a:recipients></a:response>").toString());
        }
    }
}
