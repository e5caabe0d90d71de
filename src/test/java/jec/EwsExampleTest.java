package jec;

import java.text.SimpleDateFormat;

import jec.dto.AttendeeUpdateMode;
import jec.dto.CalendarEventDTO;
import junit.framework.TestCase;

/** The example's job: create an event, send it back with a new subject, read it again. */
public class EwsExampleTest extends TestCase {

    public void testCreateAndUpdateEvent() throws Exception {
        EWSConnectorInterface connector = StandIn.ews("test1", "test1");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        CalendarEventDTO event = new CalendarEventDTO();
        event.setSubject("test event");
        event.setBody("my test event");
        event.setStartDate(formatter.parse("2009-03-07 11:00:00"));
        event.setEndDate(formatter.parse("2009-03-07 12:00:00"));
        event.setLocation("test location");
        String[] created = connector.createEvent(event, false);
        event.setId(created[0]);
        event.setChangeKey(created[1]);
        event.setSubject("test event updated2");
        String[] updated = connector.updateEvent(event, new AttendeeUpdateMode(AttendeeUpdateMode.DEFAULT_MODE, "SendToNone"));
        assertEquals(created[0], updated[0]);
        assertFalse(created[1].equals(updated[1]));

        CalendarEventDTO stored = connector.getEventFull(created[0]);
        assertEquals("test event updated2", stored.getSubject());
        assertEquals("my test event", stored.getBody());
        assertEquals("test location", stored.getLocation());
        assertEquals(formatter.parse("2009-03-07 11:00:00"), stored.getStartDate());
        assertEquals(formatter.parse("2009-03-07 12:00:00"), stored.getEndDate());
    }
}
