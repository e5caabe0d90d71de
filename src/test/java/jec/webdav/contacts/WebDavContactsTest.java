/*
 * Tests the contact operations of a WebDAV connector on mailbox test3: adding, listing, looking up
 * by URL id, updating, deleting and paging contacts, in the user's folder and in the public
 * folder. setUp opens a new connector before each test. The contact helper gives every contact a
 * URL id made unique with nanoTime, so items left by earlier runs do not collide. Round trips are
 * checked by flattening a contact with fields into one string before and after. find locates a
 * contact by URL id in a list and fails the test when a required one is absent. Values with XML
 * and URL special characters check that encoding on write and decoding on read match.
 */
package jec.webdav.contacts;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import jec.ExchangeConnectorFactory;
import jec.ExchangeConnectorInterface;
import jec.ExchangeGeneralException;
import jec.StandIn;
import jec.dto.ExchangeAddressDTO;
import jec.dto.ExchangeContactDTO;
import jec.framework.exchange.exception.AuthenticationException;
import jec.framework.exchange.exception.ConnectException;
import junit.framework.TestCase;

/** The WebDAV contact jobs, through ExchangeConnectorFactory and the stand-in (mailbox test3). */
public class WebDavContactsTest extends TestCase {

    /**
     * Replaced in setUp before every test method, so state such as a folder name set by one test
     * does not carry into the next.
     */
    private ExchangeConnectorInterface connector;

    protected void setUp() throws Exception {
        connector = StandIn.webDav("test3", "test3");
    }

    /** Every field the connector writes (mapped to WebDAV properties and back), categories and user-defined fields. */
    public void testAddContactThenGetContactsAndById() throws Exception {
        ExchangeContactDTO c = contact("full");
        c.setFileAs("Lee, Ann");
        c.setFirstName("Ann");
        c.setMiddleName("B.");
        // The last name, company, web address and description carry &, <, >, quotes and a newline,
        // so escaping on write and unescaping on read are both exercised.
        c.setLastName("Lee <&> 'q\"");
        c.setCompany("Acme & Sons");
        c.setJobTitle("Boss");
        c.setWebAddress("http://a.example/?x=1&y=2");
        c.setBirthDay("1970-06-23T21:00:00.000Z");
        c.setBusinessAddress(address("1 Main St"));
        c.setHomeAddress(address("2 Home Rd"));
        c.setOtherAddress(address("3 Other Way"));
        c.setMailingAddressIndex(2);
        c.setTelBusiness("11");
        c.setTelBusiness2("12");
        c.setTelMobile("13");
        c.setTelHome("14");
        c.setTelHome2("15");
        c.setTelOther("16");
        c.setFax("17");
        c.setHomeFax("18");
        c.setOtherFax("19");
        c.setEmail("ann@mail.example");
        c.setEmailDisplay("Ann Lee");
        c.setEmail2("ann2@mail.example");
        c.setEmail2Display("Ann Two");
        c.setEmail3("ann3@mail.example");
        c.setEmail3Display("Ann Three");
        c.setTextDescription("line 1\nline <2> & more");
        c.setCategories(vector("cat-1", "cat & 2"));
        c.getUserDefinedFields().put("Hobby", "chess & go");
        c.getUserDefinedFields().put("Shoe", "42");
        // The connector is given the user-defined field names before the add. The asserts below
        // compare the whole map, both from the list and from the lookup by id.
        ArrayList names = new ArrayList();
        names.add("Hobby");
        names.add("Shoe");
        connector.setUserDefinedFields(names);
        connector.addContact(c);

        ExchangeContactDTO listed = find(connector.getContacts(), c.getUniqueIdForUrl());
        // fields covers everything except the user-defined map and the Exchange id, which are
        // checked separately.
        assertEquals(fields(c), fields(listed));
        assertEquals(c.getUserDefinedFields(), listed.getUserDefinedFields());
        // The DTO never had an Exchange id set, so a non-empty id on the listed copy came from the
        // server.
        assertTrue(listed.getExchangeId().length() > 0);
        ExchangeContactDTO byId = connector.getContactByUniqueIdForURL(c.getUniqueIdForUrl(), false);
        assertEquals(fields(c), fields(byId));
        assertEquals(c.getUserDefinedFields(), byId.getUserDefinedFields());
        assertEquals(listed.getExchangeId(), byId.getExchangeId());
    }

    /** The three ways to add a public contact, the public list, the public lookup and the public update. */
    public void testPublicContacts() throws Exception {
        ExchangeContactDTO first = contact("pub1"), second = contact("pub2"), third = contact("pub3");
        first.setEmail("pub1@mail.example");
        // Three routes into the public folder: addPublicContact, addContact with its flag true,
        // and updateContact naming the public folder, which creates the third contact because it
        // is not stored yet.
        connector.addPublicContact(first);
        connector.addContact(second, true);
        connector.updateContact(third, true, "public", "Public Contacts");

        ArrayList publicContacts = connector.getPublicContacts();
        for (ExchangeContactDTO c : new ExchangeContactDTO[] {first, second, third})
            assertEquals(c.getLastName(), find(publicContacts, c.getUniqueIdForUrl()).getLastName());
        // The public contact must not show up among the user's own contacts or in the non-public
        // lookup. Passing false to find turns absence into null instead of a failure.
        assertNull(find(connector.getContacts(), first.getUniqueIdForUrl(), false));
        assertNull(connector.getContactByUniqueIdForURL(first.getUniqueIdForUrl(), false));
        ExchangeContactDTO found = connector.getContactByUniqueIdForURL(first.getUniqueIdForUrl(), true);
        assertEquals("pub1@mail.example", found.getEmailDisplay()); // no display name: the address stands for it

        found.setFirstName("changed");
        connector.updatePublicContact(found);
        assertEquals("changed", connector.getContactByUniqueIdForURL(first.getUniqueIdForUrl(), true).getFirstName());
        // The update changes the stored contact in place, so the public list keeps its size
        // instead of gaining a copy.
        assertEquals(publicContacts.size(), connector.getPublicContacts().size());
    }

    /**
     * An update finds the stored contact by its Exchange id (whatever its URL id says), else by its
     * URL id; absent address objects and categories and an empty birthday leave the stored values.
     */
    public void testUpdateContact() throws Exception {
        ExchangeContactDTO c = contact("upd");
        c.setBusinessAddress(address("1 Main St"));
        c.setCategories(vector("keep"));
        c.setBirthDay("1970-06-23T21:00:00.000Z");
        connector.addContact(c);
        // Taken after the add, so the last assert can show that neither update below created a new
        // item.
        int count = connector.getContacts().size();

        ExchangeContactDTO fetched = find(connector.getContacts(), c.getUniqueIdForUrl());
        // The URL id now names nothing stored, so the update can only find the item by the
        // Exchange id carried by the fetched copy.
        fetched.setUniqueIdForUrl("elsewhere-" + System.nanoTime());
        fetched.setFirstName("changed");
        fetched.setBusinessAddress(null);
        fetched.setCategories(null);
        fetched.setBirthDay("");
        connector.updateContact(fetched);
        ExchangeContactDTO stored = connector.getContactByUniqueIdForURL(c.getUniqueIdForUrl(), false);
        assertEquals("changed", stored.getFirstName());
        assertEquals("1 Main St", stored.getBusinessAddress().getStreet());
        assertEquals(vector("keep"), stored.getCategories());
        assertEquals("1970-06-23T21:00:00.000Z", stored.getBirthDay());

        // A new DTO with no Exchange id but the stored URL id. The update falls back to the URL id
        // and replaces the last name.
        ExchangeContactDTO byUrlId = contact("by url id");
        byUrlId.setUniqueIdForUrl(c.getUniqueIdForUrl());
        connector.updateContact(byUrlId);
        assertEquals("by url id", connector.getContactByUniqueIdForURL(c.getUniqueIdForUrl(), false).getLastName());
        assertEquals(count, connector.getContacts().size());
    }

    /** An update of a contact that does not exist yet, even one carrying an unknown Exchange id, creates it; with no file-as and first name it is filed as its last name. */
    public void testUpdateOfMissingContactCreatesIt() throws Exception {
        ExchangeContactDTO c = contact("created");
        // The Exchange id matches nothing on the server. The update still creates the contact, and
        // the server gives it an id of its own, which the last assert checks.
        c.setExchangeId("no-such-uid");
        connector.updateContact(c);
        ExchangeContactDTO stored = connector.getContactByUniqueIdForURL(c.getUniqueIdForUrl(), false);
        assertEquals("created", stored.getLastName());
        assertEquals("created", stored.getFileAs());
        assertFalse("no-such-uid".equals(stored.getExchangeId()));
    }

    /** getContacts(date) gives only the contacts changed at or after the date. */
    public void testGetContactsChangedSince() throws Exception {
        ExchangeContactDTO changed = contact("changed"), unchanged = contact("unchanged");
        connector.addContact(changed);
        connector.addContact(unchanged);
        // The 20 ms pauses on both sides of since place the adds' change times before it and the
        // update's after it.
        Thread.sleep(20);
        Date since = new Date();
        Thread.sleep(20);
        changed.setFirstName("again");
        connector.updateContact(changed);
        ArrayList recent = connector.getContacts(since);
        assertEquals("again", find(recent, changed.getUniqueIdForUrl()).getFirstName());
        assertNull(find(recent, unchanged.getUniqueIdForUrl(), false));
    }

    /** getContacts(start, count): count contacts from the start row of the folder's order (the SEARCH row range). */
    public void testGetContactsWindow() throws Exception {
        for (int i = 0; i < 4; i++)
            connector.addContact(contact("row" + i));
        // A count of 1000 is taken as the whole ordered list, which the size comparison with
        // getContacts() confirms.
        ArrayList all = connector.getContacts(0, 1000);
        assertEquals(connector.getContacts().size(), all.size());
        ArrayList window = connector.getContacts(2, 2);
        assertEquals(2, window.size());
        // For start 2 and count 2, the window must hold rows 2 and 3 of the full order.
        for (int i = 0; i < 2; i++)
            assertEquals(((ExchangeContactDTO) all.get(2 + i)).getUniqueIdForUrl(), ((ExchangeContactDTO) window.get(i)).getUniqueIdForUrl());
        // At the end the window is cut short: starting at the last row with count 5 gives 1
        // contact, and starting one past the end gives 0.
        assertEquals(1, connector.getContacts(all.size() - 1, 5).size());
        assertEquals(0, connector.getContacts(all.size(), 2).size());
    }

    /** An id with characters that need encoding names the same item when added and read back by the id getContacts gives. */
    public void testIdNeedingEncoding() throws Exception {
        String n = "" + System.nanoTime();
        ExchangeContactDTO c = contact("encoded " + n);
        // Braces, a space and a plus sign. The id that getContacts returns is the encoded form,
        // with "{" as "%7B", and that encoded id must look up the same item.
        c.setUniqueIdForUrl("{" + n + "} a+b");
        connector.addContact(c);
        String id = null;
        for (Object o : connector.getContacts())
            if (c.getLastName().equals(((ExchangeContactDTO) o).getLastName()))
                id = ((ExchangeContactDTO) o).getUniqueIdForUrl();
        // The message argument is the returned id itself, so a failure shows what came back.
        assertTrue(id, id.startsWith("%7B" + n));
        assertEquals(c.getLastName(), connector.getContactByUniqueIdForURL(id, false).getLastName());
    }

    /** A deleted contact (its id needing encoding) moves to Deleted Items; an unknown id and a wrong password are refused. */
    public void testDeleteContact() throws Exception {
        ExchangeContactDTO c = contact("deleted");
        c.setUniqueIdForUrl("del[ ] { }" + System.nanoTime());
        // The last name copies the id, so the item can be recognised in Deleted Items, where only
        // last names are compared.
        c.setLastName(c.getUniqueIdForUrl());
        connector.addContact(c);
        connector.deleteContact(c.getUniqueIdForUrl());
        assertNull(connector.getContactByUniqueIdForURL(c.getUniqueIdForUrl(), false));
        // getContacts now reads Deleted Items. The connector is renewed in setUp, so other tests
        // still read the default folder.
        connector.setContactsFolderName("Deleted Items");
        boolean moved = false;
        for (Object o : connector.getContacts())
            moved |= c.getLastName().equals(((ExchangeContactDTO) o).getLastName());
        assertTrue(moved);
        try {
            connector.deleteContact("no-such-contact");
            fail("an unknown id is refused");
        } catch (ConnectException expected) {
        }
        try {
            // A separate connector made directly through ExchangeConnectorFactory with a wrong
            // password. It must throw AuthenticationException, a different type from the
            // ConnectException above.
            new ExchangeConnectorFactory().createExchangeConnector(StandIn.host(), "test3", "wrong", "Exchange", false, "test3").deleteContact("x");
            fail("deleted with a wrong password");
        } catch (AuthenticationException expected) {
        }
    }

    /** A refused write (a user-defined field name that is no XML name) and a missing folder end in exceptions. */
    public void testFailedStatus() throws Exception {
        ExchangeContactDTO c = contact("bad field");
        // "My Field" contains a space, so it is not a valid XML element name. The add must throw
        // and leave nothing stored, which the null lookup checks.
        c.getUserDefinedFields().put("My Field", "x");
        try {
            connector.addContact(c);
            fail("the server refuses the malformed request");
        } catch (ExchangeGeneralException expected) {
        }
        assertNull(connector.getContactByUniqueIdForURL(c.getUniqueIdForUrl(), false));
        try {
            // A public folder name that does not exist raises ConnectException instead of creating
            // the contact.
            connector.updateContact(contact("nowhere"), true, "public", "No Such Folder");
            fail("a missing folder is refused");
        } catch (ConnectException expected) {
        }
    }

    private static ExchangeContactDTO contact(String lastName) {
        ExchangeContactDTO c = new ExchangeContactDTO();
        // Spaces become dashes in the URL id, so "by url id" gives "by-url-id-" followed by
        // nanoTime. Only the last name is set.
        c.setUniqueIdForUrl(lastName.replace(' ', '-') + "-" + System.nanoTime());
        c.setLastName(lastName);
        return c;
    }

    private static ExchangeAddressDTO address(String street) {
        // Every part is built from the street or is fixed, so an address stored in the wrong slot
        // shows up in the comparison.
        ExchangeAddressDTO a = new ExchangeAddressDTO();
        a.setStreet(street);
        a.setCity("City of " + street);
        a.setProvinceOrState("ST");
        a.setPostcode("12345");
        a.setCountryOrRegion("Country");
        return a;
    }

    private static Vector vector(String... values) {
        // Categories come back as a Vector, and equals on a List compares the elements in order.
        return new Vector(java.util.Arrays.asList(values));
    }

    private static String fields(ExchangeContactDTO c) {
        StringBuilder s = new StringBuilder();
        // append(Object) writes null as "null", so unset fields still compare equal between the
        // written and read contacts.
        for (Object v : new Object[] {c.getUniqueIdForUrl(), c.getFileAs(), c.getFirstName(), c.getMiddleName(), c.getLastName(),
            c.getCompany(), c.getJobTitle(), c.getWebAddress(), c.getBirthDay(), c.getMailingAddressIndex(), c.getTelBusiness(),
            c.getTelBusiness2(), c.getTelMobile(), c.getTelHome(), c.getTelHome2(), c.getTelOther(), c.getFax(), c.getHomeFax(),
            c.getOtherFax(), c.getEmail(), c.getEmailDisplay(), c.getEmail2(), c.getEmail2Display(), c.getEmail3(),
            c.getEmail3Display(), c.getTextDescription(), c.getCategories()})
            s.append(v).append('|');
        // Calls getters on all three addresses, so it needs a contact with business, home and
        // other addresses set, such as the full contact of the first test.
        for (ExchangeAddressDTO a : new ExchangeAddressDTO[] {c.getBusinessAddress(), c.getHomeAddress(), c.getOtherAddress()})
            s.append(a.getStreet()).append(',').append(a.getCity()).append(',').append(a.getProvinceOrState()).append(',')
                    .append(a.getPostcode()).append(',').append(a.getCountryOrRegion()).append('|');
        return s.toString();
    }

    private static ExchangeContactDTO find(ArrayList contacts, String id) {
        return find(contacts, id, true);
    }

    private static ExchangeContactDTO find(ArrayList contacts, String id, boolean required) {
        for (Object o : contacts)
            if (id.equals(((ExchangeContactDTO) o).getUniqueIdForUrl()))
                return (ExchangeContactDTO) o;
        // assertFalse fails only when required is true. Otherwise the method returns null for a
        // missing contact.
        assertFalse("no contact " + id + " among " + contacts.size(), required);
        return null;
    }
}
