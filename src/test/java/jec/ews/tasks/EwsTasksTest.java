/*
 * Runs task operations of an EWS connector on one mailbox and checks what comes back. createTask
 * and updateTask return the item id and change key as a two-element array, getFullTask reads every
 * field back by id, getTasks lists or filters with an optional sort, and deleteTask removes or
 * moves an item. task and subjects are package-level static helpers that OtherMailboxTest reuses.
 * The last test drives the example class by reflection, setting its static connection fields
 * before invoking it and parsing what it prints.
 */
package jec.ews.tasks;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import jec.EWSConnectorInterface;
import jec.EWSSearchExpression;
import jec.ExchangeGeneralException;
import jec.InternalException;
import jec.StandIn;
import jec.dto.SortOrder;
import jec.dto.Task;
import jec.dto.TaskDTO;
import jec.framework.util.ExchangeUtils;
import junit.framework.TestCase;

/** EWS tasks through the factory: create, update, find, read by id, delete, and the example. */
public class EwsTasksTest extends TestCase {

    /**
     * Sets only subject and body; a null body is used where the body does not matter.
     */
    static TaskDTO task(String subject, String body) {
        TaskDTO t = new TaskDTO();
        t.setSubject(subject);
        t.setBody(body);
        return t;
    }

    /**
     * Keeps the list's order, so a sorted result can be compared element by element.
     */
    static List<String> subjects(List<?> tasks) {
        List<String> list = new ArrayList<>();
        for (Object t : tasks)
            list.add(((Task) t).getSubject());
        return list;
    }

    /** Every field sent comes back by id; dates keep their instant whatever the local zone. */
    public void testCreateAndGetFullTask() throws Exception {
        // The default zone is global to the JVM, so it is saved here and restored in finally to
        // keep later tests unaffected.
        TimeZone zone = TimeZone.getDefault();
        // A zone away from UTC shows that dates travel as instants: 09:00 New York summer time is
        // 13:00 UTC, as the last assertion checks.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            EWSConnectorInterface c = StandIn.ews("test1", "test1");
            TaskDTO t = task("create & read", "<b>Text</b> Body");
            t.setStartDate(f.parse("2024-05-01 09:00:00"));
            t.setDueDate(f.parse("2024-05-02 10:00:00"));
            t.setReminderDate(f.parse("2024-05-02 10:15:00"));
            t.setImportance("High");
            t.setStatus("InProgress");
            t.setPercentComplete("40");
            // ids[0] is the item id, ids[1] the change key.
            String[] ids = c.createTask(t);
            TaskDTO got = c.getFullTask(ids[0]);
            assertEquals(ids[0], got.getId());
            assertEquals(ids[1], got.getChangeKey());
            assertEquals("create & read", got.getSubject());
            assertEquals("<b>Text</b> Body", got.getBody());
            assertEquals(f.parse("2024-05-01 09:00:00"), got.getStartDate());
            assertEquals(f.parse("2024-05-02 10:00:00"), got.getDueDate());
            assertEquals(f.parse("2024-05-02 10:15:00"), got.getReminderDate());
            assertEquals("High", got.getImportance());
            assertEquals("InProgress", got.getStatus());
            assertEquals("40", got.getPercentComplete());
            // formatUtcDate writes the instant in UTC with a Z suffix.
            assertEquals("2024-05-01T13:00:00Z", ExchangeUtils.formatUtcDate(f.parse("2024-05-01 09:00:00")));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Changed fields are stored, the rest kept; setComplete(true) completes the same task. */
    public void testUpdateTaskComplete() throws Exception {
        EWSConnectorInterface c = StandIn.ews("test1", "test1");
        String[] ids = c.createTask(task("to complete", "kept body"));
        TaskDTO t = new TaskDTO();
        t.setId(ids[0]);
        t.setChangeKey(ids[1]);
        t.setSubject("completed <task>");
        t.setComplete(true);
        // Only id, change key, subject and complete are set; the body left null is kept, not
        // cleared.
        String[] updated = c.updateTask(t);
        assertEquals(ids[0], updated[0]);
        // An update keeps the id but returns a new change key.
        assertFalse(ids[1].equals(updated[1]));
        TaskDTO got = c.getFullTask(ids[0]);
        assertEquals(updated[1], got.getChangeKey());
        assertEquals("completed <task>", got.getSubject());
        assertEquals("kept body", got.getBody());
        // Completing sets status Completed and percent 100 without either being given.
        assertEquals("Completed", got.getStatus());
        assertEquals("100", got.getPercentComplete());
        assertEquals(1, c.getTasks(new EWSSearchExpression.IsEqualTo("item:Subject", "completed <task>")).size());
    }

    public void testGetTasksFilteredAndSorted() throws Exception {
        EWSConnectorInterface c = StandIn.ews("test1", "test1");
        for (String s : new String[] {"sorted b", "sorted a", "sorted c"})
            c.createTask(task(s, null));
        // containsAll rather than equality, since tasks from other tests stay in the mailbox.
        assertTrue(subjects(c.getTasks()).containsAll(List.of("sorted a", "sorted b", "sorted c")));
        assertEquals(List.of("sorted a"), subjects(c.getTasks(new EWSSearchExpression.IsEqualTo("item:Subject", "sorted a"))));
        // With this expression the upper-case text matches the lower-case subjects.
        EWSSearchExpression sorted = new EWSSearchExpression.Contains(2, 4, "item:Subject", "SORTED ");
        assertEquals(List.of("sorted a", "sorted b", "sorted c"),
                subjects(c.getTasks(sorted, new SortOrder(SortOrder.ASCENDING, SortOrder.SUBJECT))));
        assertEquals(List.of("sorted c", "sorted b", "sorted a"),
                subjects(c.getTasks(sorted, new SortOrder(SortOrder.DESCENDING, SortOrder.SUBJECT))));
    }

    /** A hard delete removes the task, a move keeps it out of Tasks; an unknown id reads as nothing. */
    public void testDeleteTask() throws Exception {
        EWSConnectorInterface c = StandIn.ews("test1", "test1");
        String[] hard = c.createTask(task("deleted hard", null));
        String[] moved = c.createTask(task("deleted moved", null));
        c.deleteTask(hard[0], hard[1], "HardDelete", "SendToNone");
        c.deleteTask(moved[0], moved[1], "MoveToDeletedItems", "SendToNone");
        // Neither deleted task stays in the Tasks listing, whichever delete mode was used.
        assertEquals(0, c.getTasks(new EWSSearchExpression.Contains(2, 4, "item:Subject", "deleted ")).size());
        // The moved task can still be read by id, since it only left the Tasks folder.
        assertEquals("deleted moved", c.getFullTask(moved[0]).getSubject());
        try {
            c.getFullTask(hard[0]);
            fail();
        } catch (ExchangeGeneralException expected) {
        }
    }

    /**
     * Updating a hard-deleted task fails with InternalException and a fixed message.
     */
    public void testErrorPaths() throws Exception {
        EWSConnectorInterface c = StandIn.ews("test1", "test1");
        String[] ids = c.createTask(task("short lived", null));
        c.deleteTask(ids[0], ids[1], "HardDelete", "SendToNone");
        TaskDTO gone = task("no such task", null);
        gone.setId(ids[0]);
        gone.setChangeKey(ids[1]);
        try {
            c.updateTask(gone);
            fail();
        } catch (InternalException e) {
            assertEquals("update task failed", e.getMessage());
        }
    }

    /** The example's createTaskExample prints the new task's id and change key. */
    public void testCreateTaskExample() throws Exception {
        // The example class sits in the default package and is loaded by name; its private static
        // settings are set by reflection before the call.
        Class<?> example = Class.forName("EwsConnectorExample");
        Object[][] settings = {{"exchangeHost", StandIn.host()}, {"username", "test2"}, {"password", StandIn.PASSWORD},
            {"mailboxName", "test2"}, {"useSsl", false}};
        for (Object[] s : settings) {
            Field field = example.getDeclaredField((String) s[0]);
            field.setAccessible(true);
            field.set(null, s[1]);
        }
        // The printed line is split on spaces: "ID:", then the id at words[1] and the change key
        // at words[3].
        String[] words = StandIn.run(() -> example.getMethod("createTaskExample").invoke(null)).split(" ");
        assertEquals("ID:", words[0]);
        TaskDTO got = StandIn.ews("test2", "test2").getFullTask(words[1]);
        assertEquals(words[3], got.getChangeKey());
        assertEquals("test subject", got.getSubject());
        assertEquals("Text Body", got.getBody());
        assertEquals("Normal", got.getImportance()); // the priority "0" is not an importance
        // The reminder falls 15 minutes, 900000 ms, after the due date.
        assertEquals(got.getDueDate().getTime() + 15 * 60 * 1000L, got.getReminderDate().getTime());
    }
}
