package standin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Microsoft Exchange (not the real server): the mailboxes, folders and items that the
 * stand-in's protocol parts read and write. Everything lives in memory for the life of the process.
 */
public class Store {

    /** Distinguished folder id, display name and folder class of every mailbox's folders. */
    static final String[][] MAILBOX_FOLDERS = {
        {"inbox", "Inbox", "Folder"}, {"drafts", "Drafts", "Folder"}, {"sentitems", "Sent Items", "Folder"},
        {"deleteditems", "Deleted Items", "Folder"}, {"outbox", "Outbox", "Folder"},
        {"junkemail", "Junk E-mail", "Folder"}, {"calendar", "Calendar", "CalendarFolder"},
        {"contacts", "Contacts", "ContactsFolder"}, {"tasks", "Tasks", "TasksFolder"},
        {"notes", "Notes", "Folder"}, {"journal", "Journal", "Folder"}};

    private static final SecureRandom RANDOM = new SecureRandom();

    public final String domain;
    final Map<String, Mailbox> mailboxes = new LinkedHashMap<>();
    final Map<String, Folder> folders = new LinkedHashMap<>();
    final Map<String, Item> items = new LinkedHashMap<>();
    final Folder publicRoot;

    public Store(String domain, List<String> accounts) {
        this.domain = domain;
        for (String account : accounts) {
            int colon = account.indexOf(':');
            Mailbox box = new Mailbox(account.substring(0, colon), account.substring(colon + 1),
                    account.substring(0, colon) + "@" + domain);
            box.root = newFolder(null, "root", "Root", "Folder", box);
            Folder top = newFolder(box.root, "msgfolderroot", "Top of Information Store", "Folder", box);
            for (String[] f : MAILBOX_FOLDERS)
                newFolder(top, f[0], f[1], f[2], box);
            mailboxes.put(box.user, box);
        }
        publicRoot = newFolder(null, "publicfoldersroot", "Public Folders", "Folder", null);
        newFolder(publicRoot, null, "Public Contacts", "ContactsFolder", null);
    }

    /** A random id of the base64 alphabet, longer than 50 characters as the clients need. */
    static String newId() {
        byte[] bytes = new byte[48];
        RANDOM.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    static String newChangeKey() {
        byte[] bytes = new byte[15];
        RANDOM.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    Folder newFolder(Folder parent, String distinguished, String name, String folderClass, Mailbox owner) {
        Folder f = new Folder();
        f.id = newId();
        f.changeKey = newChangeKey();
        f.distinguished = distinguished;
        f.name = name;
        f.folderClass = folderClass;
        f.owner = owner;
        f.parent = parent;
        if (parent != null)
            parent.children.add(f);
        folders.put(f.id, f);
        return f;
    }

    /** The user (also given as DOMAIN\\user or user@domain) whose password matches, or null. */
    Mailbox login(String user, String password) {
        Mailbox box = mailboxes.get(user.replaceFirst(".*\\\\", "").replaceFirst("@.*", ""));
        return box != null && box.password.equals(password) ? box : null;
    }

    /** The mailbox of an SMTP address of this domain (or a bare user name), or null. */
    Mailbox mailbox(String address) {
        if (address == null)
            return null;
        String a = address.trim().toLowerCase();
        if (a.startsWith("mailto:"))
            a = a.substring(7);
        int at = a.indexOf('@');
        if (at >= 0 && !a.substring(at + 1).equals(domain.toLowerCase()))
            return null;
        return mailboxes.get(at >= 0 ? a.substring(0, at) : a);
    }

    Item add(Folder folder, String type) {
        Item item = new Item();
        item.id = newId();
        item.changeKey = newChangeKey();
        item.type = type;
        item.folder = folder;
        item.created = System.currentTimeMillis();
        items.put(item.id, item);
        return item;
    }

    void remove(Item item) {
        items.remove(item.id);
        for (Item occurrence : new ArrayList<>(items.values()))
            if (occurrence.master == item)
                items.remove(occurrence.id);
    }

    List<Item> itemsIn(Folder folder) {
        List<Item> list = new ArrayList<>();
        for (Item item : items.values())
            if (item.folder == folder)
                list.add(item);
        return list;
    }

    public static class Mailbox {
        final String user, password, address;
        Folder root;

        Mailbox(String user, String password, String address) {
            this.user = user;
            this.password = password;
            this.address = address;
        }

        /** The folder with this distinguished id (inbox, calendar, ...) or display name, or null. */
        Folder folder(String name) {
            return find(root, name);
        }

        private static Folder find(Folder f, String name) {
            if (name.equals(f.distinguished) || name.equalsIgnoreCase(f.name))
                return f;
            for (Folder child : f.children) {
                Folder found = find(child, name);
                if (found != null)
                    return found;
            }
            return null;
        }
    }

    public static class Folder {
        String id, changeKey, distinguished, name, folderClass;
        Mailbox owner;
        Folder parent;
        final List<Folder> children = new ArrayList<>();
    }

    public static class Item {
        String id, changeKey, type;
        Folder folder;
        long created;
        /** Properties by EWS field URI (item:Subject, calendar:Start, ...). */
        final Map<String, Object> props = new LinkedHashMap<>();
        /** For an occurrence of a recurring series: its master. */
        Item master;

        void touch() {
            changeKey = newChangeKey();
        }
    }
}
