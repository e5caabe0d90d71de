/*
 * Exercises mail and folder operations of EWS connectors obtained per user, checking what each
 * mailbox sees after another user acts. setUp gives each test method a fresh uid that it puts into
 * its mail subjects, and mine filters the current folder by that uid, so mail left by other tests
 * does not change the counts. Helpers build recipients and messages, folder finds a folder by
 * display name, and post writes an item field with a raw SOAP request so the connector's read side
 * can be checked. A connector keeps a current folder set by setFolder that mine and
 * getEmailsShallow read, so setFolder must come before the listing it should affect.
 */
package jec.ews.mail;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import jec.EWSConnectorInterface;
import jec.EWSSearchExpression;
import jec.ExchangeGeneralException;
import jec.InternalException;
import jec.StandIn;
import jec.dto.AttachmentDTO;
import jec.dto.AttachmentInfoDTO;
import jec.dto.EWSEmailDTO;
import jec.dto.EWSFolderDTO;
import jec.dto.EmailAddressDTO;
import jec.dto.ExchangeEmailShallowDTO;
import jec.dto.SortOrder;
import jec.ews.ExchangeConnector2;
import junit.framework.TestCase;
import standin.EwsMail;

/** Mail and folder jobs through the factory: list, full mail, attachments, read flag, send, folders, ids. */
public class EwsMailTest extends TestCase {

    /**
     * Static so that two setUp calls in the same nanosecond still differ, e.g. m123x0 and m123x1.
     */
    private static int counter;
    /**
     * Marker for this test's subjects, set anew before each test method.
     */
    private String uid;

    protected void setUp() {
        uid = "m" + System.nanoTime() + "x" + (counter++);
    }

    /**
     * Passes the user name as both arguments of StandIn.ews; the other-mailbox tests vary the
     * second one to reach a mailbox other than the signed-in user's.
     */
    private static EWSConnectorInterface box(String user) throws Exception {
        return StandIn.ews(user, user);
    }

    /**
     * Builds one recipient per name: a name without "@" gets the fixed domain appended, and a full
     * address is kept as given.
     */
    private static EmailAddressDTO[] to(String... users) {
        EmailAddressDTO[] list = new EmailAddressDTO[users.length];
        for (int i = 0; i < users.length; i++) {
            list[i] = new EmailAddressDTO();
            list[i].setEmailAddress(users[i].contains("@") ? users[i] : users[i] + "@domain1.com");
        }
        return list;
    }

    /**
     * The body is "hello " plus the subject, which the first test compares after getFullEmail; a
     * null cc leaves Cc unset.
     */
    private EWSEmailDTO mail(String subject, String[] to, String[] cc) {
        EWSEmailDTO m = new EWSEmailDTO();
        m.setSubject(subject);
        m.setBody("hello " + subject);
        m.setTo(to(to));
        if (cc != null)
            m.setCc(to(cc));
        return m;
    }

    /** The shallow mails of the connector's current folder whose subject holds this test's uid. */
    private List<ExchangeEmailShallowDTO> mine(EWSConnectorInterface c, SortOrder order) throws Exception {
        // Copies the result into a new ArrayList so callers can size and index it; a null order
        // passes no sort order.
        return new ArrayList<>(c.getEmailsShallow(new EWSSearchExpression.Contains(2, 4, "item:Subject", uid), order));
    }

    /**
     * Linear scan by exact display name; returns null when nothing matches, so a caller chaining
     * getId() gets a NullPointerException for a missing folder.
     */
    private static EWSFolderDTO folder(EWSConnectorInterface c, String name) throws Exception {
        for (Object o : c.getAllFolders())
            if (((EWSFolderDTO) o).getDisplayName().equals(name))
                return (EWSFolderDTO) o;
        return null;
    }

    /**
     * One send with To, Cc and Bcc: each recipient sees it once, Bcc is hidden in the full mail,
     * and a null target folder leaves the sender's copy in drafts.
     */
    public void testSendWithoutAttachmentsDeliversAndSavesDraftCopy() throws Exception {
        // The <, > and & in the subject check that the text survives request and response
        // unchanged.
        EWSEmailDTO m = mail("plain <b>&</b> " + uid, new String[] {"test2"}, new String[] {"someone@example.org"});
        m.setBcc(to("test3"));
        box("test1").sendEmail(m, null);

        // Shallow fields hold display names such as test1, while the full mail below holds full
        // addresses.
        List<ExchangeEmailShallowDTO> inbox = mine(box("test2"), null);
        assertEquals(1, inbox.size());
        ExchangeEmailShallowDTO s = inbox.get(0);
        assertEquals("plain <b>&</b> " + uid, s.getSubject());
        assertEquals("test1", s.getFrom());
        assertEquals("test2", s.getTo());
        assertEquals("someone@example.org", s.getCc());
        assertEquals("Normal", s.getImportance());
        assertFalse(s.isRead() || s.isHasAttachments());
        assertNotNull(s.getDateReceived());

        EWSEmailDTO full = box("test2").getFullEmail(s.getId());
        assertEquals("hello plain <b>&</b> " + uid, full.getBody());
        assertFalse(full.isHtmlBody());
        assertEquals("test1@domain1.com", full.getFrom().getEmailAddress());
        assertEquals("test2@domain1.com", full.getTo()[0].getEmailAddress());
        assertEquals("someone@example.org", full.getCc()[0].getEmailAddress());
        // Bcc stays hidden from the To recipient even though test3 receives the mail, as checked
        // below.
        assertNull(full.getBcc());
        assertNotNull(full.getDateSent());
        assertTrue(full.getSizeInBytes() > 0);

        assertEquals(1, mine(box("test3"), null).size());
        // With no target folder passed to sendEmail, the sender's copy is found in drafts.
        EWSConnectorInterface sender = box("test1");
        sender.setFolder("drafts");
        List<ExchangeEmailShallowDTO> saved = mine(sender, null);
        assertEquals(1, saved.size());
        assertEquals("test1", saved.get(0).getFrom());
    }

    /**
     * Passing the Sent Items folder id as target stores the copy there and keeps it out of drafts.
     */
    public void testSendWithAttachmentsIntoFolderIdAndGetAttachment() throws Exception {
        EWSConnectorInterface sender = box("test1");
        String sentItems = folder(sender, "Sent Items").getId();
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        // 300 bytes counting up and wrapping after 255 (index 299 holds 43), so any dropped,
        // reordered or truncated byte fails the Arrays.equals check.
        byte[] raw = new byte[300];
        for (int i = 0; i < raw.length; i++)
            raw[i] = (byte) i;
        AttachmentDTO a = new AttachmentDTO(), b = new AttachmentDTO();
        // The & in the name checks escaping of attachment names.
        a.setName("Q&A.png");
        a.setByteData(png);
        b.setName("data");
        b.setByteData(raw);
        EWSEmailDTO m = mail("files " + uid, new String[] {"test2"}, null);
        // Set so the full mail can be checked to report an HTML body.
        m.setIsHtmlBody(true);
        m.setAttachments(new AttachmentDTO[] {a, b});
        sender.sendEmail(m, sentItems);

        ExchangeEmailShallowDTO s = mine(box("test2"), null).get(0);
        assertTrue(s.isHasAttachments());
        EWSEmailDTO full = box("test2").getFullEmail(s.getId());
        assertTrue(full.isHtmlBody() && full.isHasAttachment());
        AttachmentInfoDTO[] infos = full.getAttachments();
        // The attachments come back in the order they were sent: index 0 is the png, index 1 the
        // raw data.
        assertEquals(2, infos.length);
        assertEquals("Q&A.png", infos[0].getName());
        assertEquals("image/png", infos[0].getContentType());
        assertEquals("application/octet-stream", infos[1].getContentType());
        // The content is fetched separately by the attachment id taken from the info list.
        AttachmentDTO got = box("test2").getFullAttachment(infos[1].getId());
        assertEquals("data", got.getName());
        assertTrue(Arrays.equals(raw, got.getByteData()));
        assertTrue(Arrays.equals(png, box("test2").getFullAttachment(infos[0].getId()).getByteData()));

        // setFolder accepts a folder id here as well as a name like "drafts".
        sender.setFolder(sentItems);
        assertEquals(1, mine(sender, null).size());
        sender.setFolder("drafts");
        assertEquals(0, mine(sender, null).size());
    }

    /**
     * One mail raises test3's Inbox total and unread counts by one each; marking it read brings
     * the unread count back.
     */
    public void testReadFlagAndFolderCounts() throws Exception {
        EWSConnectorInterface reader = box("test3");
        // Counts are taken before the send so the checks hold whatever mail earlier tests left in
        // this Inbox.
        EWSFolderDTO before = folder(reader, "Inbox");
        box("test1").sendEmail(mail("count " + uid, new String[] {"test3"}, null), null);
        EWSFolderDTO after = folder(reader, "Inbox");
        assertEquals(before.getTotalCount() + 1, after.getTotalCount());
        assertEquals(before.getUnreadCount() + 1, after.getUnreadCount());

        ExchangeEmailShallowDTO s = mine(reader, null).get(0);
        // The change key from the listing goes along with the id, as updateEmailReadFlag takes
        // both.
        reader.updateEmailReadFlag(s.getId(), s.getChangeKey(), true);
        assertTrue(mine(reader, null).get(0).isRead());
        assertTrue(reader.getFullEmail(s.getId()).isRead());
        // Compared with the count before the send, not with zero, since other unread mail may
        // remain.
        assertEquals(before.getUnreadCount(), folder(reader, "Inbox").getUnreadCount());
    }

    /**
     * The test mailbox layout: 12 folders in all, the top folder being the only child of root and
     * holding the other 11.
     */
    public void testFolderTree() throws Exception {
        EWSConnectorInterface c = box("test1");
        EWSFolderDTO top = folder(c, "Top of Information Store");
        assertEquals(12, c.getAllFolders().size());
        assertEquals(11, top.getChildFolderCount());
        assertEquals(1, c.getAllSubFoldersByParentFolderName("root", false).size());
        assertEquals(12, c.getAllSubFoldersByParentFolderName("root", true).size());
        List<?> children = c.getAllSubFoldersByParentFolderId(top.getId(), false);
        assertEquals(11, children.size());
        // The first child listed is Inbox, and its id equals the one found by display name.
        assertEquals("Inbox", ((EWSFolderDTO) children.get(0)).getDisplayName());
        assertEquals(folder(c, "Inbox").getId(), ((EWSFolderDTO) children.get(0)).getId());
        assertEquals(0, c.getAllSubFoldersByParentFolderName("inbox", true).size());
    }

    /** Callers listing folders at the same moment each send a whole request of their own. */
    public void testConcurrentFolderListings() throws Exception {
        // Failures are collected instead of thrown, since an assertion error inside a worker
        // thread would not fail the test by itself.
        List<Throwable> failures = Collections.synchronizedList(new ArrayList<>());
        CyclicBarrier together = new CyclicBarrier(2);
        Thread[] threads = new Thread[2];
        for (int i = 0; i < threads.length; i++) {
            EWSConnectorInterface c = box("test" + (i + 1));
            threads[i] = new Thread(() -> {
                try {
                    for (int n = 0; n < 50; n++) {
                        // The 5 second limit ends a round if the other thread has stopped; the
                        // timeout or broken barrier lands in failures.
                        together.await(5, TimeUnit.SECONDS);
                        assertEquals(12, c.getAllFolders().size());
                    }
                } catch (Throwable t) {
                    failures.add(t);
                }
            });
            threads[i].start();
        }
        for (Thread t : threads)
            t.join();
        // Comparing the list's text puts the collected throwables into the failure message when it
        // is not empty.
        assertEquals("[]", failures.toString());
    }

    /**
     * Three mails to test2 with Cc test3, none and test1: descending by subject starts with c, and
     * descending by display Cc orders test3, then test1, then the mail with no Cc.
     */
    public void testSortAndRestrictionOnMailFields() throws Exception {
        EWSConnectorInterface sender = box("test1");
        sender.sendEmail(mail(uid + " a", new String[] {"test2"}, new String[] {"test3"}), null);
        sender.sendEmail(mail(uid + " b", new String[] {"test2"}, null), null);
        sender.sendEmail(mail(uid + " c", new String[] {"test2"}, new String[] {"test1"}), null);
        EWSConnectorInterface c = box("test2");
        assertEquals(uid + " c", mine(c, new SortOrder(SortOrder.DESCENDING, SortOrder.SUBJECT)).get(0).getSubject());
        List<ExchangeEmailShallowDTO> byCc = mine(c, new SortOrder(SortOrder.DESCENDING, SortOrder.DISPLAY_CC));
        assertEquals(uid + " a", byCc.get(0).getSubject());
        assertEquals(uid + " c", byCc.get(1).getSubject());
        assertEquals(uid + " b", byCc.get(2).getSubject());
        // A raw restriction passed as written: the uid within the subject and a display Cc exactly
        // "test1", which only mail c meets.
        List<?> found = c.getEmailsShallow(new EWSSearchExpression("<Restriction><t:And>"
                + "<t:Contains ContainmentMode=\"Substring\" ContainmentComparison=\"Exact\"><t:FieldURI FieldURI=\"item:Subject\"/>"
                + "<t:Constant Value=\"" + uid + "\"/></t:Contains><t:IsEqualTo><t:FieldURI FieldURI=\"item:DisplayCc\"/>"
                + "<t:FieldURIOrConstant><t:Constant Value=\"test1\"/></t:FieldURIOrConstant></t:IsEqualTo></t:And></Restriction>"));
        assertEquals(1, found.size());
        assertEquals(uid + " c", ((ExchangeEmailShallowDTO) found.get(0)).getSubject());
    }

    /**
     * findFolderId maps the legacyId form of test1's Inbox back to its id, but gives null for
     * test2's Inbox.
     */
    public void testConvertIdAndCustomProperty() throws Exception {
        EWSConnectorInterface c = box("test1");
        String inbox = folder(c, "Inbox").getId();
        ExchangeConnector2 ec2 = new ExchangeConnector2("http://" + StandIn.host() + "/", StandIn.host(), "test1",
                StandIn.PASSWORD, "Exchange", false, "test1");
        ec2.setTargetMailbox("domain1.com");
        assertEquals(inbox, ec2.findFolderId(EwsMail.legacyId(inbox)));
        assertNull(ec2.findFolderId(EwsMail.legacyId(folder(box("test2"), "Inbox").getId())));

        // The mail goes to an outside address, and the id is taken from the sender's drafts copy,
        // the item whose property is then set.
        c.sendEmail(mail("prop " + uid, new String[] {"someone@example.org"}, null), null);
        c.setFolder("drafts");
        String id = mine(c, null).get(0).getId();
        // Before the update the property is absent and reads as null.
        assertNull(c.getCustomProperty(id, "PublicStrings", "crm-id"));
        String field = "<t:ExtendedFieldURI DistinguishedPropertySetId=\"PublicStrings\" PropertyName=\"crm-id\" PropertyType=\"String\"/>";
        // The property is written by a direct UpdateItem request so only the library's read side
        // is under test; the same ExtendedFieldURI names the field to set and the value inside
        // Message.
        post("<UpdateItem ConflictResolution=\"AlwaysOverwrite\" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">"
                + "<ItemChanges><t:ItemChange><t:ItemId Id=\"" + id + "\"/><t:Updates><t:SetItemField>" + field
                + "<t:Message><t:ExtendedProperty>" + field + "<t:Value>4711</t:Value></t:ExtendedProperty></t:Message>"
                + "</t:SetItemField></t:Updates></t:ItemChange></ItemChanges></UpdateItem>");
        assertEquals("4711", c.getCustomProperty(id, "PublicStrings", "crm-id"));
        // Another property name on the same item still reads as null.
        assertNull(c.getCustomProperty(id, "PublicStrings", "other"));
    }

    /** Another EWS client setting what the library reads. */
    private static void post(String operation) throws Exception {
        // Sends one operation in a SOAP envelope that declares the t: prefix used inside the
        // operation strings, with Basic auth as test1; any status other than 200 fails the calling
        // test.
        HttpURLConnection h = (HttpURLConnection) new URL("http://" + StandIn.host() + "/ews/Exchange.asmx").openConnection();
        h.setDoOutput(true);
        h.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        h.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString(("test1:" + StandIn.PASSWORD).getBytes(StandardCharsets.UTF_8)));
        // Closing the stream finishes the body before getResponseCode reads the reply.
        try (OutputStream out = h.getOutputStream()) {
            out.write(("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:t=\"http://schemas.microsoft.com/"
                    + "exchange/services/2006/types\"><soap:Body>" + operation + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, h.getResponseCode());
    }

    /**
     * Failures differ by operation: a wrong folder, unknown subfolder parent or unknown mail throw
     * ExchangeGeneralException, an unknown attachment or property reads as null, sending
     * attachments into an unknown folder throws InternalException, and a wrong password gives
     * "401".
     */
    public void testErrorPaths() throws Exception {
        EWSConnectorInterface c = box("test1");
        // 64 characters of "A", an id that no item or folder has.
        String unknownId = "AAAA".repeat(16);
        // A made-up name and an unknown id both give the same message, which ends with the value
        // passed to setFolder.
        for (String wrong : new String[] {"nosuchfolder", unknownId}) {
            c.setFolder(wrong);
            try {
                c.getEmailsShallow();
                fail("no error for folder " + wrong);
            } catch (ExchangeGeneralException e) {
                assertEquals("can't parse response, probably wrong folder: " + wrong, e.getMessage());
            }
        }
        // Clears the folder set in the loop before the other calls.
        c.setFolder(null);
        try {
            c.getAllSubFoldersByParentFolderId(unknownId, false);
            fail();
        } catch (ExchangeGeneralException expected) {
        }
        assertNull(c.getFullAttachment(unknownId));
        assertNull(c.getCustomProperty(unknownId, "PublicStrings", "crm-id"));
        try {
            c.getFullEmail(unknownId);
            fail();
        } catch (ExchangeGeneralException expected) {
        }

        AttachmentDTO a = new AttachmentDTO();
        a.setName("x.txt");
        a.setByteData(new byte[] {1});
        EWSEmailDTO withFile = mail("lost " + uid, new String[] {"test2"}, null);
        withFile.setAttachments(new AttachmentDTO[] {a});
        try {
            c.sendEmail(withFile, unknownId);
            fail();
        } catch (InternalException expected) {
        }
        try {
            // Built straight from the factory with a wrong password; the message is just the HTTP
            // status.
            new jec.EwsConnectorFactory().createConnector(StandIn.host(), "test1", "wrong", "Exchange", false, "test1").getEmailsShallow();
            fail();
        } catch (ExchangeGeneralException e) {
            assertEquals("401", e.getMessage());
        }
        // test2 received nothing from the failed send with an attachment.
        assertEquals(0, mine(box("test2"), null).size());
    }
}
