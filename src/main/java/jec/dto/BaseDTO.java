package jec.dto;

import java.io.Serializable;

/**
 * Identity of an EWS item: its id, the change key of the version held, and the subject. Updates
 * and deletes send the id with the change key.
 */
public class BaseDTO implements Serializable {

	private String id = null;
	private String changeKey = null;
	private String subject = null;

	public BaseDTO() {
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getChangeKey() {
		return changeKey;
	}
	public void setChangeKey(String changeKey) {
		this.changeKey = changeKey;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
}
