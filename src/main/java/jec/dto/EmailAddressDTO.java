/*
 * Pairs a display name with an address; parseExchangeEmailField fills both, and leaves the name
 * null when the header gives only an address.
 */
package jec.dto;

import java.io.Serializable;

/**
 * A mail address with its display name.
 */
public class EmailAddressDTO implements Serializable {

	private String name = null;
	private String emailAddress = null;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getEmailAddress() {
		return emailAddress;
	}
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
}
