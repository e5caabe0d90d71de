package jec.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;
import jec.framework.util.DavUtils;
import jec.framework.util.ExchangeUtil;

/**
 * A calendar event of the WebDAV connector. uniqueIdForUrl names the item ("id.EML" in the calendar
 * folder); the attendees in "to" get meeting requests. Importance is 0 low, 1 normal, 2 high.
 */
public class ExchangeEventDTO implements Serializable {

	private String uniqueIdForUrl = null;
	private String url = null;
	private String subject = null;
	private String location = null;
	private String description = null;
	private Date startDate = null;
	private Date endDate = null;
	private boolean allDayEvent = false;
	private boolean recurrent = false;
	private int importance = 1;
	private int priority = 5;
	private String busyStatus = null;
	private Vector categories = null;
	private ExchangeEventAttendeeDTO from = null;
	private String organizer = null;
	private ArrayList to = new ArrayList();
	private String timezone = null;
	private String allDayEventTimeShiftGMTString = null;

	public String getUniqueIdForUrl() {
		return uniqueIdForUrl;
	}
	public void setUniqueIdForUrl(String uniqueIdForUrl) {
		this.uniqueIdForUrl = uniqueIdForUrl;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Date getStartDate() {
		return startDate;
	}
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	public Date getEndDate() {
		return endDate;
	}
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	public boolean getIsAllDayEvent() {
		return allDayEvent;
	}
	public void setIsAllDayEvent(boolean allDayEvent) {
		this.allDayEvent = allDayEvent;
	}
	public boolean getIsRecurrent() {
		return recurrent;
	}
	public void setIsRecurrent(boolean recurrent) {
		this.recurrent = recurrent;
	}
	public int getImportance() {
		return importance;
	}
	public void setImportance(int importance) {
		this.importance = importance;
	}
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public String getBusyStatus() {
		return busyStatus;
	}
	public void setBusyStatus(String busyStatus) {
		this.busyStatus = busyStatus;
	}
	public Vector getCategories() {
		return categories;
	}
	public void setCategories(Vector categories) {
		this.categories = categories;
	}
	public void setFrom(ExchangeEventAttendeeDTO from) {
		this.from = from;
	}
	public String getOrganizer() {
		return organizer;
	}
	public void setOrganizer(String organizer) {
		this.organizer = organizer;
	}
	public ArrayList getTo() {
		return to;
	}
	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}
	public void setAllDayEventTimeShiftGMTString(String allDayEventTimeShiftGMTString) {
		this.allDayEventTimeShiftGMTString = allDayEventTimeShiftGMTString;
	}
	public void addTo(ExchangeEventAttendeeDTO attendee) {
		to.add(attendee);
	}

	/**
	 * The start as the server stores it, in UTC, e.g. "2009-03-07T11:00:00.000Z". An all-day event
	 * starts at midnight, shifted by the all-day time shift (or else the time zone) set on it.
	 */
	public String getFormattedStartDate() {
		return allDayEvent ? ExchangeUtil.getFormattedStartDate4AllDayEvent(startDate, allDayZone()) : format(startDate);
	}

	/**
	 * As getFormattedStartDate; an all-day event ends at the midnight after its last day (an end
	 * after the start that is a midnight already stays, so saving it again keeps its days).
	 */
	public String getFormattedEndDate() {
		Date last = endDate != null && startDate != null && endDate.after(startDate) ? new Date(endDate.getTime() - 1) : endDate;
		return allDayEvent ? ExchangeUtil.getFormattedDateEndOfDay4AllDayEvent(last, allDayZone()) : format(endDate);
	}

	public String getFormattedAllDayEvent() {
		return allDayEvent ? "1" : "0";
	}

	private String allDayZone() {
		return allDayEventTimeShiftGMTString != null ? allDayEventTimeShiftGMTString : timezone;
	}

	private static String format(Date date) {
		return date == null ? "" : DavUtils.formatDate(date);
	}
}
