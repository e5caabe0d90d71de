package jec.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text encodings for WebDAV requests. The URL encoders are idempotent: a valid %XX sequence is kept
 * as it is, so a name may be passed already encoded ("Sent%20Items") or not ("Sent Items").
 */
public class EncodingUtils {

	private static final String UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.~";
	private static final Pattern STATUS = Pattern.compile("HTTP/\\S+\\s+(\\d{3})");

	/**
	 * Percent-encodes (UTF-8) every character that is neither unreserved nor in keep, and no valid
	 * %XX sequence.
	 */
	private static String escape(String text, String keep) {
		if (text == null)
			return null;
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (UNRESERVED.indexOf(c) >= 0 || keep.indexOf(c) >= 0 || (c == '%' && isEscape(text, i))) {
				out.append(c);
				continue;
			}
			int end = Character.isHighSurrogate(c) && i + 1 < text.length() ? i + 2 : i + 1;
			byte[] bytes = text.substring(i, end).getBytes(StandardCharsets.UTF_8);
			for (int b = 0; b < bytes.length; b++)
				out.append('%').append(Character.toUpperCase(Character.forDigit((bytes[b] >> 4) & 15, 16)))
						.append(Character.toUpperCase(Character.forDigit(bytes[b] & 15, 16)));
			i = end - 1;
		}
		return out.toString();
	}

	private static boolean isEscape(String text, int i) {
		return i + 2 < text.length() && Character.digit(text.charAt(i + 1), 16) >= 0
				&& Character.digit(text.charAt(i + 2), 16) >= 0;
	}

	/**
	 * Decodes %XX sequences (UTF-8); a "%" that starts none stays, and "+" stays a plus.
	 */
	public static String decode(String text) {
		if (text == null)
			return null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '%' && isEscape(text, i)) {
				bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
				i += 2;
				continue;
			}
			out.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).append(text.charAt(i));
			bytes.reset();
		}
		return out.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).toString();
	}

	/**
	 * A folder name or path for a URL, e.g. "Deleted Items" gives "Deleted%20Items"; "/" is kept.
	 */
	public static String encodeUrlPart(String part) {
		return escape(part, "/");
	}

	public static String encodePathSegment(String segment) {
		return encodeUrlPart(segment);
	}

	/**
	 * A whole URL or path: ":" and "/" are kept, "&" becomes %26.
	 */
	public static String encodeUrl(String url) {
		return escape(url, ":/");
	}

	/**
	 * An item id as one path segment: decoded, then "/" written as %2F.
	 */
	public static String encodeId(String id) {
		return decode(id).replaceAll("/", "%2F");
	}

	/**
	 * An id given with its ".EML" ending (as in a URL) is taken without it.
	 */
	public static String normalizeUniqueId(String id) {
		String trimmed = id.trim();
		return trimmed.toLowerCase().endsWith(".eml") ? trimmed.substring(0, trimmed.length() - 4) : trimmed;
	}

	/**
	 * Escapes &amp; &lt; &gt; " and ' for XML text; null gives "".
	 */
	public static String escapeXml(String text) {
		if (text == null)
			return "";
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	public static String encodeText(String text) {
		return escapeXml(text);
	}

	public static String toBooleanString(boolean value) {
		return value ? "1" : "0";
	}

	/**
	 * The code of a status line such as "HTTP/1.1 201 Created", also inside "&lt;a:status&gt;...";
	 * -1 if there is none.
	 */
	public static int parseStatusCode(String status) {
		Matcher m = STATUS.matcher(status == null ? "" : status);
		return m.find() ? Integer.parseInt(m.group(1)) : -1;
	}

	/**
	 * The content of the body element of an HTML text, or the whole text if it has none; null stays
	 * null.
	 */
	public static String cleanHtml(String html) {
		if (html == null)
			return null;
		Matcher m = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
		return m.find() ? m.group(1).trim() : html;
	}

}
