/*
 * Runs the WebDAV mail operations against a connector from StandIn.webDav and checks each result
 * by reading the mails back. Each test builds mails with mail(), saves, sends or deletes them,
 * then lists with getEmails(since) and compares with subjects() or only(). setUp records when the
 * test starts, so listings leave out mails received before it. mail() appends System.nanoTime() to
 * every id, so ids differ from run to run. The helpers are package-level statics, so
 * WebDavMailSearchTest builds and compares its mails with them too.
 */
package jec.webdav.mail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

import jec.ExchangeConnectorInterface;
import jec.ExchangeGeneralException;
import jec.StandIn;
import jec.dto.AttachmentDTO;
import jec.dto.ExchangeEmailDTO;
import junit.framework.TestCase;

/**
 * The WebDAV mail jobs through the factory: create or update, list, by uid, attachments, send,
 * delete, the direct reader and .eml files. Each test reads only the mails received since it began.
 */
public class WebDavMailTest extends TestCase {

    private Date since;

    protected void setUp() throws Exception {
        since = new Date();
        // The 5 ms pause puts every mail the test creates strictly after since, even on a clock
        // with coarse resolution.
        Thread.sleep(5);
    }

    /**
     * Builds an unsaved mail and appends nanoTime to the given prefix, so two calls with the same
     * prefix, as in testGetEmailByUid, still give two different ids and URLs.
     */
    static ExchangeEmailDTO mail(String id, String subject) {
        ExchangeEmailDTO m = new ExchangeEmailDTO();
        m.setUniqueIdForUrl(id + " " + System.nanoTime());
        m.setSubject(subject);
        return m;
    }

    /** The subjects of the mails, in order, comma-separated. */
    static String subjects(ArrayList mails) {
        StringBuilder out = new StringBuilder();
        // Puts a comma before every subject but the first, so an empty list gives the empty
        // string; tests compare with it to assert that nothing was listed.
        for (Object m : mails)
            out.append(out.length() == 0 ? "" : ",").append(((ExchangeEmailDTO) m).getSubject());
        return out.toString();
    }

    static ExchangeEmailDTO only(ArrayList mails) {
        // The failure message carries the listed subjects, so a leftover or missing mail shows
        // what was actually found.
        assertEquals(subjects(mails), 1, mails.size());
        return (ExchangeEmailDTO) mails.get(0);
    }

    static File file(String suffix, byte[] bytes) throws Exception {
        // The temporary file is removed when the JVM exits; try-with-resources closes the stream
        // before the path is returned, so the whole content is on disk when the connector reads
        // it.
        File f = File.createTempFile("mail", suffix);
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    public void testCreateOrUpdateEmail() throws Exception {
        ExchangeConnectorInterface c = StandIn.webDav("test1", "test1");
        // Brackets and braces in the id, and XML-special and non-ASCII characters in the subject,
        // check that both survive URL and XML escaping on the round trip.
        ExchangeEmailDTO m = mail("create [ ] { }", "Caf\u00e9 & <co>");
        m.setBody("a < b & c");
        m.setHtmlBody("<p>Hi &amp; bye</p>");
        m.setFrom("\"Doe, Ann\" <ann@mail.example>");
        m.setTo("test2@domain1.com");
        m.setCc("cc@mail.example");
        m.setImportance("High");
        m.setIsRead(true);
        c.createOrUpdateEmail(m);
        ExchangeEmailDTO got = only(c.getEmails(since));
        assertEquals("Caf\u00e9 & <co>", got.getSubject());
        assertEquals("a < b & c", got.getBody());
        assertEquals("<p>Hi &amp; bye</p>", got.getHtmlBody());
        assertEquals("\"Doe, Ann\" <ann@mail.example>", got.getFrom());
        assertEquals("test2@domain1.com", got.getTo());
        assertEquals("cc@mail.example", got.getCc());
        // Importance is set as the word High but must read back as the number 2.
        assertEquals("2", got.getImportance());
        assertTrue(got.isRead());
        assertFalse(got.hasAttachment());

        // Saving the mail that was read back keeps its id, so it must update that mail in place;
        // only() would fail if a second copy had been created.
        got.setSubject("changed");
        got.setIsRead(false);
        c.createOrUpdateEmail(got);
        ExchangeEmailDTO again = only(c.getEmails(since));
        assertEquals(got.getUid(), again.getUid());
        assertEquals("changed", again.getSubject());
        assertFalse(again.isRead());
    }

    public void testGetEmailByUid() throws Exception {
        ExchangeConnectorInterface c = StandIn.webDav("test1", "test1");
        c.createOrUpdateEmail(mail("uid", "first"));
        c.createOrUpdateEmail(mail("uid", "second"));
        // Mails are listed in the order they were received, so index 1 is the mail with subject
        // second.
        ExchangeEmailDTO second = (ExchangeEmailDTO) c.getEmails(since).get(1);
        assertEquals("second", only(c.getEmailByUid(second.getUid())).getSubject());
        // An unknown uid that contains a quote must give an empty list, not an exception.
        assertEquals(0, c.getEmailByUid("no such ' uid").size());
    }

    public void testGetAttachments() throws Exception {
        ExchangeConnectorInterface c = StandIn.webDav("test2", "test2");
        ExchangeEmailDTO m = mail("attachments", "with attachments");
        AttachmentDTO byPath = new AttachmentDTO(), byStream = new AttachmentDTO();
        byPath.setName("one.bin");
        // One attachment comes from a file path and the other from an open stream; the space in
        // the second name checks how names are encoded.
        byPath.setPath(file(".bin", new byte[] {1, 2, 3}).getPath());
        byStream.setName("two words.txt");
        byStream.setInputStreamContent(new FileInputStream(file(".txt", "hello".getBytes("UTF-8"))));
        m.AddAttachemt(byPath);
        m.AddAttachemt(byStream);
        c.createOrUpdateEmail(m);
        ExchangeEmailDTO got = only(c.getEmails(since));
        assertTrue(got.hasAttachment());
        // getAttachments takes the mail's URL, not its id, and must return the attachments in the
        // order they were added.
        AttachmentDTO[] attachments = c.getAttachments(got.getUrl());
        assertEquals(2, attachments.length);
        assertEquals("one.bin", attachments[0].getName());
        assertEquals("[1, 2, 3]", java.util.Arrays.toString(attachments[0].getByteData()));
        assertEquals("two words.txt", attachments[1].getName());
        assertEquals("hello", new String(attachments[1].getByteData(), "UTF-8"));
        // Once the mail is deleted its URL no longer resolves, so reading its attachments must
        // raise ExchangeGeneralException.
        c.deleteEmail(got.getUniqueIdForUrl());
        try {
            c.getAttachments(got.getUrl());
            fail();
        } catch (ExchangeGeneralException expected) {
        }
    }

    /** An attachment given as an in-memory stream is saved; a missing attachment file fails the save. */
    public void testAttachmentFromMemoryAndMissingFile() throws Exception {
        ExchangeConnectorInterface c = StandIn.webDav("test1", "test1");
        ExchangeEmailDTO m = mail("memory", "from memory");
        AttachmentDTO a = new AttachmentDTO();
        a.setName("m.txt");
        // The stream has no file behind it, so the connector has to read the content from memory.
        a.setInputStreamContent(new ByteArrayInputStream("in memory".getBytes("UTF-8")));
        m.AddAttachemt(a);
        c.createOrUpdateEmail(m);
        AttachmentDTO[] got = c.getAttachments(only(c.getEmails(since)).getUrl());
        assertEquals("in memory", new String(got[0].getByteData(), "UTF-8"));
        m = mail("missing", "missing file");
        a = new AttachmentDTO();
        a.setName("gone.bin");
        // nanoTime in the name makes a path that does not exist in the temporary directory.
        a.setPath(new File(System.getProperty("java.io.tmpdir"), "no such file " + System.nanoTime()).getPath());
        m.AddAttachemt(a);
        try {
            c.createOrUpdateEmail(m);
            fail();
        } catch (ExchangeGeneralException expected) {
        }
    }

    /** Sent from the drafts folder: a copy in Sent Items, the local recipient's Inbox gets it. */
    public void testSendEmail() throws Exception {
        ExchangeConnectorInterface c = StandIn.webDav("test1", "test1");
        // URL-special characters in the id check that the draft used for sending is addressed with
        // an encoded URL.
        ExchangeEmailDTO m = mail("send [ ] + & / ( %", "sent to two");
        m.setHtmlBody("<b>bold</b>");
        m.setTo("\"Two, Test\" <test2@domain1.com>");
        // The Cc address is outside the local domain; the test checks only that the local To
        // recipient still receives the mail.
        m.setCc("far@elsewhere.example");
        c.sendEmail(m);
        // After sending, nothing is left in the drafts folder.
        c.setEmailFolderName("drafts");
        assertEquals("", subjects(c.getEmails(since)));
        c.setEmailFolderName("Sent%20Items");
        assertEquals("sent to two", subjects(c.getEmails(since)));
        // A second connector for test2 reads test2's Inbox, which shows delivery to the local
        // recipient; a received mail starts unread.
        ExchangeEmailDTO received = only(StandIn.webDav("test2", "test2").getEmails(since));
        assertEquals("<b>bold</b>", received.getHtmlBody());
        assertFalse(received.isRead());
    }

    public void testSentEmail() throws Exception {
        ExchangeConnectorInterface c = StandIn.webDav("test3", "test3");
        ExchangeEmailDTO m = mail("saved {1}", "saved then sent");
        m.setTo("test1@domain1.com");
        c.createOrUpdateEmail(m);
        // sentEmail sends a mail that is already saved, found by its id, and must remove it from
        // the email folder.
        c.sentEmail(m.getUniqueIdForUrl());
        assertEquals("", subjects(c.getEmails(since)));
        c.setEmailFolderName("Sent%20Items");
        assertEquals("saved then sent", subjects(c.getEmails(since)));
        // test1 was the To recipient, so its Inbox must now hold the mail.
        assertEquals("saved then sent", subjects(StandIn.webDav("test1", "test1").getEmails(since)));
    }

    /** Sending leaves the email folder as it was: the mail sent to oneself is read from the Inbox next. */
    public void testSendEmailKeepsTheEmailFolder() throws Exception {
        ExchangeConnectorInterface c = StandIn.webDav("test1", "test1");
        ExchangeEmailDTO m = mail("to self", "to self");
        m.setTo("test1@domain1.com");
        c.sendEmail(m);
        assertEquals("to self", subjects(c.getEmails(since)));
    }

    /** Into Deleted Items (also through the direct reader with forms sign-in); in another's mailbox deleted outright. */
    public void testDeleteEmail() throws Exception {
        ExchangeConnectorInterface c = StandIn.webDav("test2", "test2");
        // URL-special characters in the id check that the move to Deleted Items encodes the URL.
        c.createOrUpdateEmail(mail("delete [ ] + & / ( %", "by move"));
        c.deleteEmail(only(c.getEmails(since)).getUniqueIdForUrl());
        c.createOrUpdateEmail(mail("delete fba", "by direct reader"));
        // From here the connector signs in with forms and deletes through the direct reader.
        c.setUseFba(true);
        c.deleteEmail(only(c.getEmails(since)).getUniqueIdForUrl());
        assertEquals("", subjects(c.getEmails(since)));
        // This connector signs in as test3 but reads test2's mailbox: it lists the mail test2 just
        // created.
        ExchangeConnectorInterface other = StandIn.webDav("test3", "test2");
        c.createOrUpdateEmail(mail("delete other", "outright"));
        other.deleteEmail(only(other.getEmails(since)).getUniqueIdForUrl());
        assertEquals("", subjects(c.getEmails(since)));
        c.setEmailFolderName("Deleted%20Items");
        // Deleted Items holds only the two mails the owner deleted, in that order; the one test3
        // deleted is not there, so it was removed, not moved.
        assertEquals("by move,by direct reader", subjects(c.getEmails(since)));
    }

    /** Handler type 2 reads whole messages, newest first, at most sinceId of them, unread only if set. */
    public void testDirectReader() throws Exception {
        ExchangeConnectorInterface c = StandIn.webDav("test3", "test3");
        ExchangeEmailDTO older = mail("direct", "older");
        older.setFrom("ann@mail.example");
        older.setTo("bob@mail.example, carl@mail.example");
        older.setBody("text of older");
        c.createOrUpdateEmail(older);
        ExchangeEmailDTO newer = mail("direct", "newer");
        newer.setIsRead(true);
        c.createOrUpdateEmail(newer);
        // From here handler type 2 reads the mails; with a null date it takes the newest mails,
        // and the count of 2 limits it to the two just created.
        c.setEmailHandlerType(2);
        ArrayList mails = c.getEmails(null, null, null, 2);
        assertEquals("newer,older", subjects(mails));
        ExchangeEmailDTO got = (ExchangeEmailDTO) mails.get(1);
        assertEquals("ann@mail.example", got.getFrom());
        assertEquals("bob@mail.example, carl@mail.example", got.getTo());
        assertEquals("text of older", got.getBody());
        // The direct reader returns the id in encoded form; decoding it must give back the id the
        // mail was saved with.
        assertEquals(older.getUniqueIdForUrl(), jec.utils.EncodingUtils.decode(got.getUniqueIdForUrl()));
        c.setGetOnlyUnreadEmails(true);
        // newer was saved as read, so with unread-only and a count of 1 the newest unread mail is
        // older.
        assertEquals("older", subjects(c.getEmails(null, null, null, 1)));
    }

    /** Parsing a file leaves the reader as it was: getEmails still keeps to its date. */
    public void testParseEmailKeepsTheReader() throws Exception {
        ExchangeConnectorInterface c = StandIn.webDav("test2", "test2");
        c.createOrUpdateEmail(mail("parse", "before"));
        // The pauses put mark strictly between the receive times of the two mails.
        Thread.sleep(5);
        Date mark = new Date();
        Thread.sleep(5);
        c.createOrUpdateEmail(mail("parse", "after"));
        c.parseEmailDTOFromEmailMsgFile(file(".eml", "Subject: x\r\n\r\nx".getBytes("UTF-8")).getPath());
        assertEquals("after", subjects(c.getEmails(mark)));
    }

    /** An .eml file: encoded subject, addresses, the text of nested parts in UTF-8 and the attachment. */
    public void testParseEmailFromEmlFile() throws Exception {
        // A multipart/mixed message holding a multipart/alternative (plain and HTML) and a base64
        // attachment, with a Q-encoded UTF-8 subject. The string is written out as UTF-8, so the
        // 8bit plain part really is UTF-8.
        String eml = "From: \"Ann A\" <ann@mail.example>\r\nTo: bob@mail.example, carl@mail.example\r\n"
                + "Cc: dora@mail.example\r\nSubject: =?UTF-8?Q?Gr=C3=BC=C3=9Fe?=\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=\"out\"\r\n\r\n--out\r\n"
                + "Content-Type: multipart/alternative; boundary=\"in\"\r\n\r\n--in\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\nHallo Gr\u00fc\u00dfe\r\n--in\r\n"
                + "Content-Type: text/html; charset=UTF-8\r\n\r\n<p>Hallo</p>\r\n--in--\r\n--out\r\n"
                + "Content-Type: application/octet-stream; name=\"a.bin\"\r\nContent-Disposition: attachment; filename=\"a.bin\"\r\n"
                + "Content-Transfer-Encoding: base64\r\n\r\nAQIDBA==\r\n--out--\r\n";
        File f = file(".eml", eml.getBytes("UTF-8"));
        ExchangeConnectorInterface c = StandIn.webDav("test1", "test1");
        // The parser must accept both a plain file path and a file: URI.
        for (String url : new String[] {f.getPath(), f.toURI().toString()}) {
            ExchangeEmailDTO m = c.parseEmailDTOFromEmailMsgFile(url);
            assertEquals("Gr\u00fc\u00dfe", m.getSubject());
            // The parsed From drops the quotes around the display name.
            assertEquals("Ann A <ann@mail.example>", m.getFrom());
            assertEquals("bob@mail.example, carl@mail.example", m.getTo());
            assertEquals("dora@mail.example", m.getCc());
            assertEquals("Hallo Gr\u00fc\u00dfe", m.getBody().trim());
            assertEquals("<p>Hallo</p>", m.getHtmlBody().trim());
            assertEquals(1, m.getAttachmentsAsAttachmentDTOArrayList().size());
            AttachmentDTO a = (AttachmentDTO) m.getAttachmentsAsAttachmentDTOArrayList().get(0);
            assertEquals("a.bin", a.getName());
            assertEquals("[1, 2, 3, 4]", java.util.Arrays.toString(a.getByteData()));
        }
    }
}
