/*
 * Tests meeting requests sent from one WebDAV connector to another. An organizer connector adds or
 * sends a meeting with attendees, and each test then checks the organizer's calendar and Sent
 * Items, the attendee's Inbox and calendar, and the free/busy digits. The static helpers build a
 * meeting, read a free/busy string and fetch a mail by subject from a named folder, building on
 * at, event, mail and subjects from WebDavEventsTest. Each subject carries System.nanoTime, so
 * mails and events left in the same mailboxes by earlier runs do not match. Tests that use SMTP
 * first set the connector's port from StandIn.server().
 */
package jec.webdav.calendar;

import static jec.webdav.calendar.WebDavEventsTest.at;
import static jec.webdav.calendar.WebDavEventsTest.event;
import static jec.webdav.calendar.WebDavEventsTest.mail;
import static jec.webdav.calendar.WebDavEventsTest.subjects;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import jec.ExchangeConnectorInterface;
import jec.ExchangeGeneralException;
import jec.StandIn;
import jec.dto.ExchangeEmailDTO;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.dto.ExchangeEventDTO;
import junit.framework.TestCase;

/** Meeting requests over WebDAV and SMTP, the attendee's responses, and free/busy data. */
public class WebDavMeetingTest extends TestCase {

    /**
     * The earliest Date, given to getEmails as its start so that the lookup is not limited to
     * recent mail.
     */
    static final Date EPOCH = new Date(0);

    /** A meeting of test1 with the given attendees (addresses). */
    static ExchangeEventDTO meeting(String subject, String start, String end, String... attendees) throws Exception {
        // The "m" plus nanoTime id keeps each call's event distinct even when subjects repeat. The
        // organizer is fixed to test1, the account the tests open as organizer.
        ExchangeEventDTO e = event("m" + System.nanoTime(), subject, start, end);
        e.setOrganizer("test1@domain1.com");
        e.setLocation("Room 9");
        // Each address becomes its own attendee DTO. With no addresses the meeting has no
        // attendees.
        for (String address : attendees) {
            ExchangeEventAttendeeDTO a = new ExchangeEventAttendeeDTO();
            a.setEmailAddr(address);
            e.addTo(a);
        }
        return e;
    }

    /** The free/busy digits the connector got for the address. */
    static String freeBusy(ExchangeConnectorInterface c, String address, String start, String end, int minutes) throws Exception {
        ExchangeEventAttendeeDTO a = new ExchangeEventAttendeeDTO();
        a.setEmailAddr(address);
        // minutes is the slot length, and the string has one digit per slot. For example, 09:30 to
        // 11:30 in 30-minute slots gives four digits, as the asserts below expect.
        return c.getUserAvailabilityData(at(start), at(end), minutes, a).getSchedulingDataStr();
    }

    /**
     * setEmailFolderName changes the connector's state, so the folder stays selected for later
     * calls on the same connector. Names are given URL-encoded, as in "Sent%20Items".
     */
    static ExchangeEmailDTO in(ExchangeConnectorInterface c, String folder, String subject) throws Exception {
        c.setEmailFolderName(folder);
        return mail(c.getEmails(EPOCH), subject);
    }

    public void testRequestThroughTheMailboxThenResponses() throws Exception {
        ExchangeConnectorInterface organizer = StandIn.webDav("test1", "test1"), attendee = StandIn.webDav("test2", "test2");
        String subject = "Kickoff " + System.nanoTime();
        // addEvent is given no SMTP port here. The request still reaches test2, as the Sent Items
        // and Inbox checks that follow show.
        organizer.addEvent(meeting(subject, "2034-05-02 10:00", "2034-05-02 11:00", "test2@domain1.com", "guest@elsewhere.example"));
        assertEquals("[" + subject + "]", subjects(organizer.getEvents(at("2034-05-02 00:00"), at("2034-05-03 00:00"))));
        assertNotNull(in(organizer, "Sent%20Items", subject));
        ExchangeEmailDTO request = in(attendee, "Inbox", subject);
        assertEquals("test1@domain1.com", request.getFrom());
        assertEquals("[" + subject + "]", subjects(attendee.getEvents(at("2034-05-02 00:00"), at("2034-05-03 00:00"))));
        // The meeting fills 10:00 to 11:00, so the middle two of the four slots are busy and the
        // outer two are free. Before any response, the organizer's busy slots read 2 and the
        // attendee's read 1.
        assertEquals("0220", freeBusy(organizer, "test1@domain1.com", "2034-05-02 09:30", "2034-05-02 11:30", 30));
        assertEquals("0110", freeBusy(organizer, "test2@domain1.com", "2034-05-02 09:30", "2034-05-02 11:30", 30));

        // Set before the responses so that the attendee connector can reach the server's SMTP
        // listener.
        attendee.setSMTPPort(StandIn.server().smtpPort);
        attendee.accept(request, 0);
        assertEquals("test2@domain1.com", in(organizer, "Inbox", "Accepted: " + subject).getFrom());
        // Without the extra argument the reply is left in the attendee's drafts folder, as the
        // next check shows, instead of reaching the organizer.
        attendee.accept(request);
        assertNotNull(in(attendee, "drafts", "Accepted: " + subject));
        // Decline is checked on both sides: it is delivered to the organizer and also kept in the
        // attendee's Sent Items.
        attendee.decline(request);
        assertNotNull(in(organizer, "Inbox", "Declined: " + subject));
        assertNotNull(in(attendee, "Sent%20Items", "Declined: " + subject));
        attendee.tentative(request);
        assertNotNull(in(organizer, "Inbox", "Tentative: " + subject));
        attendee.removeFromCalendar(request);
        assertEquals("[]", subjects(attendee.getEvents(at("2034-05-02 00:00"), at("2034-05-03 00:00"))));
    }

    public void testRequestsOverSmtpAndAlone() throws Exception {
        ExchangeConnectorInterface organizer = StandIn.webDav("test1", "test1"), attendee = StandIn.webDav("test3", "test3");
        organizer.setSMTPPort(StandIn.server().smtpPort);
        // The comma and semicolon in the subject must survive the trip into the attendee's
        // calendar.
        String subject = "Review, part 1; " + System.nanoTime();
        organizer.addEvent(meeting(subject, "2034-06-01 14:00", "2034-06-01 15:00", "test3@domain1.com"), 0);
        assertEquals("[" + subject + "]", subjects(organizer.getEvents(at("2034-06-01 00:00"), at("2034-06-02 00:00"))));
        assertEquals("test1@domain1.com", in(attendee, "Inbox", subject).getFrom());
        ExchangeEventDTO placed = (ExchangeEventDTO) attendee.getEvents(at("2034-06-01 00:00"), at("2034-06-02 00:00")).get(0);
        // Subject, location and start are joined into one string, so a single failure shows all
        // three values.
        assertEquals(subject + "|Room 9|" + at("2034-06-01 14:00"), placed.getSubject() + "|" + placed.getLocation() + "|" + placed.getStartDate());

        String alone = "Follow-up " + System.nanoTime();
        // The "alone" meeting is never passed to addEvent, yet it must still reach test3's Inbox
        // and test1's Sent Items.
        organizer.sendMeetingRequest(meeting(alone, "2034-06-08 14:00", "2034-06-08 15:00", "test3@domain1.com"));
        assertNotNull(in(attendee, "Inbox", alone));
        assertNotNull(in(organizer, "Sent%20Items", alone));
        ExchangeEventDTO noOrganizer = meeting(alone, "2034-06-08 14:00", "2034-06-08 15:00", "test3@domain1.com");
        noOrganizer.setOrganizer(null);
        try {
            // The fail call throws AssertionFailedError, which this catch does not take, so a
            // missing exception still fails the test.
            organizer.sendMeetingRequest(noOrganizer, 0);
            fail("a request over SMTP needs the organizer");
        } catch (ExchangeGeneralException expected) {
        }
        try {
            // An attendee with no email address must be refused, even for an empty time range.
            organizer.getUserAvailabilityData(new Date(), new Date(), 30, new ExchangeEventAttendeeDTO());
            fail("free/busy needs an address");
        } catch (ExchangeGeneralException expected) {
        }
    }

    /**
     * Handler type 2: the request goes first, the event found in the calendar is then saved (a subject with regex signs),
     * not another event of that day whose subject starts alike; with requests turned off the event is saved at once.
     */
    public void testSendFirstThenSaveTheEventTheServerMade() throws Exception {
        ExchangeConnectorInterface organizer = StandIn.webDav("test1", "test1");
        organizer.setEventHandlerType(2);
        String subject = "Budget (v2) " + System.nanoTime();
        // A decoy earlier the same day whose subject starts with the meeting's subject. The
        // parentheses in the subject are regex signs, and the lookup after sending must not pick
        // the decoy.
        organizer.addEvent(event("o" + System.nanoTime(), subject + " (old)", "2034-07-03 08:00", "2034-07-03 08:30"));
        ExchangeEventDTO meeting = meeting(subject, "2034-07-03 09:00", "2034-07-03 10:00", "test2@domain1.com");
        // Importance 2 differs from the decoy's 1, so the listing shows which event received the
        // meeting's own fields.
        meeting.setImportance(2);
        organizer.addEvent(meeting);
        String day = "";
        for (Object o : organizer.getEvents(at("2034-07-03 00:00"), at("2034-07-04 00:00"))) {
            ExchangeEventDTO e = (ExchangeEventDTO) o;
            // Each event becomes "suffix|importance|hour;". The suffix is what follows the meeting
            // subject: " (old)" for the decoy and empty for the meeting. The hour is milliseconds
            // after midnight divided by 3,600,000, so 09:00 gives 9.
            day += e.getSubject().substring(subject.length()) + "|" + e.getImportance() + "|" + (e.getStartDate().getTime() - at("2034-07-03 00:00").getTime()) / 3600000 + ";";
        }
        // The expected string assumes that getEvents lists the 08:00 decoy before the 09:00
        // meeting.
        assertEquals(" (old)|1|8;|2|9;", day);
        assertNotNull(in(StandIn.webDav("test2", "test2"), "Inbox", subject));

        organizer.setSendMeetingReqs(false);
        ExchangeEventDTO quiet = meeting("Quiet " + System.nanoTime(), "2034-07-04 09:00", "2034-07-04 10:00", "test2@domain1.com");
        // With requests off, addEvent runs on its own thread so that a call that never returns
        // fails the assert after the 10-second join instead of hanging the test. Exceptions are
        // swallowed, and the calendar check afterwards shows whether the event was saved.
        Thread add = new Thread(() -> {
            try {
                organizer.addEvent(quiet);
            } catch (ExchangeGeneralException e) {
            }
        });
        // As a daemon, a stuck thread does not keep the JVM alive after the tests end.
        add.setDaemon(true);
        add.start();
        add.join(10000);
        assertFalse("addEvent returns", add.isAlive());
        assertEquals("[" + quiet.getSubject() + "]", subjects(organizer.getEvents(at("2034-07-04 00:00"), at("2034-07-05 00:00"))));
    }

    /** Saved, then requested over SMTP, in a zone other than UTC: the attendee gets the event's own time. */
    public void testRequestOverSmtpOutsideUtc() throws Exception {
        // TimeZone.setDefault is JVM-wide, so the old zone is restored in finally to keep
        // GMT+02:00 from leaking into later tests.
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
            ExchangeConnectorInterface organizer = StandIn.webDav("test1", "test1");
            organizer.setSMTPPort(StandIn.server().smtpPort);
            organizer.addEvent(meeting("Zone " + System.nanoTime(), "2034-08-01 14:00", "2034-08-01 15:00", "test2@domain1.com"), 0);
            ArrayList placed = StandIn.webDav("test2", "test2").getEvents(at("2034-08-01 00:00"), at("2034-08-02 00:00"));
            // Both the meeting and the expected value are built with at under the same default
            // zone, so the attendee must see the start unshifted.
            assertEquals(at("2034-08-01 14:00"), ((ExchangeEventDTO) placed.get(0)).getStartDate());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
