package jec.dto;

import java.util.Date;

/**
 * An EWS task as a task list returns it. The reminder time has two setter names, reminder date
 * and reminder due by.
 */
public class Task extends BaseDTO {

	private String sensitivity = null;
	private Date dueDate = null;
	private Date startDate = null;
	private Date dateTimeCreated = null;
	private Date reminderDate = null;
	/**
	 * Sent as is when set: Low, Normal or High.
	 */
	private String importance = null;
	/**
	 * NotStarted, InProgress, Completed, WaitingOnOthers or Deferred; null is sent as NotStarted on
	 * create and left out on update.
	 */
	private String status = null;
	/**
	 * "0" to "100".
	 */
	private String percentComplete = null;

	public Task() {
	}

	/**
	 * A copy of task's fields.
	 */
	protected Task(Task task) {
		setId(task.getId());
		setChangeKey(task.getChangeKey());
		setSubject(task.getSubject());
		sensitivity = task.sensitivity;
		dueDate = task.dueDate;
		startDate = task.startDate;
		dateTimeCreated = task.dateTimeCreated;
		reminderDate = task.reminderDate;
		importance = task.importance;
		status = task.status;
		percentComplete = task.percentComplete;
	}

	public void setSensitivity(String sensitivity) {
		this.sensitivity = sensitivity;
	}
	public Date getDueDate() {
		return dueDate;
	}
	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}
	public Date getStartDate() {
		return startDate;
	}
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	public void setDateTimeCreated(Date dateTimeCreated) {
		this.dateTimeCreated = dateTimeCreated;
	}
	public Date getReminderDate() {
		return reminderDate;
	}
	public void setReminderDate(Date reminderDate) {
		this.reminderDate = reminderDate;
	}
	public void setReminderDueBy(Date reminderDueBy) {
		this.reminderDate = reminderDueBy;
	}
	public String getImportance() {
		return importance;
	}
	public void setImportance(String importance) {
		this.importance = importance;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getPercentComplete() {
		return percentComplete;
	}
	public void setPercentComplete(String percentComplete) {
		this.percentComplete = percentComplete;
	}
}
