/*
 * Runs console-driven examples of an Exchange Web Services connector against one mailbox. main
 * reads host, user name, password, mailbox name and SSL choice from standard input, replacing a
 * static default only when a non-empty line arrives, then runs createAndUpdateEvent. Every other
 * static method is a standalone example. Each one builds a fresh connector through
 * EwsConnectorFactory from the static settings, may set a folder, domain or sharing mode on it,
 * and makes one or two list, search, create, update, delete or send calls. It then prints what
 * comes back. The static fields are the only state shared between methods, so values typed at the
 * prompts reach only the examples that read those fields.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jec.EWSConnectorInterface;
import jec.EWSSearchExpression;
import jec.EwsConnectorFactory;
import jec.ExchangeGeneralException;
import jec.dto.AttachmentDTO;
import jec.dto.AttendeeUpdateMode;
import jec.dto.EWSEmailDTO;
import jec.dto.EWSFolderDTO;
import jec.dto.EmailAddressDTO;
import jec.dto.ExchangeAddressDTO;
import jec.dto.ExchangeEmailShallowDTO;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.dto.TaskDTO;
import jec.dto.Recurrence;
import jec.dto.ExchangeContactDTO2;
import jec.dto.ContactDTO;
import jec.dto.CalendarEventDTO;

/**
 * Has only static members and an empty constructor, so each example is called directly on the
 * class, as main does with createAndUpdateEvent.
 */
public class EwsConnectorExample {
    
    /** Creates a new instance of EwsConnectorExample */
    public EwsConnectorExample() {
        
    }
    // need to set the following values according to your own mailbox details
    static String exchangeHost = "192.168.0.102";
    /**
     * Second createConnector argument in every example built from the static settings; main
     * overwrites it with any non-empty console line. The other-mailbox and impersonation examples
     * pass their own literal account name instead, so this value does not reach them.
     */
    static String username = "test1";
    /**
     * Third createConnector argument for the examples that use the static settings. main replaces
     * it with a typed line when one is given, and afterwards prints only a fixed mask, so the
     * value itself never appears in the program's output.
     */
    static String password = "YOUR_PASSWORD";
    /**
     * Fourth createConnector argument in every example, including those that open another mailbox;
     * main has no prompt for it, so it keeps this value for the whole run.
     */
    static String applicationName = "Exchange";
    /**
     * Last createConnector argument, naming the mailbox to open. Its prompt notes that it usually
     * equals the user name; the other-mailbox examples pass literal values in which the account
     * name and mailbox name differ.
     */
    static String mailboxName = "test1";
    /**
     * Passed to setDomain by printFirstEmailDetails, the three other-mailbox examples and both
     * impersonation examples, in each case before their first data call. No prompt changes it.
     */
    static String domain = "domain1.com";
    /**
     * Fifth createConnector argument. main changes it only for the exact strings "true", "True",
     * "false" or "False"; any other non-empty entry, such as "TRUE" or "yes", leaves the current
     * value, which starts as true.
     */
    static boolean useSsl = true;
    static String defaultEmailAddress = "test1@domain1.com";
    
    /**
     * Collects connection settings in a fixed order: host, user name, password, mailbox name, SSL
     * flag. Each answer lands in its static field before the next prompt, and the example runs
     * only after all five have been read, so every prompt is asked even when the chosen example
     * uses literal credentials instead.
     */
    public static void main(String[] args){
        
        try{
            // One reader wraps System.in for all five prompts, so each readLine takes the next
            // typed line; a new BufferedReader per prompt could lose input that the earlier reader
            // had already pulled into its buffer.
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            // Reused for every prompt. readLine returns null at end of input, for example when
            // standard input is an empty file, and the null test in each check treats that like an
            // empty line, keeping the default.
            String inputFromConsole = null;
            System.out.println("Welcome to EWSJ example!");
            System.out.println("To use the main default values just press <Enter>");
            System.out.println("");
            System.out.println("Please insert Exchange IP or host name: ");
            // An IOException is printed and not rethrown, so the prompt sequence carries on with
            // whatever inputFromConsole already holds at that point.
            try{
                inputFromConsole = reader.readLine();
            }catch(IOException e){
                e.printStackTrace();
            }
            // Overrides only on real input: pressing Enter gives "", which fails the second test,
            // so exchangeHost keeps its default. Any other text, including a line of spaces,
            // replaces it exactly as typed, because the value is not trimmed.
            if ((inputFromConsole !=null)  &&  (!inputFromConsole.equals(""))){
                exchangeHost=inputFromConsole;
            }
            // Echoes the effective host, typed or default, so the user can see which server the
            // example will contact before it runs.
            System.out.println("Exchange Host:"+exchangeHost);
            System.out.println("");
            System.out.println("Please insert Exchange user name: ");
            try{
                inputFromConsole = reader.readLine();
            }catch(IOException e){
                e.printStackTrace();
            }
            if ((inputFromConsole !=null)  &&  (!inputFromConsole.equals(""))){
                username=inputFromConsole;
            }
            System.out.println("");
            System.out.println("Application User Account Name:"+username);
            // print rather than println keeps the cursor on the prompt line. readLine does not
            // hide what is typed, so the password is visible on screen while it is entered.
            System.out.print("Please insert Exchange password: ");
            try{
                inputFromConsole = reader.readLine();
            }catch(IOException e){
                e.printStackTrace();
            }
            if ((inputFromConsole !=null)  &&  (!inputFromConsole.equals(""))){
                password=inputFromConsole;
            }
            System.out.println("");
            // Prints a fixed mask instead of the value; it has the same eight characters whatever
            // the password length, so it reveals neither the password nor its size.
            System.out.println("Application User Password:********");
            System.out.print("Please insert mailbox name (in most cases its the same as the user name): ");
            try{
                inputFromConsole = reader.readLine();
            }catch(IOException e){
                e.printStackTrace();
            }
            if ((inputFromConsole !=null)  &&  (!inputFromConsole.equals(""))){
                mailboxName=inputFromConsole;
            }
            System.out.println("");
            System.out.println("Mailbox Name:"+mailboxName);
            System.out.print("If your exchange is configured to use SSL/HTTPS write true, if not write false:");
            try{
                inputFromConsole = reader.readLine();
            }catch(IOException e){
                e.printStackTrace();
            }
            if ((inputFromConsole !=null)  &&  (!inputFromConsole.equals(""))){
                // The answer is compared exactly rather than parsed: only four spellings are
                // recognised, and every other string falls through both branches with no message,
                // leaving useSsl unchanged.
                if (inputFromConsole.equals("true") || inputFromConsole.equals("True") ){
                    useSsl=true;
                }else if (inputFromConsole.equals("false") || inputFromConsole.equals("False")){
                    useSsl=false;
                }
            }
            System.out.println("");
            // Shows the flag actually in effect, which is how a user sees that an unrecognised
            // answer such as "yes" kept the previous value.
            System.out.println("useSSL:"+useSsl);
            // Only createAndUpdateEvent runs. Calling a different example here runs that one
            // instead; every example declares ExchangeGeneralException, which the catch below
            // prints. Runtime exceptions, such as a ClassCastException from a list entry of an
            // unexpected type, are not caught and end the program.
            createAndUpdateEvent();
        }catch(ExchangeGeneralException ge){
            ge.printStackTrace();
        }
    }
    /**
     * Lists every event that getAllEvents returns, with no date range or search. The list is a raw
     * ArrayList, so each getter call casts its entry to CalendarEventDTO again; one block of nine
     * values plus a blank line is written per event, in list order.
     */
    public static void printAllEvents() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        // Each example builds its connector here from the six static settings. No connector is
        // kept in a field, and each example applies its own folder, domain or sharing settings to
        // the connector it creates.
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        ArrayList events = connector.getAllEvents();
        for (int i =0 ; i < events.size(); i++){
            System.out.println(((CalendarEventDTO)events.get(i)).getSubject());
            System.out.println(((CalendarEventDTO)events.get(i)).getLocation());
            System.out.println(((CalendarEventDTO)events.get(i)).getStartDate());
            System.out.println(((CalendarEventDTO)events.get(i)).getEndDate());
            System.out.println(((CalendarEventDTO)events.get(i)).isAllDayEvent());
            System.out.println(((CalendarEventDTO)events.get(i)).getFreeBusyStatus());
            System.out.println(((CalendarEventDTO)events.get(i)).getImportance());
            System.out.println(((CalendarEventDTO)events.get(i)).getSensitivity());
            System.out.println(((CalendarEventDTO)events.get(i)).isRecurring());
            System.out.println("");
        }
    }
    /**
     * Same output as printAllEvents plus id and change key, but limited to a fixed window of
     * twelve days and seventeen hours, read in the JVM's default time zone. The number of events
     * returned is printed first, so an empty window shows as a count of 0 with no blocks.
     */
    public static void printEventsInDateRange() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        // The pattern uses 24-hour HH, so "23:00:00" means eleven at night. Parsing uses the JVM's
        // default time zone, so the same literals give different instants on machines set to
        // different zones.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startRange = null;
        Date endRange=null;
        // The literals match the pattern, so parsing succeeds. If they were edited into an
        // unparseable form, the trace is printed and the range variables stay null when they reach
        // getEvents.
        try {
            startRange = formatter.parse("2008-04-11 06:00:00");
            endRange = formatter.parse("2008-04-23 23:00:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // getEvents takes the two Date bounds directly; the printed count shows how many events
        // the window held before the per-event blocks are read.
        ArrayList events = connector.getEvents(startRange, endRange);
        System.out.println("Number of Events: "+events.size() );
        for (int i =0 ; i < events.size(); i++){
            System.out.println(((CalendarEventDTO)events.get(i)).getId());
            System.out.println(((CalendarEventDTO)events.get(i)).getChangeKey());
            System.out.println(((CalendarEventDTO)events.get(i)).getSubject());
            System.out.println(((CalendarEventDTO)events.get(i)).getLocation());
            System.out.println(((CalendarEventDTO)events.get(i)).getStartDate());
            System.out.println(((CalendarEventDTO)events.get(i)).getEndDate());
            System.out.println(((CalendarEventDTO)events.get(i)).isAllDayEvent());
            System.out.println(((CalendarEventDTO)events.get(i)).getFreeBusyStatus());
            System.out.println(((CalendarEventDTO)events.get(i)).getImportance());
            System.out.println(((CalendarEventDTO)events.get(i)).getSensitivity());
            System.out.println(((CalendarEventDTO)events.get(i)).isRecurring());
            System.out.println("");
        }
    }
    /**
     * Two-stage read. getEvents over a 17-hour window of one day returns summary records, then
     * getEventFull is called once per record with its id to get body, organizer and attendees. A
     * window holding 4 events therefore costs one range call plus 4 full fetches.
     */
    public static void printEventsWithAttendees() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startRange = null;
        Date endRange=null;
        try {
            startRange = formatter.parse("2008-04-13 06:00:00");
            endRange = formatter.parse("2008-04-13 23:00:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        ArrayList events = connector.getEvents(startRange, endRange);
        System.out.print("Num of events:"+events.size());
        if (events.size() >0){
            for (int j = 0; j < events.size(); j++){
                // Only the id is taken from the summary record; every value printed for the event
                // comes from the full record fetched next.
                String eventId = ((CalendarEventDTO)events.get(j)).getId();
                System.out.println("===== Getting EventFull for Id: "+eventId+" =====");
                CalendarEventDTO eventFull = connector.getEventFull(eventId);
                System.out.println(eventFull.getSubject());
                System.out.println(eventFull.getStartDate());
                System.out.println(eventFull.getEndDate());
                System.out.println(eventFull.getBody());
                System.out.println("Organizer: "+eventFull.getOrganizerEmail());
                // getAttendees() can be null; then neither an attendee count nor attendee lines are
                // printed.
                if (eventFull.getAttendees()!=null){
                    System.out.println(" number of attendees: "+eventFull.getAttendees().size());
                    // getAttendees() is called again on each access, and the index k, starting at
                    // 0, also labels each printed line.
                    for (int k =0 ; k < eventFull.getAttendees().size(); k++){
                        System.out.println("attendee "+k+":"+
                                ((ExchangeEventAttendeeDTO)eventFull.getAttendees().get(k)).getDisplayName()+" "+
                                ((ExchangeEventAttendeeDTO)eventFull.getAttendees().get(k)).getEmailAddr());
                        // Type 1 is labelled REQUIRED and type 3 OPTIONAL; any other type prints
                        // neither label, only the name, address and a blank line.
                        // createEventWithAttendees and updateEventAttendees set these same two
                        // values.
                        if ( ((ExchangeEventAttendeeDTO)eventFull.getAttendees().get(k)).getType() == 1)
                            System.out.println("REQUIRED");
                        else if ((((ExchangeEventAttendeeDTO)eventFull.getAttendees().get(k)).getType() == 3))
                                    System.out.println("OPTIONAL");
                        System.out.println("");
                    }
                }
                System.out.println("Num of events:"+events.size());
                System.out.println("==================================================================================");
            }
        }
    }
    /**
     * Prints eight fields per contact from the connector's getContacts list: item id and change
     * key first, then names, first email address and three phone numbers. Entries are cast to
     * ExchangeContactDTO2 here, while printFirstContactDetails fetches a ContactDTO separately by
     * item id.
     */
    public static void printAllContacts() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        ArrayList contacts = connector.getContacts();
        for (int i =0 ; i < contacts.size(); i++){
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getItemId());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getChangeKey());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getFirstName());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getLastName());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getEmailAddress1());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getBusinessPhone());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getHomePhone());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getMobilePhone());
            System.out.println("");
        }
    }
    /**
     * Same loop and fields as printAllContacts, but the list comes from getPublicContacts; no
     * folder is set first, so the two examples differ only in which connector method supplies the
     * list.
     */
    public static void printPublicContacts() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        ArrayList contacts = connector.getPublicContacts();
        for (int i =0 ; i < contacts.size(); i++){
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getItemId());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getChangeKey());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getFirstName());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getLastName());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getEmailAddress1());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getBusinessPhone());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getHomePhone());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getMobilePhone());
            System.out.println("");
        }
    }
    /**
     * Sets the folder by the name "drafts" before listing, because getEmailsShallow takes no
     * folder argument here and so can only use what is set on the connector. Eleven values are
     * printed per message, including the attachment and read flags.
     */
    public static void printDraftEmails() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        connector.setFolder("drafts");
        ArrayList emails = connector.getEmailsShallow();
        for (int i =0 ; i < emails.size(); i++){
            System.out.println(((ExchangeEmailShallowDTO)emails.get(i)).getId() );
            System.out.println(((ExchangeEmailShallowDTO)emails.get(i)).getChangeKey());
            System.out.println(((ExchangeEmailShallowDTO)emails.get(i)).getSubject());
            System.out.println(((ExchangeEmailShallowDTO)emails.get(i)).getTo());
            System.out.println(((ExchangeEmailShallowDTO)emails.get(i)).getCc());
            System.out.println(((ExchangeEmailShallowDTO)emails.get(i)).getDateReceived());
            System.out.println(((ExchangeEmailShallowDTO)emails.get(i)).getImportance());
            System.out.println(((ExchangeEmailShallowDTO)emails.get(i)).getSensitivity());
            System.out.println(((ExchangeEmailShallowDTO)emails.get(i)).isHasAttachments());
            System.out.println(((ExchangeEmailShallowDTO)emails.get(i)).isRead());
            System.out.println(((ExchangeEmailShallowDTO)emails.get(i)).getFrom() );
            System.out.println("");
        }
    }
    /**
     * Lists draft messages whose subject contains a fixed phrase, using a restriction written as
     * raw EWS XML and given to the EWSSearchExpression constructor. Substring containment with
     * case ignored means a subject such as "My TEST Email" matches the constant "test em", while
     * "test-em" does not.
     */
    public static void searchDraftEmailsBySubject() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        connector.setFolder("drafts");
        // The string holds only the Restriction element, with t:-prefixed children and no
        // namespace declaration of its own; inner quotes are escaped for Java. printDraftSearchIds
        // runs a Contains search on the same field and phrase built with the
        // EWSSearchExpression.Contains constructor.
        EWSSearchExpression searchExpression = new EWSSearchExpression(
            "<Restriction><t:Contains ContainmentMode=\"Substring\" ContainmentComparison=\"IgnoreCaseAndNonSpacingCharacters\">"+
            "<t:FieldURI FieldURI=\"item:Subject\"/><t:Constant Value=\"test em\"/></t:Contains></Restriction>");
        ArrayList emails = connector.getEmailsShallow(searchExpression);
        for (int i =0 ; i < emails.size(); i++){
            System.out.println(((ExchangeEmailShallowDTO)emails.get(i)).getSubject());
            System.out.println(((ExchangeEmailShallowDTO)emails.get(i)).getTo());
            System.out.println(((ExchangeEmailShallowDTO)emails.get(i)).getCc());
            System.out.println(((ExchangeEmailShallowDTO)emails.get(i)).getDateReceived());
            System.out.println("");
        }
    }
    /**
     * Creates a one-hour event with subject, body, location and times, leaving attendees and
     * recurrence unset. createEvent returns a two-element array printed as id then change key. An
     * ExchangeGeneralException from createEvent is printed here so the method returns normally,
     * while one from createConnector still reaches the caller.
     */
    public static void createEventExample() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startDate = null;
        Date endDate = null;
        try {
            // Start and end fall on the same day one hour apart; both are parsed in the default
            // time zone, so the instants stored depend on the machine running the example.
            startDate = formatter.parse("2008-06-13 11:00:00");
            endDate = formatter.parse("2008-06-13 12:00:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        CalendarEventDTO event = new CalendarEventDTO();
        event.setSubject("test event");
        event.setBody("my test event");
        event.setStartDate(startDate);
        event.setEndDate(endDate);
        event.setLocation("test location");
        try{
            String[] identifiers = connector.createEvent(event);
            System.out.println("id: "+identifiers[0]);
            System.out.println("changeKey: "+identifiers[1]);
        }catch(ExchangeGeneralException ge){
            ge.printStackTrace();
        }
    }
    /**
     * Same as createEventExample, but with setAllDayEvent(true) set and the parsed dates printed before the
     * create.
     */
    public static void addAllDayEventExample() throws ExchangeGeneralException{
        System.out.println("addAllDayEventExample");
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startDate = null;
        Date endDate = null;
        try {
            startDate = formatter.parse("2008-11-09 08:00:00");
            endDate = formatter.parse("2008-11-09 09:00:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Date.toString renders both values in the default time zone, showing the exact instants
        // placed on the event before it is flagged as all-day.
        System.out.println("startDate: "+startDate+ " endDate: "+endDate) ;
        CalendarEventDTO event = new CalendarEventDTO();
        event.setSubject("test event");
        event.setBody("my test event");
        event.setStartDate(startDate);
        event.setEndDate(endDate);
        event.setLocation("test location");
        // This is the only setting that createEventExample does not make; the one-hour start and
        // end above remain set on the event alongside it.
        event.setAllDayEvent(true);
        try{
            String[] identifiers = connector.createEvent(event);
            System.out.println("id: "+identifiers[0]);
            System.out.println("changeKey: "+identifiers[1]);
        }catch(ExchangeGeneralException ge){
            ge.printStackTrace();
        }
    }
    /**
     * Creates a one-hour event with two attendees added one by one through addAttendee, with types
     * 1 and 3. Unlike createEventExample there is no local catch, so a create failure reaches the
     * caller as ExchangeGeneralException. The subject is the phrase that updateEventSubject
     * searches for.
     */
    public static void createEventWithAttendees() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startDate = null;
        Date endDate = null;
        try {
            startDate = formatter.parse("2008-12-30 11:00:00");
            endDate = formatter.parse("2008-12-30 12:00:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        CalendarEventDTO event = new CalendarEventDTO();
        event.setSubject("test event1");
        event.setBody("my test event");
        event.setStartDate(startDate);
        event.setEndDate(endDate);
        event.setLocation("test location");
        // Each attendee carries only a type and an email address; no display name is set on
        // either.
        ExchangeEventAttendeeDTO attendee = new ExchangeEventAttendeeDTO();
        attendee.setType(1);
        attendee.setEmailAddr("test2@domain1.com");
        event.addAttendee(attendee);
        ExchangeEventAttendeeDTO attendee2 = new ExchangeEventAttendeeDTO();
        attendee2.setType(3);
        attendee2.setEmailAddr("test3@domain1.com");
        event.addAttendee(attendee2);
        String[] identifiers = connector.createEvent(event);
        System.out.println("id: "+identifiers[0]);
        System.out.println("changeKey: "+identifiers[1]);
    }
    /**
     * Deletes one item identified by literal id and change key strings, which have the same form
     * as the values the listing examples print from getId() and getChangeKey().
     * "MoveToDeletedItems" is the deletion mode string; createRecurringEvent passes "HardDelete"
     * to deleteEvent instead.
     */
    public static void deleteEventItem() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        String itemId = "AAMkADU2YTJjMjc0LTc0NmYtNDUzMi1hOGU5LTcwMDZkNzE0NDU0OQBGAAAAAACI5eHkowVVRqyfb+K/CgeHBwDQuh5ItVuRToEG63n1XN3xAAAAAABIAADQuh5ItVuRToEG63n1XN3xAAAnVRqbAAA=";
        String changeKey = "CQAAABYAAADQuh5ItVuRToEG63n1XN3xAAAnVS1L";
        connector.deleteItem(itemId, changeKey, "MoveToDeletedItems");
    }
    /**
     * Finds events whose subject contains "test event1", edits the first in place and writes it
     * back. The new subject is built from the search constant, not from the found subject, so a
     * match already titled "test event1 updated4" is set to that same text again and repeated runs
     * do not lengthen it. An empty result does nothing and prints nothing.
     */
    public static void updateEventSubject() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        String subject = "test event1";
        // Contains built from a field URI and phrase; the two integer arguments are the same pair
        // used by every Contains construction in this class.
        EWSSearchExpression exp = new EWSSearchExpression.Contains(2, 4,
                "item:Subject", subject);
        ArrayList events = connector.getEvents(exp);
        if (events.size() >0){
            // The fetched DTO is reused, so its id and change key go to updateEvent unchanged;
            // only subject, body and location are altered before the call.
            CalendarEventDTO event = (CalendarEventDTO)events.get(0);
            event.setSubject(subject+" updated4");
            event.setBody("body updated4");
            event.setLocation("Location updated4");
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date startDate = null;
            Date endDate = null;
            try {
                startDate = formatter.parse("2008-07-21 11:00:00");
                endDate = formatter.parse("2008-07-21 12:00:00");
            } catch (ParseException e) {
                e.printStackTrace();
            }
            try{
                // updateEvent returns a two-element array, printed as id and change key on one
                // line.
                String[] ids = connector.updateEvent(event);
                System.out.println("Id: "+ids[0]+" ChangeKey: "+ids[1]);
            }catch(ExchangeGeneralException ge){
                ge.printStackTrace();
            }
        }
    }
    /**
     * Appends three attendees, of types 1, 1 and 3, to the first event whose subject contains a
     * fixed phrase. A fresh CalendarEventDTO carries only the found id and change key plus the
     * attendees; no subject, times or other fields are set on it.
     */
    public static void updateEventAttendees() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        String subject = "test attendies don't remove";
        EWSSearchExpression exp = new EWSSearchExpression.Contains(2, 4,
                "item:Subject", subject);
        ArrayList events = connector.getEvents(exp);
        // Both a null and an empty result lead to the else branch, which throws
        // ExchangeGeneralException to the caller instead of printing, unlike updateEventSubject,
        // which returns quietly when nothing matches.
        if (events !=null && events.size() >0){
            CalendarEventDTO event = (CalendarEventDTO)events.get(0);
            CalendarEventDTO eventToUpdate = new CalendarEventDTO();
            eventToUpdate.setId(event.getId());
            eventToUpdate.setChangeKey(event.getChangeKey());
            ExchangeEventAttendeeDTO attendee = new ExchangeEventAttendeeDTO();
            attendee.setType(1);
            attendee.setEmailAddr("test1@domain1.com");
            eventToUpdate.addAttendee(attendee);
            ExchangeEventAttendeeDTO attendee2 = new ExchangeEventAttendeeDTO();
            attendee2.setType(1);
            attendee2.setEmailAddr("test2@domain1.com");
            eventToUpdate.addAttendee(attendee2);
            ExchangeEventAttendeeDTO attendee3 = new ExchangeEventAttendeeDTO();
            attendee3.setType(3);
            attendee3.setEmailAddr("test3@domain1.com");
            eventToUpdate.addAttendee(attendee3);
            try{
                // Passes AttendeeUpdateMode.APPEND through the single-argument constructor;
                // createAndUpdateEvent uses DEFAULT_MODE with a second string instead. The
                // identifiers updateEvent returns are not read here.
                connector.updateEvent(eventToUpdate, new AttendeeUpdateMode(AttendeeUpdateMode.APPEND));
            }catch(ExchangeGeneralException ge){
                ge.printStackTrace();
            }
        }else throw new ExchangeGeneralException("event was not found");
    }
    /**
     * Prints six values for every folder getAllFolders returns: id, change key, display name, and
     * the child, total and unread counts. Several other examples scan this same list by display
     * name to find a folder id.
     */
    public static void printAllFolders() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        ArrayList folders = connector.getAllFolders();
        for (int i =0 ; i < folders.size(); i++){
            System.out.println(((EWSFolderDTO)folders.get(i)).getId() );
            System.out.println(((EWSFolderDTO)folders.get(i)).getChangeKey());
            System.out.println(((EWSFolderDTO)folders.get(i)).getDisplayName());
            System.out.println(((EWSFolderDTO)folders.get(i)).getChildFolderCount());
            System.out.println(((EWSFolderDTO)folders.get(i)).getTotalCount());
            System.out.println(((EWSFolderDTO)folders.get(i)).getUnreadCount());
            System.out.println("");
        }
    }
    /**
     * Asks for subfolders of the folder named "inbox", passing true as the second argument;
     * printInboxSubfoldersById passes false to the by-id variant, so the two examples differ both
     * in lookup style and in that flag.
     */
    public static void printInboxSubfolders() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        ArrayList folders = connector.getAllSubFoldersByParentFolderName("inbox", true);
        for (int i =0 ; i < folders.size(); i++){
            System.out.println(((EWSFolderDTO)folders.get(i)).getId() );
            System.out.println(((EWSFolderDTO)folders.get(i)).getChangeKey());
            System.out.println(((EWSFolderDTO)folders.get(i)).getDisplayName());
            System.out.println(((EWSFolderDTO)folders.get(i)).getChildFolderCount());
            System.out.println(((EWSFolderDTO)folders.get(i)).getTotalCount());
            System.out.println(((EWSFolderDTO)folders.get(i)).getUnreadCount());
            System.out.println("");
        }
    }
    /**
     * Looks up the Inbox id by exact display-name match, then asks for its subfolders by id. The
     * loop does not break, so if two folders were both named "Inbox" the later one's id is used.
     * With no match, nothing is printed at all.
     */
    public static void printInboxSubfoldersById() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        ArrayList folders = connector.getAllFolders();
        String inboxId = null;
        for (int i =0 ; i < folders.size(); i++){
            // equals compares case-sensitively, so a folder displayed as "inbox" or "INBOX" would
            // not match this test.
            if (((EWSFolderDTO)folders.get(i)).getDisplayName().equals("Inbox") ){
                inboxId = ((EWSFolderDTO)folders.get(i)).getId() ;
            }
        }
        if (inboxId != null){
            folders = connector.getAllSubFoldersByParentFolderId(inboxId, false);
            for (int i =0 ; i < folders.size(); i++){
                System.out.println(((EWSFolderDTO)folders.get(i)).getId() );
                System.out.println(((EWSFolderDTO)folders.get(i)).getChangeKey());
                System.out.println(((EWSFolderDTO)folders.get(i)).getDisplayName());
                System.out.println(((EWSFolderDTO)folders.get(i)).getChildFolderCount());
                System.out.println(((EWSFolderDTO)folders.get(i)).getTotalCount());
                System.out.println(((EWSFolderDTO)folders.get(i)).getUnreadCount());
                System.out.println("");
            }
        }
    }
    /**
     * Finds the folder displayed as "Drafts" and passes its id, not a name, to setFolder before
     * listing; printDraftEmails passes the name "drafts" to the same setter. If no folder has
     * exactly that display name, draftsFolderId stays null and setFolder receives null.
     */
    public static void printDraftsFolderEmails() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        ArrayList folders = connector.getAllFolders();
        String draftsFolderId = null;
        for (int i =0 ; i < folders.size(); i++){
            if (((EWSFolderDTO)folders.get(i)).getDisplayName().equals("Drafts") ){
                draftsFolderId = ((EWSFolderDTO)folders.get(i)).getId() ;
            }
        }
        connector.setFolder(draftsFolderId);
        ArrayList emails = connector.getEmailsShallow();
        for (int i =0 ; i < emails.size(); i++){
            System.out.println(((ExchangeEmailShallowDTO)emails.get(i)).getSubject());
            System.out.println(((ExchangeEmailShallowDTO)emails.get(i)).getTo());
            System.out.println(((ExchangeEmailShallowDTO)emails.get(i)).getCc());
            System.out.println(((ExchangeEmailShallowDTO)emails.get(i)).getDateReceived());
            System.out.println("");
        }
    }
    /**
     * Selects the folder displayed as "Calendar" by id and lists events in a window of five months
     * and one hour, printing the same eleven values as printEventsInDateRange. Here setFolder runs
     * before getEvents, whereas printEventsInDateRange calls getEvents without setting a folder.
     */
    public static void printCalendarEventsInRange() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        ArrayList folders = connector.getAllFolders();
        String calendarFolderId = null;
        for (int i =0 ; i < folders.size(); i++){
            if (((EWSFolderDTO)folders.get(i)).getDisplayName().equals("Calendar") ){
                calendarFolderId = ((EWSFolderDTO)folders.get(i)).getId() ;
            }
        }
        connector.setFolder(calendarFolderId);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startDate = null;
        Date endDate = null;
        try {
            startDate = formatter.parse("2008-03-26 11:00:00");
            endDate = formatter.parse("2008-08-26 12:00:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        ArrayList events = connector.getEvents(startDate, endDate);
        for (int i =0 ; i < events.size(); i++){
            System.out.println(((CalendarEventDTO)events.get(i)).getId());
            System.out.println(((CalendarEventDTO)events.get(i)).getChangeKey());
            System.out.println(((CalendarEventDTO)events.get(i)).getSubject());
            System.out.println(((CalendarEventDTO)events.get(i)).getLocation());
            System.out.println(((CalendarEventDTO)events.get(i)).getStartDate());
            System.out.println(((CalendarEventDTO)events.get(i)).getEndDate());
            System.out.println(((CalendarEventDTO)events.get(i)).isAllDayEvent());
            System.out.println(((CalendarEventDTO)events.get(i)).getFreeBusyStatus());
            System.out.println(((CalendarEventDTO)events.get(i)).getImportance());
            System.out.println(((CalendarEventDTO)events.get(i)).getSensitivity());
            System.out.println(((CalendarEventDTO)events.get(i)).isRecurring());
            System.out.println("");
        }
    }
    /**
     * Same id lookup for the folder displayed as "Contacts", followed by getContacts with that
     * folder set; the eight printed fields match printAllContacts.
     */
    public static void printContactsFolder() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        ArrayList folders = connector.getAllFolders();
        String contactsFolderId = null;
        for (int i =0 ; i < folders.size(); i++){
            if (((EWSFolderDTO)folders.get(i)).getDisplayName().equals("Contacts") ){
                contactsFolderId = ((EWSFolderDTO)folders.get(i)).getId() ;
            }
        }
        connector.setFolder(contactsFolderId);
        ArrayList contacts = connector.getContacts();
        for (int i =0 ; i < contacts.size(); i++){
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getItemId());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getChangeKey());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getFirstName());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getLastName());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getEmailAddress1());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getBusinessPhone());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getHomePhone());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getMobilePhone());
            System.out.println("");
        }
    }
    /**
     * Lists message summaries, fetches the first one in full by id, and prints its headers, flags,
     * body and attachment list; the first attachment is also downloaded and written to disk.
     * setDomain is applied before any data call. The loop visits every summary but only index 0
     * does any work.
     */
    public static void printFirstEmailDetails() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        connector.setDomain(domain);
        ArrayList emails = connector.getEmailsShallow();
        EWSEmailDTO fullEmail = null;
        for (int i =0 ; i < emails.size(); i++){
            if (i==0){
                String id = ((ExchangeEmailShallowDTO)emails.get(i)).getId();
                System.out.println("getting full email: "+id);
                // Everything printed below comes from this full record, not from the summary entry
                // whose id was used to fetch it.
                fullEmail = connector.getFullEmail(id);
                System.out.println(fullEmail.getId() );
                System.out.println(fullEmail.getChangeKey());
                System.out.println(fullEmail.getSubject());
                if (fullEmail.getFrom() != null){
                    EmailAddressDTO fromDTO = fullEmail.getFrom();
                    System.out.println(fromDTO.getEmailAddress()+" "+fromDTO.getName());
                }
                // Only element 0 of each recipient array is printed, so a message with three To
                // recipients shows just the first of them.
                if (fullEmail.getTo() != null){
                    EmailAddressDTO toDTO = fullEmail.getTo()[0];
                    System.out.println(toDTO.getEmailAddress()+" "+toDTO.getName());
                }
                if (fullEmail.getCc() != null){
                    EmailAddressDTO ccDTO = fullEmail.getCc()[0];
                    System.out.println(ccDTO.getEmailAddress()+" "+ccDTO.getName());
                }
                if (fullEmail.getBcc() != null){
                    EmailAddressDTO bccDTO = fullEmail.getBcc()[0];
                    System.out.println(bccDTO.getEmailAddress()+" "+bccDTO.getName());
                }
                System.out.println(fullEmail.getDateCreated());
                System.out.println(fullEmail.getDateSent());
                System.out.println(fullEmail.getSensitivity());
                System.out.println(fullEmail.getSizeInBytes());
                System.out.println(fullEmail.isHasAttachment());
                System.out.println(fullEmail.isHtmlBody());
                System.out.println(fullEmail.isRead());
                System.out.println("================= body ==================");
                System.out.println(fullEmail.getBody());
                System.out.println("================= body ==================");
                // Every attachment's id, name and content type are listed, but only the one at j
                // == 0 is fetched in full with getFullAttachment and saved to disk.
                if (fullEmail.getAttachments() != null){
                System.out.println("================= Attachments ==================");
                    for (int j =0 ; j < fullEmail.getAttachments().length; j++){
                        String attachmentId = fullEmail.getAttachments()[j].getId();
                        String attachmentName = fullEmail.getAttachments()[j].getName();
                        System.out.println(attachmentId );
                        System.out.println(attachmentName );
                        System.out.println(fullEmail.getAttachments()[j].getContentType());
                        System.out.println("");
                        if (j==0){
                            System.out.println("============ Full Attachment==========");
                          AttachmentDTO fullAttachment = connector.getFullAttachment(attachmentId);
                          // FileNotFoundException, which covers a name the file system cannot
                          // open, must be caught before its superclass IOException; reversed, the
                          // code would not compile. IOException also covers getCanonicalPath
                          // failures. Both are printed, and the attachment loop continues.
                          try{
                                // The target path is the fixed directory plus the attachment name
                                // exactly as the server returns it; a name with characters the
                                // file system rejects fails in the FileOutputStream constructor
                                // and is caught below.
                                String file = "c:/temp/"+fullAttachment.getName();
                                System.out.println("Make sure "+fullAttachment.getName()+" Do not contain illigal filename charecters, or it will not be saved.");
                                File baseDir = new File("c:/temp");
                                File target = new File(file);
                                // Both sides are canonicalised, so "..", "." and redundant
                                // separators are resolved before comparing. A name like
                                // "report.pdf" resolves under the base directory and is saved,
                                // while "../report.pdf" resolves to its parent and is refused.
                                // Appending File.separator keeps a sibling such as c:/temp2 from
                                // passing the prefix test.
                                if (!target.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)){
                                    System.out.println("attachment name "+fullAttachment.getName()+" points outside c:/temp, it was not saved.");
                                }else{
                                    // FileOutputStream replaces any existing file of the same
                                    // name, and the bytes from getByteData are written in a single
                                    // call.
                                    FileOutputStream fout = new FileOutputStream(target);
                                    byte[] fileAsBytes = fullAttachment.getByteData();
                                    fout.write(fileAsBytes);
                                    fout.close();
                                    System.out.println("attachment was saved to "+file);
                                }
                            }catch(FileNotFoundException e) {
                                e.printStackTrace();
                            }catch(IOException ie) {
                                ie.printStackTrace();
                            }
                            System.out.println("============ Full Attachment==========");
                        }
                    }
                    System.out.println("================= Attachments ==================");
                }
                System.out.println("");
            }
        }
    }
    /**
     * Finds contacts whose given name equals "user1" using a raw XML IsEqualTo restriction, with
     * the constant wrapped in FieldURIOrConstant as that element's schema requires. Matching is
     * equality rather than containment, so "user10" does not match.
     */
    public static void searchContactsByGivenName() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        EWSSearchExpression searchExpression = new EWSSearchExpression("<Restriction><t:IsEqualTo>"+
            "<t:FieldURI FieldURI=\"contacts:GivenName\"/>"+
            "<t:FieldURIOrConstant><t:Constant Value=\"user1\"/></t:FieldURIOrConstant>"+
            "</t:IsEqualTo></Restriction>");
        ArrayList contacts = connector.getContacts(searchExpression);
        for (int i =0 ; i < contacts.size(); i++){
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getItemId());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getFirstName());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getLastName());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getEmailAddress1());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getBusinessPhone());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getHomePhone());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getMobilePhone());
            System.out.println("");
        }
    }
    /**
     * Substring search on event location written as raw XML: with case ignored, any location
     * containing "user", such as "Room of User2", matches.
     */
    public static void searchEventsByLocation() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        EWSSearchExpression searchExpression = new EWSSearchExpression("<Restriction>"+
            "<t:Contains ContainmentMode=\"Substring\" ContainmentComparison=\"IgnoreCaseAndNonSpacingCharacters\">"+
            "<t:FieldURI FieldURI=\"calendar:Location\"/><t:Constant Value=\"user\"/></t:Contains>"+
            "</Restriction>");
        ArrayList events = connector.getEvents(searchExpression);
        for (int i =0 ; i < events.size(); i++){
            System.out.println(((CalendarEventDTO)events.get(i)).getId());
            System.out.println(((CalendarEventDTO)events.get(i)).getChangeKey());
            System.out.println(((CalendarEventDTO)events.get(i)).getSubject());
            System.out.println(((CalendarEventDTO)events.get(i)).getLocation());
            System.out.println(((CalendarEventDTO)events.get(i)).getStartDate());
            System.out.println(((CalendarEventDTO)events.get(i)).getEndDate());
            System.out.println(((CalendarEventDTO)events.get(i)).isAllDayEvent());
            System.out.println(((CalendarEventDTO)events.get(i)).getFreeBusyStatus());
            System.out.println(((CalendarEventDTO)events.get(i)).getImportance());
            System.out.println(((CalendarEventDTO)events.get(i)).getSensitivity());
            System.out.println(((CalendarEventDTO)events.get(i)).isRecurring());
            System.out.println("");
        }
    }
    /**
     * Builds a Contains restriction on calendar:Location with the EWSSearchExpression.Contains
     * constructor rather than raw XML, using the phrase "location"; the event made by
     * createEventExample, whose location is "test location", contains it.
     */
    public static void searchEventsByLocationContains() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        EWSSearchExpression searchExpression = new EWSSearchExpression.
            Contains(2, 4,"calendar:Location", "location");
        ArrayList events = connector.getEvents( searchExpression);
        for (int i =0 ; i < events.size(); i++){
            System.out.println(((CalendarEventDTO)events.get(i)).getId());
            System.out.println(((CalendarEventDTO)events.get(i)).getChangeKey());
            System.out.println(((CalendarEventDTO)events.get(i)).getSubject());
            System.out.println(((CalendarEventDTO)events.get(i)).getLocation());
            System.out.println(((CalendarEventDTO)events.get(i)).getStartDate());
            System.out.println(((CalendarEventDTO)events.get(i)).getEndDate());
            System.out.println(((CalendarEventDTO)events.get(i)).isAllDayEvent());
            System.out.println(((CalendarEventDTO)events.get(i)).getFreeBusyStatus());
            System.out.println(((CalendarEventDTO)events.get(i)).getImportance());
            System.out.println(((CalendarEventDTO)events.get(i)).getSensitivity());
            System.out.println(((CalendarEventDTO)events.get(i)).isRecurring());
            System.out.println("");
        }
    }
    /**
     * Given-name search built with EWSSearchExpression.IsEqualTo, which takes the field URI and
     * value directly in place of the XML string used in searchContactsByGivenName.
     */
    public static void searchContactsIsEqualTo() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        EWSSearchExpression searchExpression = new EWSSearchExpression.IsEqualTo("contacts:GivenName","user1");
        ArrayList contacts = connector.getContacts(searchExpression);
        for (int i =0 ; i < contacts.size(); i++){
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getItemId());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getFirstName());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getLastName());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getEmailAddress1());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getBusinessPhone());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getHomePhone());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getMobilePhone());
            System.out.println("");
        }
    }
    /**
     * Runs the Contains subject search over the drafts folder and prints each match's id, the
     * value markFirstDraftAsRead passes, along with the change key, to updateEmailReadFlag.
     */
    public static void printDraftSearchIds() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        connector.setFolder("drafts");
        ArrayList emails = connector.getEmailsShallow(new EWSSearchExpression.Contains(2, 4,
                "item:Subject", "test em"));
        for (int i =0 ; i < emails.size(); i++){
            System.out.println(((ExchangeEmailShallowDTO)emails.get(i)).getId());
            System.out.println(((ExchangeEmailShallowDTO)emails.get(i)).getSubject());
            System.out.println(((ExchangeEmailShallowDTO)emails.get(i)).getTo());
            System.out.println(((ExchangeEmailShallowDTO)emails.get(i)).getCc());
            System.out.println(((ExchangeEmailShallowDTO)emails.get(i)).getDateReceived());
            System.out.println("");
        }
    }
    /**
     * Marks as read the first draft whose subject contains the phrase. The id and change key both
     * come from the same list entry, index 0, so they describe one item. With no match it prints a
     * message and makes no update call.
     */
    public static void markFirstDraftAsRead() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        connector.setFolder("drafts");
        EWSSearchExpression searchExpression = new EWSSearchExpression.Contains(2, 4,
                "item:Subject", "test em");
        ArrayList emails = connector.getEmailsShallow(searchExpression);
        if (emails.size() >0){
            String emailId = ((ExchangeEmailShallowDTO)emails.get(0)).getId();
            // true sets the read flag; whatever the call returns is not used.
            connector.updateEmailReadFlag(emailId,((ExchangeEmailShallowDTO)emails.get(0)).getChangeKey(), true);
            System.out.println("Email: "+emailId+" read flag updated");
        }else {
            System.out.println("No Email was found to update, change the subject2search param to find one");
        }
    }
    /**
     * Reads events from another mailbox. The connector uses a literal account name, literal
     * password and a different literal mailbox name, ignoring the static username, password and
     * mailboxName, so console input for those has no effect here. setDomain and
     * setMailboxSharingType(2) precede getEvents over a 25-hour window.
     */
    public static void printEventsOfOtherMailbox() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, "test2", "YOUR_PASSWORD", applicationName, useSsl, "test1");
        connector.setDomain(domain);
        connector.setMailboxSharingType(2);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startDate = null;
        Date endDate = null;
        try {
            startDate = formatter.parse("2008-03-26 11:00:00");
            endDate = formatter.parse("2008-03-27 12:00:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        ArrayList events = connector.getEvents(startDate, endDate);
        for (int i =0 ; i < events.size(); i++){
            System.out.println(((CalendarEventDTO)events.get(i)).getSubject());
            System.out.println("");
        }
    }
    /**
     * Same sharing setup as printEventsOfOtherMailbox, with sharing type 2; the drafts folder is
     * then set by name and six values are printed per message.
     */
    public static void printDraftsOfOtherMailbox() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, "test2", "YOUR_PASSWORD", applicationName, useSsl, "test1");
        connector.setDomain(domain);
        connector.setMailboxSharingType(2);
        connector.setFolder("drafts");
        ArrayList emails = connector.getEmailsShallow();
        for (int i =0 ; i < emails.size(); i++){
            System.out.println(((ExchangeEmailShallowDTO)emails.get(i)).getId() );
            System.out.println(((ExchangeEmailShallowDTO)emails.get(i)).getChangeKey());
            System.out.println(((ExchangeEmailShallowDTO)emails.get(i)).getSubject());
            System.out.println(((ExchangeEmailShallowDTO)emails.get(i)).getTo());
            System.out.println(((ExchangeEmailShallowDTO)emails.get(i)).getCc());
            System.out.println(((ExchangeEmailShallowDTO)emails.get(i)).getDateReceived());
            System.out.println("");
        }
    }
    /**
     * Same sharing setup again, listing the other mailbox's contacts with seven fields each;
     * unlike printAllContacts, the change key is not printed.
     */
    public static void printContactsOfOtherMailbox() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, "test2", "YOUR_PASSWORD", applicationName, useSsl, "test1");
        connector.setDomain(domain);
        connector.setMailboxSharingType(2);
        ArrayList contacts = connector.getContacts();
        for (int i =0 ; i < contacts.size(); i++){
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getItemId());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getFirstName());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getLastName());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getEmailAddress1());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getBusinessPhone());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getHomePhone());
            System.out.println(((ExchangeContactDTO2)contacts.get(i)).getMobilePhone());
            System.out.println("");
        }
    }
    /**
     * Calls setForcedSharingAddress with a target address and passes 1 to setMailboxSharingType,
     * instead of 2 as in the other-mailbox examples. All three setters run before getAllFolders,
     * and the printed values match printAllFolders.
     */
    public static void printFoldersImpersonated() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, "test2", "YOUR_PASSWORD", applicationName, useSsl, "test1");
        connector.setForcedSharingAddress("test1@domain1.com");
        connector.setMailboxSharingType(1);
        connector.setDomain(domain);
        ArrayList folders = connector.getAllFolders();
        for (int i =0 ; i < folders.size(); i++){
            System.out.println(((EWSFolderDTO)folders.get(i)).getId() );
            System.out.println(((EWSFolderDTO)folders.get(i)).getChangeKey());
            System.out.println(((EWSFolderDTO)folders.get(i)).getDisplayName());
            System.out.println(((EWSFolderDTO)folders.get(i)).getChildFolderCount());
            System.out.println(((EWSFolderDTO)folders.get(i)).getTotalCount());
            System.out.println(((EWSFolderDTO)folders.get(i)).getUnreadCount());
            System.out.println("");
        }
    }
    /**
     * Creates the same one-hour event as createEventExample, then reads it back with getEventFull
     * using identifiers[0] and prints its subject and id. Both calls sit in one try, so a create
     * failure skips the read.
     */
    public static void createEventAndFetch() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startDate = null;
        Date endDate = null;
        try {
            startDate = formatter.parse("2008-06-13 11:00:00");
            endDate = formatter.parse("2008-06-13 12:00:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        CalendarEventDTO event = new CalendarEventDTO();
        event.setSubject("test event");
        event.setBody("my test event");
        event.setStartDate(startDate);
        event.setEndDate(endDate);
        event.setLocation("test location");
        try{
            String[] identifiers = connector.createEvent(event);
            System.out.println("id: "+identifiers[0]);
            System.out.println("changeKey: "+identifiers[1]);
            // Only the id is passed to read the item back; the change key printed above is not
            // used here.
            CalendarEventDTO eventFull = connector.getEventFull(identifiers[0]);
            System.out.println(eventFull.getSubject());
            System.out.println(eventFull.getId());
        }catch(ExchangeGeneralException ge){
            ge.printStackTrace();
        }
    }
    /**
     * Creates an event after the same setter sequence as printFoldersImpersonated: forced sharing
     * address, sharing type 1, then domain. Failures from createEvent are printed locally, as in
     * createEventExample.
     */
    public static void createEventImpersonated() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, "test2", "YOUR_PASSWORD", applicationName, useSsl, "test1");
        connector.setForcedSharingAddress("test1@domain1.com");
        connector.setMailboxSharingType(1);
        connector.setDomain(domain);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startDate = null;
        Date endDate = null;
        try {
            startDate = formatter.parse("2008-09-29 11:00:00");
            endDate = formatter.parse("2008-09-29 12:00:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        CalendarEventDTO event = new CalendarEventDTO();
        event.setSubject("test event set from impersonated user");
        event.setBody("my test event");
        event.setStartDate(startDate);
        event.setEndDate(endDate);
        event.setLocation("test location");
        try{
            String[] identifiers = connector.createEvent(event);
            System.out.println("id: "+identifiers[0]);
            System.out.println("changeKey: "+identifiers[1]);
        }catch(ExchangeGeneralException ge){
            ge.printStackTrace();
        }
    }
    /**
     * Requests availability data for one address over three days, from midnight of the first day
     * to 23:59:59 of the third. The integer option is passed through unchanged, and the result is
     * a single String printed as received, with no parsing here.
     */
    public static void printUserAvailability() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startRange = null;
        Date endRange=null;
        try {
            startRange = formatter.parse("2008-10-13 00:00:00");
            endRange = formatter.parse("2008-10-15 23:59:59");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int freeBusyViewOptions = 60;
        // The address is wrapped in an ExchangeEventAttendeeDTO, the type also used for event
        // attendees; no attendee type is set on it.
        ExchangeEventAttendeeDTO attendee = new ExchangeEventAttendeeDTO();
        attendee.setEmailAddr("test1@domain1.com");
        String availabilityData = connector.getUserAvailabilityData(startRange, endRange, freeBusyViewOptions, attendee);
        System.out.println(availabilityData);
    }
    /**
     * Sends a message with two To, two Cc and two Bcc recipients and two attachments. The id of
     * the folder displayed as "Sent Items" is passed as sendEmail's second argument;
     * sendEmailWithoutFolder passes null there.
     */
    public static void sendEmailWithAttachments() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        EWSEmailDTO emailToSend = new EWSEmailDTO();
        String subject = "example subject";
        emailToSend.setSubject(subject);
        String body = "example body";
        emailToSend.setBody(body);
        // Each recipient array is sized to exactly the two entries filled in, and each
        // EmailAddressDTO gets only an address, no display name.
        EmailAddressDTO toEmailRecipients[] = new EmailAddressDTO[2];
        EmailAddressDTO toRecipient1 = new EmailAddressDTO();
        toRecipient1.setEmailAddress("test2@domain1.com");
        EmailAddressDTO toRecipient2 = new EmailAddressDTO();
        toRecipient2.setEmailAddress("test1@domain1.com");
        toEmailRecipients[0] =  toRecipient1;
        toEmailRecipients[1] =  toRecipient2;
        emailToSend.setTo(toEmailRecipients);
        EmailAddressDTO ccEmailRecipients[] =new EmailAddressDTO[2];
        EmailAddressDTO ccRecipient1 = new EmailAddressDTO();
        ccRecipient1.setEmailAddress("test2@domain1.com");
        EmailAddressDTO ccRecipient2 = new EmailAddressDTO();
        ccRecipient2.setEmailAddress("test1@domain1.com");
        ccEmailRecipients[0] =  ccRecipient1;
        ccEmailRecipients[1] =  ccRecipient2;
        emailToSend.setCc(ccEmailRecipients);
        EmailAddressDTO bccEmailRecipients[] =new EmailAddressDTO[2];
        EmailAddressDTO bccRecipient1 = new EmailAddressDTO();
        bccRecipient1.setEmailAddress("test2@domain1.com");
        EmailAddressDTO bccRecipient2 = new EmailAddressDTO();
        bccRecipient2.setEmailAddress("test1@domain1.com");
        bccEmailRecipients[0] =  bccRecipient1;
        bccEmailRecipients[1] =  bccRecipient2;
        emailToSend.setBcc(bccEmailRecipients);
        AttachmentDTO a1 = new AttachmentDTO();
        a1.setName("attachment 1.png");
        AttachmentDTO a2 = new AttachmentDTO();
        a2.setName("attachment 2.png");
        byte[] fileAsBytes=null;
        FileInputStream fin;
        try{
            String file = "c:/temp/1.png";
            fin = new FileInputStream(file);
            // available() gives the size used for the buffer, and a single read call then fills it
            // from the file.
            fileAsBytes = new byte[fin.available()];
            fin.read(fileAsBytes);
        }catch(FileNotFoundException e) {
            e.printStackTrace();
        }catch(IOException e) {
            e.printStackTrace();
        }
        // Both attachments receive the same byte array, so they carry identical content under
        // different names. If the file could not be opened, fileAsBytes is still null when it is
        // set on both.
        a1.setByteData(fileAsBytes);
        a2.setByteData(fileAsBytes);
        AttachmentDTO[] attachments = new AttachmentDTO[2];
        attachments[0] = a1;
        attachments[1] = a2;
        emailToSend.setAttachments(attachments);
        ArrayList folders = connector.getAllFolders();
        EWSFolderDTO sentItemsFolder=null;
        // The loop stops at the first folder whose display name is exactly "Sent Items", leaving
        // sentItemsFolder referring to it for the sendEmail call.
        for ( int i = 0;i<folders.size();i++){
            sentItemsFolder = (EWSFolderDTO)folders.get(i);
            if (sentItemsFolder.getDisplayName().equals("Sent Items")){
                break;
            }
        }
        connector.sendEmail(emailToSend, sentItemsFolder.getId());
    }
    /**
     * Creates a contact with names, company, job title, one email address, phones, faxes, three
     * instant-messaging addresses, body text and three postal addresses, each address in its own
     * ExchangeAddressDTO. Nothing returned by createContact is used.
     */
    public static void createContactExample() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        ContactDTO contact = new ContactDTO();

        contact.setCompany("test company");
        contact.setJobTitle("test job title");
        contact.setEmailAddress("test_email@domain1.com");
        contact.setFileAs("test file as");
        contact.setFirstName("test firstName");
        contact.setLastName("test lastName");
        contact.setTelBusiness("test telBusiness");
        // Each address gets street, city, country or region, province or state, and postcode; the
        // three addresses differ only in their prefix text.
        ExchangeAddressDTO businessAddress = new ExchangeAddressDTO();
        businessAddress.setStreet("test bu street");
        businessAddress.setCity("test bu city");
        businessAddress.setCountryOrRegion("test bu country");
        businessAddress.setProvinceOrState("test bu province or state");
        businessAddress.setPostcode("bu postcode");
        contact.setBusinessAddress(businessAddress);
        ExchangeAddressDTO homeAddress = new ExchangeAddressDTO();
        homeAddress.setStreet("test ho street");
        homeAddress.setCity("test ho city");
        homeAddress.setCountryOrRegion("test ho country");
        homeAddress.setProvinceOrState("test ho province or state");
        homeAddress.setPostcode("ho postcode");
        contact.setHomeAddress(homeAddress);
        ExchangeAddressDTO otherAddress = new ExchangeAddressDTO();
        otherAddress.setStreet("test ot street");
        otherAddress.setCity("test ot city");
        otherAddress.setCountryOrRegion("test ot country");
        otherAddress.setProvinceOrState("test ot province or state");
        otherAddress.setPostcode("ot postcode");
        contact.setOtherAddress(otherAddress);
        contact.setHomePhone("telHome");
        contact.setMobilePhone("Mobile phone");
        contact.setHomePhone2("telHome2");
        contact.setBusinessPhone2("telBusiness2");
        contact.setBusinessFax("business fax");
        contact.setHomeFax("homeFax");
        contact.setImAddress1("test imAddress1");
        contact.setImAddress2("test imAddress2");
        contact.setImAddress3("test imAddress3");
        contact.setBody("Text Body");
        contact.setPriority(3);
        connector.createContact(contact);
    }
    /**
     * Same message as sendEmailWithAttachments but without attachments, and with null as
     * sendEmail's second argument instead of a folder id, so no folder lookup is made.
     */
    public static void sendEmailWithoutFolder() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        EWSEmailDTO emailToSend = new EWSEmailDTO();
        String subject = "example subject";
        emailToSend.setSubject(subject);
        String body = "example body";
        emailToSend.setBody(body);
        EmailAddressDTO toEmailRecipients[] = new EmailAddressDTO[2];
        EmailAddressDTO toRecipient1 = new EmailAddressDTO();
        toRecipient1.setEmailAddress("test2@domain1.com");
        EmailAddressDTO toRecipient2 = new EmailAddressDTO();
        toRecipient2.setEmailAddress("test1@domain1.com");
        toEmailRecipients[0] =  toRecipient1;
        toEmailRecipients[1] =  toRecipient2;
        emailToSend.setTo(toEmailRecipients);
        EmailAddressDTO ccEmailRecipients[] =new EmailAddressDTO[2];
        EmailAddressDTO ccRecipient1 = new EmailAddressDTO();
        ccRecipient1.setEmailAddress("test2@domain1.com");
        EmailAddressDTO ccRecipient2 = new EmailAddressDTO();
        ccRecipient2.setEmailAddress("test1@domain1.com");
        ccEmailRecipients[0] =  ccRecipient1;
        ccEmailRecipients[1] =  ccRecipient2;
        emailToSend.setCc(ccEmailRecipients);
        EmailAddressDTO bccEmailRecipients[] =new EmailAddressDTO[2];
        EmailAddressDTO bccRecipient1 = new EmailAddressDTO();
        bccRecipient1.setEmailAddress("test2@domain1.com");
        EmailAddressDTO bccRecipient2 = new EmailAddressDTO();
        bccRecipient2.setEmailAddress("test1@domain1.com");
        bccEmailRecipients[0] =  bccRecipient1;
        bccEmailRecipients[1] =  bccRecipient2;
        emailToSend.setBcc(bccEmailRecipients);
        connector.sendEmail(emailToSend, null);
    }
    /**
     * Reads the first contact in full, passing its getItemId() value from the shallow list to
     * getFullContact. Each of the three addresses is printed only when present. With no contacts,
     * a message is printed instead.
     */
    public static void printFirstContactDetails() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        ArrayList contacts = connector.getContacts();
        if (contacts.size()>0){
            ContactDTO fullContact = connector.getFullContact(((ExchangeContactDTO2)contacts.get(0)).getItemId() );

            System.out.println(fullContact.getItemId());
            System.out.println(fullContact.getChangeKey());
            System.out.println(fullContact.getFirstName());
            System.out.println(fullContact.getLastName());
            System.out.println(fullContact.getEmailAddress1());
            System.out.println(fullContact.getBusinessPhone());
            System.out.println(fullContact.getHomePhone());
            System.out.println(fullContact.getMobilePhone());
            System.out.println(fullContact.getBody());
            // Each address block prints street, city, province or state, and country or region,
            // but not the postcode, even though createContactExample sets one.
            if (fullContact.getBusinessAddress() != null){
                ExchangeAddressDTO businessAddress = fullContact.getBusinessAddress();
                System.out.println("BusinessAddress:");
                System.out.println(businessAddress.getStreet());
                System.out.println(businessAddress.getCity());
                System.out.println(businessAddress.getProvinceOrState());
                System.out.println(businessAddress.getCountryOrRegion());
                System.out.println("");
            }
            if (fullContact.getHomeAddress()!= null){
                ExchangeAddressDTO homeAddress = fullContact.getHomeAddress();
                System.out.println("HomeAddress:");
                System.out.println(homeAddress.getStreet());
                System.out.println(homeAddress.getCity());
                System.out.println(homeAddress.getProvinceOrState());
                System.out.println(homeAddress.getCountryOrRegion());
                System.out.println("");
            }
            if (fullContact.getOtherAddress()!= null){
                ExchangeAddressDTO otherAddress = fullContact.getOtherAddress();
                System.out.println("OtherAddress:");
                System.out.println(otherAddress.getStreet());
                System.out.println(otherAddress.getCity());
                System.out.println(otherAddress.getProvinceOrState());
                System.out.println(otherAddress.getCountryOrRegion());
                System.out.println("");
            }
            System.out.println(fullContact.getImAddress1());
            System.out.println(fullContact.getImAddress2());
            System.out.println(fullContact.getImAddress3());
            System.out.println(fullContact.getPostalAddressIndex());
            System.out.println(fullContact.getHomePhone2());
            System.out.println(fullContact.getHomeFax());
            System.out.println(fullContact.getBusinessFax());
            System.out.println("");
        }else{
            System.out.println("No Contacts found");
        }
    }
    /**
     * Creates a task starting now and due exactly 24 hours later. Because both dates come from new
     * Date(), each run yields a different schedule. Priority and status are given as strings, and
     * createTask returns id and change key in a two-element array, like createEvent.
     */
    public static void createTaskExample() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        TaskDTO task = new TaskDTO();
        task.setSubject("test subject");
        task.setBody("Text Body");
        Date today = new Date();
        // 24*60*60 is evaluated as the int 86,400, then multiplying by 1000L gives the long
        // 86,400,000 ms that is added to the current time.
        Date tommorrow  = new Date(today.getTime()+24*60*60*1000L);
        task.setDueDate(tommorrow);
        task.setStartDate(today);
        // 15*60*1000L = 900,000 ms, so the reminder is tomorrow plus 15 minutes.
        Date reminderDate = new Date(tommorrow.getTime()+15*60*1000L);
        task.setReminderDate(reminderDate);
        task.setPriority("0");
        task.setStatus("NotStarted");
        String[] identifiers = connector.createTask(task);
        System.out.println("ID: "+identifiers[0]+" ChangeKey: "+identifiers[1]);
    }
    /**
     * Lists recurring events in a window of eight days and seventeen hours with
     * getRecurrentEvents, printing four values each. For index 0 it also fetches the full event to
     * show body, organizer and the recurrence rule as XML.
     */
    public static void printRecurringEvents() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startRange = null;
        Date endRange=null;
        try {
            startRange = formatter.parse("2008-06-12 06:00:00");
            endRange = formatter.parse("2008-06-20 23:00:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        ArrayList events = connector.getRecurrentEvents(startRange, endRange);
        System.out.println("Number of Events: "+events.size() );
        for (int i =0 ; i < events.size(); i++){
            System.out.println(((CalendarEventDTO)events.get(i)).getId());
            System.out.println(((CalendarEventDTO)events.get(i)).getChangeKey());
            System.out.println(((CalendarEventDTO)events.get(i)).getSubject());
            System.out.println(((CalendarEventDTO)events.get(i)).isRecurringMaster());
            System.out.println("");
            if (i ==0){
                // The full fetch happens before the banner is printed; the id, change key, subject
                // and master flag printed under the banner still come from the list entry, and
                // only body, organizer and recurrence come from eventFull.
                CalendarEventDTO eventFull = connector.getEventFull(((CalendarEventDTO)events.get(i)).getId());
                System.out.println("=============Getting full event information (for the first event)============");
                System.out.println(((CalendarEventDTO)events.get(i)).getId());
                System.out.println(((CalendarEventDTO)events.get(i)).getChangeKey());
                System.out.println(((CalendarEventDTO)events.get(i)).getSubject());
                System.out.println(((CalendarEventDTO)events.get(i)).isRecurringMaster());
                System.out.println(eventFull.getBody());
                System.out.println("Organizer: "+eventFull.getOrganizerEmail());
                System.out.println("Recurrence rule: "+eventFull.getRecurrence().toXml());
                System.out.println("=============================================================================");
            }
        }
    }
    /**
     * Creates a daily recurring event, lists recurring masters in a range, then for the first
     * listed master prints details, raises its occurrence count and deletes it. The rule gives ten
     * consecutive daily occurrences from the event's day, and the update makes it twelve. All
     * steps share one try, so a failure at any call skips the rest.
     */
    public static void createRecurringEvent() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startDate = null;
        Date endDate = null;
        Date startRange = null;
        Date endRange=null;
        try {
            // The range starts a day before the event and ends about a week after it, so the
            // series created below starts inside it.
            startRange = formatter.parse("2008-06-12 11:00:00");
            endRange = formatter.parse("2008-06-20 12:00:00");
            startDate = formatter.parse("2008-06-13 11:00:00");
            endDate = formatter.parse("2008-06-13 12:00:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        CalendarEventDTO event = new CalendarEventDTO();
        event.setSubject("test event");
        event.setBody("my test event");
        event.setStartDate(startDate);
        event.setEndDate(endDate);
        event.setLocation("test location");
        // Interval 1 repeats every day, and NumberedRecurrence ends the series after 10
        // occurrences counted from the StartDate in the XML. That date and startDate above are
        // separate literals that name the same day.
        String recurrenceXml = "<t:Recurrence><t:DailyRecurrence><t:Interval>1</t:Interval></t:DailyRecurrence>"+
            "<t:NumberedRecurrence><t:StartDate>2008-06-13Z</t:StartDate><t:NumberOfOccurrences>10</t:NumberOfOccurrences></t:NumberedRecurrence>"+
            "</t:Recurrence>";
        Recurrence recurrence = new Recurrence(recurrenceXml);
        event.setRecurrence(recurrence);
        try{
            String[] identifiers = connector.createEvent(event);
            System.out.println("id: "+identifiers[0]);
            System.out.println("changeKey: "+identifiers[1]);
            ArrayList events = connector.getRecurrentEvents(startRange, endRange);
            System.out.println("Number of Recurrence Master Records in range: "+events.size() );
            for (int i =0 ; i < events.size(); i++){
                System.out.println(((CalendarEventDTO)events.get(i)).getId());
                System.out.println(((CalendarEventDTO)events.get(i)).getChangeKey());
                System.out.println(((CalendarEventDTO)events.get(i)).getSubject());
                System.out.println(((CalendarEventDTO)events.get(i)).isRecurringMaster());
                System.out.println("");
                // Index 0 is whichever master the list holds first; the code does not compare its
                // id with identifiers[0], so another recurring event in the range could be the one
                // updated and deleted.
                if (i ==0){
                    CalendarEventDTO eventFull = connector.getEventFull(((CalendarEventDTO)events.get(i)).getId());
                    System.out.println("=============Getting full event information (for the first event)============");
                    System.out.println(((CalendarEventDTO)events.get(i)).getId());
                    System.out.println(((CalendarEventDTO)events.get(i)).getChangeKey());
                    System.out.println(((CalendarEventDTO)events.get(i)).getSubject());
                    System.out.println(((CalendarEventDTO)events.get(i)).isRecurringMaster());
                    System.out.println(eventFull.getBody());
                    System.out.println("Organizer: "+eventFull.getOrganizerEmail());
                    System.out.println("Recurrence rule: "+eventFull.getRecurrence().toXml());
                    System.out.println("=============================================================================");
                    // A new DTO carrying only id, change key and the new recurrence is sent; no
                    // other fields are set on it.
                    CalendarEventDTO eventToUpdate = new CalendarEventDTO();
                    eventToUpdate.setId(eventFull.getId());
                    eventToUpdate.setChangeKey(eventFull.getChangeKey());
                    // Same rule with the occurrence count raised from 10 to 12, so the series runs
                    // two days longer.
                    String updatedRecurrenceXml = "<t:Recurrence><t:DailyRecurrence><t:Interval>1</t:Interval></t:DailyRecurrence>"+
                        "<t:NumberedRecurrence><t:StartDate>2008-06-13Z</t:StartDate><t:NumberOfOccurrences>12</t:NumberOfOccurrences></t:NumberedRecurrence>"+
                        "</t:Recurrence>";
                    Recurrence updatedRecurrence = new Recurrence(updatedRecurrenceXml);
                    eventToUpdate.setRecurrence(updatedRecurrence);
                    String[] updatedIdentifiers = connector.updateEvent(eventToUpdate);
                    // The delete uses the pair that updateEvent returned, not the change key read
                    // before the update. "HardDelete" and "SendToNone" are passed as the deletion
                    // and cancellation mode strings.
                    connector.deleteEvent(updatedIdentifiers[0], updatedIdentifiers[1], "HardDelete", "SendToNone" );
                }
            }
        }catch(ExchangeGeneralException ge){
            ge.printStackTrace();
        }
    }
    /**
     * Copies fields of the first contact into a new ContactDTO, appending "u" or " u", then
     * updates. Each run appends again: "abc" becomes "abc u", then "abc u u". The list entries are
     * cast to ContactDTO here, not ExchangeContactDTO2.
     */
    public static void updateFirstContact() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        ArrayList contacts = connector.getContacts();
        if (contacts.size()>0){
            // A new ContactDTO is filled field by field from the listed entry, rather than
            // modifying the entry itself.
            ContactDTO contact = new ContactDTO();
            // setItemId and setChangeKey take getItemId() and getChangeKey() of the first contact
            // unchanged; they are the only copied values with no suffix.
            contact.setItemId(((ContactDTO)contacts.get(0)).getItemId());
            contact.setChangeKey(((ContactDTO)contacts.get(0)).getChangeKey());
            contact.setFirstName(((ContactDTO)contacts.get(0)).getFirstName()+" u" );
            contact.setEmailAddress(((ContactDTO)contacts.get(0)).getEmailAddress1()+"u");
            // String concatenation turns a null getter result into text: a contact with no second
            // email address gets "nullu" for this field.
            contact.setEmailAddress2(((ContactDTO)contacts.get(0)).getEmailAddress2()+"u");
            contact.setEmailAddress3(((ContactDTO)contacts.get(0)).getEmailAddress3()+"u");
            contact.setCompany(((ContactDTO)contacts.get(0)).getCompanyName()+" u");
            contact.setFileAs(((ContactDTO)contacts.get(0)).getFileAs()+" u");
            contact.setLastName(((ContactDTO)contacts.get(0)).getLastName()+" u");
            contact.setTelBusiness(((ContactDTO)contacts.get(0)).getBusinessPhone()+"u");
            contact.setBusinessPhone2(((ContactDTO)contacts.get(0)).getBusinessPhone2()+"u");
            contact.setBusinessFax(((ContactDTO)contacts.get(0)).getBusinessFax()+"u");
            contact.setHomePhone(((ContactDTO)contacts.get(0)).getHomePhone()+"u");
            contact.setHomePhone2(((ContactDTO)contacts.get(0)).getHomePhone2()+"u");
            contact.setHomeFax(((ContactDTO)contacts.get(0)).getHomeFax()+"u");
            contact.setMobilePhone(((ContactDTO)contacts.get(0)).getMobilePhone()+"u");
            // The body text is passed entity-escaped, as &lt;b&gt; rather than <b>.
            contact.setBody("&lt;b&gt;updated body&lt;b&gt;");
            contact.setBodyType(1);
            contact.setJobTitle(((ContactDTO)contacts.get(0)).getJobTitle()+" u");
            // The instant-messaging addresses and all three postal addresses are fixed literals,
            // not derived from the existing contact, so repeated runs write the same values for
            // them.
            contact.setImAddress1("Im address1 u");
            contact.setImAddress2("Im address2 u");
            contact.setImAddress3("Im address3 u");
            ExchangeAddressDTO businessAddress = new ExchangeAddressDTO();
            businessAddress.setStreet("test bu street up");
            businessAddress.setCity("test bu city u");
            businessAddress.setCountryOrRegion("test bu country u");
            businessAddress.setProvinceOrState("test bu province or state u");
            businessAddress.setPostcode("bu postcode u");
            contact.setBusinessAddress(businessAddress);
            ExchangeAddressDTO homeAddress = new ExchangeAddressDTO();
            homeAddress.setStreet("test ho street u");
            homeAddress.setCity("test ho city u");
            homeAddress.setCountryOrRegion("test ho country u");
            homeAddress.setProvinceOrState("test ho province or state u");
            homeAddress.setPostcode("ho postcode u");
            contact.setHomeAddress(homeAddress);
            ExchangeAddressDTO otherAddress = new ExchangeAddressDTO();
            otherAddress.setStreet("test ot street u");
            otherAddress.setCity("test ot city u");
            otherAddress.setCountryOrRegion("test ot country u");
            otherAddress.setProvinceOrState("test ot province or state u");
            otherAddress.setPostcode("ot postcode u");
            contact.setOtherAddress(otherAddress);
            contact.setPriority(1);
            // updateContact returns the id and change key in a two-element array, printed here.
            String[] updatedIdentifiers = connector.updateContact(contact);
            System.out.println("contact: "+updatedIdentifiers[0]+" changeKey: "+updatedIdentifiers[1]+"updated.");
        }else{
            System.out.println("No Contacts found.");
        }
    }
    /**
     * The example main runs. It creates a one-hour event, copies the returned id and change key
     * onto the same DTO, changes the subject and updates it, so the update carries every field
     * already set, with only the subject different. The identifiers printed are those from
     * createEvent; the array updateEvent returns is not read.
     */
    public static void createAndUpdateEvent() throws ExchangeGeneralException{
        EwsConnectorFactory factory = new EwsConnectorFactory();
        EWSConnectorInterface connector = null;
        connector = factory.createConnector(exchangeHost, username, password, applicationName, useSsl, mailboxName);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startDate = null;
        Date endDate = null;
        try {
            startDate = formatter.parse("2009-03-07 11:00:00");
            endDate = formatter.parse("2009-03-07 12:00:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        CalendarEventDTO event = new CalendarEventDTO();
        event.setSubject("test event");
        event.setBody("my test event");
        event.setStartDate(startDate);
        event.setEndDate(endDate);
        event.setLocation("test location");
        try{
            // createEvent takes an extra false argument here. Its identifiers are copied onto
            // event right after, so updateEvent receives the created item's id and change key.
            String[] identifiers = connector.createEvent(event, false);
            event.setId(identifiers[0]);
            event.setChangeKey(identifiers[1]);
            event.setSubject("test event updated2");
            // AttendeeUpdateMode is built from DEFAULT_MODE plus the string "SendToNone";
            // updateEventAttendees uses the single-argument APPEND form instead.
            connector.updateEvent(event, new AttendeeUpdateMode(AttendeeUpdateMode.DEFAULT_MODE, "SendToNone"));
            System.out.println("id: "+identifiers[0]);
            System.out.println("changeKey: "+identifiers[1]);
        }catch(ExchangeGeneralException ge){
            ge.printStackTrace();
        }
    }
}
