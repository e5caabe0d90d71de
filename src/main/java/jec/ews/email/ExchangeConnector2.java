/*
 * Reads mails as whole MIME texts in two modes chosen by constructor. The long constructor sets up
 * a mailbox folder. getEmails then opens it through DavUtils.openFolder, searches it for visible
 * non-folder items newest first, fetches each item's stored source and parses it. deleteEmail
 * moves or deletes an item. The one-argument constructor sets only messageUrl, which getEmail
 * reads from a path or URL. parse and readParts turn MIME text into an ExchangeEmailDTO in both
 * modes. The other mode's fields stay null, false or 0, so getEmails and deleteEmail need the long
 * constructor and getEmail the short one.
 */
package jec.ews.email;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import jec.ExchangeGeneralException;
import jec.dto.AttachmentDTO;
import jec.dto.ExchangeEmailDTO;
import jec.framework.exchange.methods.DeleteItemMethod;
import jec.framework.exchange.methods.MoveItemMethod;
import jec.framework.util.DavUtils;
import jec.utils.AppLogger;
import jec.utils.EncodingUtils;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.SearchMethod;

/**
 * Reads mails as whole MIME messages: those of a mailbox folder (signed in through the forms-based
 * sign-in at fbaPath), or one message file given by its URL.
 */
public class ExchangeConnector2 {

    private String baseUrl;
    private String domain;
    private String prefix;
    private String mailbox;
    private String user;
    private String password;
    private String folder;
    private boolean useSsl;
    private String fbaPath;
    /**
     * Read only by getEmails; 0 or less means no Range header.
     */
    private int limit;
    private boolean unreadOnly;
    private String messageUrl;

    /**
     * @param limit the most mails getEmails returns, newest first; 0 or less for all
     */
    public ExchangeConnector2(String exchangeHost, String domain, String prefix, String mailbox, String user,
            String password, String folder, boolean useSsl, String fbaPath, int limit, boolean unreadOnly) {
        this.baseUrl = (useSsl ? "https" : "http") + "://" + exchangeHost + "/";
        this.domain = domain;
        this.prefix = prefix;
        this.mailbox = mailbox;
        this.user = user;
        this.password = password;
        this.folder = folder;
        this.useSsl = useSsl;
        this.fbaPath = fbaPath;
        this.limit = limit;
        this.unreadOnly = unreadOnly;
    }

    /**
     * @param messageUrl a file path or a URL readable without sign-in (file:, http:)
     */
    public ExchangeConnector2(String messageUrl) {
        // Only messageUrl is set; user, mailbox and the other folder fields stay null.
        this.messageUrl = messageUrl;
    }

    /**
     * The later requests go through this resource's HttpClient, so they carry the session it
     * opened.
     */
    private WebdavResource open() throws ExchangeGeneralException {
        return DavUtils.openFolder(baseUrl, prefix, mailbox, folder, user, password, useSsl, true, false, fbaPath, domain);
    }

    /**
     * The mails of the folder (only unread ones if so set), each with its whole message.
     */
    public ArrayList getEmails() throws ExchangeGeneralException {
        ArrayList emails = new ArrayList();
        try {
            WebdavResource resource = open();
            HttpClient client = resource.retrieveSessionInstance();
            // For example prefix "p", mailbox "m" and folder "f" give baseUrl + "p/m/f"; a null or
            // empty prefix drops "p/". Only the folder name is URL-encoded.
            String folderUrl = baseUrl + (prefix == null || prefix.length() == 0 ? "" : prefix + "/") + mailbox + "/"
                    + EncodingUtils.encodeUrlPart(folder);
            // Only DAV:uid is selected because just the response URLs are used. Sorting by
            // received date descending makes the Range rows below the newest mails.
            String query = "<?xml version=\"1.0\"?><D:searchrequest xmlns:D = \"DAV:\"><D:sql>SELECT \"DAV:uid\" FROM \""
                    + folderUrl + "\" WHERE \"DAV:ishidden\"=False AND \"DAV:isfolder\"=False"
                    + (unreadOnly ? " AND \"urn:schemas:httpmail:read\"=False" : "")
                    + " ORDER BY \"urn:schemas:httpmail:datereceived\" DESC</D:sql></D:searchrequest>";
            SearchMethod search = new SearchMethod(folderUrl, query);
            // For example limit 10 sends "rows=0-9", the first ten rows of the sorted result.
            if (limit > 0)
                search.addRequestHeader("Range", "rows=0-" + (limit - 1));
            DavUtils.checkStatus(client.executeMethod(search), folderUrl);
            for (Enumeration urls = search.getAllResponseURLs(); urls.hasMoreElements();) {
                String url = (String) urls.nextElement();
                GetMethod get = new GetMethod(DavUtils.encodeUrl(url));
                // Asks for the item's stored source, which is the MIME text parse expects.
                get.setRequestHeader("Translate", "F");
                int status = client.executeMethod(get);
                // The body is read before releaseConnection, and the status is checked only after
                // it. The connection is therefore freed before checkStatus can fail.
                String text = get.getResponseBodyAsString();
                get.releaseConnection();
                DavUtils.checkStatus(status, url);
                ExchangeEmailDTO email = parse(text);
                email.setUrl(url);
                // The unique id is derived from the item URL by DavUtils, so it stays tied to the
                // URL set just above.
                email.setUniqueIdForUrl(DavUtils.getUniqueIdForUrl(url));
                emails.add(email);
            }
            resource.close();
        } catch (IOException e) {
            // Only the message text is kept; the IOException itself is not chained.
            throw new ExchangeGeneralException("ExchangeConnector2.getEmails " + e.getMessage());
        }
        return emails;
    }

    /**
     * The message at the URL given to the constructor.
     */
    public ExchangeEmailDTO getEmail() throws ExchangeGeneralException {
        try {
            InputStream in = messageUrl.indexOf(':') > 1 ? new URL(messageUrl).openStream()
                    : new File(messageUrl).toURI().toURL().openStream();
            try {
                // ISO-8859-1 maps each byte to one char, and parse encodes back with the same
                // charset, so the message bytes pass through unchanged.
                ExchangeEmailDTO email = parse(new String(in.readAllBytes(), "ISO-8859-1"));
                email.setUrl(messageUrl);
                return email;
            } finally {
                // The stream is closed even when parse throws.
                in.close();
            }
        } catch (IOException e) {
            throw new ExchangeGeneralException("ExchangeConnector2.getEmail " + messageUrl + ": " + e.getMessage());
        }
    }

    /**
     * Moves the mail at the URL into the folder of the mailbox; where the move is refused (401) or
     * the mailbox is not the user's own, the mail is deleted.
     */
    public void deleteEmail(String url, String destFolder) throws ExchangeGeneralException {
        try {
            WebdavResource resource = open();
            HttpClient client = resource.retrieveSessionInstance();
            String mailboxPath = (prefix == null || prefix.length() == 0 ? "" : prefix + "/") + mailbox + "/";
            // Starting at 401 makes a mailbox other than the user's own skip the move and go
            // straight to the delete. user must be non-null for the equals call.
            int status = 401;
            if (user.equals(mailbox)) {
                MoveItemMethod move = new MoveItemMethod("/" + mailboxPath + EncodingUtils.encodeUrlPart(folder), url,
                        baseUrl + mailboxPath + EncodingUtils.encodeUrlPart(destFolder) + "/");
                client.executeMethod(move);
                status = move.getStatusCode();
            }
            // Only a 401 from the move falls back to delete; any other move status goes to
            // checkStatus as is.
            if (status == 401) {
                DeleteItemMethod delete = new DeleteItemMethod(url);
                client.executeMethod(delete);
                status = delete.getStatusCode();
            }
            // Checks the status of whichever request ran last, the move or the delete.
            DavUtils.checkStatus(status, url);
            resource.close();
        } catch (IOException e) {
            throw new ExchangeGeneralException("ExchangeConnector2.deleteEmail " + url + ": " + e.getMessage());
        }
    }

    /**
     * A mail from the text of its MIME message, kept whole as its emailStr.
     */
    private ExchangeEmailDTO parse(String text) throws ExchangeGeneralException {
        ExchangeEmailDTO email = new ExchangeEmailDTO();
        try {
            // A Session with empty Properties is enough here because the message is only parsed,
            // never sent.
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()),
                    new ByteArrayInputStream(text.getBytes("ISO-8859-1")));
            email.setEmailStr(text);
            email.setSubject(message.getSubject());
            // getFrom is null when there is no From header, hence the guard.
            // InternetAddress.toString returns null for a null array, so absent To, Cc or Bcc also
            // end up null.
            email.setFrom(message.getFrom() == null ? null : InternetAddress.toString(message.getFrom()));
            email.setTo(InternetAddress.toString(message.getRecipients(Message.RecipientType.TO)));
            email.setCc(InternetAddress.toString(message.getRecipients(Message.RecipientType.CC)));
            email.setBcc(InternetAddress.toString(message.getRecipients(Message.RecipientType.BCC)));
            // With a null delimiter JavaMail returns only the first Importance header, or null if
            // there is none.
            email.setImportance(message.getHeader("Importance", null));
            // The header's sent date stands in for the received date and is set only when a Date
            // header parses.
            if (message.getSentDate() != null)
                email.setDateReceivedStr(DavUtils.formatDate(message.getSentDate()));
            // The whole message is the root part, so a single-part mail goes straight to the text
            // or attachment branches.
            readParts(message, email);
        } catch (MessagingException e) {
            throw new ExchangeGeneralException("not a mail message: " + e.getMessage());
        } catch (IOException e) {
            throw new ExchangeGeneralException("unreadable mail message: " + e.getMessage());
        }
        return email;
    }

    /**
     * The first text/plain and text/html parts become the body and HTML body; any part with a file
     * name becomes an attachment (name, content type and bytes).
     */
    private void readParts(Part part, ExchangeEmailDTO email) throws MessagingException, IOException {
        // The file-name test comes first, so a named text part becomes an attachment and never the
        // body.
        if (part.getFileName() != null) {
            AttachmentDTO attachment = new AttachmentDTO();
            attachment.setName(part.getFileName());
            // Drops parameters, e.g. "text/plain; charset=utf-8" becomes "text/plain".
            attachment.setContentType(part.getContentType().replaceFirst(";.*", "").trim());
            // getInputStream yields the part's content after its transfer encoding is decoded.
            attachment.setByteData(part.getInputStream().readAllBytes());
            email.AddAttachemt(attachment);
            email.setHasAttachment(true);
        } else if (part.isMimeType("multipart/*")) {
            Multipart parts = (Multipart) part.getContent();
            // Parts are visited depth-first in document order, which is what makes "first" text
            // part well defined.
            for (int i = 0; i < parts.getCount(); i++)
                readParts(parts.getBodyPart(i), email);
        } else if (part.isMimeType("text/plain") && email.getBody() == null) {
            email.setBody((String) part.getContent());
        } else if (part.isMimeType("text/html") && email.getHtmlBody() == null) {
            email.setHtmlBody((String) part.getContent());
        }
        // Logs every part visited, multipart containers included, after it is handled.
        AppLogger.getLogger().debug("read mail part " + part.getContentType());
    }

}
