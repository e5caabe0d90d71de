package jec.webdav.mail;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import jec.ExchangeConnectorInterface;
import jec.ExchangeGeneralException;
import jec.StandIn;
import jec.dto.ExchangeEmailDTO;
import jec.dto.Sorter;
import jec.framework.exchange.exception.ConnectException;
import junit.framework.TestCase;

import static jec.webdav.mail.WebDavMailTest.mail;
import static jec.webdav.mail.WebDavMailTest.subjects;

/** The getEmails forms over four mails m0..m3 (in this order), and the error paths of the mail jobs. */
public class WebDavMailSearchTest extends TestCase {

    private ExchangeConnectorInterface c;
    private Date since, middle;

    protected void setUp() throws Exception {
        since = new Date();
        Thread.sleep(5);
        c = StandIn.webDav("test3", "test3");
        for (int i = 0; i < 4; i++) {
            ExchangeEmailDTO m = mail("search", "m" + i);
            m.setFrom(i % 2 == 0 ? "\"Doe, Ann\" <Ann@Mail.example>" : "bob@mail.example");
            m.setTo(i < 2 ? "carl@mail.example" : "dora@mail.example, carl@mail.example");
            m.setIsRead(i == 3);
            c.createOrUpdateEmail(m);
            Thread.sleep(5);
            if (i == 1)
                middle = new Date();
            Thread.sleep(5);
        }
    }

    private static HashSet set(String address) {
        return new HashSet(Arrays.asList(address));
    }

    public void testReceivedDatesSendersRecipientsAndMaximum() throws Exception {
        assertEquals("m0,m1,m2,m3", subjects(c.getEmails(since)));
        assertEquals("m2,m3", subjects(c.getEmails(middle)));
        assertEquals("m0,m2", subjects(c.getEmails(since, set("ann@mail.example"), null, 0)));
        assertEquals("m2,m3", subjects(c.getEmails(since, null, set("dora@mail.example"), 0)));
        assertEquals("m0,m1,m2", subjects(c.getEmails(since, null, null, 3)));
        assertEquals("m0", subjects(c.getEmails(since, set("ann@mail.example"), null, 2)));
        assertEquals("m1", subjects(c.getEmails(since, middle, 1, 5)));
        assertEquals("m0,m1", subjects(c.getEmails(since, middle, -1, 0)));
    }

    /** The maximum (filter) wins over the row window start..total. */
    public void testSorterSubjectWindowsAndUpdatedAfter() throws Exception {
        Sorter desc = new Sorter(Sorter.DATE_RECEIVED_DESCENDING), asc = new Sorter(Sorter.DATE_RECEIVED_ASCENDING);
        assertEquals("m3,m2,m1,m0", subjects(c.getEmails(since, null, null, null, null, -1, -1, 0, desc)));
        assertEquals("m0,m1,m2,m3", subjects(c.getEmails(since, null, null, null, null, -1, -1, 0, asc)));
        assertEquals("m2,m1", subjects(c.getEmails(since, null, null, null, null, 1, 2, 0, desc)));
        assertEquals("m3", subjects(c.getEmails(since, null, null, null, null, 2, 3, 1, desc)));
        assertEquals("m2", subjects(c.getEmails(since, null, null, null, "m2", -1, -1, 0, null)));
        assertEquals("", subjects(c.getEmails(since, null, null, null, "m2' & <x>", -1, -1, 0, null)));
        Date updated = new Date();
        Thread.sleep(5);
        ExchangeEmailDTO m1 = (ExchangeEmailDTO) c.getEmails(since).get(1);
        m1.setIsRead(true);
        c.createOrUpdateEmail(m1);
        assertEquals("m1", subjects(c.getEmails(since, null, null, null, null, -1, -1, 0, null, updated)));
    }

    public void testUnreadOnlyAndFullMessage() throws Exception {
        c.setGetOnlyUnreadEmails(true);
        assertEquals("m0,m1,m2", subjects(c.getEmails(since)));
        c.setGetFullEmailStr(true);
        ExchangeEmailDTO m = (ExchangeEmailDTO) c.getEmails(since, null, null, 1).get(0);
        String message = m.getEmailStr();
        assertTrue(message, message.contains("Subject: m0") && message.contains("From: \"Doe, Ann\" <Ann@Mail.example>"));
    }

    /** Unknown id or folder 404 (delete, send, listing, delete in that folder), missing destination 409, unwritable value 400. */
    public void testErrorPaths() throws Exception {
        try {
            c.deleteEmail("no such mail");
            fail();
        } catch (ConnectException expected) {
        }
        c.setDeletedFolderName("No Such Folder");
        try {
            c.deleteEmail(((ExchangeEmailDTO) c.getEmails(since).get(0)).getUniqueIdForUrl());
            fail();
        } catch (ExchangeGeneralException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("409"));
        }
        try {
            c.createOrUpdateEmail(mail("bad", "bell \u0007"));
            fail();
        } catch (ExchangeGeneralException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("400"));
        }
        try {
            c.sentEmail("no such mail");
            fail();
        } catch (ConnectException expected) {
        }
        c.setEmailFolderName("No%20Such%20Folder");
        try {
            c.getEmails(since);
            fail();
        } catch (ConnectException expected) {
        }
        try {
            c.deleteEmail("no such mail");
            fail();
        } catch (ConnectException expected) {
        }
    }
}
