/*
 * Checks test2 acting on other mailboxes through its connector's sharing settings, which shared
 * applies in one order: forced sharing address, sharing type, then domain. Each test confirms that
 * items land in the target mailbox and not in test2's own, and that failures carry fixed messages.
 * The last test sends a script file to the test server's HTTP port and checks that the answer
 * quotes the file's size and SHA-256.
 */
package jec.ews.tasks;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import jec.EWSConnectorInterface;
import jec.ExchangeConnectionException;
import jec.ExchangeGeneralException;
import jec.InternalException;
import jec.StandIn;
import jec.dto.CalendarEventDTO;
import jec.dto.EWSFolderDTO;
import junit.framework.TestCase;

/**
 * test2 signed in on another account's mailbox: sharing type 1 (impersonation header, forced
 * address or mailbox@domain) and type 2 (the mailbox inside the FindItem folder id); and the
 * remote script call.
 */
public class OtherMailboxTest extends TestCase {

    /** test2's connector on the given mailbox, as the example sets it up. */
    static EWSConnectorInterface shared(String mailbox, int type, String forced, String domain) throws Exception {
        // test2 signs in while the mailbox argument names the other account; the sharing setters
        // run before any request.
        EWSConnectorInterface c = StandIn.ews("test2", mailbox);
        c.setForcedSharingAddress(forced);
        c.setMailboxSharingType(type);
        c.setDomain(domain);
        return c;
    }

    static List<String> subjects(EWSConnectorInterface c) throws Exception {
        return EwsTasksTest.subjects(c.getTasks());
    }

    public void testImpersonationHeader() throws Exception {
        // Type 1 with a forced address and no domain, then type 1 with no address, where test3 and
        // the domain name the mailbox.
        shared("test1", 1, "test1@domain1.com", null).createTask(EwsTasksTest.task("by test2 as test1", null));
        EWSConnectorInterface asTest3 = shared("test3", 1, null, "domain1.com");
        asTest3.createTask(EwsTasksTest.task("by test2 as test3", null));
        assertTrue(subjects(StandIn.ews("test1", "test1")).contains("by test2 as test1"));
        assertTrue(subjects(asTest3).contains("by test2 as test3"));
        // A task made as test1 does not show in test3's mailbox.
        assertFalse(subjects(asTest3).contains("by test2 as test1"));
        List<String> own = subjects(StandIn.ews("test2", "test2"));
        assertFalse(own.contains("by test2 as test1") || own.contains("by test2 as test3"));
    }

    /** Sharing type 2 reads the other mailbox's events and tasks, as printEventsOfOtherMailbox. */
    public void testMailboxInFolderId() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        EWSConnectorInterface test3 = StandIn.ews("test3", "test3");
        CalendarEventDTO event = new CalendarEventDTO();
        event.setSubject("test3 event for test2");
        event.setStartDate(f.parse("2008-03-26 12:00:00"));
        event.setEndDate(f.parse("2008-03-26 13:00:00"));
        // test3 creates the event and task itself; test2 then reads them through a type 2
        // connector.
        test3.createEvent(event, false);
        test3.createTask(EwsTasksTest.task("test3 task for test2", null));
        EWSConnectorInterface c = shared("test3", 2, null, "domain1.com");
        assertTrue(subjects(c).contains("test3 task for test2"));
        List<String> events = new ArrayList<>();
        // The range starts an hour before the event and ends the next day, so the event lies
        // inside it.
        for (Object e : c.getEvents(f.parse("2008-03-26 11:00:00"), f.parse("2008-03-27 12:00:00")))
            events.add(((CalendarEventDTO) e).getSubject());
        assertTrue(events.contains("test3 event for test2"));
        assertFalse(subjects(StandIn.ews("test2", "test2")).contains("test3 task for test2"));
    }

    /** printFoldersImpersonated lists test1's folders; a later own-mailbox connector is back on its own. */
    public void testFoldersImpersonated() throws Exception {
        // Impersonating test1 lists exactly test1's own folder ids, in the same order.
        List<String> impersonated = folderIds(shared("test1", 1, "test1@domain1.com", "domain1.com"));
        assertEquals(folderIds(StandIn.ews("test1", "test1")), impersonated);
        List<String> own = folderIds(StandIn.ews("test2", "test2"));
        // Both mailboxes have as many folders, but the ids differ.
        assertEquals(impersonated.size(), own.size());
        assertFalse(own.contains(impersonated.get(0)));
    }

    static List<String> folderIds(EWSConnectorInterface c) throws Exception {
        List<String> ids = new ArrayList<>();
        for (Object f : c.getAllFolders())
            ids.add(((EWSFolderDTO) f).getId());
        return ids;
    }

    public void testNoSuchMailbox() throws Exception {
        try {
            // An address without a mailbox makes createTask fail with a fixed message.
            shared("test1", 1, "nobody@domain1.com", "domain1.com").createTask(EwsTasksTest.task("lost", null));
            fail();
        } catch (InternalException e) {
            assertEquals("task creation failed", e.getMessage());
        }
        try {
            // Type 2 with a null domain gives a response that cannot be parsed.
            shared("test1", 2, null, null).getTasks(); // no domain: test1@null
            fail();
        } catch (ExchangeGeneralException e) {
            assertEquals("response parse failed", e.getMessage());
        }
        // the public folders query carries the mailbox set at the time, not one of an earlier query
        try {
            // With an unknown forced address the public contacts lookup fails, while a plain test1
            // connector finds the folder right after.
            shared("test1", 1, "nobody@domain1.com", null).getPublicContacts();
            fail();
        } catch (ExchangeGeneralException e) {
            assertEquals("public contacts folder not found", e.getMessage());
        }
        assertNotNull(StandIn.ews("test1", "test1").getPublicContacts());
    }

    /** The script goes to the host and port the call names, without credentials; the host acknowledges it. */
    public void testRunRemotePowerShellScript() throws Exception {
        EWSConnectorInterface c = StandIn.ews("test1", "test1");
        // The script is sent to the test server's HTTP port on the loopback address.
        int port = StandIn.server().httpPort;
        File script = File.createTempFile("script", ".ps1");
        script.deleteOnExit();
        byte[] text = "Get-Mailbox -Identity test1\nWrite-Output done\n".getBytes("UTF-8");
        Files.write(script.toPath(), text);
        // Lower-case hex SHA-256 of the exact bytes written, two digits per byte, as the answer
        // must contain it.
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text))
            sha.append(String.format("%02x", b));
        String answer = c.runRemotePowerShellScript(script.getPath(), "127.0.0.1", port, true);
        assertTrue(answer, answer.contains(text.length + " bytes") && answer.contains(sha));
        try {
            // A path that does not exist makes the call throw ExchangeConnectionException.
            c.runRemotePowerShellScript(script.getPath() + ".missing", "127.0.0.1", port, true);
            fail();
        } catch (ExchangeConnectionException expected) {
        }
    }
}
