/*
 * Runs three demo main methods, each against a fresh HTTPS server of its own, and then reads the
 * mailbox back through a WebDAV connector to check what the demo left. start must come first in
 * each test: it creates the server and stores it in a field for tearDown to stop, and it sets
 * exchange.host so the demo finds that server. The two calendar tests share assertAllDayEventLeft,
 * which takes today's local midnight before the demo runs.
 */
package jec;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import jec.dto.ExchangeContactDTO;
import jec.dto.ExchangeEventDTO;
import jec.exchangetests.legacy.AllDayEventDemo;
import jec.exchangetests.legacy.CalendarEventDemo;
import jec.exchangetests.legacy.ContactDemo;
import jec.utils.AppLogger;
import junit.framework.TestCase;
import org.apache.log4j.Level;
import standin.StandInExchange;

/**
 * The WebDAV demos' mains, each against a stand-in of its own on HTTPS with the demo's account and
 * password, found through exchange.host; each test checks what the demo leaves in the mailbox.
 */
public class DemosTest extends TestCase {

    private StandInExchange server;

    /** Starts the stand-in for test1 with this password; a connector on it as the demo builds one. */
    private ExchangeConnectorInterface start(String password, String prefix) throws Exception {
        // Kept in the field so tearDown can stop this test's server.
        server = StandIn.https(password);
        // Set before any demo runs; this property is how the demo learns the host and port.
        System.setProperty("exchange.host", "127.0.0.1:" + server.httpsPort);
        return new ExchangeConnectorFactory().createExchangeConnector("127.0.0.1:" + server.httpsPort, "test1", password, prefix, true, "test1");
    }

    protected void tearDown() throws Exception {
        server.stop();
    }

    public void testContactDemo() throws Exception {
        ExchangeConnectorInterface connector = start("PASSWORD_PLACEHOLDER", "Exchange");
        // Saves the jec logger's level and restores it in finally, so a level the demo leaves
        // behind does not reach later tests.
        Level level = AppLogger.getLogger().getLevel();
        try {
            ContactDemo.main(new String[0]);
        } finally {
            AppLogger.getLogger().setLevel(level);
        }
        ArrayList contacts = connector.getContacts();
        assertEquals(1, contacts.size());
        ExchangeContactDTO found = (ExchangeContactDTO) contacts.get(0);
        assertTrue(found.getFirstName(), found.getFirstName().startsWith("sam"));
        // Seven fields joined with "|" make one assertion, and a failure shows every value at
        // once.
        assertEquals("Middle Name|doe3|jdoe@mail.example|jdoe3@mail.example|555000224|Company|Job title",
                found.getMiddleName() + "|" + found.getLastName() + "|" + found.getEmail() + "|" + found.getEmail3() + "|"
                        + found.getTelBusiness2() + "|" + found.getCompany() + "|" + found.getJobTitle());
        assertEquals("setStreet|setCity", found.getOtherAddress().getStreet() + "|" + found.getOtherAddress().getCity());
    }

    public void testCalendarEventDemo() throws Exception {
        // CalendarEventDemo is expected to leave a six-day event, and AllDayEventDemo a one-day
        // event.
        assertAllDayEventLeft(start("PASSWORD_PLACEHOLDER", "exchange"), () -> CalendarEventDemo.main(new String[0]), 6);
    }

    public void testAllDayEventDemo() throws Exception {
        assertAllDayEventLeft(start("PASSWORD", "exchange"), () -> AllDayEventDemo.main(new String[0]), 1);
    }

    /** The demo leaves one all-day event from today's midnight, the given number of days long. */
    private static void assertAllDayEventLeft(ExchangeConnectorInterface connector, StandIn.Main demo, int days) throws Exception {
        // Midnight in the JVM's default zone is taken before the demo starts, so the expected
        // start is today's.
        Calendar day = new GregorianCalendar();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        Date midnight = day.getTime();
        demo.run();
        ArrayList events = connector.getEvents(10);
        assertEquals(1, events.size());
        ExchangeEventDTO event = (ExchangeEventDTO) events.get(0);
        assertEquals("Testing all day event", event.getSubject());
        assertTrue(event.getIsAllDayEvent());
        assertEquals(midnight, event.getStartDate());
        // With days = 6, a start of Monday 00:00 gives an expected end of the following Sunday
        // 00:00; Calendar.add keeps local midnight even across a daylight-saving change.
        day.add(Calendar.DATE, days);
        assertEquals(day.getTime(), event.getEndDate());
    }
}
