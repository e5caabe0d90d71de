/*
 * Declares the EWS operations callers reach through EwsConnectorFactory. They search, read,
 * create, update and delete calendar events, contacts, tasks and emails. They also cover folders,
 * availability, meeting responses and a remote script run. Searches take an EWSSearchExpression,
 * whose getSearchXmlStr() is a whole Restriction element, optionally with a SortOrder. Items are
 * addressed by id strings, and the delete, read-flag and meeting-response calls also take a change
 * key. Every method except the four setters declares ExchangeGeneralException.
 */
package jec;

import java.util.ArrayList;
import java.util.Date;

import jec.dto.AttachmentDTO;
import jec.dto.AttendeeUpdateMode;
import jec.dto.CalendarEventDTO;
import jec.dto.ContactDTO;
import jec.dto.EWSEmailDTO;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.dto.SortOrder;
import jec.dto.TaskDTO;

/**
 * The EWS connector as callers see it; EwsConnectorFactory returns an EWSConnector behind it.
 */
public interface EWSConnectorInterface {

    /**
     * Unlike every other method here, the setters declare no checked exception.
     */
    void setDomain(String domain);
    void setFolder(String folder);
    /**
     * Lists come back as raw ArrayList, so each element is an Object that the caller must cast to
     * the DTO it expects, and the compiler checks none of those casts.
     */
    ArrayList getAllEvents() throws ExchangeGeneralException;
    ArrayList getEvents(Date startDate, Date endDate) throws ExchangeGeneralException;
    ArrayList getEvents(EWSSearchExpression expression) throws ExchangeGeneralException;
    /**
     * getEvents(null, null) does not compile, because it fits both getEvents(Date, Date) and this
     * overload and neither is more specific, so one argument needs a cast.
     */
    ArrayList getEvents(EWSSearchExpression expression, SortOrder sortOrder) throws ExchangeGeneralException;
    /**
     * Build the argument with EWSSearchExpression.Contains or IsEqualTo, for example Contains(2,
     * 4, "item:Subject", "x"); those constructors XML-escape the field URI and the value.
     */
    ArrayList getContacts(EWSSearchExpression expression) throws ExchangeGeneralException;
    ArrayList getContacts(EWSSearchExpression expression, SortOrder sortOrder) throws ExchangeGeneralException;
    ContactDTO getFullContact(String contactId) throws ExchangeGeneralException;
    ArrayList getContacts() throws ExchangeGeneralException;
    ArrayList getPublicContacts() throws ExchangeGeneralException;
    ArrayList getEmailsShallow(EWSSearchExpression expression) throws ExchangeGeneralException;
    ArrayList getEmailsShallow(EWSSearchExpression expression, SortOrder sortOrder) throws ExchangeGeneralException;
    ArrayList getEmailsShallow() throws ExchangeGeneralException;
    EWSEmailDTO getFullEmail(String emailId) throws ExchangeGeneralException;
    AttachmentDTO getFullAttachment(String attachmentId) throws ExchangeGeneralException;
    String[] createEvent(CalendarEventDTO event) throws ExchangeGeneralException;
    String[] createEvent(CalendarEventDTO event, boolean sendNotifications) throws ExchangeGeneralException;
    /**
     * The delete type and send mode of these overloads are plain strings, so the compiler does not
     * check their values, and deleteItem also has a form without a delete type.
     */
    void deleteItem(String itemId, String changeKey) throws ExchangeGeneralException;
    void deleteItem(String itemId, String changeKey, String deleteType) throws ExchangeGeneralException;
    void deleteEvent(String itemId, String changeKey, String deleteType, String sendMode) throws ExchangeGeneralException;
    void deleteTask(String itemId, String changeKey, String deleteType, String sendMode) throws ExchangeGeneralException;
    String[] updateEvent(CalendarEventDTO event) throws ExchangeGeneralException;
    String[] updateEvent(CalendarEventDTO event, AttendeeUpdateMode updateMode) throws ExchangeGeneralException;
    CalendarEventDTO getEventFull(String eventId) throws ExchangeGeneralException;
    ArrayList getAllFolders() throws ExchangeGeneralException;
    ArrayList getAllSubFoldersByParentFolderName(String parentFolderName, boolean recursive) throws ExchangeGeneralException;
    ArrayList getAllSubFoldersByParentFolderId(String parentFolderId, boolean recursive) throws ExchangeGeneralException;
    void updateEmailReadFlag(String itemId, String changeKey, boolean isRead) throws ExchangeGeneralException;
    /**
     * Availability comes back as a String here, whereas
     * ExchangeConnectorInterface.getUserAvailabilityData returns UserAvailabilityData.
     */
    String getUserAvailabilityData(Date startDate, Date endDate, int interval, ExchangeEventAttendeeDTO attendee) throws ExchangeGeneralException;
    void sendEmail(EWSEmailDTO email, String draftFolder) throws ExchangeGeneralException;
    void setForcedSharingAddress(String forcedSharingAddress);
    void setMailboxSharingType(int mailboxSharingType);
    String[] createContact(ContactDTO contact) throws ExchangeGeneralException;
    String[] createTask(TaskDTO task) throws ExchangeGeneralException;
    ArrayList getRecurrentEvents(Date startDate, Date endDate, String seriesId) throws ExchangeGeneralException;
    ArrayList getRecurrentEvents(Date startDate, Date endDate) throws ExchangeGeneralException;
    String[] updateContact(ContactDTO contact) throws ExchangeGeneralException;
    String[] updateTask(TaskDTO task) throws ExchangeGeneralException;
    ArrayList getTasks() throws ExchangeGeneralException;
    ArrayList getTasks(EWSSearchExpression expression) throws ExchangeGeneralException;
    ArrayList getTasks(EWSSearchExpression expression, SortOrder sortOrder) throws ExchangeGeneralException;
    TaskDTO getFullTask(String taskId) throws ExchangeGeneralException;
    String runRemotePowerShellScript(String scriptName, String scriptArgs, int timeout, boolean waitForResult) throws ExchangeGeneralException;
    String getCustomProperty(String itemId, String propertySetId, String propertyName) throws ExchangeGeneralException;
    void meetingReqAccept(String itemId, String changeKey) throws ExchangeGeneralException;
    void meetingReqDecline(String itemId, String changeKey) throws ExchangeGeneralException;
    void meetingReqTentativelyAccept(String itemId, String changeKey) throws ExchangeGeneralException;

}
