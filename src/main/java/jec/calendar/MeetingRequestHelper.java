package jec.calendar;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import jec.ExchangeGeneralException;
import jec.dto.EmailAddressDTO;
import jec.dto.ExchangeEmailDTO;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.dto.ExchangeEventDTO;
import jec.utils.DateUtils;

/**
 * Sends meeting requests and replies as iCalendar mails over SMTP (JavaMail). The SMTP server is
 * the host part of the Exchange host given ("mail.example:8443" gives "mail.example"), at the
 * port given; with ssl the connection is SSL from the start.
 */
public class MeetingRequestHelper {

	private static final MeetingRequestHelper instance = new MeetingRequestHelper();

	public static MeetingRequestHelper getInstance() {
		return instance;
	}

	/**
	 * Sends the event from its organizer (who signs in with the password) to its attendees. The
	 * event's times are read in the time zone given, as for saving; fullTimeZone, if set, is a
	 * VTIMEZONE block put in the calendar.
	 */
	public void sendMeetingRequest(String host, int port, String password, ExchangeEventDTO event, String timeZone,
			String fullTimeZone, boolean ssl) throws ExchangeGeneralException {
		if (event.getOrganizer() == null)
			throw new ExchangeGeneralException("a meeting request needs the event's organizer");
		StringBuffer to = new StringBuffer();
		StringBuffer attendees = new StringBuffer();
		for (int i = 0; i < event.getTo().size(); i++) {
			ExchangeEventAttendeeDTO attendee = (ExchangeEventAttendeeDTO) event.getTo().get(i);
			to.append(i == 0 ? "" : ", ").append(attendee.getEmailAddr());
			attendees.append("ATTENDEE;ROLE=").append(attendee.getType() == 3 ? "OPT" : "REQ")
					.append("-PARTICIPANT;RSVP=TRUE:mailto:").append(attendee.getEmailAddr()).append("\r\n");
		}
		String calendar = "BEGIN:VCALENDAR\r\nPRODID:jec\r\nVERSION:2.0\r\nMETHOD:REQUEST\r\n"
				+ (fullTimeZone == null ? "" : fullTimeZone.trim() + "\r\n") + "BEGIN:VEVENT\r\nUID:" + event.getUniqueIdForUrl()
				+ "\r\nDTSTAMP:" + format(new Date()) + "\r\nDTSTART:" + format(DateUtils.getTZCorrectionDateForExchangeSet(event.getStartDate(), timeZone))
				+ "\r\nDTEND:" + format(DateUtils.getTZCorrectionDateForExchangeSet(event.getEndDate(), timeZone))
				+ "\r\nSUMMARY:" + text(event.getSubject()) + "\r\nLOCATION:" + text(event.getLocation())
				+ "\r\nDESCRIPTION:" + text(event.getDescription()) + "\r\nORGANIZER:mailto:" + event.getOrganizer() + "\r\n"
				+ attendees + "END:VEVENT\r\nEND:VCALENDAR\r\n";
		send(host, port, ssl, event.getOrganizer(), password, event.getOrganizer(), to.toString(), event.getSubject(),
				event.getDescription(), calendar, "REQUEST");
	}

	/**
	 * Replies to a meeting request from the user (the request's recipient whose name is the
	 * user's, or else its first recipient) to its sender, e.g. "Accepted: subject" for ACCEPTED.
	 */
	void sendReply(String host, int port, boolean ssl, String user, String password, ExchangeEmailDTO request,
			String partStat) throws ExchangeGeneralException {
		EmailAddressDTO[] recipients = ExchangeEmailDTO.parseExchangeEmailField(request.getTo());
		String from = recipients.length == 0 ? user : recipients[0].getEmailAddress();
		for (int i = 0; i < recipients.length; i++)
			if (recipients[i].getEmailAddress().toLowerCase().startsWith(user.toLowerCase() + "@"))
				from = recipients[i].getEmailAddress();
		String subject = partStat.charAt(0) + partStat.substring(1).toLowerCase() + ": " + request.getSubject();
		String calendar = "BEGIN:VCALENDAR\r\nPRODID:jec\r\nVERSION:2.0\r\nMETHOD:REPLY\r\nBEGIN:VEVENT\r\nUID:" + request.getUid()
				+ "\r\nDTSTAMP:" + format(new Date()) + "\r\nSUMMARY:" + text(request.getSubject()) + "\r\nATTENDEE;PARTSTAT="
				+ partStat + ":mailto:" + from + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
		send(host, port, ssl, user, password, from, request.getFrom(), subject, subject, calendar, "REPLY");
	}

	private void send(String host, int port, boolean ssl, String user, String password, String from, String to,
			String subject, String body, String calendar, String method) throws ExchangeGeneralException {
		String server = host.indexOf(':') < 0 ? host : host.substring(0, host.indexOf(':'));
		try {
			Session session = Session.getInstance(new Properties());
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(from));
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			message.setSubject(subject, "UTF-8");
			MimeBodyPart textPart = new MimeBodyPart();
			textPart.setText(body == null ? "" : body, "UTF-8");
			MimeBodyPart calendarPart = new MimeBodyPart();
			calendarPart.setDataHandler(new DataHandler(new ByteArrayDataSource(calendar, "text/calendar; charset=UTF-8; method=" + method)));
			MimeMultipart parts = new MimeMultipart("alternative");
			parts.addBodyPart(textPart);
			parts.addBodyPart(calendarPart);
			message.setContent(parts);
			message.saveChanges();
			Transport transport = session.getTransport(ssl ? "smtps" : "smtp");
			transport.connect(server, port, user, password);
			try {
				transport.sendMessage(message, message.getAllRecipients());
			} finally {
				transport.close();
			}
		} catch (MessagingException | IOException e) {
			throw new ExchangeGeneralException("sending \"" + subject + "\" over SMTP at " + server + ":" + port + " failed: " + e.getMessage());
		}
	}

	private static String format(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	/**
	 * iCalendar text: backslash, ";", "," and line breaks escaped; null gives "".
	 */
	private static String text(String value) {
		return value == null ? "" : value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\r\n", "\\n").replace("\n", "\\n");
	}

}
