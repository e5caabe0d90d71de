package jec;

import java.util.ArrayList;

import jec.dto.ExchangeAddressDTO;
import jec.dto.ExchangeContactDTO;
import jec.framework.exchange.exception.AuthenticationException;
import junit.framework.TestCase;

/** ContactDemo's job over WebDAV: add a contact, then find it among the contacts with its fields. */
public class ContactDemoTest extends TestCase {

    public void testAddContactThenGetContacts() throws Exception {
        ExchangeConnectorInterface connector = StandIn.webDav("test1", "test1");
        ExchangeContactDTO contact = new ExchangeContactDTO();
        contact.setUniqueIdForUrl("demo-" + System.nanoTime());
        contact.setFirstName("Sam & Co");
        contact.setMiddleName("Middle Name");
        contact.setLastName("doe3");
        contact.setEmail("jdoe@mail.example");
        contact.setEmail2("jdoe2@mail.example");
        contact.setTelBusiness("555000223");
        contact.setTelMobile("555000226");
        contact.setFax("555000222");
        ExchangeAddressDTO address = new ExchangeAddressDTO();
        address.setStreet("1 Main Street");
        address.setCity("Springfield");
        address.setPostcode("12345");
        contact.setBusinessAddress(address);
        contact.setHomeAddress(new ExchangeAddressDTO());
        contact.getHomeAddress().setCity("Shelbyville");
        connector.addContact(contact);

        ExchangeContactDTO found = find(connector.getContacts(), contact.getUniqueIdForUrl());
        assertNotNull(found.getExchangeId());
        assertEquals("Sam & Co", found.getFirstName());
        assertEquals("Middle Name", found.getMiddleName());
        assertEquals("doe3", found.getLastName());
        assertEquals("Sam & Codoe3", found.getFileAs());
        assertEquals("jdoe@mail.example", found.getEmail());
        assertEquals("jdoe2@mail.example", found.getEmail2());
        assertEquals("555000223", found.getTelBusiness());
        assertEquals("555000226", found.getTelMobile());
        assertEquals("555000222", found.getFax());
        assertEquals("1 Main Street", found.getBusinessAddress().getStreet());
        assertEquals("Springfield", found.getBusinessAddress().getCity());
        assertEquals("12345", found.getBusinessAddress().getPostcode());
        assertEquals("Shelbyville", found.getHomeAddress().getCity());
    }

    /** An id with characters that need encoding names the same item when added and read back. */
    public void testIdNeedingEncodingAndWrongPassword() throws Exception {
        ExchangeConnectorInterface connector = StandIn.webDav("test2", "test2");
        ExchangeContactDTO contact = new ExchangeContactDTO();
        contact.setUniqueIdForUrl("{" + System.nanoTime() + "} a+b");
        contact.setLastName("encoded");
        connector.addContact(contact);
        ExchangeContactDTO found = find(connector.getContacts(), "%7B");
        assertEquals("encoded", found.getLastName());
        assertEquals("encoded", connector.getContactByUniqueIdForURL(found.getUniqueIdForUrl(), false).getLastName());

        try {
            new ExchangeConnectorFactory().createExchangeConnector(StandIn.host(), "test2", "wrong", "Exchange", false, "test2")
                    .addContact(contact);
            fail("a wrong password is refused");
        } catch (AuthenticationException expected) {
        }
    }

    private static ExchangeContactDTO find(ArrayList contacts, String idPart) {
        for (int i = 0; i < contacts.size(); i++) {
            ExchangeContactDTO contact = (ExchangeContactDTO) contacts.get(i);
            if (contact.getUniqueIdForUrl().indexOf(idPart) >= 0)
                return contact;
        }
        fail("no contact with an id holding " + idPart + " among " + contacts.size());
        return null;
    }
}
