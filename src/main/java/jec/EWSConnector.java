/*
 * Exposes calendar, contact, email, task, folder, attachment, delete and script operations against
 * an Exchange Web Services server. Each call builds a new service client and forwards the request
 * to it. Connection values come from the superclass fields (_url, _username, _mailbox and others).
 * The folder, forcedSharingAddress, mailboxSharingType and _domain are read from this object at
 * call time, so a setter affects only calls made after it. Every client gets the same four
 * settings in the same order before its single operation runs, and nothing here catches
 * ExchangeGeneralException, so client failures reach the caller.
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
import jec.ews.ExchangeConnector2;
import jec.calendar.ExchangeCalendarClient;
import jec.contacts.ExchangeContactService;
import jec.ews.email.EwsEmailClient;
import jec.ews.tasks.TaskService;
import jec.utils.AppLogger;

/**
 * Instances keep no client or server state between calls; only configuration is stored, and a
 * fresh ExchangeCalendarClient, ExchangeContactService, EwsEmailClient, TaskService or
 * ExchangeConnector2 is built for every public operation.
 */
public class EWSConnector extends ExchangeBaseConnector implements EWSConnectorInterface {

    /**
     * Static, so every instance logs the same value; it is written once per construction at debug
     * level.
     */
    private static String version = "1.20_23";

    //defaults to default user calendar and contacts folder values respectively
    private String folder = null;
    /**
     * Private and assigned only at its declaration; every client below receives it through
     * setUseProxy.
     */
    private boolean autoDiscover = true;
    /**
     * Null until setForcedSharingAddress is called; it is forwarded as is to setSharedMailbox on
     * each client, so null is passed along when no address was set.
     */
    private String forcedSharingAddress = null;
    /**
     * Starts at 1 and is forwarded unchanged to each client's setMailboxSharingType; no range
     * check happens in this class.
     */
    private int mailboxSharingType = 1;

    /**
     * All seven arguments go to the superclass; the autoDiscover argument goes there only, and the
     * field of the same name in this class is separate from it. The version is logged only after
     * the superclass constructor returns, so a failure there produces no log line.
     */
    public EWSConnector(String url, String exchangeHost, String username, String password,
                        boolean useSSL, String prefix, boolean autoDiscover) {
        super(url, exchangeHost, username, password, useSSL, prefix, autoDiscover);
        AppLogger.getLogger().debug("EWSJ Version: " + version);
    }

    // setter for _domain
    public void setDomain(String domain) {
        // Every later call passes this value to setTargetMailbox on its client, so changing it
        // redirects the target mailbox of subsequent operations.
        _domain = domain;
    }

    /**
     * The value is used by the getAllEvents and getEvents calls, getContacts, getFullContact,
     * createContact, updateContact, createTask and every email method. Null restores their
     * defaults: _calendarFolderName, _contactsFolderName, _tasksFolderName, or "inbox" for email.
     * createEvent, updateEvent, getEventFull, getRecurrentEvents, the meeting responses,
     * updateTask, getPublicContacts and the general-connector calls do not read it.
     */
    public void setFolder(String folder) {
        this.folder = folder;
    }

    /**
     * Picks the folder first: the setFolder value when set, otherwise the inherited calendar
     * folder name. All three getEvents overloads make the same choice. The result is whatever the
     * client's getEvents returns, with no date range, expression or sort applied here.
     */
    public ArrayList getAllEvents() throws ExchangeGeneralException {
        ExchangeCalendarClient calendarClient = null;
        if (folder == null)
            calendarClient = new ExchangeCalendarClient(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, _calendarFolderName);
        else
            calendarClient = new ExchangeCalendarClient(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, folder);
        // These four setters run before the operation on every client built in this class, using
        // the values current at the moment of the call.
        calendarClient.setSharedMailbox(forcedSharingAddress);
        calendarClient.setMailboxSharingType(mailboxSharingType);
        calendarClient.setTargetMailbox(_domain);
        calendarClient.setUseProxy(autoDiscover);
        return calendarClient.getEvents();
    }

    /**
     * Date-range query. The start and end are forwarded as given, with null for both expression
     * and sort order, against the folder chosen as in getAllEvents.
     */
    public ArrayList getEvents(Date startDate, Date endDate) throws ExchangeGeneralException {
        ExchangeCalendarClient calendarClient = null;
        if (folder == null)
            calendarClient = new ExchangeCalendarClient(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, _calendarFolderName);
        else
            calendarClient = new ExchangeCalendarClient(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, folder);
        calendarClient.setSharedMailbox(forcedSharingAddress);
        calendarClient.setMailboxSharingType(mailboxSharingType);
        calendarClient.setTargetMailbox(_domain);
        calendarClient.setUseProxy(autoDiscover);

        // Only the date range is supplied, and -1 is passed unchanged.
        return calendarClient.findEvents(-1, startDate, endDate, null, null);
    }

    /**
     * Expression-only search. Both dates are null, so any restriction comes from the expression
     * alone, and the sort order is null.
     */
    public ArrayList getEvents(EWSSearchExpression expression) throws ExchangeGeneralException {
        ExchangeCalendarClient calendarClient = null;
        if (folder == null)
            calendarClient = new ExchangeCalendarClient(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, _calendarFolderName);
        else
            calendarClient = new ExchangeCalendarClient(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, folder);
        calendarClient.setSharedMailbox(forcedSharingAddress);
        calendarClient.setMailboxSharingType(mailboxSharingType);
        calendarClient.setTargetMailbox(_domain);
        calendarClient.setUseProxy(autoDiscover);
        return calendarClient.findEvents(-1, null, null, expression, null);
    }

    /**
     * Same as the expression overload but also forwards sortOrder. A null sortOrder makes the call
     * identical to that overload.
     */
    public ArrayList getEvents(EWSSearchExpression expression, SortOrder sortOrder) throws ExchangeGeneralException {
        ExchangeCalendarClient calendarClient = null;
        if (folder == null)
            calendarClient = new ExchangeCalendarClient(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, _calendarFolderName);
        else
            calendarClient = new ExchangeCalendarClient(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, folder);
        calendarClient.setSharedMailbox(forcedSharingAddress);
        calendarClient.setMailboxSharingType(mailboxSharingType);
        calendarClient.setTargetMailbox(_domain);
        calendarClient.setUseProxy(autoDiscover);
        return calendarClient.findEvents(-1, null, null, expression, sortOrder);
    }

    /**
     * Contact searches use the setFolder value or, when it is null, _contactsFolderName. A null
     * expression is forwarded unchanged, which is how getContacts() asks for an unfiltered list.
     */
    public ArrayList getContacts(EWSSearchExpression expression) throws ExchangeGeneralException {
        ExchangeContactService contactService = null;
        if (folder == null)
            contactService = new ExchangeContactService(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, _contactsFolderName);
        else
            contactService = new ExchangeContactService(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, folder);
        contactService.setSharedMailbox(forcedSharingAddress);
        contactService.setMailboxSharingType(mailboxSharingType);
        contactService.setTargetMailbox(_domain);
        contactService.setUseProxy(autoDiscover);
        return contactService.findContacts(expression, null);
    }

    /**
     * Sort-aware variant. With sortOrder null it produces exactly the call made by the
     * one-argument overload.
     */
    public ArrayList getContacts(EWSSearchExpression expression, SortOrder sortOrder) throws ExchangeGeneralException {
        ExchangeContactService contactService = null;
        if (folder == null)
            contactService = new ExchangeContactService(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, _contactsFolderName);
        else
            contactService = new ExchangeContactService(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, folder);
        contactService.setSharedMailbox(forcedSharingAddress);
        contactService.setMailboxSharingType(mailboxSharingType);
        contactService.setTargetMailbox(_domain);
        contactService.setUseProxy(autoDiscover);
        return contactService.findContacts(expression, sortOrder);
    }

    /**
     * Gets full contact (with all fields) by provided id
     * @param contactId string id for a contact
     * @return ContactDTO object with full data
     */
    public ContactDTO getFullContact(String contactId) throws ExchangeGeneralException {
        // The contact is fetched by id through a service bound to the chosen folder, so a
        // non-default setFolder value still decides the folder handed to the service.
        ExchangeContactService contactService = null;
        if (folder == null)
            contactService = new ExchangeContactService(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, _contactsFolderName);
        else
            contactService = new ExchangeContactService(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, folder);
        contactService.setSharedMailbox(forcedSharingAddress);
        contactService.setMailboxSharingType(mailboxSharingType);
        contactService.setTargetMailbox(_domain);
        contactService.setUseProxy(autoDiscover);
        return contactService.getContact(contactId);
    }

    /**
     * Delegates with a null expression, which ends in findContacts(null, null) on the folder
     * chosen by setFolder or _contactsFolderName.
     */
    public ArrayList getContacts() throws ExchangeGeneralException {
        return getContacts(null);
    }

    /**
     * Ignores setFolder and passes a null folder name to the service, then calls
     * findPublicFolderContacts, so the folder choice is left entirely to that method.
     */
    public ArrayList getPublicContacts() throws ExchangeGeneralException {
        ExchangeContactService contactService = new ExchangeContactService(_url, _exchangeHost,
                _username, _password, _prefix, _useSSL, _mailbox, null);
        contactService.setSharedMailbox(forcedSharingAddress);
        contactService.setMailboxSharingType(mailboxSharingType);
        contactService.setTargetMailbox(_domain);
        contactService.setUseProxy(autoDiscover);
        return contactService.findPublicFolderContacts();
    }

    /**
     * Email falls back to the literal "inbox" rather than an inherited field when no folder is
     * set. For example, with setFolder never called, a client for "inbox" runs findEmails with the
     * given expression and a null sort.
     */
    public ArrayList getEmailsShallow(EWSSearchExpression expression) throws ExchangeGeneralException {
        EwsEmailClient ewsEmailClient = null;
        if (folder != null)
            ewsEmailClient = new EwsEmailClient(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, folder);
        else
            ewsEmailClient = new EwsEmailClient(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, "inbox");
        ewsEmailClient.setSharedMailbox(forcedSharingAddress);
        ewsEmailClient.setMailboxSharingType(mailboxSharingType);
        ewsEmailClient.setTargetMailbox(_domain);
        ewsEmailClient.setUseProxy(autoDiscover);
        return ewsEmailClient.findEmails(expression, null);
    }

    /**
     * Forwards sortOrder as well. The folder choice is the same as in the one-argument overload.
     */
    public ArrayList getEmailsShallow(EWSSearchExpression expression, SortOrder sortOrder) throws ExchangeGeneralException {
        EwsEmailClient ewsEmailClient = null;
        if (folder != null)
            ewsEmailClient = new EwsEmailClient(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, folder);
        else
            ewsEmailClient = new EwsEmailClient(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, "inbox");
        ewsEmailClient.setSharedMailbox(forcedSharingAddress);
        ewsEmailClient.setMailboxSharingType(mailboxSharingType);
        ewsEmailClient.setTargetMailbox(_domain);
        ewsEmailClient.setUseProxy(autoDiscover);
        return ewsEmailClient.findEmails(expression, sortOrder);
    }

    /**
     * Unfiltered search: both expression and sort reach findEmails as null.
     */
    public ArrayList getEmailsShallow() throws ExchangeGeneralException {
        return getEmailsShallow(null);
    }

    /**
     * Fetches one message by id through a client built for the chosen folder, which is "inbox"
     * when setFolder is null.
     */
    public EWSEmailDTO getFullEmail(String emailId) throws ExchangeGeneralException {
        EwsEmailClient ewsEmailClient = null;
        if (folder != null)
            ewsEmailClient = new EwsEmailClient(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, folder);
        else
            ewsEmailClient = new EwsEmailClient(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, "inbox");
        ewsEmailClient.setSharedMailbox(forcedSharingAddress);
        ewsEmailClient.setMailboxSharingType(mailboxSharingType);
        ewsEmailClient.setTargetMailbox(_domain);
        ewsEmailClient.setUseProxy(autoDiscover);
        return ewsEmailClient.fetchEmail(emailId);
    }

    /**
     * Attachments go through the general connector, whose constructor takes no folder argument, so
     * setFolder has no effect on this call.
     */
    public AttachmentDTO getFullAttachment(String attachmentId) throws ExchangeGeneralException {
        ExchangeConnector2 exchangeConnector = new ExchangeConnector2(_url, _exchangeHost,
                _username, _password, _prefix, _useSSL, _mailbox);
        exchangeConnector.setSharedMailbox(forcedSharingAddress);
        exchangeConnector.setMailboxSharingType(mailboxSharingType);
        exchangeConnector.setTargetMailbox(_domain);
        exchangeConnector.setUseProxy(autoDiscover);

        return exchangeConnector.getAttachment(attachmentId);
    }

    /**
     * Always builds the client on _calendarFolderName, whatever setFolder holds. The String array
     * from the client's createEvent is returned unchanged.
     */
    public String[] createEvent(CalendarEventDTO event) throws ExchangeGeneralException {
        ExchangeCalendarClient calendarClient = new ExchangeCalendarClient(_url, _exchangeHost,
                _username, _password, _prefix, _useSSL, _mailbox, _calendarFolderName);
        calendarClient.setSharedMailbox(forcedSharingAddress);
        calendarClient.setMailboxSharingType(mailboxSharingType);
        calendarClient.setTargetMailbox(_domain);
        calendarClient.setUseProxy(autoDiscover);
        return calendarClient.createEvent(event);
    }

    /**
     * Unlike the one-argument overload, this calls createEventItem and forwards sendNotifications.
     * The folder is again always _calendarFolderName.
     */
    public String[] createEvent(CalendarEventDTO event, boolean sendNotifications) throws ExchangeGeneralException {
        ExchangeCalendarClient calendarClient = new ExchangeCalendarClient(_url, _exchangeHost,
                _username, _password, _prefix, _useSSL, _mailbox, _calendarFolderName);
        calendarClient.setSharedMailbox(forcedSharingAddress);
        calendarClient.setMailboxSharingType(mailboxSharingType);
        calendarClient.setTargetMailbox(_domain);
        calendarClient.setUseProxy(autoDiscover);
        return calendarClient.createEventItem(event, sendNotifications);
    }

    /**
     * Permanently deletes an item from server
     *
     * @param itemId item id
     * @param changeKey change key
     * @throws jec.ExchangeGeneralException
     */
    public void deleteItem(String itemId, String changeKey) throws ExchangeGeneralException {
        // Supplies "HardDelete" as the delete type. The send mode and occurrence values are then
        // filled in by the three-argument overload.
        deleteItem(itemId, changeKey, "HardDelete");
    }

    /**
     * Deletes an item from server, with delete type parameter
     *
     * @param itemId item id
     * @param changeKey change key
     * @throws jec.ExchangeGeneralException
     */
    public void deleteItem(String itemId, String changeKey, String deleteType) throws ExchangeGeneralException {
        // Generic items get "SendToNone" and "SpecifiedOccurrenceOnly", so callers of this
        // overload choose only the delete type.
        deleteItemInternal(itemId, changeKey, deleteType, "SendToNone", "SpecifiedOccurrenceOnly");
    }

    /**
     * Deletes an event item from server, with delete type and send mode parameters
     *
     * @param itemId item id
     * @param changeKey change key
     * @throws jec.ExchangeGeneralException
     */
    public void deleteEvent(String itemId, String changeKey, String deleteType, String sendMode) throws ExchangeGeneralException {
        // Differs from deleteItem only by taking the caller's sendMode; occurrence handling stays
        // "SpecifiedOccurrenceOnly".
        deleteItemInternal(itemId, changeKey, deleteType, sendMode, "SpecifiedOccurrenceOnly");
    }

    /**
     * Deletes a task item from server, with delete type and send mode parameters
     *
     * @param itemId item id
     * @param changeKey change key
     * @throws jec.ExchangeGeneralException
     */
    public void deleteTask(String itemId, String changeKey, String deleteType, String sendMode) throws ExchangeGeneralException {
        // Tasks are the only delete path that passes "AllOccurrences" as the last argument.
        // deleteType and sendMode come from the caller.
        deleteItemInternal(itemId, changeKey, deleteType, sendMode, "AllOccurrences");
    }

    /**
     * Shared by every delete path. It builds a general connector with no folder, applies the same
     * four settings, and forwards all five strings unchanged. For example, deleteItem(id, key)
     * arrives here as (id, key, "HardDelete", "SendToNone", "SpecifiedOccurrenceOnly").
     */
    private void deleteItemInternal(String itemId, String changeKey, String deleteType, String sendMode, String occurrenceType) throws ExchangeGeneralException {
        ExchangeConnector2 exchangeConnector = new ExchangeConnector2(_url, _exchangeHost,
                _username, _password, _prefix, _useSSL, _mailbox);
        exchangeConnector.setSharedMailbox(forcedSharingAddress);
        exchangeConnector.setMailboxSharingType(mailboxSharingType);
        exchangeConnector.setTargetMailbox(_domain);
        exchangeConnector.setUseProxy(autoDiscover);
        exchangeConnector.deleteItem(itemId, changeKey, deleteType, sendMode, occurrenceType);
    }

    /**
     * Builds on _calendarFolderName regardless of setFolder.
     */
    public String[] updateEvent(CalendarEventDTO event) throws ExchangeGeneralException {
        ExchangeCalendarClient calendarClient = new ExchangeCalendarClient(_url, _exchangeHost,
                _username, _password, _prefix, _useSSL, _mailbox, _calendarFolderName);
        calendarClient.setSharedMailbox(forcedSharingAddress);
        calendarClient.setMailboxSharingType(mailboxSharingType);
        calendarClient.setTargetMailbox(_domain);
        calendarClient.setUseProxy(autoDiscover);
        // No update mode is sent.
        return calendarClient.updateEvent(event, null);
    }

    /**
     * Forwards the caller's AttendeeUpdateMode. A null mode gives the same call as the
     * one-argument overload.
     */
    public String[] updateEvent(CalendarEventDTO event, AttendeeUpdateMode updateMode) throws ExchangeGeneralException {
        ExchangeCalendarClient calendarClient = new ExchangeCalendarClient(_url, _exchangeHost,
                _username, _password, _prefix, _useSSL, _mailbox, _calendarFolderName);
        calendarClient.setSharedMailbox(forcedSharingAddress);
        calendarClient.setMailboxSharingType(mailboxSharingType);
        calendarClient.setTargetMailbox(_domain);
        calendarClient.setUseProxy(autoDiscover);
        return calendarClient.updateEvent(event, updateMode);
    }

    /**
     * Loads one event by id. The folder is always _calendarFolderName, so an event stored in the
     * folder set through setFolder is still looked up with the default calendar name.
     */
    public CalendarEventDTO getEventFull(String eventId) throws ExchangeGeneralException {
        ExchangeCalendarClient calendarClient = new ExchangeCalendarClient(_url, _exchangeHost,
                _username, _password, _prefix, _useSSL, _mailbox, _calendarFolderName);
        calendarClient.setSharedMailbox(forcedSharingAddress);
        calendarClient.setMailboxSharingType(mailboxSharingType);
        calendarClient.setTargetMailbox(_domain);
        calendarClient.setUseProxy(autoDiscover);
        return calendarClient.getEvent(eventId);
    }

    /**
     * Lists root folders through the general connector; setFolder plays no part.
     */
    public ArrayList getAllFolders() throws ExchangeGeneralException {
        ExchangeConnector2 exchangeConnector = new ExchangeConnector2(_url, _exchangeHost,
                _username, _password, _prefix, _useSSL, _mailbox);
        exchangeConnector.setSharedMailbox(forcedSharingAddress);
        exchangeConnector.setMailboxSharingType(mailboxSharingType);
        exchangeConnector.setTargetMailbox(_domain);
        exchangeConnector.setUseProxy(autoDiscover);
        return exchangeConnector.listRootFolders();
    }

    /**
     * Looks subfolders up by parent folder name and forwards the recursive flag unchanged to
     * listFolders.
     */
    public ArrayList getAllSubFoldersByParentFolderName(String parentFolderName, boolean recursive) throws ExchangeGeneralException {
        ExchangeConnector2 exchangeConnector = new ExchangeConnector2(_url, _exchangeHost,
                _username, _password, _prefix, _useSSL, _mailbox);
        exchangeConnector.setSharedMailbox(forcedSharingAddress);
        exchangeConnector.setMailboxSharingType(mailboxSharingType);
        exchangeConnector.setTargetMailbox(_domain);
        exchangeConnector.setUseProxy(autoDiscover);
        return exchangeConnector.listFolders(parentFolderName, recursive);
    }

    /**
     * Same as the by-name variant but identifies the parent by id, calling listSubfolders instead
     * of listFolders.
     */
    public ArrayList getAllSubFoldersByParentFolderId(String parentFolderId, boolean recursive) throws ExchangeGeneralException {
        ExchangeConnector2 exchangeConnector = new ExchangeConnector2(_url, _exchangeHost,
                _username, _password, _prefix, _useSSL, _mailbox);
        exchangeConnector.setSharedMailbox(forcedSharingAddress);
        exchangeConnector.setMailboxSharingType(mailboxSharingType);
        exchangeConnector.setTargetMailbox(_domain);
        exchangeConnector.setUseProxy(autoDiscover);
        return exchangeConnector.listSubfolders(parentFolderId, recursive);
    }

    /**
     * Changes only the read flag: updateItem receives the id, change key and isRead. The client is
     * built on the setFolder value or "inbox".
     */
    public void updateEmailReadFlag(String itemId, String changeKey, boolean isRead) throws ExchangeGeneralException {
        EwsEmailClient ewsEmailClient = null;
        if (folder != null)
            ewsEmailClient = new EwsEmailClient(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, folder);
        else
            ewsEmailClient = new EwsEmailClient(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, "inbox");
        ewsEmailClient.setSharedMailbox(forcedSharingAddress);
        ewsEmailClient.setMailboxSharingType(mailboxSharingType);
        ewsEmailClient.setTargetMailbox(_domain);
        ewsEmailClient.setUseProxy(autoDiscover);
        ewsEmailClient.updateItem(itemId, changeKey, isRead);
    }

    /**
     * Availability lookup for one attendee over the given range. The interval is forwarded as is,
     * and the String result comes straight from the client. The folder is always
     * _calendarFolderName.
     */
    public String getUserAvailabilityData(Date startDate, Date endDate, int interval, ExchangeEventAttendeeDTO attendee) throws ExchangeGeneralException {
        ExchangeCalendarClient calendarClient = new ExchangeCalendarClient(_url, _exchangeHost,
                _username, _password, _prefix, _useSSL, _mailbox, _calendarFolderName);
        calendarClient.setSharedMailbox(forcedSharingAddress);
        calendarClient.setMailboxSharingType(mailboxSharingType);
        calendarClient.setTargetMailbox(_domain);
        calendarClient.setUseProxy(autoDiscover);
        return calendarClient.getUserAvailabilityData(startDate, endDate, interval, attendee);
    }

    /**
     * Hands the message to saveDraft together with draftFolder. The client's own folder is the
     * setFolder value or "inbox", and it is separate from draftFolder.
     */
    public void sendEmail(EWSEmailDTO email, String draftFolder) throws ExchangeGeneralException {
        EwsEmailClient ewsEmailClient = null;
        if (folder != null)
            ewsEmailClient = new EwsEmailClient(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, folder);
        else
            ewsEmailClient = new EwsEmailClient(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, "inbox");
        ewsEmailClient.setSharedMailbox(forcedSharingAddress);
        ewsEmailClient.setMailboxSharingType(mailboxSharingType);
        ewsEmailClient.setTargetMailbox(_domain);
        ewsEmailClient.setUseProxy(autoDiscover);
        ewsEmailClient.saveDraft(email, draftFolder);
    }

    /**
     * Stored as given, null included, and forwarded to setSharedMailbox on every later call.
     */
    public void setForcedSharingAddress(String forcedSharingAddress) {
        this.forcedSharingAddress = forcedSharingAddress;
    }

    /**
     * Read by each later call. No client is kept between calls, so nothing already built needs
     * updating.
     */
    public void setMailboxSharingType(int mailboxSharingType) {
        this.mailboxSharingType = mailboxSharingType;
    }

    /**
     * Creates the contact in the folder chosen as for getContacts: the setFolder value or
     * _contactsFolderName.
     */
    public String[] createContact(ContactDTO contact) throws ExchangeGeneralException {
        ExchangeContactService contactService = null;
        if (folder == null)
            contactService = new ExchangeContactService(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, _contactsFolderName);
        else
            contactService = new ExchangeContactService(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, folder);
        contactService.setSharedMailbox(forcedSharingAddress);
        contactService.setMailboxSharingType(mailboxSharingType);
        contactService.setTargetMailbox(_domain);
        contactService.setUseProxy(autoDiscover);
        return contactService.createContact(contact);
    }

    /**
     * Honors setFolder and falls back to _tasksFolderName when it is null, whereas updateTask
     * always uses _tasksFolderName.
     */
    public String[] createTask(TaskDTO task) throws ExchangeGeneralException {
        TaskService taskService = null;
        if (folder == null)
            taskService = new TaskService(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, _tasksFolderName);
        else
            taskService = new TaskService(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, folder);
        taskService.setSharedMailbox(forcedSharingAddress);
        taskService.setMailboxSharingType(mailboxSharingType);
        taskService.setTargetMailbox(_domain);
        taskService.setUseProxy(autoDiscover);
        return taskService.createTask(task);
    }

    /**
     * Recurring occurrences are fetched through findVisibleEvents with the given series id. The
     * folder is always _calendarFolderName.
     */
    public ArrayList getRecurrentEvents(Date startDate, Date endDate, String seriesId) throws ExchangeGeneralException {
        ExchangeCalendarClient calendarClient = new ExchangeCalendarClient(_url, _exchangeHost,
                _username, _password, _prefix, _useSSL, _mailbox, _calendarFolderName);
        calendarClient.setSharedMailbox(forcedSharingAddress);
        calendarClient.setMailboxSharingType(mailboxSharingType);
        calendarClient.setTargetMailbox(_domain);
        calendarClient.setUseProxy(autoDiscover);
        return calendarClient.findVisibleEvents(startDate, endDate, seriesId);
    }

    /**
     * Passes null as the series id, so findVisibleEvents is limited only by the date range.
     */
    public ArrayList getRecurrentEvents(Date startDate, Date endDate) throws ExchangeGeneralException {
        ExchangeCalendarClient calendarClient = new ExchangeCalendarClient(_url, _exchangeHost,
                _username, _password, _prefix, _useSSL, _mailbox, _calendarFolderName);
        calendarClient.setSharedMailbox(forcedSharingAddress);
        calendarClient.setMailboxSharingType(mailboxSharingType);
        calendarClient.setTargetMailbox(_domain);
        calendarClient.setUseProxy(autoDiscover);
        return calendarClient.findVisibleEvents(startDate, endDate, null);
    }

    /**
     * Updates the contact in the chosen contacts folder, mirroring createContact.
     */
    public String[] updateContact(ContactDTO contact) throws ExchangeGeneralException {
        ExchangeContactService contactService = null;
        if (folder == null)
            contactService = new ExchangeContactService(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, _contactsFolderName);
        else
            contactService = new ExchangeContactService(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, folder);
        contactService.setSharedMailbox(forcedSharingAddress);
        contactService.setMailboxSharingType(mailboxSharingType);
        contactService.setTargetMailbox(_domain);
        contactService.setUseProxy(autoDiscover);
        return contactService.updateContact(contact);
    }

    /**
     * Always uses _tasksFolderName; the setFolder value is not consulted.
     */
    public String[] updateTask(TaskDTO task) throws ExchangeGeneralException {
        TaskService taskService = new TaskService(_url, _exchangeHost,
                _username, _password, _prefix, _useSSL, _mailbox, _tasksFolderName);
        taskService.setSharedMailbox(forcedSharingAddress);
        taskService.setMailboxSharingType(mailboxSharingType);
        taskService.setTargetMailbox(_domain);
        taskService.setUseProxy(autoDiscover);
        return taskService.updateTask(task);
    }

    /**
     * Delegates with a null expression, which reaches findTasks(null, null).
     */
    public ArrayList getTasks() throws ExchangeGeneralException {
        return getTasks(null);
    }

    /**
     * Searches tasks with the given expression and a null sort order.
     */
    public ArrayList getTasks(EWSSearchExpression expression) throws ExchangeGeneralException {
        TaskService taskService = null;
        if (folder == null)
            taskService = new TaskService(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, _tasksFolderName);
        else
            taskService = new TaskService(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, _tasksFolderName);
        taskService.setSharedMailbox(forcedSharingAddress);
        taskService.setMailboxSharingType(mailboxSharingType);
        taskService.setTargetMailbox(_domain);
        taskService.setUseProxy(autoDiscover);
        return taskService.findTasks(expression, null);
    }

    /**
     * Also forwards sortOrder. A null value makes the call equivalent to the one-argument
     * overload.
     */
    public ArrayList getTasks(EWSSearchExpression expression, SortOrder sortOrder) throws ExchangeGeneralException {
        TaskService taskService = null;
        if (folder == null)
            taskService = new TaskService(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, _tasksFolderName);
        else
            taskService = new TaskService(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, _tasksFolderName);
        taskService.setSharedMailbox(forcedSharingAddress);
        taskService.setMailboxSharingType(mailboxSharingType);
        taskService.setTargetMailbox(_domain);
        taskService.setUseProxy(autoDiscover);
        return taskService.findTasks(expression, sortOrder);
    }

    /**
     * Loads one task by id through TaskService.getTask after the usual four settings.
     */
    public TaskDTO getFullTask(String taskId) throws ExchangeGeneralException {
        TaskService taskService = null;
        if (folder == null)
            taskService = new TaskService(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, _tasksFolderName);
        else
            taskService = new TaskService(_url, _exchangeHost,
                    _username, _password, _prefix, _useSSL, _mailbox, _tasksFolderName);
        taskService.setSharedMailbox(forcedSharingAddress);
        taskService.setMailboxSharingType(mailboxSharingType);
        taskService.setTargetMailbox(_domain);
        taskService.setUseProxy(autoDiscover);
        return taskService.getTask(taskId);
    }

    /**
     * Runs a named script through the general connector. scriptArgs, timeout and waitForResult are
     * forwarded unchanged, and the String result is returned exactly as produced.
     */
    public String runRemotePowerShellScript(String scriptName, String scriptArgs, int timeout, boolean waitForResult) throws ExchangeGeneralException {
        ExchangeConnector2 exchangeConnector = new ExchangeConnector2(_url, _exchangeHost,
                _username, _password, _prefix, _useSSL, _mailbox);
        exchangeConnector.setSharedMailbox(forcedSharingAddress);
        exchangeConnector.setMailboxSharingType(mailboxSharingType);
        exchangeConnector.setTargetMailbox(_domain);
        exchangeConnector.setUseProxy(autoDiscover);
        return exchangeConnector.runPsbScript(scriptName, scriptArgs, timeout, waitForResult);
    }

    /**
     * Reads one property value of an item through the general connector, which takes no folder.
     * The result string is returned without parsing.
     */
    public String getCustomProperty(String itemId, String propertySetId, String propertyName) throws ExchangeGeneralException {
        ExchangeConnector2 exchangeConnector = new ExchangeConnector2(_url, _exchangeHost,
                _username, _password, _prefix, _useSSL, _mailbox);
        exchangeConnector.setSharedMailbox(forcedSharingAddress);
        exchangeConnector.setMailboxSharingType(mailboxSharingType);
        exchangeConnector.setTargetMailbox(_domain);
        exchangeConnector.setUseProxy(autoDiscover);
        // The property name identifies the custom property in the PublicStrings set; the set id
        // given here is not sent.
        return exchangeConnector.getItemProperty(itemId, propertySetId, propertyName);
    }

    /**
     * The three meeting responses share one path and differ only in the response string passed to
     * respondToMeetingRequest: "accept" here.
     */
    public void meetingReqAccept(String itemId, String changeKey) throws ExchangeGeneralException {
        ExchangeCalendarClient calendarClient = new ExchangeCalendarClient(_url, _exchangeHost,
                _username, _password, _prefix, _useSSL, _mailbox, _calendarFolderName);
        calendarClient.setSharedMailbox(forcedSharingAddress);
        calendarClient.setMailboxSharingType(mailboxSharingType);
        calendarClient.setTargetMailbox(_domain);
        calendarClient.setUseProxy(autoDiscover);
        calendarClient.respondToMeetingRequest(itemId, changeKey, "accept");
    }

    /**
     * Passes "decline"; the client setup is the same as in meetingReqAccept.
     */
    public void meetingReqDecline(String itemId, String changeKey) throws ExchangeGeneralException {
        ExchangeCalendarClient calendarClient = new ExchangeCalendarClient(_url, _exchangeHost,
                _username, _password, _prefix, _useSSL, _mailbox, _calendarFolderName);
        calendarClient.setSharedMailbox(forcedSharingAddress);
        calendarClient.setMailboxSharingType(mailboxSharingType);
        calendarClient.setTargetMailbox(_domain);
        calendarClient.setUseProxy(autoDiscover);
        calendarClient.respondToMeetingRequest(itemId, changeKey, "decline");
    }

    /**
     * The client receives the string "tentative" for this response; everything else matches the
     * other two meeting responses.
     */
    public void meetingReqTentativelyAccept(String itemId, String changeKey) throws ExchangeGeneralException {
        ExchangeCalendarClient calendarClient = new ExchangeCalendarClient(_url, _exchangeHost,
                _username, _password, _prefix, _useSSL, _mailbox, _calendarFolderName);
        calendarClient.setSharedMailbox(forcedSharingAddress);
        calendarClient.setMailboxSharingType(mailboxSharingType);
        calendarClient.setTargetMailbox(_domain);
        calendarClient.setUseProxy(autoDiscover);
        calendarClient.respondToMeetingRequest(itemId, changeKey, "tentative");
    }
}
