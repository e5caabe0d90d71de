/*
 * Carries a mail of the WebDAV connector, with header text in string fields, plain and HTML
 * bodies, flags and a list of attachments to store. parseExchangeEmailField turns such header text
 * into EmailAddressDTO values; MeetingRequestHelper.sendReply uses it on the To text of a request
 * to choose the sender of the reply.
 */
package jec.dto;

import java.io.Serializable;
import java.util.ArrayList;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * A mail of the WebDAV connector. uniqueIdForUrl names the item ("id.EML" in the mail folder);
 * uid is the server's DAV:uid. Address fields hold the header text, e.g. "Ann" <ann@mail.example>.
 */
public class ExchangeEmailDTO implements Serializable {

	private String uid = null;
	private String uniqueIdForUrl = null;
	private String url = null;
	private String subject = null;
	private String body = null;
	/**
	 * Kept apart from body; both may be set, and neither is derived from the other.
	 */
	private String htmlBody = null;
	/**
	 * Raw header text, which stays unparsed until parseExchangeEmailField is called on it.
	 */
	private String to = null;
	private String from = null;
	private String cc = null;
	private String bcc = null;
	private String importance = null;
	private boolean read = false;
	/**
	 * Text with a setter only; this class neither parses it nor returns it.
	 */
	private String dateReceivedStr = null;
	private String emailStr = null;
	private boolean calendarMessage = false;
	/**
	 * The flag is separate from the list: AddAttachemt does not set it, so hasAttachment() can be
	 * false while the list has entries.
	 */
	private boolean attachment = false;
	/**
	 * Starts empty and is never replaced, so it is never null.
	 */
	private ArrayList attachments = new ArrayList();

	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getUniqueIdForUrl() {
		return uniqueIdForUrl;
	}
	public void setUniqueIdForUrl(String uniqueIdForUrl) {
		this.uniqueIdForUrl = uniqueIdForUrl;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public String getHtmlBody() {
		return htmlBody;
	}
	public void setHtmlBody(String htmlBody) {
		this.htmlBody = htmlBody;
	}
	public String getTo() {
		return to;
	}
	public void setTo(String to) {
		this.to = to;
	}
	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public String getCc() {
		return cc;
	}
	public void setCc(String cc) {
		this.cc = cc;
	}
	public String getBcc() {
		return bcc;
	}
	public void setBcc(String bcc) {
		this.bcc = bcc;
	}
	public String getImportance() {
		return importance;
	}
	public void setImportance(String importance) {
		this.importance = importance;
	}
	public boolean isRead() {
		return read;
	}
	public void setIsRead(boolean read) {
		this.read = read;
	}
	public void setDateReceivedStr(String dateReceivedStr) {
		this.dateReceivedStr = dateReceivedStr;
	}
	public String getEmailStr() {
		return emailStr;
	}
	public void setEmailStr(String emailStr) {
		this.emailStr = emailStr;
	}
	public void setIsCalendarMessage(boolean calendarMessage) {
		this.calendarMessage = calendarMessage;
	}
	public boolean hasAttachment() {
		return attachment;
	}
	public void setHasAttachment(boolean hasAttachment) {
		this.attachment = hasAttachment;
	}

	/**
	 * Adds an attachment to be stored with the mail.
	 */
	public void AddAttachemt(AttachmentDTO attachment) {
		// Appends the attachment as given, with no check for duplicates or null.
		attachments.add(attachment);
	}
	/**
	 * Returns the live list, so adding to it has the same effect as calling AddAttachemt.
	 */
	public ArrayList getAttachmentsAsAttachmentDTOArrayList() {
		return attachments;
	}

	/**
	 * The addresses of a header such as "Ann" <ann@mail.example>, bob@mail.example; none for null,
	 * empty or unparsable text.
	 */
	public static EmailAddressDTO[] parseExchangeEmailField(String field) {
		InternetAddress[] parsed;
		try {
			// Null becomes "", which parses to no addresses; passing strict as false makes
			// JavaMail accept looser address syntax.
			parsed = InternetAddress.parse(field == null ? "" : field, false);
		} catch (AddressException e) {
			// A parse error gives an empty array, so callers cannot tell bad text from no text;
			// sendReply then falls back to the user name as the sender.
			return new EmailAddressDTO[0];
		}
		EmailAddressDTO[] result = new EmailAddressDTO[parsed.length];
		for (int i = 0; i < parsed.length; i++) {
			result[i] = new EmailAddressDTO();
			result[i].setName(parsed[i].getPersonal());
			result[i].setEmailAddress(parsed[i].getAddress());
		}
		return result;
	}
}
