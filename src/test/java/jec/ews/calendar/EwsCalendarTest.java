/*
 * Exercises calendar operations of an EWSConnectorInterface opened with StandIn.ews. It covers
 * creating single events and series, listing by folder, range, restriction and sort order, and
 * reading full events. It also covers updating attendees and recurrence, the delete types, merged
 * free/busy, meeting request replies and failure messages. Small static helpers build
 * CalendarEventDTO values from UTC "yyyy-MM-dd HH:mm" strings and flatten results into lists of
 * strings, so each check is one equality. Each test opens its own connector, so a folder chosen
 * with setFolder never carries over. Events on the server do carry over, so checks look for
 * created ids or unique subject words like qq7 and kk9 rather than whole-mailbox counts.
 */
package jec.ews.calendar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jec.EWSConnectorInterface;
import jec.EWSSearchExpression;
import jec.ExchangeGeneralException;
import jec.EwsConnectorFactory;
import jec.InternalException;
import jec.StandIn;
import jec.calendar.ExchangeCalendarClient;
import jec.dto.AttendeeUpdateMode;
import jec.dto.CalendarEventDTO;
import jec.dto.EWSFolderDTO;
import jec.dto.ExchangeEmailShallowDTO;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.dto.Recurrence;
import jec.dto.SortOrder;
import junit.framework.TestCase;

/** The EWS calendar jobs through the factory's connector, against the stand-in; each test keeps to a year of its own. */
public class EwsCalendarTest extends TestCase {

    /**
     * Parses in UTC so the asserted instants do not depend on the JVM's default time zone; a new
     * SimpleDateFormat per call because that class keeps mutable state while parsing.
     */
    static Date at(String utc) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.parse(utc);
    }

    static CalendarEventDTO event(String subject, String start, String end, String... attendees) throws Exception {
        CalendarEventDTO e = new CalendarEventDTO();
        e.setSubject(subject);
        e.setStartDate(at(start));
        e.setEndDate(at(end));
        for (int i = 0; i < attendees.length; i += 2)
            e.addAttendee(attendee(Integer.parseInt(attendees[i]), attendees[i + 1]));
        return e;
    }

    static ExchangeEventAttendeeDTO attendee(int type, String address) {
        ExchangeEventAttendeeDTO a = new ExchangeEventAttendeeDTO();
        a.setType(type);
        a.setEmailAddr(address);
        return a;
    }

    static Recurrence recurrence(String pattern, String range) {
        // Joins a pattern element and a range element into one t:Recurrence fragment by plain
        // concatenation; nothing is escaped, so both arguments must already be well-formed XML.
        return new Recurrence("<t:Recurrence>" + pattern + range + "</t:Recurrence>");
    }

    /** Subject and start of each event, "subject@yyyy-MM-dd HH:mm" (UTC). */
    static List<String> listed(List<?> events) {
        // Same UTC pattern as at(), so a listed start can be compared directly with the strings
        // used when creating.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<String> out = new ArrayList<>();
        for (Object o : events)
            out.add(((CalendarEventDTO) o).getSubject() + "@" + f.format(((CalendarEventDTO) o).getStartDate()));
        return out;
    }

    static List<String> ids(List<?> events) {
        List<String> out = new ArrayList<>();
        for (Object o : events)
            out.add(((CalendarEventDTO) o).getId());
        return out;
    }

    static List<String> attendees(CalendarEventDTO e) {
        List<String> out = new ArrayList<>();
        for (Object o : e.getAttendees())
            out.add(((ExchangeEventAttendeeDTO) o).getType() + ":" + ((ExchangeEventAttendeeDTO) o).getEmailAddr());
        return out;
    }

    public void testAllEventsOfCalendarOrGivenFolder() throws Exception {
        EWSConnectorInterface c = StandIn.ews("test1", "test1");
        String[] ids = c.createEvent(event("all events", "2031-01-05 10:00", "2031-01-05 11:00"), false);
        // With no folder set, getAllEvents reads the default calendar; after selecting the folder
        // displayed as Calendar the same id must still be listed.
        assertTrue(ids(c.getAllEvents()).contains(ids[0]));
        for (Object f : c.getAllFolders())
            if (((EWSFolderDTO) f).getDisplayName().equals("Calendar"))
                c.setFolder(((EWSFolderDTO) f).getId());
        assertTrue(ids(c.getAllEvents()).contains(ids[0]));
        c.setFolder("deleteditems");
        // The deleted items folder does not hold the new event, so its id must be absent there.
        assertFalse(ids(c.getAllEvents()).contains(ids[0]));
        c.setFolder("nosuchfolder");
        try {
            c.getAllEvents();
            fail();
        } catch (ExchangeGeneralException e) {
            // An unknown folder id surfaces as an exception with this exact message, not as an
            // empty list.
            assertEquals("response parse failed", e.getMessage());
        }
    }

    public void testCreateAndReadFullEvent() throws Exception {
        EWSConnectorInterface c = StandIn.ews("test1", "test1");
        // Types 1 and 3 check that each attendee keeps its own type and that attendee order
        // survives the round trip.
        CalendarEventDTO e = event("full", "2031-02-01 08:00", "2031-02-01 09:00", "1", "ann@elsewhere.org", "3", "bob@elsewhere.org");
        // Body and location contain &, < and >, so the create must escape them and the read must
        // give back the original text.
        e.setBody("agenda & notes");
        e.setLocation("Room <7>");
        e.setAllDayEvent(true);
        String[] ids = c.createEvent(e, false);
        CalendarEventDTO full = c.getEventFull(ids[0]);
        assertEquals(ids[0], full.getId());
        // createEvent returns {id, changeKey}; nothing changed since, so the full read reports the
        // same change key.
        assertEquals(ids[1], full.getChangeKey());
        assertEquals("agenda & notes", full.getBody());
        assertEquals("Room <7>", full.getLocation());
        assertEquals(at("2031-02-01 08:00"), full.getStartDate());
        assertEquals(at("2031-02-01 09:00"), full.getEndDate());
        assertTrue(full.isAllDayEvent());
        assertEquals(List.of("1:ann@elsewhere.org", "3:bob@elsewhere.org"), attendees(full));
        // The organizer is the signed-in mailbox test1, not any of the attendees.
        assertEquals("test1@domain1.com", full.getOrganizerEmail());
        assertNull(full.getRecurrence());

        e = event("full series", "2031-02-03 08:00", "2031-02-03 09:00");
        e.setRecurrence(recurrence("<t:DailyRecurrence><t:Interval>1</t:Interval></t:DailyRecurrence>",
                "<t:NumberedRecurrence><t:StartDate>2031-02-03Z</t:StartDate><t:NumberOfOccurrences>3</t:NumberOfOccurrences></t:NumberedRecurrence>"));
        // A daily series of three read back in full is the master, and its recurrence XML keeps
        // the occurrence count.
        full = c.getEventFull(c.createEvent(e)[0]);
        assertTrue(full.isRecurringMaster());
        assertTrue(full.getRecurrence().toXml().contains("<t:NumberOfOccurrences>3</t:NumberOfOccurrences>"));
    }

    public void testRangeExpandsSeriesIntoOccurrences() throws Exception {
        EWSConnectorInterface c = StandIn.ews("test1", "test1");
        // Every 2 days, 4 times from 2032-03-01: occurrences on 03-01, 03-03, 03-05 and 03-07 at
        // 09:00.
        CalendarEventDTO daily = event("daily", "2032-03-01 09:00", "2032-03-01 10:00");
        daily.setRecurrence(recurrence("<t:DailyRecurrence><t:Interval>2</t:Interval></t:DailyRecurrence>",
                "<t:NumberedRecurrence><t:StartDate>2032-03-01Z</t:StartDate><t:NumberOfOccurrences>4</t:NumberOfOccurrences></t:NumberedRecurrence>"));
        String[] master = c.createEvent(daily, false);
        CalendarEventDTO weekly = event("weekly", "2032-03-01 14:00", "2032-03-01 15:00");
        // 2032-03-01 is a Monday, so Tuesdays and Thursdays up to 03-10 give 03-02, 03-04 and
        // 03-09 at 14:00.
        weekly.setRecurrence(recurrence("<t:WeeklyRecurrence><t:Interval>1</t:Interval><t:DaysOfWeek>Tuesday Thursday</t:DaysOfWeek></t:WeeklyRecurrence>",
                "<t:EndDateRecurrence><t:StartDate>2032-03-01Z</t:StartDate><t:EndDate>2032-03-10Z</t:EndDate></t:EndDateRecurrence>"));
        c.createEvent(weekly, false);
        c.createEvent(event("single", "2032-03-04 08:00", "2032-03-04 09:00"), false);
        // Ends exactly at 03-03 00:00, the start of the first queried range, so it must be left
        // out there and show up in the earlier range.
        c.createEvent(event("before", "2032-03-02 23:00", "2032-03-03 00:00"), false);

        // Range 03-03 to 03-08 expands series into occurrences sorted by start: daily 03-03,
        // single 03-04 08:00, weekly 03-04 14:00, daily 03-05 and 03-07; weekly 03-02 and 03-09
        // fall outside.
        List<?> found = c.getEvents(at("2032-03-03 00:00"), at("2032-03-08 00:00"));
        assertEquals(List.of("daily@2032-03-03 09:00", "single@2032-03-04 08:00", "weekly@2032-03-04 14:00",
                "daily@2032-03-05 09:00", "daily@2032-03-07 09:00"), listed(found));
        ExchangeCalendarClient client = new ExchangeCalendarClient("http://" + StandIn.host() + "/", StandIn.host(), "test1",
                StandIn.PASSWORD, "Exchange", false, "test1", "calendar");
        // findEvents on ExchangeCalendarClient with 2 as first argument is expected to give only
        // the first two entries of that range.
        assertEquals(List.of("daily@2032-03-03 09:00", "single@2032-03-04 08:00"),
                listed(client.findEvents(2, at("2032-03-03 00:00"), at("2032-03-08 00:00"), null, null)));
        // Index 3 is the daily occurrence of 03-05 09:00.
        CalendarEventDTO occurrence = (CalendarEventDTO) found.get(3);
        assertTrue(occurrence.isRecurring());
        assertFalse(occurrence.isRecurringMaster());
        // Occurrences carry their own ids, which the unexpanded getAllEvents list does not
        // contain.
        assertFalse(ids(c.getAllEvents()).contains(occurrence.getId()));
        CalendarEventDTO full = c.getEventFull(occurrence.getId());
        // The occurrence reads with its own end, 03-05 10:00, and without a recurrence of its own.
        assertEquals(at("2032-03-05 10:00"), full.getEndDate());
        assertNull(full.getRecurrence());
        // Earlier range 03-01 to 03-03: first daily, first weekly Tuesday, and the event ending at
        // the range end.
        assertEquals(List.of("daily@2032-03-01 09:00", "weekly@2032-03-02 14:00", "before@2032-03-02 23:00"),
                listed(c.getEvents(at("2032-03-01 00:00"), at("2032-03-03 00:00"))));

        CalendarEventDTO moved = event("daily moved", "2032-03-07 15:00", "2032-03-07 16:00");
        // Index 4 is the 03-07 occurrence; updating it by its own id and change key changes only
        // that occurrence.
        moved.setId(((CalendarEventDTO) found.get(4)).getId());
        moved.setChangeKey(((CalendarEventDTO) found.get(4)).getChangeKey());
        // updateEvent returns {id, changeKey} with a new change key, so the one sent differs from
        // element 1 of the result.
        assertFalse(moved.getChangeKey().equals(c.updateEvent(moved)[1]));
        full = c.getEventFull(moved.getId());
        assertEquals("daily moved", full.getSubject());
        assertEquals(at("2032-03-07 15:00"), full.getStartDate());
        // The moved occurrence keeps its place under its new subject and start; the other
        // occurrences stay as they were.
        assertEquals(List.of("daily@2032-03-03 09:00", "single@2032-03-04 08:00", "weekly@2032-03-04 14:00",
                "daily@2032-03-05 09:00", "daily moved@2032-03-07 15:00"), listed(c.getEvents(at("2032-03-03 00:00"), at("2032-03-08 00:00"))));

        // Deleting one occurrence by its id removes only the 03-05 entry from the range.
        c.deleteItem(occurrence.getId(), occurrence.getChangeKey());
        assertEquals(List.of("daily@2032-03-03 09:00", "single@2032-03-04 08:00", "weekly@2032-03-04 14:00", "daily moved@2032-03-07 15:00"),
                listed(c.getEvents(at("2032-03-03 00:00"), at("2032-03-08 00:00"))));
        // Deleting the master removes every remaining occurrence, including the moved one, since
        // no listed subject may contain daily.
        c.deleteEvent(master[0], master[1], "HardDelete", "SendToNone");
        assertFalse(listed(c.getEvents(at("2032-03-01 00:00"), at("2032-03-08 00:00"))).toString().contains("daily"));
    }

    public void testSearchExpressionsAndSortOrder() throws Exception {
        EWSConnectorInterface c = StandIn.ews("test1", "test1");
        // The word qq7 limits matches to these three events; the é in Café checks how comparisons
        // treat accented letters.
        c.createEvent(event("Café qq7 planning", "2033-05-01 10:00", "2033-05-01 11:00"), false);
        c.createEvent(event("qq7 Cafeteria", "2033-05-02 10:00", "2033-05-02 11:00"), false);
        CalendarEventDTO review = event("Review of qq7 plans", "2033-05-03 10:00", "2033-05-03 11:00");
        review.setLocation("User room");
        c.createEvent(review, false);
        // With arguments 2 and 4, upper-case CAFE QQ7 is expected to match Café; with 0 as second
        // argument, lower-case cafe qq7 matches nothing.
        assertEquals(List.of("Café qq7 planning"), subjects(c.getEvents(new EWSSearchExpression.Contains(2, 4, "item:Subject", "CAFE QQ7"))));
        assertEquals(List.of(), subjects(c.getEvents(new EWSSearchExpression.Contains(2, 0, "item:Subject", "cafe qq7"))));
        // Arguments 4, 4 match QQ7 Planning but not the shorter qq7 plan; 1, 1 with QQ7 finds only
        // qq7 Cafeteria of the three.
        assertEquals(List.of("Café qq7 planning"), subjects(c.getEvents(new EWSSearchExpression.Contains(4, 4, "item:Subject", "QQ7 Planning"))));
        assertEquals(List.of(), subjects(c.getEvents(new EWSSearchExpression.Contains(4, 4, "item:Subject", "qq7 plan"))));
        assertEquals(List.of("qq7 Cafeteria"), subjects(c.getEvents(new EWSSearchExpression.Contains(1, 1, "item:Subject", "QQ7"))));
        // IsEqualTo needs the whole subject to be equal.
        assertEquals(List.of("Review of qq7 plans"), subjects(c.getEvents(new EWSSearchExpression.IsEqualTo("item:Subject", "Review of qq7 plans"))));
        // Raw restriction: location containing user in any case, and start strictly after
        // 2033-05-02 10:00; qq7 Cafeteria starts exactly then, so only Review qualifies.
        assertEquals(List.of("Review of qq7 plans"), subjects(c.getEvents(new EWSSearchExpression("<Restriction><t:And>"
                + "<t:Contains ContainmentMode=\"Substring\" ContainmentComparison=\"IgnoreCase\"><t:FieldURI FieldURI=\"calendar:Location\"/><t:Constant Value=\"user\"/></t:Contains>"
                + "<t:IsGreaterThan><t:FieldURI FieldURI=\"calendar:Start\"/><t:FieldURIOrConstant><t:Constant Value=\"2033-05-02T10:00:00Z\"/></t:FieldURIOrConstant></t:IsGreaterThan>"
                + "</t:And></Restriction>"))));
        // All three contain qq7; sorting by start descending lists 05-03, 05-02, 05-01.
        assertEquals(List.of("Review of qq7 plans", "qq7 Cafeteria", "Café qq7 planning"), subjects(c.getEvents(
                new EWSSearchExpression.Contains(2, 1, "item:Subject", "qq7"), new SortOrder(SortOrder.DESCENDING, SortOrder.START))));
    }

    /**
     * Subjects only, in the order returned; used where start times are not under test.
     */
    static List<String> subjects(List<?> events) {
        List<String> out = new ArrayList<>();
        for (Object o : events)
            out.add(((CalendarEventDTO) o).getSubject());
        return out;
    }

    public void testUpdateAttendeeModesAndRecurrence() throws Exception {
        EWSConnectorInterface c = StandIn.ews("test1", "test1");
        String[] ids = c.createEvent(event("modes", "2031-04-01 10:00", "2031-04-01 11:00", "1", "a1@elsewhere.org"), false);
        // Rows are mode, attendee local part, and expected list: APPEND and DEFAULT_MODE both add
        // to the existing attendees, REPLACE drops them.
        String[][] steps = {{"" + AttendeeUpdateMode.APPEND, "a2", "[1:a1@elsewhere.org, 1:a2@elsewhere.org]"},
            {"" + AttendeeUpdateMode.DEFAULT_MODE, "a3", "[1:a1@elsewhere.org, 1:a2@elsewhere.org, 1:a3@elsewhere.org]"},
            {"" + AttendeeUpdateMode.REPLACE, "a4", "[1:a4@elsewhere.org]"}};
        for (String[] step : steps) {
            CalendarEventDTO u = event("modes", "2031-04-01 10:00", "2031-04-01 11:00", "1", step[1] + "@elsewhere.org");
            u.setId(ids[0]);
            u.setChangeKey(ids[1]);
            // Each update returns the same id and a new change key, which the next step must send.
            String[] next = c.updateEvent(u, new AttendeeUpdateMode(Integer.parseInt(step[0]), "SendToNone"));
            assertEquals(ids[0], next[0]);
            assertFalse(ids[1].equals(next[1]));
            ids = next;
            assertEquals(step[2], attendees(c.getEventFull(ids[0])).toString());
        }
        // A bare DTO without dates carries the ids from the last REPLACE step, a new subject, one
        // type-3 attendee and a recurrence; the one-argument updateEvent adds a5 next to a4.
        CalendarEventDTO u = new CalendarEventDTO();
        u.setId(ids[0]);
        u.setChangeKey(ids[1]);
        u.setSubject("modes renamed");
        u.addAttendee(attendee(3, "a5@elsewhere.org"));
        // 2031-04-01 is a Tuesday, so two weekly Tuesdays give 04-01 and 04-08, keeping the
        // original 10:00 start.
        u.setRecurrence(recurrence("<t:WeeklyRecurrence><t:Interval>1</t:Interval><t:DaysOfWeek>Tuesday</t:DaysOfWeek></t:WeeklyRecurrence>",
                "<t:NumberedRecurrence><t:StartDate>2031-04-01Z</t:StartDate><t:NumberOfOccurrences>2</t:NumberOfOccurrences></t:NumberedRecurrence>"));
        c.updateEvent(u);
        CalendarEventDTO full = c.getEventFull(ids[0]);
        assertEquals("modes renamed", full.getSubject());
        assertEquals("[1:a4@elsewhere.org, 3:a5@elsewhere.org]", attendees(full).toString());
        assertTrue(full.isRecurringMaster());
        assertEquals(List.of("modes renamed@2031-04-01 10:00", "modes renamed@2031-04-08 10:00"),
                listed(c.getEvents(at("2031-04-01 00:00"), at("2031-04-30 00:00"))));
    }

    public void testDeleteTypes() throws Exception {
        EWSConnectorInterface c = StandIn.ews("test2", "test2");
        List<String> made = new ArrayList<>();
        for (String type : new String[] {"HardDelete", "SoftDelete", "MoveToDeletedItems"}) {
            String[] ids = c.createEvent(event("delete " + type, "2031-06-01 10:00", "2031-06-01 11:00"), false);
            made.add(ids[0]);
            // SoftDelete goes through deleteEvent with SendToNone; the other two go through
            // deleteItem with the type.
            if (type.equals("SoftDelete"))
                c.deleteEvent(ids[0], ids[1], type, "SendToNone");
            else
                c.deleteItem(ids[0], ids[1], type);
        }
        // Deleting the already hard-deleted id again, with an arbitrary change key, is expected
        // not to throw.
        c.deleteItem(made.get(0), "gone");
        List<String> left = ids(c.getAllEvents());
        for (String id : made)
            assertFalse(left.contains(id));
        c.setFolder("deleteditems");
        // Only MoveToDeletedItems leaves the event listed in deleteditems; HardDelete and
        // SoftDelete do not.
        assertEquals(List.of(false, false, true), List.of(ids(c.getAllEvents()).contains(made.get(0)),
                ids(c.getAllEvents()).contains(made.get(1)), ids(c.getAllEvents()).contains(made.get(2))));
    }

    public void testRecurringMastersWithAnOccurrenceInRange() throws Exception {
        EWSConnectorInterface c = StandIn.ews("test1", "test1");
        // The second subject holds quotes, & and angle brackets, which must survive both the
        // create and the subject filter.
        for (String name : new String[] {"Series Alpha", "Series \"Beta\" & <Co>"}) {
            CalendarEventDTO e = event(name, "2034-02-01 10:00", "2034-02-01 11:00");
            // Daily, five times from 02-01: occurrences 02-01 to 02-05.
            e.setRecurrence(recurrence("<t:DailyRecurrence><t:Interval>1</t:Interval></t:DailyRecurrence>",
                    "<t:NumberedRecurrence><t:StartDate>2034-02-01Z</t:StartDate><t:NumberOfOccurrences>5</t:NumberOfOccurrences></t:NumberedRecurrence>"));
            c.createEvent(e, false);
        }
        c.createEvent(event("Series single", "2034-02-03 10:00", "2034-02-03 11:00"), false);
        // Only masters with an occurrence in 02-03 to 02-04 come back, so the single event on
        // 02-03 is left out.
        assertEquals(List.of("Series Alpha", "Series \"Beta\" & <Co>"), subjects(c.getRecurrentEvents(at("2034-02-03 00:00"), at("2034-02-04 00:00"))));
        // The third argument filters by subject; the upper-case text still matches, so the filter
        // ignores case.
        assertEquals(List.of("Series \"Beta\" & <Co>"), subjects(c.getRecurrentEvents(at("2034-02-03 00:00"), at("2034-02-04 00:00"), "\"BETA\" & <CO>")));
        // 02-06 is past the fifth occurrence, so no master qualifies.
        assertEquals(List.of(), subjects(c.getRecurrentEvents(at("2034-02-06 00:00"), at("2034-02-07 00:00"))));
    }

    public void testAvailabilityMergesEventsOfTheAttendee() throws Exception {
        EWSConnectorInterface c = StandIn.ews("test3", "test3");
        // Start, end and free/busy status of events on 2035-05-06; the first two overlap.
        String[][] events = {{"09:00", "10:00", "Busy"}, {"09:30", "11:00", "Tentative"}, {"12:00", "12:30", "OOF"}, {"13:00", "14:00", "Free"}};
        for (String[] e : events) {
            CalendarEventDTO dto = event("fb", "2035-05-06 " + e[0], "2035-05-06 " + e[1]);
            dto.setFreeBusyStatus(e[2]);
            c.createEvent(dto, false);
        }
        // Daily series of two, 15:00 to 15:30 on 05-06 and 05-07, with no status set.
        CalendarEventDTO series = event("fb series", "2035-05-06 15:00", "2035-05-06 15:30");
        series.setRecurrence(recurrence("<t:DailyRecurrence><t:Interval>1</t:Interval></t:DailyRecurrence>",
                "<t:NumberedRecurrence><t:StartDate>2035-05-06Z</t:StartDate><t:NumberOfOccurrences>2</t:NumberOfOccurrences></t:NumberedRecurrence>"));
        c.createEvent(series, false);
        ExchangeEventAttendeeDTO who = attendee(1, "test3@domain1.com");
        EWSConnectorInterface other = StandIn.ews("test1", "test1");
        // Read by another mailbox; in EWS merged free/busy 0 is free, 1 tentative, 2 busy, 3 out
        // of office, with one digit per 60-minute slot from 08:00 to 16:00: 08 0, 09 busy outranks
        // tentative 2, 10 1, 11 0, 12 3, 13 Free 0, 14 0, 15 series 2.
        assertEquals("02103002", other.getUserAvailabilityData(at("2035-05-06 08:00"), at("2035-05-06 16:00"), 60, who));
        // 480-minute slots over 32 hours give four digits: 08-16 on the 6th is 3 since OOF
        // outranks busy, 16-24 and 00-08 are 0, and 08-16 on the 7th is 2 from the second
        // occurrence.
        assertEquals("3002", other.getUserAvailabilityData(at("2035-05-06 08:00"), at("2035-05-07 16:00"), 480, who));
        // An address with no mailbox must make the lookup throw.
        who.setEmailAddr("nobody@domain1.com");
        try {
            other.getUserAvailabilityData(at("2035-05-06 08:00"), at("2035-05-06 16:00"), 60, who);
            fail();
        } catch (ExchangeGeneralException expected) {
        }
        try {
            // A null start is refused with a message beginning Invalid parameters.
            other.getUserAvailabilityData(null, at("2035-05-06 16:00"), 60, who);
            fail();
        } catch (ExchangeGeneralException e) {
            assertTrue(e.getMessage().startsWith("Invalid parameters"));
        }
    }

    public void testMeetingRequestsAndResponses() throws Exception {
        EWSConnectorInterface organizer = StandIn.ews("test1", "test1");
        // Created with false: the test expects no request in the invitees' inboxes for this event,
        // only for meet kk9.
        organizer.createEvent(event("quiet kk9", "2036-01-10 10:00", "2036-01-10 11:00", "1", "test2@domain1.com"), false);
        // The one-argument create sends the request to test2 and test3.
        organizer.createEvent(event("meet kk9", "2036-01-10 12:00", "2036-01-10 13:00", "1", "test2@domain1.com", "3", "test3@domain1.com"));
        EWSSearchExpression kk9 = new EWSSearchExpression.Contains(2, 1, "item:Subject", "kk9");
        // Rows are mailbox, response, and expected free/busy status of the attendee's calendar
        // copy, or null when none must remain.
        String[][] steps = {{"test2", "accept", "Busy"}, {"test3", "tentative", "Tentative"}, {"test3", "decline", null}};
        for (String[] step : steps) {
            EWSConnectorInterface c = StandIn.ews(step[0], step[0]);
            List<?> requests = c.getEmailsShallow(kk9);
            // After test3's tentative reply the request is gone from its inbox, so the decline
            // step finds none there.
            assertEquals(step[1].equals("decline") ? 0 : 1, requests.size());
            if (!requests.isEmpty()) {
                ExchangeEmailShallowDTO request = (ExchangeEmailShallowDTO) requests.get(0);
                assertEquals("meet kk9", request.getSubject());
                // From holds test1 rather than an address.
                assertEquals("test1", request.getFrom());
                if (step[1].equals("accept"))
                    c.meetingReqAccept(request.getId(), request.getChangeKey());
                else
                    c.meetingReqTentativelyAccept(request.getId(), request.getChangeKey());
            } else {
                // The answered request is found in deleteditems and declined from there;
                // setFolder(null) then returns to the default folder.
                c.setFolder("deleteditems");
                ExchangeEmailShallowDTO request = (ExchangeEmailShallowDTO) c.getEmailsShallow(kk9).get(0);
                c.meetingReqDecline(request.getId(), request.getChangeKey());
                c.setFolder(null);
            }
            List<?> calendar = c.getEvents(kk9);
            // Accept leaves a Busy copy, tentative a Tentative one, and the later decline removes
            // test3's calendar item.
            assertEquals(step[2] == null ? 0 : 1, calendar.size());
            if (step[2] != null)
                assertEquals(step[2], ((CalendarEventDTO) calendar.get(0)).getFreeBusyStatus());
        }
        List<String> answers = new ArrayList<>();
        for (Object o : organizer.getEmailsShallow(kk9))
            answers.add(((ExchangeEmailShallowDTO) o).getSubject() + " from " + ((ExchangeEmailShallowDTO) o).getFrom());
        // Each response sends one reply to the organizer, subject prefixed by the answer, in the
        // order the responses were sent.
        assertEquals(List.of("Accepted: meet kk9 from test2", "Tentative: meet kk9 from test3", "Declined: meet kk9 from test3"), answers);
    }

    public void testErrorPaths() throws Exception {
        EWSConnectorInterface c = StandIn.ews("test1", "test1");
        // A range without events gives an empty list, not an error.
        assertEquals(List.of(), c.getEvents(at("1990-01-01 00:00"), at("1990-02-01 00:00")));
        CalendarEventDTO unknown = event("nobody", "2031-01-01 10:00", "2031-01-01 11:00");
        // An id the server never issued makes updateEvent throw InternalException rather than
        // ExchangeGeneralException.
        unknown.setId("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA");
        unknown.setChangeKey("CK");
        try {
            c.updateEvent(unknown);
            fail();
        } catch (InternalException expected) {
        }
        // A null id instead ends in a server error reported as status: 500.
        unknown.setId(null);
        try {
            c.updateEvent(unknown);
            fail();
        } catch (ExchangeGeneralException e) {
            assertEquals("status: 500", e.getMessage());
        }
        try {
            c.getEventFull("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA");
            fail();
        } catch (ExchangeGeneralException expected) {
        }
        String[] ids = c.createEvent(event("kept", "1991-01-01 10:00", "1991-01-01 11:00"), false);
        try {
            // A new connector with a wrong password fails with status: 401, and the event must
            // still be listed afterwards.
            new EwsConnectorFactory().createConnector(StandIn.host(), "test1", "wrong", "Exchange", false, "test1").deleteItem(ids[0], ids[1]);
            fail();
        } catch (ExchangeGeneralException e) {
            assertEquals("status: 401", e.getMessage());
        }
        assertTrue(ids(c.getAllEvents()).contains(ids[0]));
    }
}
