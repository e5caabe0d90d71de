/*
 * Runs from main against a live server. It adds one calendar event, then turns its all-day flag
 * on, off and on again, writing each change with updateEvent and reading the event back by its URL
 * id. The start and end dates after each step are printed so the server's handling of the times
 * can be checked by eye; nothing is asserted. Connection settings come from the static fields at
 * the end, which are set when the class is initialised, before main runs.
 */
package jec.exchangetests.legacy;

import java.util.Calendar;
import java.util.GregorianCalendar;

import jec.ExchangeConnectorFactory;
import jec.ExchangeConnectorInterface;
import jec.dto.ExchangeEventDTO;

public class AllDayEventDemo {

    public static void main(String[] args) throws Exception {
      
	ExchangeConnectorInterface connector = createConnector();
        
        Calendar start = new GregorianCalendar();
        // Calendar.HOUR is the 12-hour field, so this gives 1 AM or 1 PM depending on whether the
        // current time is morning or afternoon. Seconds and milliseconds keep their current
        // values.
        start.set(Calendar.HOUR, 1);
        start.set(Calendar.MINUTE, 00);
        Calendar end = new GregorianCalendar();
        // The end gets the same hour and minute as the start, so the event starts and ends in the
        // same minute of today.
        end.set(Calendar.HOUR, 1);
        end.set(Calendar.MINUTE, 00);
		
        //
        //  create event and retrieve it again to find out its uniqueIdForUrl
        //
        
        ExchangeEventDTO event = new ExchangeEventDTO();
        event.setSubject("Testing all day event");
        event.setStartDate(start.getTime());
        event.setEndDate(end.getTime());
        
        connector.addEvent(event);
	// The id is read back from the same DTO that was passed to addEvent, and it is reused for
	// every later lookup.
	String uid = event.getUniqueIdForUrl();
        ExchangeEventDTO writtenEvent = connector.getEventByUniqueIdForURL(uid);
        System.out.println("inital start: " + writtenEvent.getStartDate());
        System.out.println("inital end: " + writtenEvent.getEndDate());
        
        //
        //  set all day to true and retrieve it
        //
        
        writtenEvent.setIsAllDayEvent(true);
        
        connector.updateEvent(writtenEvent);
        ExchangeEventDTO writtenEvent2 = connector.getEventByUniqueIdForURL(uid);
        System.out.println("allday=true start: " + writtenEvent2.getStartDate());
        System.out.println("allday=true end: " + writtenEvent2.getEndDate());
        
        //
        // set all day to false and retrieve it
        //
        
        writtenEvent2.setIsAllDayEvent(false);
        
        connector.updateEvent(writtenEvent2);
        ExchangeEventDTO writtenEvent3 = connector.getEventByUniqueIdForURL(uid);
        System.out.println("allday=false start: " + writtenEvent3.getStartDate());
        System.out.println("allday=false end: " + writtenEvent3.getEndDate());
        
        //
        // set all day to true again and retrieve it
        //
        writtenEvent3.setIsAllDayEvent(true);

        connector.updateEvent(writtenEvent3);
        ExchangeEventDTO writtenEvent4 = connector.getEventByUniqueIdForURL(uid);
	
	System.out.println("allday=true start: " + writtenEvent4.getStartDate());
	System.out.println("allday=true end: " + writtenEvent4.getEndDate());
        
    }
    
    private static ExchangeConnectorInterface createConnector(){
        ExchangeConnectorFactory exchangeConnectorFactory = new ExchangeConnectorFactory();
        return exchangeConnectorFactory.createExchangeConnector(
	    AllDayEventDemo.serverHost,
	    AllDayEventDemo.username, 
	    AllDayEventDemo.password, 
	    "exchange", true, 
	    AllDayEventDemo.domain);
    }
      
    public static String username = "test1";
    public static String domain = "test1";
    /**
     * The host can be set with the exchange.host system property; otherwise the default is used.
     */
    public static String serverHost = System.getProperty("exchange.host", "192.168.0.102");
    public static String calendarName = "Calendrier";
    public static String password = "PASSWORD";
}
