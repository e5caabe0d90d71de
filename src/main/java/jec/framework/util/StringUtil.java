package jec.framework.util;

import jec.utils.EncodingUtils;

/**
 * String helpers of the older WebDAV classes.
 */
public class StringUtil {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static String getEmptyStringIfNull(String text) {
        return text == null ? "" : text;
    }

    /**
     * The text before the last separator, or the whole text if there is none.
     */
    public static String substringBeforeLast(String text, String separator) {
        int i = text.lastIndexOf(separator);
        return i < 0 ? text : text.substring(0, i);
    }

    /**
     * The text after the last separator, or "" if there is none.
     */
    public static String substringAfterLast(String text, String separator) {
        int i = text.lastIndexOf(separator);
        return i < 0 ? "" : text.substring(i + separator.length());
    }

    /**
     * The code of a status line such as "HTTP/1.1 201 Created"; -1 if there is none.
     */
    public static int getCodeFromCodeStr(String status) {
        return EncodingUtils.parseStatusCode(status);
    }

}
