/*
 * Runs JUnit 3 tests against a live mail server's contacts through an ExchangeConnectorInterface
 * made by ExchangeConnectorFactory. setUp fills the connection settings and builds a new connector
 * before each test, and every test method then works through that connector field. Most tests add
 * a contact with a known email address, list all contacts, search the list by email or first name,
 * and then delete the contact by its URL id. Searches match on an email address that several tests
 * share, so a contact left behind by one test can be found by another. A subclass in another
 * package overrides setUp to run the same tests against a different server.
 */
package jec.exchangetests;

import java.util.ArrayList;
import java.util.Vector;

import jec.ExchangeConnectorFactory;
import jec.ExchangeConnectorInterface;
import jec.dto.ExchangeAddressDTO;
import jec.dto.ExchangeContactDTO;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class ContactsTest extends TestCase{

    protected static String sharedSetting;
    protected String serverHost;
    protected boolean useSsl;
    protected String password;
    protected String username;
    protected String mailbox;
    protected String unusedSetting;
    protected String serviceType;
    protected ExchangeConnectorInterface connector;
    
    public ContactsTest(String name) {
        super(name);
        
    }

    /**
     * Builds a suite from every public test method of this class. The Class object is looked up by
     * name once and cached in contactsTestClass, and later calls reuse it.
     */
    public static Test suite() throws Exception {
	TestSuite suite = new TestSuite("ContactsTest");
	
	suite.addTestSuite(contactsTestClass == null ? (contactsTestClass = loadClass("jec.exchangetests.ContactsTest")): contactsTestClass);
	
	return suite;
    }
	
    /**
     * JUnit calls this before each test method, so each test gets a new connector built from these
     * settings.
     */
    public void setUp(){
	
	serverHost = "192.168.0.101";
	username = "test1";
	password = "PASSWORD";
	useSsl = true;
	serviceType = "Exchange";
	mailbox = "test1";
	
	ExchangeConnectorFactory factory = new ExchangeConnectorFactory();
	// The arguments are host, user, password, service type, SSL flag and mailbox, in that order.
	connector = factory.createExchangeConnector(serverHost,username,password,serviceType,useSsl,mailbox);
    }
  
    public void testAddContact() throws Exception{
	ExchangeContactDTO contact = new ExchangeContactDTO();
        contact.setFirstName("test1first");
        contact.setLastName("test1last");
        contact.setEmail("test1first.test1last@domain1.com");
	
	// The current time in milliseconds, written as a decimal string, gives a new id on each run.
	// For example, 1700000000000 becomes "1700000000000".
	String uniqueId = "" + System.currentTimeMillis();
	
	contact.setUniqueIdForUrl(uniqueId);
        connector.addContact(contact);
        
        ArrayList contacts = connector.getContacts();
        boolean contactFound = false;
        // Any contact with this email counts as found, even one left from an earlier run. If
        // getEmail returns null for a listed contact, equals throws NullPointerException.
        for (int i = 0; i < contacts.size(); i++){
            ExchangeContactDTO tempContact = (ExchangeContactDTO) contacts.get(i);
            if (tempContact.getEmail().equals("test1first.test1last@domain1.com")){
                contactFound = true;
                break;
            }           
        }

        if (!contactFound) {
            // A failure here throws before the delete below runs, so the added contact stays in
            // the mailbox.
            assertTrue(false);
        }      
                
        // Deletes by the id that was set for the URL, not by email.
        connector.deleteContact(uniqueId);

    }
    
     public void testSpecialCharsInUrl() throws Exception{
	ExchangeContactDTO contact = new ExchangeContactDTO();
        contact.setFirstName("test1first");
        contact.setLastName("test1last");
        contact.setEmail("test1first.test1last@domain1.com");
	
	// The URL id contains square brackets, braces and spaces, so both add and delete have to carry
	// these characters through. The same string is passed to deleteContact.
	String uniqueId = "test1first[ ] { }";
	
	contact.setUniqueIdForUrl(uniqueId);
        connector.addContact(contact);
        
        ArrayList contacts = connector.getContacts();
        boolean contactFound = false;
        for (int i = 0; i < contacts.size(); i++){
            ExchangeContactDTO tempContact = (ExchangeContactDTO) contacts.get(i);
            if (tempContact.getEmail().equals("test1first.test1last@domain1.com")){
                contactFound = true;
                break;
            }           
        }

	if (!contactFound) {
            assertTrue(false);
        }
        
        connector.deleteContact(uniqueId);

    }
    
     
    /**
     * Sets most contact fields at once. It then checks that an update made through a listed copy
     * shows up in a later listing.
     */
    public void testUpdateFullContact() throws Exception{
	
	ExchangeContactDTO contact = new ExchangeContactDTO();

        contact.setFileAs("test contact" + System.currentTimeMillis());
        contact.setFirstName("testfirst2");
        contact.setLastName("testlast2");
	// FileAs and this id read the clock separately, so their numbers can differ by a few
	// milliseconds.
	String uniqueId = "" + System.currentTimeMillis();
	contact.setUniqueIdForUrl(uniqueId);
	
        contact.setEmail("test_email22@domain1.com");
        contact.setEmailDisplay("test1_email_display_name");
        contact.setEmail2("test_email2@domain1.com");
        contact.setEmail2Display("test2_email_display_name");
        contact.setEmail3("test_email3@domain1.com");
        contact.setEmail3Display("test3_email_display_name");
        // The birthday is given as an ISO 8601 UTC timestamp string.
        contact.setBirthDay("1970-06-23T21:00:00.000Z");
        contact.setTelMobile("111111111");
        contact.setTelHome2("222222222");
        contact.setHomeFax("333333333");
        contact.setOtherFax("444444444");
        contact.setWebAddress("web address");

        ExchangeAddressDTO address = new ExchangeAddressDTO();
        address.setAddress1("setAddress1");
        address.setAddress2("setAddress2");
        address.setCity("setCity");
        address.setCountryOrRegion("Country");
        address.setPostcode("42445");
        address.setProvinceOrState("Prov");
        address.setStreet("setStreet");

        // The same address object is passed as both the business address and the other address.
        contact.setBusinessAddress(address);        
        contact.setOtherAddress(address);
        contact.setMailingAddressIndex(2);
        contact.setTextDescription("textDescription");
        Vector categories = new Vector();
        categories.add("cat-1");
        categories.add("cat-2");
        contact.setCategories(categories);

        connector.addContact(contact);                    
        
        ArrayList contacts = connector.getContacts();
        boolean contactFound = false;
        for (int i = 0; i < contacts.size(); i++){
            ExchangeContactDTO tempContact = (ExchangeContactDTO) contacts.get(i);
            // The first contact with this email gets a new first name and is written back with
            // updateContact before the loop stops.
            if (tempContact.getEmail().equals("test_email22@domain1.com")){
                contactFound = true;
                tempContact.setFirstName("testfirst2*changed*");
                connector.updateContact(tempContact);
                break;
            }           
        }
           
        if (!contactFound) {
            assertTrue(false);
        } 
        
        // This searches a second listing, not the changed local copy, so the check passes only if
        // the server kept the new first name. A null first name would throw NullPointerException
        // here.
        ArrayList contacts2 = connector.getContacts();
        boolean contactFound2 = false;
        for (int i = 0; i < contacts2.size(); i++){
            ExchangeContactDTO tempContact2 = (ExchangeContactDTO) contacts2.get(i);
            String tempName = tempContact2.getFirstName(); 
            if (tempName.equals("testfirst2*changed*")){
                contactFound2 = true;
                break;
            }
        }
        if (!contactFound2) {
            assertTrue(false);
        }

	// Deletes by the id chosen before the contact was added.
	connector.deleteContact(uniqueId);
    }
    
    public void testUpdateContact() throws Exception{
        ExchangeContactDTO contact = new ExchangeContactDTO();

        contact.setFirstName("test1first");
        contact.setLastName("test1last");
        contact.setEmail("test1first.test1last@domain1.com");
	contact.setUniqueIdForUrl("" + System.currentTimeMillis());
        connector.addContact(contact);
        
        ArrayList contacts = connector.getContacts();
        boolean contactFound = false;
        // Declared outside the loop so the matching contact is still available after break. On a
        // miss or an empty list, the assertion below fails before this variable is used.
        ExchangeContactDTO tempContact = null;
        for (int i = 0; i < contacts.size(); i++){
            tempContact = (ExchangeContactDTO) contacts.get(i);
            if (tempContact.getEmail().equals("test1first.test1last@domain1.com")){
                contactFound = true;
                break;
            }           
        }
        
        if (!contactFound) {
            assertTrue(false);
        } 
        
        String firstName = tempContact.getFirstName(); 
        // If the found contact's first name is "test1first", adding ".updated" gives
        // "test1first.updated", which is the name searched for below.
        firstName += ".updated";
        tempContact.setFirstName(firstName);
        connector.updateContact(tempContact);
       
        
        ArrayList contacts2 = connector.getContacts();
        boolean contactFound2 = false;
        ExchangeContactDTO tempContact2 = null;
        for (int i = 0; i < contacts2.size(); i++){
            tempContact2 = (ExchangeContactDTO) contacts2.get(i);
            String tempName = tempContact2.getFirstName(); 
            if (tempName.equals("test1first.updated")){
                contactFound2 = true;
                break;
            }
        }
        if (!contactFound2) {
            assertTrue(false);
        }
        
               
        // The id for deletion is read from the contact found in the second listing, because the id
        // set at creation was not kept in a variable.
        connector.deleteContact(tempContact2.getUniqueIdForUrl());

       
    }
    
    
    public void testDeleteContact() throws Exception{
        ExchangeContactDTO contact = new ExchangeContactDTO();
        contact.setFirstName("test1first");
        contact.setLastName("test1last");
        contact.setEmail("test1first.test1last@domain1.com");

	String uniqueId = "" + System.currentTimeMillis();
	contact.setUniqueIdForUrl(uniqueId);

        connector.addContact(contact);
                
        // The contact is deleted straight after it is added, with no listing in between.
        connector.deleteContact(uniqueId);
        
        ArrayList contacts = connector.getContacts();
        boolean contactFound = false;
        for (int i = 0; i < contacts.size(); i++){
            ExchangeContactDTO tempContact = (ExchangeContactDTO) contacts.get(i);
            if (tempContact.getEmail().equals("test1first.test1last@domain1.com")){
                contactFound = true;                
                break;
            }           
        }

        // Passes only when no listed contact has this email, so a contact with this email left by
        // any other test makes it fail.
        if (contactFound) {
            assertTrue(false);
        } 
        
    }

    public void testGetContacts() throws Exception{
        // Passes as long as listing contacts throws no exception; the result is not checked.
        connector.getContacts();
    }
    
    public void testGetPublicContacts() throws Exception{
        ArrayList contacts = connector.getPublicContacts();
        // Needs at least one public contact on the server. Only the first contact's id is checked
        // for null.
        assertTrue(contacts.size() > 0);
        ExchangeContactDTO tempContact = (ExchangeContactDTO) contacts.get(0);
        assertTrue(tempContact.getUniqueIdForUrl() != null);
        
    }
    
    public void testGetContactByUniqueIdForUrl() throws Exception{
        ExchangeContactDTO contact = new ExchangeContactDTO();

        contact.setFirstName("test1first");
        contact.setLastName("test1last");
        contact.setEmail("test1first.test1last@domain1.com");
	contact.setFileAs("test1first test1last");
	
	String uniqueId = "" + System.currentTimeMillis();
	contact.setUniqueIdForUrl(uniqueId);
	
        connector.addContact(contact);

        ArrayList contacts = connector.getContacts();
        if (contacts.size() > 0){
            // Uses the first listed contact, which need not be the one just added. The lookup is
            // checked against whichever contact comes first.
            ExchangeContactDTO testContact = (ExchangeContactDTO) contacts.get(0);
            String aUniqueId = testContact.getUniqueIdForUrl();
            
            // Fetches that contact again by its URL id and compares emails. A null email on the
            // fetched copy would throw NullPointerException.
            ExchangeContactDTO contactByUniqueIdForUrl = connector.getContactByUniqueIdForURL(aUniqueId, false);
            
            assertTrue(contactByUniqueIdForUrl.getEmail().equals(testContact.getEmail()));
        }
        else{
            // An empty listing fails the test, which also skips the delete below.
            assertTrue(false);
        }

	connector.deleteContact(uniqueId);
    }
    
    /**
     * Same steps as testAddContact, but the id is a fixed braced string instead of a time value,
     * so every run adds a contact with the same id.
     */
    public void testAddContactWithFixedId() throws Exception{
        ExchangeContactDTO contact = new ExchangeContactDTO();
        contact.setFirstName("test1first");
        contact.setLastName("test1last");
        contact.setEmail("test1first.test1last@domain1.com");
	
	// A fixed braced id, deleted at the end so that no contact with this email is left for
	// testDeleteContact.
	String uniqueId = "{A8880E13-471A-4D5D-A0DB-F15880B75F0A}";
	contact.setUniqueIdForUrl(uniqueId);
        connector.addContact(contact);

        ArrayList contacts = connector.getContacts();
        boolean contactFound = false;
        for (int i = 0; i < contacts.size(); i++){
            ExchangeContactDTO tempContact = (ExchangeContactDTO) contacts.get(i);
            if (tempContact.getEmail().equals("test1first.test1last@domain1.com")){
                contactFound = true;
                break;
            }           
        }

        if (!contactFound) {
            assertTrue(false);
        }

        connector.deleteContact(uniqueId);
    }

    // Resolves the named test class for the suite.
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A failed lookup is rethrown as an Error, with the ClassNotFoundException attached as
            // its cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Holds the class after the first suite() call and is null before it.
     */
    static Class contactsTestClass;
}
