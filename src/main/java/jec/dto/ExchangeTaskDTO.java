/*
 * Holds one task's fields for reading and saving. Each setter stores its argument as given and
 * each getter returns it, so no field is derived from another. The completed flag, status and
 * percentComplete are set separately and never kept in step. The same holds for reminder with
 * reminderDate, and for sendTask with assignEmail.
 */
package jec.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

/**
 * A task of the WebDAV connector. uniqueIdForUrl names the item ("id.EML" in the tasks folder);
 * assignEmail, when set with sendTask, is the address the task is sent to.
 */
public class ExchangeTaskDTO implements Serializable {

	private String uniqueIdForUrl = null;
	/**
	 * Has a setter only; the class itself never reads it back.
	 */
	private String url = null;
	private String from = null;
	private String subject = null;
	private String description = null;
	private Date creationDate = null;
	private Date lastModifiedDate = null;
	/**
	 * A free string; nothing here ties it to completed or percentComplete.
	 */
	private String status = null;
	private boolean completed = false;
	/**
	 * Kept as a string, e.g. "50", with no range or number check.
	 */
	private String percentComplete = null;
	private Date startDate = null;
	private Date dueDate = null;
	/**
	 * A string here, unchecked, and not converted to or from any numeric priority.
	 */
	private String priority = null;
	/**
	 * Null until set. The setter stores the caller's Vector itself, so later changes the caller
	 * makes to it show through getCategories.
	 */
	private Vector categories = null;
	private String assignEmail = null;
	/**
	 * Only a flag; setting it does not require assignEmail, and setting assignEmail does not turn
	 * it on.
	 */
	private boolean sendTask = false;
	/**
	 * Independent of reminderDate: a reminder can be on with a null date, or a date can be kept
	 * while the flag is false.
	 */
	private boolean reminder = false;
	private Date reminderDate = null;

	public String getUniqueIdForUrl() {
		return uniqueIdForUrl;
	}
	public void setUniqueIdForUrl(String uniqueIdForUrl) {
		this.uniqueIdForUrl = uniqueIdForUrl;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Date getCreationDate() {
		return creationDate;
	}
	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}
	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}
	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public boolean isCompleted() {
		return completed;
	}
	/**
	 * The setter is named setIsCompleted while the getter is isCompleted; callers must use these
	 * exact names.
	 */
	public void setIsCompleted(boolean completed) {
		this.completed = completed;
	}
	public String getPercentComplete() {
		return percentComplete;
	}
	public void setPercentComplete(String percentComplete) {
		this.percentComplete = percentComplete;
	}
	public Date getStartDate() {
		return startDate;
	}
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	public Date getDueDate() {
		return dueDate;
	}
	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}
	public String getPriority() {
		return priority;
	}
	public void setPriority(String priority) {
		this.priority = priority;
	}
	public Vector getCategories() {
		return categories;
	}
	public void setCategories(Vector categories) {
		this.categories = categories;
	}
	public String getAssignEmail() {
		return assignEmail;
	}
	public void setAssignEmail(String assignEmail) {
		this.assignEmail = assignEmail;
	}
	public boolean isSendTask() {
		return sendTask;
	}
	public void setSendTask(boolean sendTask) {
		this.sendTask = sendTask;
	}
	public boolean isReminder() {
		return reminder;
	}
	public void setReminder(boolean reminder) {
		this.reminder = reminder;
	}
	public Date getReminderDate() {
		return reminderDate;
	}
	public void setReminderDate(Date reminderDate) {
		this.reminderDate = reminderDate;
	}
}
