package standin;

import static standin.WebDav.CAL;
import static standin.WebDav.CLASS;
import static standin.WebDav.DAV;
import static standin.WebDav.EX;
import static standin.WebDav.MAIL;
import static standin.WebDav.UTC;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.WebDav.Node;

/**
 * Stand-in for Microsoft Exchange (not the real server): the calendar part of its WebDAV side.
 * A calendar item with urn:schemas:calendar:rrule (FREQ=DAILY|WEEKLY|MONTHLY|YEARLY, INTERVAL,
 * COUNT, UNTIL) is a recurring master. Searches that restrict calendar:dtstart or dtend, and the
 * free/busy GET, see its occurrences in its place: items NAME-MINUTES.EML beside the master
 * (MINUTES = the start in minutes since 1970), which can be read like stored items. The iCalendar
 * part of a mail makes it a meeting request or response, and a meeting request that reaches an
 * Inbox also stands, tentative, in that mailbox's calendar.
 */
final class WebDavCalendar {

    /** Most occurrences one master yields without a horizon (a hundred times as many with one). */
    static final int MAX = 1000;
    private static final Pattern UPPER = Pattern.compile("\"" + CAL + "dtstart\"\\s*<=?\\s*(?:CAST\\s*\\(\\s*\"|')([^\"']+)");
    private static final Pattern OCCURRENCE = Pattern.compile("(?i)(.+)-(\\d{1,12})(\\.eml)");

    private WebDavCalendar() {
    }

    /** A folder's child by name, or else the occurrence its name stands for; null if neither. */
    static Node kid(Node folder, String name) {
        Node k = folder.kid(name);
        Matcher m = OCCURRENCE.matcher(name);
        if (k != null || !m.matches() || folder.kid(m.group(1) + m.group(3)) == null)
            return k;
        for (Node o : occurrences(folder.kid(m.group(1) + m.group(3)), Instant.ofEpochSecond((Long.parseLong(m.group(2)) + 1) * 60)))
            if (o.name.equalsIgnoreCase(name))
                return o;
        return null;
    }

    /** The rows of a search, with masters expanded when its SQL restricts the calendar dates. */
    static List<Node> search(List<Node> rows, String sql) {
        if (!sql.contains(CAL + "dtstart") && !sql.contains(CAL + "dtend"))
            return rows;
        Instant horizon = null;
        for (Matcher m = UPPER.matcher(sql); m.find();) {
            Instant bound = Sql.date(m.group(1));
            horizon = bound == null ? horizon : horizon == null || bound.isAfter(horizon) ? bound : horizon;
        }
        return expand(rows, horizon);
    }

    /** The items, each recurring master replaced by its occurrences that start by the horizon (null: no limit). */
    static List<Node> expand(List<Node> items, Instant horizon) {
        List<Node> out = new ArrayList<>();
        for (Node n : items)
            if (rrule(n) == null)
                out.add(n);
            else
                out.addAll(occurrences(n, horizon));
        return out;
    }

    static String rrule(Node n) {
        Object v = n.folder ? null : n.props.get(CAL + "rrule");
        String rule = v instanceof List ? String.join(";", (List<String>) v) : v == null ? "" : v.toString();
        return rule.toUpperCase().contains("FREQ=") ? rule.toUpperCase() : null;
    }

    /** A master's occurrences that start by the horizon. */
    static List<Node> occurrences(Node master, Instant horizon) {
        List<Node> out = new ArrayList<>();
        Map<String, String> rule = new HashMap<>();
        for (String part : String.valueOf(rrule(master)).split(";"))
            rule.put(part.replaceFirst("=.*", "").trim(), part.replaceFirst("^[^=]*=", "").trim());
        Instant start = Sql.date(String.valueOf(master.props.get(CAL + "dtstart"))), end = Sql.date(String.valueOf(master.props.get(CAL + "dtend")));
        if (rrule(master) == null || start == null || end == null)
            return out;
        ChronoUnit unit = new ChronoUnit[] {ChronoUnit.DAYS, ChronoUnit.WEEKS, ChronoUnit.MONTHS, ChronoUnit.YEARS}[
                Math.max(0, List.of("DAILY", "WEEKLY", "MONTHLY", "YEARLY").indexOf(rule.get("FREQ")))];
        int interval = Integer.parseInt(rule.getOrDefault("INTERVAL", "1"));
        int count = Integer.parseInt(rule.getOrDefault("COUNT", String.valueOf(MAX)));
        Instant until = rule.containsKey("UNTIL") ? icsDate(rule.get("UNTIL")) : null;
        ZonedDateTime first = start.atZone(ZoneOffset.UTC);
        for (int k = 0; k < Math.min(count, horizon == null ? MAX : 100 * MAX); k++) {
            Instant s = first.plus((long) k * interval, unit).toInstant();
            if (until != null && s.isAfter(until) || horizon != null && s.isAfter(horizon))
                break;
            Node o = new Node(null, master.name.replaceFirst("(?i)\\.eml$", "") + "-" + s.getEpochSecond() / 60 + ".EML", false, null);
            o.props.putAll(master.props);
            o.props.put(CAL + "dtstart", UTC.format(s));
            o.props.put(CAL + "dtend", UTC.format(s.plusMillis(end.toEpochMilli() - start.toEpochMilli())));
            o.props.put(CAL + "instancetype", "3");
            o.parent = master.parent;
            out.add(o);
        }
        return out;
    }

    /** An iCalendar date (yyyyMMdd['T'HHmmss]['Z'], read as UTC), or null. */
    static Instant icsDate(String v) {
        Matcher m = Pattern.compile("(\\d{4})(\\d\\d)(\\d\\d)(?:T(\\d\\d)(\\d\\d)(\\d\\d))?Z?").matcher(v == null ? "" : v.trim());
        return m.matches() ? Sql.date(m.group(1) + "-" + m.group(2) + "-" + m.group(3) + "T"
                + (m.group(4) == null ? "00:00:00" : m.group(4) + ":" + m.group(5) + ":" + m.group(6)) + "Z") : null;
    }

    /** A mail's text/calendar part: a REPLY gives the answer's message class, a REQUEST the event's dates and location. */
    static void read(Node item, String ics) {
        Map<String, String> field = new HashMap<>();
        for (String line : ics.replaceAll("\r?\n[ \t]", "").split("\r?\n"))
            if (line.contains(":"))
                field.putIfAbsent(line.substring(0, line.indexOf(':')).replaceFirst(";.*", "").trim().toUpperCase(), line.substring(line.indexOf(':') + 1));
        item.props.put(DAV + "contentclass", CLASS + "calendarmessage");
        Matcher answer = Pattern.compile("PARTSTAT=(ACCEPTED|DECLINED|TENTATIVE)").matcher(ics.toUpperCase());
        if (field.getOrDefault("METHOD", "").trim().equalsIgnoreCase("REPLY") && answer.find()) {
            String a = answer.group(1);
            item.props.put(EX + "outlookmessageclass", "IPM.Schedule.Meeting.Resp." + (a.equals("ACCEPTED") ? "Pos" : a.equals("DECLINED") ? "Neg" : "Tent"));
            return;
        }
        item.props.put(EX + "outlookmessageclass", "IPM.Schedule.Meeting.Request");
        Instant start = icsDate(field.get("DTSTART")), end = icsDate(field.get("DTEND"));
        if (start != null && end != null) {
            item.props.put(CAL + "dtstart", UTC.format(start));
            item.props.put(CAL + "dtend", UTC.format(end));
        }
        if (field.get("LOCATION") != null)
            item.props.put(CAL + "location", field.get("LOCATION").replaceAll("\\\\[nN]", "\n").replaceAll("\\\\(.)", "$1"));
    }

    /** A meeting request that reached an Inbox (the item) also goes, tentative, into that mailbox's calendar. */
    static Node received(Node item) {
        if (String.valueOf(item.props.get(EX + "outlookmessageclass")).startsWith("IPM.Schedule.Meeting.Request"))
            file(item, item.parent.parent.kid("Calendar"), "TENTATIVE");
        return item;
    }

    /** Files a calendar item for a message with a start and end, unless the calendar has one of that start and subject. */
    static void file(Node message, Node calendar, String busyStatus) {
        Object start = message.props.get(CAL + "dtstart"), subject = message.props.get(MAIL + "subject");
        if (calendar == null || start == null || message.props.get(CAL + "dtend") == null || calendar.kids.stream().anyMatch(
                k -> start.equals(k.props.get(CAL + "dtstart")) && String.valueOf(subject).equals(String.valueOf(k.props.get(MAIL + "subject")))))
            return;
        Node event = WebDav.copy(message, calendar);
        event.props.put(DAV + "contentclass", CLASS + "appointment");
        event.props.put(EX + "outlookmessageclass", "IPM.Appointment");
        if (busyStatus != null)
            event.props.put(CAL + "busystatus", busyStatus);
    }
}
