/*
 * Carries one EWS mail message: its identity from BaseDTO, the sender and recipients as
 * EmailAddressDTO values, the body with an HTML flag, attachments, read and attachment flags,
 * sensitivity, size and dates. Setters keep the arrays they receive, so a caller that changes an
 * array afterwards changes the message as well.
 */
package jec.dto;

import java.util.Date;

/**
 * A full EWS mail message. A message read from a meeting request also carries the id and change
 * key of its calendar item.
 */
public class EWSEmailDTO extends BaseDTO {

	private EmailAddressDTO from = null;
	/**
	 * Null when the list was never set, which is not the same as an empty array; code reading a
	 * message must check for both.
	 */
	private EmailAddressDTO[] to = null;
	private EmailAddressDTO[] cc = null;
	private EmailAddressDTO[] bcc = null;
	private String body = null;
	/**
	 * When false, body is plain text; the setter is named setIsHtmlBody while the getter is
	 * isHtmlBody.
	 */
	private boolean htmlBody = false;
	/**
	 * Content is present (AttachmentDTO) on messages to send; on messages read only the info is.
	 */
	private AttachmentInfoDTO[] attachments = null;
	private boolean read = false;
	/**
	 * Kept apart from attachments: the class never sets one from the other, so the flag can be
	 * true while the array is null.
	 */
	private boolean hasAttachment = false;
	private String sensitivity = null;
	private int sizeInBytes = 0;
	private Date dateSent = null;
	private Date dateCreated = null;
	/**
	 * These two have setters only, so within this class they are written and never read.
	 */
	private String associatedCalendarItemId = null;
	private String associatedCalendarItemChangeKey = null;

	public EmailAddressDTO getFrom() {
		return from;
	}
	public void setFrom(EmailAddressDTO from) {
		this.from = from;
	}
	public EmailAddressDTO[] getTo() {
		return to;
	}
	public void setTo(EmailAddressDTO[] to) {
		this.to = to;
	}
	public EmailAddressDTO[] getCc() {
		return cc;
	}
	public void setCc(EmailAddressDTO[] cc) {
		this.cc = cc;
	}
	public EmailAddressDTO[] getBcc() {
		return bcc;
	}
	public void setBcc(EmailAddressDTO[] bcc) {
		this.bcc = bcc;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public boolean isHtmlBody() {
		return htmlBody;
	}
	public void setIsHtmlBody(boolean htmlBody) {
		this.htmlBody = htmlBody;
	}
	public AttachmentInfoDTO[] getAttachments() {
		return attachments;
	}
	public void setAttachments(AttachmentInfoDTO[] attachments) {
		this.attachments = attachments;
	}
	public boolean isRead() {
		return read;
	}
	public void setRead(boolean read) {
		this.read = read;
	}
	public boolean isHasAttachment() {
		return hasAttachment;
	}
	public void setHasAttachment(boolean hasAttachment) {
		this.hasAttachment = hasAttachment;
	}
	public String getSensitivity() {
		return sensitivity;
	}
	public void setSensitivity(String sensitivity) {
		this.sensitivity = sensitivity;
	}
	public int getSizeInBytes() {
		return sizeInBytes;
	}
	public void setSizeInBytes(int sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}
	public Date getDateSent() {
		return dateSent;
	}
	public void setDateSent(Date dateSent) {
		this.dateSent = dateSent;
	}
	public Date getDateCreated() {
		return dateCreated;
	}
	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}
	public void setAssociatedCalendarItemId(String associatedCalendarItemId) {
		this.associatedCalendarItemId = associatedCalendarItemId;
	}
	public void setAssociatedCalendarItemChangeKey(String associatedCalendarItemChangeKey) {
		this.associatedCalendarItemChangeKey = associatedCalendarItemChangeKey;
	}
}
