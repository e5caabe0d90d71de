package jec.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Date conversions. A null time zone id means UTC, and a null date gives null.
 */
public class DateConverter {

	/**
	 * The same instant as a calendar in the given zone, e.g. "Europe/Paris".
	 */
	public static Calendar toCalendar(Date date, String tzId) {
		if (date == null)
			return null;
		Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone(tzId == null ? "UTC" : tzId));
		calendar.setTime(date);
		return calendar;
	}

	public static XMLGregorianCalendar toXmlGregorianCalendar(Date date, String tzId) {
		if (date == null)
			return null;
		try {
			return DatatypeFactory.newInstance().newXMLGregorianCalendar((GregorianCalendar) toCalendar(date, tzId));
		} catch (DatatypeConfigurationException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * The date corrected for the user's time zone as DateUtils does before sending; null zone: the
	 * date itself.
	 */
	public static Date convert(Date date, String tzId) {
		return DateUtils.getTZCorrectionDateForExchangeSet(date, tzId);
	}

	/**
	 * The clock time in the given zone with its offset, e.g. "2009-03-07T13:00:00.000+0200".
	 */
	public static String convertToTimeZone(Date date, String tzId) {
		if (date == null)
			return null;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		format.setTimeZone(TimeZone.getTimeZone(tzId == null ? "UTC" : tzId));
		return format.format(date);
	}

}
