/*
 * Reads, searches, writes, submits and deletes mail items in a WebDAV mailbox folder, using
 * connection settings held in this object's fields. Most operations open a session with
 * DavUtils.openResource, build absolute item or folder URLs from serverUrl, pathPrefix,
 * mailboxName and the folder name, and send one or more HTTP or WebDAV requests through that
 * session's HttpClient. Some operations go through ExchangeConnector2 instead, passing it a host
 * and login details per call. The searches put an SQL query inside an XML search request, then
 * copy each response's properties into an ExchangeEmailDTO. submitEmail depends on order: the item
 * is written first and then submitted under the same id.
 */
package jec.ews.email;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;

import jec.ExchangeGeneralException;
import jec.dto.AttachmentDTO;
import jec.dto.EmailAddressDTO;
import jec.dto.ExchangeEmailDTO;
import jec.dto.Sorter;
import jec.framework.exchange.methods.DeleteItemMethod;
import jec.framework.exchange.methods.MailSubmitMethod;
import jec.framework.exchange.methods.MoveItemMethod;
import jec.framework.exchange.methods.PropPatchMethod;
import jec.framework.util.DavUtils;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpRecoverableException;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import jec.utils.AppLogger;
import jec.utils.DateConverter;
import jec.utils.EncodingUtils;

import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.SearchMethod;

/**
 * The fields are set by the seven-argument constructor or by the setters, and every call reads
 * them as they stand at that moment.
 */
public class ExchangeMailStore
{
	
	/**
	 * Passed to the MOVE request in deleteEmail with setTimeoutSeconds, so the unit follows that
	 * setter.
	 */
	private int timeoutSeconds = 2;
	/**
	 * Passed to the same MOVE request with setPollIntervalMs.
	 */
	private int pollIntervalMs = 50;
	
    /**
     * Concatenated straight onto pathPrefix with no separator (serverUrl + pathPrefix), so any
     * slash between them has to be the last character of serverUrl.
     */
    private String serverUrl;
    /**
     * May be empty: createOrUpdateEmail and sendEmail then drop the slash that would follow it,
     * but deleteEmail, getEmailByUid and searchEmails always add one.
     */
    private String pathPrefix;
    private String mailboxName;
    /**
     * The folder used for create, send, search and uid lookup, and the folder in the item URL that
     * deleteEmail builds.
     */
    private String inboxFolderName;
    private String userName;
    private String password;
    
    private boolean useSsl;
    
    /**
     * When true, getEmailByUid and searchEmails also download each matched item's full source
     * through loadFullEmail.
     */
    private boolean fetchFullEmail = false;
    
    private String proxyHost = null;
    
    /**
     * domain, owaAuthPath, useFormsAuth and useNtlm reach DavUtils.openResource in each method
     * that opens its own session. The ExchangeConnector2 paths take their domain and forms path as
     * arguments instead.
     */
    private String domain = null;
    private String owaAuthPath ="/exchweb/bin/auth/owaauth.dll";
    private boolean useFormsAuth = false;
    /**
     * Read only by searchEmails, where it adds a read = False condition to the query.
     */
    private boolean unreadOnly = false;
    
    private boolean useNtlm = false;
    
    
    /**
     * Stores the connection settings. Forms auth, NTLM, domain, full-email fetching and the unread
     * filter keep their defaults until their setters are called.
     */
    public ExchangeMailStore(String url, String prefix, String mailboxName, String inboxFolderName, String userName, String password, boolean useSsl)
    {
        super();
        
        serverUrl = url;
        pathPrefix = prefix;
        this.mailboxName = mailboxName;
        this.inboxFolderName = inboxFolderName;
        this.userName = userName;
        this.password = password;
        this.useSsl = useSsl;
    }
    
    /**
     * Leaves serverUrl, pathPrefix, mailboxName, inboxFolderName, userName and password null, and
     * no method of this class assigns them later.
     */
    public ExchangeMailStore()
    {
        super();
    }
    
    /**
     * Passes maxNumOfEmails as maxRows with rows starting at 0, no upper date, no subject, no
     * sorter and no modification date. For 20 the request carries "rows=0-19". Because fromRowNum
     * is -1, a value of 0 or less sends no Range header.
     */
    public ArrayList getEmailsByFilter(Date receivedAfter, HashSet senders, HashSet recipients, int maxNumOfEmails)
        throws ExchangeGeneralException
    {
        return searchEmails(receivedAfter, null, senders, recipients, null, -1, -1, maxNumOfEmails, null, null);
    }
    
    /**
     * Builds a new connector on each call and returns its result list unchanged. The arguments
     * supply host, domain, forms path, retrieval limit and unread flag; serverUrl, useFormsAuth,
     * useNtlm, owaAuthPath and the domain field are not used on this path.
     */
    public ArrayList getEmailsFromServer(String exchangeHost, String domain2, String fbaPath2, int mailRetrivalLimit,
                                         boolean getOnlyUnreadEmails) throws ExchangeGeneralException {
    	
    	// The connector receives both domain2 and the stored password, and pathPrefix, mailboxName,
    	// userName and inboxFolderName come from this store's fields.
    	ExchangeConnector2 con = new ExchangeConnector2(exchangeHost, domain2, pathPrefix, mailboxName,
    			userName, password, inboxFolderName, useSsl, fbaPath2, mailRetrivalLimit , getOnlyUnreadEmails);
		
		// The connection settings go to the debug log with the password replaced by a fixed mask.
		AppLogger.getLogger().debug("============== Connector information ======================");
		AppLogger.getLogger().debug("exchangeHost: " + exchangeHost);
		AppLogger.getLogger().debug("userName: " + userName);
		AppLogger.getLogger().debug("domain: " + domain2);
		AppLogger.getLogger().debug("password: XXXXXXXX");
		AppLogger.getLogger().debug("prefix: " + pathPrefix);
		AppLogger.getLogger().debug("mailbox: " + mailboxName);
		AppLogger.getLogger().debug("inboxFolderName: " + inboxFolderName);
		AppLogger.getLogger().debug("fbaPath: " + fbaPath2);
		AppLogger.getLogger().debug("useSSL: " + useSsl);
		AppLogger.getLogger().debug("===========================================================");
    
		return con.getEmails();
	}

	/**
	 * The connector is built from the URL alone, so none of this store's credentials or flags are
	 * passed to it.
	 */
	public ExchangeEmailDTO getEmailFromUrl(String url) throws ExchangeGeneralException 
	{
		ExchangeConnector2 con = new ExchangeConnector2(url);
		return con.getEmail();
		
	}
	
	/**
	 * Builds the item URL from exchangeHost, choosing https or http by useSsl. It then either
	 * hands the delete to a connector or deletes the item itself. Without the connector, a mailbox
	 * owned by the logged-in user gets a MOVE to destFolderName, falling back to DELETE on 401;
	 * any other mailbox gets a plain DELETE.
	 */
	public void deleteEmail(String id, String exchangeHost,
			String domain2, String fbaPath2, String destFolderName, boolean isByConnector) throws ExchangeGeneralException 
	{
		
    	String emailUrl= null;
    	// The id goes through two encodings: EncodingUtils.encodeId here, then DavUtils.encode
    	// inside the URL, followed by the ".eml" suffix.
    	String encodedId = EncodingUtils.encodeId(id);
		 try {
			if(useSsl == true)
			    emailUrl = "https://" + exchangeHost + "/" + pathPrefix + "/" + mailboxName + "/" + EncodingUtils.encodeUrlPart(inboxFolderName) + "/" + DavUtils.encode(encodedId)+".eml";
			    
			else
			    emailUrl = "http://" + exchangeHost + "/" + pathPrefix + "/" + mailboxName  + "/" + EncodingUtils.encodeUrlPart(inboxFolderName) + "/" + DavUtils.encode(encodedId)+".eml";
	     } catch (URIException e) 
	     {
	    	 // A URIException from encoding is logged, not thrown, and execution carries on.
	    	 AppLogger.getLogger().error(e.getMessage(),e);
	     }
	     if(isByConnector==true)
	     {
	      	    // Retrieval limit 1 and unread flag false are fixed here because this connector is
	      	    // used only for its deleteEmail call.
	      	    ExchangeConnector2 connector = new ExchangeConnector2(exchangeHost, domain2, pathPrefix, mailboxName,
	          			userName, password, inboxFolderName, useSsl, fbaPath2, 1, false);
	      	    connector.deleteEmail(emailUrl,destFolderName);
	      		
	     }
	     else
	     {
		     //move and delete email
		     WebdavResource webdavResource = null;
		     
		     // Holds -1 until the MOVE or DELETE below stores its status.
		     int statusCode = -1;
		     
		     // the folder taken from the email URL
		     String folderToDeleteFrom = DavUtils.getIdFromUrl(emailUrl);
		
		     try{	
		    		// Opens the session on the folder taken from the email URL, not on
		    		// inboxFolderName, with the same auth settings as every other method.
		    		webdavResource = DavUtils.openResource(serverUrl, pathPrefix, mailboxName, folderToDeleteFrom, userName, password, useSsl, useFormsAuth, useNtlm, owaAuthPath, domain);
		     }catch(ExchangeGeneralException ex)
		     {
		    	 throw ex;
		     }
		     
		     String bDestUrl = serverUrl + pathPrefix + "/" + mailboxName + "/" + EncodingUtils.encodeUrlPart(destFolderName) + "/";
		     // The source is a server-relative path, while emailUrl and bDestUrl are absolute
		     // URLs.
		     String bSrcUrl = "/" + pathPrefix + "/" + mailboxName + "/" + EncodingUtils.encodeUrlPart(folderToDeleteFrom);
			 try
			 {
				 	{    
			    		// Exact, case-sensitive string comparison: "Jo" and "jo" count as
			    		// different, so that pair takes the DELETE branch.
			    		if (userName.equals(mailboxName))
			    		{
			    			MoveItemMethod moveItemMethod = new MoveItemMethod(bSrcUrl, emailUrl, bDestUrl);
		           
			    			// Both settings must be applied before executeMethod, because the
			    			// request reads them while it runs.
			    			moveItemMethod.setPollIntervalMs(pollIntervalMs);
			    			moveItemMethod.setTimeoutSeconds(timeoutSeconds);
			    			AppLogger.getLogger().debug("BMoveMethod constructor finished");
		            
			    			// execute move method.
			    			HttpClient httpClient = webdavResource.retrieveSessionInstance();
			    			// Runs on the session's own HttpClient, so the authentication set up
			    			// by openResource applies to this request.
			    			httpClient.executeMethod(moveItemMethod);
			    			AppLogger.getLogger().debug("BMoveMethod execute finished");
		            
			    			statusCode = moveItemMethod.getStatusCode();
			        
			    			// Only 401 triggers the DELETE fallback. Any other failing MOVE status
			    			// goes straight to checkStatusCode below.
			    			if(statusCode==401)
			    			{
			    				AppLogger.getLogger().warn("failed move trying delete");
			    				AppLogger.getLogger().warn("trying delete");
	           
			    				// Deletes the same item URL. statusCode is overwritten, so the
			    				// later check judges the DELETE and not the failed MOVE.
			    				DeleteItemMethod delMsg = new DeleteItemMethod(emailUrl);
			    				HttpClient httpClient2 = webdavResource.retrieveSessionInstance();
			    				httpClient2.executeMethod(delMsg);
			    				statusCode = delMsg.getStatusCode();       
			    			}
			    		}    
			    		else
			    		{
			    			// When the mailbox differs from the user, the item is deleted in place
			    			// and nothing is moved to destFolderName.
			    			AppLogger.getLogger().info("_username and MailboxName are diffrent, using delete method not moving to deleted items.");
				    		DeleteItemMethod delMsg = new DeleteItemMethod(emailUrl);
			
			    			HttpClient httpClient2 = webdavResource.retrieveSessionInstance();
				    	
			    			httpClient2.executeMethod(delMsg);
			
			    			statusCode = delMsg.getStatusCode();
			    		}   
			    	}
			
			         AppLogger.getLogger().debug("getStatusCode finished");
			
			         AppLogger.getLogger().debug("Delete Status code: " + statusCode);
			         // Whichever request ran last supplies the status, and
			         // DavUtils.checkStatusCode decides whether it counts as a failure.
			         DavUtils.checkStatusCode(statusCode, null);
		     }catch (HttpRecoverableException e)
		     {
		         // HttpRecoverableException extends HttpException, which extends IOException. The
		         // catches must keep this subclass-first order, or Java rejects the later clauses
		         // as unreachable.
		         throw new ExchangeGeneralException("deleteEmail" + e.getMessage());
		     }catch (HttpException e)
		     {
		         throw new ExchangeGeneralException("deleteEmail" + e.getMessage());
		     }
		     catch (IOException e)
		     {
		    	 // A timeout reported with exactly this message is logged as a warning and the
		    	 // method returns normally, so the caller does not learn whether the delete
		    	 // happened. Any other IOException is wrapped and thrown.
		    	 if(e.getMessage().equals("ParseResponseTimeOut"))
		    	 {
		    		 AppLogger.getLogger().warn("No Exchange response for delete action.");    		 
		    	 }
		    	 else 
		    	 {
		    		 throw new ExchangeGeneralException("deleteEmail" + e.getMessage());
		    	 }
		     	
		     }
	 	}
						     
	}

	

	/**
	 * Writes the DTO's fields to the item URL with one PROPPATCH, checks that status, and then
	 * PUTs each attachment beneath the item, checking each status. Null subject, body, HTML body
	 * and address fields are left out of the request.
	 */
	public void createOrUpdateEmail(ExchangeEmailDTO email)
		throws ExchangeGeneralException
	{
	    final String methodName = "createOrUpdateEmail";
	    WebdavResource resource = null;
	
	    try
	    {	    	
	    	// Logs the target location at info level; the password is left out.
	    	AppLogger.getLogger().info("======== createOrUpdateEmail info start =========");
	    	AppLogger.getLogger().info("_url: " + serverUrl);
	    	AppLogger.getLogger().info("_prefix: " + pathPrefix);
	    	AppLogger.getLogger().info("_mailbox: " + mailboxName);
	    	AppLogger.getLogger().info("_folder: " + inboxFolderName);
	    	AppLogger.getLogger().info("_username: " + userName);
	    	AppLogger.getLogger().info("_useSSL: " + useSsl);
	    	AppLogger.getLogger().info("email uniqueIdForUrl: " + email.getUniqueIdForUrl());
	    	AppLogger.getLogger().info("======== createOrUpdateEmail info end   =========");
	    	
	        // Opens the session on inboxFolderName; its HttpClient carries the PROPPATCH and every
	        // attachment PUT below.
	        resource = DavUtils.openResource(serverUrl, pathPrefix, mailboxName, inboxFolderName, userName, password, useSsl, useFormsAuth, useNtlm, owaAuthPath, domain);            
	        
	        HttpClient httpClient = resource.retrieveSessionInstance();
	
	        // An empty or null prefix adds nothing, giving serverUrl + mailbox. A prefix "ex"
	        // gives serverUrl + "ex/" + mailbox.
	        String pathPrefix2 = "";
	        if(pathPrefix!=null && pathPrefix.length()>0)
	        {
	            pathPrefix2 = pathPrefix + "/";
	        }
	
	        String sFolderUrl = serverUrl + pathPrefix2 + mailboxName + "/" + inboxFolderName;
	
	        // sEmailUrl is built only for the debug log below; the requests go to sEmailUrl2.
	        String sEmailUrl = sFolderUrl +"/" + email.getUniqueIdForUrl()+".EML";
	        
	        // the unique id may already be encoded, so decode it before encoding it again
	        AppLogger.getLogger().debug("sEmailUrl before encoding: " + sEmailUrl);
	        String unencoded = DavUtils.decode(email.getUniqueIdForUrl());
	        AppLogger.getLogger().debug("sEmailUrl may be encoded, un-encode: " + unencoded);
	        // Any "/" left after encoding becomes %2F, so the id stays one path segment. If encode
	        // yields "a/b", the item URL ends "/a%2Fb.EML".
	        unencoded = DavUtils.encode(unencoded).replaceAll("/", "%2F");
	        String sEmailUrl2 = sFolderUrl +"/" + unencoded+".EML";
	        AppLogger.getLogger().debug("emailUrlEnc: " + sEmailUrl2);
	
	        // Each addProperty call gives name, value, prefix and namespace. Subject and bodies go
	        // under the httpmail namespace; to, from, cc, bcc and importance go under mailheader.
	        PropPatchMethod propPatch = new PropPatchMethod(sEmailUrl2);
	        if (email.getSubject() != null)
	        {
	        	propPatch.addProperty("subject", EncodingUtils.encodeText(email.getSubject()), "m", "urn:schemas:httpmail:");
	        }
	
	        if (email.getBody() != null)
	        {
	            propPatch.addProperty("textdescription", EncodingUtils.encodeText(email.getBody()), "m", "urn:schemas:httpmail:");
	        }
	        
	        if (email.getHtmlBody() != null)
	        {
	            propPatch.addProperty("htmldescription", EncodingUtils.encodeText(email.getHtmlBody()), "m", "urn:schemas:httpmail:");
	        }
	
	        if (email.getTo() != null)
	            propPatch.addProperty("to", EncodingUtils.encodeText(email.getTo()), "d", "urn:schemas:mailheader:");
	
	        if (email.getFrom() != null)
	            propPatch.addProperty("from", EncodingUtils.encodeText(email.getFrom()), "d", "urn:schemas:mailheader:");
	
	        if (email.getCc() != null)
	            propPatch.addProperty("cc", EncodingUtils.encodeText(email.getCc()), "d", "urn:schemas:mailheader:");
	
	        if (email.getBcc() != null)
	            propPatch.addProperty("bcc", EncodingUtils.encodeText(email.getBcc()), "d", "urn:schemas:mailheader:");
	        
	        // The read flag is written on every call, as raw XML, with value 1 or 0 from isRead.
	        if (email.isRead())
	        {
	            propPatch.addRawProperty("<m:read m:flags=\"1\">1</m:read>");
	        } else
	        {
	            propPatch.addRawProperty("<m:read m:flags=\"1\">0</m:read>");
	        }
	        
	        // A null importance is written as "Normal", so importance is always part of the
	        // request.
	        if (email.getImportance() == null)
	        {
	        	propPatch.addProperty("importance", "Normal", "e", "urn:schemas:mailheader:");
	        }
	        else
	        {
	        	propPatch.addProperty("importance", email.getImportance(), "e", "urn:schemas:mailheader:");
	        }
	          
	        // All properties travel in this single request, and its status is checked before any
	        // attachment is uploaded.
	        int status = httpClient.executeMethod(propPatch);
	        DavUtils.checkStatusCode(status, null);
	        // The attachment list is fetched again through the getter on each check and access
	        // inside the loop.
	        if (email.getAttachmentsAsAttachmentDTOArrayList() != null)
	        {
	            int i;
	            AttachmentDTO attachment;
	            for (i = 0; i < email.getAttachmentsAsAttachmentDTOArrayList().size(); i++)
	            {
	                attachment = (AttachmentDTO) email.getAttachmentsAsAttachmentDTOArrayList().get(i);
	                InputStream file = null;
	                try
	                {
	                    if (attachment.getInputStreamContent() != null)
	                    {
	                        // A stream supplied by the attachment is sent as it is. Without a
	                        // stream, the file at getPath() is opened (and closed below).
	                        file = attachment.getInputStreamContent();
	                    }
	                    else
	                    {
	                        file = new FileInputStream(attachment.getPath());
	                    }
	                    // Each attachment is PUT as a child of the item URL under its encoded
	                    // name. Two attachments with the same name go to the same URL.
	                    PutMethod putMethod = new PutMethod(sEmailUrl2 + "/"
	                            + DavUtils.encode(attachment.getName()));
	                    putMethod.setRequestBody(file);
	                    status = httpClient.executeMethod(putMethod);
	                    DavUtils.checkStatusCode(status, null);
	                }
	                catch (FileNotFoundException fnfe)
	                {
	                    AppLogger.getLogger().error(
	                            "failed to find path: " + attachment.getPath());
	                    // A missing file stops the loop. Properties and attachments already sent
	                    // stay on the server.
	                    throw new ExchangeGeneralException(methodName + fnfe.getMessage());
	                }
	                finally
	                {
	                    // Closes only streams this method opened from a path. A stream supplied by
	                    // the attachment is left for its owner to close.
	                    if (file != null && attachment.getInputStreamContent() == null)
	                        file.close();
	                }
	            }
	        }
	
	        resource.close();
	
	    } catch (URIException e)
	    {
	        // URIException is handed to DavUtils.handleUriException. Other IOExceptions are
	        // wrapped with the method name joined directly to the message, e.g.
	        // "createOrUpdateEmailConnection refused".
	        DavUtils.handleUriException(e, null);
	    } catch (IOException e)
	    {          
	        throw new ExchangeGeneralException(methodName + e.getMessage());
	    }
	
	
	}
	
	
	
	/**
	 * Every failure, opening the folder or submitting the mail, reaches the caller as an
	 * ExchangeGeneralException.
	 */
	public void sendEmail(String id) throws ExchangeGeneralException
	{
	    final String methodName = "sendEmail";
	    WebdavResource resource = null;
	
	    try
	    {
	        // Opens the session on inboxFolderName, and the submit request runs on its HttpClient.
	        resource = DavUtils.openResource(serverUrl, pathPrefix, mailboxName, inboxFolderName, userName, password, useSsl, useFormsAuth, useNtlm, owaAuthPath, domain);
	
	        String pathPrefix2 = "";
	        if(pathPrefix!=null && pathPrefix.length()>0)
	        {
	            pathPrefix2 = pathPrefix + "/";
	        }
	
	
	        // Uses the same empty-prefix handling as createOrUpdateEmail, so both methods build
	        // the mailbox part of the URL the same way.
	        String mailBoxUrl = serverUrl + pathPrefix2 + mailboxName;
	        // The mail submission URI of the mailbox. Its "#" characters are percent-encoded as
	        // %23 so they are not read as a URL fragment.
	        String draftInternalUri = mailBoxUrl + "/%23%23DavMailSubmissionURI%23%23/";
	        
	        // The id gets the same two encodings as in deleteEmail (encodeId, then
	        // DavUtils.encode). inboxFolderName is inserted as given, without encodeUrlPart.
	        String emailUrl = mailBoxUrl +"/" + inboxFolderName + "/" + DavUtils.encode(EncodingUtils.encodeId(id)) + ".EML";
	
	        try
	        {
	            // The request gets the mailbox URL, the item to send and the submission URI; the
	            // item must already exist at emailUrl.
	            MailSubmitMethod mailSubmitMethod = new MailSubmitMethod(mailBoxUrl, emailUrl, draftInternalUri);
	            
	            HttpClient httpClient = resource.retrieveSessionInstance();
	            
	            httpClient.executeMethod(mailSubmitMethod);            
	           // The submit status is checked like the other requests. The catches below wrap each
	           // failure with the "sendEmail" prefix.
	           DavUtils.checkStatusCode(mailSubmitMethod.getStatusCode(), null );
	            
	        } catch (HttpRecoverableException e)
	        {
	            throw new ExchangeGeneralException(methodName + e.getMessage());
	        }         
	        catch (HttpException e)
	        {
	            throw new ExchangeGeneralException(methodName + e.getMessage());
	        } catch (IOException e)
	        {
	            throw new ExchangeGeneralException(methodName + e.getMessage());
	        }
	
	    } catch (URIException e)
	    {
	        // URIException from opening the session or building URLs goes to
	        // DavUtils.handleUriException.
	        DavUtils.handleUriException(e, null);
	    }
	    
	}

	/**
	 * Order matters: the item has to exist before it can be submitted. If createOrUpdateEmail
	 * throws, sendEmail is never reached. Both calls use getUniqueIdForUrl as the item id.
	 */
	public void submitEmail(ExchangeEmailDTO email) throws ExchangeGeneralException
	{
	    this.createOrUpdateEmail(email);
	    this.sendEmail(email.getUniqueIdForUrl());
	}
	

	private String getUniqueIdFromUrl(String url)
	{
	    AppLogger.getLogger().debug("getting UniqueIDForUrl from: " + url);
	    url = url.toLowerCase();
	    String[] parsedUrl = url.split(inboxFolderName);
	
	    String result = null;
	    if(parsedUrl.length > 1)
	    {
	        parsedUrl = parsedUrl[1].toLowerCase().split(".eml");
	        result = parsedUrl[0].substring(1);
	        AppLogger.getLogger().debug("UniqueIDForUrl is: " + result);
	    }
	    else
	    {
	        // the folder name is not part of the url, so take the last path segment without its extension
	        AppLogger.getLogger().debug("getting UniqueIDForUrl try2");
	        result = url.substring(url.lastIndexOf("/")+1, url.lastIndexOf("."));
	        AppLogger.getLogger().debug("UniqueIDForUrl is: " + result);
	    }
	
	    return result;
	}

	/**
	 * GETs the item with "Translate: F", the WebDAV header that asks for the stored source rather
	 * than a server-processed rendering. Only a 200 response stores the body through setEmailStr.
	 * Any other status, and any HttpException or IOException, is logged and leaves the DTO without
	 * it, so callers get no exception from these failures.
	 */
	private void loadFullEmail(String sEmailUrl, HttpClient httpClient, ExchangeEmailDTO email) {
		
		GetMethod getMethod = new GetMethod(sEmailUrl);
		getMethod.setRequestHeader("Translate", "F");
	
		int status;
		        
		try {
			status = httpClient.executeMethod(getMethod);
			
	        if(status!=200)
	        {
	            AppLogger.getLogger().error("Getting message: " + sEmailUrl + " failed status=" + status);
	        }
	        else
	        {
	        	String bodyStr = getMethod.getResponseBodyAsString();
	        	email.setEmailStr(bodyStr);
	        }
	
		} catch (HttpException e) {
            AppLogger.getLogger().error("HttpException in getFullEmailFromURL()):"+e.getMessage());
		} catch (IOException e) {
            AppLogger.getLogger().error("IO error in getFullEmailFromURL():"+e.getMessage());
		}

	}

	/**
	 * Read when each search result is built, so the value at call time applies.
	 */
	public void setFetchFullEmail(boolean fetchFullEmail) {
		this.fetchFullEmail = fetchFullEmail;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	/**
	 * Used by openResource in deleteEmail's direct path, createOrUpdateEmail, sendEmail,
	 * getEmailByUid and searchEmails, not by the connector-based methods.
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * Replaces the forms-login path, which starts as "/exchweb/bin/auth/owaauth.dll", for sessions
	 * opened by this store.
	 */
	public void setOwaAuthPath(String owaAuthPath) {
		this.owaAuthPath = owaAuthPath;
	}

	public void setUseFormsAuth(boolean useFormsAuth) {
		this.useFormsAuth = useFormsAuth;
	}

	
	/**
	 * Affects searchEmails only; getEmailByUid ignores it.
	 */
	public void setUnreadOnly(boolean unreadOnly)
	{
		this.unreadOnly = unreadOnly;
		
	}

	
	
	public void setUseNtlm(boolean useNtlm) {
		this.useNtlm = useNtlm;
	}
	
	// Escapes a value placed inside a quoted literal of the XML search query.
	private static String escapeQueryValue(String value)
	{
		if (value == null)
		{
			return null;
		}
		// The query is embedded in an XML body, so &, < and > become entities. The value also sits
		// inside a single-quoted SQL literal, so a quote is doubled: "O'Brien & Co" becomes
		// "O''Brien &amp; Co". A null value returns null.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "''");
	}
	
	/**
	 * Searches inboxFolderName for items whose DAV:uid equals myUid and returns one DTO per
	 * response, whatever the count. Unlike searchEmails it applies no hidden, unread, folder or
	 * address filter and sends no Range header. Text and HTML bodies are cut to 10,000 characters
	 * plus " ...", and fetchFullEmail is honoured.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList getEmailByUid(String myUid)
	throws ExchangeGeneralException
	{
	final String methodName = "getEmailByUid";
	
	ArrayList resultArray = new ArrayList();
	
	WebdavResource resource = null;
	
	String to = null;
	String from = null;
	String importance = null;
	String cc = null;
	String bcc = null;
	
	AppLogger.getLogger().debug("====getEmails: "+serverUrl+pathPrefix+mailboxName+""+inboxFolderName+""+userName+"XXXXXXX"+useSsl+useFormsAuth+useNtlm+owaAuthPath+domain);

	try
	{
		resource = DavUtils.openResource(serverUrl, pathPrefix, mailboxName, inboxFolderName, userName, password, useSsl, useFormsAuth, useNtlm, owaAuthPath, domain);
	   
	    HttpClient httpClient = resource.retrieveSessionInstance();
	
	    // Always adds "/" after pathPrefix, so an empty prefix gives serverUrl + "/" + mailbox.
	    String sFolderUrl = serverUrl + pathPrefix + "/" + mailboxName + "/" + inboxFolderName;
	    AppLogger.getLogger().debug("sFolderUrl: " + sFolderUrl);
	
	    String sqlMethod = getSearchQueryHeader();
	
	    // The uid is compared as a single-quoted literal escaped by escapeQueryValue. The query
	    // closes the sql and searchrequest elements that getSearchQueryHeader opened.
	    String searchQuery = sqlMethod
	                        + "FROM \"" + sFolderUrl + "\" "
	                        + "WHERE "
	                        + " \"DAV:uid\"" + "=" + "'"+ escapeQueryValue(myUid)+"'"
	                        + "</D:sql>"
	                        + "</D:searchrequest>";
	
	    SearchMethod searchMethod = new SearchMethod(sFolderUrl,searchQuery);
	    // The status is checked before any response is read, so a failed search produces no DTOs.
	    int status = httpClient.executeMethod(searchMethod);
	
	    DavUtils.checkStatusCode(status, null);
	
	    Enumeration urls = searchMethod.getAllResponseURLs();
	    
	    int iResultCount=0;
	
	    while (urls.hasMoreElements())
	    {
	        iResultCount++;
	
	        String url = (String) urls.nextElement();
	        Enumeration properties = searchMethod.getResponseProperties(url);
	        // Keys are property names with the prefixes used in the response. The lookups below
	        // expect DAV properties under "a:" and httpmail properties under "d:".
	        HashMap hashMap = new HashMap();
	
	        while (properties.hasMoreElements())
	        {
	            Property prop = (Property)properties.nextElement();
	            hashMap.put(prop.getName(), prop.getPropertyAsString());
	            AppLogger.getLogger().debug("prop.getName() " + prop.getName());
	            AppLogger.getLogger().debug("prop.getPropertyAsString() " + prop.getPropertyAsString());
	
	        }
	
	        if (properties != null)
	        {
	            // a:uid, d:datereceived, d:read, d:hasattachment and a:contentclass are read with
	            // toString and no null check, so a response without one of them raises a
	            // NullPointerException out of this method.
	            String uid = hashMap.get("a:uid").toString();
	            
	            ExchangeEmailDTO email = new ExchangeEmailDTO();
	            
	            // The full source is fetched before the other fields are set. loadFullEmail logs
	            // its own I/O failures, and this catch logs anything else it throws.
	            if(fetchFullEmail){
	            	try{
	            		loadFullEmail(url, httpClient, email);
	            	}catch (Exception e) {
            			AppLogger.getLogger().warn("failed to get FullEmail",e);
					}
	            }
	            
	            email.setUid(uid);
	            // The URL form of the id is derived from the response URL by DavUtils, not taken
	            // from a property.
	            email.setUniqueIdForUrl(DavUtils.getUniqueIdForUrl(url));
	            email.setUrl(url);          
	            
	            String dateReceivedStr = hashMap.get("d:datereceived").toString();
	            email.setDateReceivedStr(dateReceivedStr);    
	            String subject = null;
	            String bstr = null;
	            String htmlstr = null;
	            if(hashMap.get("d:subject")!=null)
	            {
	            	subject = hashMap.get("d:subject").toString();
	            }
	            AppLogger.getLogger().debug("subject: " + subject);  
	            email.setSubject(subject);
	    
	            if(hashMap.get("d:to")!=null)
	            {
	                to = hashMap.get("d:to").toString();
	                email.setTo(to);
	            }
	            if(hashMap.get("d:importance")!=null)
	            {
	                importance = hashMap.get("d:importance").toString();
	                email.setImportance(importance);
	            }
	            if(hashMap.get("d:from")!=null)
	            {
	                from = hashMap.get("d:from").toString();
	                email.setFrom(from);
	            }
	            if(hashMap.get("d:cc")!=null)
	            {
	                cc = hashMap.get("d:cc").toString();      
	                email.setCc(cc);
	            }
	            if(hashMap.get("d:textdescription")!=null)
	            {
	                bstr = hashMap.get("d:textdescription").toString();
	            }
	            if(hashMap.get("d:htmldescription")!=null)
	            {
	                htmlstr = hashMap.get("d:htmldescription").toString();
	            }
	        
	            // Only "1" sets the flag; any other value leaves the DTO's default.
	            if(hashMap.get("d:read").toString().equals("1"))
	            {
	                email.setIsRead(true);
	            }
	          
	            if(hashMap.get("d:hasattachment").toString().equals("1"))
	            {
	    
	                email.setHasAttachment(true);   
                
	            }                 
	            else
	            {
	                email.setHasAttachment(false);              
	            }
	            
	            boolean isReservationMessage = hashMap.get("a:contentclass").toString().equals("urn:content-classes:calendarmessage");
	            email.setIsCalendarMessage(isReservationMessage);
	            
	            // A 10,500-character body keeps its first 10,000 characters plus " ...", which
	            // makes 10,004 characters.
	            if(bstr != null && bstr.length()>10000)
	            {
	            	bstr = bstr.substring(0, 10000 );
	            	bstr = bstr+" ...";
	            }
	
	            // The HTML is cleaned before the length check, so the 10,000 limit applies to the
	            // cleaned text.
	            htmlstr = EncodingUtils.cleanHtml(htmlstr);
	            if(htmlstr!=null && htmlstr.length()>10000)
	            {
	            	htmlstr = htmlstr.substring(0, 10000 );
	            	htmlstr = htmlstr+" ...";
	            }
	            
	            email.setBody(bstr);
	            email.setHtmlBody(htmlstr);         
	            Object bccObj = hashMap.get("d:bcc");
	            if(bccObj!=null)
	            {
	                bcc = bccObj.toString();
	                email.setBcc(bcc);
	            }
	            
	            resultArray.add(email);
	        }
	
	    }
	    
	    // Closes the session after every response has been read.
	    resource.close();
	    
	    AppLogger.getLogger().debug("iResultCount: "+ iResultCount);
	
	    
	}
	
	catch (URIException e)
	{
	    DavUtils.handleUriException(e, null);
	} catch (IOException e)
	{          
	    // The message joins getClass(), which prints "class jec.ews.email.ExchangeMailStore", then
	    // ".getEmailByUid" and then the cause's message, with no separator before the cause.
	    throw new ExchangeGeneralException(this.getClass() + "." + methodName +e.getMessage());
	}
	
	// Zero or several matches are logged at debug level and returned as they are; the caller has
	// to check the size.
	if(resultArray==null || resultArray.size()!=1)
	{
		AppLogger.getLogger().debug(
                "Arraylist size is not one, probebly email duplication.");
	}
	return resultArray;
	
	}

	/**
	 * Searches the folder for emails.
	 *
	 * @param senders HashSet of lower-case sender addresses, or null
	 * @param recipients HashSet of lower-case recipient addresses, or null
	 */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ArrayList searchEmails(Date receivedAfter, Date receivedBefore, HashSet senders, HashSet recipients,
                                  String subject, int fromRowNum, int toRowNum, int maxRows, Sorter sorter,
                                  Date lastModifiedAfter)
        throws ExchangeGeneralException
    {
        // Error messages from this method carry the prefix "getEmails".
        final String methodName = "getEmails";
        
        ArrayList resultArray = new ArrayList();
        
        WebdavResource resource = null;
        
        String to = null;
        String from = null;
        String importance = null;
        String cc = null;
        String bcc = null;
                
        // The first row of the Range header when maxRows is positive. It stays 0, so such a
        // request asks for rows 0 to maxRows-1.
        int pos=0;
        
        AppLogger.getLogger().debug("====getEmails: "+serverUrl+pathPrefix+mailboxName+""+inboxFolderName+""+userName+"XXXXXXX"+useSsl+useFormsAuth+useNtlm+owaAuthPath+domain);
        
        try
        {
            resource = DavUtils.openResource(serverUrl, pathPrefix, mailboxName, inboxFolderName, userName, password, useSsl, useFormsAuth, useNtlm, owaAuthPath, domain);
           
            HttpClient httpClient = resource.retrieveSessionInstance();
        
            String sFolderUrl = serverUrl + pathPrefix + "/" + mailboxName + "/" + inboxFolderName;
            AppLogger.getLogger().debug("sFolderUrl: " + sFolderUrl);
            
            // Both date bounds pass through DateConverter.convert before they are formatted into
            // the query.
            if(receivedAfter != null)
            {
                receivedAfter = DateConverter.convert(receivedAfter,null);
            }
            
            if(receivedBefore != null)
            {
                receivedBefore = DateConverter.convert(receivedBefore,null);
            }
            
            boolean stopLoop = false;
            do
            {
                String queryExtension = "";
	            // Adds a condition so that only items whose read flag is False match.
	            if(unreadOnly){
	        			 queryExtension = " AND \"urn:schemas:httpmail:read\"= False "; 
	            }     
               String sqlMethod = getSearchQueryHeader();
               // Every query excludes hidden items, and each non-null bound adds an AND clause.
               // Comparisons are written &gt; and &lt; because the SQL sits inside XML, and dates
               // are formatted from epoch milliseconds and cast to dateTime. Both date bounds are
               // strict, so an item received exactly at receivedAfter is excluded. Subject must
               // match exactly.
               String searchQuery = sqlMethod
                                    + "FROM \"" + sFolderUrl + "\" "
                                    + "WHERE \"DAV:ishidden\"=False "
                                    + queryExtension
                                    + ((receivedAfter != null)?("AND \"urn:schemas:httpmail:datereceived\" &gt; CAST(\""
                                    		+ DavUtils.formatDate(receivedAfter.getTime()) + "\" as 'dateTime') "):"")
                                    + ((receivedBefore != null)?("AND \"urn:schemas:httpmail:datereceived\" &lt; CAST(\""
                                    		+ DavUtils.formatDate(receivedBefore.getTime()) + "\" as 'dateTime') "):"")
                                    + ((lastModifiedAfter != null)?("AND \"DAV:getlastmodified\" &gt; CAST(\""
                                    		+ DavUtils.formatDate(lastModifiedAfter.getTime())
                                            + "\" as 'dateTime') "):"")
                            + ((subject!=null)?("AND \"urn:schemas:httpmail:subject\"='"+escapeQueryValue(subject)+"' "):"")
                                    + "ORDER BY \"urn:schemas:httpmail:datereceived\" ";
                // Only the two date-received sorter types add ASC or DESC. A null sorter or any
                // other type leaves the direction to the server.
                if(sorter != null)
                {
                    if(sorter.getType() == Sorter.DATE_RECEIVED_ASCENDING)
                    {
                        searchQuery = searchQuery + "ASC ";
                    }
                    else
                        if(sorter.getType() == Sorter.DATE_RECEIVED_DESCENDING)
                        {
                            searchQuery = searchQuery + "DESC ";
                        }
                }
                searchQuery = searchQuery + "</D:sql>"
                                    + "</D:searchrequest>";
                
                
                SearchMethod searchMethod = new SearchMethod(sFolderUrl,searchQuery);
                // A maxRows of 0 or less falls through to the explicit row range.
                if (maxRows > 0) 
                {
                	// With maxRows 50 and pos 0 the header is "rows=0-49". The explicit branch
                	// below sends fromRowNum 10 and toRowNum 19 as "rows=10-19", without checking
                	// that the end is not below the start.
                	searchMethod.addRequestHeader("Range", "rows=" + pos + "-" +
                			(pos + (maxRows - 1)));
                } 
                else if (fromRowNum >= 0) 
                {
                	searchMethod.addRequestHeader("Range", "rows=" + fromRowNum + "-" +
                			toRowNum);                                    
                } 
                else 
                {
                	AppLogger.getLogger().debug("not using range header");                        
                }
        
                int iResultCount = 0;
                int status = httpClient.executeMethod(searchMethod);
                
                DavUtils.checkStatusCode(status, null);
        
                // Filters are applied here, after the server has returned its rows, so a request
                // limited by Range can return fewer DTOs than rows requested.
                Enumeration urls = searchMethod.getAllResponseURLs();
                
                while (urls.hasMoreElements())
                {
                    iResultCount++;
        
                    String url = (String) urls.nextElement();
                    Enumeration properties = searchMethod.getResponseProperties(url);
                    HashMap hashMap = new HashMap();
        
                    while (properties.hasMoreElements())
                    {
                        Property prop = (Property)properties.nextElement();
                        hashMap.put(prop.getName(), prop.getPropertyAsString());
                        AppLogger.getLogger().debug("prop.getName() " + prop.getName());
                        AppLogger.getLogger().debug("prop.getPropertyAsString() " + prop.getPropertyAsString());
        
                    }
        
                    if (properties != null)
                    {
                    	// Set by any failed filter, and the item is then left out of the results.
                    	boolean skip = false; 
                        String uid = hashMap.get("a:uid").toString();
                        String email_from = (String) hashMap.get("d:from");
                        String email_to = (String) hashMap.get("d:to");
                        
                        if (senders != null) 
                        {
                        	// Only the first address in the From field is compared, lowercased, so
                        	// the senders set must hold lower-case addresses. An empty or
                        	// unparsable From skips the item.
                        	EmailAddressDTO[] fromDtos = ExchangeEmailDTO.parseExchangeEmailField(email_from);
                        	if (fromDtos == null || 
                        			fromDtos.length == 0 ||
                        			!senders.contains(fromDtos[0].getEmailAddress().toLowerCase())) 
                        	{
                        		// the sender is not in the filter senders list - skip this email
                        		skip = true;
                        	}
                        }
                        if (!skip && recipients != null) 
                        {
                        	// The item is kept if any To address, lowercased, is in recipients. Cc
                        	// and Bcc are not checked, and an unparsable To skips the item.
                        	EmailAddressDTO[] toDtos = ExchangeEmailDTO.parseExchangeEmailField(email_to);
                        	if (toDtos != null) 
                        	{
                        		boolean found = false;
                        		for (int j = 0; j < toDtos.length; j++) 
                        		{
                        			if (recipients.contains(toDtos[j].getEmailAddress().toLowerCase())) 
                        			{
                        				found = true;
                        				break;
                        			}
                        		}
                        		if (!found) 
                        		{
                        			skip = true;
                        		}
                        	}
                        	else 
                        	{
                        		skip = true;
                        	}
                        }
                        
    					// Folders in the searched folder are dropped. contentClass is required
    					// here and also sets the calendar flag below.
    					String contentClass = hashMap.get("a:contentclass").toString();
    					if (contentClass.equals("urn:content-classes:mailfolder")) 
    					{
    						skip = true;
    					}
                        
        				if (!skip) 
        				{
        					ExchangeEmailDTO email = new ExchangeEmailDTO();
        					
        					if(fetchFullEmail)
        					{
        						try
        						{
        							// Same handling as in getEmailByUid: a failure to fetch the
        							// full source is logged and the DTO is still built.
        							loadFullEmail(url, httpClient, email);
        							
        						}
        						catch (Exception e) 
        						{
        							AppLogger.getLogger().warn("failed to get FullEmail",e);
        						}
        					}
        					
        					email.setUid(uid);
        					// As in getEmailByUid, the URL form of the id comes from the response
        					// URL through DavUtils.
        					email.setUniqueIdForUrl(DavUtils.getUniqueIdForUrl(url));
        					email.setUrl(url);          
        					
        					String dateReceivedStr = hashMap.get("d:datereceived").toString();
        					email.setDateReceivedStr(dateReceivedStr);        				
        					
        					String subject2 = null;
        					String bstr = null;
        					String htmlstr = null;
        					if(hashMap.get("d:subject")!=null)
        					{
        						subject2 = hashMap.get("d:subject").toString();
        					}
        					AppLogger.getLogger().debug("subject: " + subject2);  
        					email.setSubject(subject2);
        					
        					if(hashMap.get("d:importance")!=null)
        					{
        						importance= hashMap.get("d:importance").toString();
        						email.setImportance(importance);
        					}
        		
        					if(hashMap.get("d:to")!=null)
        					{
        						to = hashMap.get("d:to").toString();
        						email.setTo(to);
        					}
        					if(hashMap.get("d:from")!=null)
        					{
        						from = hashMap.get("d:from").toString();
        						email.setFrom(from);
        					}
        					if(hashMap.get("d:cc")!=null)
        					{
        						cc = hashMap.get("d:cc").toString();      
        						email.setCc(cc);
        					}
        					if(hashMap.get("d:textdescription")!=null)
        					{
        						bstr = hashMap.get("d:textdescription").toString();
        					}
        					if(hashMap.get("d:htmldescription")!=null)
        					{
        						htmlstr = hashMap.get("d:htmldescription").toString();
        					}
        				
        					// Only "1" sets the read flag; otherwise the DTO default remains.
        					if(hashMap.get("d:read").toString().equals("1"))
        					{
        						email.setIsRead(true);
        					}
        				  
        					if(hashMap.get("d:hasattachment").toString().equals("1"))
        					{
        			
        						email.setHasAttachment(true);   
        					}                 
        					else
        					{
        						email.setHasAttachment(false);              
        					}
    					
        					boolean isReservationMessage = contentClass.equals("urn:content-classes:calendarmessage");
        					email.setIsCalendarMessage(isReservationMessage);
    					
        					// Bodies over 10,000 characters are cut and marked with " ...", as in
        					// getEmailByUid.
        					if(bstr != null && bstr.length()>10000)
        					{
        						bstr = bstr.substring(0, 10000 );
        						bstr = bstr+" ...";
        					}

        					// Cleaning comes before truncation, so the limit counts cleaned HTML.
        					htmlstr = EncodingUtils.cleanHtml(htmlstr);
        					if(htmlstr!=null && htmlstr.length()>10000)
        					{
        						htmlstr = htmlstr.substring(0, 10000 );
        						htmlstr = htmlstr+" ...";
        					}
        				
        					email.setBody(bstr);
        					email.setHtmlBody(htmlstr);         
        					Object bccObj = hashMap.get("d:bcc");
        					if(bccObj!=null)
        					{
        						bcc = bccObj.toString();
        						email.setBcc(bcc);
        					}
        				   
        					resultArray.add(email);
        				} // if (!skip) 
        			} // if (properties != null)
                } // while (urls.hasMoreElements())
                
                // the search runs once
                stopLoop = true;
                    
            }
            while(stopLoop == false);
            // Closes the session once the single pass of the loop has finished.
            resource.close();
            
        }
        
        catch (URIException e)
        {
            // URIException goes to DavUtils.handleUriException. Other IOExceptions are wrapped
            // with the class, "getEmails" and the message.
            DavUtils.handleUriException(e, null);
        } catch (IOException e)
        {          
            throw new ExchangeGeneralException(this.getClass() + "." + methodName +e.getMessage());
        }
        
        return resultArray;    
    }

	/**
	 * Passes maxRows -1 so that start and end become the Range header: start 0 and end 24 ask for
	 * "rows=0-24", which is 25 rows. A negative start sends no Range header at all.
	 */
	public ArrayList searchEmailsInRange(Date receivedAfter, Date receivedBefore,
			int start, int end)
	    throws ExchangeGeneralException
	{
		return this.searchEmails(receivedAfter, receivedBefore, null, null, null, start, end, -1, null, null);
	}
    
    /**
     * Opens the XML search request and the sql element and lists the selected properties, ending
     * with a space. Callers append FROM, WHERE and the closing "</D:sql></D:searchrequest>". The
     * selected properties are the keys the result parsing reads; a property left out of this list
     * is missing from the response map.
     */
    private String getSearchQueryHeader()
    {
        return "<?xml version=\"1.0\"?>"
               +"<D:searchrequest xmlns:D = \"DAV:\">" +
               "<D:sql>" +
               "SELECT \"DAV:uid\", \"urn:schemas:httpmail:from\", \"urn:schemas:httpmail:to\", " +
               "\"urn:schemas:httpmail:cc\", \"urn:schemas:httpmail:bcc\", " +
               "\"urn:schemas:httpmail:datereceived\", \"urn:schemas:httpmail:subject\", " +
               "\"urn:schemas:httpmail:textdescription\", \"urn:schemas:httpmail:htmldescription\", " +
               "\"urn:schemas:httpmail:read\", " +
               "\"urn:schemas:httpmail:hasattachment\",\"urn:schemas:httpmail:importance\"," +
               "\"DAV:getlastmodified\",\"DAV:contentclass\" ";
    }
}
