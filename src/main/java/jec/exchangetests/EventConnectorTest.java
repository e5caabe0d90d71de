/*
 * Integration tests that drive an ExchangeConnector's calendar operations against a live server.
 * They add events with plain, categorized, dated and punctuation-laden ids, read them back, make
 * one recurrent, update and delete events, and send a meeting invitation. setUp builds a fresh
 * connector before each test method. Most tests share one round trip: fill an ExchangeEventDTO,
 * call addEvent, fetch it with getEventByUniqueIdForURL, assert on the result and remove it with
 * deleteEvent using the same id. The static uniqueId field is reassigned at the start of each test
 * that uses it, so no test depends on a value left by another.
 */
package jec.exchangetests;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import jec.ExchangeConnector;
import jec.ExchangeGeneralException;
import jec.dto.ExchangeEmailDTO;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.dto.ExchangeEventDTO;
import jec.dto.RecurrenceDTO;
import jec.utils.AppLogger;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class EventConnectorTest extends TestCase {
  protected String host;
  protected String user;
  protected String password2;
  protected ExchangeConnector connector;
  protected String mailbox;
  protected String protocol;
  protected String password;
  protected String attendeeEmail;
  protected static String uniqueId;

  public EventConnectorTest(String testName) {
    super(testName);
  }

  /**
   * The suite holds the tests below.
   */
  public static Test suite() throws Exception {
    // Lets a runner that looks for a static suite method pick up every test method of this class
    // in one named suite.
    TestSuite suite = new TestSuite("CalanderEventRegularTest");
    suite.addTestSuite(EventConnectorTest.class);
    return suite;
  }

  public void setUp() {
    // Creates a new connector for each test. Unlike the email tests, no folder is set here, and
    // testMeetingInvitation sets one itself before reading emails.
    host = "192.168.0.101";
    user = "test1";
    password2 = "<password>";
    mailbox = "test1";
    protocol = "Exchange";
    attendeeEmail = "attendee@company.example";

    connector = new ExchangeConnector(host, user, password2, protocol, true,
        mailbox, false);
  }

  public void testAddEvent() throws Exception {
    AppLogger.getLogger().info("testAddEvent");

    ExchangeEventDTO eventDTO = new ExchangeEventDTO();
    // The millisecond timestamp makes the id differ between runs, so the event can be fetched by
    // it without clashing with earlier ones.
    uniqueId = "" + System.currentTimeMillis();
    eventDTO.setUniqueIdForUrl(uniqueId);
    eventDTO.setSubject("test event");
    eventDTO.setDescription("test event");
    // Start and end are both the current moment, which gives a zero-length event.
    eventDTO.setStartDate(new Date());
    eventDTO.setEndDate(new Date());

    connector.addEvent(eventDTO);

    // Reads the event back by the same id, and the subject check shows that the save and the
    // lookup agree.
    ExchangeEventDTO eventResult = connector.getEventByUniqueIdForURL(uniqueId);

    // check what been added
    Assert
        .assertTrue(eventResult.getSubject().equals("test event"));

    // delete event.
    connector.deleteEvent(uniqueId);
  }

  public void testAddEventWithCategories() throws Exception {

    ExchangeEventDTO eventDTO = new ExchangeEventDTO();
    uniqueId = "" + System.currentTimeMillis();
    eventDTO.setUniqueIdForUrl(uniqueId);
    eventDTO.setSubject("test event");
    eventDTO.setDescription("test event");
    eventDTO.setStartDate(new Date());
    eventDTO.setEndDate(new Date());

    // adding Category to the event, and verification test 
    Vector categories = new Vector();
    // Two categories go in, and the read-back check expects exactly two, so the server must
    // neither drop nor add any.
    categories.add("cat-1");
    categories.add("cat-2");
    eventDTO.setCategories(categories);
    
    connector.addEvent(eventDTO);

    // verify categories
    ExchangeEventDTO eventResult = connector.getEventByUniqueIdForURL(uniqueId);
    // what went in remain after saving it in the server.
    Assert.assertTrue(eventResult.getCategories().size() == 2);
    // delete event.
    connector.deleteEvent(uniqueId);
  }
  
  public void testAddEventWithDates() throws Exception {    
    ExchangeEventDTO eventDTO = new ExchangeEventDTO();
    uniqueId = "" + System.currentTimeMillis();
    eventDTO.setUniqueIdForUrl(uniqueId);
    eventDTO.setSubject("test event");
    eventDTO.setDescription("test event");
    // Fixed start and end times ninety minutes apart, parsed in the JVM's default time zone.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date startDate = null;
    Date endDate = null;

    try {
      startDate = formatter.parse("2008-10-27 11:00:00");
      endDate = formatter.parse("2008-10-27 12:30:00");

    } catch (ParseException e) {
      e.printStackTrace();
    }
    eventDTO.setStartDate(startDate);
    eventDTO.setEndDate(endDate);

    connector.addEvent(eventDTO);
    
    ExchangeEventDTO eventResult = connector.getEventByUniqueIdForURL(uniqueId);
    
    Assert
        .assertTrue(eventResult.getSubject().equals("test event"));
    
    // Date.equals compares milliseconds, so the server must return the start time exactly, with no
    // time zone shift or rounding.
    Assert
    .assertTrue(eventResult.getStartDate().equals(startDate));

    // delete event.
    connector.deleteEvent(uniqueId);
  }

  public void testAddEventWithSpecialId() throws Exception {
    AppLogger.getLogger().info("testAddEvent");

    ExchangeEventDTO eventDTO = new ExchangeEventDTO();
    // Brackets and braces in the id check that the add, lookup and delete steps handle characters
    // that are not plain in a URL.
    uniqueId = "" + System.currentTimeMillis()+"[ ] { }";
    eventDTO.setUniqueIdForUrl(uniqueId);
    eventDTO.setSubject("test event");
    eventDTO.setDescription("test event");
    eventDTO.setStartDate(new Date());
    eventDTO.setEndDate(new Date());

    connector.addEvent(eventDTO);

    ExchangeEventDTO eventResult = connector.getEventByUniqueIdForURL(uniqueId);

    // check what been added
    Assert
        .assertTrue(eventResult.getSubject().equals("test event"));

    // delete event.
    connector.deleteEvent(uniqueId);
  }
  
  public void fetchEventsWithLimit() throws Exception {
    Date startDate = null;
    Date endDate2;
    
    // Asks getEvents for a sixteen-hour window with 20 as the third argument; the result is not
    // checked.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    startDate = formatter.parse("2008-10-26 05:00:00");
    endDate2 = formatter.parse("2008-10-26 21:00:00");
    
    connector.getEvents(startDate, endDate2, 20);
  }  

  public void testRecurrentEvents() throws Exception {

    ExchangeEventDTO eventDTO = new ExchangeEventDTO();
    uniqueId = "" + System.currentTimeMillis();
    eventDTO.setUniqueIdForUrl(uniqueId);
    eventDTO.setSubject("test event");
    eventDTO.setDescription("test event");
    eventDTO.setStartDate(new Date());
    eventDTO.setEndDate(new Date());
    
    connector.addEvent(eventDTO);

    ExchangeEventDTO eventResult = connector.getEventByUniqueIdForURL(uniqueId);

     Assert.assertTrue(eventResult.getSubject().equals("test event"));

    RecurrenceDTO recurrenceDTO = new RecurrenceDTO();
    // The stored event is made recurrent through its server URL, using a freshly constructed
    // RecurrenceDTO.
    connector.updateEventAsRecurrent(eventResult.getUrl(), recurrenceDTO);


    // now check that he appears in the calander.
    // make sure that getEvents is real,
    // the object to check if is recurrent.

    // five days ahead
    long weekTime = 5 * 24 * 60 * 60 * 1000;
    // The window is five days: 5 * 24 * 60 * 60 * 1000 = 432,000,000 ms. That fits in an int, so
    // the int arithmetic does not overflow before it is added to the current time.
    Date startDate = new Date();
    Date endDate = new Date(new Date().getTime() + weekTime);
    ArrayList eventsFound = connector.getEvents(startDate, endDate);
    ExchangeEventDTO event;
    int numberOfRecurrent = 0;
    // Counts every recurrent event in the window, including occurrences from other recurring
    // series in the mailbox. At least three are required, so the new series must supply enough
    // occurrences over the five days unless other series already fill the count.
    for (int i = 0; i < eventsFound.size(); i++) {
      event = (ExchangeEventDTO) eventsFound.get(i);
      if (event.getIsRecurrent()) {
        numberOfRecurrent++;
      }
    }
    System.out.println(numberOfRecurrent);     
    Assert.assertTrue(numberOfRecurrent >= 3);

    // delete event.
    connector.deleteEvent(uniqueId);

    System.out.println(numberOfRecurrent);
  }

  public void testUpdateEvent() throws Exception {
    AppLogger.getLogger().info("testAddEvent");
    Date startDate = null;
    Date endDate = null;
    Date startDate2 = null;
    Date endDate2 = null;

    ExchangeEventDTO eventDTO = new ExchangeEventDTO();
    
    // fixed event id
    uniqueId = "{D4D07292-B376-4782-9815-C775CA287F93}";
    // The id is a fixed braced value rather than a timestamp, so the same id is used on every run.
    eventDTO.setUniqueIdForUrl(uniqueId);
    eventDTO.setSubject("test event unique");
    eventDTO.setDescription("test event");
    
    
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    try {
      // The event runs from 11:00 to 12:30, and the query window of 10:00 to 13:30 encloses it
      // with an hour to spare on each side.
      startDate = formatter.parse("2008-12-27 11:00:00");
      endDate = formatter.parse("2008-12-27 12:30:00");

      startDate2 = formatter.parse("2008-12-27 10:00:00");
      endDate2 = formatter.parse("2008-12-27 13:30:00");

    } catch (ParseException e) {
      e.printStackTrace();
    }
    eventDTO.setStartDate(startDate);
    eventDTO.setEndDate(endDate);

    connector.addEvent(eventDTO);    
    
    ArrayList eventsList = connector.getEvents(startDate2, endDate2);

    String eventUrl = null;
    if (eventsList.size() > 0) {
      // Takes the first event in the window as the one just added, so the window should hold no
      // other events. An empty window fails the test outright.
      eventUrl = ((ExchangeEventDTO) eventsList.get(0)).getUniqueIdForUrl();
    } else {
      Assert.assertTrue(false);
    }

    // get the event by unique id (change it), then save it, and check if is in
    // the calander.
    ExchangeEventDTO eventFoundById = connector.getEventByUniqueIdForURL(eventUrl);

    // check save and get
    Assert.assertTrue(eventFoundById.getSubject().equals("test event unique"));

    // -------------------------
    // Update test
    // now update the meeting with new details
    eventFoundById.setSubject(eventFoundById.getSubject() + "u");
    // The subject gets a trailing "u" and is saved back with updateEvent. The changed event is not
    // read again.
    connector.updateEvent(eventFoundById);
    // -------------------------

    // delete event.
    connector.deleteEvent(uniqueId);

    // check delete with date before, one event (that i update, should not return)
    ArrayList eventsAfterDelete = connector.getEvents(startDate2, endDate2);
       
    // check delete of the event
    if (eventsAfterDelete.size() > 0) {
      Assert.assertTrue(false);
    }
  }  
  
  public void testMeetingInvitation() throws ExchangeGeneralException {

    String from = "test1@domain1.example";
    String to = "test2@domain1.example";
    String cc = "test3@domain1.example";

    // Meeting requests are switched on before addEvent, and the test later looks in the sent items
    // for the resulting invitation.
    connector.setSendMeetingReqs(true);

    // **************************************
    // Meeting invite.
    // ****************************

    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date currentDate = null;
    Date startDateEvent = null;
    Date endDateEvent = null;

    try {
      currentDate = formatter.parse("2009-01-23 21:00:00");
      // The search start is parsed a year before the event start, so the sent-items query reaches
      // back well before the invitation was sent.
      startDateEvent = formatter.parse("2008-01-23 21:00:00");
      endDateEvent = formatter.parse("2009-01-23 21:30:00");
    } catch (ParseException e1) {
      e1.printStackTrace();
    }

    // addEvent
    ExchangeEventDTO evntDTO = new ExchangeEventDTO();
    uniqueId = "{"+System.currentTimeMillis()+"}";
    evntDTO.setUniqueIdForUrl(uniqueId);
    ExchangeEventAttendeeDTO fromAttendee = new ExchangeEventAttendeeDTO();
    fromAttendee.setEmailAddr(from);
    evntDTO.setFrom(fromAttendee);
    evntDTO.setOrganizer(fromAttendee.getEmailAddr());

    ExchangeEventAttendeeDTO attendee = new ExchangeEventAttendeeDTO();
    attendee.setType(1);
    attendee.setEmailAddr(to);

    evntDTO.addTo(attendee);
    evntDTO.setSubject("unit test inv att");
    evntDTO.setLocation("test location");
    evntDTO.setDescription("test description");
    evntDTO.setStartDate(currentDate);
    evntDTO.setEndDate(endDateEvent);
    evntDTO.setImportance(2);
    evntDTO.setBusyStatus("Busy");

    try {
      connector.addEvent(evntDTO);
    } catch (java.lang.NoClassDefFoundError e2) {
      e2.printStackTrace();

      System.out
          .println("you probelby missing the optional package,");
      System.out.println("download from: http://connector-downloads.example/optional1.1.zip");
    }

    try {
      // Pauses three seconds to give the server time to file the invitation in the sent items
      // before they are read.
      Thread.sleep(3000);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    // now go get the email from the sent items (check that the invitation
    // was sent)
    connector.setEmailFolderName("Sent%20Items");

    // The folder name was given with its space percent-encoded as %20, and getEmails now reads
    // that folder instead of the default.
    ArrayList sentEmails = connector.getEmails(startDateEvent);

    Assert.assertTrue(sentEmails.size()>0);

    boolean invitationFound = false;
    ExchangeEmailDTO emailDTO = null;

    // test that he got a response
    for (int j = 0; j < sentEmails.size(); j++) {

      emailDTO = (ExchangeEmailDTO) sentEmails.get(j);

      // Stops at the first message with the invitation subject, which leaves emailDTO on that
      // message for the cleanup at the end.
      if (emailDTO.getSubject().equals("unit test inv att")) {
        invitationFound = true;
        break;
      }
    }

    // check the criteria
    Assert.assertTrue(invitationFound);

    // delete event.
    connector.deleteEvent(evntDTO.getUniqueIdForUrl());

    // delete the email.
    connector.deleteEmail(emailDTO.getUniqueIdForUrl());

  }
}
