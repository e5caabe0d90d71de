/*
 * Static helpers for the Exchange client, with no shared state. One builds an HttpClient holding
 * NTLM credentials, and several convert between Date, Calendar, XMLGregorianCalendar and the text
 * forms used on the wire: UTC with Z, UTC with no zone, and local time. Two turn EWS address and
 * attachment node lists into DTO arrays by child position. The rest pull an AlternateId from a
 * response or build MeetingTimeZone XML from the JVM's default zone. Each date method makes its
 * own SimpleDateFormat per call, so no formatter is shared between threads.
 */
package jec.framework.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import jec.ExchangeGeneralException;
import jec.dto.AttachmentDTO;
import jec.dto.AttachmentInfoDTO;
import jec.dto.EmailAddressDTO;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NTCredentials;
import jec.utils.AppLogger;
import jec.utils.Base64Encoder;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExchangeUtils {

	public static HttpClient createHttpClient(String _urlStr,
			String hostName, String rootFolder, String protocol, String _from,
			String username, String password, boolean useNTLM,
			boolean followRedirects, boolean useNtlmNativeToolkit,
			String proxy, String ntlmDomain)
					throws ExchangeGeneralException {

		AppLogger.getLogger().debug(new StringBuffer().append("HTTPURL: ").append(_urlStr).toString());

		HttpClient httpClient = new HttpClient();
		// localhost is passed as the workstation name for NTLM.
		NTCredentials creds = new NTCredentials(username, password, "localhost", ntlmDomain);
		// any realm on the host, whatever its port: the connection's host carries no port
		httpClient.getState().setCredentials(null, hostName.split(":")[0], creds);

		return httpClient;
	}

	public static Date parseExchangeDate(String exchangeDateStr){
		Date date = null;
		try{
			SimpleDateFormat simpleDateFormat = 
				new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'z");
			AppLogger.getLogger().debug(new StringBuffer().append("Exchange Date Str: ").append(exchangeDateStr).toString());
			date = simpleDateFormat.parse(new StringBuffer().append(exchangeDateStr).append("GMT").toString());
			AppLogger.getLogger().debug(new StringBuffer().append("Date Object at the Correct Locale: ").append(date).toString());
		}catch(ParseException pe){;}
		
		return date;
	}
	

	/**
	 * The date's instant in UTC, e.g. "2008-06-13T09:00:00Z".
	 */
	public static String formatUtcDate(Date _date){
		SimpleDateFormat simpleDateFormat = 
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// Without UTC here, the literal 'Z' would be printed after the local wall-clock time.
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return simpleDateFormat.format(_date);
	}

	/**
	 * The calendar's instant in UTC, e.g. "2008-06-13T09:00:00Z".
	 */
	public static String formatUtcDate(Calendar _calendar){
		SimpleDateFormat simpleDateFormat = 
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return simpleDateFormat.format(_calendar.getTime());
	}

	/**
	 * UTC with Z and no fraction, e.g. "2008-06-13T09:00:00Z"; null gives null.
	 */
	public static String formatDateTime(XMLGregorianCalendar calendar){
		return calendar == null ? null : formatUtcDate(calendar.toGregorianCalendar());
	}

	/**
	 * UTC without a zone designator, e.g. "2008-06-13T09:00:00", for a time window sent with a
	 * time zone of bias 0.
	 */
	public static String formatAvailabilityDateTime(XMLGregorianCalendar calendar){
		SimpleDateFormat simpleDateFormat = 
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// A null calendar throws here, unlike formatDateTime.
		return simpleDateFormat.format(calendar.toGregorianCalendar().getTime());
	}

	/**
	 * Parses an xs:dateTime such as "2008-06-13T09:00:00Z" (fractions and offsets allowed).
	 * Returns null when the text is not one.
	 */
	public static Date parseDate(String dateStr){
		try{
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(dateStr).toGregorianCalendar().getTime();
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * Formats in the JVM's default zone with no designator, so whoever reads the text takes the
	 * time as local to them.
	 */
	public static String formatLocalDate(Date _date){
		SimpleDateFormat simpleDateFormat = 
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		return simpleDateFormat.format(_date);
	}
	
	public static boolean isLongText(String text) {
		// Strictly more than 50: a 50-character string is not long, and a null string throws.
		if (text.length() > 50) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A calendar folder string longer than 50 characters is a folder id, otherwise a
	 * distinguished folder name such as "calendar".
	 */
	public static boolean isFolderId(String folder) {
		return isLongText(folder);
	}

	/**
	 * Reads children by position: child 0 is the name and child 1 the address, and a missing one
	 * gives an empty string. Whitespace text nodes between elements would shift these positions.
	 */
	public static EmailAddressDTO[] parseEmailAddresses(NodeList addressNodes) {
		EmailAddressDTO [] emailAddresses = new EmailAddressDTO[addressNodes.getLength()];
		for (int i=0; i < addressNodes.getLength();i++) {
			Node addressNode =addressNodes.item(i);
			NodeList childNodes = addressNode.getChildNodes();
			//Root t:Name 0
			String name = "";
			if (childNodes.item(0)!=null) {
				name = childNodes.item(0).getTextContent();
			}
			String emailAddress = "";
			//Root t:EmailAddress 1
			if (childNodes.item(1) != null) {
				emailAddress = childNodes.item(1).getTextContent();
			}
			EmailAddressDTO emailAddressDTO = new EmailAddressDTO();
			emailAddressDTO.setName(name);
			emailAddressDTO.setEmailAddress(emailAddress);
			emailAddresses[i]=emailAddressDTO;
		}

		return emailAddresses;
	}

	/**
	 * Returns one entry per attachment node: an AttachmentDTO with bytes when the node has a
	 * t:Content or t:Message child, otherwise an AttachmentInfoDTO with only id, content type and
	 * name.
	 */
	public static AttachmentInfoDTO [] parseAttachments(NodeList attachments) {
		AttachmentInfoDTO [] attachmentInfo = new AttachmentInfoDTO[attachments.getLength()];

			for (int i=0; i < attachments.getLength();i++) {
				AttachmentInfoDTO  thisAttachmentInfoDTO = null;
				AttachmentDTO  thisAttachmentDTO = null;
				
				Node attachmentNode = attachments.item(i);
				NodeList attachmentsChildNodes = attachmentNode.getChildNodes();
				// Child 0 must carry an Id attribute; children 1 and 2, when present, give the
				// name and content type, else those stay null.
				String attachmentId = attachmentsChildNodes.item(0).getAttributes().getNamedItem("Id").getTextContent();
				String attachmentName = null;
				if (attachmentsChildNodes.item(1) != null) {
					attachmentName = attachmentsChildNodes.item(1).getTextContent();
				}
				String attachmentContentType = null;
				if (attachmentsChildNodes.item(2) != null) {
					attachmentContentType = attachmentsChildNodes.item(2).getTextContent();
				}
				
				NodeList contentNodes = null;
				int contentIndex = -1;
				// Scans every child, so the last t:Content or t:Message found decides
				// contentIndex.
				for (int j=0; j< attachmentsChildNodes.getLength();j++) {
					if (attachmentsChildNodes.item(j).getNodeName().equals("t:Content")) {
						contentIndex = j;
					}
					if (attachmentsChildNodes.item(j).getNodeName().equals("t:Message")) {
						//If an attachment is an email
						contentIndex = j;
					}
				}
				// When a content child exists, the content type child must exist too, since its
				// text is compared to message/rfc822.
				if (contentIndex != -1 && !attachmentContentType.equals("message/rfc822")) {
					String attachmentContent = attachmentsChildNodes.item(contentIndex).getTextContent();
					//Type has Content, Try to decode
					
					thisAttachmentDTO = new AttachmentDTO();
					// The content text is Base64 and is decoded to raw bytes.
					thisAttachmentDTO.setByteData(Base64Encoder.decode(attachmentContent));
					thisAttachmentDTO.setId(attachmentId);
					thisAttachmentDTO.setName(attachmentName);
					thisAttachmentDTO.setContentType(attachmentContentType);
					

				} else if (contentIndex != -1 && attachmentContentType.equals("message/rfc822")) {
					//Attachment is an email message
					
					thisAttachmentDTO = new AttachmentDTO();
					// An attached message's bytes are the serialized XML of the node's last child
					// in the platform's default charset, not decoded Base64.
					thisAttachmentDTO.setByteData(XmlNodes.nodeToString(attachmentNode.getLastChild()).getBytes());
					thisAttachmentDTO.setId(attachmentId);
					thisAttachmentDTO.setName(attachmentName);
					thisAttachmentDTO.setContentType(attachmentContentType);
					

				} else {
					//Type does not have Attachment, just grab the file info.
					
					thisAttachmentInfoDTO = new AttachmentInfoDTO();
					thisAttachmentInfoDTO.setId(attachmentId);
					thisAttachmentInfoDTO.setContentType(attachmentContentType);
					thisAttachmentInfoDTO.setName(attachmentName);
				}

				// Same test as above, so an entry with content gets the AttachmentDTO and one
				// without gets the info object; the other variable is still null at this point.
				if (contentIndex != -1) {
					attachmentInfo[i] = thisAttachmentDTO;
				} else {
					attachmentInfo[i] = thisAttachmentInfoDTO;
				}


			}

		return attachmentInfo;
	}

	public static String getAlternateId(String xmlString){
		
		Element root = XmlNodes.parseXml(xmlString);
		// The text must contain an m:AlternateId element carrying an Id attribute.
		return XmlNodes.findNode(root,"m:AlternateId").getAttributes().getNamedItem("Id").getTextContent();
		
	}
	
	
	/**
	 * Builds the MeetingTimeZone XML from the local base offset with fixed
	 * standard and daylight transition rules.
	 */
	public static String getMeetingTimeZoneXml() {
		StringBuffer meetingTimeZone = new StringBuffer();
		meetingTimeZone.append("<t:MeetingTimeZone>");
		meetingTimeZone.append(new StringBuffer().append("<t:BaseOffset>").append(getUtcOffsetDuration()).append("</t:BaseOffset>").toString());
		// Standard time starts on the first Sunday of November and daylight time on the second
		// Sunday of March, both at 02:00, with daylight one hour below the base offset.
		meetingTimeZone.append("<t:Standard><t:Offset>P0D</t:Offset><t:RelativeYearlyRecurrence><t:DaysOfWeek>Sunday</t:DaysOfWeek><t:DayOfWeekIndex>First</t:DayOfWeekIndex><t:Month>November</t:Month></t:RelativeYearlyRecurrence><t:Time>02:00:00</t:Time></t:Standard>");
		meetingTimeZone.append("<t:Daylight><t:Offset>-PT1H</t:Offset><t:RelativeYearlyRecurrence><t:DaysOfWeek>Sunday</t:DaysOfWeek><t:DayOfWeekIndex>Second</t:DayOfWeekIndex><t:Month>March</t:Month></t:RelativeYearlyRecurrence><t:Time>02:00:00</t:Time></t:Daylight>");
		meetingTimeZone.append("</t:MeetingTimeZone>");
		
		return meetingTimeZone.toString();
	}

	/**
	 * The extra XML closing an all-day calendar item: its meeting time zone.
	 */
	public static String buildAllDayEventXml() {
		return getMeetingTimeZoneXml();
	}
	
	
	/**
	 * Returns the local raw UTC offset as a duration string with the sign
	 * inverted, e.g. "-PT2H" for UTC+2 and "PT5H" for UTC-5.
	 */
	public static String getUtcOffsetDuration() {
		// The default formatter's time zone; the raw offset excludes daylight saving, so summer
		// and winter give the same result.
		TimeZone localTimeZone = DateFormat.getInstance().getTimeZone();
		int localTimeZoneOffset = localTimeZone.getRawOffset();
		// Integer division truncates toward zero. For UTC+5:30 the raw offset is 19800000 ms,
		// giving 5 hours and 330 % 60 = 30 minutes, so the result is -PT5H30M. For UTC-3:30 it is
		// -12600000 ms, giving -3, printed as 3 with no sign, plus 30 minutes, so PT3H30M.
		int relativeOffset = localTimeZoneOffset / (60 * 60 * 1000);
		int relativeIntOffset = Math.abs(relativeOffset);
		int minutes = Math.abs((localTimeZoneOffset/(60*1000)) % 60);
		StringBuffer offSetHours = new StringBuffer();
		// Zero counts as non-negative, so UTC itself gives -PT0H.
		if (relativeOffset>=0) {
			offSetHours.append("-");
		}
		offSetHours.append("PT").append(relativeIntOffset).append("H");
		if (minutes!= 0) {
			offSetHours.append(minutes).append("M");
		}
		return offSetHours.toString();
	}
	

}
