/*
 * Gives callers one entry point to an Exchange mailbox for email, calendar events, meeting
 * responses, contacts, tasks and folders. Each operation method builds a new handler object from
 * the connection and folder settings held in this instance's fields, copies its settings into it
 * through setters, and delegates a single call. Handlers are never cached, so a setter called
 * between two operations affects only the handlers built afterwards. Calendar work goes to
 * CalendarConnector, email to ExchangeMailStore, contacts to ExchangeContactsConnector, tasks to
 * WebdavTaskConnector, and folders and attachments to ExchangeConnector3. The one multi-step flow
 * is adding an event with recipients: it either saves and then invites, or, with event handler
 * type 2, invites first, polls the calendar until the event appears and then saves over it.
 */
package jec;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import jec.ews.ExchangeConnector3;
import jec.calendar.CalendarConnector;
import jec.contacts.ExchangeContactsConnector;
import jec.dto.AttachmentDTO;
import jec.dto.ExchangeContactDTO;
import jec.dto.ExchangeEmailDTO;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.dto.ExchangeEventDTO;
import jec.dto.ExchangeTaskDTO;
import jec.dto.RecurrenceDTO;
import jec.dto.Sorter;
import jec.dto.UserAvailabilityData;
import jec.ews.email.ExchangeMailStore;
import jec.ews.tasks.WebdavTaskConnector;
import jec.framework.exchange.exception.AuthenticationException;
import jec.framework.exchange.exception.ConnectException;
import jec.framework.util.DavUtils;
import org.apache.commons.httpclient.HttpException;
import jec.utils.AppLogger;

/**
 * Holds only settings and forwards work. The defaults are folder names such as Deleted Items and
 * drafts, both handler types at 1, SMTP port 25, and both meeting requests and response emails
 * turned on.
 */
public class ExchangeConnector extends ExchangeBaseConnector  implements ExchangeConnectorInterface
{
  // names of the user-defined fields retrieved together with contacts
  public void setUserDefinedFields(ArrayList names)
  {
    // Stores the caller's list by reference. Contact reads pick up whatever it holds when their
    // handler is built, and null is handed on unchanged.
    userDefinedFields = names;
  }

  /**
   * Only written to the debug log by the constructor.
   */
  protected static final String _version = "1.64_13";

  /**
   * Passed to every calendar, contact and task handler, and also given to deleteEmail as the
   * folder for removed items.
   */
  protected String _deletedFolderName   = "Deleted Items";
  /**
   * sendEmail opens its mail store on this folder. decline, tentative and removeFromCalendar hand
   * it to the calendar handler, and accept does so only in draft mode.
   */
  protected String _draftsFolderName   = "drafts";

  protected String _publicFolderName    = "public";
  /**
   * The space is already percent-encoded. The value goes unchanged, together with
   * _publicFolderName, to the contacts handler for public contact reads and writes.
   */
  protected String _publicContactsFolderName    = "Public%20Contacts";
  // waiting time passed to the calendar handler when deleting events
  protected int  _responseTimeWaitSec          = 2;
  // step interval for the waiting above
  protected int  _responseTimeWaitStepIntervalsMS = 50;
  // shifter applied to all day events, null disables it
  protected String _allDayEventTimeShift = null;


  /**
   * Handed to every handler through its auth-path setter, and passed directly as an argument to
   * getEmailsFromServer and deleteEmail.
   */
  protected String _fbaPath = "/exchweb/bin/auth/owaauth.dll";
  /**
   * Read at call time by every handler setup here, and also passed as the last argument of
   * deleteEmail.
   */
  protected boolean _useFba = false;
  /**
   * Sets the mail store's unread-only flag on every email read path. With email handler type 2 it
   * is passed as an argument to getEmailsFromServer instead.
   */
  protected boolean _getOnlyUnreadEmails = false;
  // handler type 2 sends meeting requests first and updates the event afterwards
  private int eventHandlerType = 1;
  // handler type 2 reads the emails directly from the Exchange server
  private int emailHandlerType = 1;

  // meeting requests are sent by default, caller can turn it off
  protected boolean _sendMeetingReqs = true;
  // sent emails by default, setter allow turning it off if required
  protected boolean _sendMeetingAcceptEmail = true;

  // timezone string used in meeting requests sent over SMTP
  private String fullTimezoneStr4MeetingReq = null;

  // use SSL when sending meeting requests or responses over SMTP
  private boolean smtpMeetingReqSSL = false;

  /**
   * Read only by the SMTP paths: accept with mode 0, and the mode 0 branches of sendMeetingRequest
   * and updateEventAndSendMeetingReqs.
   */
  private int smtpPort = 25;

  /**
   * Given to the mail store by the type 1 branch of getEmails, getEmailByUid and the search
   * overloads. The type 2 branch of getEmails never receives it.
   */
  private boolean fetchFullEmail = false;


  /**
   * Changed through setUseNTLMAuthentication and copied into the handlers that the operation
   * methods build.
   */
  protected boolean _useNtlm = false;

  // list of all user-defined fields we retrieve from the server when retrieving contacts
  private ArrayList userDefinedFields = null;

  /**
   * Constructor for building the connector.
   */
  public ExchangeConnector(String url, String prefix, String mailbox, String user, boolean useSsl, String password, boolean useNtlm)
  {
    super(url, prefix, mailbox, user, useSsl, password, useNtlm);
    // WebDAV addresses folders by their names, not by the EWS distinguished names
    _calendarFolderName = "Calendar";
    _contactsFolderName = "Contacts";
    _tasksFolderName = "Tasks";

    // Logged once for each instance, so every connector created leaves a line in the debug log.
    AppLogger.getLogger().debug("JEC Version: " + _version);
  }


 /**
   * Accept the meeting invitation
   *
   * @param eventItem the meeting request to be accepted
   */
  public void accept(ExchangeEmailDTO eventItem) throws ExchangeGeneralException
  {
    // Mode 1 is not 0, so this overload saves the acceptance as a draft instead of sending it
    // through acceptMeetingRequest.
    accept(eventItem,  1);
  }

  public void accept(ExchangeEmailDTO eventItem, int draftHandlingMode)
    throws ExchangeGeneralException
  {
    // A new handler is built for each response, so changes to the auth or folder settings take
    // effect on the next accept.
    CalendarConnector calendar = new CalendarConnector(_url, _prefix,
                                          _mailbox,
                                          _calendarFolderName,
                                          _inboxFolderName, _deletedFolderName,
                                          _username,
                                          _password,
                                          _timeZone, _useSSL, this.eventHandlerType);
    calendar.setUseFba(_useFba);
    calendar.setUseNtlm(_useNtlm);
    calendar.setFbaPath(_fbaPath);
    calendar.setDomain(_domain);
    // The setter is called only to turn sending off. When the flag is true, the handler keeps its
    // own default.
    if (!_sendMeetingAcceptEmail) calendar.setSendAcceptEmail(false);
    // mode 0 accepts directly, any other mode saves the response as a draft
    if (draftHandlingMode == 0)
        calendar.acceptMeetingRequest(eventItem, _exchangeHost, this.smtpMeetingReqSSL, this.smtpPort);
    else {
        // The drafts folder is given to the handler only on the draft path; the direct accept
        // never receives it.
        calendar.setDraftsFolderName(_draftsFolderName);
        calendar.saveAsDraft(eventItem);
    }
  }

  /**
   * Used to decline the meeting request
   */
   public void decline(ExchangeEmailDTO eventItem)
        throws ExchangeGeneralException
   {
      // Unlike accept, there is no direct mode here. The drafts folder is always set, and the
      // response kind is chosen by the string given to respondToMeetingRequest.
      CalendarConnector calendar = new CalendarConnector(_url, _prefix,
                                        _mailbox,
                                          _calendarFolderName,
                                          _inboxFolderName, _deletedFolderName,
                                          _username,
                                          _password,
                                          _timeZone, _useSSL, this.eventHandlerType);
      calendar.setUseFba(_useFba);
      calendar.setUseNtlm(_useNtlm);
      calendar.setFbaPath(_fbaPath);
      calendar.setDomain(_domain);
      if (!_sendMeetingAcceptEmail) calendar.setSendAcceptEmail(false);
      calendar.setDraftsFolderName(_draftsFolderName);
      // The literal "decline" selects the response kind. tentative and removeFromCalendar run the
      // same steps and differ only in this string.
      calendar.respondToMeetingRequest(eventItem, "decline");
   }

   /**
   * Used to send a meeting request reply (tentative)
   *
   */
   public void tentative(ExchangeEmailDTO eventItem)
        throws ExchangeGeneralException
   {

      // Same handler setup as decline.
      CalendarConnector calendar = new CalendarConnector(_url, _prefix,
                                        _mailbox,
                                          _calendarFolderName,
                                          _inboxFolderName, _deletedFolderName,
                                          _username,
                                          _password,
                                          _timeZone, _useSSL, this.eventHandlerType);
      calendar.setUseFba(_useFba);
      calendar.setUseNtlm(_useNtlm);
      calendar.setFbaPath(_fbaPath);
      calendar.setDomain(_domain);
      if (!_sendMeetingAcceptEmail) calendar.setSendAcceptEmail(false);
      calendar.setDraftsFolderName(_draftsFolderName);
      // Passes "tentative" as the response kind; every other step matches decline.
      calendar.respondToMeetingRequest(eventItem, "tentative");
   }


   /**
   * Used to respond to the meeting request by removing it from the calendar
   */
   public void removeFromCalendar(ExchangeEmailDTO eventItem)
        throws ExchangeGeneralException
   {
      // Same handler setup as decline and tentative.
      CalendarConnector calendar = new CalendarConnector(_url, _prefix,
                                        _mailbox,
                                          _calendarFolderName,
                                          _inboxFolderName, _deletedFolderName,
                                          _username,
                                          _password,
                                          _timeZone, _useSSL, this.eventHandlerType);
      calendar.setUseFba(_useFba);
      calendar.setUseNtlm(_useNtlm);
      calendar.setFbaPath(_fbaPath);
      calendar.setDomain(_domain);
      if (!_sendMeetingAcceptEmail) calendar.setSendAcceptEmail(false);
      calendar.setDraftsFolderName(_draftsFolderName);
      // Passes the lower-case literal "removefromcalendar" as the response kind.
      calendar.respondToMeetingRequest(eventItem, "removefromcalendar");
   }


  /**
   * Returns an ArrayList of ExchangeEmailDTO objects from the email folder.
   */
  public ArrayList getEmails(Date since) throws ExchangeGeneralException
  {
    // Delegates with null included and excluded recipient sets and sinceId 0. With email handler
    // type 2 only sinceId reaches the store, so since has no effect on that path.
    return getEmails(since, null, null, 0);
  }

  public ArrayList getEmails(Date since, HashSet includedRecipients, HashSet excludedRecipients, int sinceId)
    throws ExchangeGeneralException
  {
    // The store is opened on the email folder name, so setEmailFolderName changes which folder is
    // read.
    ExchangeMailStore objMailStore = new ExchangeMailStore(_url, _prefix,
                                          _mailbox,
                                          _inboxFolderName,
                                          _username,
                                          _password, _useSSL);

     // Handler type 2 takes the host, domain and auth path as arguments and never sees since or
     // the recipient sets. Those filters therefore act only with type 1.
     if (this.emailHandlerType == 2) {
      return objMailStore.getEmailsFromServer(this._exchangeHost, this._domain, this._fbaPath,
          sinceId, this._getOnlyUnreadEmails);
     } else {
         // The type 1 branch sets up the store through setters before the filtered query,
         // including the full-email and unread flags. The type 2 branch calls none of these
         // setters.
         objMailStore.setUseFormsAuth(this._useFba);
        objMailStore.setUseNtlm(this._useNtlm);
        objMailStore.setOwaAuthPath(this._fbaPath);
        objMailStore.setDomain(this._domain);
        objMailStore.setFetchFullEmail(this.fetchFullEmail);
        objMailStore.setUnreadOnly(this._getOnlyUnreadEmails);

        // Forwards since, both recipient sets and sinceId unchanged.
        return objMailStore.getEmailsByFilter(since, includedRecipients, excludedRecipients,
            sinceId);
     }
  }

  /**
   * Creates or updates the email on the server.
   */
  public void createOrUpdateEmail(ExchangeEmailDTO email)
    throws ExchangeGeneralException
  {
    // Only the four connection setters are applied here. The full-email and unread flags are left
    // unset for this write.
    ExchangeMailStore objMailStore = new ExchangeMailStore(_url, _prefix,
                                          _mailbox,
                                          _inboxFolderName,
                                          _username,
                                          _password, _useSSL);
      objMailStore.setUseFormsAuth(this._useFba);
            objMailStore.setUseNtlm(this._useNtlm);
      objMailStore.setOwaAuthPath(this._fbaPath);
      objMailStore.setDomain(this._domain);
    objMailStore.createOrUpdateEmail(email);
  }


  /**
    * Sends a previously created email
    */
    public void sentEmail(String emailId) throws ExchangeGeneralException
    {
       // Sends a message already stored on the server, identified by its id, through a store
       // opened on the email folder. sendEmail instead submits a DTO through the drafts folder.
       ExchangeMailStore objMailStore = new ExchangeMailStore(_url, _prefix,
                                          _mailbox,
                                          _inboxFolderName,
                                          _username,
                                          _password, _useSSL);
      objMailStore.setUseFormsAuth(this._useFba);
      objMailStore.setUseNtlm(this._useNtlm);
      objMailStore.setOwaAuthPath(this._fbaPath);
      objMailStore.setDomain(this._domain);
      objMailStore.sendEmail(emailId);
    }

  /**
  * Sends the given email through the drafts folder.
  */
  public void sendEmail(ExchangeEmailDTO email)
    throws ExchangeGeneralException
  {
    // the mail store works in the drafts folder; the connector's email folder stays as it is
    ExchangeMailStore objMailStore = new ExchangeMailStore(_url, _prefix,
                                        _mailbox,
                                        _draftsFolderName,
                                        _username,
                                        _password,
                                        _useSSL);
    objMailStore.setUseFormsAuth(this._useFba);
    objMailStore.setUseNtlm(this._useNtlm);
    objMailStore.setOwaAuthPath(this._fbaPath);
    objMailStore.setDomain(this._domain);
    // Hands the DTO itself to submitEmail rather than an id.
    objMailStore.submitEmail(email);
   }


  /**
   * Adds a public contact to the contact folder
   *
   */
  public void addPublicContact(ExchangeContactDTO contactItem)
    throws ExchangeGeneralException
  {
    // Passes true, so the contacts handler also receives the public folder names as the place to
    // write.
    this.addContact(contactItem, true);
  }

  /**
   * Adds a  contact to the contact folder
   *
   */
  public void addContact(ExchangeContactDTO contactItem, boolean isPublicContact)
    throws ExchangeGeneralException
  {
    // Adding and updating share one path. The store's updateContact receives the DTO, and the
    // configured public folder names are passed even when isPublicContact is false.
    this.updateContact(contactItem, isPublicContact, this._publicFolderName, this._publicContactsFolderName);
  }

  public void addContact(ExchangeContactDTO contactItem)
    throws ExchangeGeneralException
  {
    // A private contact is the default.
    addContact(contactItem, false);
  }



    /**
   * This method attempts to retrieve all contacts from
   * the contacts folder
   * it may return a very large amount of contacts,
   * getContacts(int startIndex, int count) limits the result
   *
   */
  public ArrayList getContacts() throws ExchangeGeneralException
  {
      // Of the contact methods here, the reads (getContacts, and getContactByUniqueIdForURL) pass
      // the user-defined field names. getPublicContacts, updates and deletes do not.
      ExchangeContactsConnector objContactsStore =
      new ExchangeContactsConnector(_url,  // Http Url
          _prefix, // prefix
          _mailbox,
          _contactsFolderName,
          _deletedFolderName,
          _username,
          _password, _useSSL);

      objContactsStore.setUserDefinedFieldNames(this.userDefinedFields);
      objContactsStore.setSkipAuth(this._useFba);
      objContactsStore.setUseFormAuth(this._useNtlm);
      objContactsStore.setAuthPath(this._fbaPath);
      objContactsStore.setDomain(this._domain);
      // Returns whatever list the store builds; this method adds no paging or limit.
      return objContactsStore.getContacts();
  }



  /**
   * This method attempts to retrieve all contacts that have changed since
   * the given date
   *
   */
  public ArrayList getContacts(Date date) throws ExchangeGeneralException
  {
         // Same setup as getContacts(), including the user-defined field names.
         ExchangeContactsConnector objContactsStore =
      new ExchangeContactsConnector(_url,  // Http Url
          _prefix, // prefix
          _mailbox,
          _contactsFolderName,
          _deletedFolderName,
          _username,
          _password, _useSSL);

      objContactsStore.setUserDefinedFieldNames(this.userDefinedFields);
      objContactsStore.setSkipAuth(this._useFba);
      objContactsStore.setUseFormAuth(this._useNtlm);
      objContactsStore.setAuthPath(this._fbaPath);
      objContactsStore.setDomain(this._domain);
      // Passes the date with -1 as both index bounds. getContacts(int, int) makes the same call
      // the other way round: a null date with real bounds.
      return objContactsStore.getUpdatedContacts(date, -1, -1);
  }

   /**
   * This method attempts to retrieve contacts that from startIndex with count limit
   *
   */
  public ArrayList getContacts(int startIndex, int count)
  throws ExchangeGeneralException
  {
       // Same setup as the other contact reads.
       ExchangeContactsConnector objContactsStore =
        new ExchangeContactsConnector(_url,  // Http Url
            _prefix, // prefix
            _mailbox,
            _contactsFolderName,
            _deletedFolderName,
            _username,
            _password, _useSSL);

      objContactsStore.setUserDefinedFieldNames(this.userDefinedFields);
      objContactsStore.setSkipAuth(this._useFba);
      objContactsStore.setUseFormAuth(this._useNtlm);
      objContactsStore.setAuthPath(this._fbaPath);
      objContactsStore.setDomain(this._domain);
      // Turns the count into an end bound. For example, startIndex 10 with count 5 gives bounds 10
      // and 14, count 1 gives equal bounds, and count 0 gives an end one below the start.
      return objContactsStore.getUpdatedContacts(null, startIndex, startIndex + count - 1);
    }


      /**
    * Updates a public contact with the latest object specified
    *
    * just redirects to updateContact
    *
    */
 public void updatePublicContact(ExchangeContactDTO contactItem)
    throws ExchangeGeneralException
 {
   // true selects the public folder named by the two configured name fields.
   this.updateContact(contactItem, true, this._publicFolderName, this._publicContactsFolderName);
 }



  /**
   * Updates a contact in the contacts folder with the latest object specified
   *
   */
  public void updateContact(ExchangeContactDTO contactItem)
    throws ExchangeGeneralException
  {
    // Passes the configured public folder names with isPublic false; the store receives both and
    // decides what to do with them.
    this.updateContact(contactItem, false, this._publicFolderName, this._publicContactsFolderName);
  }

  /**
   * Lets a caller name public folders other than the configured ones. Every other contact write in
   * this class funnels here.
   */
  public void updateContact(ExchangeContactDTO contactItem, boolean isPublic, String publicRootFolder, String publicContactsFolder)
   throws ExchangeGeneralException
 {
   // The store is always opened on the private contacts folder name, whether or not the write is
   // public.
   ExchangeContactsConnector objContactsStore =
      new ExchangeContactsConnector(_url,  // Http Url
          _prefix, // prefix
          _mailbox,
          _contactsFolderName,
          _deletedFolderName,
          _username,
          _password, _useSSL);

    objContactsStore.setSkipAuth(this._useFba);
      objContactsStore.setUseFormAuth(this._useNtlm);
      objContactsStore.setAuthPath(this._fbaPath);
      objContactsStore.setDomain(this._domain);
    // The DTO and all three public arguments go through unchanged.
    objContactsStore.updateContact(contactItem, isPublic, publicRootFolder, publicContactsFolder);

 }


  /**
   * Returns an ArrayList of ExchangeEventDTO objects from the calendar folder.
   * <ul>
   * <li> count: The count of events.
   * <li> enddate: End date of events that will be retrieved from the mailbox.
   * <li> startdate: Start date of the events that will be retrieved from the mailbox.
   * </ul>
   */
  public ArrayList getEvents(Date startDate,
                             Date endDate,
                             int count)
    throws ExchangeGeneralException
  {

      // Events are read through a new calendar handler that is given the time zone and the event
      // handler type.
      CalendarConnector calendar = new CalendarConnector(_url,
                                          _prefix, _mailbox,
                                          _calendarFolderName, _inboxFolderName,
                                          _deletedFolderName,
                                          _username,
                                          _password,
                                          _timeZone, this._useSSL, this.eventHandlerType);
     calendar.setUseFba(this._useFba);
     calendar.setUseNtlm(this._useNtlm);
     calendar.setFbaPath(this._fbaPath);
     calendar.setDomain(this._domain);
    // Passes null as the update date, so this overload never filters by last change.
    // getEvents(Date, Date, Date) is the one that does.
    return calendar.getEventsRange(startDate, endDate, count, null);


  }

   public ArrayList getEvents(Date startDate,
                             Date endDate,
                             Date updateDate)
    throws ExchangeGeneralException
  {
      // Same handler setup as the count-based overload.
      CalendarConnector calendar = new CalendarConnector(_url,
                                          _prefix, _mailbox,
                                          _calendarFolderName, _inboxFolderName,
                                          _deletedFolderName,
                                          _username,
                                          _password,
                                          _timeZone, this._useSSL, this.eventHandlerType);
     calendar.setUseFba(this._useFba);
     calendar.setUseNtlm(this._useNtlm);
     calendar.setFbaPath(this._fbaPath);
     calendar.setDomain(this._domain);
    // Uses 999999 as the count with an update date. The date-only overloads instead reach the
    // count overload with Integer.MAX_VALUE.
    return calendar.getEventsRange(startDate, endDate, 999999, updateDate);


  }

  public ArrayList getRootFolders() throws ExchangeGeneralException
  {
    // Folder listing goes through ExchangeConnector3, which, unlike the other handlers, receives
    // no folder names and no time zone.
    ExchangeConnector3 connector = new ExchangeConnector3(_url, _prefix, _mailbox, _username, _password, _useSSL);
    connector.setUseFba(this._useFba);
          connector.setUseNtlm(this._useNtlm);
    connector.setAuthPath(this._fbaPath);
    connector.setDomain(this._domain);

    // Lists the mailbox's folders without any name filter.
    return connector.getFolders();
  }

  public ArrayList getFolders(String name) throws ExchangeGeneralException
  {
    // Same setup as getRootFolders.
    ExchangeConnector3 connector = new ExchangeConnector3(_url, _prefix, _mailbox, _username, _password, _useSSL);
    connector.setUseFba(this._useFba);
          connector.setUseNtlm(this._useNtlm);
    connector.setAuthPath(this._fbaPath);
    connector.setDomain(this._domain);

    // Hands name to queryFolders unchanged.
    return connector.queryFolders(name);
  }

    /**
   * Returns an ArrayList of ExchangeEventDTO objects between the given dates.
   */
  public ArrayList getEvents(Date startDate, Date endDate)
    throws ExchangeGeneralException
  {
    // Integer.MAX_VALUE is passed as the count, so on this side only the two dates narrow the
    // result.
    return getEvents(startDate, endDate, Integer.MAX_VALUE);
  }

  public ArrayList getEvents(int count)
    throws ExchangeGeneralException
  {
    // Both dates are null, and only the count is passed to the handler.
    return getEvents(null, null,  count);
  }

  public ArrayList getEvents(EventSearchCriteria searchCriteria)
    throws ExchangeGeneralException
  {
    // Both range bounds are null, so on this side only the criteria select events.
    return getEvents(null, null,  searchCriteria);
  }

  public ArrayList getEvents(Date startRange, Date endRange,

                             EventSearchCriteria searchCriteria)
    throws ExchangeGeneralException
  {

      // Same handler setup as the other event reads.
      CalendarConnector calendar = new CalendarConnector(_url,
                                          _prefix, _mailbox,
                                          _calendarFolderName, _inboxFolderName,
                                          _deletedFolderName,
                                          _username,
                                          _password,
                                          _timeZone, this._useSSL, this.eventHandlerType);
     calendar.setUseFba(this._useFba);
     calendar.setUseNtlm(this._useNtlm);
     calendar.setFbaPath(this._fbaPath);
     calendar.setDomain(this._domain);

    // Both bounds and the criteria go through unchanged. sendMeetingReqsAndUpdateEvent polls
    // through this overload.
    return calendar.getEventsByCriteria(startRange, endRange, searchCriteria);

  }


  /**
   * Adds a calendar event, sending meeting requests when it has recipients
   */
  public void addEvent(ExchangeEventDTO event, int inviteSendMode)
    throws ExchangeGeneralException
  {
      // events without recipients are only saved
      if (event.getTo() == null || event.getTo().size() < 1) {
        // A null or empty recipient list means the event is only saved, whatever the handler type
        // or inviteSendMode.
        updateEvent(event);
      } else {
          // With handler type 2 the requests are sent first and the call blocks until the event
          // appears. inviteSendMode is ignored on that path. With meeting requests turned off no
          // event would appear, so the event is saved as with any other handler type.
          if (this.eventHandlerType == 2 && this._sendMeetingReqs) {
              // This path always uses sendMeetingRequest's default mode 1 and then blocks for up
              // to 60 s.
              this.sendMeetingReqsAndUpdateEvent(event);
          } else {
              // Reached for handler type 1, any other type, and type 2 with requests off. Here
              // inviteSendMode still chooses between SMTP and the handler's own sending.
              updateEventAndSendMeetingReqs(event, inviteSendMode);
          }
      }
    }

    public void addEvent(ExchangeEventDTO event)
      throws ExchangeGeneralException
    {
        // Mode 1 means invitations go through the calendar handler's sendMeetingRequests rather
        // than over SMTP.
        addEvent(event, 1);
    }

     /**
    * Send meeting invites for existing event items
    */
    public void sendMeetingRequest(ExchangeEventDTO event)
     throws ExchangeGeneralException
    {
        // Defaults to mode 1, the handler's own sending.
        sendMeetingRequest(event, 1);
    }


    /** this is the same as sendMeetingRequest but allows the caller to specify of the email
     * should be sent directly or not
     */
    public void sendMeetingRequest(ExchangeEventDTO event, int inviteSendMode)
     throws ExchangeGeneralException
    {
      // Only sends invitations; the event itself is not saved by this method.
      CalendarConnector calendar = new CalendarConnector(_url, _prefix,
                                        _mailbox,
                                          _calendarFolderName,
                                          _inboxFolderName, _deletedFolderName,
                                          _username,
                                          _password,
                                          _timeZone, this._useSSL, this.eventHandlerType);
       // The all-day shift is copied only when it is set, so a null value leaves the handler's
       // default in place.
       if (_allDayEventTimeShift != null)
        calendar.setAllDayEventTimeShift(_allDayEventTimeShift);
      calendar.setUseFba(this._useFba);
      calendar.setUseNtlm(this._useNtlm);
      calendar.setFbaPath(this._fbaPath);
      calendar.setDomain(this._domain);

     // The log line is written even when _sendMeetingReqs is false and nothing is sent.
     AppLogger.getLogger().info("trying to send meeting requests");
     if (this._sendMeetingReqs) {
         // mode 0 sends the requests over SMTP
         if (inviteSendMode == 0 ) {
            // The SMTP path takes the host, port, password and SSL flag from this connector,
            // together with both time-zone values.
            calendar.sendMeetingRequests(this._exchangeHost, this.smtpPort, this._password, event, this._timeZone, this.fullTimezoneStr4MeetingReq, this.smtpMeetingReqSSL);
         } else {
            calendar.sendMeetingRequests(event);
         }
     }
    }


    /**
     * Saves the event in the calendar folder.
     */
    public void updateEvent(ExchangeEventDTO event)
      throws ExchangeGeneralException
    {
      // Saves events that have no recipients, and also rewrites the server copy found by
      // sendMeetingReqsAndUpdateEvent; saveEvent receives the DTO unchanged.
      CalendarConnector calendar = new CalendarConnector(_url, _prefix,
                                        _mailbox,
                                          _calendarFolderName,
                                          _inboxFolderName, _deletedFolderName,
                                          _username,
                                          _password,
                                          _timeZone, this._useSSL, this.eventHandlerType);
       // The shift is applied before saving, like on the other save paths.
       if (_allDayEventTimeShift != null)
        calendar.setAllDayEventTimeShift(_allDayEventTimeShift);

      calendar.setUseFba(this._useFba);
      calendar.setUseNtlm(this._useNtlm);
      calendar.setFbaPath(this._fbaPath);
      calendar.setDomain(this._domain);

      // The same method handles new and existing events.
      calendar.saveEvent(event);
    }


    /**
    * Sends the meeting requests, waits until the event shows up in the calendar
    * and then updates it with the details of the given event
    */
    public void sendMeetingReqsAndUpdateEvent(ExchangeEventDTO event)
      throws ExchangeGeneralException
    {
      // Only the all-day shift is applied to this handler. Sending and searching go through other
      // methods of this class, each of which builds its own handler.
      CalendarConnector calendar = new CalendarConnector(_url, _prefix,
                                        _mailbox,
                                          _calendarFolderName,
                                          _inboxFolderName, _deletedFolderName,
                                          _username,
                                          _password,
                                          _timeZone, this._useSSL, this.eventHandlerType);
       if (_allDayEventTimeShift != null)
        calendar.setAllDayEventTimeShift(_allDayEventTimeShift);
      // Uses the one-argument overload, so mode 1. It sends nothing if _sendMeetingReqs is false,
      // but addEvent only calls this method when that flag is true.
      this.sendMeetingRequest(event);

        // Both bounds stay null if reading the event dates throws, for example when the start date
        // is null. The exception is logged and the search then runs with null bounds.
        Date startDate = null;
        Date endDate = null;
        try {
        Date eventStart = event.getStartDate();

        // The start bound is set to 00:00 of the start date.
        Calendar c = Calendar.getInstance();
        Calendar e = Calendar.getInstance();
        c.setTime(eventStart);
        // get the start date at 00:00 and the end time and 2400 hours
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);

        e.setTime(event.getEndDate());
        // Hour 24 on a lenient Calendar rolls over to 00:00 of the next day. For example, an event
        // ending at 15:30 gives a bound at the midnight that closes that day.
        e.set(Calendar.HOUR_OF_DAY, 24);
        e.set(Calendar.MINUTE, 00);

        startDate = c.getTime();
        endDate= e.getTime();
        } catch (Exception ex) {
            AppLogger.getLogger().error(ex.getMessage(), ex);
        }

        // search for the event by its subject
        EventSearchCriteria searchCriteria = null;
         // If the criteria constructor rejects its input, the exception is logged and
         // searchCriteria stays null, which is then passed to getEvents.
         try {
        // The pattern is the subject taken literally, so it matches that subject only, and the
        // other two criteria accept anything. A null subject becomes the text "null".
        searchCriteria = new EventSearchCriteria(java.util.regex.Pattern.quote(String.valueOf(event.getSubject())),
                                                 ".*", ".*", -1, -1);
         } catch (InvalidSearchCriteriaException ex1) {
             AppLogger.getLogger().error(ex1.getMessage(), ex1);
         }
        // Reference time for the 60 s limit and for the elapsed time in the log.
        Date now = new Date();
        // poll until the event is found
        ArrayList existingItem = new ArrayList();
        // The loop ends once the query returns at least one event; after 60 s without one, or on an
        // interrupt, the call fails. Each pass sleeps 5000 ms after querying, including the pass
        // that finds the event, so even an immediate match costs 5 seconds.
        while (existingItem.size() < 1) {
             // The limit is checked before each query. With fast queries this gives about twelve
             // attempts, at roughly 0, 5 and up to 55 s, before the check after the last sleep
             // exceeds 60000 ms.
             if (new Date().getTime() - now.getTime() > 60000)
                 throw new ExchangeGeneralException("the event did not appear in the calendar within 60 s");
             // Each pass calls the criteria overload, which builds yet another calendar handler.
             existingItem =
                        getEvents(startDate, endDate, searchCriteria);
             try {
                 Thread.sleep(5000);
                 AppLogger.getLogger().info("wating for exchange to respond : "
                                            + (new Date().getTime() - now.getTime()) + " ms");
             }
             catch (InterruptedException ex) {
             // An interrupt ends the wait; the thread keeps its interrupted status.
             Thread.currentThread().interrupt();
             throw new ExchangeGeneralException("interrupted while waiting for the event in the calendar");
             }
        }
            AppLogger.getLogger().info("Found event, updating...");
            // Only the first match is taken. The search is by subject within whole days, so another
            // event in that window with the same subject can be the one picked and overwritten.
            ExchangeEventDTO existingEvent = (ExchangeEventDTO) existingItem.get(0);
            // Only these six fields are copied onto the server's copy. Every other field keeps the
            // value that was read back from the server.
            existingEvent.setIsAllDayEvent(event.getIsAllDayEvent());
            existingEvent.setImportance(event.getImportance());
            existingEvent.setPriority(event.getPriority());
            existingEvent.setBusyStatus(event.getBusyStatus());
            existingEvent.setStartDate(event.getStartDate());
            existingEvent.setEndDate(event.getEndDate());

            // Saved through updateEvent, which builds its own handler and applies the all-day
            // shift again.
            this.updateEvent(existingEvent);

    }

    /**
    * Saves the event and then sends the meeting requests,
    * the caller specifies how the requests are sent
    */


    public void updateEventAndSendMeetingReqs(ExchangeEventDTO event, int inviteSendMode)
      throws ExchangeGeneralException
    {
      // Unlike sendMeetingRequest, this handler both saves and sends, so the saved event and the
      // invitations come from the same object.
      CalendarConnector calendar = new CalendarConnector(_url, _prefix,
                                        _mailbox,
                                          _calendarFolderName,
                                          _inboxFolderName, _deletedFolderName,
                                          _username,
                                          _password,
                                          _timeZone, this._useSSL, this.eventHandlerType);
       if (_allDayEventTimeShift != null)
        calendar.setAllDayEventTimeShift(_allDayEventTimeShift);

       calendar.setUseFba(this._useFba);
      calendar.setUseNtlm(this._useNtlm);
      calendar.setFbaPath(this._fbaPath);
      calendar.setDomain(this._domain);
      // Saving comes first, so the event exists in the calendar before any invitation goes out.
      calendar.saveEvent(event);
      AppLogger.getLogger().info("trying to send meeting requests");
      // With requests off, the event is still saved and only the sending is skipped.
      if (this._sendMeetingReqs) {
          // mode 0 sends the requests over SMTP
          if (inviteSendMode == 0 ) {
            // saveEvent has already corrected the event's dates for _timeZone, so the SMTP path
            // takes them as they are (no time zone), where sendMeetingRequest passes _timeZone.
            calendar.sendMeetingRequests(this._exchangeHost, this.smtpPort, this._password, event, null, this.fullTimezoneStr4MeetingReq, this.smtpMeetingReqSSL);
          } else {
            calendar.sendMeetingRequests(event);
          }
      }
      }

  /**
   * Deletes a contact with the specified id
   *
   */
  public void deleteContact(String contactId)
    throws ExchangeGeneralException
  {
      // Only the connection settings are given; user-defined field names play no part in a delete.
      ExchangeContactsConnector objContactsStore =
      new ExchangeContactsConnector(_url,  // Http Url
          _prefix, // prefix
          _mailbox,
          _contactsFolderName,
          _deletedFolderName,
          _username,
          _password, _useSSL);

     objContactsStore.setSkipAuth(this._useFba);
      objContactsStore.setUseFormAuth(this._useNtlm);
      objContactsStore.setAuthPath(this._fbaPath);
      objContactsStore.setDomain(this._domain);

       // Deletes by the id as given.
       objContactsStore.deleteContact(contactId);

  }



  /**
   * Deletes an email with the specified id
   *
   */
  public void deleteEmail(String emailId) throws ExchangeGeneralException
  {
    // The store is opened on the email folder.
    ExchangeMailStore objMailStore = new ExchangeMailStore(_url, _prefix,
                                          _mailbox,
                                          _inboxFolderName,
                                          _username,
                                          _password, _useSSL);
      objMailStore.setUseFormsAuth(this._useFba);
            objMailStore.setUseNtlm(this._useNtlm);
      objMailStore.setOwaAuthPath(this._fbaPath);
      objMailStore.setDomain(this._domain);
      // Besides the setters, the host, domain, auth path, deleted-items folder and FBA flag are
      // passed directly to deleteEmail.
      objMailStore.deleteEmail(emailId, this._exchangeHost, this._domain, this._fbaPath, this._deletedFolderName, this._useFba);
  }

  /**
   * Deletes a calendar event
   *
   */
  public void deleteEvent(String eventId)
    throws ExchangeGeneralException
  {
    // Of the calendar methods, only this one passes the two wait settings to its handler.
    CalendarConnector calendar = new CalendarConnector(_url, _prefix,
                                        _mailbox,
                                          _calendarFolderName,
                                          _inboxFolderName, _deletedFolderName,
                                          _username,
                                          _password,
                                          _timeZone, this._useSSL, this.eventHandlerType);
    // With the defaults, the handler waits 2 s in steps of 50 ms, which is 2000 / 50 = 40 steps.
    calendar.setResponseTimeWaitSec(_responseTimeWaitSec);
    calendar.setResponseTimeWaitStepIntervalsMS(_responseTimeWaitStepIntervalsMS);

    calendar.setUseFba(this._useFba);
    calendar.setUseNtlm(this._useNtlm);
    calendar.setFbaPath(this._fbaPath);
    calendar.setDomain(this._domain);


    calendar.deleteEvent(eventId);
  }


/**
 * Both values reach only deleteEvent's handler, and no range check is made.
 */
public void setResponseTimeWaitSec( int seconds) { this._responseTimeWaitSec = seconds; }
  public void setResponseTimeWaitStepIntervalsMS( int ms) { this._responseTimeWaitStepIntervalsMS = ms; }

  /**
   * Each folder setter stores the name as given, including null, and only handlers built
   * afterwards read it.
   */
  public void setCalendarFolderName(String folderName) { this._calendarFolderName = folderName; }
  public void setContactsFolderName(String folderName) { this._contactsFolderName = folderName; }
  /**
   * Read by every public contact read and write.
   */
  public void setPublicContactsFolderName(String folderName) { this._publicContactsFolderName = folderName; }
  /**
   * Also handed to every calendar handler as its inbox folder.
   */
  public void setEmailFolderName(String folderName) { this._inboxFolderName = folderName; }

  /**
   * Returns the name that every mail store and calendar handler is built with.
   */
  public String getEmailFolderName() { return this._inboxFolderName; }
  /**
   * Read by calendar, contact and task handlers, and by deleteEmail.
   */
  public void setDeletedFolderName( String folderName) { this._deletedFolderName = folderName; }
  // override the default tasks folder name, if needed
  public void setTasksFolderName( String folderName) { this._tasksFolderName = folderName; }



  /**
   * Builds no handler. It passes the connection fields, the calendar folder name and the auth
   * flags straight to DavUtils.authenticate.
   */
  public void authenticate()
      throws ExchangeGeneralException, AuthenticationException, ConnectException, HttpException
  {

    // Uses the calendar folder name, so setCalendarFolderName affects which folder authentication
    // is checked against.
    DavUtils.authenticate(_url, _prefix, _mailbox,
                          _calendarFolderName, _username, _password, _useSSL, this._useFba, this._useNtlm, this._fbaPath, this._domain);

  }

     /**
    * Gets all the tasks from the task folder
    */
    public ArrayList getTasks() throws ExchangeGeneralException
    {
      // Task handlers receive the time zone, as calendar handlers do and mail and contact handlers
      // do not.
      WebdavTaskConnector objTasksStore
          = new WebdavTaskConnector(_url, // Http Url
                                _prefix, // prefix
                                 _mailbox,
                                 _tasksFolderName,
                                 this._deletedFolderName,
                                 _username,
                                 _password,
                                 _timeZone,
                                 this._useSSL);

          objTasksStore.setIgnoreCertErrors(this._useFba);
   objTasksStore.setUseFormAuth(this._useNtlm);
       objTasksStore.setAuthPath(this._fbaPath);
        objTasksStore.setDomain(this._domain);
      // Returns the list built by the task handler.
      return objTasksStore.getTasks();
    }


    /**
    * Adds or Updates a task
    *
    */
  public void addTask(ExchangeTaskDTO task)
    throws ExchangeGeneralException
  {
     // Adding and updating call the same updateTask, so addTask and updateTask behave the same
     // here.
     WebdavTaskConnector objTasksStore = new WebdavTaskConnector(_url, // Http Url
                                        _prefix, // prefix
                                         _mailbox,
                                         _tasksFolderName,
                                         _deletedFolderName,
                                         _username,
                                         _password,
                                         _timeZone, this._useSSL);
     objTasksStore.setIgnoreCertErrors(this._useFba);
       objTasksStore.setUseFormAuth(this._useNtlm);
       objTasksStore.setAuthPath(this._fbaPath);
        objTasksStore.setDomain(this._domain);
      // The DTO is passed through unchanged.
      objTasksStore.updateTask(task);
  }

   /**
    * Deletes a task with the specified id
    *
    */
    public void deleteTask(String taskId)
     throws ExchangeGeneralException
    {
         // Same task handler setup as getTasks.
         WebdavTaskConnector objTasksStore = new WebdavTaskConnector(_url, // Http Url
                                        _prefix, // prefix
                                         _mailbox,
                                         _tasksFolderName,
                                          _deletedFolderName,
                                         _username,
                                         _password,
                                         _timeZone, this._useSSL);
         objTasksStore.setIgnoreCertErrors(this._useFba);
       objTasksStore.setUseFormAuth(this._useNtlm);
       objTasksStore.setAuthPath(this._fbaPath);
        objTasksStore.setDomain(this._domain);
      // Deletes by the id as given.
      objTasksStore.deleteTask(taskId);
    }

     /**
    * Updates a task in the task folder with the latest object specified
    *
    */
  public void updateTask(ExchangeTaskDTO taskItem)
    throws ExchangeGeneralException
  {
      // Same setup and call as addTask.
      WebdavTaskConnector objTasksStore = new WebdavTaskConnector(_url, // Http Url
                                        _prefix, // prefix
                                        _mailbox,
                                         _tasksFolderName,
                                         _deletedFolderName,
                                        _username,
                                        _password,
                                        _timeZone, this._useSSL);
      objTasksStore.setIgnoreCertErrors(this._useFba);
       objTasksStore.setUseFormAuth(this._useNtlm);
       objTasksStore.setAuthPath(this._fbaPath);
        objTasksStore.setDomain(this._domain);
      objTasksStore.updateTask(taskItem);
  }

   /**
   * This method attempts to retrieve all public contacts from
   * the public contacts folder
   */
  public ArrayList getPublicContacts() throws ExchangeGeneralException
  {
          // The store is opened on the private contacts folder name. The public folder names are
          // given per call, and no user-defined field names are set.
          ExchangeContactsConnector objContactsStore =
      new ExchangeContactsConnector(_url,  // Http Url
          _prefix, // prefix
          _mailbox,
          _contactsFolderName,
          _deletedFolderName,
          _username,
          _password, _useSSL);

          objContactsStore.setSkipAuth(this._useFba);
      objContactsStore.setUseFormAuth(this._useNtlm);
      objContactsStore.setAuthPath(this._fbaPath);
      objContactsStore.setDomain(this._domain);
      // Uses the configured public root and public contacts folder names.
      return objContactsStore.getPublicContacts(this._publicFolderName, this._publicContactsFolderName);
  }
    /*
 * Used to set the shifter for all day events.
 * default is null, which disables it.
 */
  public void setAllDayEventTimeShifter(String shift) { this._allDayEventTimeShift = shift; }

  /**
   * Retrieves a single event by its unique id
   */
  public ExchangeEventDTO getEventByUniqueIdForURL(String uniqueIdOfEvent)
    throws ExchangeGeneralException
  {
     // Looks up one event by its URL-form id. getEventByUid below builds the same handler and
     // calls the uid lookup instead.
     CalendarConnector calendar = new CalendarConnector(_url, _prefix,
                                          _mailbox,
                                          _calendarFolderName, _inboxFolderName,_deletedFolderName,
                                          _username,
                                          _password,
                                          _timeZone, this._useSSL, this.eventHandlerType);
     calendar.setUseFba(this._useFba);
     calendar.setUseNtlm(this._useNtlm);
     calendar.setFbaPath(this._fbaPath);
     calendar.setDomain(this._domain);

    // Returns the handler's result as is.
    return calendar.getEventByUniqueIdForUrl(uniqueIdOfEvent);
  }

    public ExchangeEventDTO getEventByUid(String uniqueIdOfEvent)
    throws ExchangeGeneralException
    {
      CalendarConnector calendar = new CalendarConnector(_url, _prefix,
                                          _mailbox,
                                          _calendarFolderName, _inboxFolderName,_deletedFolderName,
                                          _username,
                                          _password,
                                          _timeZone, this._useSSL, this.eventHandlerType);
      calendar.setUseFba(this._useFba);
      calendar.setUseNtlm(this._useNtlm);
      calendar.setFbaPath(this._fbaPath);
      calendar.setDomain(this._domain);
      // Same handler setup as getEventByUniqueIdForURL.
      return calendar.getEventByUid(uniqueIdOfEvent);
    }

     public void createFolder(String folderName, int type) throws ExchangeGeneralException
      {

            // Folder creation goes through ExchangeConnector3, as folder listing does.
            ExchangeConnector3 connector = new ExchangeConnector3(_url, _prefix, _mailbox, _username, _password, _useSSL);
            connector.setUseFba(this._useFba);
                    connector.setUseNtlm(this._useNtlm);
            connector.setAuthPath(this._fbaPath);
            connector.setDomain(this._domain);

            // The type value goes unchanged to ExchangeConnector3, which defines its meaning.
            connector.createFolder(folderName, type);
     }


    /* Forms based authentication settings */
    public void setFbaPath(String path) { this._fbaPath = path; }
    /**
     * Read by every handler built afterwards and by authenticate, and passed directly to
     * getEmailsFromServer and deleteEmail.
     */
    public void setDomain(String domain) { this._domain = domain; }
    /**
     * Takes effect on the next operation, including authenticate.
     */
    public void setUseFba(boolean use) { this._useFba = use; }


    public boolean isGetOnlyUnreadEmails() {
      return _getOnlyUnreadEmails;
    }
    public void setGetOnlyUnreadEmails(boolean flag) {
        // Affects every later email read, for both email handler types.
        _getOnlyUnreadEmails = flag;
    }

    public void setSMTPPort(int port) {
        this.smtpPort = port;  // default is 25
    }

     /**
      * The date range, sinceId and attendee all go through unchanged to getAvailability.
      */
     public UserAvailabilityData getUserAvailabilityData(Date startDate, Date endDate, int sinceId, ExchangeEventAttendeeDTO eventAttendee)
    throws ExchangeGeneralException
    {
       CalendarConnector calendar = new CalendarConnector(_url, _prefix,
                                        _mailbox,
                                          _calendarFolderName,
                                          _inboxFolderName, _deletedFolderName,
                                          _username,
                                          _password,
                                          _timeZone, this._useSSL, this.eventHandlerType);
        calendar.setUseFba(this._useFba);
        calendar.setUseNtlm(this._useNtlm);
        calendar.setFbaPath(this._fbaPath);
        calendar.setDomain(this._domain);

        return calendar.getAvailability(startDate, endDate, sinceId, eventAttendee);
    }

    public int getEventHandlerType() {
        // The value held for new calendar handlers and for addEvent's choice of flow.
        return eventHandlerType;
    }

    public void setEventHandlerType(int eventHandlerType) {
        // addEvent checks only for 2 (with requests on) and takes the save-then-invite path for
        // every other value. Every calendar handler receives the value as well.
        this.eventHandlerType = eventHandlerType;
    }

    public boolean isSendMeetingReqs() {
        return _sendMeetingReqs;
    }

    public void setSendMeetingReqs(boolean sendInvites) {
        // When false, events are still saved but no invitations are sent, and addEvent takes the
        // save path even with handler type 2.
        this._sendMeetingReqs = sendInvites;
    }

    public void setGetFullEmailStr(boolean getFull) {
        // Affects only email reads done through the mail store's setters.
        this.fetchFullEmail = getFull;
    }

    public boolean isGetFullEmailStr() {
        return this.fetchFullEmail;
    }

    public boolean isSendMeetingAcceptEmail() {
        // Read by the four meeting-response methods.
        return _sendMeetingAcceptEmail;
    }

    public void setSendMeetingResponseEmail(boolean sendAccepts) {
        // When false, accept, decline, tentative and removeFromCalendar all turn off the handler's
        // response email.
        this._sendMeetingAcceptEmail = sendAccepts;
    }

    // sets the timezone string that will be used in meeting requests sent over SMTP
    public void setFullTimezonStr4MeetingReq(String fullStr) {
        // Stored as given. Only the SMTP branches of the invitation methods pass it on.
        this.fullTimezoneStr4MeetingReq = fullStr;
    }

    public String getFullTimezonStr4MeetingReq() {
        // Returns null until it is set.
        return this.fullTimezoneStr4MeetingReq;
    }




    public String getDraftsFolderName() {
        // Read at call time by sendEmail and the meeting-response methods.
        return this._draftsFolderName;
    }

    public void setDraftsFolderName(String name) {
        this._draftsFolderName = name;
    }

    public void setUseNTLMAuthentication(boolean use) {
        // Takes effect for every handler built afterwards.
        this._useNtlm = use;
    }

    public void setEmailHandlerType(int handlerType) {
        // Only getEmails(Date, HashSet, HashSet, int) checks it: 2 reads through
        // getEmailsFromServer, and any other value through the filtered query.
        this.emailHandlerType = handlerType;
    }

    public ExchangeEmailDTO parseEmailDTOFromEmailMsgFile(String msgFileURL)
     throws ExchangeGeneralException
    {
        // Handler type 2 holds only while the file is read; later getEmails calls keep the
        // connector's own handler type.
        int handlerType = this.emailHandlerType;
        this.emailHandlerType = 2;
        // The store is built without arguments and gets none of this connector's connection or
        // auth settings.
        ExchangeMailStore mailstore = new ExchangeMailStore();
        try {
            return mailstore.getEmailFromUrl(msgFileURL);
        } finally {
            // Runs on a normal return and on an exception alike, so the caller's handler type
            // always comes back.
            this.emailHandlerType = handlerType;
        }
    }

    public boolean isSmtpMeetingReqSSL() {
        return smtpMeetingReqSSL;
    }

    public void setSmtpMeetingReqSSL(boolean smtpMeetingReqSSL) {
        // Read by accept mode 0 and by the SMTP branches of the invitation methods.
        this.smtpMeetingReqSSL = smtpMeetingReqSSL;
    }

    public AttachmentDTO[] getAttachments(String eventId) throws ExchangeGeneralException
    {
        // Attachments are read through ExchangeConnector3 with the id as given.
        ExchangeConnector3 connector = new ExchangeConnector3(_url, _prefix, _mailbox, _username, _password, _useSSL);
        connector.setUseFba(this._useFba);
        connector.setUseNtlm(this._useNtlm);
        connector.setAuthPath(this._fbaPath);
        connector.setDomain(this._domain);

       return connector.getAttachments(eventId);
    }

    public ArrayList getEmailByUid(String eventId) throws ExchangeGeneralException
    {
        	 // Read settings match the type 1 branch of getEmails, but without its recipient
        	 // filters.
        	 ExchangeMailStore objMailStore = new ExchangeMailStore(_url, _prefix,
                                          _mailbox,
                                          _inboxFolderName,
                                          _username,
                                          _password, _useSSL);
      objMailStore.setUseFormsAuth(this._useFba);
            objMailStore.setUseNtlm(this._useNtlm);
      objMailStore.setOwaAuthPath(this._fbaPath);
      objMailStore.setDomain(this._domain);
      objMailStore.setFetchFullEmail(this.fetchFullEmail);
      objMailStore.setUnreadOnly(this._getOnlyUnreadEmails);

        // Returns a list, not a single DTO; the store decides how many items come back for the
        // uid.
        return objMailStore.getEmailByUid(eventId);
    }

     public ArrayList getEmails(Date after, Date before, int startNumber, int endNumber)
          throws ExchangeGeneralException
    {
         // This search never checks the email handler type, so it runs the same way for both
         // types.
         ExchangeMailStore objMailStore = new ExchangeMailStore(_url, _prefix,
                                          _mailbox,
                                          _inboxFolderName,
                                          _username,
                                          _password, _useSSL);
                objMailStore.setUseFormsAuth(this._useFba);
            objMailStore.setUseNtlm(this._useNtlm);
      objMailStore.setOwaAuthPath(this._fbaPath);
      objMailStore.setDomain(this._domain);
      objMailStore.setFetchFullEmail(this.fetchFullEmail);
      objMailStore.setUnreadOnly(this._getOnlyUnreadEmails);

        // Both dates and both numbers go through unchanged to searchEmailsInRange.
        return objMailStore.searchEmailsInRange(after, before, startNumber, endNumber);
    }


    public void updateEventAsRecurrent(String eventId, RecurrenceDTO recurrence)
    throws ExchangeGeneralException
    {
        // Copies the all-day shift in the same way as the save paths.
        CalendarConnector calendar = new CalendarConnector(_url, _prefix,
                                        _mailbox,
                                          _calendarFolderName,
                                          _inboxFolderName, _deletedFolderName,
                                          _username,
                                          _password,
                                          _timeZone, this._useSSL, this.eventHandlerType);
       if (_allDayEventTimeShift != null)
        calendar.setAllDayEventTimeShift(_allDayEventTimeShift);

      calendar.setUseFba(this._useFba);
      calendar.setUseNtlm(this._useNtlm);
      calendar.setFbaPath(this._fbaPath);
      calendar.setDomain(this._domain);


      // The event is named by its id, and the recurrence DTO is handed over as is.
      calendar.updateEventAsRecurrent(eventId, recurrence);
    }

    public ExchangeContactDTO getContactByUniqueIdForURL(String id, boolean isPublic)
    throws ExchangeGeneralException
    {
      ExchangeContactsConnector objContactsStore =
      new ExchangeContactsConnector(_url,  // Http Url
          _prefix, // prefix
          _mailbox,
          _contactsFolderName,
          _deletedFolderName,
          _username,
          _password, _useSSL);

          objContactsStore.setUserDefinedFieldNames(this.userDefinedFields);
      objContactsStore.setSkipAuth(this._useFba);
      objContactsStore.setUseFormAuth(this._useNtlm);
      objContactsStore.setAuthPath(this._fbaPath);
      objContactsStore.setDomain(this._domain);

      // isPublic chooses between the configured public folder names and two nulls for the lookup.
      if (isPublic) {
        return  objContactsStore.getContactByUniqueIdForUrl(id, this._publicFolderName, this._publicContactsFolderName);
      } else {
        return  objContactsStore.getContactByUniqueIdForUrl(id, null, null);
      }
    }

    public ArrayList getEmails(Date after, Date before, HashSet from, HashSet to, String header, int start, int total, int filter, Sorter sorter)
      throws ExchangeGeneralException
    {

      	 // Same store setup as the other email searches.
      	 ExchangeMailStore objMailStore = new ExchangeMailStore(_url, _prefix,
                                          _mailbox,
                                          _inboxFolderName,
                                          _username,
                                          _password, _useSSL);
      objMailStore.setUseFormsAuth(this._useFba);
            objMailStore.setUseNtlm(this._useNtlm);
      objMailStore.setOwaAuthPath(this._fbaPath);
      objMailStore.setDomain(this._domain);
      objMailStore.setFetchFullEmail(this.fetchFullEmail);
      objMailStore.setUnreadOnly(this._getOnlyUnreadEmails);

        // Passes null as the last-updated bound. The overload below differs only in forwarding
        // afterUpdated.
        return objMailStore.searchEmails(after, before, from, to, header, start, total, filter, sorter, null);
    }

    public ArrayList getEmails(Date after, Date before, HashSet from, HashSet to, String header, int start, int total, int filter, Sorter sorter, Date afterUpdated)
      throws ExchangeGeneralException
    {

      	 // Same setup as the nine-argument search.
      	 ExchangeMailStore objMailStore = new ExchangeMailStore(_url, _prefix,
                                          _mailbox,
                                          _inboxFolderName,
                                          _username,
                                          _password, _useSSL);
      objMailStore.setUseFormsAuth(this._useFba);
            objMailStore.setUseNtlm(this._useNtlm);
      objMailStore.setOwaAuthPath(this._fbaPath);
      objMailStore.setDomain(this._domain);
      objMailStore.setFetchFullEmail(this.fetchFullEmail);
      objMailStore.setUnreadOnly(this._getOnlyUnreadEmails);

        // Every argument, including the sorter and afterUpdated, goes through unchanged.
        return objMailStore.searchEmails(after, before, from, to, header, start, total, filter, sorter, afterUpdated);
    }

    public ExchangeTaskDTO getTaskByUniqueIdForURL(String id)
        throws ExchangeGeneralException
    {
          // Same task handler setup as the other task methods.
          WebdavTaskConnector objTasksStore = new WebdavTaskConnector(_url, // Http Url
                                      _prefix, // prefix
                                       _mailbox,
                                       _tasksFolderName,
                                       _deletedFolderName,
                                       _username,
                                       _password,
                                       _timeZone, this._useSSL);
   objTasksStore.setIgnoreCertErrors(this._useFba);
       objTasksStore.setUseFormAuth(this._useNtlm);
       objTasksStore.setAuthPath(this._fbaPath);
        objTasksStore.setDomain(this._domain);

  // Looks the task up by the id as given.
  return objTasksStore.getTaskById(id);
    }
}
