/*
 * Checks that events created in two shared mailboxes, through two connections opened with the same
 * login, can each be read back by the id that createEvent returned. setUp only fills in settings;
 * openMailboxConnection builds a connector for one mailbox and sets its sharing address, sharing
 * type and domain. The test creates the first event through the first connection, then opens the
 * second connection and creates the second event. It then reads each event back through its own
 * connection. Both events have the same item id and the same times, and differ in subject and
 * mailbox.
 */
package jec.exchangetests.legacy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jec.EWSConnectorInterface;
import jec.dto.CalendarEventDTO;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class ConcurrencyTest extends TestCase{    
    
    protected static String sharedSetting;
    protected String serverHost;
    protected String unusedSetting;
    protected String password;
    protected String username;
    protected String firstMailbox;
    protected String secondMailbox;
    protected String serviceType;
    protected EWSConnectorInterface connector;
    protected String unusedSetting2;
    protected String firstMailboxAddress;
    protected String secondMailboxAddress;
   
    public ConcurrencyTest(String name) {
        super(name);
        
    }

    /**
     * This method is named buildConcurrencySuite, not suite, so a JUnit 3 runner that looks for a
     * static suite() method will not find one. The runner then collects the test methods itself.
     */
    public static Test buildConcurrencySuite() throws Exception {
      TestSuite suite = new TestSuite("ConcurrencyTest");
      
      suite.addTestSuite(concurrencyTestClass == null ? (concurrencyTestClass = loadClass("jec.exchangetests.legacy.ConcurrencyTest")): concurrencyTestClass);
      
      return suite;
    }

    /**
     * No connector is made here; each test opens its own through openMailboxConnection.
     */
    public void setUp(){
	serverHost = "192.168.0.102";
	username = "test2";
	password = "PASSWORD";
	
	firstMailbox = "test1";
	secondMailbox = "test3";
	
	serviceType = "Exchange";
	
	firstMailboxAddress = "test1@domain1.com";
	secondMailboxAddress = "test3@domain1.com";
    }
    
    // Opens a shared-mailbox connection and stores it in the connector field.
    private EWSConnectorInterface openMailboxConnection(String mbox, String mailboxAddress){
        
        // Each call replaces the connector field; a caller that needs an earlier mailbox keeps the
        // returned connection.
        connector = new jec.EwsConnectorFactory().createConnector(serverHost,username,password,serviceType,true,mbox.trim());
	
        // These settings apply only to the connector just built; an earlier connector keeps its
        // own.
        connector.setForcedSharingAddress(mailboxAddress);
	connector.setMailboxSharingType(1);
	connector.setDomain("domain1.com");
	
	return connector;
    }
    
    
    public void testConcurrentEventCreation() throws Exception{
    
        // Times are parsed in the JVM's default time zone. Both literals match the pattern, so the
        // catch would only run on a mismatch, which would leave the dates null.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startDate = null;
        Date endDate = null;

        try {
            startDate = formatter.parse("2008-11-15 11:00:00");
            endDate = formatter.parse("2008-11-15 12:00:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }

        CalendarEventDTO event1 = new CalendarEventDTO();
        event1.setSubject("test event 1");
        event1.setItemId("my test event");
        event1.setStartDate(startDate);
        event1.setEndDate(endDate);
        event1.setLocation("test location");
        
        CalendarEventDTO event2 = new CalendarEventDTO();
        event2.setSubject("test event 2");
        event2.setItemId("my test event");
        event2.setStartDate(startDate);
        event2.setEndDate(endDate);
        event2.setLocation("test location");
        
        String[] event1_ids = null;
        String[] event2_ids = null;
        
        
        EWSConnectorInterface firstConnection = openMailboxConnection("test1", "test1@domain1.com");
        
        try {
            // At this point connector is the same object as firstConnection, which is bound to the
            // first mailbox.
            event1_ids = connector.createEvent(event1);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        
        // From here on, connector is bound to the second mailbox; event1 is read back through the
        // first mailbox's connection.
        openMailboxConnection("test3", "test3@domain1.com");
        
        try {
            event2_ids = connector.createEvent(event2);

        } catch (Exception e) {
        	e.printStackTrace();
        	throw e;
        }

        // A createEvent that threw has already failed the test with its own exception.
        CalendarEventDTO event1_copy = firstConnection.getEventFull(event1_ids[0]);
        // Index 0 of each returned array is the id used for the lookup and the comparison.
        CalendarEventDTO event2_copy = connector.getEventFull(event2_ids[0]);
    
        assertTrue(event1_copy.getId().equals(event1_ids[0]));
        assertTrue(event2_copy.getId().equals(event2_ids[0]));
                
    }
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    static Class concurrencyTestClass;
}
