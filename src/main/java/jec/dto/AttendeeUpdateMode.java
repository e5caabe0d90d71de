package jec.dto;

/**
 * How an event update treats the attendees it carries, and whom the server notifies.
 */
public class AttendeeUpdateMode {

	/** The attendee lists become exactly the attendees sent. */
	public static final int REPLACE = 1;
	/** The attendees sent are added to those the event has. */
	public static final int APPEND = 2;
	/** The mode of plain updates: APPEND. */
	public static final int DEFAULT_MODE = APPEND;

	private int mode;
	/**
	 * The SendMeetingInvitationsOrCancellations value, e.g. "SendToNone".
	 */
	private String requestOption;

	/**
	 * Notifies everyone and keeps a copy ("SendToAllAndSaveCopy").
	 */
	public AttendeeUpdateMode(int mode) {
		this(mode, "SendToAllAndSaveCopy");
	}

	public AttendeeUpdateMode(int mode, String requestOption) {
		this.mode = mode;
		this.requestOption = requestOption;
	}

	public int getMode() {
		return mode;
	}
	public String getRequestOption() {
		return requestOption;
	}
}
