/*
 * Reruns every inherited ContactsTest case with SSL on. setUp fills the inherited connection
 * fields and builds an ExchangeConnector from them in place of the parent's setup. suite registers
 * this class, loaded by name and cached in a static field.
 */
package jec.exchangetests.legacy;

import jec.ExchangeConnector;
import jec.exchangetests.ContactsTest;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * Executes the same tests as the ContactsTest but with SSL enabled.
 */
public class ContactsSslTest extends ContactsTest
{

  public ContactsSslTest(String name)
  {
    super(name);
  }

  public void setUp()
  {
    serverHost = "10.13.1.2";
    username = "samtest2";
    password = "PASSWORD_PLACEHOLDER";
    mailbox = "samtest2";
    serviceType = "Exchange";

    // The fifth argument, true, turns SSL on for each test.
    connector = new ExchangeConnector(serverHost, username, password, serviceType, true, mailbox, false);
  }

  /**
   * Builds the suite, loading the test class by its name.
   */
  public static Test suite() throws Exception
  {
    TestSuite suite = new TestSuite("ContactsSSLTest");

    Class thisClass;
    // The class is loaded only on the first call and reused afterwards.
    thisClass = (contactsSslTestClass == null) ? (contactsSslTestClass = loadClass("jec.exchangetests.legacy.ContactsSslTest"))
        : contactsSslTestClass;
    suite.addTestSuite(thisClass);

    return suite;
  }

  static Class contactsSslTestClass;

  static Class loadClass(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException x)
    {
      // The ClassNotFoundException is wrapped as the cause of a NoClassDefFoundError, so the
      // failure surfaces as an unchecked Error.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x);
    }
  }

}
