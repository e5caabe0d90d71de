/*
 * Creates a calendar event through a connector, then switches its all-day flag on, off and on
 * again, printing the start and end dates read back after each step. Each test builds its own
 * connector from the static fields, adds a new event and takes the id from the same DTO after the
 * add. It then uses that id for every later lookup. Only the multi-day variant is run by main.
 */
package jec.exchangetests.legacy;

import java.util.Calendar;
import java.util.GregorianCalendar;

import jec.ExchangeConnectorFactory;
import jec.ExchangeConnectorInterface;
import jec.dto.ExchangeEventDTO;

public class CalendarEventDemo
{
  public static String username = "test1";
  public static String mailbox = "test1";
  /**
   * The host comes from the system property exchange.host, falling back to the built-in default
   * when the property is unset.
   */
  public static String serverHost = System.getProperty("exchange.host", "192.168.0.102");
  public static String calendarFolder = "Calendrier";
  
  public static String password = "PASSWORD_PLACEHOLDER";
  
  public static void main(String[] args) throws Exception
  {
    testMultiDayAllDayEvent();
  }
  
  private static void testSameDayAllDayEvent() throws Exception
  {
    System.out.println("==========================================");
    System.out.println("Testing one day all event");
    
    ExchangeConnectorInterface eci = createConnector();
    
    // Only hour and minute are set, so the date is today in the default time zone and seconds and
    // milliseconds keep the current time's values; run at 14:37:12.500, start becomes 01:00:12.500
    // today.
    Calendar start = new GregorianCalendar();
    start.set(Calendar.HOUR_OF_DAY, 1);
    start.set(Calendar.MINUTE, 0);
    
    // A second calendar, so end matches start in date, hour and minute, but its seconds and
    // milliseconds may be slightly later.
    Calendar end = new GregorianCalendar();
    end.set(Calendar.HOUR_OF_DAY, 1);
    end.set(Calendar.MINUTE, 0);
    
    ExchangeEventDTO eventDTO = new ExchangeEventDTO();
    eventDTO.setSubject("Testing all day event");
    eventDTO.setStartDate(start.getTime());
    eventDTO.setEndDate(end.getTime());
    
    eci.addEvent(eventDTO);
    // The id is read from the DTO passed to addEvent, so this relies on the add giving that object
    // its id.
    String id = eventDTO.getUniqueIdForUrl();
    
    // Fetching the event back, rather than printing eventDTO, shows the dates as the connector
    // returns them.
    ExchangeEventDTO event = eci.getEventByUniqueIdForURL(id);
    System.out.println("inital start: " + event.getStartDate());
    System.out.println("inital end: " + event.getEndDate());
    
    // Each flag change is followed by a fresh fetch, so every printed pair reflects the state
    // after that update.
    event.setIsAllDayEvent(true);
    eci.updateEvent(event);
    
    event = eci.getEventByUniqueIdForURL(id);
    System.out.println("allday=true start: " + event.getStartDate());
    System.out.println("allday=true end: " + event.getEndDate());
    
    event.setIsAllDayEvent(false);
    eci.updateEvent(event);
    
    event = eci.getEventByUniqueIdForURL(id);
    System.out.println("allday=false start: " + event.getStartDate());
    System.out.println("allday=false end: " + event.getEndDate());
    
    event.setIsAllDayEvent(true);
    eci.updateEvent(event);
    
    event = eci.getEventByUniqueIdForURL(id);
    System.out.println("allday=true start: " + event.getStartDate());
    System.out.println("allday=true end: " + event.getEndDate());
    
    System.out.println("==========================================");
  }
  
  private static void testMultiDayAllDayEvent() throws Exception
  {
    System.out.println("==========================================");
    System.out.println("Testing one day all event");
    
    ExchangeConnectorInterface eci = createConnector();
    
    Calendar start = new GregorianCalendar();
    start.set(Calendar.HOUR_OF_DAY, 1);
    start.set(Calendar.MINUTE, 0);
    
    Calendar end = new GregorianCalendar();
    // The days are added before the hour is set, so run on the 10th the event spans the 10th 01:00
    // to the 15th 01:00; Calendar.add rolls over month ends.
    end.add(Calendar.DATE, 5);
    end.set(Calendar.HOUR_OF_DAY, 1);
    end.set(Calendar.MINUTE, 0);
    
    ExchangeEventDTO eventDTO = new ExchangeEventDTO();
    eventDTO.setSubject("Testing all day event");
    eventDTO.setStartDate(start.getTime());
    eventDTO.setEndDate(end.getTime());
    
    eci.addEvent(eventDTO);
    String id = eventDTO.getUniqueIdForUrl();
    
    ExchangeEventDTO event = eci.getEventByUniqueIdForURL(id);
    System.out.println("inital start: " + event.getStartDate());
    System.out.println("inital end: " + event.getEndDate());
    
    event.setIsAllDayEvent(true);
    eci.updateEvent(event);
    
    event = eci.getEventByUniqueIdForURL(id);
    System.out.println("allday=true start: " + event.getStartDate());
    System.out.println("allday=true end: " + event.getEndDate());
    
    event.setIsAllDayEvent(false);
    eci.updateEvent(event);
    
    event = eci.getEventByUniqueIdForURL(id);
    System.out.println("allday=false start: " + event.getStartDate());
    System.out.println("allday=false end: " + event.getEndDate());
    
    event.setIsAllDayEvent(true);
    eci.updateEvent(event);
    
    event = eci.getEventByUniqueIdForURL(id);
    System.out.println("allday=true start: " + event.getStartDate());
    System.out.println("allday=true end: " + event.getEndDate());
    
    System.out.println("==========================================");
  }
  
  /**
   * A new factory and connector are made on each call, using the static host, user, password and
   * mailbox, the type string "exchange" and true in the position ContactDemo fills with useSsl.
   */
  private static ExchangeConnectorInterface createConnector()
  {
    ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
    return ecf.createExchangeConnector(serverHost, 
                                       username, 
                                       password, 
                                       "exchange", 
                                       true, 
                                       mailbox);
  }
}
