/*
 * Runs JUnit 3 tests against a live mailbox through the connector built in setUp. Each test
 * creates a contact with fixed field values and finds it by an exact match on the
 * contacts:GivenName property. It then loads the full item by the id from the search result to
 * check the body, and deletes the contact with the pair that createContact or updateContact
 * returned. Because each search asserts exactly one match, the mailbox must hold no other contact
 * with the first name "unit test firstName" when a test starts.
 */
package exchange.tests;

import java.util.ArrayList;

import jec.EWSConnectorInterface;
import jec.EWSSearchExpression;
import jec.EwsConnectorFactory;
import jec.dto.ContactDTO;
import jec.dto.ExchangeAddressDTO;
import jec.dto.ExchangeContactDTO2;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class ContactsTest extends TestCase {

    /**
     * Connection settings assigned in setUp and handed to the factory; JUnit 3 calls setUp before
     * every test method, so they are set again for each test.
     */
    protected String serverHost;
    protected String username;
    protected String password;
    protected String mailbox;
    protected String domain;
    protected String unusedText;
    /**
     * Rebuilt in setUp for every test method; every mailbox call in the tests goes through this
     * instance.
     */
    protected EWSConnectorInterface connector;
    protected String mailAddress;

    protected static String sharedUnusedText;

    public ContactsTest(String testName) {
        super(testName);
    }

    /**
     * Builds a suite from every public void test* method of this class, which JUnit 3's
     * addTestSuite finds by reflection.
     */
    public static Test suite() throws Exception {

        TestSuite suite = new TestSuite("ContactsTest");

        suite.addTestSuite(ContactsTest.class);

        return suite;
    }

    /**
     * Runs before each test method, so no connector or setting carries over from one test to the
     * next.
     */
    public void setUp() {

        serverHost = "192.168.0.102";
        username = "test1";
        password = "CHANGE_ME";
        mailbox = "test1";
        domain = "Exchange";
        mailAddress = "test.user@mail.example";

        EwsConnectorFactory factory = new EwsConnectorFactory();
        // Arguments are positional: host, user, password, domain, a true flag, mailbox, a false
        // flag; their order must match the factory's parameter order.
        connector = factory.createConnector(serverHost, username, password,
                domain, true, mailbox, false);

    }

    /**
     * Round trip for creation: every contact field is filled in, but only the first name and the
     * body are checked afterwards. The body is read through getFullContact rather than from the
     * search result.
     */
    public void testCreateContact() throws Exception {

        //create test contact
        ContactDTO newContact = new ContactDTO();

        newContact.setCompany("test company");
        newContact.setJobTitle("test job title");
        newContact.setEmailAddress("test_email@domain1.com");
        newContact.setFileAs("test file as");
        newContact.setBody("bu test body");
        newContact.setFirstName("unit test firstName");
        newContact.setLastName("test lastName");
        newContact.setTelBusiness("test telBusiness");

        ExchangeAddressDTO addressBusiness = new ExchangeAddressDTO();
        addressBusiness.setStreet("test bu street");
        addressBusiness.setCity("test bu city");
        addressBusiness.setCountryOrRegion("test bu country");
        addressBusiness.setProvinceOrState("test bu province or state");
        addressBusiness.setPostcode("bu postcode");

        newContact.setBusinessAddress(addressBusiness);

        ExchangeAddressDTO addressHome = new ExchangeAddressDTO();
        addressHome.setStreet("test ho street");
        addressHome.setCity("test ho city");
        addressHome.setCountryOrRegion("test ho country");
        addressHome.setProvinceOrState("test ho province or state");
        addressHome.setPostcode("ho postcode");

        newContact.setHomeAddress(addressHome);

        ExchangeAddressDTO addressOther = new ExchangeAddressDTO();
        addressOther.setStreet("test ot street");
        addressOther.setCity("test ot city");
        addressOther.setCountryOrRegion("test ot country");
        addressOther.setProvinceOrState("test ot province or state");
        addressOther.setPostcode("ot postcode");

        newContact.setOtherAddress(addressOther);

        newContact.setHomePhone("telHome");
        newContact.setMobilePhone("Mobile phone");
        newContact.setHomePhone2("telHome2");
        newContact.setBusinessPhone2("telBusiness2");

        newContact.setBusinessFax("business fax");
        newContact.setHomeFax("homeFax");
        newContact.setImAddress1("test imAddress1");

        // Priority is set as an int here, while TaskDTO in the task tests takes its priority as a
        // String.
        newContact.setPriority(3);

        //create contact
        String[] ids = connector.createContact(newContact);

        //check if contact can be found
        EWSSearchExpression.IsEqualTo firstNameMatcher = new EWSSearchExpression.IsEqualTo("contacts:GivenName",
                "unit test firstName");

        // IsEqualTo compares the whole GivenName value, so only a contact whose first name is
        // exactly "unit test firstName" counts; the contact created just above must already be
        // stored for the count to be 1.
        ArrayList contactsFound = connector.getContacts(firstNameMatcher);

        //only one contact should be found
        assertTrue(contactsFound.size() == 1);

        // Search results come back as ExchangeContactDTO2, and its getItemId is the key that
        // getFullContact takes to load the whole contact.
        ExchangeContactDTO2 contactFound = (ExchangeContactDTO2) contactsFound.get(0);
        assertTrue(contactFound.getFirstName().equals(newContact.getFirstName()));
        // The body is compared with the literal set at creation, so the check holds only if the
        // server stores the body text unchanged.
        assertTrue(connector.getFullContact(contactFound.getItemId()).getBody().equals("bu test body"));

        //clean up
        connector.deleteItem(ids[0], ids[1]);

    }

    /**
     * Creates the same contact as testCreateContact, then changes only its body by sending a new
     * ContactDTO that carries the item id, the last name and the new body. It then reads the
     * stored body back by item id.
     */
    public void testUpdateContact() throws Exception {

        //create test contact
        ContactDTO newContact = new ContactDTO();

        newContact.setCompany("test company");
        newContact.setJobTitle("test job title");
        newContact.setEmailAddress("test_email@domain1.com");
        newContact.setFileAs("test file as");
        newContact.setBody("bu test body");
        newContact.setFirstName("unit test firstName");
        newContact.setLastName("test lastName");
        newContact.setTelBusiness("test telBusiness");

        ExchangeAddressDTO addressBusiness = new ExchangeAddressDTO();
        addressBusiness.setStreet("test bu street");
        addressBusiness.setCity("test bu city");
        addressBusiness.setCountryOrRegion("test bu country");
        addressBusiness.setProvinceOrState("test bu province or state");
        addressBusiness.setPostcode("bu postcode");

        newContact.setBusinessAddress(addressBusiness);

        ExchangeAddressDTO addressHome = new ExchangeAddressDTO();
        addressHome.setStreet("test ho street");
        addressHome.setCity("test ho city");
        addressHome.setCountryOrRegion("test ho country");
        addressHome.setProvinceOrState("test ho province or state");
        addressHome.setPostcode("ho postcode");

        newContact.setHomeAddress(addressHome);

        ExchangeAddressDTO addressOther = new ExchangeAddressDTO();
        addressOther.setStreet("test ot street");
        addressOther.setCity("test ot city");
        addressOther.setCountryOrRegion("test ot country");
        addressOther.setProvinceOrState("test ot province or state");
        addressOther.setPostcode("ot postcode");

        newContact.setOtherAddress(addressOther);

        newContact.setHomePhone("telHome");
        newContact.setMobilePhone("Mobile phone");
        newContact.setHomePhone2("telHome2");
        newContact.setBusinessPhone2("telBusiness2");

        newContact.setBusinessFax("business fax");
        newContact.setHomeFax("homeFax");
        newContact.setImAddress1("test imAddress1");

        newContact.setPriority(3);

        //create contact
        String[] ids = connector.createContact(newContact);

        //check if contact can be found
        EWSSearchExpression.IsEqualTo firstNameMatcher =
                new EWSSearchExpression.IsEqualTo("contacts:GivenName",
                "unit test firstName");

        ArrayList contactsFound = connector.getContacts(firstNameMatcher);

        //only one contact should be found
        assertTrue(contactsFound.size() == 1);

        ExchangeContactDTO2 contactFound = (ExchangeContactDTO2) contactsFound.get(0);
        assertTrue(contactFound.getFirstName().equals(newContact.getFirstName()));
        // The full contact is kept because its body, item id and last name seed the update below.
        ContactDTO fullContact = connector.getFullContact(contactFound.getItemId());
        assertTrue(fullContact.getBody().equals("bu test body"));

        //update contact
        ContactDTO updContact = new ContactDTO();

        // Worked example: the stored body "bu test body" becomes "bu test body updated", the value
        // the final check expects.
        updContact.setBody(fullContact.getBody() + " updated");
        // The item id tells updateContact which stored contact to change; without it the update
        // has no target.
        updContact.setItemId(fullContact.getItemId());
        // The last name is copied from the stored contact through setLastNameValue, so the update
        // carries the current last name along with the new body.
        updContact.setLastNameValue(fullContact.getLastName());

        // ids is replaced by the pair the update returns, and that pair is what the cleanup passes
        // to deleteItem.
        ids = connector.updateContact(updContact);

        //check if contact was updated
        contactsFound = connector.getContacts(firstNameMatcher);

        //only one contact should be found
        assertTrue(contactsFound.size() == 1);

        ExchangeContactDTO2 contactFound2 = 
                (ExchangeContactDTO2) contactsFound.get(0);
        // The body is reloaded from the server by item id, so the check compares the stored value
        // with the local updContact, not two local objects.
        assertTrue(connector.getFullContact(contactFound.
                getItemId()).getBody().equals(updContact.getBody()));

        //clean up
        connector.deleteItem(ids[0], ids[1]);

    }
}
