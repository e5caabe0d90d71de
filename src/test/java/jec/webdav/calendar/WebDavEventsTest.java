/*
 * Drives a WebDAV connector's calendar operations on one mailbox: events built by event with a URL
 * id, subject and local times are added, read back by id or uid, changed and deleted. Several
 * tests switch the default time zone and restore it in finally, since at parses in that zone and
 * all-day times are checked as local midnights. subjects reduces a result to its sorted subject
 * list so results compare as text whatever order the server uses. The last test runs its own HTTP
 * server to see how a delete is treated when the server sends no answer to it.
 */
package jec.webdav.calendar;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import com.sun.net.httpserver.HttpServer;

import jec.EventSearchCriteria;
import jec.ExchangeConnectorFactory;
import jec.ExchangeConnectorInterface;
import jec.ExchangeGeneralException;
import jec.InvalidSearchCriteriaException;
import jec.StandIn;
import jec.dto.ExchangeEmailDTO;
import jec.dto.ExchangeEventDTO;
import jec.dto.RecurrenceDTO;
import jec.framework.exchange.exception.ConnectException;
import junit.framework.TestCase;

/** The calendar jobs of one mailbox over WebDAV: add, read, update, delete, ranges, criteria, recurrence. */
public class WebDavEventsTest extends TestCase {

    /**
     * Parses in the JVM default zone at call time, so a date made after TimeZone.setDefault means
     * that zone's wall time.
     */
    static Date at(String date) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(date);
    }

    /**
     * A null id leaves the id to the connector, and addEvent then writes it back into the object,
     * as the all-day test reads it.
     */
    static ExchangeEventDTO event(String id, String subject, String start, String end) throws Exception {
        ExchangeEventDTO e = new ExchangeEventDTO();
        e.setUniqueIdForUrl(id);
        e.setSubject(subject);
        e.setStartDate(at(start));
        e.setEndDate(at(end));
        return e;
    }

    /** The subjects of the events, sorted. */
    static String subjects(ArrayList events) {
        // Sorting makes the text independent of server order, e.g. "[A, B, C]".
        List<String> out = new ArrayList<>();
        for (Object e : events)
            out.add(((ExchangeEventDTO) e).getSubject());
        Collections.sort(out);
        return out.toString();
    }

    /**
     * The first mail whose subject is exactly the given one, or null.
     */
    static ExchangeEmailDTO mail(ArrayList mails, String subject) {
        for (Object m : mails)
            if (subject.equals(((ExchangeEmailDTO) m).getSubject()))
                return (ExchangeEmailDTO) m;
        return null;
    }

    public void testAddReadUpdateDeleteWithIdNeedingEncoding() throws Exception {
        ExchangeConnectorInterface c = StandIn.webDav("test1", "test1");
        // Braces, brackets and spaces must be encoded for the URL, yet the same raw id must find
        // the event again; nanoTime keeps it unique.
        String id = "{" + System.nanoTime() + "} [a] b";
        ExchangeEventDTO e = event(id, "Plan & <review>", "2031-03-04 10:00", "2031-03-04 11:30");
        e.setLocation("Room 1");
        e.setDescription("first");
        e.setImportance(2);
        // The & in a category checks escaping of multi-valued text.
        e.setCategories(new Vector<>(Arrays.asList("cat-1", "cat & 2")));
        c.addEvent(e);
        ExchangeEventDTO read = c.getEventByUniqueIdForURL(id);
        assertEquals("Plan & <review>", read.getSubject());
        assertEquals("Room 1", read.getLocation());
        assertEquals("first", read.getDescription());
        assertEquals(at("2031-03-04 10:00"), read.getStartDate());
        assertEquals(at("2031-03-04 11:30"), read.getEndDate());
        assertEquals(2, read.getImportance());
        assertEquals(Arrays.asList("cat-1", "cat & 2"), read.getCategories());

        read.setSubject("Plan 2");
        read.setLocation("Room 2");
        read.setDescription("second");
        read.setImportance(0);
        read.setEndDate(at("2031-03-05 09:00"));
        read.setCategories(new Vector<>(Arrays.asList("cat-3")));
        c.updateEvent(read);
        ExchangeEventDTO updated = c.getEventByUniqueIdForURL(id);
        // All changed fields are compared in one string so a failure shows them together.
        assertEquals("Plan 2|Room 2|second|0|[cat-3]", updated.getSubject() + "|" + updated.getLocation() + "|"
                + updated.getDescription() + "|" + updated.getImportance() + "|" + updated.getCategories());
        assertEquals(at("2031-03-05 09:00"), updated.getEndDate());

        // Listing the calendar folder as mail gives the item's uid for getEventByUid.
        c.setEmailFolderName("Calendar");
        String uid = mail(c.getEmails(at("2000-01-01 00:00")), "Plan 2").getUid();
        assertEquals(updated.getUrl(), c.getEventByUid(uid).getUrl());

        c.deleteEvent(id);
        assertNull(c.getEventByUniqueIdForURL(id));
        assertEquals("[]", subjects(c.getEvents(at("2031-03-04 00:00"), at("2031-03-06 00:00"))));
        // The folder name is given URL-encoded; the deleted event turns up there, so deleting
        // moves it rather than removing it.
        c.setEmailFolderName("Deleted%20Items");
        assertNotNull(mail(c.getEmails(at("2000-01-01 00:00")), "Plan 2"));
    }

    /** The id read back is the text after the folder's own segment, even where the name holds the folder's name or "(". */
    public void testIdHoldingTheFolderName() throws Exception {
        ExchangeConnectorInterface c = StandIn.webDav("test2", "test2");
        String n = "" + System.nanoTime();
        c.addEvent(event("Calendar notes " + n, "Notes", "2031-05-02 10:00", "2031-05-02 11:00"));
        String id = ((ExchangeEventDTO) c.getEvents(at("2031-05-02 00:00"), at("2031-05-03 00:00")).get(0)).getUniqueIdForUrl();
        // The id read back is the lower-cased, encoded last path segment: "Calendar notes 123"
        // gives "calendar%20notes%20123", and the leading "Calendar" is not taken for the folder.
        assertEquals("calendar%20notes%20" + n, id);
        assertEquals("Notes", c.getEventByUniqueIdForURL(id).getSubject());
        // createFolder takes the full URL with the parenthesis and encoded space;
        // setCalendarFolderName takes the plain name.
        c.createFolder("http://" + StandIn.host() + "/Exchange/test2/Team%20(old)" + n, 1);
        c.setCalendarFolderName("Team (old)" + n);
        c.addEvent(event("Old " + n, "Old", "2031-05-02 10:00", "2031-05-02 11:00"));
        assertEquals("old%20" + n, ((ExchangeEventDTO) c.getEvents(at("2031-05-02 00:00"), at("2031-05-03 00:00")).get(0)).getUniqueIdForUrl());
    }

    /** AllDayEventDemo's and CalendarEventDemo's job: an event without id, switched to all-day, back and again. */
    public void testAllDaySwitchesKeepTheDays() throws Exception {
        ExchangeConnectorInterface c = StandIn.webDav("test1", "test1");
        // Two events without id and with the same subject still get distinct ids.
        ExchangeEventDTO e = event(null, "Testing all day event", "2031-07-01 01:00", "2031-07-06 01:00");
        c.addEvent(e);
        String id = e.getUniqueIdForUrl();
        // Start equal to end checks the all-day switch on a zero-length event.
        ExchangeEventDTO other = event(null, "Testing all day event", "2031-07-01 01:00", "2031-07-01 01:00");
        c.addEvent(other);
        assertFalse(id.equals(other.getUniqueIdForUrl()));

        // Running from 01:00 on day 1 to 01:00 on day 6, the event becomes all day from midnight
        // of day 1 to midnight of day 7; switching back and again keeps those midnights.
        String[] expected = {"2031-07-01 00:00", "2031-07-07 00:00"};
        for (int i = 0; i < 3; i++) {
            ExchangeEventDTO read = c.getEventByUniqueIdForURL(id);
            // Rounds 0 and 2 set all-day, round 1 clears it.
            read.setIsAllDayEvent(i != 1);
            c.updateEvent(read);
            read = c.getEventByUniqueIdForURL(id);
            assertEquals(i != 1, read.getIsAllDayEvent());
            assertEquals(at(expected[0]), read.getStartDate());
            assertEquals(at(expected[1]), read.getEndDate());
        }
        ExchangeEventDTO oneDay = c.getEventByUniqueIdForURL(other.getUniqueIdForUrl());
        oneDay.setIsAllDayEvent(true);
        c.updateEvent(oneDay);
        // The zero-length event becomes one whole day ending at the next midnight.
        assertEquals(at("2031-07-02 00:00"), c.getEventByUniqueIdForURL(other.getUniqueIdForUrl()).getEndDate());
    }

    /** In a zone with daylight saving, an all-day event in summer still runs from midnight to midnight. */
    public void testAllDayInSummerTime() throws Exception {
        ExchangeConnectorInterface c = StandIn.webDav("test2", "test2");
        TimeZone zone = TimeZone.getDefault();
        try {
            // Set before the dates are parsed, so at gives Berlin wall times in summer time.
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
            ExchangeEventDTO e = event(null, "Summer day", "2031-07-01 10:00", "2031-07-01 11:00");
            e.setIsAllDayEvent(true);
            c.addEvent(e);
            ExchangeEventDTO read = c.getEventByUniqueIdForURL(e.getUniqueIdForUrl());
            // The 10:00 to 11:00 times given are widened to the whole day.
            assertEquals(at("2031-07-01 00:00"), read.getStartDate());
            assertEquals(at("2031-07-02 00:00"), read.getEndDate());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** The range is an overlap with its bounds included; count limits, the update date filters. */
    public void testRangeCountAndUpdatedSince() throws Exception {
        ExchangeConnectorInterface c = StandIn.webDav("test3", "test3");
        String n = "range" + System.nanoTime();
        c.addEvent(event(n + "a", "A", "2032-01-10 10:00", "2032-01-10 11:00"));
        ExchangeEventDTO b = event(n + "b", "B", "2032-01-10 12:00", "2032-01-10 13:00");
        c.addEvent(b);
        // The pauses put the adds of A and B clearly before mark, and the add of C and the update
        // of B clearly after it.
        Thread.sleep(20);
        Date mark = new Date();
        Thread.sleep(20);
        c.addEvent(event(n + "c", "C", "2032-01-11 10:00", "2032-01-11 11:00"));
        b.setLocation("moved");
        c.updateEvent(b);

        assertEquals("[A, B, C]", subjects(c.getEvents(at("2032-01-10 00:00"), at("2032-01-12 00:00"))));
        // A, 10:00 to 11:00, overlaps 10:30 to 11:30; B at 12:00 does not.
        assertEquals("[A]", subjects(c.getEvents(at("2032-01-10 10:30"), at("2032-01-10 11:30"))));
        // Touching bounds count: A ending at 11:00 and B starting at 12:00 both meet 11:00 to
        // 12:00, while 11:01 to 11:59 meets neither.
        assertEquals("[A, B]", subjects(c.getEvents(at("2032-01-10 11:00"), at("2032-01-10 12:00"))));
        assertEquals("[]", subjects(c.getEvents(at("2032-01-10 11:01"), at("2032-01-10 11:59"))));
        // The count argument caps the result at 2 of the 3 events.
        assertEquals(2, c.getEvents(at("2032-01-10 00:00"), at("2032-01-12 00:00"), 2).size());
        assertEquals(2, c.getEvents(2).size());
        // Only events added or changed after mark: C added, B updated.
        assertEquals("[B, C]", subjects(c.getEvents(at("2032-01-10 00:00"), at("2032-01-12 00:00"), mark)));
        // A date one minute ahead matches nothing.
        assertEquals("[]", subjects(c.getEvents(at("2032-01-10 00:00"), at("2032-01-12 00:00"), new Date(System.currentTimeMillis() + 60000))));
        TimeZone zone = TimeZone.getDefault();
        try {
            // In GMT+09:00 an event added and searched in local times is found just as in the
            // default zone.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+09:00"));
            c.addEvent(event(n + "t", "T", "2032-01-12 10:00", "2032-01-12 11:00"));
            assertEquals("[T]", subjects(c.getEvents(at("2032-01-12 10:30"), at("2032-01-12 12:00"))));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** A daily series made of an event: its occurrences in a range, criteria on them and on the other events. */
    public void testRecurrenceAndCriteria() throws Exception {
        ExchangeConnectorInterface c = StandIn.webDav("test3", "test3");
        String n = "crit" + System.nanoTime();
        ExchangeEventDTO sync = event(n + "s", "Team sync", "2033-02-01 09:00", "2033-02-01 09:30");
        sync.setLocation("Room 7");
        sync.setDescription("weekly plans");
        c.addEvent(sync);
        ExchangeEventDTO holiday = event(n + "h", "Holiday", "2033-02-02 08:00", "2033-02-02 09:00");
        holiday.setIsAllDayEvent(true);
        c.addEvent(holiday);
        c.addEvent(event(n + "d", "Standup", "2033-02-01 08:00", "2033-02-01 08:15"));
        // A default RecurrenceDTO turns Standup into the daily series whose four occurrences, each
        // at 08:00, are checked below.
        c.updateEventAsRecurrent(c.getEventByUniqueIdForURL(n + "d").getUrl(), new RecurrenceDTO());

        Date start = at("2033-02-01 00:00"), end = at("2033-02-05 00:00");
        // After the subject, location and description patterns, the fourth argument filters
        // all-day and the fifth recurrence, each 1 for yes, 0 for no and -1 for either, as these
        // assertions bear out.
        ArrayList standups = c.getEvents(start, end, new EventSearchCriteria("Standup", ".*", ".*", -1, 1));
        assertEquals(4, standups.size());
        for (int i = 0; i < 4; i++)
            assertEquals(at("2033-02-0" + (i + 1) + " 08:00"), ((ExchangeEventDTO) standups.get(i)).getStartDate());
        assertEquals(standups.size(), c.getEvents(start, end, new EventSearchCriteria(".*", ".*", ".*", -1, 1)).size());
        assertEquals("[Holiday, Team sync]", subjects(c.getEvents(start, end, new EventSearchCriteria(".*", ".*", ".*", -1, 0))));
        assertEquals("[Holiday]", subjects(c.getEvents(start, end, new EventSearchCriteria(".*", ".*", ".*", 1, -1))));
        assertEquals("[Team sync]", subjects(c.getEvents(start, end, new EventSearchCriteria("Team.*", "Room \\d", "week.*", 0, 0))));
        // A pattern must match the whole text: "Team" alone misses "Team sync".
        assertEquals("[]", subjects(c.getEvents(start, end, new EventSearchCriteria("Team", ".*", ".*", -1, -1))));
        // without a range the series is one item, the master
        assertEquals("[Standup]", subjects(c.getEvents(new EventSearchCriteria("Standup", ".*", ".*", -1, -1))));
        // Free/busy in 30-minute slots from 07:00 to 09:00 on day 3: only the third slot, 08:00 to
        // 08:30, is non-zero, where that day's standup falls.
        assertEquals("0020", WebDavMeetingTest.freeBusy(c, "test3@domain1.com", "2033-02-03 07:00", "2033-02-03 09:00", 30));
        try {
            // An unbalanced parenthesis is rejected when the criteria are built, before any
            // request.
            new EventSearchCriteria("Team (", ".*", ".*", -1, -1);
            fail("an invalid pattern is refused");
        } catch (InvalidSearchCriteriaException expected) {
        }
    }

    public void testUnknownIdAndMissingFolder() throws Exception {
        ExchangeConnectorInterface c = StandIn.webDav("test1", "test1");
        // Unknown ids read as null, while deleting an unknown one throws.
        assertNull(c.getEventByUniqueIdForURL("no-such-event"));
        assertNull(c.getEventByUid("no-such-uid"));
        try {
            c.deleteEvent("no-such-event");
            fail("deleting an unknown event fails");
        } catch (ConnectException expected) {
        }
        // A calendar folder that does not exist makes listing and deleting throw ConnectException.
        c.setCalendarFolderName("No Calendar");
        try {
            c.getEvents(3);
            fail("a missing calendar folder fails");
        } catch (ConnectException expected) {
        }
        try {
            c.deleteEvent("no-such-event");
            fail("deleting from a missing calendar folder fails");
        } catch (ConnectException expected) {
        }
    }

    /** A server that opens the calendar but drops the delete: the delete fails rather than passing for done. */
    public void testDeleteWithoutAnswerFails() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // PROPFIND gets a 207 multistatus for the requested URI so the calendar appears
            // present; any other method, the delete among them, has its exchange closed with no
            // response headers sent.
            if (x.getRequestMethod().equals("PROPFIND")) {
                byte[] body = ("<?xml version=\"1.0\"?><a:multistatus xmlns:a=\"DAV:\"><a:response><a:href>" + x.getRequestURI()
                        + "</a:href><a:propstat><a:status>HTTP/1.1 200 OK</a:status><a:prop/></a:propstat></a:response></a:multistatus>").getBytes("UTF-8");
                x.sendResponseHeaders(207, body.length);
                x.getResponseBody().write(body);
            }
            x.close();
        });
        server.start();
        try {
            new ExchangeConnectorFactory().createExchangeConnector("127.0.0.1:" + server.getAddress().getPort(), "test1", StandIn.PASSWORD,
                    "Exchange", false, "test1").deleteEvent("any");
            fail("a delete without an answer fails");
        } catch (ExchangeGeneralException expected) {
        } finally {
            server.stop(0);
        }
    }
}
