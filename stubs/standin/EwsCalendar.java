/*
 * Expands a series day by day through dates, turns the dates into occurrence items cached by
 * master id and number, and uses that expansion for CalendarView searches, restrictions and merged
 * free/busy. invite files attendee copies and requests, and respond records an answer and sends a
 * MeetingResponse back.
 */
package standin;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

import standin.Store.Folder;
import standin.Store.Item;
import standin.Store.Mailbox;

/**
 * Stand-in for Microsoft Exchange (not the real server): the calendar part of its EWS side.
 * Recurring series are expanded into occurrences with ids of their own, free/busy is merged from
 * the stored events, meeting requests reach the attendees' Inboxes and their answers the
 * organizer's. Dates of a series are UTC days, at the time of day of the master's start.
 */
final class EwsCalendar {

    static {
        String message = "item:ItemClass s,item:Subject s,item:Sensitivity s,item:Body B*,item:DateTimeReceived d,"
                + "item:Importance s,item:DateTimeSent d,item:DateTimeCreated d,item:DisplayCc s,item:DisplayTo s,"
                + "item:HasAttachments b,message:ToRecipients R,message:CcRecipients R,message:From M,message:IsRead b,"
                + "meeting:AssociatedCalendarItemId I,meeting:ResponseType s";
        Ews.type("MeetingRequest", message + ",meetingRequest:IntendedFreeBusyStatus s,calendar:Start d,calendar:End d,"
                + "calendar:IsAllDayEvent b,calendar:Location s,calendar:IsRecurring b,calendar:CalendarItemType s,"
                + "calendar:Organizer M,calendar:RequiredAttendees A*,calendar:OptionalAttendees A*,calendar:Recurrence X*");
        Ews.type("MeetingResponse", message);
    }

    static final String START = "calendar:Start", END = "calendar:End", REC = "calendar:Recurrence",
            REQUIRED = "calendar:RequiredAttendees", OPTIONAL = "calendar:OptionalAttendees",
            DELETED = "standin:deletedOccurrences", INDEX = "standin:occurrence",
            BUILT = "standin:builtWithChangeKey", ORGANIZER_ITEM = "standin:organizerItem";
    /** Response item, answer, the attendee's free/busy after it, subject prefix, message class suffix. */
    static final String[][] ANSWERS = {{"AcceptItem", "Accept", "Busy", "Accepted: ", "Pos"},
        {"TentativelyAcceptItem", "Tentative", "Tentative", "Tentative: ", "Tent"},
        {"DeclineItem", "Decline", "Free", "Declined: ", "Neg"}};
    static final List<String> LEVELS = List.of("Free", "Tentative", "Busy", "OOF");

    final Ews ews;
    final Store store;
    /** The occurrences handed out so far, by master id and number in the series. */
    final Map<String, Item> occurrences = new LinkedHashMap<>();

    EwsCalendar(Ews ews) {
        this.ews = ews;
        this.store = ews.store;
    }

    // ---- recurrence ----

    /**
     * The dates of a series in order, up to the end of its range, the given day and the max-th
     * date; a series without an end is followed for ten years when no day is given.
     */
    static List<LocalDate> dates(Element recurrence, LocalDate until, int max) {
        Element pattern = Xml.kids(recurrence).get(0), range = Xml.kids(recurrence).get(1);
        LocalDate start = day(Xml.text(range, "StartDate")), end = until != null ? until : start.plusYears(10);
        if (Xml.text(range, "EndDate") != null && day(Xml.text(range, "EndDate")).isBefore(end))
            end = day(Xml.text(range, "EndDate"));
        if (Xml.text(range, "NumberOfOccurrences") != null)
            max = Math.min(max, Integer.parseInt(Xml.text(range, "NumberOfOccurrences").trim()));
        String kind = Xml.local(pattern), days = Xml.text(pattern, "DaysOfWeek"), month = Xml.text(pattern, "Month");
        int interval = Xml.text(pattern, "Interval") == null ? 1 : Integer.parseInt(Xml.text(pattern, "Interval").trim());
        int dayOfMonth = Xml.text(pattern, "DayOfMonth") == null ? 0 : Integer.parseInt(Xml.text(pattern, "DayOfMonth").trim());
        String firstDay = Xml.text(pattern, "FirstDayOfWeek");
        DayOfWeek first = DayOfWeek.valueOf((firstDay == null ? "Sunday" : firstDay.trim()).toUpperCase());
        List<LocalDate> out = new ArrayList<>();
        for (LocalDate d = start; out.size() < max && !d.isAfter(end); d = d.plusDays(1)) {
            boolean on;
            switch (kind) {
                case "DailyRecurrence": on = ChronoUnit.DAYS.between(start, d) % interval == 0; break;
                case "WeeklyRecurrence":
                    on = Arrays.asList(days.trim().split("\\s+")).contains(d.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH))
                            && ChronoUnit.WEEKS.between(start.with(TemporalAdjusters.previousOrSame(first)),
                                    d.with(TemporalAdjusters.previousOrSame(first))) % interval == 0;
                    break;
                case "AbsoluteMonthlyRecurrence":
                    on = d.getDayOfMonth() == dayOfMonth && ChronoUnit.MONTHS.between(YearMonth.from(start), YearMonth.from(d)) % interval == 0;
                    break;
                case "AbsoluteYearlyRecurrence": on = d.getDayOfMonth() == dayOfMonth && d.getMonth().name().equalsIgnoreCase(month.trim()); break;
                // Only daily, weekly, absolute monthly and absolute yearly patterns are handled.
                // The relative monthly and yearly patterns that EWS also defines throw here
                // instead of being expanded.
                default: throw new IllegalArgumentException("unsupported recurrence " + kind);
            }
            if (on)
                out.add(d);
        }
        return out;
    }

    static LocalDate day(String date) {
        return LocalDate.parse(date.trim().substring(0, 10));
    }

    /** That day at the time of day of the given instant. */
    static Instant at(LocalDate day, Instant time) {
        return day.atTime(LocalTime.ofInstant(time, ZoneOffset.UTC)).toInstant(ZoneOffset.UTC);
    }

    static boolean isMaster(Item it) {
        return it.type.equals("CalendarItem") && it.props.get(REC) != null && it.props.get(START) != null && it.props.get(END) != null;
    }

    /** A master starts and ends as its first occurrence does. */
    static void align(Item master) {
        if (!isMaster(master))
            return;
        Instant start = (Instant) master.props.get(START);
        for (LocalDate first : dates((Element) master.props.get(REC), null, 1)) {
            master.props.put(END, at(first, start).plus(Duration.between(start, (Instant) master.props.get(END))));
            master.props.put(START, at(first, start));
        }
    }

    /**
     * A master's occurrences up to that day (or the max-th), without the deleted ones; each is built
     * from the master again unless it was changed.
     */
    List<Item> occurrences(Item master, LocalDate until, int max) {
        Instant start = (Instant) master.props.get(START);
        Duration length = Duration.between(start, (Instant) master.props.get(END));
        Set<?> deleted = (Set<?>) master.props.getOrDefault(DELETED, Set.of());
        List<LocalDate> dates = dates((Element) master.props.get(REC), until, max);
        List<Item> list = new ArrayList<>();
        for (int n = 1; n <= dates.size(); n++) {
            if (deleted.contains(n))
                continue;
            Item o = occurrences.computeIfAbsent(master.id + "#" + n, k -> new Item());
            if (o.id == null) {
                o.id = Store.newId();
                o.changeKey = Store.newChangeKey();
                o.type = master.type;
                o.master = master;
            }
            o.folder = master.folder;
            o.created = master.created;
            // An occurrence changed since it was built is an exception of the series: it keeps its values.
            boolean changed = o.props.containsKey(BUILT) && !o.changeKey.equals(o.props.get(BUILT));
            if (!changed) {
                o.props.clear();
                o.props.putAll(copy(master.props));
                o.props.remove(REC);
                o.props.put(START, at(dates.get(n - 1), start));
                o.props.put(END, at(dates.get(n - 1), start).plus(length));
                o.props.put(INDEX, n);
                o.props.put(BUILT, o.changeKey);
            }
            o.props.put("calendar:CalendarItemType", changed ? "Exception" : "Occurrence");
            o.props.put("calendar:IsRecurring", true);
            list.add(o);
        }
        return list;
    }

    /** The occurrence with this id while its series still has it, else null. */
    Item occurrence(String id) {
        for (Map.Entry<String, Item> e : occurrences.entrySet()) {
            Item o = e.getValue(), master = o.master;
            if (o.id.equals(id))
                return store.items.get(master.id) == master && isMaster(master)
                        && occurrences(master, null, Integer.parseInt(e.getKey().replaceFirst(".*#", ""))).contains(o) ? o : null;
        }
        return null;
    }

    /** Deleting an occurrence takes it out of its series. */
    @SuppressWarnings("unchecked")
    void delete(Item occurrence) {
        ((Set<Object>) occurrence.master.props.computeIfAbsent(DELETED, k -> new HashSet<>())).add(occurrence.props.get(INDEX));
        occurrence.master.touch();
    }

    /** The properties with fresh lists, without the stand-in's own keys. */
    static Map<String, Object> copy(Map<String, Object> props) {
        Map<String, Object> out = new LinkedHashMap<>();
        props.forEach((k, v) -> {
            if (!k.startsWith("standin:"))
                out.put(k, v instanceof List ? new ArrayList<>((List<?>) v) : v);
        });
        return out;
    }

    // ---- FindItem ----

    /** The items of a CalendarView: singles and occurrences that overlap it, by start, at most MaxEntriesReturned. */
    List<Item> view(Element calendarView, List<Item> items) {
        if (calendarView == null)
            return items;
        List<Item> found = expand(items, Xml.date(calendarView.getAttribute("StartDate")), Xml.date(calendarView.getAttribute("EndDate")));
        String max = Xml.attr(calendarView, "MaxEntriesReturned");
        return max == null ? found : found.subList(0, Math.min(found.size(), Integer.parseInt(max.trim())));
    }

    List<Item> expand(List<Item> items, Instant from, Instant to) {
        List<Item> found = new ArrayList<>();
        for (Item it : items)
            for (Item o : isMaster(it) ? occurrences(it, LocalDate.ofInstant(to, ZoneOffset.UTC), Integer.MAX_VALUE) : List.of(it))
                if (o.props.get(START) instanceof Instant && o.props.get(END) instanceof Instant
                        && ((Instant) o.props.get(START)).isBefore(to) && ((Instant) o.props.get(END)).isAfter(from))
                    found.add(o);
        found.sort(Comparator.comparing(o -> (Instant) o.props.get(START)));
        return found;
    }

    /** A restriction holds for an item, or for a master when it holds for one of its occurrences. */
    boolean matches(Item it, Element restriction) {
        if (ews.matches(it, restriction))
            return true;
        if (it.master == null && isMaster(it))
            for (Item o : occurrences(it, null, Integer.MAX_VALUE))
                if (ews.matches(o, restriction))
                    return true;
        return false;
    }

    // ---- meetings ----

    @SuppressWarnings("unchecked")
    static List<Object> list(Item it, String uri) {
        Object v = it.props.get(uri);
        return v instanceof List ? (List<Object>) v : new ArrayList<>();
    }

    static String names(List<Object> mailboxes) {
        StringBuilder sb = new StringBuilder();
        for (Object m : mailboxes)
            sb.append(sb.length() > 0 ? "; " : "").append(((String[]) m)[0]);
        return sb.toString();
    }

    /** A new meeting's requests: each attendee with a mailbox here gets a copy in its calendar and the request in its Inbox. */
    void invite(Item it, Element op) {
        String send = op.getAttribute("SendMeetingInvitations");
        if (!it.type.equals("CalendarItem") || send.isEmpty() || send.equals("SendToNone") || it.folder.owner == null
                || !Boolean.TRUE.equals(it.props.get("calendar:IsMeeting")))
            return;
        List<Object> attendees = new ArrayList<>(list(it, REQUIRED));
        attendees.addAll(list(it, OPTIONAL));
        for (Object a : attendees) {
            Mailbox box = store.mailbox(((String[]) a)[1]);
            // Attendees with no mailbox in this store are skipped, where Exchange would send them
            // the request as mail.
            if (box == null || box == it.folder.owner)
                continue;
            Item copy = store.add(box.folder("calendar"), "CalendarItem");
            copy.props.putAll(copy(it.props));
            copy.props.put("calendar:MyResponseType", "NoResponseReceived");
            copy.props.put("calendar:LegacyFreeBusyStatus", "Tentative");
            copy.props.put(ORGANIZER_ITEM, it);
            request(box.folder("inbox"), it, copy, false);
        }
        if (send.endsWith("SaveCopy"))
            request(it.folder.owner.folder("sentitems"), it, it, true);
    }

    void request(Folder folder, Item meeting, Item calendarItem, boolean read) {
        Item m = message(folder, "MeetingRequest", meeting, meeting.props.get("calendar:Organizer"), list(meeting, REQUIRED), read);
        m.props.put("item:ItemClass", "IPM.Schedule.Meeting.Request");
        m.props.put("meeting:AssociatedCalendarItemId", calendarItem);
        m.props.put("meetingRequest:IntendedFreeBusyStatus", meeting.props.get("calendar:LegacyFreeBusyStatus"));
        if (!list(meeting, OPTIONAL).isEmpty()) {
            m.props.put("message:CcRecipients", list(meeting, OPTIONAL));
            m.props.put("item:DisplayCc", names(list(meeting, OPTIONAL)));
        }
    }

    /** A meeting message with the calendar item's properties, sent now. */
    Item message(Folder folder, String type, Item source, Object from, List<Object> to, boolean read) {
        Item m = store.add(folder, type);
        m.props.putAll(copy(source.props));
        Instant now = Instant.now();
        for (String uri : new String[] {"item:DateTimeSent", "item:DateTimeReceived", "item:DateTimeCreated"})
            m.props.put(uri, now);
        m.props.put("message:From", from);
        m.props.put("message:ToRecipients", to);
        m.props.put("item:DisplayTo", names(to));
        m.props.put("message:IsRead", read);
        m.props.put("item:HasAttachments", false);
        return m;
    }

    /**
     * An AcceptItem, TentativelyAcceptItem or DeclineItem of CreateItem: the answer is kept on the
     * attendee's calendar item (a declined one goes to Deleted Items, and so does the request) and
     * on the organizer's attendee list, and a MeetingResponse reaches the organizer's Inbox.
     * False for any other item.
     */
    boolean respond(Element el, Element op, StringBuilder out) {
        String[] answer = null;
        for (String[] a : ANSWERS)
            if (a[0].equals(Xml.local(el)))
                answer = a;
        if (answer == null)
            return false;
        Item ref = ews.item(Xml.kid(el, "ReferenceItemId"));
        Item cal = ref.props.get("meeting:AssociatedCalendarItemId") instanceof Item ? (Item) ref.props.get("meeting:AssociatedCalendarItemId") : ref;
        if (!cal.type.equals("CalendarItem") || store.items.get(cal.id) != cal || cal.folder.owner == null)
            throw new Ews.Fault("ErrorItemNotFound", "The meeting's calendar item was not found in the store.");
        Mailbox me = cal.folder.owner;
        cal.props.put("calendar:MyResponseType", answer[1]);
        cal.props.put("calendar:LegacyFreeBusyStatus", answer[2]);
        cal.touch();
        if (answer[1].equals("Decline"))
            cal.folder = me.folder("deleteditems");
        if (ref != cal) {
            ref.folder = me.folder("deleteditems");
            ref.touch();
        }
        Item organizerItem = (Item) cal.props.get(ORGANIZER_ITEM);
        if (organizerItem != null && store.items.get(organizerItem.id) != organizerItem)
            organizerItem = null;
        for (String uri : new String[] {REQUIRED, OPTIONAL}) {
            List<Object> attendees = organizerItem == null ? new ArrayList<>() : list(organizerItem, uri);
            for (int i = 0; i < attendees.size(); i++)
                if (store.mailbox(((String[]) attendees.get(i))[1]) == me)
                    attendees.set(i, new String[] {((String[]) attendees.get(i))[0], ((String[]) attendees.get(i))[1], answer[1]});
        }
        String[] organizer = (String[]) cal.props.get("calendar:Organizer");
        Mailbox organizerBox = organizer == null ? null : store.mailbox(organizer[1]);
        String disposition = op.getAttribute("MessageDisposition");
        if (organizerBox != null && !disposition.equals("SaveOnly"))
            response(organizerBox.folder("inbox"), cal, organizerItem, answer, false);
        if (!disposition.equals("SendOnly"))
            response(me.folder("sentitems"), cal, cal, answer, true);
        Ews.message(out, "CreateItem", null);
        out.append("<m:Items/></m:CreateItemResponseMessage>");
        return true;
    }

    void response(Folder folder, Item cal, Item associated, String[] answer, boolean read) {
        Mailbox me = cal.folder.owner;
        List<Object> to = new ArrayList<>();
        to.add(cal.props.get("calendar:Organizer"));
        Item m = message(folder, "MeetingResponse", cal, new String[] {me.user, me.address}, to, read);
        m.props.remove("item:Body");
        m.props.put("item:ItemClass", "IPM.Schedule.Meeting.Resp." + answer[4]);
        m.props.put("item:Subject", answer[3] + cal.props.getOrDefault("item:Subject", ""));
        m.props.put("meeting:ResponseType", answer[1]);
        if (associated != null)
            m.props.put("meeting:AssociatedCalendarItemId", associated);
    }

    // ---- GetUserAvailability ----

    /**
     * The whole, unprefixed GetUserAvailability reply: per mailbox one digit per interval, the
     * highest of its events there (1 Tentative, 2 Busy, 3 OOF, 0 none; free events count for none).
     */
    String availability(Element op) {
        Element options = Xml.kid(op, "FreeBusyViewOptions");
        // Only Bias is read, so the StandardTime and DaylightTime rules of the request's time
        // zone, which Exchange applies, have no effect here.
        String bias = Xml.text(Xml.kid(op, "TimeZone"), "Bias");
        long shift = bias == null ? 0 : Long.parseLong(bias.trim());
        Instant from = Xml.date(Xml.text(options, "StartTime")).plus(shift, ChronoUnit.MINUTES);
        Instant to = Xml.date(Xml.text(options, "EndTime")).plus(shift, ChronoUnit.MINUTES);
        long interval = Long.parseLong(Xml.text(options, "MergedFreeBusyIntervalInMinutes").trim());
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<s:Body><GetUserAvailabilityResponse xmlns=\"" + Ews.M + "\"><FreeBusyResponseArray>");
        for (Element data : Xml.kids(Xml.kid(op, "MailboxDataArray"))) {
            Mailbox box = store.mailbox(Xml.text(data, "Address"));
            out.append("<FreeBusyResponse>");
            if (box == null) {
                out.append("<ResponseMessage ResponseClass=\"Error\"><MessageText>No mailbox with this address.</MessageText>"
                        + "<ResponseCode>ErrorMailRecipientNotFound</ResponseCode><DescriptiveLinkKey>0</DescriptiveLinkKey></ResponseMessage></FreeBusyResponse>");
                continue;
            }
            List<Item> events = expand(store.itemsIn(box.folder("calendar")), from, to);
            StringBuilder merged = new StringBuilder();
            for (Instant s = from; s.isBefore(to); s = s.plus(interval, ChronoUnit.MINUTES)) {
                int level = 0;
                for (Item e : expand(events, s, s.plus(interval, ChronoUnit.MINUTES)))
                    level = Math.max(level, LEVELS.indexOf(String.valueOf(e.props.getOrDefault("calendar:LegacyFreeBusyStatus", "Busy"))));
                merged.append(level);
            }
            // The reply carries only the merged digits, whatever view is requested. Exchange adds
            // the calendar events, and working hours, for the detailed views.
            out.append("<ResponseMessage ResponseClass=\"Success\"><ResponseCode>NoError</ResponseCode></ResponseMessage><FreeBusyView>"
                    + "<FreeBusyViewType xmlns=\"" + Ews.T + "\">" + Xml.esc(Xml.text(options, "RequestedView")) + "</FreeBusyViewType>"
                    + "<MergedFreeBusy xmlns=\"" + Ews.T + "\">" + merged + "</MergedFreeBusy></FreeBusyView></FreeBusyResponse>");
        }
        return out.append("</FreeBusyResponseArray></GetUserAvailabilityResponse></s:Body></s:Envelope>").toString();
    }
}
