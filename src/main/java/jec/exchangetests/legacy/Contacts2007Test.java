/*
 * Reruns every ContactsTest test against a second server by overriding setUp, which fills the
 * inherited fields and builds an ExchangeConnector directly, without SSL. loadClass is declared
 * again here because the ContactsTest copy has package access and cannot be seen from this
 * package. suite() caches this class's Class object in its own static field.
 */
package jec.exchangetests.legacy;

import jec.ExchangeConnector;
import jec.exchangetests.ContactsTest;

import junit.framework.Test;
import junit.framework.TestSuite;

public class Contacts2007Test extends ContactsTest{

    public Contacts2007Test(String name) {
        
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
	TestSuite suite = new TestSuite("Contacts2007Test");
	
	suite.addTestSuite(contacts2007TestClass == null ? (contacts2007TestClass = loadClass("jec.exchangetests.legacy.Contacts2007Test")): contacts2007TestClass);
	
	return suite;
    }
	

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    static Class contacts2007TestClass;
}
