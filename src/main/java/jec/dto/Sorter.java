package jec.dto;

import java.io.Serializable;

/**
 * The order in which mail searches return mails.
 */
public class Sorter implements Serializable {

	public static final int DATE_RECEIVED_ASCENDING = 1;
	public static final int DATE_RECEIVED_DESCENDING = 2;

	private int type;

	public Sorter(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
