package jec.utils;

import java.util.Date;
import java.util.TimeZone;

/**
 * Time zone corrections for calendar dates. A date's clock time is taken as meant in the user's
 * time zone (e.g. "GMT+02:00") rather than in the JVM's. A null zone or date is left as it is.
 */
public class DateUtils {

	/**
	 * The instant the clock time means in the user's zone, e.g. 10:00 in a UTC JVM gives 08:00 UTC
	 * for "GMT+02:00".
	 */
	public static Date getTZCorrectionDateForExchangeSet(Date date, String timeZone) {
		return shift(date, timeZone, -1);
	}

	/**
	 * The reverse of getTZCorrectionDateForExchangeSet, for dates read from the server.
	 */
	public static Date getTZCorrectionDateForExchangeGet(Date date, String timeZone) {
		return shift(date, timeZone, 1);
	}

	private static Date shift(Date date, String timeZone, int sign) {
		if (date == null || timeZone == null)
			return date;
		long offset = TimeZone.getTimeZone(timeZone).getOffset(date.getTime()) - TimeZone.getDefault().getOffset(date.getTime());
		return new Date(date.getTime() + sign * offset);
	}

}
