/*
 * Reruns every inherited EventConnectorTest case against an ExchangeConnector built with SSL on.
 * setUp replaces the parent's setup by filling the inherited fields and building the connector
 * from them. suite registers this class, loaded by name and cached in a static field.
 */
package jec.exchangetests.legacy;

import jec.ExchangeConnector;
import jec.exchangetests.EventConnectorTest;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * Executes the same tests as the EventConnectorTest but with SSL enabled.
 */
public class CalendarSslTest extends EventConnectorTest
{

  public CalendarSslTest(String name)
  {
    super(name);
  }

  /**
   * super.setUp() is not called, so only the fields assigned here and the connector are prepared
   * for each test.
   */
  public void setUp()
  {
    host = "10.13.1.2";
    user = "samtest2";
    password2 = "PASSWORD_PLACEHOLDER";
    mailbox = "samtest2";
    protocol = "Exchange";
    boolean useSSL = true;

    connector = new ExchangeConnector(host, user, password2, protocol, useSSL, mailbox, false);

  }

  /**
   * Builds the suite, loading the test class by its name.
   */
  public static Test suite() throws Exception
  {
    TestSuite suite = new TestSuite("CalanderEventSSLTest");

    Class thisClass = null;

    // The class is loaded once and cached, so later calls reuse the same Class object.
    thisClass = (calendarSslTestClass == null) ? (calendarSslTestClass = loadClass("jec.exchangetests.legacy.CalendarSslTest"))
        : calendarSslTestClass;
    suite.addTestSuite(thisClass);

    return suite;
  }

  static Class calendarSslTestClass;

  static Class loadClass(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException x)
    {
      // The checked ClassNotFoundException becomes an Error with the original as its cause, so
      // suite() fails without declaring it.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x);
    }
  }

}
