/*
 * Carries one calendar event's data between the Exchange code and its callers. A new event starts
 * as Busy, with a 15-minute reminder, importance 1, priority 5, Normal sensitivity and an empty
 * attendee list. Some accessors share one field: both all-day pairs use allDay, both reminder
 * getters read reminderMinutes, isVisible reads recurringMaster, and the organizer email pair goes
 * through the organizer object. No setter checks its value or keeps one field consistent with
 * another.
 */
package jec.dto;

import java.io.Serializable;
import java.util.Date;

public class CalendarEventDTO extends BaseDTO implements Serializable{

	/**
	 * The four values the code offers for freeBusyStatus; the setter accepts any string.
	 */
	public static final String BUSY = "Busy";
	public static final String FREE = "Free";
	public static final String TENTATIVE = "Tentative";
	public static final String OOF = "OOF";// Out of office
	
	/**The item's unique Identifier within the Exchange folder*/
	private String itemId = null;
	private String freeBusyStatus = BUSY;
	private String location = null;
	private boolean allDay = false;
	private boolean recurring = false;
	/**
	 * Kept apart from the recurring flag: setting one does not change the other.
	 */
	private Recurrence recurrence = null;
	private String timeZone;
	private boolean cancelled = false;
	/**
	 * With the default of 15, isReminderSet is true for a new event; a value of 0 or below turns
	 * the reminder off.
	 */
	private int reminderMinutes = 15;
	private Date startDate = null;
	private Date endDate = null;
	
	private int importance = 1;
	private int priority = 5;
	private String body;
	
	private String sensitivity = "Normal";

	private ExchangeEventAttendeeDTO organizer = null;
	
	/**
	 * Created up front so addAttendee works without a setAttendees call; after setAttendees(null),
	 * addAttendee fails on the null list.
	 */
	private AttendeeList attendees = new AttendeeList();
	private boolean hasAttachments = false;
	private boolean recurringMaster = false;
	/** The t:Categories element as XML. */
	private String categories = null;

	
	
	/**
	 * @return Returns the timeZone.
	 */
	public String getTimeZone() {
		return timeZone;
	}
	/**
	 * @param timeZone The timeZone to set.
	 */
	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}
	
	
	
	/**
	 * @return Returns the recurrence.
	 */
	public Recurrence getRecurrence() {
		return recurrence;
	}
	/**
	 * @param recurrence The recurrence to set.
	 */
	public void setRecurrence(Recurrence recurrence) {
		this.recurrence = recurrence;
	}
	/**
	 * @return Returns the body.
	 */
	public String getBody() {
		return body;
	}
	/**
	 * @param body The body to set.
	 */
	public void setBody(String body) {
		this.body = body;
	}
	public String getFreeBusyStatus() {
		return freeBusyStatus;
	}
	public void setFreeBusyStatus(String freeBusyStatus) {
		this.freeBusyStatus = freeBusyStatus;
	}
	public void addAttendee(ExchangeEventAttendeeDTO attendee) {
		this.attendees.add(attendee);
	}
	
	public boolean getHasAttachments() {
		return hasAttachments;
	}
	public void setHasAttachments(boolean hasAttachments) {
		this.hasAttachments = hasAttachments;
	}
	public boolean isAllDay() {
		return allDay;
	}
	public void setAllDay(boolean allDay) {
		this.allDay = allDay;
	}
	/**
	 * Alias of isAllDay; this pair and the isAllDay pair read and write the same field.
	 */
	public boolean isAllDayEvent() {
		return allDay;
	}
	public void setAllDayEvent(boolean allDay) {
		this.allDay = allDay;
	}
	public String getItemId() {
		return itemId;
	}
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public boolean isCancelled() {
		return cancelled;
	}
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
	public int getReminderMinutes() {
		return reminderMinutes;
	}
	public void setReminderMinutes(int reminderMinutes) {
		this.reminderMinutes = reminderMinutes;
	}
	/**
	 * Same value as getReminderMinutes, the count of minutes before the start.
	 */
	public int getReminderMinutesBeforeStart() {
		return reminderMinutes;
	}
	/**
	 * A reminder is set when it comes some minutes before the start.
	 */
	public boolean isReminderSet() {
		return reminderMinutes > 0;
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
	public String getSensitivity() {
		return sensitivity;
	}
	public void setSensitivity(String sensitivity) {
		this.sensitivity = sensitivity;
	}
	public ExchangeEventAttendeeDTO getOrganizer() {
		return organizer;
	}
	public void setOrganizer(ExchangeEventAttendeeDTO organizer) {
		this.organizer = organizer;
	}
	public AttendeeList getAttendees() {
		return attendees;
	}
	/**
	 * Stores the given list itself, so later changes to that list show up here and addAttendee
	 * writes into it.
	 */
	public void setAttendees(AttendeeList attendees) {
		this.attendees = attendees;
	}
	public boolean isRecurring() {
		return recurring;
	}
	public void setRecurring(boolean recurring) {
		this.recurring = recurring;
	}
	public boolean isRecurringMaster() {
		return recurringMaster;
	}
	public void setRecurringMaster(boolean recurringMaster) {
		this.recurringMaster = recurringMaster;
	}
	/**
	 * Only recurring masters are visible in a recurrent event search.
	 */
	public boolean isVisible() {
		// Any event whose recurringMaster flag is false, recurring or not, reports not visible.
		return recurringMaster;
	}
	public String getCategories() {
		return categories;
	}
	public void setCategories(String categories) {
		this.categories = categories;
	}
	/**
	 * The organizer's address; setting it replaces the organizer.
	 */
	public String getOrganizerEmail() {
		return organizer == null ? null : organizer.getEmailAddr();
	}
	public void setOrganizerEmail(String organizerEmail) {
		// A new attendee object replaces the old organizer, so any name or other details set on it
		// are dropped and only the address is set.
		organizer = new ExchangeEventAttendeeDTO();
		organizer.setEmailAddr(organizerEmail);
	}
	
	
	
	
}
