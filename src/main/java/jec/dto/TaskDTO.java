package jec.dto;

/**
 * A full EWS task, as read by id and as sent on create and update.
 */
public class TaskDTO extends Task {

	private String body = null;
	/**
	 * The texts of the categories joined with ",".
	 */
	private String categories = null;
	/**
	 * Kept on the DTO only; the importance is what requests carry.
	 */
	private String priority = null;

	public TaskDTO() {
	}

	public TaskDTO(Task task) {
		super(task);
	}

	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public void setCategories(String categories) {
		this.categories = categories;
	}
	public void setPriority(String priority) {
		this.priority = priority;
	}

	/**
	 * True marks the task Completed at 100 percent; false turns a completed task back to
	 * NotStarted at 0 percent.
	 */
	public void setComplete(boolean complete) {
		if (complete) {
			setStatus("Completed");
			setPercentComplete("100");
		}
		else if ("Completed".equals(getStatus())) {
			setStatus("NotStarted");
			setPercentComplete("0");
		}
	}
}
