/*
 * Exercises calendar operations on a live mailbox: creating, reading, searching, updating and
 * deleting events, all built as one-hour events from fixed timestamps. Each test starts with
 * createEvent, whose returned pair the tests use as id at index 0 and change key at index 1 for
 * later reads, updates and deletes. After an update the tests carry on with the pair that update
 * returned. Deletion always uses "HardDelete" and "SendToNone". Two tests delete in a finally
 * block so cleanup runs even when a check fails, while the others delete only when they reach
 * their last line.
 */
package exchange.tests;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jec.EWSConnectorInterface;
import jec.EWSSearchExpression;
import jec.EwsConnectorFactory;
import jec.ExchangeGeneralException;
import jec.dto.AttendeeUpdateMode;
import jec.dto.CalendarEventDTO;
import jec.dto.ExchangeEventAttendeeDTO;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class EventsTest extends TestCase {

    protected String serverHost;
    protected String username;
    protected String password;
    protected String mailbox;
    protected String domain;
    protected String unusedText;
    protected EWSConnectorInterface connector;
    protected String mailAddress;

    protected static String sharedUnusedText;

    public EventsTest(String testName) {
        super(testName);
    }

    public static Test suite() throws Exception {

        TestSuite suite = new TestSuite("EventsTest");

        suite.addTestSuite(EventsTest.class);

        return suite;
    }

    /**
     * Runs before each test method, so every test gets a new connector built from these settings.
     */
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

    public void testCreateAndDeleteEvent() throws Exception {

        // The pattern has no zone, so the parsed instants follow the default time zone of the JVM
        // running the test; start and end are one hour apart either way.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date startDate = null;
        Date endDate = null;

        try {
            startDate = df.parse("2008-06-13 11:00:00");
            endDate = df.parse("2008-06-13 12:00:00");
        } catch (ParseException e1) {
            // On a parse failure the trace is printed and both dates stay null, and the nulls are
            // then set on the event as they are.
            e1.printStackTrace();
        }

        //create new event

        CalendarEventDTO newEvent = new CalendarEventDTO();

        newEvent.setSubject("test event");
        // setItemId fills a field that the server stores and returns (testUpdateEventFields reads
        // it back); it is separate from the id set through setId.
        newEvent.setItemId("my test event");
        newEvent.setStartDate(startDate);
        newEvent.setEndDate(endDate);
        newEvent.setLocation("test location");


        String[] ids = null;

        try {

            ids = connector.createEvent(newEvent);

            CalendarEventDTO result =
                    connector.getEventFull(ids[0]);

            // The event is fetched by the id from createEvent, and the result must report that
            // same id.
            assertTrue(result.getId().equals(ids[0]));


        } catch (ExchangeGeneralException e) {
            // Printed and passed on; the delete below still runs first for a created event.
            e.printStackTrace();
            throw e;
        } finally {
            //clean up - delete item
            if (ids != null) {
                // ids is still null when createEvent itself throws, and then there is no event to
                // delete.
                connector.deleteEvent(ids[0], ids[1],
                        "HardDelete",
                        "SendToNone");
            }
        }
    }

    /**
     * Adds attendees over three updates, each sending a single attendee with DEFAULT_MODE. After
     * two updates the test expects the stored event to hold both attendees, so it relies on an
     * update adding to the stored list rather than replacing it.
     */
    public void testUpdateEvent() throws Exception {


        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date startDate = null;
        Date endDate = null;

        try {
            startDate = df.parse("2008-06-13 11:00:00");
            endDate = df.parse("2008-06-13 12:00:00");
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        //create new event

        CalendarEventDTO newEvent = new CalendarEventDTO();

        newEvent.setSubject("test event");
        newEvent.setItemId("my test event");
        newEvent.setStartDate(startDate);
        newEvent.setEndDate(endDate);
        newEvent.setLocation("test location");


        String[] ids = null;

        ids = connector.createEvent(newEvent);

        //add attendee

        ExchangeEventAttendeeDTO attendee = new ExchangeEventAttendeeDTO();
        attendee.setType(1);
        attendee.setEmailAddr("test1@domain1.com");

        // The id and change key from createEvent identify which stored event the update applies
        // to.
        newEvent.setId(ids[0]);
        newEvent.setChangeKey(ids[1]);
        newEvent.addAttendee(attendee);

        // ids now holds the pair returned by this update, which the second update below uses
        // instead of the creation pair.
        ids = connector.updateEvent(newEvent, new AttendeeUpdateMode(
                AttendeeUpdateMode.DEFAULT_MODE));

        //create new event (different object)

        CalendarEventDTO newEvent1 = new CalendarEventDTO();

        // A fresh DTO carries only the second attendee, so the count of 2 checked below must
        // include the first attendee already stored on the server.
        newEvent1.setSubject("test event");
        newEvent1.setItemId("my test event");
        newEvent1.setStartDate(startDate);
        newEvent1.setEndDate(endDate);
        newEvent1.setLocation("test location");

        //add second attendee

        ExchangeEventAttendeeDTO attendee1 = new ExchangeEventAttendeeDTO();
        attendee1.setType(1);
        attendee1.setEmailAddr("test2@domain1.com");

        newEvent1.setId(ids[0]);
        newEvent1.setChangeKey(ids[1]);
        newEvent1.addAttendee(attendee1);

        // Its returned pair is not kept; the read below needs only the id, taken from the first
        // update.
        connector.updateEvent(newEvent1,
                new AttendeeUpdateMode(AttendeeUpdateMode.DEFAULT_MODE));

        //check if the event has got both attendees

        CalendarEventDTO result =
                connector.getEventFull(ids[0]);
        assertTrue(result.getAttendees().size() == 2);

        CalendarEventDTO newEvent2 = new CalendarEventDTO();

        // Worked example: the subject "test event" becomes "test eventu".
        newEvent2.setSubject(result.getSubject() + "u");

        //add third attendee
        ExchangeEventAttendeeDTO attendee3 = new ExchangeEventAttendeeDTO();
        attendee3.setType(1);
        attendee3.setEmailAddr("test3@domain1.com");

        newEvent2.addAttendee(attendee3);

        // The id and change key come from the event just read, the latest values the server
        // reported.
        newEvent2.setId(result.getId());
        newEvent2.setChangeKey(result.getChangeKey());

        //update event again

        ids = connector.updateEvent(newEvent2,
                new AttendeeUpdateMode(AttendeeUpdateMode.DEFAULT_MODE));


        //clean up - delete item
        connector.deleteEvent(ids[0], ids[1],
                "HardDelete",
                "SendToNone");

    }

    /**
     * The subject is unique to this test, so the Contains search on item:Subject can expect
     * exactly one hit, provided no event with that subject is left in the calendar.
     */
    public void testGetEventWithSearchExpression() throws Exception {

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date startDate = null;
        Date endDate = null;

        try {
            startDate = df.parse("2008-06-13 11:00:00");
            endDate = df.parse("2008-06-13 12:00:00");
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        CalendarEventDTO newEvent = new CalendarEventDTO();

        newEvent.setSubject("testGetEventWithSearchExpSimpleEvent");
        newEvent.setItemId("my test event");
        newEvent.setStartDate(startDate);
        newEvent.setEndDate(endDate);
        newEvent.setLocation("test location");


        String[] ids = null;

        try {

            ids = connector.createEvent(newEvent);

            //search for items
            EWSSearchExpression.Contains subjectContainsMatcher = 
                new EWSSearchExpression.Contains(4,
                             4,
                             "item:Subject",
                             "testGetEventWithSearchExpSimpleEvent");
 
            // getEvents returns CalendarEventDTO items, which is why the result below is cast to
            // that type.
            ArrayList eventsFound = connector.getEvents(subjectContainsMatcher);
            
            //only one correct item should be returned
            assertTrue(eventsFound.size() == 1); 
            assertTrue(((CalendarEventDTO)eventsFound.get(0)).getSubject().
                            equals(newEvent.getSubject()));


        } catch (ExchangeGeneralException e) {
            e.printStackTrace();
            throw e;
        } finally {
            //clean up - delete item, also after a failed check, so no event with this subject is
            // left to make the next run's count 2
            if (ids != null) {
                connector.deleteEvent(ids[0], ids[1],
                        "HardDelete",
                        "SendToNone");
            }
        }
    }

    /**
     * Changes three string fields on the same DTO that created the event, after giving it the id
     * and change key from creation. It then reads the event back and compares each field with its
     * expected literal.
     */
    public void testUpdateEventFields() throws Exception {
        
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date startDate = null;
        Date endDate = null;

        try {
            startDate = df.parse("2008-06-13 11:00:00");
            endDate = df.parse("2008-06-13 12:00:00");
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        //create new event

        CalendarEventDTO newEvent = new CalendarEventDTO();

        newEvent.setSubject("unit test event");
        newEvent.setItemId("unit my test event");
        newEvent.setStartDate(startDate);
        newEvent.setEndDate(endDate);
        newEvent.setLocation("unit test location");


        String[] ids = null;

        ids = connector.createEvent(newEvent);
        
        //update fields
        
        newEvent.setId(ids[0]);
        newEvent.setChangeKey(ids[1]);
        
        // Worked example: "unit test event" becomes "unit test event updated", the value asserted
        // below; location and item id get the same suffix.
        newEvent.setSubject(newEvent.getSubject() + " updated");
        newEvent.setLocation(newEvent.getLocation() + " updated");
        newEvent.setItemId(newEvent.getItemId() + " updated");
        
        // This overload takes no attendee update mode; ids becomes the pair returned by the
        // update.
        ids = connector.updateEvent(newEvent);
        
        //get event and check values
        CalendarEventDTO result =
                connector.getEventFull(ids[0]);
        
        assertTrue(result.getSubject().equals("unit test event updated"));
        assertTrue(result.getItemId().equals("unit my test event updated"));
        assertTrue(result.getLocation().equals("unit test location updated"));
        
        //delete event
        connector.deleteEvent(result.getId(), result.getChangeKey(),
                "HardDelete",
                "SendToNone");

    }
    

}
