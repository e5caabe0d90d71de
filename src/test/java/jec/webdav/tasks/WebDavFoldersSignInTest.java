/*
 * Checks folder listing and creation, Basic and forms sign-in, and two main methods, on the server
 * that StandIn names. urls() reduces a list of FolderDTO to their URLs, so expected folder sets
 * compare as plain strings. Created folder names carry System.nanoTime(), so each run works in
 * fresh folders.
 */
package jec.webdav.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jec.ExchangeConnector;
import jec.ExchangeConnectorFactory;
import jec.ExchangeConnectorInterface;
import jec.ExchangeGeneralException;
import jec.StandIn;
import jec.calendar.CalendarConnector;
import jec.dto.FolderDTO;
import jec.framework.exchange.exception.AuthenticationException;
import jec.framework.exchange.exception.ConnectException;
import jec.framework.util.DavUtils;
import jec.framework.util.ExchangeUtil;
import junit.framework.TestCase;
import org.apache.webdav.lib.WebdavResource;

/** Folder listing and creation, sign-in (Basic and forms-based) and the two mains that need no server. */
public class WebDavFoldersSignInTest extends TestCase {

    static List<String> urls(List folders) throws Exception {
        List<String> urls = new ArrayList<String>();
        for (Object f : folders)
            urls.add(((FolderDTO) f).getUrl());
        return urls;
    }

    public void testRootFolders() throws Exception {
        List<String> urls = urls(StandIn.webDav("test1", "test1").getRootFolders());
        String root = "http://" + StandIn.host() + "/Exchange/test1/";
        // The root listing holds the mailbox's standard folders, each URL ending in a slash, and
        // leaves out the mailbox root itself.
        assertTrue(urls.toString(), urls.containsAll(Arrays.asList(root + "Calendar/", root + "Deleted%20Items/", root + "Inbox/", root + "Tasks/")));
        assertFalse(urls.contains(root));
    }

    /** Types 0, 1 and 2 give a mail, calendar and task folder; getFolders lists them by name under their parent only. */
    public void testCreateFolderThenGetFolders() throws Exception {
        ExchangeConnectorInterface connector = StandIn.webDav("test1", "test1");
        // The space is written as %20 in the URL; nanoTime makes the parent new on each run.
        String parent = "http://" + StandIn.host() + "/Exchange/test1/Inbox/Parent%20" + System.nanoTime();
        connector.createFolder(parent, 0);
        String[] classes = {"IPF.Note", "IPF.Appointment", "IPF.Task"};
        // The subfolders are created in reverse type order, so the expected list that follows
        // shows that getFolders sorts by name, not by creation.
        for (int type = 2; type >= 0; type--)
            connector.createFolder(parent + "/Sub%20" + type, type);
        assertEquals(Arrays.asList(parent + "/Sub%200/", parent + "/Sub%201/", parent + "/Sub%202/"), urls(connector.getFolders(parent)));
        // Listing Inbox shows the new parent but not its subfolders, because getFolders lists only
        // direct children.
        assertTrue(urls(connector.getFolders("http://" + StandIn.host() + "/Exchange/test1/Inbox")).contains(parent + "/"));
        for (int type = 0; type < 3; type++) {
            // Each subfolder is opened directly to read its folder class, which must match its
            // type: 0 mail, 1 calendar, 2 task.
            WebdavResource folder = DavUtils.openFolder("http://" + StandIn.host() + "/", "Exchange", "test1",
                    parent.substring(parent.indexOf("Inbox")) + "/Sub%20" + type, "test1", StandIn.PASSWORD, false, false, false, null, null);
            assertEquals(classes[type], ExchangeUtil.getProperty(folder, "http://schemas.microsoft.com/exchange/outlookfolderclass"));
        }
        try {
            // The parent named Missing was never created, so creating a folder inside it must
            // fail.
            connector.createFolder(parent + "/Missing/Sub", 2);
            fail("created a folder in a missing parent");
        } catch (ExchangeGeneralException expected) {
        }
        try {
            connector.getFolders(parent + "/Missing");
            fail("listed a missing folder");
        } catch (ConnectException expected) {
        }
    }

    public void testAuthenticate() throws Exception {
        StandIn.webDav("test1", "test1").authenticate();
        try {
            new ExchangeConnectorFactory().createExchangeConnector(StandIn.host(), "test1", "wrong", "Exchange", false, "test1").authenticate();
            fail("signed in with a wrong password");
        } catch (AuthenticationException expected) {
        }
    }

    /** With forms-based sign-in the session cookie of the login POST is the only credential sent. */
    public void testFormsSignIn() throws Exception {
        ExchangeConnector connector = (ExchangeConnector) StandIn.webDav("test1", "test1");
        connector.setUseFba(true);
        connector.authenticate();
        assertFalse(connector.getRootFolders().isEmpty());
        connector.getTasks();
        // No login form answers at this path, so sign-in gets no session cookie and must fail.
        connector.setFbaPath("/no/login/here");
        try {
            connector.authenticate();
            fail("signed in without the session cookie");
        } catch (AuthenticationException expected) {
        }
        // A wrong password must be refused under forms sign-in as well as under Basic.
        ExchangeConnector wrong = (ExchangeConnector) new ExchangeConnectorFactory().createExchangeConnector(StandIn.host(), "test1", "wrong", "Exchange", false, "test1");
        wrong.setUseFba(true);
        try {
            wrong.authenticate();
            fail("signed in with a wrong password");
        } catch (AuthenticationException expected) {
        }
    }

    public void testMainsWithoutServer() throws Exception {
        // Both mains run offline; StandIn.run returns what they print, which is compared with a
        // fixed expected text.
        assertEquals("id: pay%20date-870112051", StandIn.run(() -> CalendarConnector.main(new String[0])));
        assertEquals(Date.from(java.time.Instant.parse("2006-12-09T10:30:00Z")).toString(), StandIn.run(() -> ExchangeUtil.main(new String[0])));
    }
}
