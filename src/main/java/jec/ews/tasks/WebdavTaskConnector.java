/*
 * Reads, updates, submits and removes task items stored as ".EML" resources in a mailbox's tasks
 * folder over WebDAV. Every public operation builds its own WebdavResource from the connection
 * fields through DavUtils.createResource and sends its requests on that resource's HttpClient
 * session. getTasks lists the folder and fetches a fixed property set for each item; getTaskById
 * fetches the same set for one item and maps it through mapToTask. The two update methods send a
 * PROPPATCH and then may call sendTask. The setters must be called before the operations they
 * should affect, because each operation reads the fields when it runs.
 */
package jec.ews.tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import jec.ExchangeGeneralException;
import jec.dto.ExchangeTaskDTO;
import jec.framework.exchange.methods.DeleteItemMethod;
import jec.framework.exchange.methods.ExchangePropPatchMethod;
import jec.framework.exchange.methods.MailSubmitMethod;
import jec.framework.exchange.methods.MoveItemMethod;
import jec.framework.exchange.methods.XmlPropPatchMethod;
import jec.framework.util.DavUtils;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpRecoverableException;
import org.apache.commons.httpclient.URIException;
import jec.utils.AppLogger;
import jec.utils.DateConverter;
import jec.utils.EncodingUtils;

import org.apache.webdav.lib.WebdavResource;

public class WebdavTaskConnector {
	private String baseUrl = null;
	private String prefix = null;
	private String mailbox = null;
	private String tasksFolderName = null;
	private String deletedFolderName=null;
	private String userName = null;	
	private String password = null;
	private String timezone = null;
	private boolean useSSL;
	/**
	 * Start of every ExchangeTaskDTO error message built here; the method name and cause are
	 * appended with no separator, giving for example "TaskHandler.getTasks" followed directly by
	 * the cause text.
	 */
	private String connectorName ="TaskHandler";
	private String domain = null;
	/**
	 * Default form-authentication path handed to DavUtils.createResource; setAuthPath replaces it.
	 */
	private String authPath = "/exchweb/bin/auth/owaauth.dll";	
	private boolean ignoreCertErrors = false;
	private boolean useFormAuth = false;

	/**
	 * Only stores the arguments and logs them at debug level with the password masked; no
	 * connection is opened until an operation runs.
	 */
	public WebdavTaskConnector(String baseUrl, String prefix, String mailbox, String tasksFolderName,String deletedFolderName,  String userName, 
			String password, String timezone, boolean useSSL){
		this.baseUrl = baseUrl;
		this.prefix = prefix;
		this.mailbox = mailbox;
		this.tasksFolderName = tasksFolderName;		
		this.deletedFolderName=deletedFolderName;
		this.userName = userName;
		this.password = password;
		this.timezone = timezone;
		this.useSSL = useSSL;
		AppLogger.getLogger().debug("============== Connector information ======================");
		AppLogger.getLogger().debug("base URL: " + this.baseUrl);
		AppLogger.getLogger().debug("userName: " + this.userName);
		AppLogger.getLogger().debug("password: XXXXXXXX");
		AppLogger.getLogger().debug("prefix: " + this.prefix);
		AppLogger.getLogger().debug("mailbox: " + this.mailbox);
		AppLogger.getLogger().debug("tasksFolderName: " + this.tasksFolderName);
		AppLogger.getLogger().debug("deletedFolderName: " + this.deletedFolderName);
		AppLogger.getLogger().debug("timezone: " + this.timezone);
		AppLogger.getLogger().debug("useSSL: " + useSSL);		
		AppLogger.getLogger().debug("===========================================================");
	}
	
	/**
	 * Returns one ExchangeTaskDTO for each non-hidden folder member whose property fetch gave a
	 * non-empty map; a member whose fetch throws is logged and skipped, so the caller gets a
	 * shorter list rather than an error.
	 */
	public ArrayList getTasks()throws ExchangeGeneralException{

		String sMethodName = "getTasks";
		ExchangeTaskDTO tDto;
		ArrayList taskList = new ArrayList();
		try{
			WebdavResource wdr = DavUtils.createResource(baseUrl, prefix, mailbox, tasksFolderName, userName, password,useSSL,ignoreCertErrors,useFormAuth, authPath, domain);				
			
			AppLogger.getLogger().debug("wdr created " + wdr.getPath());
            // Get the contents of the folder
			WebdavResource[] resources = wdr.listWebdavResources();
			// Built once and reused for every item in the loop below.
			Vector requestedProperties = new Vector();
			addRequestedProperties(requestedProperties);
			// Session of the folder resource, reused for each per-item property fetch.
			HttpClient httpclient = wdr.retrieveSessionInstance();
			String sTaskUrl = null;
			// Iterate over the items in the folder
            for (int i = 0; i < resources.length; i++) {
                WebdavResource resource = resources[i];
                // Hidden members are skipped before any request is made for them.
                if (resource.getIsHidden()) {
                    continue;
                }
                // Reset for each item so that a failed fetch leaves null and the item is dropped
                // by the check below.
                HashMap properties = null;
                try{
                	// The encoded path is kept, because it later supplies both the unique id and
                	// the URL of the DTO.
                	sTaskUrl = DavUtils.encodePath(resource.getPath());
                	properties = DavUtils.fetchProperties(httpclient, sTaskUrl, requestedProperties);
             	}catch(HttpException httpEx)
				{
					AppLogger.getLogger().warn(httpEx.getMessage(), httpEx);
				}
				catch(IOException ioEx)
				{
					AppLogger.getLogger().warn(ioEx.getMessage(), ioEx);
				}catch(ExchangeGeneralException egEx){
					AppLogger.getLogger().warn(egEx.getMessage(), egEx);
				}
				// An empty map is treated like a failed fetch, so the item is left out of the
				// list.
				if(properties!=null && properties.size()>0){
	                tDto = new ExchangeTaskDTO();
					tDto.setFrom(DavUtils.getProperty(properties, "d:from"));
					tDto.setSubject(DavUtils.getProperty(properties, "d:subject"));
					tDto.setDescription(DavUtils.getProperty(properties, "d:textdescription"));
					// When parseDate gives null the setter is not called, so the DTO keeps its own
					// default for that date.
					Date dCreationDate = DavUtils.parseDate(DavUtils.getProperty(properties, "a:creationdate")); 
					if(dCreationDate != null){
						tDto.setCreationDate(dCreationDate);
					}
					Date dLastModified = DavUtils.parseDate(DavUtils.getProperty(properties, "a:getlastmodified"));
					if(dLastModified != null){
						tDto.setLastModifiedDate(dLastModified);
					}
					tDto.setStatus(DavUtils.getProperty(properties, "e:status"));
					// Only the exact string "1" marks the task complete; any other value, such as
					// "0" or "true", gives false.
					if(DavUtils.getProperty(properties, "e:is_complete").equals("1")){
						tDto.setIsCompleted(true);
					}else{
						tDto.setIsCompleted(false);
					}
					tDto.setPercentComplete(DavUtils.getProperty(properties, "e:percentcomplete"));
					Date dStartDate = DavUtils.parseDate(DavUtils.getProperty(properties, "e:dtstart")); 
					if(dStartDate != null){
						tDto.setStartDate(dStartDate);
					}
					Date dDueDate = DavUtils.parseDate(DavUtils.getProperty(properties, "e:dtdue")); 
					if(dDueDate != null){
						tDto.setDueDate(dDueDate);
					}
					tDto.setPriority(DavUtils.getProperty(properties, "f:priority"));
					tDto.setCategories(DavUtils.parseCategories(DavUtils.getProperty(properties,"g:keywords-utf8")));			
					// The id is taken from the encoded URL as it stands, whereas getTaskById also
					// passes it through DavUtils.decodeId.
					tDto.setUniqueIdForUrl(DavUtils.extractUniqueId(sTaskUrl));
					tDto.setUrl(sTaskUrl);
	                taskList.add(tDto);				
				}
            }
            wdr.close();
		}catch(URIException uriEx)
		{
			// If handleUriException returns instead of throwing, the method goes on and returns
			// the tasks gathered so far.
			DavUtils.handleUriException(uriEx, null);
		}	  
		catch (IOException e) {
			throw new ExchangeGeneralException(connectorName + "." + sMethodName + e.getMessage());
		}	
		return taskList;
	}

	/**
	 * Updates the task item through a PROPPATCH with namespaced properties.
	 */
	public void updateTaskProperties(ExchangeTaskDTO tDto)throws ExchangeGeneralException{
		String sMethodName = "updateTask";
		HttpClient httpclient = null;
		int status = 0;		
		ExchangePropPatchMethod httppm = null;
		try{
			WebdavResource wdr = DavUtils.createResource(baseUrl, prefix, mailbox, tasksFolderName, userName, password,useSSL,ignoreCertErrors,useFormAuth, authPath, domain);				
			httpclient= wdr.retrieveSessionInstance();
			
			// The prefix gets a trailing slash only when non-empty: with prefix "ex" and mailbox
			// "box1" the folder URL is baseUrl + "ex/box1/" + encoded folder name, and without a
			// prefix it is baseUrl + "box1/" + folder name.
			String sPrefix = "";
			if (prefix != null && prefix.length() > 0)
				sPrefix = prefix + "/";
			
			String tasksFolderUrl = baseUrl+sPrefix+mailbox+"/"+EncodingUtils.encodeUrl(tasksFolderName);
			// Item URL is the folder URL plus the encoded unique id and ".EML", the same layout
			// sendTask and deleteTask build.
			String taskUrl = tasksFolderUrl+"/"+DavUtils.encodePath(tDto.getUniqueIdForUrl())+".EML";
			httppm = new ExchangePropPatchMethod(taskUrl);
			
			// The content class goes in as raw XML rather than through addProperty.
			httppm.addRawXml("<D:contentclass>urn:content-classes:task</D:contentclass>");
			
			if(tDto.getSubject() != null){
				// Each value is XML-escaped before it is put into the request body, and it carries
				// its own namespace prefix and URI.
				httppm.addProperty("subject", EncodingUtils.escapeXml(tDto.getSubject()),"mh", "urn:schemas:mailheader:");
			}
			
			//make sure to set to address
			if(tDto.getAssignEmail() != null){
				httppm.addProperty("to", EncodingUtils.escapeXml(tDto.getAssignEmail()),"mh", "urn:schemas:mailheader:");
			}
			if(tDto.getDescription() != null){
				httppm.addProperty("textdescription", EncodingUtils.escapeXml(tDto.getDescription()),"m", "urn:schemas:httpmail:");
			}
			
			if(tDto.getPriority() != null){
				httppm.addProperty("priority", EncodingUtils.escapeXml(tDto.getPriority()),"g", "http://schemas.microsoft.com/mapi/");
			}
			// Written on every call, so a DTO left at false marks the task incomplete on the
			// server.
			httppm.addProperty("is_complete",EncodingUtils.toBooleanString(tDto.isCompleted()),"e", "http://schemas.microsoft.com/exchange/tasks/");
			
			if(tDto.getPercentComplete() != null){
				httppm.addProperty("percentcomplete",EncodingUtils.escapeXml(tDto.getPercentComplete()),"e", "http://schemas.microsoft.com/exchange/tasks/");
			}
			
			// only status values from 0 to 4 are sent
			if(tDto.getStatus() != null){
				//need to make a conversion to an int
				try{
					// A non-numeric status only logs a warning, and a number outside 0..4 is
					// dropped silently; for example "5" is left out of the patch.
					int tStatus = Integer.parseInt(tDto.getStatus());
					if(tStatus >=0 && tStatus <=4){
						httppm.addProperty("status", EncodingUtils.escapeXml(tDto.getStatus()),"e", "http://schemas.microsoft.com/exchange/tasks/");
					}
				}catch(NumberFormatException nfEx){
					AppLogger.getLogger().warn("cant parse status field, this should be a String value of \"0\" -> \"3\" ");
				}
			}
			
			String dueDate;
			if(tDto.getDueDate() != null){
				// The date is first rendered in the connector's timezone, then reformatted by
				// formatDavDate before it is added.
				dueDate = DateConverter.convertToTimeZone(tDto.getDueDate(), timezone);
				dueDate = DavUtils.formatDavDate(dueDate,false);
				httppm.addProperty("dtdue", dueDate, "e", "http://schemas.microsoft.com/exchange/tasks/");
			}
			
			String startDate;
			if(tDto.getStartDate() != null){
				startDate = DateConverter.convertToTimeZone(tDto.getStartDate(), timezone);
				startDate = DavUtils.formatDavDate(startDate,false);
				httppm.addProperty("dtstart", startDate, "e", "http://schemas.microsoft.com/exchange/tasks/");
			}	
			
			// The message class is set on every update along with the content class.
			httppm.addProperty("outlookmessageclass", "IPM.Task", "e", "http://schemas.microsoft.com/exchange/");
			
			if((tDto.getCategories() != null) && (!tDto.getCategories().isEmpty()) ){
				Vector v = tDto.getCategories();
				// One keywords element holds an x:v child for each category, each escaped; the
				// list ["A","B"] gives
				// <ex:keywords-utf8><x:v>A</x:v><x:v>B</x:v></ex:keywords-utf8>.
				String sCategories = "<ex:keywords-utf8>";
				for( int i = 0 ; i < v.size() ; i ++ )
				{
					sCategories+="<x:v>"+EncodingUtils.escapeXml(String.valueOf(v.get(i)))+"</x:v>";
				}				
				sCategories+= "</ex:keywords-utf8>";
				httppm.addRawXml(sCategories);
			}		
			status= httpclient.executeMethod(httppm);
			// sendTask is reached only after checkStatus has returned for the patch.
			DavUtils.checkStatus(status, null);
			
			// Sending needs both an assignee address and the send flag; sendTask opens its own
			// resource and session.
			if(tDto.getAssignEmail() != null){
				if(tDto.isSendTask()){
					sendTask(tDto.getUniqueIdForUrl());
				}
			}
			wdr.close();
		}catch(URIException uriEx)
		{
			DavUtils.handleUriException(uriEx, null);
		}	  
		catch (IOException e) {
			throw new ExchangeGeneralException(connectorName + "." + sMethodName + e.getMessage());
		}	
	}
	
	/**
	 * Submits the task item through the mailbox submission URI.
	 */
	public void sendTask(String sTaskId)throws ExchangeGeneralException{
		String sMethodName = "sendTask";
		WebdavResource wdr = null;
		int status = 0;		
		MailSubmitMethod submitMethod = null;
		try{						
			wdr = DavUtils.createResource(baseUrl, prefix, mailbox, tasksFolderName, userName, password,useSSL,ignoreCertErrors,useFormAuth, authPath, domain);				
			String sPrefix = "";
			if (prefix != null && prefix.length() > 0)
				sPrefix = prefix + "/";
			String sMailboxUrl = baseUrl+sPrefix+mailbox;
			// The submission target is the mailbox URL plus the percent-encoded name
			// ##DavMailSubmissionURI##, where %23 is the URL escape for '#'.
			String sDavMailSubmissionURI = sMailboxUrl+"/%23%23DavMailSubmissionURI%23%23/";
			// sTaskId is expected unencoded, because encodePath is applied to it here.
			String sTaskUrl = sMailboxUrl+"/"+EncodingUtils.encodeUrl(tasksFolderName)+"/"+DavUtils.encodePath(sTaskId)+".EML";
				
		try{
			// The submit request takes the mailbox URL, the item URL and the submission URI.
			submitMethod = new MailSubmitMethod(sMailboxUrl, sTaskUrl, sDavMailSubmissionURI);
			wdr.retrieveSessionInstance().executeMethod(submitMethod);
			status = submitMethod.getStatusCode();
			DavUtils.checkStatus(status, null);
		}catch(HttpRecoverableException hrEx){
	    	throw new ExchangeGeneralException(connectorName + "." + sMethodName + hrEx.getMessage());
		}catch(HttpException httpEx){
			throw new ExchangeGeneralException(connectorName + "." + sMethodName + httpEx.getMessage());
		}catch(IOException ioEx){
			throw new ExchangeGeneralException(connectorName + "." + sMethodName + ioEx.getMessage());
		}				
		}catch (ExchangeGeneralException e){
			throw e;
		}
	}

	/**
	 * Moves the task to the deleted folder, or deletes it when the user is not the mailbox owner.
	 */
	public void deleteTask(String sTaskId)throws ExchangeGeneralException{
		String sMailbox = this.mailbox;
		
		WebdavResource wdr = null;
		try {
			wdr = DavUtils.createResource(baseUrl, prefix, sMailbox, tasksFolderName, userName, password,useSSL,ignoreCertErrors,useFormAuth, authPath, domain);
		} catch (ExchangeGeneralException e1) {
			throw e1;
		}
		int status = 0;		
	    	    
   		try{	        			
   			String sPrefix = "";
   			if (prefix != null && prefix.length() > 0)
   				sPrefix = prefix + "/";
   			String sTaskUrl = baseUrl+sPrefix+sMailbox+"/"+EncodingUtils.encodeUrl(tasksFolderName)+"/"+DavUtils.encodePath(sTaskId)+".EML";        												
   			String sDeletedFolderUrl = baseUrl+sPrefix+sMailbox+"/"+EncodingUtils.encodeUrl(deletedFolderName)+"/";
   			// Server-relative path of the tasks folder, without baseUrl, handed to MoveItemMethod
   			// along with the full item and target URLs.
   			String sAbsoluteUrl = "/"+sPrefix+sMailbox+"/"+EncodingUtils.encodeUrl(tasksFolderName);
   			// the item is only moved when the user name matches the mailbox
   			if(userName.equals(mailbox)){
   				MoveItemMethod moveMethod = new MoveItemMethod(sAbsoluteUrl,sTaskUrl, sDeletedFolderUrl);
   				wdr.retrieveSessionInstance().executeMethod(moveMethod);
   				status = moveMethod.getStatusCode();
   			}else{
   				AppLogger.getLogger().warn("username is different then mailbox, trying delete");
   				// This branch removes the item outright instead of moving it to the deleted
   				// folder.
   				DeleteItemMethod deleteMethod = new DeleteItemMethod(sTaskUrl);
   				wdr.retrieveSessionInstance().executeMethod(deleteMethod);
   				status = deleteMethod.getStatusCode();
   			}

   			// The status of whichever branch ran is checked in the same way.
   			DavUtils.checkStatus(status, null);
	   	}catch (HttpRecoverableException e){	    				  
			// Transport failures become ExchangeGeneralException carrying "TaskHandler.deleteTask"
			// followed by the cause message.
			throw new ExchangeGeneralException(connectorName + ".deleteTask" + e.getMessage());
   		}catch (HttpException e) {
			throw new ExchangeGeneralException(connectorName + ".deleteTask" + e.getMessage());
		} catch (IOException e) {
			throw new ExchangeGeneralException(connectorName + ".deleteTask" + e.getMessage());
		}
	}
	
	/**
	 * Returns the mapped DTO of one item, or null when the property fetch failed and was logged.
	 */
	public ExchangeTaskDTO getTaskById(String sTaskId)throws ExchangeGeneralException{
		ExchangeTaskDTO tDto = null; 
		String sMethodName = "getEventById";
		HttpClient httpclient = null;
		String sTaskUrl = null;
		try{
			
			WebdavResource wdr = DavUtils.createResource(baseUrl, prefix, mailbox, tasksFolderName, userName, password,useSSL,ignoreCertErrors,useFormAuth, authPath, domain);				
			httpclient= wdr.retrieveSessionInstance();
			
			String sPrefix = "";
			if (prefix != null && prefix.length() > 0)
				sPrefix = prefix + "/";
			
			// This URL is built unencoded for logging; the request URL below is rebuilt by
			// encoding the whole folder URL, whereas the update methods encode only the folder
			// name.
			String sTasksFolderUrl = baseUrl+sPrefix+mailbox+"/"+tasksFolderName;
			
			sTaskUrl = sTasksFolderUrl+"/"+sTaskId+".EML";
			AppLogger.getLogger().debug("taskUrl before encoding: " + sTaskUrl);
			sTaskUrl = EncodingUtils.encodeUrl(sTasksFolderUrl) +"/"+ DavUtils.encodePath(sTaskId) +".EML";
			AppLogger.getLogger().debug("taskUrl after encoding: " + sTaskUrl);
		}catch(URIException uriEx)
		{
			DavUtils.handleUriException(uriEx, null);
		}	  
		catch (IOException e) {
			throw new ExchangeGeneralException(connectorName + "." + sMethodName + e.getMessage());
		}		
    		
		// Stays null if the fetch below throws, which makes the method return null.
		HashMap properties = null;
	
		Vector requestedProperties = new Vector();
		addRequestedProperties(requestedProperties);

		try{
			// prepareUrl is applied on top of the encoding done above before the fetch.
			String sQueryUrl = DavUtils.prepareUrl(sTaskUrl);
			AppLogger.getLogger().debug(sQueryUrl);
			properties = DavUtils.fetchProperties(httpclient,sQueryUrl,requestedProperties);
		}catch(HttpException httpEx2)
		{
			AppLogger.getLogger().warn(httpEx2.getMessage(), httpEx2);
		}
		catch(IOException ioEx)
		{
			AppLogger.getLogger().warn(ioEx.getMessage(), ioEx);
		}catch(ExchangeGeneralException egEx){
			AppLogger.getLogger().warn(egEx.getMessage(), egEx);
		}
		// Unlike getTasks, an empty map still produces a DTO here.
		if(properties!=null){		
			tDto = mapToTask(properties);
	     	AppLogger.getLogger().debug("sEventUrl: "+sTaskUrl);
	     	// The id is extracted from the encoded URL and then decoded with DavUtils.decodeId
	     	// before it is stored.
	     	tDto.setUniqueIdForUrl(DavUtils.decodeId(DavUtils.extractUniqueId(sTaskUrl)));
	     	tDto.setUrl(sTaskUrl);
		}	
		return tDto;
	}

	/**
	 * Adds the WebDAV properties requested for each task.
	 */
	private void addRequestedProperties(Vector requestedProperties){
		// The twelve names requested here are read back under prefixed keys such as d:subject and
		// e:status in getTasks and mapToTask, so a property added here also needs a read there.
		requestedProperties.add("urn:schemas:httpmail:subject");
		requestedProperties.add("urn:schemas:httpmail:from");
		requestedProperties.add("DAV:creationdate");
		requestedProperties.add("DAV:getlastmodified");
		requestedProperties.add("urn:schemas:httpmail:textdescription");		
		requestedProperties.add("http://schemas.microsoft.com/exchange/tasks/is_complete");
		requestedProperties.add("http://schemas.microsoft.com/exchange/tasks/dtdue");
		requestedProperties.add("http://schemas.microsoft.com/exchange/tasks/percentcomplete");
		requestedProperties.add("http://schemas.microsoft.com/exchange/tasks/dtstart");
		requestedProperties.add("http://schemas.microsoft.com/exchange/tasks/status");
		requestedProperties.add("http://schemas.microsoft.com/mapi/priority");
		requestedProperties.add("http://schemas.microsoft.com/exchange/keywords-utf8");
	}

	/**
	 * Same mapping as the loop in getTasks, but the unique id and URL are left for the caller to
	 * set.
	 */
	private ExchangeTaskDTO mapToTask(HashMap properties){
		ExchangeTaskDTO tDto = new ExchangeTaskDTO();
		tDto.setFrom(DavUtils.getProperty(properties, "d:from"));
		tDto.setSubject(DavUtils.getProperty(properties, "d:subject"));
		tDto.setDescription(DavUtils.getProperty(properties, "d:textdescription"));
		Date dCreationDate = DavUtils.parseDate(DavUtils.getProperty(properties, "a:creationdate")); 
		if(dCreationDate != null){
			tDto.setCreationDate(dCreationDate);
		}
		Date dLastModified = DavUtils.parseDate(DavUtils.getProperty(properties, "a:getlastmodified"));
		if(dLastModified != null){
			tDto.setLastModifiedDate(dLastModified);
		}
		tDto.setStatus(DavUtils.getProperty(properties, "e:status"));
		// Only the exact string "1" counts as complete; any other value gives false.
		if(DavUtils.getProperty(properties, "e:is_complete").equals("1")){
			tDto.setIsCompleted(true);
		}else{
			tDto.setIsCompleted(false);
		}
		tDto.setPercentComplete(DavUtils.getProperty(properties, "e:percentcomplete"));
		Date dStartDate = DavUtils.parseDate(DavUtils.getProperty(properties, "e:dtstart")); 
		if(dStartDate != null){
			tDto.setStartDate(dStartDate);
		}
		Date dDueDate = DavUtils.parseDate(DavUtils.getProperty(properties, "e:dtdue")); 
		if(dDueDate != null){
			tDto.setDueDate(dDueDate);
		}
		tDto.setPriority(DavUtils.getProperty(properties, "f:priority"));
		tDto.setCategories(DavUtils.parseCategories(DavUtils.getProperty(properties,"g:keywords-utf8")));
		return tDto;
	}
	
	/**
	 * Each setter takes effect on the next operation, since every operation passes the current
	 * field values to DavUtils.createResource.
	 */
	public void setDomain(String domain)
	{
		this.domain = domain;
	}
	
	public void setAuthPath(String authPath)
	{
		this.authPath = authPath;
	}

	public void setIgnoreCertErrors(boolean bIgnoreCertErrors)
	{
		this.ignoreCertErrors = bIgnoreCertErrors;
	}
	
	public void setUseFormAuth(boolean bUseFormAuth)
	{
		this.useFormAuth = bUseFormAuth;
	}

	/**
	 * Updates the task item through a PROPPATCH built from raw XML elements.
	 */
	public void updateTask(ExchangeTaskDTO tDto)throws ExchangeGeneralException{
		String sMethodName = "updateTask";
		HttpClient httpClient = null;
		int status = 0;
		try{
			WebdavResource wdr = DavUtils.createResource(baseUrl, prefix, mailbox, tasksFolderName, userName, password,useSSL,ignoreCertErrors,useFormAuth, authPath, domain);
			httpClient = wdr.retrieveSessionInstance();
			String sPrefix = "";
			if (prefix != null && prefix.length() > 0){
				sPrefix = prefix + "/";
			}
			String tasksFolderUrl = baseUrl + sPrefix + mailbox+"/"+ EncodingUtils.encodeUrl(tasksFolderName);
			String taskUrl = tasksFolderUrl + "/" + DavUtils.encodePath(tDto.getUniqueIdForUrl()) + ".EML";
			XmlPropPatchMethod ws;
			ws = new XmlPropPatchMethod(taskUrl);
			// The content class and message class are added on every call.
			ws.addXml("<g:contentclass>urn:content-classes:task</g:contentclass>");
			ws.addXml("<e:outlookmessageclass>IPM.Task</e:outlookmessageclass>");
			
			if(tDto.getSubject() != null){
				String strSub = EncodingUtils.escapeXml(tDto.getSubject());
				ws.addXml("<mail:subject>"+strSub+"</mail:subject>");
			}
			
			if(tDto.getDescription()!= null){
				String strDesc = EncodingUtils.escapeXml(tDto.getDescription());
				// The description is written to htmldescription here, not textdescription as in
				// updateTaskProperties.
				ws.addXml("<mail:htmldescription>"+strDesc+"</mail:htmldescription>");
			}
			if(tDto.getPriority() != null){
				String strPrio = EncodingUtils.escapeXml(tDto.getPriority());
				ws.addXml("<mapi:priority>"+strPrio+"</mapi:priority>");
			}
			
			String strStartDate = null;
			
			if(tDto.getStartDate() != null){
				strStartDate = DateConverter.convertToTimeZone(tDto.getStartDate(), timezone);
				strStartDate = DavUtils.formatDavDate(strStartDate,false);
				// The same formatted start date is written under two tag-named properties, both
				// typed dateTime.tz; strStartDate is also reused for the reminder below.
				ws.addXml("<h:0x8104 dt:dt=\"dateTime.tz\">"+strStartDate+"</h:0x8104>");
				ws.addXml("<i:0x8516 dt:dt=\"dateTime.tz\">"+strStartDate+"</i:0x8516>");
			}
				
			if(tDto.getDueDate() != null){
				String strDueDate = DateConverter.convertToTimeZone(tDto.getDueDate(), timezone);
				strDueDate = DavUtils.formatDavDate(strDueDate,false);
				
				ws.addXml("<h:0x8105 dt:dt=\"dateTime.tz\">"+strDueDate+"</h:0x8105>");
				ws.addXml("<i:0x8517 dt:dt=\"dateTime.tz\">"+strDueDate+"</i:0x8517>");
			}
			
			if(tDto.getPercentComplete() != null){
				String strPerComp =EncodingUtils.escapeXml(tDto.getPercentComplete());
				
				ws.addXml("<t:percentcomplete>"+strPerComp+"</t:percentcomplete>");
				// Percent complete is written both as a named element and as a float-typed tag
				// property, from the same escaped value.
				ws.addXml("<h:0x8102 dt:dt=\"float\">"+strPerComp+"</h:0x8102>");
			}
			
			if(tDto.getStatus() != null){
				try{
					// Any parsable integer is sent, with no 0..4 range check; the parsed int is
					// written, so "02" is sent as 2.
					int tStatus = Integer.parseInt(tDto.getStatus());
					ws.addXml("<h:0x8101 dt:dt=\"int\">"+tStatus+"</h:0x8101>");
				}catch(NumberFormatException nfEx){
					AppLogger.getLogger().warn("cant parse status field, this should be a String value of \"0\" -> \"3\" ");
				}
			}
			// Importance repeats the priority value and is written only when a priority is set.
			if(tDto.getPriority() != null){
				// The header importance element gets the same escaped value as the priority
				// element above.
				ws.addXml("<header:importance>"+EncodingUtils.escapeXml(tDto.getPriority())+"</header:importance>");
			}
			
			if(tDto.isReminder()){
				ws.addXml("<i:0x8503 dt:dt=\"boolean\">1</i:0x8503>");
				// without a reminder date the start date is used
				if(tDto.getReminderDate() == null){
					ws.addXml("<mapi:remindertime>"+strStartDate+"</mapi:remindertime>");
				}else{
					// The reminder date is converted and formatted in the same way as the start
					// and due dates.
					String strReminderDate = DateConverter.convertToTimeZone(tDto.getReminderDate(), timezone);
					strReminderDate = DavUtils.formatDavDate(strReminderDate,false);
					ws.addXml("<mapi:remindertime>"+ strReminderDate +"</mapi:remindertime>");
				}
				
			}
			
			if((tDto.getCategories() != null) && (!tDto.getCategories().isEmpty()) ){
				Vector v = tDto.getCategories();
				// Same structure as in updateTaskProperties, but the element uses the prefix e
				// instead of ex.
				String sCategories = "<e:keywords-utf8>";
					for( int i = 0 ; i < v.size() ; i ++ )
					{
						sCategories+="<x:v>"+EncodingUtils.escapeXml(String.valueOf(v.get(i)))+"</x:v>";
					}				
					sCategories+= "</e:keywords-utf8>";
					ws.addXml(sCategories);
			}		
			
			if(tDto.getAssignEmail()!= null){
				String strAssignEmail = EncodingUtils.escapeXml(tDto.getAssignEmail());
				// The assignee is added last as the to header; the same address gates sendTask
				// after the patch.
				ws.addXml("<header:to>"+strAssignEmail+"</header:to>");
			}		
			
			//MAKE THE PATCH CALL
			status = httpClient.executeMethod(ws);
			// sendTask is reached only after checkStatus has returned for the patch.
			DavUtils.checkStatus(status, null);
			
			if(tDto.getAssignEmail() != null){
				if(tDto.isSendTask()){
					sendTask(tDto.getUniqueIdForUrl());
				}
			}
			wdr.close();
		}catch(URIException uriEx)
		{
			DavUtils.handleUriException(uriEx, null);
		}	  
		catch (IOException e) {
			throw new ExchangeGeneralException(connectorName + "." + sMethodName + e.getMessage());
		}	
	}
}
