/*
 * Runs the WebDAV task operations through connectors from StandIn.webDav(user, mailbox). find()
 * picks a task out of a listing by subject and returns null when it is absent, which the delete
 * and send tests use to show a task is gone. Subjects and ids carry System.nanoTime(), so runs do
 * not meet each other's tasks in the task folders. Two tests build a WebdavTaskConnector directly
 * to reach updateTaskProperties and sendTask, which the interface does not offer.
 */
package jec.webdav.tasks;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import jec.ExchangeConnectorFactory;
import jec.ExchangeConnectorInterface;
import jec.StandIn;
import jec.dto.ExchangeEmailDTO;
import jec.dto.ExchangeTaskDTO;
import jec.ews.tasks.WebdavTaskConnector;
import jec.framework.exchange.exception.AuthenticationException;
import jec.framework.exchange.exception.ConnectException;
import junit.framework.TestCase;

/** The WebDAV task jobs through the factory: add, list, update, read by id, send to an assignee, delete. */
public class WebDavTasksTest extends TestCase {

    /**
     * Fixed instants, so after the round trip the dates can be compared exactly, to the
     * millisecond.
     */
    static final Date START = new Date(1236420000000L), DUE = new Date(1236506400000L);

    /**
     * Only the id and the subject are set; every other property stays unset unless a test sets it.
     */
    static ExchangeTaskDTO task(String id, String subject) {
        ExchangeTaskDTO t = new ExchangeTaskDTO();
        t.setUniqueIdForUrl(id);
        t.setSubject(subject);
        return t;
    }

    static ExchangeTaskDTO find(List tasks, String subject) {
        for (Object o : tasks)
            if (subject.equals(((ExchangeTaskDTO) o).getSubject()))
                return (ExchangeTaskDTO) o;
        return null;
    }

    public void testAddTaskThenGetTasks() throws Exception {
        ExchangeConnectorInterface connector = StandIn.webDav("test1", "test1");
        // XML-special characters in the subject, description and categories check escaping in both
        // directions.
        String subject = "Report & <review> " + System.nanoTime();
        ExchangeTaskDTO t = task("task-" + System.nanoTime(), subject);
        t.setDescription("first \"draft\"");
        t.setStatus("1");
        // Percent complete is given as a fraction in a string and must come back unchanged.
        t.setPercentComplete("0.5");
        t.setPriority("1");
        t.setStartDate(START);
        t.setDueDate(DUE);
        t.setCategories(new Vector(Arrays.asList("work", "a & <b>")));
        connector.addTask(t);

        // find returns null if the task was not listed, and the next assertion then fails with a
        // NullPointerException.
        ExchangeTaskDTO found = find(connector.getTasks(), subject);
        assertEquals(t.getUniqueIdForUrl(), found.getUniqueIdForUrl());
        assertEquals("first \"draft\"", found.getDescription());
        assertEquals("1", found.getStatus());
        assertFalse(found.isCompleted());
        assertEquals("0.5", found.getPercentComplete());
        assertEquals("1", found.getPriority());
        assertEquals(START, found.getStartDate());
        assertEquals(DUE, found.getDueDate());
        assertEquals(Arrays.asList("work", "a & <b>"), found.getCategories());
        assertNotNull(found.getCreationDate());
        assertNotNull(found.getLastModifiedDate());
    }

    /** updateTask overwrites what it is given, updateTaskProperties also the dates; status 2 reads back as completed; a status that is no number is not sent. */
    public void testUpdateTaskThenGetById() throws Exception {
        ExchangeConnectorInterface connector = StandIn.webDav("test1", "test1");
        // Brackets, braces and a plus in the id check that the id is encoded in the task URL.
        ExchangeTaskDTO t = task("upd [" + System.nanoTime() + "] {x} a+b", "to update");
        t.setStatus("0");
        connector.addTask(t);
        t.setSubject("updated");
        t.setStatus("2");
        t.setPercentComplete("1");
        connector.updateTask(t);
        ExchangeTaskDTO read = connector.getTaskByUniqueIdForURL(t.getUniqueIdForUrl());
        assertEquals(t.getUniqueIdForUrl(), read.getUniqueIdForUrl());
        assertEquals("updated", read.getSubject());
        assertEquals("2", read.getStatus());
        assertTrue(read.isCompleted());
        assertEquals("1", read.getPercentComplete());
        // No categories were ever set on this task, so none come back.
        assertNull(read.getCategories());

        // A status that is no number is not sent, so the stored status stays 2 while the new
        // description is saved.
        t.setStatus("done");
        t.setDescription("still 2");
        connector.updateTask(t);
        read = connector.getTaskByUniqueIdForURL(t.getUniqueIdForUrl());
        assertEquals("2", read.getStatus());
        assertEquals("still 2", read.getDescription());

        t.setStartDate(START);
        t.setDueDate(DUE);
        // A connector built directly on test1's Tasks folder, with Deleted Items for deletes, lets
        // the test call updateTaskProperties, which must also write the dates.
        new WebdavTaskConnector("http://" + StandIn.host() + "/", "Exchange", "test1", "Tasks", "Deleted Items", "test1",
                StandIn.PASSWORD, null, false).updateTaskProperties(t);
        read = connector.getTaskByUniqueIdForURL(t.getUniqueIdForUrl());
        assertEquals(START, read.getStartDate());
        assertEquals(DUE, read.getDueDate());
    }

    /** With an assignee and the send flag the task is submitted and arrives in the assignee's Inbox, with no importance when it has no priority. */
    public void testAssignedTaskReachesAssignee() throws Exception {
        Date since = new Date(System.currentTimeMillis() - 1000);
        String subject = "assigned " + System.nanoTime();
        ExchangeTaskDTO t = task("send {" + System.nanoTime() + "} [1]", subject);
        t.setAssignEmail("test3@domain1.com");
        t.setSendTask(true);
        StandIn.webDav("test1", "test1").addTask(t);
        ExchangeConnectorInterface assignee = StandIn.webDav("test3", "test3");
        // The assignee reads tasks from the Inbox, where a sent task arrives.
        assignee.setTasksFolderName("Inbox");
        ExchangeTaskDTO arrived = find(assignee.getTasks(), subject);
        assertEquals("test1@domain1.com", arrived.getFrom());
        ExchangeEmailDTO mail = null;
        for (Object o : assignee.getEmails(since))
            if (subject.equals(((ExchangeEmailDTO) o).getSubject()))
                mail = (ExchangeEmailDTO) o;
        // mail stays null, and this line throws, if no mail with the subject arrived; an empty
        // importance follows from the task having no priority.
        assertEquals("", mail.getImportance());

        // Without setSendTask the task is only saved, so the assignee's Inbox never lists it.
        ExchangeTaskDTO kept = task("kept " + System.nanoTime(), "not sent " + System.nanoTime());
        kept.setAssignEmail("test3@domain1.com");
        StandIn.webDav("test1", "test1").addTask(kept);
        assertNull(find(assignee.getTasks(), kept.getSubject()));
    }

    /** The owner's delete moves the task (found by the id getTasks gives) to Deleted Items; another user's delete removes it. */
    public void testDeleteTask() throws Exception {
        ExchangeConnectorInterface connector = StandIn.webDav("test2", "test2");
        String subject = "to delete " + System.nanoTime();
        connector.addTask(task("del {" + System.nanoTime() + "} x", subject));
        // The delete uses the id that getTasks reports, not the one the task was added with.
        String id = find(connector.getTasks(), subject).getUniqueIdForUrl();
        connector.deleteTask(id);
        assertNull(find(connector.getTasks(), subject));
        connector.setTasksFolderName("Deleted Items");
        assertNotNull(find(connector.getTasks(), subject));

        // Signs in as test1 but works on test2's task folder.
        ExchangeConnectorInterface other = StandIn.webDav("test1", "test2");
        String otherSubject = "other " + System.nanoTime();
        other.addTask(task("other-" + System.nanoTime(), otherSubject));
        other.deleteTask(find(other.getTasks(), otherSubject).getUniqueIdForUrl());
        assertNull(find(other.getTasks(), otherSubject));
        // connector is still pointed at Deleted Items, so this shows that test1's delete removed
        // the task instead of moving it there.
        assertNull(find(connector.getTasks(), otherSubject));
    }

    /** A missing task is neither deleted nor sent; a wrong password is refused on delete; a missing folder is not listed. */
    public void testErrorPaths() throws Exception {
        ExchangeConnectorInterface connector = StandIn.webDav("test1", "test1");
        // A missing task gives null, not an exception.
        assertNull(connector.getTaskByUniqueIdForURL("no such task"));
        try {
            connector.deleteTask("no-such-task");
            fail("deleted a missing task");
        } catch (ConnectException expected) {
        }
        try {
            new WebdavTaskConnector("http://" + StandIn.host() + "/", "Exchange", "test1", "Tasks", "Deleted Items", "test1",
                    StandIn.PASSWORD, null, false).sendTask("no-such-task");
            fail("sent a missing task");
        } catch (ConnectException expected) {
        }
        try {
            // A wrong password must be refused with AuthenticationException before the missing id
            // is reached.
            new ExchangeConnectorFactory().createExchangeConnector(StandIn.host(), "test1", "wrong", "Exchange", false, "test1").deleteTask("x");
            fail("deleted with a wrong password");
        } catch (AuthenticationException expected) {
        }
        // Listing a folder that does not exist must raise ConnectException.
        connector.setTasksFolderName("No Such Folder");
        try {
            connector.getTasks();
            fail("listed a missing folder");
        } catch (ConnectException expected) {
        }
    }
}
