package jec.calendar;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Pattern;

import jec.EventSearchCriteria;
import jec.ExchangeGeneralException;
import jec.InvalidSearchCriteriaException;
import jec.dto.ExchangeEmailDTO;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.dto.ExchangeEventDTO;
import jec.dto.RecurrenceDTO;
import jec.dto.UserAvailabilityData;
import jec.ews.email.ExchangeMailStore;
import jec.framework.exchange.methods.MailSubmitMethod;
import jec.framework.exchange.webdav.BMoveMethod;
import jec.framework.exchange.webdav.BPropPatchMethod;
import jec.framework.exchange.webdav.DeleteMethod;
import jec.framework.util.DavUtils;
import jec.framework.util.ExchangeUtil;
import jec.framework.util.StringUtil;
import jec.framework.util.XMLUtils;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpRecoverableException;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import jec.utils.AppLogger;
import jec.utils.DateUtils;
import jec.utils.EncodingUtils;

import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.SearchMethod;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;

/**
 * Reads, updates and deletes calendar items of one mailbox over WebDAV, and queries free/busy
 * data.
 */
public class CalendarConnector {

	private String _url;

	private String _prefix;

	private String _mailbox;

	private String _calendarFolderName;

	private String _inboxFolderName;
	
	private String _deletedFolderName;

	private String _username;

	private String _password;

	private String _timezone;

	private boolean _useSSL;

	
	// == wait time for the exchange server response
	
	// == sec to wait for exchange response ( on move method ) 
	private int _responseTimeWaitSec = 2;

	// == waiting intervals in ms while waiting for the response
	private int _responseTimeWaitStepIntervalsMS = 50;

	/**
	 * Prefixed to IO error messages with no separator before the message text, e.g.
	 * "CalendarHelper.getEvents" followed directly by the cause.
	 */
	private String c_ksClassName = "CalendarHelper";

	// used to correct the dates to set/get on allday events
	private String _allDayEventTimeShiftGMTString = null;

	// handler type of the connector that built this one, only logged here
	private int _eventHandlerType;

	// sign-in settings passed to DavUtils.openFolder
	private boolean _useFba = false;
	private boolean _useNtlm = false;
	private String _fbaPath = null;
	private String _domain = null;

	// whether meeting responses are sent, or only saved in the drafts folder
	private boolean _sendAcceptEmail = true;
	private String _draftsFolderName = "drafts";

	/**
	 * 
	 * Used for testing only.
	 */
	public CalendarConnector() {
		// All connection fields stay null, so only methods that need no server, such as the id
		// parsing used by main, work.
		AppLogger.getLogger().warn("CalendarHandler empty constructor, use for testings only");
	}

	
	/**
	 * Initialize the calendar handler
	 * 
	 */
	public CalendarConnector(String url, String prefix, String mailbox, String calendarFolderName,
			String inboxFolderName, String deletedFolderName, String username, String password, String timezone, boolean useSSL, int eventHandlerType) {
		// The url is concatenated directly with the prefix or mailbox, so it needs its own
		// trailing slash.
		_url = url;
		_prefix = prefix;
		_mailbox = mailbox;
		_calendarFolderName = calendarFolderName; // calendar folder in the mail
		// box
		_inboxFolderName = inboxFolderName; // inbox folder in the mail box
		_deletedFolderName = deletedFolderName;
		_username = username;
		_password = password;
		_timezone = timezone;
		_useSSL = useSSL;
		_eventHandlerType = eventHandlerType;

		AppLogger.getLogger().debug("============== Connector information ======================");
		AppLogger.getLogger().debug("base URL: " + _url);
		AppLogger.getLogger().debug("userName: " + _username);
		// The password is never logged; a fixed mask is printed instead.
		AppLogger.getLogger().debug("password: " + "XXXXXXXX");
		AppLogger.getLogger().debug("prefix: " + _prefix);
		AppLogger.getLogger().debug("mailbox: " + _mailbox);
		AppLogger.getLogger().debug("calendarFolderName: " + _calendarFolderName);
		AppLogger.getLogger().debug("inboxFolderName: " + _inboxFolderName);
		AppLogger.getLogger().debug("deletedFolderName: " + _deletedFolderName);
		AppLogger.getLogger().debug("timezone: " + _timezone);
		AppLogger.getLogger().debug("useSSL: " + useSSL);
		AppLogger.getLogger().debug("eventHandlerType: " + _eventHandlerType);
		AppLogger.getLogger().debug("===========================================================");
	} // end constructor

	/**
	 * Retrieves all events between start and end date
	 * 
	 * @throws ExchangeGeneralException
	 */
	public ArrayList getEventsByCriteria(Date startDate, Date endDate, EventSearchCriteria eventSearchCriteria) throws ExchangeGeneralException {
		// Fetches up to 999999 rows (Range "rows=0-999998") and filters them in memory afterwards,
		// so the server applies only the date window.
		ArrayList eventsBeforeFilter = getEventsRange(startDate, endDate, 999999, null);
		ArrayList eventsFilterd = new ArrayList();
		// == FILTER information for subject, location, description
		for (int i = 0; i < eventsBeforeFilter.size(); i++) {
			ExchangeEventDTO exchangeEventDTO = (ExchangeEventDTO) eventsBeforeFilter.get(i);
			// Any operator other than "AND" takes the OR branch. getOperator() must not be null.
			// Each search string is a regular expression that String.matches checks against the
			// whole field, not a substring.
			if (eventSearchCriteria.getOperator().equals("AND")) {
				// In AND mode a null subject, location or description counts as a match. A flag
				// criterion of -1 means "any".
				if ((exchangeEventDTO.getSubject() == null || (exchangeEventDTO.getSubject() != null && exchangeEventDTO.getSubject().matches(eventSearchCriteria.getSubjectSearchStr())))
						&& (exchangeEventDTO.getLocation() == null || (exchangeEventDTO.getLocation() != null && exchangeEventDTO.getLocation().matches(eventSearchCriteria.getLocationSearchStr())))
						&& (exchangeEventDTO.getDescription() == null || (exchangeEventDTO.getDescription() != null && exchangeEventDTO.getDescription().matches(eventSearchCriteria.getDescriptionSearchStr())))
						&& (eventSearchCriteria.getIsAllDayEventSearch() == -1 || (exchangeEventDTO.getIsAllDayEvent() == getBoolean1IsTrue0IsFalse(eventSearchCriteria.getIsAllDayEventSearch())))
						&& (eventSearchCriteria.getIsRecurrentSearch() == -1 || (exchangeEventDTO.getIsRecurrent() == getBoolean1IsTrue0IsFalse(eventSearchCriteria.getIsRecurrentSearch())))) {
					eventsFilterd.add(exchangeEventDTO);
				}
			} // end if(operator.equals("AND")
			else {
				// In OR mode a null field never matches, and a flag criterion of -1 is left out.
				// If every criterion is left out, no event is added.
				if ((exchangeEventDTO.getSubject() != null && exchangeEventDTO.getSubject().matches(eventSearchCriteria.getSubjectSearchStr())
						|| (exchangeEventDTO.getLocation() != null && exchangeEventDTO.getLocation().matches(eventSearchCriteria.getLocationSearchStr()))
						|| (exchangeEventDTO.getDescription() != null && exchangeEventDTO.getDescription().matches(eventSearchCriteria.getDescriptionSearchStr())))
						|| (eventSearchCriteria.getIsAllDayEventSearch() != -1 && (exchangeEventDTO.getIsAllDayEvent() == getBoolean1IsTrue0IsFalse(eventSearchCriteria.getIsAllDayEventSearch())))
						|| (eventSearchCriteria.getIsRecurrentSearch() != -1 && (exchangeEventDTO.getIsRecurrent() == getBoolean1IsTrue0IsFalse(eventSearchCriteria.getIsRecurrentSearch())))) {
					eventsFilterd.add(exchangeEventDTO);
				}
			}
		} // end for
		return eventsFilterd;
	}

	/**
	 * Retrieves all events between start and end date
	 * 
	 * @throws ExchangeGeneralException
	 */
	public ArrayList getEventsRange(Date startDate, Date endDate, int maxRows, Date updateDate) throws ExchangeGeneralException {

		String sEventUrl = null;
		int iStatusCode = 0;

		ArrayList events = new ArrayList();

		try {
			WebdavResource wrFolder = DavUtils.openFolder(_url, _prefix, _mailbox, _calendarFolderName, _username, _password, _useSSL, _useFba, _useNtlm, _fbaPath, _domain);
			HttpClient httpClient = wrFolder.retrieveSessionInstance();

			String sPrefix = "";
			if (_prefix != null && _prefix.length() > 0) {
				sPrefix = _prefix + "/";
			}
			String sFolderUrl = _url + sPrefix + _mailbox + "/" + _calendarFolderName;
			sFolderUrl = sFolderUrl.replaceAll("\\s", "%20");

			// Translate startDate and endDate before using for Exchange
			// interface
			if (startDate != null)
				startDate = DateUtils.getTZCorrectionDateForExchangeSet(startDate, _timezone);
			if (endDate != null)
				endDate = DateUtils.getTZCorrectionDateForExchangeSet(endDate, _timezone);

			String sQuery = "<?xml version=\"1.0\"?>" + "<D:searchrequest xmlns:D = \"DAV:\" xmlns:e = \"http://schemas.microsoft.com/exchange/\">" + "<D:sql>SELECT \"DAV:uid\" FROM \"" + sFolderUrl + "\"";
			// Overlap test: an event is kept when it ends at or after the start and starts at or
			// before the end, so events that only partly fall in the window are included. A null
			// bound drops that side of the test, and two null bounds drop the WHERE clause.
			if (startDate != null || endDate != null) {
				sQuery += " WHERE";
				// The comparison operators are written as &gt; and &lt; because the SQL sits
				// inside the XML request body.
				if (startDate != null)
					sQuery += " \"urn:schemas:calendar:dtend\"&gt;='" + ExchangeUtil.getExchangeCalenderFormattedDate(startDate) + "'";

				if (endDate != null) {
					if (startDate != null)
						sQuery += " AND";
					sQuery += " \"urn:schemas:calendar:dtstart\"&lt;='" + ExchangeUtil.getExchangeCalenderFormattedDate(endDate) + "'";
				}
			}
			// only events changed after the update date
			if (updateDate != null)
				sQuery += (startDate != null || endDate != null ? " AND" : " WHERE") + " \"DAV:getlastmodified\"&gt;'" + DavUtils.formatDate(updateDate) + "'";

			sQuery += "</D:sql></D:searchrequest>";

			AppLogger.getLogger().debug("sQuery: " + sQuery);
			AppLogger.getLogger().debug("sFolderUrl: " + sFolderUrl);
			SearchMethod searchMethod = new SearchMethod(sFolderUrl, sQuery);
			// Range rows are zero-based and inclusive: maxRows 10 sends "rows=0-9".
			searchMethod.addRequestHeader("Range", "rows=0-" + (maxRows - 1));

			iStatusCode = httpClient.executeMethod(searchMethod);
			ExchangeUtil.handleReturnCode(iStatusCode, null);

			Enumeration enumMatchingUrls = searchMethod.getAllResponseURLs();
			int eventsNum = 0; // counter for found events
			ExchangeEventDTO event = null;
			while (enumMatchingUrls != null && enumMatchingUrls.hasMoreElements()) {
				sEventUrl = (String) enumMatchingUrls.nextElement();
				eventsNum++;

				Vector vec = new Vector();
				vec.add("urn:schemas:httpmail:subject");
				vec.add("urn:schemas:calendar:location");
				vec.add("urn:schemas:calendar:alldayevent");
				vec.add("urn:schemas:calendar:dtstart");
				vec.add("urn:schemas:calendar:dtend");
				vec.add("urn:schemas:httpmail:textdescription");
				vec.add("urn:schemas:httpmail:importance");
				vec.add("urn:schemas:httpmail:priority");
				vec.add("http://schemas.microsoft.com/exchange/keywords-utf8");

				AppLogger.getLogger().debug("sEventUrl: " + sEventUrl);

				HashMap hmResultProperties = null;
				// A failed PROPFIND for one event is only logged. That event is skipped and the
				// loop goes on, so eventsNum counts URLs, not returned events.
				try {
					hmResultProperties = ExchangeUtil.propfindMethod(httpClient, ExchangeUtil.encodeBracketsInUrl(sEventUrl), vec);
				} catch (HttpException ex) {
					AppLogger.getLogger().warn(ex.getMessage(), ex);
				} catch (IOException ex) {
					AppLogger.getLogger().warn(ex.getMessage(), ex);
				} catch (ExchangeGeneralException ex) {
					AppLogger.getLogger().warn(ex.getMessage(), ex);
				}

				if (hmResultProperties != null) {
					// == build ExchangeEvent from a DAV object, based on url
					event = getEventFromHmResultProperties(hmResultProperties);
					AppLogger.getLogger().debug("sEventUrl: " + sEventUrl);
					// == set the event unique id from url
					event.setUniqueIdForUrl(getEventUniqueIDFromURL(sEventUrl));
					event.setUrl(sEventUrl);
					// == determine if the event is recurrent
					event.setIsRecurrent(getIsRecurrentEvent(event.getUniqueIdForUrl(), event.getSubject()));
					AppLogger.getLogger().debug("exchangeEvent.setIsRecurrent ok.");
					events.add(event);
				}
			} // end while(enumMatchingUrls != null &&
			// enumMatchingUrls.hasMoreElements())
			AppLogger.getLogger().debug("found " + eventsNum + " events ");
			wrFolder.close();
		} // end try
		catch (URIException urie) {
			ExchangeUtil.handleURIException(urie, null);
		} catch (IOException ioe) {
			throw new ExchangeGeneralException(c_ksClassName + "." + "getEvents" + ioe.getMessage());
		}
		return events;
	} // end getEvents

	/**
	 * Updates event in the calendar.
	 * 
	 * @param a_exEvent
	 * @throws ExchangeGeneralException
	 */
	public void saveEvent(ExchangeEventDTO a_exEvent) throws ExchangeGeneralException {

		// Translate startDate and endDate before using for Exchange interface
		a_exEvent.setStartDate(DateUtils.getTZCorrectionDateForExchangeSet(a_exEvent.getStartDate(), _timezone));

		a_exEvent.setEndDate(DateUtils.getTZCorrectionDateForExchangeSet(a_exEvent.getEndDate(), _timezone));

		// == set the time shift GMT string to modify the ecxchange event
		if (_allDayEventTimeShiftGMTString != null)
			a_exEvent.setAllDayEventTimeShiftGMTString(_allDayEventTimeShiftGMTString);
		// an event without an id gets a new one, which the caller reads from the event afterwards
		if (a_exEvent.getUniqueIdForUrl() == null)
			a_exEvent.setUniqueIdForUrl(UUID.randomUUID().toString());

		String sEventUrl = null;
		int iStatusCode = 0;

		try {
			WebdavResource wrFolder = DavUtils.openFolder(_url, _prefix, _mailbox, _calendarFolderName, _username, _password, _useSSL, _useFba, _useNtlm, _fbaPath, _domain);
			HttpClient httpClient = wrFolder.retrieveSessionInstance();

			String sPrefix = "";
			if (_prefix != null && _prefix.length() > 0) {
				sPrefix = _prefix + "/";
			}
			String sFolderUrl = _url + sPrefix + _mailbox + "/" + _calendarFolderName;
			// Whitespace in the folder part is encoded here, the id is encoded as it is appended.
			sFolderUrl = sFolderUrl.replaceAll("\\s", "%20");

			sEventUrl = sFolderUrl + "/" + EncodingUtils.encodeUrlPart(a_exEvent.getUniqueIdForUrl()) + ".EML";

			// Braces in the id are percent-encoded. \Q…\E is needed because "{" and "}" are regex
			// metacharacters in replaceAll.
			sEventUrl = sEventUrl.replaceAll("\\Q{\\E", "%7B");
			sEventUrl = sEventUrl.replaceAll("\\Q}\\E", "%7D");

			AppLogger.getLogger().debug("eventUrl: " + sEventUrl);

			BPropPatchMethod patchMethod = new BPropPatchMethod(sEventUrl);

			// == timezone of the setting not of the events in exchange.
			if (_timezone != null)
				a_exEvent.setTimezone(_timezone);

			// Null text fields are sent as empty strings rather than left out of the PROPPATCH.
			patchMethod.addPropertyToSet("location", EncodingUtils.escapeXml(a_exEvent.getLocation()), "c", "urn:schemas:calendar:");

			// Dates and the all-day flag are sent as raw XML so they carry the dt:dt type
			// attribute, which addPropertyToSet does not write.
			patchMethod.addXmlElementToSet("<c:dtstart xmlns:c=\"urn:schemas:calendar:\"" + " dt:dt=\"dateTime.tz\"" + " xmlns:dt=\"urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/\">" + a_exEvent.getFormattedStartDate() + "</c:dtstart>");
			patchMethod.addXmlElementToSet("<c:dtend xmlns:c=\"urn:schemas:calendar:\"" + " dt:dt=\"dateTime.tz\"" + " xmlns:dt=\"urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/\">" + a_exEvent.getFormattedEndDate() + "</c:dtend>");
			patchMethod.addXmlElementToSet("<c:alldayevent xmlns:c=\"urn:schemas:calendar:\"" + " dt:dt=\"boolean\"" + " xmlns:dt=\"urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/\">" + a_exEvent.getFormattedAllDayEvent() + "</c:alldayevent>");

			patchMethod.addPropertyToSet("subject", EncodingUtils.escapeXml(a_exEvent.getSubject()), "m", "urn:schemas:httpmail:");
			patchMethod.addPropertyToSet("importance", Integer.toString(a_exEvent.getImportance()), "m", "urn:schemas:httpmail:");
			patchMethod.addPropertyToSet("textdescription", EncodingUtils.escapeXml(a_exEvent.getDescription()), "m", "urn:schemas:httpmail:");
			patchMethod.addPropertyToSet("busystatus", StringUtil.getEmptyStringIfNull(a_exEvent.getBusyStatus()), "c", "urn:schemas:calendar:");
			// Every update writes the appointment message class, whatever the item had before.
			patchMethod.addPropertyToSet("outlookmessageclass", "IPM.Appointment", "e", "http://schemas.microsoft.com/exchange/");
			if (a_exEvent.getCategories() != null) {
				String categories = "";
				for (int i = 0; i < a_exEvent.getCategories().size(); i++)
					categories += "<x:v>" + EncodingUtils.escapeXml(String.valueOf(a_exEvent.getCategories().get(i))) + "</x:v>";
				patchMethod.addXmlElementToSet("<ex:keywords-utf8>" + categories + "</ex:keywords-utf8>");
			}

			iStatusCode = httpClient.executeMethod(patchMethod);
			ExchangeUtil.handleReturnCode(iStatusCode, null);

			wrFolder.close();
		} // end try
		catch (URIException urie) {
			ExchangeUtil.handleURIException(urie, null);
		} catch (IOException ioe) {
			throw new ExchangeGeneralException(c_ksClassName + "." + "updateEvent" + ioe.getMessage());
		}
	}

	/**
	 * get the unique event ID from the url
	 * 
	 * @param url
	 * @return the part of the url after the calendar folder name without the
	 *         .eml extension, lower cased; null if the url does not contain
	 *         the calendar folder name
	 */
	private String getEventUniqueIDFromURL(String url) {
		// == the folder name in the url uses %20 instead of space, so it must be
		// converted to still work ...
		String calendarFolderNameEscaped = _calendarFolderName.replaceAll("\\s", "%20");
		// The id is the text after the folder's own path segment, the folder name and ".eml" taken
		// literally; the segment is compared decoded, as the server may encode more of the name
		// (such as "(") than the space. Example: "…/Team%20Events/Pay%20Date-870112051.EML"
		// gives "pay%20date-870112051". The id stays URL-encoded and lower-cased.
		int idAt = url.lastIndexOf('/') + 1;
		String uniqueID = null;
		if (EncodingUtils.decode(url.substring(0, idAt)).endsWith("/" + EncodingUtils.decode(calendarFolderNameEscaped) + "/")) {
			// strip the ".eml" extension
			uniqueID = EncodingUtils.normalizeUniqueId(url.substring(idAt)).toLowerCase();
			AppLogger.getLogger().debug("uniqueID: " + uniqueID);
		} else
			AppLogger.getLogger().error("eventUniqueID is null");
		return uniqueID;
	}

	/**
	 * An event is treated as recurrent if the last "-" separated part of its
	 * id is a number.
	 * 
	 * @param eventID
	 * @return
	 */
	private boolean getIsRecurrentEvent(String eventID, String eventSubject) {
		// Example: "pay%20date-870112051" splits to a last part of "870112051", which parses, so
		// the event counts as recurrent. A last part beyond the int range fails parseInt and
		// counts as not recurrent.
		String[] strs = eventID.split("-");
		boolean isRecurrentEvent = false;
		// "-".split("-") returns an empty array, so this guard keeps index -1 from being read.
		if (strs.length > 0) {
			String s = strs[strs.length - 1];
			if (s != null) {
				try {
					Integer.parseInt(s);
					isRecurrentEvent = true;
				} catch (NumberFormatException ex) {
					isRecurrentEvent = false;
				}
			}
		}

		AppLogger.getLogger().debug("isRecurrentEvent: " + isRecurrentEvent + " ok");
		return isRecurrentEvent;
	}

	/**
	 * a useful logical method helps to get a boolean from an integer.
	 * 
	 * @param someInt
	 * @return
	 */
	private boolean getBoolean1IsTrue0IsFalse(int someInt) {
		// Only 0 gives false; 1 and every other value give true.
		if (someInt == 0) {
			return false;
		} // end if_01
		else if (someInt == 1) {
			return true;
		} // end else_01
		else
			return true;
	}

	/**
	 * Deletes event from the calendar.
	 */
	public void deleteEvent(String eventFileName) throws ExchangeGeneralException {
		WebdavResource wdr = null;
		try {
			wdr = DavUtils.openFolder(_url, _prefix, _mailbox, _calendarFolderName, _username, _password, _useSSL, _useFba, _useNtlm, _fbaPath, _domain);
		} catch (ExchangeGeneralException ex) {
			throw ex;
		}
		String itemLocationURL = this._url + this._prefix + "/" + this._mailbox + "/" + EncodingUtils.encodeUrlPart(_calendarFolderName + "/" + eventFileName) + ".EML";
		String itemDestinationURL = this._url + this._prefix + "/" + this._mailbox + "/" + this._deletedFolderName + "/";
		String baseLocation = "/" + this._prefix + "/" + this._mailbox + "/" + _calendarFolderName;

		try {
			int status = -1;
			// if the owner of the mail box is the same as the user the event
			// is moved to deleted items.
			if (this._username.equals(this._mailbox)) {
				AppLogger.getLogger().debug("baseLocation: " + baseLocation);
				AppLogger.getLogger().debug("itemDestinationURL: " + itemDestinationURL);
				AppLogger.getLogger().debug("itemLocationURL: " + itemLocationURL);

				BMoveMethod move = new BMoveMethod(baseLocation, itemLocationURL, itemDestinationURL);
				// The move waits up to _responseTimeWaitSec in steps of
				// _responseTimeWaitStepIntervalsMS. The defaults of 2 s and 50 ms give 40 steps.
				move.setResponseTimeWaitStepIntervalsMS(this._responseTimeWaitStepIntervalsMS);
				move.setRsponseTimeWaitSec(_responseTimeWaitSec);

				AppLogger.getLogger().debug("BMoveMethod constructor finished");
				wdr.retrieveSessionInstance().executeMethod(move);
				AppLogger.getLogger().debug("BMoveMethod execute finished");
				status = move.getStatusCode();

			} // end if_01
			// otherwise the event is deleted directly
			else {
				AppLogger.getLogger().info("_username and MailboxName are diffrent, using delete method not moving to deleted items.");
				DeleteMethod deleteMethod = new DeleteMethod(itemLocationURL);
				wdr.retrieveSessionInstance().executeMethod(deleteMethod);
				status = deleteMethod.getStatusCode();
			}

			AppLogger.getLogger().debug("getStatusCode finished");
			AppLogger.getLogger().debug("Delete Status code: " + status);
			// A status rejected by handleReturnCode propagates as ExchangeGeneralException, and so
			// do the HTTP and IO errors below.
			ExchangeUtil.handleReturnCode(status, null);
		} // end try_01
		catch (HttpRecoverableException ex0) {
			throw new ExchangeGeneralException(c_ksClassName + ".deleteEvent " + ex0.getMessage());
		} catch (HttpException ex1) {
			throw new ExchangeGeneralException(c_ksClassName + ".deleteEvent " + ex1.getMessage());
		} catch (IOException ex2) {
			// "ParseResponseTimeOut" means no response arrived in time, so it is logged as a
			// warning rather than thrown.
			if ("ParseResponseTimeOut".equals(ex2.getMessage()))
				AppLogger.getLogger().warn("No Exchange response for delete action.");
			else
				throw new ExchangeGeneralException(c_ksClassName + ".deleteEvent " + ex2.getMessage());
		}

	} // end delete event

	/**
	 * 
	 * @param responseSec
	 */
	public void setResponseTimeWaitSec(int responseSec) {
		_responseTimeWaitSec = responseSec;
	}

	/**
	 * 
	 * @param _calendarFolderName
	 */
	public void setCalendarFolderName(String _calendarFolderName) {
		this._calendarFolderName = _calendarFolderName;
	}

	/**
	 * 
	 * @param responseTimeWaitStepIntervalsMS
	 */
	public void setResponseTimeWaitStepIntervalsMS(int responseTimeWaitStepIntervalsMS) {
		_responseTimeWaitStepIntervalsMS = responseTimeWaitStepIntervalsMS;
	}

	/**
	 * Extended method, used to correct the behaviour off the exchange set get
	 * date on allday events
	 * 
	 * @param allDayEventTimeShift
	 *            : GMT tima shift string like, GMT+2:00, GMT-2:30 etc
	 */
	public void setAllDayEventTimeShift(String allDayEventTimeShift) {
		// Passed on to events only in updateEvent, and only when it is non-null.
		_allDayEventTimeShiftGMTString = allDayEventTimeShift;
	}

	/**
	 * 
	 * @param propPachResult
	 * @return ExchangeEvent
	 */
	ExchangeEventDTO getEventFromHmResultProperties(HashMap propPachResult) {
		ExchangeEventDTO event = new ExchangeEventDTO();

		// NOTE: the time zone correction of the start and end dates is done
		// here.
		Date noTzCorrEnd = ExchangeUtil.getDate(propPachResult.get("e:dtend").toString());
		// Dates read from Exchange get the Get correction, the counterpart of the Set correction
		// applied before queries and updates.
		event.setEndDate(DateUtils.getTZCorrectionDateForExchangeGet(noTzCorrEnd, _timezone));

		AppLogger.getLogger().debug("exchangeEvent.setEndDate ok");
		event.setSubject(propPachResult.get("d:subject").toString());
		AppLogger.getLogger().debug("exchangeEvent.setSubject ok");

		event.setLocation(propPachResult.get("e:location").toString());
		AppLogger.getLogger().debug("exchangeEvent.setLocation ok");

		event.setDescription(propPachResult.get("d:textdescription").toString());
		AppLogger.getLogger().debug("exchangeEvent.setDescription ok");
		// Only the exact value "1" marks an all-day event; anything else leaves the DTO default.
		if (propPachResult.get("e:alldayevent").toString().equals("1")) {
			event.setIsAllDayEvent(true);
		} // end if_3
		AppLogger.getLogger().debug("exchangeEvent.setIsAllDayEvent ok");

		// An unparseable importance falls back to 1. Priority falls back to 5 when it is absent or
		// unparseable.
		int importance = 1;
		try {
			importance = Integer.parseInt(propPachResult.get("d:importance").toString());

		} // end try
		catch (NumberFormatException ex) {
			AppLogger.getLogger().warn("cant parse importance integer setting to 1.");
		} // end catch
		event.setImportance(importance);

		int priority = 5;
		try {
			if (propPachResult.get("d:priority") != null) {
				priority = Integer.parseInt(((propPachResult.get("d:priority").toString())));
			}
		} // end try_02
		catch (NumberFormatException ex) {
			AppLogger.getLogger().warn("cant parse priority integer setting to 5.");
		} // end catch_02
		event.setPriority(priority);
		AppLogger.getLogger().debug("exchangeEvent.setPriority ok.");
		event.setCategories(DavUtils.parseCategories(DavUtils.getProperty(propPachResult, "f:keywords-utf8")));

		Date noTzCorrStart = ExchangeUtil.getDate(propPachResult.get("e:dtstart").toString());
		event.setStartDate(DateUtils.getTZCorrectionDateForExchangeGet(noTzCorrStart, _timezone));
		AppLogger.getLogger().debug("exchangeEvent.setStartDate ok.");
		return event;
	} // end getEventFromHmResultProperties

	/**
	 * Get the availability of a user, for the given period.
	 * 
	 * 
	 * @param startDate
	 * @param endDate
	 * @param intervalMins
	 * @param attendee
	 * @return
	 * @throws ExchangeGeneralException
	 */
	public UserAvailabilityData getAvailability(Date startDate, Date endDate, int intervalMins, ExchangeEventAttendeeDTO attendee) throws ExchangeGeneralException {

		// A null attendee or email address is rejected before any request is made.
		if (!(attendee != null && attendee.getEmailAddr() != null)) {
			throw new ExchangeGeneralException("Attendee or attendee email address is null, please supply attendee with a valid email address for getUserAvailabilityData to work properly");
		}

		String ksMethodName = "getUserAvailabilityData";

		String response = "";

		try {
			WebdavResource wrFolder = DavUtils.openFolder(_url, _prefix, _mailbox, _inboxFolderName, _username, _password, _useSSL, _useFba, _useNtlm, _fbaPath, _domain);
			HttpClient httpClient = wrFolder.retrieveSessionInstance();

			GetMethod getMethod = new GetMethod();

			// Dates are formatted in the JVM default time zone, with no zone suffix and no
			// _timezone correction.
			String startDateAsString = getFormattedDateForAvailability(startDate);
			String endDateAsString = getFormattedDateForAvailability(endDate);
			// /public/?Cmd=freebusy&start=<start>&end=<end>&interval=<mins>&u=SMTP:<email>
			String url = "/public/?Cmd=freebusy&start=" + startDateAsString + "&end=" + endDateAsString + "&interval=" + intervalMins + "&u=SMTP:" + ((attendee != null) ? attendee.getEmailAddr() : "");

			getMethod.setPath(url);
			getMethod.addRequestHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.2; .NET CLR 1.1.4322)");

			httpClient.executeMethod(getMethod);
			response = getMethod.getResponseBodyAsString();

			System.out.println(response);

			getMethod.releaseConnection();

		} // end try
		catch (URIException urie) {
			ExchangeUtil.handleURIException(urie, null);
		} catch (IOException ioe) {
			throw new ExchangeGeneralException(c_ksClassName + "." + ksMethodName + ioe.getMessage());
		}

		UserAvailabilityData userAvailabilityData = new UserAvailabilityData();
		userAvailabilityData.setStartDate(startDate);
		userAvailabilityData.setEndDate(endDate);
		userAvailabilityData.setIntervalMins(intervalMins);

		try {
			/**
			 * <item> <fbdata>3000............................</fbdata> <email>user@mail.example</email> <mrinfo> <type>0</type>
			 * <OldestDeclined>4294967295</OldestDeclined>
			 * <AllowConflicts>0</AllowConflicts><MaxConflicts>0</MaxConflicts><MaxDuration>4294967295</MaxDuration></mrinfo> <quality>0</quality>
			 * </item>
			 */

			Document document = XMLUtils.w3cDocument2JDomDocument(XMLUtils.string2XML(response).getOwnerDocument());
			Namespace namespace = document.getRootElement().getNamespace();

			// The response must have a "recipients" child under its root. The whole document uses
			// the root's namespace.
			Element elm = document.getRootElement().getChild("recipients", namespace);
			List elms = elm.getChildren("item", namespace);
			for (Iterator it = elms.iterator(); it.hasNext();) {
				elm = (Element) it.next();
				if (elm.getChild("email", namespace) != null)
					if (elm.getChild("email", namespace).getText().equals(attendee.getEmailAddr())) {
						userAvailabilityData.setSchedulingDataStr(elm.getChild("fbdata", namespace).getText());
					}
			}

		} catch (JDOMException e) {
			throw new ExchangeGeneralException("Problem while parsing result for get availability: " + e.getMessage());
		} catch (IOException e) {
			throw new ExchangeGeneralException("Problem while parsing result for get availability: " + e.getMessage());
		}

		return userAvailabilityData;

	} // end get availability

	/**
	 * Mapping the date to Exchange directory service get availability interface
	 * formatted date.
	 * 
	 * @param date
	 * @return
	 */
	public String getFormattedDateForAvailability(Date date) {
		// A new formatter per call avoids shared SimpleDateFormat state, which is not thread-safe.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		return df.format(date);
	} // end getFormattedDateForAvailability

	/**
	 * Retrieves event information for specified Event File Name
	 * 
	 * @throws ExchangeGeneralException
	 */
	public ExchangeEventDTO getEventByUniqueIdForUrl(String eventId) throws ExchangeGeneralException {
		ExchangeEventDTO event = null;
		String ksMethodName = "getEventById";
		HttpClient httpClient = null;
		String sEventUrl = null;

		try {
			WebdavResource wrFolder = DavUtils.openFolder(_url, _prefix, _mailbox, _calendarFolderName, _username, _password, _useSSL, _useFba, _useNtlm, _fbaPath, _domain);
			httpClient = wrFolder.retrieveSessionInstance();

			String sPrefix = "";
			if (_prefix != null && _prefix.length() > 0) {
				sPrefix = _prefix + "/";
			}

			String sFolderUrl = _url + sPrefix + _mailbox + "/" + _calendarFolderName;

			sEventUrl = sFolderUrl + "/" + EncodingUtils.encodeUrlPart(eventId) + ".EML";

			sEventUrl = sEventUrl.replaceAll("\\s", "%20");
		} // end try
		catch (URIException urie) {
			ExchangeUtil.handleURIException(urie, null);
		} catch (IOException ioe) {
			throw new ExchangeGeneralException(c_ksClassName + "." + ksMethodName + ioe.getMessage());
		}

		// == get the properties and set the values on the event

		HashMap hmResultProperties = null;
		// Priority is not requested here, so getEventFromHmResultProperties finds no "d:priority"
		// and sets the default of 5.
		Vector vec = new Vector();
		vec.add("urn:schemas:httpmail:subject");
		vec.add("urn:schemas:calendar:location");
		vec.add("urn:schemas:calendar:alldayevent");
		vec.add("urn:schemas:calendar:dtstart");
		vec.add("urn:schemas:calendar:dtend");
		vec.add("urn:schemas:httpmail:textdescription");
		vec.add("urn:schemas:httpmail:importance");
		vec.add("http://schemas.microsoft.com/exchange/keywords-utf8");
		try {
			String evetUrlStr = ExchangeUtil.encodeBracketsInUrl(sEventUrl);
			AppLogger.getLogger().debug(evetUrlStr);

			hmResultProperties = ExchangeUtil.propfindMethod(httpClient, evetUrlStr, vec);
		} catch (HttpException ex) {
			AppLogger.getLogger().warn(ex.getMessage(), ex);
		} catch (IOException ex) {
			AppLogger.getLogger().warn(ex.getMessage(), ex);
		} catch (ExchangeGeneralException ex) {
			AppLogger.getLogger().warn(ex.getMessage(), ex);
		}
		// Returns null when the properties could not be fetched.
		if (hmResultProperties != null) {
			// == build ExchangeEvent from a DAV object, based on url
			event = getEventFromHmResultProperties(hmResultProperties);
			AppLogger.getLogger().debug("sEventUrl: " + sEventUrl);
			// == set the event unique id from url
			event.setUniqueIdForUrl(getEventUniqueIDFromURL(sEventUrl));
			event.setUrl(sEventUrl);
			// == determine if the event is recurrent
			event.setIsRecurrent(getIsRecurrentEvent(event.getUniqueIdForUrl(), event.getSubject()));
			AppLogger.getLogger().debug("exchangeEvent.setIsRecurrent ok.");
		}
		return event;
	} // end getEventById

	/**
	 * FOR TESTING ONLY
	 * 
	 * @param argv
	 */
	public static void main(String argv[]) {
		CalendarConnector h = new CalendarConnector();
		// The name is already encoded, so the whitespace replacement in getEventUniqueIDFromURL
		// leaves it unchanged.
		h.setCalendarFolderName("Team%20Events");
		String url = "http://exchange.example/public/Team%20Events/Pay%20Date-870112051.EML";

		String id = h.getEventUniqueIDFromURL(url);
		System.out.println("id: " + id);
	} // end main

	/**
	 * Sends a meeting request for the given event.
	 * 
	 * @throws ExchangeGeneralException
	 */
	public void sendMeetingRequests(String host, int port, String password, ExchangeEventDTO exchangeEventDTO, String timeZoneAsString, String fullTimeZone, boolean ssl) throws ExchangeGeneralException {
		MeetingRequestHelper.getInstance().sendMeetingRequest(host, port, password, exchangeEventDTO, timeZoneAsString, fullTimeZone, ssl);
	}

	public void setUseFba(boolean useFba) {
		_useFba = useFba;
	}

	public void setUseNtlm(boolean useNtlm) {
		_useNtlm = useNtlm;
	}

	public void setFbaPath(String fbaPath) {
		_fbaPath = fbaPath;
	}

	public void setDomain(String domain) {
		_domain = domain;
	}

	public void setSendAcceptEmail(boolean sendAcceptEmail) {
		_sendAcceptEmail = sendAcceptEmail;
	}

	public void setDraftsFolderName(String draftsFolderName) {
		_draftsFolderName = draftsFolderName;
	}

	/**
	 * url + prefix/ + mailbox + "/" + folder, encoded.
	 */
	private String getFolderUrl(String folder) {
		String sPrefix = (_prefix != null && _prefix.length() > 0) ? _prefix + "/" : "";
		return _url + sPrefix + _mailbox + "/" + EncodingUtils.encodeUrlPart(folder);
	}

	/**
	 * Accepts a meeting request directly: unless responses are switched off, an iCalendar reply
	 * (ACCEPTED) goes over SMTP from the user to the request's sender, at the host part of
	 * exchangeHost.
	 */
	public void acceptMeetingRequest(ExchangeEmailDTO request, String exchangeHost, boolean ssl, int port) throws ExchangeGeneralException {
		if (_sendAcceptEmail)
			MeetingRequestHelper.getInstance().sendReply(exchangeHost, port, ssl, _username, _password, request, "ACCEPTED");
	}

	/**
	 * Saves the reply "Accepted: subject" to the request's sender in the drafts folder, unsent.
	 */
	public void saveAsDraft(ExchangeEmailDTO request) throws ExchangeGeneralException {
		getDraftsStore().createOrUpdateEmail(createReply(request, "Accepted"));
	}

	/**
	 * "decline" and "tentative" make the reply "Declined: subject" or "Tentative: subject" in the
	 * drafts folder and send it, unless responses are switched off; "removefromcalendar" deletes
	 * the calendar events with the request's subject.
	 */
	public void respondToMeetingRequest(ExchangeEmailDTO request, String response) throws ExchangeGeneralException {
		if ("removefromcalendar".equals(response)) {
			try {
				ArrayList events = getEventsByCriteria(null, null, new EventSearchCriteria(Pattern.quote(String.valueOf(request.getSubject())), ".*", ".*", -1, -1));
				// the criteria also let untitled events through; only those with the request's subject go
				for (int i = 0; i < events.size(); i++)
					if (String.valueOf(request.getSubject()).equals(((ExchangeEventDTO) events.get(i)).getSubject()))
						deleteEvent(((ExchangeEventDTO) events.get(i)).getUniqueIdForUrl());
			} catch (InvalidSearchCriteriaException e) {
				throw new ExchangeGeneralException(e.getMessage());
			}
			return;
		}
		ExchangeEmailDTO reply = createReply(request, "decline".equals(response) ? "Declined" : "Tentative");
		if (_sendAcceptEmail)
			getDraftsStore().submitEmail(reply);
		else
			getDraftsStore().createOrUpdateEmail(reply);
	}

	private ExchangeEmailDTO createReply(ExchangeEmailDTO request, String kind) {
		ExchangeEmailDTO reply = new ExchangeEmailDTO();
		reply.setUniqueIdForUrl(kind + "-" + System.currentTimeMillis());
		reply.setSubject(kind + ": " + request.getSubject());
		reply.setTo(request.getFrom());
		reply.setBody(kind + ": " + request.getSubject());
		return reply;
	}

	private ExchangeMailStore getDraftsStore() {
		ExchangeMailStore store = new ExchangeMailStore(_url, _prefix, _mailbox, _draftsFolderName, _username, _password, _useSSL);
		store.setUseFormsAuth(_useFba);
		store.setUseNtlm(_useNtlm);
		store.setOwaAuthPath(_fbaPath);
		store.setDomain(_domain);
		return store;
	}

	/**
	 * Sends the meeting request through the mailbox: it is saved in the drafts folder as a
	 * calendar message to the attendees, with the event's subject, dates, location and description,
	 * and then submitted.
	 */
	public void sendMeetingRequests(ExchangeEventDTO event) throws ExchangeGeneralException {
		StringBuffer to = new StringBuffer();
		for (int i = 0; i < event.getTo().size(); i++)
			to.append(i == 0 ? "" : ", ").append(((ExchangeEventAttendeeDTO) event.getTo().get(i)).getEmailAddr());
		String itemUrl = getFolderUrl(_draftsFolderName) + "/request-" + System.currentTimeMillis() + ".EML";
		try {
			WebdavResource wrFolder = DavUtils.openFolder(_url, _prefix, _mailbox, _draftsFolderName, _username, _password, _useSSL, _useFba, _useNtlm, _fbaPath, _domain);
			HttpClient httpClient = wrFolder.retrieveSessionInstance();
			BPropPatchMethod patchMethod = new BPropPatchMethod(itemUrl);
			patchMethod.addPropertyToSet("contentclass", "urn:content-classes:calendarmessage", "D", "DAV:");
			patchMethod.addPropertyToSet("outlookmessageclass", "IPM.Schedule.Meeting.Request", "e", "http://schemas.microsoft.com/exchange/");
			patchMethod.addPropertyToSet("subject", EncodingUtils.escapeXml(event.getSubject()), "m", "urn:schemas:httpmail:");
			patchMethod.addPropertyToSet("textdescription", EncodingUtils.escapeXml(event.getDescription()), "m", "urn:schemas:httpmail:");
			patchMethod.addPropertyToSet("to", EncodingUtils.escapeXml(to.toString()), "h", "urn:schemas:mailheader:");
			patchMethod.addPropertyToSet("location", EncodingUtils.escapeXml(event.getLocation()), "c", "urn:schemas:calendar:");
			patchMethod.addPropertyToSet("dtstart", event.getFormattedStartDate(), "c", "urn:schemas:calendar:");
			patchMethod.addPropertyToSet("dtend", event.getFormattedEndDate(), "c", "urn:schemas:calendar:");
			DavUtils.checkStatus(httpClient.executeMethod(patchMethod), itemUrl);
			MailSubmitMethod submit = new MailSubmitMethod(getFolderUrl(""), itemUrl, getFolderUrl("##DavMailSubmissionURI##/"));
			httpClient.executeMethod(submit);
			DavUtils.checkStatus(submit.getStatusCode(), itemUrl);
			wrFolder.close();
		} catch (IOException ioe) {
			throw new ExchangeGeneralException(c_ksClassName + ".sendMeetingRequests " + ioe.getMessage());
		}
	}

	/**
	 * The event whose DAV:uid is uid, or null if the calendar has none.
	 */
	public ExchangeEventDTO getEventByUid(String uid) throws ExchangeGeneralException {
		String sFolderUrl = getFolderUrl(_calendarFolderName);
		String href = null;
		try {
			WebdavResource wrFolder = DavUtils.openFolder(_url, _prefix, _mailbox, _calendarFolderName, _username, _password, _useSSL, _useFba, _useNtlm, _fbaPath, _domain);
			SearchMethod searchMethod = new SearchMethod(sFolderUrl, "<?xml version=\"1.0\"?><D:searchrequest xmlns:D = \"DAV:\"><D:sql>SELECT \"DAV:uid\" FROM \"" + sFolderUrl
					+ "\" WHERE \"DAV:uid\" = '" + EncodingUtils.escapeXml(uid).replace("&apos;", "''") + "'</D:sql></D:searchrequest>");
			DavUtils.checkStatus(wrFolder.retrieveSessionInstance().executeMethod(searchMethod), sFolderUrl);
			Enumeration urls = searchMethod.getAllResponseURLs();
			if (urls.hasMoreElements())
				href = (String) urls.nextElement();
			wrFolder.close();
		} catch (IOException ioe) {
			throw new ExchangeGeneralException(c_ksClassName + ".getEventByUid " + ioe.getMessage());
		}
		return href == null ? null : getEventByUniqueIdForUrl(DavUtils.getUniqueIdForUrl(href));
	}

	/**
	 * Makes the event (given by its URL or its uniqueIdForUrl) repeat every day from its start on;
	 * the recurrence has no settings of its own.
	 */
	public void updateEventAsRecurrent(String eventId, RecurrenceDTO recurrence) throws ExchangeGeneralException {
		String sEventUrl = DavUtils.encodeUrl(eventId.startsWith("http") ? eventId : getFolderUrl(_calendarFolderName) + "/" + eventId + ".EML");
		try {
			WebdavResource wrFolder = DavUtils.openFolder(_url, _prefix, _mailbox, _calendarFolderName, _username, _password, _useSSL, _useFba, _useNtlm, _fbaPath, _domain);
			BPropPatchMethod patchMethod = new BPropPatchMethod(sEventUrl);
			patchMethod.addXmlElementToSet("<c:rrule xmlns:c=\"urn:schemas:calendar:\"><x:v xmlns:x=\"xml:\">FREQ=DAILY</x:v></c:rrule>");
			patchMethod.addPropertyToSet("instancetype", "1", "c", "urn:schemas:calendar:");
			DavUtils.checkStatus(wrFolder.retrieveSessionInstance().executeMethod(patchMethod), sEventUrl);
			wrFolder.close();
		} catch (IOException ioe) {
			throw new ExchangeGeneralException(c_ksClassName + ".updateEventAsRecurrent " + ioe.getMessage());
		}
	}

} // end class

