/*
 * Exercises contact operations of an EWSConnectorInterface for mailbox test2: creating a
 * ContactDTO with every field, listing ExchangeContactDTO2 entries under restrictions and sort
 * orders, reading in full, partial updates, folder switching including a public folder, and
 * failure messages. setUp gives every test a new connector and a nanoTime tag. contact() appends
 * the tag to given and company names, and names() strips it while skipping other entries, so
 * results compare exactly even though the server keeps contacts from earlier runs. assertFails
 * runs a Job and requires an ExchangeGeneralException with an exact message.
 */
package jec.ews.contacts;

import java.util.ArrayList;

import jec.EWSConnectorInterface;
import jec.EWSSearchExpression;
import jec.EwsConnectorFactory;
import jec.ExchangeGeneralException;
import jec.StandIn;
import jec.dto.ContactDTO;
import jec.dto.EWSFolderDTO;
import jec.dto.ExchangeAddressDTO;
import jec.dto.ExchangeContactDTO2;
import jec.dto.SortOrder;
import junit.framework.TestCase;

/** The EWS contact jobs through the factory: create, list, search, sort, read in full, update, public contacts. */
public class EwsContactsTest extends TestCase {

    /**
     * Created anew by setUp for each test; tests that select a folder reset it with
     * setFolder(null) before further checks.
     */
    private EWSConnectorInterface connector;
    /** Ends the names of one test, unique in the shared stand-in. */
    private String tag;

    protected void setUp() throws Exception {
        connector = StandIn.ews("test2", "test2");
        // The leading space separates tag from name, e.g. "Anna 123456789"; nanoTime makes the tag
        // differ between tests and runs.
        tag = " " + System.nanoTime();
    }

    private static ExchangeAddressDTO address(String prefix) {
        // Every field gets a value from the prefix, so a swapped field shows up in the joined
        // comparison.
        ExchangeAddressDTO a = new ExchangeAddressDTO();
        a.setStreet(prefix + " street");
        a.setCity(prefix + " city");
        a.setProvinceOrState(prefix + " state");
        a.setCountryOrRegion(prefix + " country");
        a.setPostcode(prefix + " code");
        return a;
    }

    private ContactDTO contact(String firstName, String company) {
        ContactDTO c = new ContactDTO();
        c.setFirstName(firstName + tag);
        c.setLastName("Surname");
        c.setCompany(company + tag);
        return c;
    }

    private ArrayList byCompany(String company, SortOrder sort) throws ExchangeGeneralException {
        // Exact match on company plus tag, so only this test's contacts come back.
        return connector.getContacts(new EWSSearchExpression.IsEqualTo("contacts:CompanyName", company + tag), sort);
    }

    private String names(ArrayList contacts) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < contacts.size(); i++) {
            String name = ((ExchangeContactDTO2) contacts.get(i)).getFirstName();
            // Names without this test's tag, or null names, are skipped; "Bob 123" becomes "Bob".
            if (name != null && name.endsWith(tag))
                s.append(name.substring(0, name.length() - tag.length())).append(' ');
        }
        // Drops the space after the last name; an empty list gives "".
        return s.toString().trim();
    }

    /** Every field the builder sends comes back from getFullContact, and the list entry is found by given name. */
    public void testCreateAndReadEveryField() throws Exception {
        ContactDTO c = contact("Anna", "Acme");
        c.setJobTitle("Engineer");
        c.setFileAs("Surname, Anna");
        c.setEmailAddress("a1@x.org");
        c.setEmailAddress2("a2@x.org");
        c.setEmailAddress3("a3@x.org");
        c.setTelBusiness("b1");
        c.setBusinessPhone2("b2");
        c.setHomePhone("h1");
        c.setHomePhone2("h2");
        c.setMobilePhone("m");
        c.setBusinessFax("bf");
        c.setHomeFax("hf");
        c.setImAddress1("im1");
        c.setImAddress2("im2");
        c.setImAddress3("im3");
        c.setBusinessAddress(address("bu"));
        c.setHomeAddress(address("ho"));
        c.setOtherAddress(address("ot"));
        c.setPostalAddressIndex(3);
        // The body holds escaped markup; reading back is expected to decode one level of entities,
        // giving <b>Tom &amp; Jerry</b>.
        c.setBody("&lt;b&gt;Tom &amp;amp; Jerry&lt;/b&gt;");
        c.setBodyType(1);
        String[] ids = connector.createContact(c);
        // createContact returns {id, changeKey}; an id longer than 50 characters shows a server id
        // came back.
        assertTrue(ids[0].length() > 50 && ids[1].length() > 0);

        ArrayList found = connector.getContacts(new EWSSearchExpression.IsEqualTo("contacts:GivenName", "Anna" + tag));
        assertEquals(1, found.size());
        ExchangeContactDTO2 listed = (ExchangeContactDTO2) found.get(0);
        assertEquals(ids[0], listed.getItemId());
        assertEquals(ids[1], listed.getChangeKey());

        ContactDTO f = connector.getFullContact(ids[0]);
        assertEquals("Anna" + tag + "|Surname|Acme" + tag + "|Engineer|Surname, Anna|a1@x.org|a2@x.org|a3@x.org",
                f.getFirstName() + "|" + f.getLastName() + "|" + f.getCompanyName() + "|" + f.getJobTitle() + "|"
                + f.getFileAs() + "|" + f.getEmailAddress1() + "|" + f.getEmailAddress2() + "|" + f.getEmailAddress3());
        assertEquals("b1|b2|h1|h2|m|bf|hf|im1|im2|im3", f.getBusinessPhone() + "|" + f.getBusinessPhone2() + "|"
                + f.getHomePhone() + "|" + f.getHomePhone2() + "|" + f.getMobilePhone() + "|" + f.getBusinessFax() + "|"
                + f.getHomeFax() + "|" + f.getImAddress1() + "|" + f.getImAddress2() + "|" + f.getImAddress3());
        ExchangeAddressDTO[] read = {f.getBusinessAddress(), f.getHomeAddress(), f.getOtherAddress()};
        String[] prefixes = {"bu", "ho", "ot"};
        for (int i = 0; i < 3; i++)
            assertEquals(prefixes[i] + " street|" + prefixes[i] + " city|" + prefixes[i] + " state|" + prefixes[i]
                    + " country|" + prefixes[i] + " code", read[i].getStreet() + "|" + read[i].getCity() + "|"
                    + read[i].getProvinceOrState() + "|" + read[i].getCountryOrRegion() + "|" + read[i].getPostcode());
        assertEquals(3, f.getPostalAddressIndex());
        assertEquals("<b>Tom &amp; Jerry</b>", f.getBody());

        ContactDTO third = contact("Third", "Acme");
        third.setEmailAddress3("only3@x.org");
        // Only the third e-mail is set: the first two read null, so each address stays in its own
        // slot rather than moving up.
        f = connector.getFullContact(connector.createContact(third)[0]);
        assertEquals("null|null|only3@x.org", f.getEmailAddress1() + "|" + f.getEmailAddress2() + "|" + f.getEmailAddress3());
    }

    /** Restrictions (exact IsEqualTo, Contains) and sort orders decide which contacts come back, in which order. */
    public void testSearchAndSort() throws Exception {
        // All three share one tag, so the prefix decides the order: "user1 " sorts before "user10"
        // since a space is below '0', and "Bob" comes first ascending.
        String[] first = {"user1", "user10", "Bob"};
        for (int i = 0; i < first.length; i++)
            connector.createContact(contact(first[i], "Sorted"));
        assertEquals("user10 user1 Bob", names(byCompany("Sorted", new SortOrder(SortOrder.DESCENDING, SortOrder.GIVEN_NAME))));
        assertEquals("Bob user1 user10", names(byCompany("Sorted", new SortOrder(SortOrder.ASCENDING, SortOrder.GIVEN_NAME))));
        assertEquals("user1", names(connector.getContacts(new EWSSearchExpression.IsEqualTo("contacts:GivenName", "user1" + tag))));
        // Upper-case USER1 matches both user1 and user10.
        assertEquals("user1 user10", names(connector.getContacts(new EWSSearchExpression.Contains(1, 1, "contacts:GivenName", "USER1"))));
        // A company with no contacts gives an empty list; a null sort order is accepted.
        assertEquals(0, byCompany("Nobody", null).size());
    }

    /** setFolder points the list and the create at another folder; getPublicContacts lists the public contacts folder. */
    public void testFoldersAndPublicContacts() throws Exception {
        String[] own = connector.createContact(contact("Own", "Folders"));
        ArrayList folders = connector.getAllFolders();
        // The folder displayed as Contacts holds the default contacts, so Own is still found after
        // selecting it.
        for (int i = 0; i < folders.size(); i++)
            if (((EWSFolderDTO) folders.get(i)).getDisplayName().equals("Contacts"))
                connector.setFolder(((EWSFolderDTO) folders.get(i)).getId());
        assertEquals("Own", names(byCompany("Folders", null)));

        // First child of publicfoldersroot; a contact created while it is selected lands there,
        // not among Own's.
        EWSFolderDTO pub = (EWSFolderDTO) connector.getAllSubFoldersByParentFolderName("publicfoldersroot", false).get(0);
        connector.setFolder(pub.getId());
        String[] shared = connector.createContact(contact("Shared", "Folders"));
        assertEquals("Shared", names(byCompany("Folders", null)));
        // Back to the default folder, where only Own matches.
        connector.setFolder(null);
        assertEquals("Own", names(byCompany("Folders", null)));

        // Another mailbox's getPublicContacts must list the shared contact and never test2's own
        // one.
        ArrayList publicContacts = StandIn.ews("test1", "test1").getPublicContacts();
        boolean seen = false;
        for (int i = 0; i < publicContacts.size(); i++) {
            ExchangeContactDTO2 c = (ExchangeContactDTO2) publicContacts.get(i);
            seen |= c.getItemId().equals(shared[0]);
            assertFalse(c.getItemId().equals(own[0]));
        }
        assertTrue(seen);
    }

    /** An update changes the fields it sends, single entries and address fields included, and keeps the rest. */
    public void testUpdateChangesOnlyWhatIsSent() throws Exception {
        ContactDTO c = contact("Upd", "Update");
        c.setEmailAddress2("two@x.org");
        c.setEmailAddress3("three@x.org");
        c.setTelBusiness("b1");
        c.setHomePhone("h1");
        c.setBusinessAddress(address("bu"));
        c.setBody("old body");
        String[] ids = connector.createContact(c);

        // A new DTO carrying only the fields to change; even the string "null" as change key is
        // expected to let the update through.
        ContactDTO u = new ContactDTO();
        u.setItemId(ids[0]);
        u.setChangeKey("null");
        u.setEmailAddress("one@x.org");
        u.setHomePhone("h2");
        u.setImAddress2("im2");
        // One address object with only a city goes to home (unset before) and to business (full
        // before).
        ExchangeAddressDTO city = new ExchangeAddressDTO();
        city.setCity("new city");
        u.setHomeAddress(city);
        u.setBusinessAddress(city);
        u.setJobTitle("Boss");
        u.setPostalAddressIndex(1);
        String[] updated = connector.updateContact(u);
        assertEquals(ids[0], updated[0]);
        assertFalse(ids[1].equals(updated[1]));

        ContactDTO f = connector.getFullContact(ids[0]);
        assertEquals(updated[1], f.getChangeKey());
        // Unsent fields stay (second and third e-mail, business phone, body); first e-mail, home
        // phone, im2, job title and index take the sent values.
        assertEquals("Upd" + tag + "|one@x.org|two@x.org|three@x.org|b1|h2|im2|Boss|old body|1",
                f.getFirstName() + "|" + f.getEmailAddress1() + "|" + f.getEmailAddress2() + "|" + f.getEmailAddress3()
                + "|" + f.getBusinessPhone() + "|" + f.getHomePhone() + "|" + f.getImAddress2() + "|" + f.getJobTitle()
                + "|" + f.getBody() + "|" + f.getPostalAddressIndex());
        // The business address is merged field by field: city replaced, street and postcode kept.
        assertEquals("bu street|new city|bu code", f.getBusinessAddress().getStreet() + "|"
                + f.getBusinessAddress().getCity() + "|" + f.getBusinessAddress().getPostcode());
        assertEquals("null|new city", f.getHomeAddress().getStreet() + "|" + f.getHomeAddress().getCity());
        // The other address was never set and the update does not create it.
        assertNull(f.getOtherAddress());
    }

    /** Unknown ids and folders, a failed status and a refused sign-in all reach the caller as ExchangeGeneralException. */
    public void testErrorPaths() throws Exception {
        // An id never issued: the read does not find exactly one contact.
        assertFails("parseContactsFromXMLString failed, size is not 1", new Job() {
            public void run() throws Exception { connector.getFullContact("AAAA" + tag.trim()); } });
        final ContactDTO unknown = contact("Nobody", "Errors");
        unknown.setItemId("AAAA" + tag.trim());
        assertFails("contact update failed", new Job() {
            public void run() throws Exception { connector.updateContact(unknown); } });
        // With an unknown folder selected, creation and listing each fail with their own message.
        connector.setFolder("nosuchfolder");
        assertFails("contact creation failed", new Job() {
            public void run() throws Exception { connector.createContact(unknown); } });
        assertFails("parseContactsFromXMLString failed", new Job() {
            public void run() throws Exception { connector.getContacts(); } });
        connector.setFolder(null);
        assertFails("status: 500", new Job() {
            // An unclosed restriction is refused by the server, reported as status: 500.
            public void run() throws Exception { connector.getContacts(new EWSSearchExpression("<Restriction><t:IsEqualTo>")); } });
        // Wrong password through the overload with a trailing false argument; the refusal arrives
        // as status: 401.
        final EWSConnectorInterface refused = new EwsConnectorFactory().createConnector(StandIn.host(), "test2", "wrong",
                "Exchange", false, "test2", false);
        assertFails("status: 401", new Job() {
            public void run() throws Exception { refused.getContacts(); } });
    }

    interface Job {
        void run() throws Exception;
    }

    /**
     * Only ExchangeGeneralException is caught, so any other exception escapes and fails the test;
     * a call that succeeds fails with the message it should have given.
     */
    private static void assertFails(String message, Job job) throws Exception {
        try {
            job.run();
            fail("no failure, expected " + message);
        } catch (ExchangeGeneralException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
