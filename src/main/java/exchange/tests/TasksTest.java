/*
 * Checks that marking a task complete through updateTask changes the existing task instead of
 * adding another one. The test creates a task, puts the returned id and change key plus the
 * complete flag on the same DTO, and updates it. It then counts the tasks with that subject.
 * Cleanup sits in a finally block and deletes with the latest known pair.
 */
package exchange.tests;

import java.util.Date;

import jec.EWSConnectorInterface;
import jec.EWSSearchExpression;
import jec.EwsConnectorFactory;
import jec.dto.TaskDTO;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class TasksTest extends TestCase {

    protected String serverHost;
    protected String username;
    protected String password;
    protected String mailbox;
    protected String domain;
    protected String unusedText;
    protected EWSConnectorInterface connector;
    protected String mailAddress;

    protected static String sharedUnusedText;

    public TasksTest(String testName) {
        super(testName);
    }

    public static Test suite() throws Exception {

        TestSuite suite = new TestSuite("TasksTest");

        suite.addTestSuite(TasksTest.class);

        return suite;
    }

    public void setUp() {
        serverHost = "192.168.0.102";
        username = "test1";
        password = "CHANGE_ME";
        mailbox = "test1";
        domain = "Exchange";
        mailAddress = "test.user@mail.example";

        EwsConnectorFactory factory = new EwsConnectorFactory();
        connector = factory.createConnector(serverHost, username, password,
                domain, true, mailbox, false);

    }

    //check if task gets marked as completed
    public void testUpdateTask() throws Exception {

        //create new task
        TaskDTO taskDTO = new TaskDTO();

        String subject = "test unit subject";
        taskDTO.setSubject(subject);
        taskDTO.setBody("Text Body");
        Date today = new Date();

        // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; the int product stays below the int limit
        // of about 2.1 billion.
        Date tomorrow = new Date(today.getTime() + (1000 * 60 * 60 * 24));


        taskDTO.setDueDate(tomorrow);
        taskDTO.setStartDate(today);

        // 1000 * 60 * 15 = 900,000 ms, so the reminder falls 15 minutes after the due moment.
        Date reminderDate = new Date(tomorrow.getTime() + (1000 * 60 * 15));

        taskDTO.setReminderDate(reminderDate);

        taskDTO.setPriority("0");
        taskDTO.setStatus("NotStarted");

        String[] taskIds = connector.createTask(taskDTO);

        //mark item as completed
        taskDTO.setId(taskIds[0]);
        taskDTO.setChangeKey(taskIds[1]);
        taskDTO.setComplete(true);

        // Starts as the creation pair, so the finally block still deletes the task when updateTask
        // throws.
        String[] updatedTaskIds = taskIds;
        try {
            //update item
            updatedTaskIds = connector.updateTask(taskDTO);
            assertTrue(updatedTaskIds != null);
            //check if system created only 1 task
            EWSSearchExpression.IsEqualTo subjectMatcher =
                    new EWSSearchExpression.IsEqualTo("item:Subject", subject);

            // A count of exactly 1 shows the update did not create a second task; a task with the
            // same subject left from an earlier run would also break this count.
            assertTrue(connector.getTasks(subjectMatcher).size() == 1);
        } finally {
            //cleanup, also after a failed update or check, so no task is left for the next run
            connector.deleteTask(updatedTaskIds[0], updatedTaskIds[1],
                    "HardDelete",
                    "SendToAllAndSaveCopy");
        }

    }
}
