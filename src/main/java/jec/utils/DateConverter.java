package jec.utils;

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

}
