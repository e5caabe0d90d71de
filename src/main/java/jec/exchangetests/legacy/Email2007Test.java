/*
 * Reruns the EmailTest tests against a second server. setUp fills the inherited connection fields
 * and builds an ExchangeConnector directly with SSL off. The static suite() collects this
 * subclass's test methods, looking its class up by name once and caching it.
 */
package jec.exchangetests.legacy;

import jec.ExchangeConnector;
import jec.exchangetests.EmailTest;

import junit.framework.Test;
import junit.framework.TestSuite;

public class Email2007Test extends EmailTest {
    
    public Email2007Test(String name) {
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
	TestSuite suite = new TestSuite("Email2007Test");
	suite.addTestSuite(email2007TestClass == null ? (email2007TestClass = loadClass("jec.exchangetests.legacy.Email2007Test")): email2007TestClass);
	
	return suite;
    }

    /**
     * A failed lookup is rethrown as NoClassDefFoundError, with the ClassNotFoundException as its
     * cause.
     */
    static Class loadClass(String className) {
        try {
        return Class.forName(className);
        } catch (ClassNotFoundException e) {
	    throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
    
    static Class email2007TestClass;
    
}
