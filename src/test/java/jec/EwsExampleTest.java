/*
 * Runs EwsConnectorExample with its console prompts answered from System.in and captures what it
 * prints. The test takes the event id from that output and reads the event back through an EWS
 * connector of test1, then checks the updated subject, body, location and times.
 */
package jec;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jec.dto.CalendarEventDTO;
import junit.framework.TestCase;

/** The example's main, its prompts answered on System.in: it creates an event and sends it back with a new subject. */
public class EwsExampleTest extends TestCase {

    public void testMainCreatesAndUpdatesEvent() throws Exception {
        // One answer per line, in the order the example reads them.
        String answers = StandIn.host() + "\ntest1\n" + StandIn.PASSWORD + "\ntest1\nfalse\n";
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream(answers.getBytes()));
        String printed;
        try {
            // Reflection is needed because the example sits in the default package, which a named
            // package cannot import.
            printed = StandIn.run(() -> Class.forName("EwsConnectorExample").getMethod("main", String[].class).invoke(null, (Object) new String[0]));
        } finally {
            System.setIn(in);
        }
        // Takes the first token after an "id: " that begins a line.
        Matcher id = Pattern.compile("\nid: (\\S+)").matcher(printed);
        assertTrue(printed, id.find());

        CalendarEventDTO stored = StandIn.ews("test1", "test1").getEventFull(id.group(1));
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertEquals("test event updated2", stored.getSubject());
        assertEquals("my test event", stored.getBody());
        assertEquals("test location", stored.getLocation());
        // The formatter uses the JVM's default zone, so the expected times are local 11:00 and
        // 12:00.
        assertEquals(formatter.parse("2009-03-07 11:00:00"), stored.getStartDate());
        assertEquals(formatter.parse("2009-03-07 12:00:00"), stored.getEndDate());
    }
}
