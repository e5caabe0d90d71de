package standin;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Microsoft Exchange (not the real server): the SQL of WebDAV SEARCH, parsed and
 * evaluated, as far as the library writes it: SELECT "prop", ... FROM "url" | scope('shallow
 * traversal of "url"') [WHERE cond] [ORDER BY "prop" [ASC|DESC]]; cond joins terms with AND, a term is
 * one in parentheses or "prop" = < > <= >= a value: 'text', True/False, a number or CAST("text" as 'type'). Items are
 * seen as functions from a property's full name to its value (a String, a List of Strings, or null
 * when missing; a missing property makes a term false).
 */
final class Sql {

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:\"([^\"]*)\"|'((?:[^']|'')*)'|(<=|>=|[=<>(),])|([^\\s\"'<>=(),]+))");
    private static final Pattern SCOPE = Pattern.compile("(?is)\\s*shallow\\s+traversal\\s+of\\s+\"(.*)\"\\s*");

    final List<String> select = new ArrayList<>();
    /** The URL of the folder searched. */
    final String from;
    Predicate<Function<String, Object>> where = m -> true;
    /** The ORDER BY, or null. */
    Comparator<Function<String, Object>> order;

    /** Kind (I quoted name, S string, O operator, W word) and text of each token. */
    private final List<String[]> tokens = new ArrayList<>();
    private int pos;

    Sql(String text) {
        Matcher m = TOKEN.matcher(text);
        for (int at = 0; !text.substring(at).isBlank(); at = m.end()) {
            if (!m.region(at, text.length()).lookingAt())
                throw new IllegalArgumentException("bad SQL at " + text.substring(at));
            for (int g = 1; g <= 4; g++)
                if (m.group(g) != null)
                    tokens.add(new String[] {"ISOW".substring(g - 1, g), g == 2 ? m.group(2).replace("''", "'") : m.group(g)});
        }
        word("SELECT");
        do
            select.add(take("I"));
        while (accept(","));
        word("FROM");
        if (acceptWord("scope")) {
            expect("(");
            Matcher s = SCOPE.matcher(take("S"));
            if (!s.matches())
                throw new IllegalArgumentException("bad scope");
            from = s.group(1);
            expect(")");
        } else {
            from = take("I");
        }
        if (acceptWord("WHERE"))
            where = and();
        if (acceptWord("ORDER")) {
            word("BY");
            String p = take("I");
            Comparator<Function<String, Object>> c = (x, y) -> compareValues(x.apply(p), y.apply(p));
            order = acceptWord("DESC") ? c.reversed() : c;
            acceptWord("ASC");
        }
        if (pos < tokens.size())
            throw new IllegalArgumentException("bad SQL near " + tokens.get(pos)[1]);
    }

    private Predicate<Function<String, Object>> and() {
        Predicate<Function<String, Object>> p = term();
        while (acceptWord("AND"))
            p = p.and(term());
        return p;
    }

    private Predicate<Function<String, Object>> term() {
        if (accept("(")) {
            Predicate<Function<String, Object>> p = and();
            expect(")");
            return p;
        }
        String prop = take("I");
        String op = take("O");
        Object value = literal();
        return m -> any(m.apply(prop), v -> {
            int c = value instanceof Boolean ? (bool(v) == (Boolean) value ? 0 : 1) : compare(v, (String) value);
            switch (op) {
                case "=": return c == 0;
                case "<": return c < 0;
                case ">": return c > 0;
                case "<=": return c <= 0;
                case ">=": return c >= 0;
                default: throw new IllegalArgumentException("bad operator " + op);
            }
        });
    }

    /** A value: 'text', "text", True/False, a number or CAST(value as 'type'). */
    private Object literal() {
        String[] t = next();
        if (t[0].equals("W") && t[1].equalsIgnoreCase("CAST")) {
            expect("(");
            Object v = literal();
            word("as");
            take("S");
            expect(")");
            return v;
        }
        if (t[0].equals("W") && (t[1].equalsIgnoreCase("true") || t[1].equalsIgnoreCase("false")))
            return Boolean.valueOf(t[1]);
        if (t[0].equals("O"))
            throw new IllegalArgumentException("value expected at " + t[1]);
        return t[1];
    }

    static boolean any(Object value, Predicate<String> test) {
        if (value instanceof List) {
            for (Object v : (List<?>) value)
                if (test.test(String.valueOf(v)))
                    return true;
            return false;
        }
        return value != null && test.test(value.toString());
    }

    static boolean bool(String v) {
        return v.trim().equals("1") || v.trim().equalsIgnoreCase("true");
    }

    /** Numbers as numbers, dates as instants, anything else as text without regard to case. */
    static int compare(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a.trim()), Double.parseDouble(b.trim()));
        } catch (NumberFormatException e) {
            Instant x = date(a), y = date(b);
            return x != null && y != null ? x.compareTo(y) : a.compareToIgnoreCase(b);
        }
    }

    /** Missing values first, a list by its first value. */
    static int compareValues(Object a, Object b) {
        if (a instanceof List)
            a = ((List<?>) a).isEmpty() ? null : ((List<?>) a).get(0);
        if (b instanceof List)
            b = ((List<?>) b).isEmpty() ? null : ((List<?>) b).get(0);
        return a == null ? (b == null ? 0 : -1) : b == null ? 1 : compare(a.toString(), b.toString());
    }

    /** yyyy-MM-dd['T'| ]HH:mm:ss[.S][zone] (no zone means UTC), or null. */
    static Instant date(String s) {
        s = s == null ? "" : s.trim();
        if (!s.matches("\\d{4}-\\d\\d-\\d\\d([T ]\\d\\d:\\d\\d(:\\d\\d(\\.\\d+)?)?)?(Z|[+-]\\d\\d:?\\d\\d)?"))
            return null;
        try {
            return Xml.date(s.replace(' ', 'T').replaceFirst("([+-]\\d\\d)(\\d\\d)$", "$1:$2"));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ---- tokens ----

    private String[] next() {
        if (pos >= tokens.size())
            throw new IllegalArgumentException("unexpected end of SQL");
        return tokens.get(pos++);
    }

    private String take(String kind) {
        String[] t = next();
        if (!t[0].equals(kind))
            throw new IllegalArgumentException("unexpected " + t[1]);
        return t[1];
    }

    private boolean accept(String op) {
        boolean yes = pos < tokens.size() && tokens.get(pos)[0].equals("O") && tokens.get(pos)[1].equals(op);
        pos += yes ? 1 : 0;
        return yes;
    }

    private boolean acceptWord(String word) {
        boolean yes = pos < tokens.size() && tokens.get(pos)[0].equals("W") && tokens.get(pos)[1].equalsIgnoreCase(word);
        pos += yes ? 1 : 0;
        return yes;
    }

    private void expect(String op) {
        if (!accept(op))
            throw new IllegalArgumentException(op + " expected");
    }

    private void word(String word) {
        if (!acceptWord(word))
            throw new IllegalArgumentException(word + " expected");
    }
}
