/*
 * Carries one attendee's address, display name and numeric type through plain getters and setters.
 */
package jec.dto;

import java.io.Serializable;

/**
 * One attendee of an event.
 */
public class ExchangeEventAttendeeDTO implements Serializable {

	private String emailAddr = null;
	private String displayName = null;
	/**
	 * 1 required (the default), 3 optional.
	 */
	private int type = 1;

	public String getEmailAddr() {
		return emailAddr;
	}
	public void setEmailAddr(String emailAddr) {
		this.emailAddr = emailAddr;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public int getType() {
		return type;
	}
	/**
	 * Stores any int as given; nothing here limits it to 1 or 3.
	 */
	public void setType(int type) {
		this.type = type;
	}
}
