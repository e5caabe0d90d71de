/*
 * Connects to an Exchange mailbox over WebDAV to list sub-folders, create typed folders and
 * download an item's attachments. Every operation opens a fresh WebdavResource through
 * DavUtils.openResource from the stored connection settings, takes that resource's HttpClient
 * session, runs its requests, checks each status with DavUtils.checkStatus and closes the
 * resource. The setters change fields that are read at each of those opens, so they affect
 * operations called after them. A URIException goes to DavUtils.handleException; any other
 * IOException becomes an ExchangeGeneralException whose message starts with handlerName and the
 * operation name.
 */
package jec.ews;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import jec.ExchangeGeneralException;
import jec.dto.AttachmentDTO;
import jec.dto.AttachmentInfoDTO;
import jec.dto.FolderDTO;
import jec.framework.exchange.methods.EnumAttachmentsMethod;
import jec.framework.exchange.methods.MkColMethod;
import jec.framework.exchange.methods.PropPatchMethod;
import jec.framework.util.DavUtils;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.util.URIUtil;
import jec.utils.AppLogger;

import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.SearchMethod;

public class ExchangeConnector3 {

    /**
     * Base URL that prefix and mailbox are appended to directly, with no separator added between
     * baseUrl and prefix.
     */
    private String baseUrl;
    /**
     * Optional path part; when it is null or empty, getFolders leaves it out together with its
     * trailing slash.
     */
    private String prefix;
    private String mailbox;
    private String folder;

    private String userName;
    private String password;

    /**
     * useSsl comes from the constructor, while useFba and useNtlm start false and change only
     * through their setters.
     */
    private boolean useSsl, useFba, useNtlm;

    /**
     * Start of every ExchangeGeneralException message built from an IOException, followed by a dot
     * and the operation name.
     */
    private String handlerName = "BaseHandler";
    private String domain = null;
    /**
     * Default sign-in path handed to openResource; setAuthPath replaces it for later operations.
     */
    private String authPath = "/exchweb/bin/auth/owaauth.dll";

    public ExchangeConnector3(String baseUrl, String prefix, String mailbox, String userName, String password,
                              boolean useSsl) {
        this.useFba = false;
        this.useNtlm = false;
        this.baseUrl = baseUrl;
        this.prefix = prefix;
        this.mailbox = mailbox;

        this.userName = userName;
        this.password = password;
        this.useSsl = useSsl;

        AppLogger.getLogger().debug("============== Connector information ======================");
        AppLogger.getLogger().debug("base URL: " + this.baseUrl);
        AppLogger.getLogger().debug("userName: " + this.userName);
        // A fixed mask is logged in place of the password; the other settings are logged as given.
        AppLogger.getLogger().debug("password: XXXXXXXX");
        AppLogger.getLogger().debug("prefix: " + this.prefix);
        AppLogger.getLogger().debug("mailbox: " + this.mailbox);
        AppLogger.getLogger().debug("useSSL: " + useSsl);
        AppLogger.getLogger().debug("===========================================================");
    }

    public ArrayList getFolders() throws ExchangeGeneralException {
        String myPrefix = "";
        if (prefix != null && prefix.length() > 0) {
            myPrefix = prefix + "/";
        }
        String url = baseUrl + myPrefix + mailbox;
        String folderUrl = url.replaceAll("\\s", "%20");
        return queryFolders(folderUrl);
    }

    /**
     * Looks up the sub-folders of the given folder URL with a shallow traversal.
     *
     * @param folderUrl URL of the folder whose direct sub-folders are listed.
     */
    public ArrayList queryFolders(String folderUrl) throws ExchangeGeneralException {
        ArrayList<FolderDTO> folders = new ArrayList<FolderDTO>();
        try {
            AppLogger.getLogger().info("======== get folders info start =========");
            AppLogger.getLogger().info("_url: " + baseUrl);
            AppLogger.getLogger().info("_prefix: " + prefix);
            AppLogger.getLogger().info("_mailbox: " + mailbox);
            AppLogger.getLogger().info("_username: " + userName);
            AppLogger.getLogger().info("_useSSL: " + useSsl);
            AppLogger.getLogger().info("======== get folders info end   =========");
            // The resource signs in with the stored settings; its session client then carries that
            // state for the SEARCH below.
            WebdavResource wrFolder = DavUtils.openResource(this.baseUrl, prefix, mailbox, folder, userName, password, useSsl, useFba, useNtlm, authPath, domain);
            AppLogger.getLogger().info("got wrFolder");
            HttpClient mClient = wrFolder.retrieveSessionInstance();
            // The shallow traversal scope returns only the direct children of folderUrl, hidden
            // entries are dropped and results come sorted by display name.
            String sQuery = "<?xml version=\"1.0\"?><D:searchrequest xmlns:D = \"DAV:\" xmlns:e = \"http://schemas.microsoft.com/exchange/\">"
                    + "<D:sql>SELECT \"DAV:id\",\"DAV:displayname\",\"DAV:href\",\"DAV:hassubs\"" + " FROM scope('shallow traversal of \"" + folderUrl + "\"')"
                    + " WHERE  (\"DAV:ishidden\" = FALSE)" + "AND (\"DAV:isfolder\" = TRUE)" // leaving out this would include messages in results
                    + " ORDER BY  \"DAV:displayname\" ASC";
            sQuery += "</D:sql></D:searchrequest>";
            AppLogger.getLogger().debug("sQuery: " + sQuery);
            AppLogger.getLogger().info("folderUrl: " + folderUrl);
            SearchMethod wdlListFolders = new SearchMethod(folderUrl, sQuery);
            int status = mClient.executeMethod(wdlListFolders);
            DavUtils.checkStatus(status, null);
            // Only the response URLs are kept; each FolderDTO gets its URL and none of the
            // selected properties such as the display name.
            Enumeration enu = wdlListFolders.getAllResponseURLs();
            // A null enumeration leaves the list empty instead of raising an exception.
            while (enu != null && enu.hasMoreElements()) {
                String name = (String) enu.nextElement();
                FolderDTO folder = new FolderDTO();
                folder.setUrl(name);
                folders.add(folder);
            }
            wrFolder.close();
        } catch (URIException ex) {
            DavUtils.handleException(ex, null);
        } catch (IOException ex) {
            throw new ExchangeGeneralException(handlerName + "." + "getAllFolders" + ex.getMessage());
        }
        return folders;
    }

    /**
     * Creates the folder at folderUrl with two requests on one session: MKCOL, then a PROPPATCH
     * that sets its folder class.
     */
    public ArrayList createFolder(String folderUrl, int folderType) throws ExchangeGeneralException {
        ArrayList<FolderDTO> folders = new ArrayList<FolderDTO>();
        try {
            AppLogger.getLogger().info("======== create folder info start =========");
            AppLogger.getLogger().info("_url: " + baseUrl);
            AppLogger.getLogger().info("_prefix: " + prefix);
            AppLogger.getLogger().info("_mailbox: " + mailbox);
            AppLogger.getLogger().info("_username: " + userName);
            AppLogger.getLogger().info("_useSSL: " + useSsl);
            AppLogger.getLogger().info("folder URL: " + folderUrl);
            AppLogger.getLogger().info("folder Type: " + folderType);
            AppLogger.getLogger().info("======== create folder info end   =========");

            WebdavResource wrFolder = DavUtils.openResource(this.baseUrl, prefix, mailbox, folder, userName, password, useSsl, useFba, useNtlm, authPath, domain);
            AppLogger.getLogger().info("got wrFolder");
            HttpClient mClient = wrFolder.retrieveSessionInstance();
            // stepOne
            // create the folder
            AppLogger.getLogger().info("folderUrl: " + folderUrl);
            // MKCOL has to run first, because the PROPPATCH below sets properties on the
            // collection it creates.
            MkColMethod mkCol = new MkColMethod(folderUrl);
            int result = mClient.executeMethod(mkCol);
            DavUtils.checkStatus(result, null);
            // stepTwo
            // now set more specific folder class.
            PropPatchMethod patch = new PropPatchMethod(folderUrl);
            // folderType 0 marks a mail folder, 1 a calendar and 2 a task folder, each by a pair
            // of outlookfolderclass and contentclass properties; any other value adds no property
            // before the PROPPATCH is sent.
            if (folderType == 0) {
                String mailXml = "<ex:outlookfolderclass>IPF.Note</ex:outlookfolderclass>";
                patch.addProperty(mailXml);
                mailXml = "<D:contentclass>urn:content-classes:mailfolder</D:contentclass>";
                patch.addProperty(mailXml);
            }
            if (folderType == 1) {
                String calXml = "<ex:outlookfolderclass>IPF.Appointment</ex:outlookfolderclass>";
                patch.addProperty(calXml);
                calXml = "<D:contentclass>urn:content-classes:calendarfolder</D:contentclass>";
                patch.addProperty(calXml);
            }
            if (folderType == 2) {
                String taskXml = "<ex:outlookfolderclass>IPF.Task</ex:outlookfolderclass>";
                patch.addProperty(taskXml);
                taskXml = "<D:contentclass>urn:content-classes:taskfolder</D:contentclass>";
                patch.addProperty(taskXml);
            }
            result = mClient.executeMethod(patch);
            DavUtils.checkStatus(result, null);
            wrFolder.close();
        } catch (URIException ue) {
            DavUtils.handleException(ue, null);
        } catch (IOException ex) {
            throw new ExchangeGeneralException(handlerName + "." + "createFolder" + ex.getMessage());
        }

        return folders;
    }

    /**
     * Lists an item's attachments with one request, then downloads each one, returning its name,
     * path and bytes.
     */
    public AttachmentDTO[] getAttachments(String itemUrl) throws ExchangeGeneralException {

        AttachmentDTO[] attachments = null;
        try {
            AppLogger.getLogger().info("======== get attachments info start =========");
            AppLogger.getLogger().info("methodName: getAttachments");
            AppLogger.getLogger().info("_url: " + baseUrl);
            AppLogger.getLogger().info("_prefix: " + prefix);
            AppLogger.getLogger().info("_mailbox: " + mailbox);
            AppLogger.getLogger().info("_username: " + userName);
            AppLogger.getLogger().info("_useSSL: " + useSsl);
            AppLogger.getLogger().info("item URL: " + itemUrl);
            AppLogger.getLogger().info("======== get attachments info end   =========");

            WebdavResource wrFolder = DavUtils.openResource(this.baseUrl, prefix, mailbox, folder, userName, password, useSsl, useFba, useNtlm, authPath, domain);
            AppLogger.getLogger().info("got wrFolder");
            HttpClient mClient = wrFolder.retrieveSessionInstance();
            // Decoding before encoding keeps an already escaped URL from being escaped twice; for
            // example "a%20b c" decodes to "a b c" and encodes to "a%20b%20c".
            String mUtlEnc = URIUtil.encodePath(URIUtil.decode(itemUrl));
            AppLogger.getLogger().debug("itemUtl after encoding: " + mUtlEnc);
            EnumAttachmentsMethod wdlAttEnum = new EnumAttachmentsMethod(mUtlEnc);
            int status = mClient.executeMethod(wdlAttEnum);
            // The status must pass before the enumeration is read.
            DavUtils.checkStatus(status, null);
            AttachmentInfoDTO[] attInfos = wdlAttEnum.getAttachments();
            // The result array has one slot per enumerated attachment and keeps their order; with
            // no attachments it is empty.
            attachments = new AttachmentDTO[attInfos.length];
            for (int i = 0; i < attInfos.length; i++) {
                String path = attInfos[i].getPath();
                // Only the request URL is normalized; the DTO below keeps the path exactly as the
                // enumeration reported it.
                path = URIUtil.encodePath(URIUtil.decode(path));
                GetMethod get = new GetMethod(path);
                HttpClient tempClient = wrFolder.retrieveSessionInstance();
                // pass the forms-auth session cookie along with the download request
                if (tempClient.getState().getCookies().length > 0 && tempClient.getState().getCookies()[0] != null) {
                    if (tempClient.getState().getCookies()[0].getName().equals("sessionid")) {
                        String sessionVal = tempClient.getState().getCookies()[0].getValue();
                        get.setRequestHeader("Cookie", "sessionid=" + sessionVal);
                    }
                }
                // Attachments are fetched one after another, each with its own GET, and each whole
                // response body is held in memory as the DTO's byte data.
                status = tempClient.executeMethod(get);
                DavUtils.checkStatus(status, null);
                AttachmentDTO attachment = new AttachmentDTO();
                attachment.setName(attInfos[i].getName());
                attachment.setPath(attInfos[i].getPath());
                attachment.setByteData(get.getResponseBody());
                attachments[i] = attachment;
            }
            wrFolder.close();
        } catch (URIException e1) {
            // An HTTP failure (HttpException is a URIException) or a bad URL reaches the caller,
            // as in the other operations.
            DavUtils.handleException(e1, null);
        } catch (IOException ex) {
            throw new ExchangeGeneralException(handlerName + "." + "getAttachments" + ex.getMessage());
        }
        return attachments;
    }


    /**
     * The sign-in domain, passed to openResource on each later operation.
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setAuthPath(String authPath) {
        // Takes effect at the next openResource call, which each operation makes when it starts.
        this.authPath = authPath;
    }

    public void setUseFba(boolean useFba) {
        // Read by openResource on each later operation; the constructor starts it at false.
        this.useFba = useFba;
    }

    public void setUseNtlm(boolean useNtlm) {
        // Read by openResource on each later operation; the constructor starts it at false, like
        // useFba.
        this.useNtlm = useNtlm;
    }
}
