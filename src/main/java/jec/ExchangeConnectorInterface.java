/*
 * Declares the WebDAV connector operations. They cover meeting-request responses and the listing
 * and changing of emails, contacts, events and tasks. They also cover folder creation and listing,
 * free/busy lookup, and settings for folder names, timeouts, sign-in mode and mail handling.
 * Events are filtered by date range, modification date, count or an EventSearchCriteria; emails by
 * dates, recipient sets, header, paging, filter and Sorter. Lists come back as raw ArrayList, so
 * callers cast each element. The remote calls declare ExchangeGeneralException, while the set...,
 * is... and matching get... settings methods declare none.
 */
package jec;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import jec.dto.AttachmentDTO;
import jec.dto.ExchangeContactDTO;
import jec.dto.ExchangeEmailDTO;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.dto.ExchangeEventDTO;
import jec.dto.ExchangeTaskDTO;
import jec.dto.RecurrenceDTO;
import jec.dto.Sorter;
import jec.dto.UserAvailabilityData;
import jec.framework.exchange.exception.AuthenticationException;
import jec.framework.exchange.exception.ConnectException;
import org.apache.commons.httpclient.HttpException;

/**
 * The WebDAV connector as callers see it; ExchangeConnectorFactory returns an ExchangeConnector
 * behind it.
 */
public interface ExchangeConnectorInterface {

    /**
     * The names come as a raw ArrayList, so their element type is unchecked.
     */
    void setUserDefinedFields(ArrayList names);
    void accept(ExchangeEmailDTO eventItem) throws ExchangeGeneralException;
    /**
     * The values draftHandlingMode accepts are not defined in this interface.
     */
    void accept(ExchangeEmailDTO eventItem, int draftHandlingMode) throws ExchangeGeneralException;
    void decline(ExchangeEmailDTO eventItem) throws ExchangeGeneralException;
    void tentative(ExchangeEmailDTO eventItem) throws ExchangeGeneralException;
    void removeFromCalendar(ExchangeEmailDTO eventItem) throws ExchangeGeneralException;
    ArrayList getEmails(Date since) throws ExchangeGeneralException;
    ArrayList getEmails(Date since, HashSet includedRecipients, HashSet excludedRecipients, int sinceId) throws ExchangeGeneralException;
    void createOrUpdateEmail(ExchangeEmailDTO email) throws ExchangeGeneralException;
    void sentEmail(String emailId) throws ExchangeGeneralException;
    void sendEmail(ExchangeEmailDTO email) throws ExchangeGeneralException;
    void addPublicContact(ExchangeContactDTO contactItem) throws ExchangeGeneralException;
    /**
     * Public contacts go either through the boolean flag or through addPublicContact and
     * updatePublicContact.
     */
    void addContact(ExchangeContactDTO contactItem, boolean isPublicContact) throws ExchangeGeneralException;
    void addContact(ExchangeContactDTO contactItem) throws ExchangeGeneralException;
    ArrayList getContacts() throws ExchangeGeneralException;
    ArrayList getContacts(Date date) throws ExchangeGeneralException;
    ArrayList getContacts(int startIndex, int count) throws ExchangeGeneralException;
    void updatePublicContact(ExchangeContactDTO contactItem) throws ExchangeGeneralException;
    void updateContact(ExchangeContactDTO contactItem) throws ExchangeGeneralException;
    /**
     * This form also takes the public root and public contacts folder names.
     */
    void updateContact(ExchangeContactDTO contactItem, boolean isPublic, String publicRootFolder, String publicContactsFolder) throws ExchangeGeneralException;
    ArrayList getEvents(Date startDate, Date endDate, int count) throws ExchangeGeneralException;
    /**
     * getEvents(start, end, null) does not compile, because the Date and EventSearchCriteria
     * overloads both accept null and neither is more specific, so the null needs a cast. The int
     * overload drops out, since null cannot be an int.
     */
    ArrayList getEvents(Date startDate, Date endDate, Date updateDate) throws ExchangeGeneralException;
    ArrayList getRootFolders() throws ExchangeGeneralException;
    ArrayList getFolders(String name) throws ExchangeGeneralException;
    ArrayList getEvents(Date startDate, Date endDate) throws ExchangeGeneralException;
    /**
     * getEvents(null) picks the EventSearchCriteria overload, since null cannot be an int.
     */
    ArrayList getEvents(int count) throws ExchangeGeneralException;
    /**
     * A criteria object only exists with valid, non-null patterns, because its constructor throws
     * InvalidSearchCriteriaException otherwise.
     */
    ArrayList getEvents(EventSearchCriteria searchCriteria) throws ExchangeGeneralException;
    ArrayList getEvents(Date startRange, Date endRange, EventSearchCriteria searchCriteria) throws ExchangeGeneralException;
    /**
     * The invite send mode is a plain int, so the compiler does not check its value.
     */
    void addEvent(ExchangeEventDTO event, int inviteSendMode) throws ExchangeGeneralException;
    void addEvent(ExchangeEventDTO event) throws ExchangeGeneralException;
    void sendMeetingRequest(ExchangeEventDTO event) throws ExchangeGeneralException;
    void sendMeetingRequest(ExchangeEventDTO event, int inviteSendMode) throws ExchangeGeneralException;
    void updateEvent(ExchangeEventDTO event) throws ExchangeGeneralException;
    void sendMeetingReqsAndUpdateEvent(ExchangeEventDTO event) throws ExchangeGeneralException;
    void updateEventAndSendMeetingReqs(ExchangeEventDTO event, int inviteSendMode) throws ExchangeGeneralException;
    void deleteContact(String contactId) throws ExchangeGeneralException;
    void deleteEmail(String emailId) throws ExchangeGeneralException;
    void deleteEvent(String eventId) throws ExchangeGeneralException;
    void setResponseTimeWaitSec(int seconds);
    void setResponseTimeWaitStepIntervalsMS(int ms);
    void setCalendarFolderName(String folderName);
    void setContactsFolderName(String folderName);
    void setPublicContactsFolderName(String folderName);
    void setEmailFolderName(String folderName);
    String getEmailFolderName();
    void setDeletedFolderName(String folderName);
    void setTasksFolderName(String folderName);
    /**
     * The only method here that declares exceptions outside ExchangeGeneralException:
     * AuthenticationException, ConnectException and commons-httpclient HttpException, which
     * callers must handle as well.
     */
    void authenticate() throws ExchangeGeneralException, AuthenticationException, ConnectException, HttpException;
    ArrayList getTasks() throws ExchangeGeneralException;
    void addTask(ExchangeTaskDTO task) throws ExchangeGeneralException;
    void deleteTask(String taskId) throws ExchangeGeneralException;
    void updateTask(ExchangeTaskDTO taskItem) throws ExchangeGeneralException;
    ArrayList getPublicContacts() throws ExchangeGeneralException;
    void setAllDayEventTimeShifter(String shift);
    ExchangeEventDTO getEventByUniqueIdForURL(String uniqueIdOfEvent) throws ExchangeGeneralException;
    ExchangeEventDTO getEventByUid(String uniqueIdOfEvent) throws ExchangeGeneralException;
    /**
     * The folder type is a plain int with no constants defined in this interface.
     */
    void createFolder(String folderName, int type) throws ExchangeGeneralException;
    void setFbaPath(String path);
    void setDomain(String domain);
    void setUseFba(boolean use);
    boolean isGetOnlyUnreadEmails();
    void setGetOnlyUnreadEmails(boolean flag);
    void setSMTPPort(int port);
    /**
     * Returns UserAvailabilityData, unlike the String from the EWS interface's call of the same
     * name; the int is named sinceId here and interval there.
     */
    UserAvailabilityData getUserAvailabilityData(Date startDate, Date endDate, int sinceId, ExchangeEventAttendeeDTO eventAttendee) throws ExchangeGeneralException;
    int getEventHandlerType();
    void setEventHandlerType(int eventHandlerType);
    boolean isSendMeetingReqs();
    void setSendMeetingReqs(boolean sendInvites);
    void setGetFullEmailStr(boolean getFull);
    boolean isGetFullEmailStr();
    boolean isSendMeetingAcceptEmail();
    void setSendMeetingResponseEmail(boolean sendAccepts);
    void setFullTimezonStr4MeetingReq(String fullStr);
    String getFullTimezonStr4MeetingReq();
    String getDraftsFolderName();
    void setDraftsFolderName(String name);
    void setUseNTLMAuthentication(boolean use);
    void setEmailHandlerType(int handlerType);
    ExchangeEmailDTO parseEmailDTOFromEmailMsgFile(String msgFileURL) throws ExchangeGeneralException;
    boolean isSmtpMeetingReqSSL();
    void setSmtpMeetingReqSSL(boolean smtpMeetingReqSSL);
    AttachmentDTO[] getAttachments(String eventId) throws ExchangeGeneralException;
    ArrayList getEmailByUid(String eventId) throws ExchangeGeneralException;
    ArrayList getEmails(Date after, Date before, int startNumber, int endNumber) throws ExchangeGeneralException;
    void updateEventAsRecurrent(String eventId, RecurrenceDTO recurrence) throws ExchangeGeneralException;
    ExchangeContactDTO getContactByUniqueIdForURL(String id, boolean isPublic) throws ExchangeGeneralException;
    ArrayList getEmails(Date after, Date before, HashSet from, HashSet to, String header, int start, int total, int filter, Sorter sorter) throws ExchangeGeneralException;
    /**
     * Adds afterUpdated to the nine-argument form.
     */
    ArrayList getEmails(Date after, Date before, HashSet from, HashSet to, String header, int start, int total, int filter, Sorter sorter, Date afterUpdated) throws ExchangeGeneralException;
    ExchangeTaskDTO getTaskByUniqueIdForURL(String id) throws ExchangeGeneralException;

}
