/*
 * Integration tests that run an ExchangeConnector against a live mail server. They cover listing
 * emails, looking one up by uid, creating a message and updating its read flag, deleting a message
 * and retrieving attachments. JUnit calls setUp before each test method, so every test gets a
 * fresh connector pointed at the inbox. Most write tests follow one pattern: build an
 * ExchangeEmailDTO with a time-stamped unique id, save it through createOrUpdateEmail, read it
 * back with getEmails from a fixed past date, match it by subject, assert on it and delete it.
 */
package jec.exchangetests;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jec.ExchangeConnector;
import jec.ExchangeGeneralException;
import jec.dto.AttachmentDTO;
import jec.dto.ExchangeEmailDTO;
import jec.utils.AppLogger;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class EmailConnectorTest extends TestCase {
  protected String host;
  protected String user;
  protected String password;
  protected ExchangeConnector connector2;
  protected String protocol;
  protected String mailbox;
  String fromUniqueEmailId;
  String uniqueEmailIdic;

  public EmailConnectorTest(String testName) {
    super(testName);
  }

  /**
   * The suite holds the tests below.
   */
  public static Test suite() throws Exception {
    // Lets a runner that looks for a static suite method pick up every test method of this class
    // in one named suite.
    TestSuite suite = new TestSuite("EmailTest");
    suite.addTestSuite(EmailConnectorTest.class);
    return suite;
  }

  public void setUp() {
    // Builds the connector from fixed host, account and mailbox values, then names the inbox as
    // the email folder that the getEmails calls in these tests read from.
    host = "192.168.0.101";
    user = "test1";
    password = "<password>";
    protocol = "Exchange";
    mailbox = "test1";
    connector2 = new ExchangeConnector(host, user, password, protocol, true,
        mailbox, false);
    connector2.setEmailFolderName("inbox");
  }

  public void testGetEmails() throws Exception {

    // Smoke test: it fetches emails from the current moment on and passes as long as getEmails
    // does not throw, since the result is never checked.
    AppLogger.getLogger().info("testGetEmails");
    Date fromDate = new Date();

    ArrayList emailsArrayList = null;

    emailsArrayList = connector2.getEmails(fromDate);
  }

  public void testGetEmailByUid() throws Exception {

    Date fromDate = new Date();

    ArrayList emailsArrayList = null;
    ExchangeEmailDTO email = null;

    emailsArrayList = connector2.getEmails(fromDate);

    // With an empty result list nothing is asserted and the test passes.
    if (emailsArrayList.size() > 0) {
      email = (ExchangeEmailDTO) emailsArrayList.get(0);
      
      // Looks up the first message again by its uid and checks that the server's copy comes back
      // with both a subject and an importance set.
      ArrayList<ExchangeEmailDTO> emails = this.connector2.getEmailByUid(email.getUid());
      
      ExchangeEmailDTO email1 = emails.get(0);

      Assert.assertTrue(email1.getSubject() != null);

      Assert.assertTrue((email1.getImportance()) != null);

    }
  }

  public void testCreateEmail() throws Exception {

    ExchangeEmailDTO email = new ExchangeEmailDTO();

   
    email.setSubject("test email");

    // Appending brackets and braces to the millisecond timestamp gives an id that differs on each
    // run and holds characters that are not plain in a URL, so saving and deleting must cope with
    // them.
    String uniqueEmailId = System.currentTimeMillis()+"[ ] { }";
    email.setUniqueIdForUrl(uniqueEmailId);
    email.setUrl(email.getUrl());
    email.setIsRead(false);
    connector2.createOrUpdateEmail(email);
    
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date currentDate = null;
    try {
      currentDate = formatter.parse("2008-02-19 13:00:00");
    } catch (ParseException e1) {
      e1.printStackTrace();
    }
    // Fetches everything since a fixed past date, so the newly created message falls inside the
    // range.
    ArrayList emailsArrayList = connector2.getEmails(currentDate);

    boolean testCriteria = false;
    for (int m = 0; m < emailsArrayList.size(); m++) {
      ExchangeEmailDTO foundEmail = (ExchangeEmailDTO) emailsArrayList
          .get(m);
      // Every message with this subject is marked read and saved back, including any copies left
      // from earlier runs.
      if (foundEmail.getSubject().equals("test email")) {

        foundEmail.setIsRead(true);
        testCriteria = true;
        connector2.createOrUpdateEmail(foundEmail);
      }
    }

    Assert.assertTrue(testCriteria);

    // Re-reads the list so the read flag is checked as the server stores it, not as the local
    // objects hold it.
    ArrayList emailsArrayListUpdated = connector2.getEmails(currentDate);

    // check if the status has been updated.
    for (int m = 0; m < emailsArrayListUpdated.size(); m++) {
      ExchangeEmailDTO foundEmail = (ExchangeEmailDTO) emailsArrayListUpdated
          .get(m);
      if (foundEmail.getSubject().equals("test email")) {
        Assert.assertTrue(foundEmail.isRead());
      }

    }
    
    // Deletes by the id given at creation, which removes this run's message.
    connector2.deleteEmail(uniqueEmailId);

  }

  public void testDeleteEmail() throws Exception {

    ExchangeEmailDTO email = new ExchangeEmailDTO();

    // set the email details.
    email.setSubject("test delete email");

    // This id carries a wider mix of punctuation than the one in testCreateEmail, so deletion is
    // exercised with those characters too.
    String uniqueEmailId = System.currentTimeMillis()+"[ ] + { } ^ - ) & / ( %";
    email.setUniqueIdForUrl(uniqueEmailId);
    email.setUrl(email.getUrl());
    email.setIsRead(false);
    connector2.createOrUpdateEmail(email);

    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date currentDate = null;
    try {
      currentDate = formatter.parse("2008-02-19 13:00:00");
    } catch (ParseException e1) {
      e1.printStackTrace();
    }
    ArrayList emailsArrayList = connector2.getEmails(currentDate);

    boolean testCriteria = false;
    for (int m = 0; m < emailsArrayList.size(); m++) {
      ExchangeEmailDTO foundEmail = (ExchangeEmailDTO) emailsArrayList
          .get(m);

      // Each match is deleted through the id read back from the server rather than the one
      // generated above, so older copies with this subject are removed as well.
      if (foundEmail.getSubject().equals("test delete email")) {
        String url = foundEmail.getUniqueIdForUrl();
        connector2.deleteEmail(url);

        testCriteria = true;
      }
    }
    Assert.assertTrue(testCriteria);
  }

  public void testAttachments() throws ExchangeGeneralException {

    connector2.setDraftsFolderName("drafts");

    ExchangeEmailDTO email = new ExchangeEmailDTO();

    // set the email details.
    String uniqueEmailId = System.currentTimeMillis()+"[ ] + { } ^ - ) ( %";
    email.setUniqueIdForUrl(uniqueEmailId);
    email.setSubject("unit test attachments");
    email.setBody("test body for send");

    AttachmentDTO attachment = new AttachmentDTO();
    // Both attachments name the same local file path, and the final check that the fetched bytes
    // are non-empty depends on that file having content.
    attachment.setName("1.png");
    attachment.setPath("c:/temp/1.png");

    email.AddAttachemt(attachment);

    AttachmentDTO attachment2 = new AttachmentDTO();
    attachment2.setName("1.png");
    attachment2.setPath("c:/temp/1.png");

    email.AddAttachemt(attachment2);
    email.setFrom("test1@domain1.example");
    email.setTo("test2@domain1.example");
    email.setCc("test3@domain1.example");

    connector2.createOrUpdateEmail(email);

    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date currentDate = null;
    try {
      currentDate = formatter.parse("2007-03-02 13:00:00");
    } catch (ParseException e1) {
      e1.printStackTrace();
    }
    ArrayList emailsArrayList = connector2.getEmails(currentDate);

    System.out.println("emailsArrayList.size() : " + emailsArrayList.size());

    boolean testCriteria = false;
    for (int m = 0; m < emailsArrayList.size(); m++) {
      ExchangeEmailDTO email1 = (ExchangeEmailDTO) emailsArrayList.get(m);
      System.out.println("email1.getUrl(): " + email1.getUrl());
      System.out.println("email1.hasAttachment(): " + email1.hasAttachment());

      // Only messages that report an attachment and carry this subject are examined. Their
      // attachments are fetched by the message URL, and only the first attachment is checked for
      // non-empty data.
      if (email1.hasAttachment()
          && email1.getSubject().equals("unit test attachments")) {

        AttachmentDTO[] attachemnts = connector2.getAttachments(email1
            .getUrl());
        attachemnts[0].getName();
        byte[] output = attachemnts[0].getByteData();
        System.out.println("attachments[0].getName(): "
            + attachemnts[0].getName());
        System.out.println("attachments[0].getByteData().length: "
            + (output.length));
        Assert.assertTrue(output.length > 0);
        testCriteria = true;
      }
    }
    Assert.assertTrue(testCriteria);
    // Cleanup uses the id set at creation.
    connector2.deleteEmail(uniqueEmailId);
  }
}
