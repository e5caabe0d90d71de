/*
 * Reruns the CalendarEventTest tests against a second server. setUp replaces the parent's version:
 * it fills the inherited fields and builds an ExchangeConnector directly, without SSL. suite()
 * collects this subclass's test methods and caches its Class object after the first lookup.
 */
package jec.exchangetests.legacy;

import jec.ExchangeConnector;
import jec.exchangetests.CalendarEventTest;

import junit.framework.Test;
import junit.framework.TestSuite;

public class CalendarEvent2007Test extends CalendarEventTest{

    public CalendarEvent2007Test(String name) {
        super(name);
    }

    public void setUp(){
	
	serverHost = "10.10.2.141";
	username = "exchtest1";
	password = "PASSWORD_2007";
	mailbox = "exchtest1";
	serviceType = "Exchange";
	
	connector = new ExchangeConnector(serverHost,username,password,serviceType,false,mailbox,false);
    }
    
    public static Test suite() throws Exception {
	TestSuite suite = new TestSuite("CalanderEvent2007Test");
	
	suite.addTestSuite(calendarEvent2007TestClass == null ? (calendarEvent2007TestClass = loadClass("jec.exchangetests.legacy.CalendarEvent2007Test")): calendarEvent2007TestClass);
	
	return suite;
    }
	

    /**
     * A failed lookup is rethrown as NoClassDefFoundError, carrying the ClassNotFoundException as
     * its cause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    static Class calendarEvent2007TestClass;
}
