/*
 * Reads, saves, sends and removes Exchange mail items over WebDAV for one mailbox folder. The
 * server URL, prefix, mailbox, folder and credentials are fixed at construction. getEmails runs an
 * SQL SEARCH against the folder, optionally in row ranges, reads the returned properties by
 * position into ExchangeEmailDTO objects and filters them by sender and recipient.
 * createOrUpdateEmail writes an item's fields with a PROPPATCH to folder/uniqueId.EML, and
 * sendEmail moves that same URL into the submission path, so a new message must be saved before it
 * is sent. deleteEmail either hands the item to EmailsFetcher or moves or deletes it directly, and
 * getEmails2 also goes through EmailsFetcher.
 */
package jec.engine.email;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;

import jec.ExchangeGeneralException;
import jec.dto.EmailAddressDTO;
import jec.dto.ExchangeEmailDTO;
import jec.framework.exchange.webdav.BMoveMethod;
import jec.framework.exchange.webdav.BPropPatchMethod;
import jec.framework.exchange.webdav.DeleteMethod;
import jec.framework.exchange.webdav.MoveMethod;
import jec.framework.util.ExchangeUtil;
import jec.framework.util.StringUtil;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpRecoverableException;
import org.apache.commons.httpclient.URIException;
import jec.utils.AppLogger;

import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.SearchMethod;

public class EmailHandler {

    /**
     * Both wait settings are used only when they are passed to BMoveMethod in deleteEmail, and
     * nothing in this class changes them after construction.
     */
    private int _responseTimeWaitSec = 2;
    private int _responseTimeWaitStepIntervalsMS = 50;

    private String _url = null;
    private String _prefix = null;
    private String _mailbox = null;
    private String _folder = null;
    private String _username = null;
    private String _password = null;
    private boolean _useSSL;

    /**
     * Stores the settings as given, without checks. Every request method builds its URLs from
     * them, and getEmails and sendEmail call methods on _folder, so it must not be null there.
     */
    public EmailHandler(String url, String prefix, String mailbox, String folder,
                        String username, String password, boolean useSSL){
        this._url = url;
        this._prefix = prefix;
        this._mailbox = mailbox;
        this._folder = folder;
        this._username = username;
        this._password = password;
        this._useSSL = useSSL;
    }

    /**
     * Get emails from the system
     * @param sinceDate only get emails received after this date, if not null
     * @param fromEmailFilter only get emails from one of these senders, if not null
     * @param toEmailFilter only get emails to at least one of these recipients, if not null
     * @param maxEmailsReturned page size used when requesting rows, 0 or less for all at once
     * @return List
     * @throws ExchangeGeneralException
     */
    public ArrayList getEmails(Date sinceDate, HashSet fromEmailFilter,
                               HashSet toEmailFilter,
                               int maxEmailsReturned) throws
            ExchangeGeneralException {
        String ksMethodName = "getEmails";
        ArrayList emailsArrayList = new ArrayList();

        // to handle paging
        int iStartIndex = 0;
        try {
            // The folder resource supplies the authenticated HttpClient session that every paged
            // SEARCH below reuses, and it is closed only after the loop finishes.
            WebdavResource wrFolder = ExchangeUtil.getWRFolder(_url, _prefix,
                    _mailbox, _folder, _username, _password, _useSSL);

            HttpClient httpClient = wrFolder.retrieveSessionInstance();

            // The SEARCH target and the FROM clause both use this folder URL. Unlike
            // createOrUpdateEmail, whitespace is not encoded here, and the prefix is always
            // followed by a slash.
            String sFolderUrl = new StringBuffer().append(_url).append(
                    _prefix).append("/").append(_mailbox).append("/").append(
                    _folder).toString();

            AppLogger.getLogger().debug(
                    new StringBuffer().append("sFolderUrl: ").append(
                            sFolderUrl).toString());

            // Each pass builds the same query and asks for the next row range. When no page size
            // is given, the loop ends after the first pass.
            for (boolean bGotAll = false; bGotAll == false; ) {
                // Hidden items are left out and rows come oldest first. The since date is a strict
                // "greater than", written as &gt; because the SQL sits inside XML.
                String sQuery =
                        new StringBuffer()
                        .append(
                        "<?xml version=\"1.0\"?><D:searchrequest xmlns:D = \"DAV:\"><D:sql>SELECT \"DAV:uid\", \"urn:schemas:httpmail:from\", \"urn:schemas:httpmail:to\", \"urn:schemas:httpmail:cc\", \"urn:schemas:httpmail:bcc\", \"urn:schemas:httpmail:datereceived\", \"urn:schemas:httpmail:subject\", \"urn:schemas:httpmail:textdescription\", \"urn:schemas:httpmail:htmldescription\", \"urn:schemas:httpmail:read\", \"urn:schemas:httpmail:hasattachment\",\"DAV:contentclass\" FROM \"").
                        append(sFolderUrl).append("\" ").append(
                        "WHERE \"DAV:ishidden\"=False ").append(
                        (sinceDate != null) ?
                        new StringBuffer().append(
                        "AND \"urn:schemas:httpmail:datereceived\" &gt; CAST(\"").
                        append(ExchangeUtil.getFormattedDate(sinceDate.getTime())).
                        append("\" as 'dateTime') ").toString() : "").append(
                        "ORDER BY \"urn:schemas:httpmail:datereceived\" ").append(
                        "</D:sql>").append(
                        "</D:searchrequest>").toString();

                SearchMethod searchMethod = new SearchMethod(sFolderUrl, sQuery);

                // request the rows page by page when a maximum is given
                if (maxEmailsReturned > 0) {
                    // The range is inclusive at both ends: with maxEmailsReturned 50, the first
                    // request sends "rows=0-49" and the next sends "rows=50-99".
                    searchMethod.addRequestHeader("Range",
                                                  new StringBuffer().append(
                            "rows=").append(iStartIndex).append("-").append(
                            (iStartIndex + maxEmailsReturned - 1)).toString());
                }
                int iResultCount = 0;

                int iStatusCode = httpClient.executeMethod(searchMethod);
                ExchangeUtil.handleReturnCode(iStatusCode, null);

                Enumeration enumMatchingUrls = searchMethod.getAllResponseURLs();

                String sEmailUrl = null;
                Enumeration enumProp = null;
                ExchangeEmailDTO email = null;
                String sFromEmailAddress = null;
                String sToEmailAddress = null;
                String sCcEmailAddress = null;
                String sBccEmailAddress = null;
                EmailAddressDTO[] aEmailTidied = null;
                String sId = null;
                String sBody = null;
                String sHtmlBody = null;
                boolean bSkip = false;
                boolean hasCc = false;
                boolean hasBcc = false;

                while (enumMatchingUrls.hasMoreElements()) {
                    // Every returned URL is counted, including ones skipped by the filters or with
                    // no properties, so the paging test below compares raw server rows with the
                    // page size.
                    iResultCount++;

                    sEmailUrl = (String) enumMatchingUrls.nextElement();
                    enumProp = searchMethod.getResponseProperties(sEmailUrl);

                    if (enumProp != null) {
                        bSkip = false;
                        hasCc = false;
                        sCcEmailAddress = null;

                        // Properties are read strictly by position: uid, from, to, then either cc
                        // or the received date. A cc value is recognized only by a leading double
                        // quote; otherwise the fourth value is the received date, and one fewer
                        // property is read below.
                        sId = ( (Property) enumProp.nextElement()).getPropertyAsString();
                        sFromEmailAddress = ((Property) enumProp.nextElement()).getPropertyAsString();
                        sToEmailAddress = ( (Property) enumProp.nextElement()).getPropertyAsString();
                        String ccOrDateReceived = ((Property)enumProp.nextElement()).getPropertyAsString();
                        if (ccOrDateReceived.startsWith("\"")){
                            sCcEmailAddress = ccOrDateReceived;
                            hasCc = true;
                        }
                        // Each parsed address is lowercased before the lookup, so filter sets must
                        // hold lowercase addresses. Only the first parsed sender is checked, and a
                        // null or empty parse result skips the message.
                        if (fromEmailFilter != null) {
                            // convert a "display name" <address> field to the bare address
                            aEmailTidied = ExchangeEmailDTO.
                                           parseExchangeEmailField(
                                    sFromEmailAddress);

                            if (aEmailTidied == null || aEmailTidied.length == 0 ||
                                !fromEmailFilter.contains(aEmailTidied[0].
                                    getEmailAddress().toLowerCase())) {
                                bSkip = true;
                            }
                        }

                        // A message passes when any one parsed recipient is in the set. An
                        // unparseable To field is skipped, and an empty parse result is skipped as
                        // well because no address can match.
                        if (!bSkip && toEmailFilter != null) {
                            aEmailTidied = ExchangeEmailDTO.
                                           parseExchangeEmailField(
                                    sToEmailAddress);

                            if (aEmailTidied == null) {
                                bSkip = true;
                            } else {
                                boolean bContainsAtLeastOne = false;
                                for (int i = 0; i < aEmailTidied.length; i++) {
                                    if (toEmailFilter.contains(aEmailTidied[i].
                                            getEmailAddress().
                                            toLowerCase())) {
                                        bContainsAtLeastOne = true;
                                        break;
                                    }
                                }
                                if (!bContainsAtLeastOne) {
                                    bSkip = true;
                                }
                            }
                        }

                        if (!bSkip) {
                            email = new ExchangeEmailDTO();

                            // store the email's exchange id
                            email.setMessageId(sId);

                            // The id is cut from the response URL itself, in the form that
                            // createOrUpdateEmail, sendEmail and deleteEmail append to a folder
                            // path. It is null when the folder segment is not found in the URL.
                            String emailsUniqueId = getEmailsUniqueIDFromURL(
                                    sEmailUrl);
                            email.setUniqueIdForUrl(emailsUniqueId);

                            // When a cc was read, the received date is the next property;
                            // otherwise the value already taken from the fourth position is the
                            // date.
                            if (!hasCc){
                                email.setDateReceivedStr(ccOrDateReceived);
                            }else{
                                email.setDateReceivedStr(( (
                                        Property) enumProp.nextElement()).
                                                         getPropertyAsString());
                            }

                            String subject = ((Property)enumProp.nextElement()).getPropertyAsString();
                            AppLogger.getLogger().debug(new StringBuffer().append("subject: ").append(subject).toString());
                            email.setSubject(subject);
                            email.setTo(sToEmailAddress);
                            email.setFrom(sFromEmailAddress);
                            email.setCc(sCcEmailAddress);

                            // After the subject come the plain body, HTML body, read flag,
                            // attachment flag and content class, in that order. The read flag sets
                            // isRead only for the exact string "1".
                            sBody = ( (Property) enumProp.nextElement()).getPropertyAsString();
                            sHtmlBody = ( (Property) enumProp.nextElement()).getPropertyAsString();

                            String isReadStr = ((Property) enumProp.nextElement()).getPropertyAsString();
                            if(isReadStr.equals("1")) email.setIsRead(true);
                            email.setAttachmentName(((Property) enumProp.nextElement()).getPropertyAsString());
                            if(email.getAttachmentName().equals("1")){
                            }

                            // check whether the email is a meeting request
                            String contentClass = ((Property)enumProp.nextElement()).getPropertyAsString();
                            // Only the exact content class urn:content-classes:calendarmessage
                            // marks a meeting request.
                            email.setMeetingRequest(contentClass.equals("urn:content-classes:calendarmessage"));

                            // A body over 10000 characters is cut to its first 10000 and gets "
                            // ..." appended, so a 12000-character body is stored as 10004
                            // characters.
                            if (sBody != null) {
                                if (sBody.length() > 10000) {
                                    sBody = sBody.substring(0, 10000);
                                    sBody = new StringBuffer().append(sBody).
                                            append(" ...").toString();
                                }
                            }

                            // The HTML is reduced to its body part before the length cap, so the
                            // 10000-character limit applies only to the extracted body.
                            sHtmlBody = StringUtil.getHTMLBodyOnly(sHtmlBody);

                            if (sHtmlBody != null) {
                                if (sHtmlBody.length() > 10000) {
                                    sHtmlBody = sHtmlBody.substring(0, 10000);
                                    sHtmlBody = new StringBuffer().append(
                                            sHtmlBody).append(
                                            " ...").toString();
                                }
                            }

                            email.setBody(sBody);
                            email.setHtmlBody(sHtmlBody);

                            // The bcc value is taken as the last property in the sequence, after
                            // the content class.
                            String bcc=((Property)enumProp.nextElement()).getPropertyAsString();
                            email.setBcc(bcc);


                            emailsArrayList.add(email);
                        } // end if (!bSkip)

                    }
                }

                // A short page means the server has no more rows. With a page size of 50, a page
                // of 50 asks again at row 50, while a page of 30 stops. When the total is an exact
                // multiple of the page size, one final request returns no rows and ends the loop.
                if (maxEmailsReturned <= 0 || iResultCount < maxEmailsReturned) {
                    bGotAll = true;
                    // got all rows
                } else {
                    iStartIndex += maxEmailsReturned;
                    // need to call again to get next set of rows at new startindex
                }
            } // end while

            wrFolder.close();
        } catch (URIException urie) {
            // URI errors go to ExchangeUtil. IO errors become an ExchangeGeneralException whose
            // message joins the class, the method name and the error message with no separator.
            ExchangeUtil.handleURIException(urie, null);
        } catch (java.io.IOException ioe) {
            throw new ExchangeGeneralException(new StringBuffer().append(
                    this.getClass()).append(".").append(ksMethodName).append(
                    ioe.getMessage()).toString());
        }

        return emailsArrayList;
    }


    /**
     * Fetches through EmailsFetcher. It gets the host, domain and fbaPath from the caller plus
     * this handler's prefix, mailbox, credentials, folder and SSL flag; _url is not used on this
     * path.
     */
    public ArrayList getEmails2(String exchangeHost,String domain,String fbaPath,int maxEmailsReturned, boolean getOnlyUnreadEmails)
            throws ExchangeGeneralException{
        EmailsFetcher fetcher = new EmailsFetcher(exchangeHost, domain, _prefix, _mailbox,
                _username, _password, _folder, _useSSL, fbaPath, maxEmailsReturned, getOnlyUnreadEmails);
        return fetcher.getEmails();
    }
    public void deleteEmail(String emailUniqueIdForURL,String exchangeHost,String domain,String fbaPath,String deletedFolderName,boolean fba)
       throws ExchangeGeneralException{

        String emailURL = null;
        if(_useSSL)
            emailURL =  new StringBuffer().append("https://").append(exchangeHost).append("/").append(_prefix).append("/").append(_mailbox).append("/").append(_folder).append("/").append(emailUniqueIdForURL).append(".eml").toString();
        else
            emailURL =  new StringBuffer().append("http://").append(exchangeHost).append("/").append(_prefix).append("/").append(_mailbox).append("/").append(_folder).append("/").append(emailUniqueIdForURL).append(".eml").toString();

        if(fba){
                // The fetcher is built with page size 1 and unread-only false, only so that it can
                // issue the removal.
                EmailsFetcher emailsFetcher = new EmailsFetcher(exchangeHost,domain,_prefix,_mailbox,_username,_password,_folder,_useSSL,fbaPath,1,false);
                emailsFetcher.removeMsg(emailURL,deletedFolderName);
        }
        else {
            String sMailboxName = _mailbox;
            // The source folder is derived back from the built URL rather than taken from _folder
            // directly.
            String folderToDeleteFrom = ExchangeUtil.getFolderFromEMailURL(emailURL);
            WebdavResource wdr = null;
            try {
                wdr = ExchangeUtil.getWRFolder(_url, "Exchange", sMailboxName, folderToDeleteFrom, _username, _password, _useSSL);
            } catch (ExchangeGeneralException ex) {
                throw ex;
            }

            String itemDestinationURL = new StringBuffer().append(_url).append(_prefix).append("/").append(sMailboxName).append("/").
                           append(deletedFolderName).append("/").toString();

           String baseLocation = new StringBuffer().append("/").append(_prefix).append("/").append(sMailboxName).append("/").
                            append(folderToDeleteFrom).toString();

            try {
                int status = -1;
                // Items are moved into deletedFolderName only when the login name equals the
                // mailbox name. For any other mailbox the item is removed outright with DELETE.
                if (_username.equals(sMailboxName)) {
                    AppLogger.getLogger().debug(new StringBuffer().append(
                            "baseLocation: ").append(baseLocation).toString());
                    AppLogger.getLogger().debug(new StringBuffer().append(
                            "itemDestinationURL: ").append(itemDestinationURL).
                                                toString());
                    AppLogger.getLogger().debug(new StringBuffer().append(
                            "itemLocationURL: ").append(emailURL).toString());
                    // The move is given the source folder path, the item URL, and a destination
                    // folder URL that ends in a slash.
                    BMoveMethod move = new BMoveMethod(baseLocation, emailURL,
                            itemDestinationURL);
                    move.setResponseTimeWaitStepIntervalsMS(
                            _responseTimeWaitStepIntervalsMS);
                    move.setRsponseTimeWaitSec(_responseTimeWaitSec);
                    AppLogger.getLogger().debug(
                            "BMoveMethod constructor finished");
                    wdr.retrieveSessionInstance().executeMethod(move);
                    AppLogger.getLogger().debug(
                            "BMoveMethod execute finished");
                    status = move.getStatusCode();
                } else {
                    AppLogger.getLogger().info(
                            "_username and MailboxName are diffrent, using delete method not moving to deleted items.");
                    DeleteMethod deleteMethod = new DeleteMethod(emailURL);
                    wdr.retrieveSessionInstance().executeMethod(deleteMethod);
                    status = deleteMethod.getStatusCode();
                }

                AppLogger.getLogger().debug("getStatusCode finished");
                AppLogger.getLogger().debug(new StringBuffer().append(
                        "Delete Status code: ").append(status).toString());
                // The status of whichever request ran, move or delete, is checked in this one
                // place.
                ExchangeUtil.handleReturnCode(status, null);
            } catch (HttpRecoverableException ex0) {

                throw new ExchangeGeneralException("deleteEmail" + ex0.getMessage());
            } catch (HttpException ex1) {
                throw new ExchangeGeneralException("deleteEmail" + ex1.getMessage());
            } catch (IOException ex2) {
                // Only a "ParseResponseTimeOut" message is treated as a missing response and
                // logged as a warning; any other failure reaches the caller.
                if (ex2.getMessage().equals("ParseResponseTimeOut")) {
                    AppLogger.getLogger().warn(
                            "No Exchange response for delete action.");
                } else
                    throw new ExchangeGeneralException("deleteEmail" + ex2.getMessage());
            }
        }

    }

    /**
     * Update an email in the system, or create a new draft email if one does not exist.
     * @param email ExchangeEmailDTO
     * @throws ExchangeGeneralException
     */
    public void createOrUpdateEmail(ExchangeEmailDTO email) throws
            ExchangeGeneralException {
        String ksMethodName = "createOrUpdateEmail";

        int iStatusCode = 0;

        try {
            WebdavResource wrFolder = ExchangeUtil.getWRFolder(_url, _prefix,
                    _mailbox, _folder, _username, _password, _useSSL);
            HttpClient httpClient = wrFolder.retrieveSessionInstance();

            // The slash is added only for a non-empty prefix, so a null or empty prefix gives _url
            // plus mailbox/folder with no doubled slash.
            String sPrefix = "";
            if (_prefix != null && _prefix.length() > 0) {
                sPrefix = new StringBuffer().append(_prefix).append("/").toString();
            }
            String sFolderUrl = new StringBuffer().append(_url).append(sPrefix).append(_mailbox).append("/").append(_folder).toString();
            // Each whitespace character anywhere in the assembled URL becomes %20, so a folder
            // named Sent Items is addressed as Sent%20Items.
            sFolderUrl = sFolderUrl.replaceAll("\\s","%20");
            // sendEmail builds this same item URL for its move, so the save and the send must use
            // the same uniqueIdForUrl.
            String sEmailUrl = new StringBuffer().append(sFolderUrl).append("/").append(email.getUniqueIdForUrl()).append(".EML").toString();

            BPropPatchMethod patchMethod = new BPropPatchMethod(sEmailUrl);

            // Only non-null DTO fields are added to the request. Subject and body go in the
            // httpmail namespace, and the address fields in the mailheader namespace.
            if (email.getSubject() != null)
                patchMethod.addPropertyToSet("subject", StringUtil.getEmptyStringIfNull(email.getSubject()), "m", "urn:schemas:httpmail:");

            if (email.getBody() != null)
                patchMethod.addPropertyToSet("textdescription", email.getBody(), "m", "urn:schemas:httpmail:");

            if (email.getTo() != null)
                patchMethod.addPropertyToSet("to", email.getTo(), "d", "urn:schemas:mailheader:");

            if (email.getFrom() != null)
                patchMethod.addPropertyToSet("from", email.getFrom(), "d", "urn:schemas:mailheader:");

            if (email.getCc() != null)
                patchMethod.addPropertyToSet("cc", email.getCc(), "d", "urn:schemas:mailheader:");

            if (email.getBcc() != null)
                patchMethod.addPropertyToSet("bcc", email.getBcc(), "d", "urn:schemas:mailheader:");

            // The message class is set on every call, whatever other fields are present.
            patchMethod.addPropertyToSet("outlookmessageclass", "IPM.Email", "e", "http://schemas.microsoft.com/exchange/");

            iStatusCode = httpClient.executeMethod(patchMethod);
            ExchangeUtil.handleReturnCode(iStatusCode, null);

            wrFolder.close();
        } catch (URIException urie) {
            ExchangeUtil.handleURIException(urie, null);
        } catch (java.io.IOException ioe) {
            throw new ExchangeGeneralException("createOrUpdateEmail" + ioe.getMessage());
        }
    }

    /**
     * To send the senditem we need to move it to the exchange system's sbumission folder.
     * To do so we are using exchange's MOVE method.
     */
    public void sendEmail(String uniqueIdForUrl) throws ExchangeGeneralException {
        //this is done using the move method
        final String ksMethodName = "sendEmail";

        int iStatusCode = 0;

        try {
            WebdavResource wrFolder = ExchangeUtil.getWRFolder(_url, _prefix,
                    _mailbox, _folder, _username, _password, _useSSL);
            String sPrefix = "";
            if (_prefix != null && _prefix.length() > 0) {
                sPrefix = new StringBuffer().append(_prefix).append("/").toString();
            }
            // Both the item URL and the submission target are built on this mailbox base URL,
            // which is also passed to MoveMethod as its base.
            String baseUrl = new StringBuffer().append(_url).append(sPrefix).append(_mailbox).toString();
            // The submission target is a fixed percent-encoded path under the mailbox, not a
            // folder taken from the settings.
            String submissionURL =  new StringBuffer().append(baseUrl).append("/%23%23DavMailSubmissionURI%23%23/").toString();
            // Whitespace in the folder name is encoded as createOrUpdateEmail saved the item.
            String emailURL = new StringBuffer().append(baseUrl).append("/").append(_folder.replaceAll("\\s","%20")).append("/").append(uniqueIdForUrl).append(".EML").toString();

            // Every failure in this method reaches the caller as an ExchangeGeneralException.
            try {
                MoveMethod move = new MoveMethod(baseUrl, emailURL, submissionURL);
                wrFolder.retrieveSessionInstance().executeMethod(move);
                int status = move.getStatusCode();
                ExchangeUtil.handleReturnCode(status, null);
            } catch (HttpRecoverableException ex0) {
                throw new ExchangeGeneralException(ksMethodName + ex0.getMessage());
            } catch (HttpException ex1) {
                throw new ExchangeGeneralException(ksMethodName + ex1.getMessage());
            } catch (IOException ex1) {
                throw new ExchangeGeneralException(ksMethodName + ex1.getMessage());
            }

        } catch (ExchangeGeneralException e) {
            throw e;
        }
    }

    /**
     * Saves the item first so that it exists at folder/uniqueIdForUrl.EML, then moves that same
     * URL to submission. An exception from the save stops the send.
     */
    public void sendEmail(ExchangeEmailDTO email) throws
            ExchangeGeneralException {
        createOrUpdateEmail(email);
        sendEmail(email.getUniqueIdForUrl());
    }

    private String getEmailsUniqueIDFromURL(String url) {
        String[] strs = url.split("/" + java.util.regex.Pattern.quote(_folder.replaceAll("\\s","%20")) + "/");
        String uniqueID = null;
        if (strs.length > 1){
            // The split keeps what follows the folder's own path segment (its whitespace as %20),
            // lowercases it and cuts at ".eml". For example, ".../Inbox/AbC.EML" gives "abc". The
            // folder name and ".eml" are taken literally.
            uniqueID = strs[1].toLowerCase().split("\\.eml")[0];
            AppLogger.getLogger().debug(new StringBuffer().append("UniqueIDForUrl is: ").append(uniqueID).toString());
        }
        else AppLogger.getLogger().error("UniqueIDForUrl is null");
        return uniqueID;
    }

}
