/*
 * Reads and writes calendar items over Exchange Web Services by posting SOAP XML to the
 * Exchange.asmx endpoint under baseUrl, using connection settings inherited from
 * ExchangeConnector2. Each public operation builds its own HttpClient and PostMethod, gets an
 * envelope or its opening from EwsRequestBuilder, appends item XML built here where needed, and
 * rejects any HTTP status other than 200. Find and get replies go through parseEvents, which
 * flattens each item's child elements into a map that mapToEvent turns into a CalendarEventDTO;
 * create and update replies yield only the item's Id and ChangeKey. Text values written into
 * requests pass through escapeXml, and an IOException becomes an ExchangeConnectionException
 * naming the host.
 */
package jec.calendar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.datatype.XMLGregorianCalendar;

import jec.EWSSearchExpression;
import jec.ExchangeConnectionException;
import jec.ExchangeGeneralException;
import jec.InternalException;
import jec.dto.AttendeeList;
import jec.dto.AttendeeUpdateMode;
import jec.dto.CalendarEventDTO;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.dto.Recurrence;
import jec.dto.SortOrder;
import jec.ews.EwsRequestBuilder;
import jec.ews.ExchangeConnector2;
import jec.framework.util.ExchangeUtils;
import jec.framework.util.XmlNodes;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import jec.utils.AppLogger;
import jec.utils.DateConverter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Subclass of ExchangeConnector2 whose inherited fields (baseUrl, exchangeHost, credentials, proxy
 * settings, targetMailbox) feed every request; this class adds only the calendar folder.
 */
public class ExchangeCalendarClient extends ExchangeConnector2  {


	/**
	 * Folder name or folder id handed to createHttpClient on every call; in the find methods
	 * ExchangeUtils.isFolderId decides which of the two forms the request builder is told it is.
	 */
	private String calendarFolderName;

	/**
	 * Connection arguments and mailboxName go to ExchangeConnector2; proxy settings and
	 * targetMailbox are not taken here and come from the superclass state.
	 */
	public ExchangeCalendarClient(String baseUrl, String exchangeHost, 
			String userName, String password, String domain, boolean useSsl, 
			String mailboxName, String calendarFolderName) {
		super(baseUrl, exchangeHost, userName, password, domain, useSsl, mailboxName);
		this.calendarFolderName = calendarFolderName;
	}

	/**
	 * Parses XML result and returns a list of EventBeans.
	 * 
	 */
	private ArrayList parseEvents(String xmlData) {

		
		// Stays null when the reply has neither a t:Items nor an m:Items node, which callers treat
		// as a parse failure; an Items node with no children yields an empty list instead.
		ArrayList eventList = null;
		Element root = XmlNodes.parse(xmlData);

		
		// FindItemResponse/ResponseMessages/t:Items/CalendarItem[Nodes[]]
		Node calItems = XmlNodes.findNode(root, "t:Items");
		if(calItems == null)
			//fall back to ews namespace
			calItems = XmlNodes.findNode(root, "m:Items");
	
		if(calItems != null) {
			
			eventList = new ArrayList();
			
			// Every child of the Items node is taken as one event and produces one
			// CalendarEventDTO, in document order.
			NodeList events = calItems.getChildNodes();
			
			AppLogger.getLogger().debug("number of events: " + events.getLength());
			// iterate through all events
			for(int i = 0; i < events.getLength(); i++) {
				
				NodeList eventNodes = events.item(i).getChildNodes();
				
				// Keys are the raw element names such as t:Subject, plus the derived keys Id,
				// ChangeKey, t:CategoriesStr and t:RecurrenceStr that mapToEvent reads.
				HashMap eventMap = new HashMap();
				// iterate through event properties and put them into hashmap
				for(int j = 0 ; j < eventNodes.getLength(); j++) {
					Node propNode = eventNodes.item(j);
					
					
					if(propNode.getNodeName().equals("t:ItemId")) {
						
						// attributes come as Id="..." and ChangeKey="..."
						String id = propNode.getAttributes().item(1).toString();
						// The code takes attribute index 1 as Id and index 0 as ChangeKey, each
						// rendered by toString in the form name="value".
						String changeKey = propNode.getAttributes().item(0).toString();
						AppLogger.getLogger().debug(id);
						AppLogger.getLogger().debug(changeKey);
						// Cuts off the name prefix and the closing quote: Id="AB" has length 7, so
						// substring(4, 6) gives AB; for ChangeKey the prefix ChangeKey=" is 11
						// characters long.
						id = id.substring(4, id.length()-1);
						changeKey = changeKey.substring(11, changeKey.length()-1);
						eventMap.put("Id", id);
						eventMap.put("ChangeKey", changeKey);
					}
					
					if(propNode.getNodeName().equals("t:Body")) {
						eventMap.put("t:Body", propNode.getTextContent());	
					}
					
					if(propNode.getNodeName().equals("t:Categories")) {
						// Categories and Recurrence are kept as serialized XML under separate
						// keys, because their plain text content would lose the child element
						// structure that Recurrence is later rebuilt from.
						String categoriesStr = XmlNodes.nodeToString(propNode);
						eventMap.put("t:CategoriesStr", categoriesStr);	
					}
					if(propNode.getNodeName().equals("t:Recurrence")) {
						String recurrenceStr = XmlNodes.nodeToString(propNode);
						eventMap.put("t:RecurrenceStr", recurrenceStr);	
					}

					
					// Runs for every property, including those handled above, so a later element
					// with the same name overwrites an earlier one; t:Body ends up stored with the
					// same text either way.
					eventMap.put(propNode.getNodeName(), propNode.getTextContent());
					
				}
				
				
				CalendarEventDTO eventBean = mapToEvent(eventMap);
				eventList.add(eventBean);
				
			}
			
			

			
		}
		return eventList;
		
	}
	
	/**
	 * Copies the known keys of a parseEvents map onto a new CalendarEventDTO; absent keys leave
	 * the DTO's own defaults untouched, and t:Start and t:End are converted with
	 * ExchangeUtils.parseDate.
	 */
	CalendarEventDTO mapToEvent(HashMap map) {
		CalendarEventDTO eventBean = new CalendarEventDTO();

				
		if(map.get("Id") != null)
			eventBean.setId(map.get("Id").toString());
		if(map.get("ChangeKey") != null)
			eventBean.setChangeKey(map.get("ChangeKey").toString());
		
		if(map.get("t:Sensitivity") != null)
			eventBean.setSensitivity(map.get("t:Sensitivity").toString());
		if(map.get("t:CategoriesStr") != null)
			eventBean.setCategories(map.get("t:CategoriesStr").toString());
		if(map.get("t:End") != null)
			eventBean.setEndDate(ExchangeUtils.parseDate(map.get("t:End").toString()));
		if(map.get("t:Start") != null)
			eventBean.setStartDate(ExchangeUtils.parseDate(map.get("t:Start").toString()));
		if(map.get("t:Subject") != null)
			eventBean.setSubject(map.get("t:Subject").toString());
		if(map.get("t:Location") != null)
			eventBean.setLocation(map.get("t:Location").toString());
		
		if(map.get("t:IsRecurring") != null) {
			// Any value other than exactly "false" counts as true, so "False" or "1" would mark
			// the event recurring.
			if(map.get("t:IsRecurring").toString().equals("false"))
				eventBean.setRecurring(false);
			else
				eventBean.setRecurring(true);
		}
		
		if(map.get("t:CalendarItemType") != null) {
			// Only the exact CalendarItemType RecurringMaster sets the master flag; any other type
			// clears it.
			if(map.get("t:CalendarItemType").toString().equals("RecurringMaster"))
				eventBean.setRecurringMaster(true);
			else
				eventBean.setRecurringMaster(false);
		}
		
		if(map.get("t:IsAllDayEvent") != null) {
			if(map.get("t:IsAllDayEvent").toString().equals("false"))
				eventBean.setAllDayEvent(false);
			else
				eventBean.setAllDayEvent(true);
		}
		
		if(map.get("t:Importance") != null) {
			// Mapping: Normal gives 1, High gives 2, and Low or any unrecognized text gives 0.
			String str = map.get("t:Importance").toString();
			// importance levels: 0 low, 1 normal, 2 high
			if(str.equals("Normal"))
				eventBean.setImportance(1);
			else if(str.equals("High"))
				eventBean.setImportance(2);
			else
				eventBean.setImportance(0);
		}
		
		
		
		if(map.get("t:LegacyFreeBusyStatus") != null) {
			eventBean.setFreeBusyStatus(map.get("t:LegacyFreeBusyStatus").toString());
		}
		if(map.get("t:Body") != null) {
			eventBean.setBody(map.get("t:Body").toString());
		}
		// Recurrence is rebuilt from the serialized t:Recurrence element captured in parseEvents,
		// not from its flattened text content.
		if(map.get("t:RecurrenceStr") != null) {
			String recurrenceXml = map.get("t:RecurrenceStr").toString();
			eventBean.setRecurrence(new Recurrence(recurrenceXml));
		}
		return eventBean;
	}
	/**
	 * Retrieves all event items from the calendar folder.
	 * 
	 */
	public ArrayList getEvents() throws ExchangeGeneralException {
		
		// call connector class, which gets All Items from Exchange
		return findEvents(-1, null, null, null, null);

	}
	/**
	 * Retrieves event items from the calendar folder, optionally limited by
	 * a time range, a search expression and a sort order.
	 * 
	 */
	public ArrayList findEvents(int maxEntries, Date startTime, Date endTime, EWSSearchExpression searchBean, SortOrder sort) throws ExchangeGeneralException {

		
		
		String xmlData = null;
		
		try {
			
			// Each call builds the endpoint URL afresh; baseUrl must end with a slash for the path
			// ews/Exchange.asmx to join onto it correctly.
			String ewsMethodUrl = baseUrl + "ews/" + "Exchange.asmx";
			
			// All connection settings, including the proxy fields and targetMailbox from
			// ExchangeConnector2, are passed again on every call, so no client state is kept
			// between requests.
			HttpClient httpClient = ExchangeUtils.createHttpClient(ewsMethodUrl, exchangeHost, domain, mailboxName, calendarFolderName, userName, password, useSsl, proxyAuthRequired, useProxy, proxyHost, targetMailbox);


			
			// Create a method instance.
			PostMethod postMethod = new PostMethod(ewsMethodUrl);
			// there is no Base64 encoding for xml soap requests			
			postMethod.addRequestHeader("Content-Type","text/xml; charset=utf-8");
			
			String startTimeStr = null;
			String endTimeStr = null;
			// The time range is used only when startTime is set, and endTime is then converted
			// too, so both are expected together; with startTime null both strings stay null and
			// the builder gets no range.
			if(startTime != null) {
				XMLGregorianCalendar cal = DateConverter.toXmlGregorianCalendar(startTime, null);	
				startTimeStr = ExchangeUtils.formatDateTime(cal);
				cal = DateConverter.toXmlGregorianCalendar(endTime, null);	
				endTimeStr = ExchangeUtils.formatDateTime(cal);
			}
			String requestBody = null;
			// The boolean tells the builder whether calendarFolderName is to be sent as a folder
			// id rather than a folder name.
			if(!ExchangeUtils.isFolderId(calendarFolderName))
				requestBody = EwsRequestBuilder.getInstance().buildFindCalendarItems(maxEntries, startTimeStr, endTimeStr, calendarFolderName, false, searchBean, sort);
			else {
				AppLogger.getLogger().debug("_calendarFolderName: " + calendarFolderName + " is Id");
				requestBody = EwsRequestBuilder.getInstance().buildFindCalendarItems(maxEntries, startTimeStr, endTimeStr, calendarFolderName, true, searchBean, sort);
			}
			
			// send a valid ews xml request in the message body
			postMethod.setRequestBody(requestBody);

			// A transport failure here, in createHttpClient or while reading the body throws
			// IOException, which the catch at the end turns into ExchangeConnectionException.
			httpClient.executeMethod(postMethod);
			// retrieve response status
			int status = postMethod.getStatusCode();
			// Any status other than 200, including other 2xx codes, is logged together with the
			// reply body and reported only by its number.
			if (status != 200)
			{
				// log response
				xmlData = postMethod.getResponseBodyAsString();
				AppLogger.getLogger().error(xmlData);
				throw new ExchangeGeneralException("status: " + status);
			}
				
			//read data
			xmlData = postMethod.getResponseBodyAsString();
			AppLogger.getLogger().debug(xmlData);
			//convert data
		
			ArrayList evtList = parseEvents(xmlData);
			// A null list means no Items element was found in a 200 reply.
			if(evtList == null)
				throw new ExchangeGeneralException("response parse failed");
			
			return evtList;
		} catch (IOException e) {
			throw new ExchangeConnectionException("can't connect to: " + exchangeHost);
		} 
		

	}
	
	
	/**
	 * Same request flow as findEvents, but with a restricted find that takes searchText instead of
	 * a count, search expression and sort order, and afterwards drops every event whose
	 * isVisible() is false.
	 */
	public ArrayList findVisibleEvents(Date startTime, Date endDate, String searchText) throws ExchangeGeneralException {

		
		
		String xmlData = null;
		
		try {
			
			String ewsMethodUrl = baseUrl + "ews/" + "Exchange.asmx";
			
			HttpClient httpClient = ExchangeUtils.createHttpClient(ewsMethodUrl, exchangeHost, domain, mailboxName, calendarFolderName, userName, password, useSsl, proxyAuthRequired, useProxy, proxyHost, targetMailbox);


			
			// Create a method instance.
			PostMethod postMethod = new PostMethod(ewsMethodUrl);
			// there is no Base64 encoding for xml soap requests			
			postMethod.addRequestHeader("Content-Type","text/xml; charset=utf-8");
			
			String startTimeStr = null;
			String endTimeStr = null;
			// As in findEvents, endDate is converted only when startTime is set.
			if(startTime != null) {
				XMLGregorianCalendar cal = DateConverter.toXmlGregorianCalendar(startTime, null);	
				startTimeStr = ExchangeUtils.formatDateTime(cal);
				cal = DateConverter.toXmlGregorianCalendar(endDate, null);	
				endTimeStr = ExchangeUtils.formatDateTime(cal);
			}
			String requestBody = null;
			if(!ExchangeUtils.isFolderId(calendarFolderName))
				requestBody = EwsRequestBuilder.getInstance().buildFindCalendarRestricted(startTimeStr, endTimeStr, calendarFolderName, false, searchText);
			else {
				AppLogger.getLogger().debug("_calendarFolderName: " + calendarFolderName + " is Id");
				requestBody = EwsRequestBuilder.getInstance().buildFindCalendarRestricted(startTimeStr, endTimeStr, calendarFolderName, true, searchText);
			}
			
			// send a valid ews xml request in the message body
			postMethod.setRequestBody(requestBody);

			httpClient.executeMethod(postMethod);
			// retrieve response status
			int status = postMethod.getStatusCode();
			if (status != 200)
			{
				// log response
				xmlData = postMethod.getResponseBodyAsString();
				AppLogger.getLogger().error(xmlData);
				throw new ExchangeGeneralException("status: " + status);
			}
				
			//read data
			xmlData = postMethod.getResponseBodyAsString();
			AppLogger.getLogger().debug(xmlData);
			//convert data
		
			ArrayList evtList = parseEvents(xmlData);
			if(evtList == null)
				throw new ExchangeGeneralException("response parse failed");
			
			// Pruning goes through the iterator's remove so the list can shrink while it is
			// walked; removing through the list itself inside this loop would throw
			// ConcurrentModificationException.
			Iterator it = evtList.iterator();
			while(it.hasNext()) {
				CalendarEventDTO eventBean = (CalendarEventDTO)it.next();
				if(!eventBean.isVisible())
					it.remove();
			}
			
			return evtList;
		} catch (IOException e) {
			throw new ExchangeConnectionException("can't connect to: " + exchangeHost);
		} 
		

	}
	
	/**
	 * Creates event item in exchange.
	 * 
	 */
	public String[] createEvent(CalendarEventDTO eventBean) throws ExchangeGeneralException {
		// Sends invitations by default; call createEventItem with false to create the item without
		// them.
		return createEventItem(eventBean, true);
	}
	
	/**
	 * Creates event item in exchange.
	 * 
	 */
	public String[] createEventItem(CalendarEventDTO eventBean, boolean sendInvitations) throws ExchangeGeneralException {
		
		
		try {
			String ewsMethodUrl = baseUrl + "ews/" + "Exchange.asmx";
			
			HttpClient httpClient = ExchangeUtils.createHttpClient(ewsMethodUrl, exchangeHost, domain, mailboxName, calendarFolderName, userName, password, useSsl, proxyAuthRequired, useProxy, proxyHost, targetMailbox);
			
			// Create a method instance.
			PostMethod postMethod = new PostMethod(ewsMethodUrl);
			// there is no Base64 encoding for xml soap requests			
			postMethod.addRequestHeader("Content-Type","text/xml; charset=utf-8");
			
			// Only the opening of the CreateItem envelope comes from the builder; the Items block
			// and then the closing CreateItem, Body and Envelope tags are appended below, and that
			// order must be kept.
			String request = EwsRequestBuilder.getInstance().buildCreateCalendarItem(sendInvitations);
			
			//format dates
	        XMLGregorianCalendar startCalendar = DateConverter.toXmlGregorianCalendar(eventBean.getStartDate(), null);	
	        // Start and end dates are converted without a null check, so the DTO must carry both
	        // before creation.
	        XMLGregorianCalendar endCalendar = DateConverter.toXmlGregorianCalendar(eventBean.getEndDate(),null);	
			String startStr = ExchangeUtils.formatDateTime(startCalendar);	
			String endStr = ExchangeUtils.formatDateTime(endCalendar);	
			String calendarXml = buildCalendarItemXml(eventBean, startStr, endStr);

			request += calendarXml;
			request += "</CreateItem></soap:Body></soap:Envelope>";
			
			// send a valid ews xml request in the message body
			postMethod.setRequestBody(request);
			

			// Execute the method.
			httpClient.executeMethod(postMethod);

			// retrieve response status
			int status = postMethod.getStatusCode();
			
			if (status != 200)
			{
				AppLogger.getLogger().error("status: " + status);
				// log response
				String msg = postMethod.getResponseBodyAsString();
				AppLogger.getLogger().error(msg);
				throw new ExchangeGeneralException("status: " + status);
			}
			
			String xmlRsp = postMethod.getResponseBodyAsString();
			
	        AppLogger.getLogger().debug(xmlRsp);
	        // Reads the Id and ChangeKey of the first t:ItemId in the reply; both are needed later
	        // to update the same item.
	        String[] ids = parseItemIdAndChangeKey(xmlRsp);
	        
	        // A 200 reply without any t:ItemId is turned into an InternalException carrying the
	        // raw reply body.
	        if(ids == null) {
	        	throw new InternalException(postMethod.getResponseBodyAsString());
	        }
	        
	        
	        
			return ids;
			
		} catch (IOException e) {
			throw new ExchangeConnectionException("can't connect to: " + exchangeHost);
		} 
	}

	/**
	 * Updates event item in exchange.
	 * 
	 */
	public String[] updateEvent(CalendarEventDTO eventBean, AttendeeUpdateMode updateMode) throws ExchangeGeneralException {
		
		
		try {
			String ewsMethodUrl = baseUrl + "ews/" + "Exchange.asmx";
			
			HttpClient httpClient = ExchangeUtils.createHttpClient(ewsMethodUrl, exchangeHost, domain, mailboxName, calendarFolderName, userName, password, useSsl, proxyAuthRequired, useProxy, proxyHost, targetMailbox);

			
			// Create a method instance.
			PostMethod postMethod = new PostMethod(ewsMethodUrl);
			// there is no Base64 encoding for xml soap requests			
			postMethod.addRequestHeader("Content-Type","text/xml; charset=utf-8");
			
			String request = null;
			// Without an update mode the plain UpdateItem opening is used; with one, the opening
			// is built from the mode's request option.
			if(updateMode == null) {
				request = EwsRequestBuilder.getInstance().buildUpdateItemStart();
			}
			else
				request = EwsRequestBuilder.getInstance().buildUpdateItemStartWithInvitations(updateMode.getRequestOption());
			
			//format dates
			String startStr = null;
			// Dates are optional on update: a null date leaves its string null, and
			// buildUpdateItemXml then writes no Start or End field for it.
			if(eventBean.getStartDate() != null) {
		        XMLGregorianCalendar startCalendar = DateConverter.toXmlGregorianCalendar(eventBean.getStartDate(), null);	
				startStr = ExchangeUtils.formatDateTime(startCalendar);	
			}
			String endStr = null;
			if(eventBean.getEndDate() != null) {
		        XMLGregorianCalendar endCalendar = DateConverter.toXmlGregorianCalendar(eventBean.getEndDate(),null);	
				endStr = ExchangeUtils.formatDateTime(endCalendar);	
			}
			
			// The item XML ends with </t:ItemChange> but buildUpdateItemXml writes no opening tag
			// for it, so that opening must come from the builder's start string; only ItemChanges
			// and the envelope are closed here.
			String calendarXml = buildUpdateItemXml(eventBean, startStr, endStr,updateMode);

			request += calendarXml;
			request += "</ItemChanges></UpdateItem></soap:Body></soap:Envelope>";
			
			// send a valid ews xml request in the message body
			postMethod.setRequestBody(request);
			

			// Execute the method.
			httpClient.executeMethod(postMethod);

			// retrieve response status
			int status = postMethod.getStatusCode();
			
			if (status != 200)
			{
				AppLogger.getLogger().error("status: " + status);
				// log response
				String msg = postMethod.getResponseBodyAsString();
				AppLogger.getLogger().error(msg);
				throw new ExchangeGeneralException("status: " + status);
			}
			
			String xmlRsp = postMethod.getResponseBodyAsString();
			
	        AppLogger.getLogger().debug(xmlRsp);
	        String[] ids = parseItemIdAndChangeKey(xmlRsp);
	        
	        if(ids == null) {
	        	throw new InternalException(postMethod.getResponseBodyAsString());
	        }
	        
	        
	        
			return ids;
			
		} catch (IOException e) {
			throw new ExchangeConnectionException("can't connect to: " + exchangeHost);
		} 
	}
	
	/**
	 * Writes the CalendarItem for CreateItem with the types namespace as default, so unprefixed
	 * elements such as Subject fall into it; optional text fields are skipped when null, while
	 * ReminderIsSet, Start, End and IsAllDayEvent are always written.
	 */
	private String buildCalendarItemXml(CalendarEventDTO eventBean, String startStr, String endStr) {
		
		StringBuffer bf = new StringBuffer();
		bf.append("<Items>");
		bf.append("<t:CalendarItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
		
		if(eventBean.getSubject() != null) {
			bf.append("<Subject>");
			bf.append(escapeXml(eventBean.getSubject()));
			bf.append("</Subject>");
		}
		if(eventBean.getSensitivity() != null) {
			bf.append("<t:Sensitivity>");
			bf.append(escapeXml(eventBean.getSensitivity()));
			bf.append("</t:Sensitivity>");
		}
		if(eventBean.getBody() != null) {
			bf.append("<Body BodyType=\"Text\">");
			bf.append(escapeXml(eventBean.getBody()));
			bf.append("</Body>");
		}
		// ReminderMinutesBeforeStart is sent only with a set reminder; otherwise just
		// ReminderIsSet false is written.
		if(eventBean.isReminderSet() == true) {
			bf.append("<ReminderIsSet>");
			bf.append(eventBean.isReminderSet());
			bf.append("</ReminderIsSet>");
			bf.append("<ReminderMinutesBeforeStart>");
			bf.append(eventBean.getReminderMinutesBeforeStart());
			bf.append("</ReminderMinutesBeforeStart>");
		}
		else {
			bf.append("<ReminderIsSet>");
			bf.append(eventBean.isReminderSet());
			bf.append("</ReminderIsSet>");
		}
		// Start and End take the caller's preformatted date strings as they are, without escaping.
		bf.append("<Start>");
		bf.append(startStr);
		bf.append("</Start>");
		bf.append("<End>");
		bf.append(endStr);
		bf.append("</End>");
		bf.append("<IsAllDayEvent>");
		if(eventBean.isAllDayEvent())
			bf.append("true");
		else
			bf.append("false");
		bf.append("</IsAllDayEvent>");
		if(eventBean.getFreeBusyStatus() != null) {
			bf.append("<LegacyFreeBusyStatus>");
			bf.append(escapeXml(eventBean.getFreeBusyStatus()));
			bf.append("</LegacyFreeBusyStatus>");
		}
		if(eventBean.getLocation() != null) {
			bf.append("<Location>");
			bf.append(escapeXml(eventBean.getLocation()));
			bf.append("</Location>");
		}
		if(eventBean.getAttendees() != null) {
			// append the attendee list
			appendAttendees(bf, eventBean.getAttendees());
		}
		
		
		// The output of Recurrence.toXml is inserted as markup, not escaped.
		if(eventBean.getRecurrence() != null) {
			// put recurrence node
			bf.append(eventBean.getRecurrence().toXml());
			
		}
		// All-day events get the extra XML from ExchangeUtils.buildAllDayEventXml after the
		// recurrence, in addition to IsAllDayEvent true.
		if(eventBean.isAllDayEvent()) {
			bf.append(ExchangeUtils.buildAllDayEventXml());
		}
		
		bf.append("</t:CalendarItem></Items>");
		return bf.toString();
	}
	
	/**
	 * Writes the required and optional attendee blocks for CreateItem; each block walks the whole
	 * list and picks attendees by type, 1 for required and 3 for optional, so other types are left
	 * out. A block is written only when hasRequired or hasOptional reports attendees of that kind.
	 */
	private void appendAttendees(StringBuffer bf, AttendeeList attendees) {
		
		if(attendees.hasRequired()) {
			// put required attendees if present
			bf.append("<RequiredAttendees>");
			for(int i = 0; i < attendees.size(); i++) {
				ExchangeEventAttendeeDTO attnde = (ExchangeEventAttendeeDTO)attendees.get(i);
				
					// type 1: required attendee
					if(attnde.getType() == 1) {
				
						bf.append("<Attendee><Mailbox><EmailAddress>");
					bf.append(escapeXml(attnde.getEmailAddr()));
					bf.append("</EmailAddress></Mailbox></Attendee>");
					}
			}
			bf.append("</RequiredAttendees>");
		}
		if(attendees.hasOptional()) {
			bf.append("<OptionalAttendees>");
			for(int i = 0; i < attendees.size(); i++) {
				ExchangeEventAttendeeDTO attnde = (ExchangeEventAttendeeDTO)attendees.get(i);
				
					// type 3: optional attendee
					if(attnde.getType() == 3) {
				
						bf.append("<Attendee><Mailbox><EmailAddress>");
					bf.append(escapeXml(attnde.getEmailAddr()));
					bf.append("</EmailAddress></Mailbox></Attendee>");
					}
			}
			bf.append("</OptionalAttendees>");
		}
		
		
	}
	/**
	 * Same selection by type as appendAttendees, with t: prefixed elements, but each block is
	 * wrapped as an update: SetItemField when updateMode is null or REPLACE, AppendToItemField
	 * when it is APPEND.
	 */
	private void appendAttendeeUpdates(StringBuffer bf, AttendeeList attendees, AttendeeUpdateMode updateMode) {

		if(attendees.hasRequired()) {
			// put required attendees if present

			if(updateMode == null || 
					updateMode.getMode() == AttendeeUpdateMode.REPLACE) {
				//only replace mode
				bf.append("<t:SetItemField><t:FieldURI FieldURI=\"calendar:RequiredAttendees\"/><t:CalendarItem>");
			}
			else if(updateMode.getMode() == AttendeeUpdateMode.APPEND) {
				bf.append("<t:AppendToItemField><t:FieldURI FieldURI=\"calendar:RequiredAttendees\"/><t:CalendarItem>");
			}
			bf.append("<t:RequiredAttendees>");
			for(int i = 0; i < attendees.size(); i++) {
				ExchangeEventAttendeeDTO attnde = (ExchangeEventAttendeeDTO)attendees.get(i);
				
					// type 1: required attendee
					if(attnde.getType() == 1) {
				
						bf.append("<t:Attendee><t:Mailbox><t:EmailAddress>");
					bf.append(escapeXml(attnde.getEmailAddr()));
					bf.append("</t:EmailAddress></t:Mailbox></t:Attendee>");
					}
			}
			
			bf.append("</t:RequiredAttendees>");
			// The closing tags must match the opening chosen above, which is why both use the same
			// mode test.
			if(updateMode == null || 
					updateMode.getMode() == AttendeeUpdateMode.REPLACE) {
				//only replace mode
				bf.append("</t:CalendarItem></t:SetItemField>");
			}
			else if(updateMode.getMode() == AttendeeUpdateMode.APPEND) {
				bf.append("</t:CalendarItem></t:AppendToItemField>");
			}
		}
		if(attendees.hasOptional()) {

			if(updateMode == null || 
					updateMode.getMode() == AttendeeUpdateMode.REPLACE) {
				//only replace mode
				bf.append("<t:SetItemField><t:FieldURI FieldURI=\"calendar:OptionalAttendees\"/><t:CalendarItem>");
			}
			else if(updateMode.getMode() == AttendeeUpdateMode.APPEND) {
				bf.append("<t:AppendToItemField><t:FieldURI FieldURI=\"calendar:OptionalAttendees\"/><t:CalendarItem>");
			}
			bf.append("<t:OptionalAttendees>");
			for(int i = 0; i < attendees.size(); i++) {
				ExchangeEventAttendeeDTO attnde = (ExchangeEventAttendeeDTO)attendees.get(i);
				
					// type 3: optional attendee
					if(attnde.getType() == 3) {
				
						bf.append("<t:Attendee><t:Mailbox><t:EmailAddress>");
					bf.append(escapeXml(attnde.getEmailAddr()));
					bf.append("</t:EmailAddress></t:Mailbox></t:Attendee>");
					}
			}
			
			bf.append("</t:OptionalAttendees>");
			if(updateMode == null || 
					updateMode.getMode() == AttendeeUpdateMode.REPLACE) {
				//only replace mode
				bf.append("</t:CalendarItem></t:SetItemField>");
			}
			else if(updateMode.getMode() == AttendeeUpdateMode.APPEND) {
				bf.append("</t:CalendarItem></t:AppendToItemField>");
			}
		}
		
		
	}	
	
	/**
	 * Parses ItemId and ChangeKey from ews response xml.
	 * 
	 */
	private String[] parseItemIdAndChangeKey(String data) {
	
		// Only the first t:ItemId found is used; the result is the pair {Id, ChangeKey}, or null
		// when the reply has none.
		Element root = XmlNodes.parse(data);
		
		// get ItemId
		Node node = XmlNodes.findNode(root, "t:ItemId");
		if(node != null) {
			// attributes come as Id="..." and ChangeKey="..."
			String id = node.getAttributes().item(1).toString();
			String changeKey = node.getAttributes().item(0).toString();
			AppLogger.getLogger().debug(id);
			AppLogger.getLogger().debug(changeKey);
			// Same slicing as in parseEvents: ChangeKey="X" has length 13, so substring(11, 12)
			// gives X.
			id = id.substring(4, id.length()-1);
			changeKey = changeKey.substring(11, changeKey.length()-1);
			AppLogger.getLogger().debug(id);
			AppLogger.getLogger().debug(changeKey);
			String[] ids = new String[2];
			ids[0] = id;
			ids[1] = changeKey;
			return ids;
		}
		
		return null;
	}
	
	
	/**
	 * Builds one ItemChange body: the item id, then one SetItemField per non-null field, then the
	 * attendee updates; Subject and Sensitivity are set inside a Message element, while Location,
	 * Recurrence, Start and End go inside CalendarItem.
	 */
	public String buildUpdateItemXml(CalendarEventDTO evtBean, String startStr, String endStr, AttendeeUpdateMode updateMode) {
		
		StringBuffer bf = new StringBuffer();
	
		
		// Without both Id and ChangeKey the method returns the literal text missingID instead of
		// XML, and updateEvent appends that text to its request unchanged.
		if(evtBean.getId() == null || evtBean.getChangeKey() == null)
			return "missingID";

		bf.append("<t:ItemId Id=\"" + escapeXml(evtBean.getId()) + "\" ChangeKey=\"" + escapeXml(evtBean.getChangeKey()) + "\"/>");
		
		bf.append("<t:Updates>");
		
		if(evtBean.getSensitivity() != null) {
			
			appendSetItemField(bf, "item:Sensitivity", "t:Sensitivity", evtBean.getSensitivity());
		}
		
		if(evtBean.getSubject() != null) {
			appendSetItemField(bf, "item:Subject", "t:Subject", evtBean.getSubject());
			
			
		}
		if(evtBean.getLocation() != null) {
			appendCalendarItemField(bf, "calendar:Location", "t:Location", evtBean.getLocation());
			
			
		}
		// Body is written inline rather than through appendSetItemField because that helper cannot
		// add the BodyType attribute.
		if(evtBean.getBody() != null) {
			bf.append("<t:SetItemField>");
			bf.append("<t:FieldURI FieldURI=\"item:Body\"/>");
			bf.append("<t:Message>");
			bf.append("<t:Body BodyType=\"Text\">" + escapeXml(evtBean.getBody()) + "</" + "t:Body" + ">");
			bf.append("</t:Message>");
			bf.append("</t:SetItemField>");
		}
		if(evtBean.getRecurrence() != null) {
			// put recurrence node
			bf.append("<t:SetItemField>");
			bf.append("<t:FieldURI FieldURI=\"calendar:Recurrence\"/>");
			bf.append("<t:CalendarItem>");
			bf.append(evtBean.getRecurrence().toXml());
			bf.append("</t:CalendarItem>");
			bf.append("</t:SetItemField>");
		}

		if(startStr != null) {
			appendCalendarItemField(bf, "calendar:Start", "t:Start", startStr);
			
		}		
		if(endStr != null) {
			appendCalendarItemField(bf, "calendar:End", "t:End", endStr);
			
		}
		

		// append attendee updates, if an attendee list is set
		if(evtBean.getAttendees() != null) {
			appendAttendeeUpdates(bf, evtBean.getAttendees(), updateMode);

		}
		
		
		bf.append("</t:Updates>");
		bf.append("</t:ItemChange>");

		return bf.toString();
	}
	/**
	 * fieldUri holds the FieldURI value, for example "item:Subject", and is written without
	 * escaping.
	 */
	private void appendSetItemField(StringBuffer bf, String fieldUri, String name, String value) {
		bf.append("<t:SetItemField>");
		bf.append("<t:FieldURI FieldURI=\"" + fieldUri + "\"/>");
		bf.append("<t:Message>");
		// The value is escaped but the element name is not, so name must already be a valid tag
		// such as t:Subject.
		bf.append("<" + name + ">" + escapeXml(value) + "</" + name + ">");
		bf.append("</t:Message>");
		bf.append("</t:SetItemField>");
	}
	/**
	 * Like appendSetItemField but wraps the value in t:CalendarItem, for calendar: field URIs such
	 * as calendar:Location or calendar:Start.
	 */
	private void appendCalendarItemField(StringBuffer bf, String fieldUri, String name, String value) {
		bf.append("<t:SetItemField>");
		bf.append("<t:FieldURI FieldURI=\"" + fieldUri + "\"/>");
		bf.append("<t:CalendarItem>");
		bf.append("<" + name + ">" + escapeXml(value) + "</" + name + ">");
		bf.append("</t:CalendarItem>");
		bf.append("</t:SetItemField>");
	}

	/**
	 * Escapes the five XML special characters, e.g. "a<b & 'c'" becomes "a&lt;b &amp;
	 * &apos;c&apos;". A null value returns null.
	 */
	private static String escapeXml(String value) {
		if(value == null)
			return null;
		// The input length is only the starting capacity; the buffer grows when entities make the
		// output longer.
		StringBuffer out = new StringBuffer(value.length());
		for(int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch(c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * This method gets full Calendar Event Item
	 * 
	 */
	public CalendarEventDTO getEvent(String id) throws ExchangeGeneralException {
		
		String xmlData = null;
		ArrayList evtList = null;
		
		try {
			
			AppLogger.getLogger().debug("getting full event: " + id);
			
			String ewsMethodUrl = baseUrl + "ews/" + "Exchange.asmx";
			
			HttpClient httpClient = ExchangeUtils.createHttpClient(ewsMethodUrl, exchangeHost, domain, mailboxName, calendarFolderName, userName, password, useSsl, proxyAuthRequired, useProxy, proxyHost, targetMailbox);

			
			// Create a method instance.
			PostMethod postMethod = new PostMethod(ewsMethodUrl);
			
			// there is no Base64 encoding for xml soap requests			
			postMethod.addRequestHeader("Content-Type","text/xml; charset=utf-8");
			
			// send a valid ews xml request in the message body
			postMethod.setRequestBody(EwsRequestBuilder.getInstance().buildGetItemRequest(id));

			httpClient.executeMethod(postMethod);
			// retrieve response status
			int status = postMethod.getStatusCode();
			if (status != 200)
			{
				// log response
				xmlData = postMethod.getResponseBodyAsString();
				AppLogger.getLogger().error(xmlData);
				throw new ExchangeGeneralException("status: " + status);
			}
				
			//read data
			xmlData = postMethod.getResponseBodyAsString();
			AppLogger.getLogger().debug(xmlData);
			//convert data
		
			evtList = parseEvents(xmlData);
		} catch (IOException e) {
			throw new ExchangeConnectionException("can't connect to: " + exchangeHost);
		} 
		catch (Exception e) {
			// Any other exception, including the ExchangeGeneralException thrown above for a
			// non-200 status, is logged and rethrown as a new ExchangeGeneralException with the
			// same message.
			AppLogger.getLogger().error(e.getMessage(), e);
			throw new ExchangeGeneralException(e.getMessage());
			
		}
		// A reply without Items or with none in it (an unknown id) is reported as such.
		if(evtList == null || evtList.isEmpty())
			throw new ExchangeGeneralException("event not found: " + id);
		// Only the first parsed item is returned; its attendees and organizer are then read from
		// the same reply text, since parseEvents does not map them.
		CalendarEventDTO evtBean = (CalendarEventDTO)evtList.get(0);
		
		parseAttendees(xmlData, evtBean);
		return evtBean;
	}
	
	/**
	 * Adds attendees and the organizer email from the first t:RequiredAttendees,
	 * t:OptionalAttendees and t:Organizer nodes in the reply. Each attendee's first child is taken
	 * as its Mailbox, whose children at index 0 and 1 are read as name and email, so whitespace
	 * text nodes between these elements would shift the indexes.
	 */
	private void parseAttendees(String xmlResponse, CalendarEventDTO eventBean) {
		
		
		Element root = XmlNodes.parse(xmlResponse);

		
		// required attendees
		Node nodeRequiredAttendees = XmlNodes.findNode(root, "t:RequiredAttendees");
		if(nodeRequiredAttendees != null) {
			NodeList attendeeNodes = nodeRequiredAttendees.getChildNodes();
			
			AppLogger.getLogger().debug("number of req attendees: " + attendeeNodes.getLength());
			// iterate through all items
			for(int i = 0; i < attendeeNodes.getLength(); i++) {

				// iterate through properties
				Node propNode = attendeeNodes.item(i);
				Node mailboxNode = propNode.getFirstChild();
				NodeList attendeeProps = mailboxNode.getChildNodes();
				Node nameNode = attendeeProps.item(0);
				Node emailNode = attendeeProps.item(1);
				ExchangeEventAttendeeDTO attendeeBean = new ExchangeEventAttendeeDTO();
				attendeeBean.setDisplayName(nameNode.getTextContent());
				attendeeBean.setEmailAddr(emailNode.getTextContent());
				// type 1: required attendee
				attendeeBean.setType(1);
				eventBean.addAttendee(attendeeBean);

			}
		}
		// optional attendees
		Node nodeOptionalAttendees = XmlNodes.findNode(root, "t:OptionalAttendees");
		if(nodeOptionalAttendees != null) {
			NodeList attendeeNodes = nodeOptionalAttendees.getChildNodes();
			
			AppLogger.getLogger().debug("number of req attendees: " + attendeeNodes.getLength());
			// iterate through all items
			for(int i = 0; i < attendeeNodes.getLength(); i++) {

				// iterate through properties
				Node propNode = attendeeNodes.item(i);
				Node mailboxNode = propNode.getFirstChild();
				NodeList attendeeProps = mailboxNode.getChildNodes();
				Node nameNode = attendeeProps.item(0);
				Node emailNode = attendeeProps.item(1);
				ExchangeEventAttendeeDTO attendeeBean = new ExchangeEventAttendeeDTO();
				attendeeBean.setDisplayName(nameNode.getTextContent());
				attendeeBean.setEmailAddr(emailNode.getTextContent());
				// type 3: optional attendee
				attendeeBean.setType(3);
				eventBean.addAttendee(attendeeBean);

			}
		}
		Node node = XmlNodes.findNode(root, "t:Organizer");
		if(node != null) {
			NodeList orgNodes = node.getFirstChild().getChildNodes();
			// Index 1 of the Organizer mailbox's children is read as the email address, the same
			// name-then-address order used for attendees.
			Node addrNode = orgNodes.item(1);
	
			eventBean.setOrganizerEmail(addrNode.getTextContent());
			
		}
		
	
	}
	
	/**
	 * This method gets user availability data
	 * @return String representation of availability 
	 * of each user, merged into one string
	 * 
	 */
	public String getUserAvailabilityData(Date startTime, Date endTime, int intervalMinutes, 
			ExchangeEventAttendeeDTO attendeeBean) throws ExchangeGeneralException {

		String xmlData = null;
		
		try {
			
			AppLogger.getLogger().debug("getting user availability data for: " + attendeeBean.getEmailAddr());
			String startStr = null;
			String endStr = null;
			// Both dates are required and are formatted with formatAvailabilityDateTime, not the
			// formatDateTime used for calendar items; the exception for a missing date is caught
			// below and rethrown with the same message.
			if(startTime != null && endTime != null) {
		        XMLGregorianCalendar startCal = DateConverter.toXmlGregorianCalendar(startTime, null);	
		        startStr = ExchangeUtils.formatAvailabilityDateTime(startCal);	
		        XMLGregorianCalendar endCal = DateConverter.toXmlGregorianCalendar(endTime, null);	
		        endStr = ExchangeUtils.formatAvailabilityDateTime(endCal);
			}
			else {
				throw new ExchangeGeneralException("Invalid parameters for getUserAvailabilityData, null startDate or endDate");
			}
			
			String ewsMethodUrl = baseUrl + "ews/" + "Exchange.asmx";
			
			HttpClient httpClient = ExchangeUtils.createHttpClient(ewsMethodUrl, exchangeHost, domain, mailboxName, calendarFolderName, userName, password, useSsl, proxyAuthRequired, useProxy, proxyHost, targetMailbox);

			
			// Create a method instance.
			PostMethod postMethod = new PostMethod(ewsMethodUrl);
			
			// there is no Base64 encoding for xml soap requests			
			postMethod.addRequestHeader("Content-Type","text/xml; charset=utf-8");
			
			// send a valid ews xml request in the message body
			postMethod.setRequestBody(EwsRequestBuilder.getInstance().buildGetUserAvailability(
					startStr, endStr, intervalMinutes, attendeeBean));

			httpClient.executeMethod(postMethod);
			// retrieve response status
			int status = postMethod.getStatusCode();
			if (status != 200)
			{
				// log response
				xmlData = postMethod.getResponseBodyAsString();
				AppLogger.getLogger().error(xmlData);
				throw new ExchangeGeneralException("status: " + status);
			}
				
			//read data
			xmlData = postMethod.getResponseBodyAsString();
			AppLogger.getLogger().debug(xmlData);
			//convert data
			xmlData = parseMergedFreeBusy(xmlData);
			return xmlData;

		} catch (IOException e) {
			throw new ExchangeConnectionException("can't connect to: " + exchangeHost);
		} 
		catch (Exception e) {
			AppLogger.getLogger().error(e.getMessage(), e);
			throw new ExchangeGeneralException(e.getMessage());
			
		}
		
	}
	
	/**
	 * Returns the text of the first MergedFreeBusy element, looked up by that name without the t:
	 * prefix used for other lookups.
	 */
	private String parseMergedFreeBusy(String result) {
		
		Element root = XmlNodes.parse(result);

		
		Node nodeXMLData = XmlNodes.findNode(root, "MergedFreeBusy");

		String availabilityData = nodeXMLData.getTextContent();
		AppLogger.getLogger().debug("availabilityDataStr: " + availabilityData);
		return availabilityData;
	}
	
	/**
	 * Sends a response to the meeting request identified by meetingReqId and changeKey, with
	 * operation passed unchanged to buildRespondToInvitation; the reply body is only logged, and a
	 * 200 status is the only check of success.
	 */
	public void respondToMeetingRequest(String meetingReqId, String changeKey, String operation) throws ExchangeGeneralException {
		

		String xmlData = null;
		
		try {
			
			AppLogger.getLogger().debug("meetingReqOperation: " + operation + 
					" meetingReqId: " + meetingReqId + " changeKey: " + changeKey);
			
			String ewsMethodUrl = baseUrl + "ews/" + "Exchange.asmx";
			
			HttpClient httpClient = ExchangeUtils.createHttpClient(ewsMethodUrl, exchangeHost, domain, mailboxName, calendarFolderName, userName, password, useSsl, proxyAuthRequired, useProxy, proxyHost, targetMailbox);

			
			// Create a method instance.
			PostMethod postMethod = new PostMethod(ewsMethodUrl);
			
			// there is no Base64 encoding for xml soap requests			
			postMethod.addRequestHeader("Content-Type","text/xml; charset=utf-8");
			
			// send a valid ews xml request in the message body
			postMethod.setRequestBody(EwsRequestBuilder.getInstance().buildRespondToInvitation(meetingReqId, changeKey, operation));

			httpClient.executeMethod(postMethod);
			// retrieve response status
			int status = postMethod.getStatusCode();
			if (status != 200)
			{
				// log response
				xmlData = postMethod.getResponseBodyAsString();
				AppLogger.getLogger().error(xmlData);
				throw new ExchangeGeneralException("status: " + status);
			}
				
			//read data
			xmlData = postMethod.getResponseBodyAsString();
			AppLogger.getLogger().debug(xmlData);

		} catch (IOException e) {
			throw new ExchangeConnectionException("can't connect to: " + exchangeHost);
		} 
		catch (Exception e) {
			AppLogger.getLogger().error(e.getMessage(), e);
			throw new ExchangeGeneralException(e.getMessage());
			
		}
		
	}
	
}
