/*
 * Adds one contact with every field filled, then prints the main fields and categories of all
 * contacts the connector returns. main raises logging to all levels and builds the connector from
 * the static fields. It then calls createContact and listContacts in that order. An
 * ExchangeGeneralException from any of these steps is printed and ends the run. The first name and
 * the unique id both carry System.currentTimeMillis(), so repeated runs add distinct contacts.
 */
package jec.exchangetests.legacy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import jec.ExchangeConnectorFactory;
import jec.ExchangeConnectorInterface;
import jec.ExchangeGeneralException;
import jec.dto.ExchangeAddressDTO;
import jec.dto.ExchangeContactDTO;
import jec.utils.AppLogger;

import org.apache.log4j.Level;

public class ContactDemo
{
  static String serverHost = System.getProperty("exchange.host", "192.168.0.102");
  static String username = "test1";
  static String password = "PASSWORD_PLACEHOLDER";
  static String mailbox = "test1";
  static String connectionType = "Exchange";
  static String domain  = "domain1.example";
  static boolean useSsl = true;
  
  static String emailAddress = "test1@domain1.example";
  
  public static void main(String[] args)
  {
    try
    {
      // The level is raised before the connector is created, so log4j records every message from
      // connecting onward.
      AppLogger.getLogger().setLevel(Level.ALL);
      ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
      
      // The same six-argument factory call as CalendarEventDemo, here with the type "Exchange" and
      // SSL on.
      ExchangeConnectorInterface connector = ecf.createExchangeConnector(serverHost, 
                                                                         username, 
                                                                         password,
                                                                         connectionType,
                                                                         useSsl,
                                                                         mailbox);
      
      createContact(connector, "sam");
      listContacts(connector);
    }
    catch (ExchangeGeneralException e)
    {
      e.printStackTrace();
    }
  }

  private static void createContact(ExchangeConnectorInterface connector,
                                    String firstName) throws ExchangeGeneralException
  {
    ExchangeContactDTO contact = new ExchangeContactDTO();
    contact.setJobTitle("Job title");
    contact.setCompany("Company");
    
    contact.setTelBusiness("555000223");
    contact.setTelBusiness2("555000224");
    contact.setTelHome("555000225");
    contact.setTelMobile("555000226");
    contact.setTelOther("555000227");
    
    contact.setEmail("jdoe1@mail.example");
    contact.setEmail2("jdoe2@mail.example");
    contact.setEmail3("jdoe3@mail.example");
    
    contact.setWebAddress("Web address");
    
    // The birthday is passed as an ISO-8601 UTC timestamp string with milliseconds.
    contact.setBirthDay("1970-06-23T21:00:00.000Z");
    
    // The millisecond suffix, as in "sam" followed by the current millisecond count, keeps each
    // run's contact distinguishable in the list.
    contact.setFirstName(firstName + System.currentTimeMillis());
    contact.setLastName("doe3");    
    contact.setEmail("jdoe@mail.example");    
    contact.setFax("555000222");
    contact.setFileAsId(111);
    contact.setMiddleName("Middle Name");
    // createAddress is called once per slot, so the three addresses are separate objects.
    contact.setBusinessAddress(createAddress());
    contact.setHomeAddress(createAddress());
    contact.setOtherAddress(createAddress());
    
    // A separate currentTimeMillis call, so the id can differ from the first-name suffix by a few
    // milliseconds.
    String uid = "" + System.currentTimeMillis();
    contact.setUniqueIdForUrl(uid);
    
    System.out.println("Adding contact: " + uid);
    
    connector.addContact(contact);
    
    System.out.println("look at the contact list to see that the contact is added.");
  }

  private static ExchangeAddressDTO createAddress()
  {
    ExchangeAddressDTO businessAddress = new ExchangeAddressDTO();
    
    businessAddress.setAddress1("setAddress1");
    businessAddress.setAddress2("setAddress2");
    businessAddress.setCity("setCity");
    
    // These three are set to empty strings rather than left unset.
    businessAddress.setCountryOrRegion("");
    businessAddress.setPostcode("");
    businessAddress.setProvinceOrState("");
    
    businessAddress.setStreet("setStreet");
    
    return businessAddress;
  }

  /**
   * Every element of the returned raw list is cast to ExchangeContactDTO, so any other element
   * type throws ClassCastException; an empty list prints nothing.
   */
  public static void listContacts(ExchangeConnectorInterface connector) throws ExchangeGeneralException
  {
    ArrayList contactsList = connector.getContacts();
    
    for(int i = 0; i < contactsList.size(); i++)
    {
      ExchangeContactDTO contact = (ExchangeContactDTO) contactsList.get(i);
      System.out.println("contact.getUniqueIdForUrl(): " + contact.getUniqueIdForUrl());
      System.out.println("contact.getExchangeId(): " + contact.getExchangeId());
      System.out.println("contact.getFirstName(): " + contact.getFirstName());
      System.out.println("contact.getLastName(): " + contact.getLastName());
      System.out.println("contact.getMiddleName(): " + contact.getMiddleName());
      System.out.println("contact.getEmail(): " + contact.getEmail());
      
      Vector categories = contact.getCategories();
      // getCategories can return null, which is skipped; each category element is cast to String.
      if(null != categories)
      {
        for (Iterator iter = categories.iterator(); iter.hasNext();)
        {
          String category = (String) iter.next();
          System.out.println("Category : " + category);
        }
      }
      
      // A blank line separates one contact's output from the next.
      System.out.println("");
    }
    
  }

}
