/*
 * Reads, updates and deletes task items in one mailbox's tasks folder over WebDAV. The constructor
 * stores the connection settings, and each public method uses them to open its own folder resource
 * through ExchangeUtil.getWRFolder and send its requests on that resource's HttpClient session.
 * getTasks lists the folder, PROPFINDs each visible item and builds ExchangeTaskDTOs whose dates
 * are shifted by the configured time zone and whose uniqueIdForUrl is cut from the item URL.
 * updateTask turns that id back into an item URL for a PROPPATCH, and deleteTask MOVEs the item
 * into the deleted-items folder. I/O failures surface as ExchangeGeneralException.
 */
package jec.engine.task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import jec.ExchangeGeneralException;
import jec.dto.ExchangeTaskDTO;
import jec.framework.exchange.webdav.BMoveMethod;
import jec.framework.exchange.webdav.BPropPatchMethod;
import jec.framework.util.ExchangeUtil;
import jec.framework.util.StringUtil;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpRecoverableException;
import org.apache.commons.httpclient.URIException;
import jec.utils.AppLogger;
import jec.utils.DateUtils;

import org.apache.webdav.lib.WebdavResource;

public class TaskHandler
{
	 
	
	/****************** Members ********************************/	

	private String _url;
	/**
	 * Optional path segment between the base URL and the mailbox; when null or empty, updateTask
	 * and deleteTask leave it out of the URLs they build.
	 */
	private String _prefix;
	private String _mailbox;
	private String _tasksFolderName;
	/**
	 * Destination folder for deleteTask, which moves items rather than erasing them.
	 */
	private String _deletedFolderName;
	private String _username;
	private String _password;
	/**
	 * Passed to DateUtils so dates are shifted one way on read in getTasks and the other way on
	 * write in updateTask.
	 */
	private String _timeZone;
	private boolean _useSSL;
	
	/****************** Constants *******************************/
	
	private String c_ksClassName = "TaskHandler";
	
	
	/***************** Constructors *****************************/
	public TaskHandler(String url, String prefix, String mailbox, String tasksFolderName, String deletedFolderName, String username, String password, String timezone, boolean useSSL)
	{
		_url = url;
		_prefix = prefix;
		_mailbox =  mailbox;
		_tasksFolderName = tasksFolderName;
		_deletedFolderName = deletedFolderName;
		_username = username;
		_password = password;
		_timeZone = timezone;
		_useSSL = useSSL;
		
		AppLogger.getLogger().debug("============== Connector information ======================");
		AppLogger.getLogger().debug("base URL: " + _url);	
		AppLogger.getLogger().debug("userName: " + _username);
		// The password is stored but never written to the log.
		AppLogger.getLogger().debug("password: XXXXXXXX");
		AppLogger.getLogger().debug("prefix: " + _prefix);
		AppLogger.getLogger().debug("mailbox: " + _mailbox);
		AppLogger.getLogger().debug("tasksFolderName: " + _tasksFolderName);
		AppLogger.getLogger().debug("deletedFolderName: " + _deletedFolderName);
		AppLogger.getLogger().debug("timezone: " + _timeZone);
		AppLogger.getLogger().debug("useSSL: " + useSSL);
		AppLogger.getLogger().debug("===========================================================");
	}
	
	
	/***************** Methods **********************************/
	
	public ArrayList getTasks() throws ExchangeGeneralException
	{
		final String ksMethodName = "getTasks";

		ArrayList tasksArrayList = new ArrayList();
		try
		{			
			WebdavResource wdr = ExchangeUtil.getWRFolder(_url, _prefix, _mailbox, _tasksFolderName, _username, _password, _useSSL);
			AppLogger.getLogger().debug("wdr created " + wdr.getPath());
			// Each child of the tasks folder is a candidate task item.
			WebdavResource[] aResources = wdr.listWebdavResources();
			WebdavResource currentResource = null;
			
			ExchangeTaskDTO task = null;
			// Property names requested for every item; the result map is read back below under
			// prefixed keys such as d:subject and e:status, so a property added here also needs a
			// matching lookup.
			Vector vec = new Vector();
			vec.add("urn:schemas:httpmail:subject");
			vec.add("urn:schemas:httpmail:from");
			vec.add("DAV:creationdate");
			vec.add("DAV:getlastmodified");
			vec.add("urn:schemas:httpmail:textdescription");
			vec.add("http://schemas.microsoft.com/exchange/tasks/is_complete");
			vec.add("http://schemas.microsoft.com/exchange/tasks/dtdue");
			vec.add("http://schemas.microsoft.com/exchange/tasks/percentcomplete");
			vec.add("http://schemas.microsoft.com/exchange/tasks/dtstart");
			vec.add("http://schemas.microsoft.com/exchange/tasks/status");
			vec.add("http://schemas.microsoft.com/mapi/priority");
			
			
			// One session serves every per-item PROPFIND, so the loop does not reconnect per item.
			HttpClient httpClient = wdr.retrieveSessionInstance();
			
			String taskURL = null;
		
			for (int i = 0; i < aResources.length; i++)
			{
				currentResource = aResources[i];
				
				// Hidden items are skipped and never become tasks.
				if(!currentResource.getIsHidden())
				{
					HashMap hmResultProperties = null;
					// A failure on one item is only logged and leaves the map null, so that item
					// is dropped while the rest of the folder is still read.
					try
					{  
						taskURL = ExchangeUtil.encodeUrl(currentResource.getPath());
						hmResultProperties = ExchangeUtil.propfindMethod(httpClient, taskURL, vec);
					}
					catch(HttpException ex)
					{
						AppLogger.getLogger().warn(ex.getMessage(), ex);
					}
					catch(IOException ex)
					{
						AppLogger.getLogger().warn(ex.getMessage(), ex);
					}
					catch(ExchangeGeneralException ex)
					{
						AppLogger.getLogger().warn(ex.getMessage(), ex);
					}
					
					// A null or empty property map produces no DTO.
					if(hmResultProperties!= null && hmResultProperties.size()>0)
					{
						task = new ExchangeTaskDTO();
						// The uid keeps the full encoded path, while uniqueIdForUrl below keeps
						// only the item name.
						task.setUid(ExchangeUtil.encodeUrl(currentResource.getPath()));
						task.setFrom(ExchangeUtil.getHashmapValueAsStr(hmResultProperties, "d:from"));
						task.setSubject(ExchangeUtil.getHashmapValueAsStr(hmResultProperties, "d:subject"));
						task.setTextDescription(ExchangeUtil.getHashmapValueAsStr(hmResultProperties, "d:textdescription"));
						
						String creationDateStr = ExchangeUtil.getHashmapValueAsStr(hmResultProperties, "a:creationdate");
						Date creationDateNoTz = ExchangeUtil.getDate(creationDateStr);
						// A date that ExchangeUtil.getDate cannot turn into a Date leaves that DTO
						// field unset.
						if(creationDateNoTz!=null)
							task.setCreationDate(DateUtils.getTZCorrectionDateForExchangeGet(creationDateNoTz, _timeZone));
						
						
						String lastModifiedDateStr = ExchangeUtil.getHashmapValueAsStr(hmResultProperties, "a:getlastmodified");
						Date lastModifiedDateNoTz = ExchangeUtil.getDate(lastModifiedDateStr);
						if(lastModifiedDateNoTz!=null)
							task.setLastModifiedDate(DateUtils.getTZCorrectionDateForExchangeGet(lastModifiedDateNoTz, _timeZone));
						
						task.setStatus(ExchangeUtil.getHashmapValueAsStr(hmResultProperties, "e:status"));
						String isCompleted = ExchangeUtil.getHashmapValueAsStr(hmResultProperties, "e:is_complete");
						
						// Only the exact string "1" marks the task complete; any other value, such
						// as "0", yields false.
						if(isCompleted.equals("1"))
							task.setIsCompleted(true);
						else
							task.setIsCompleted(false);
							
						task.setPercentComplete(ExchangeUtil.getHashmapValueAsStr(hmResultProperties, "e:percentcomplete"));
	
						String startDateStr = ExchangeUtil.getHashmapValueAsStr(hmResultProperties, "e:dtstart");
						Date startDateNoTz = ExchangeUtil.getDate(startDateStr);
						if(startDateNoTz!=null)
							task.setStartDate(DateUtils.getTZCorrectionDateForExchangeGet(startDateNoTz, _timeZone));
						
						String dueDateStr = ExchangeUtil.getHashmapValueAsStr(hmResultProperties, "e:dtdue");
						Date dueDateNoTz = ExchangeUtil.getDate(dueDateStr);
						if(dueDateNoTz!=null)
							task.setDueDate(DateUtils.getTZCorrectionDateForExchangeGet(dueDateNoTz, _timeZone));
						
						task.setPriority(ExchangeUtil.getHashmapValueAsStr(hmResultProperties, "f:priority"));
						// taskURL still holds the current item's encoded path from the PROPFIND
						// above.
						task.setUniqueIdForUrl(getTaskUniqueIDFromURL(taskURL));
						tasksArrayList.add(task);
					}
				}
				
				
			}
			wdr.close();			
		}	
        catch ( URIException urie)
        {
        	// URI problems are handed to ExchangeUtil; if that call returns, the list gathered so
        	// far is returned.
        	ExchangeUtil.handleURIException(urie, null);
        }
        catch (IOException ioe)
        {
        	throw new ExchangeGeneralException(c_ksClassName +"." + ksMethodName + ioe.getMessage());
        }
		return tasksArrayList;

	}
	
	
	/**
	 * Applies the DTO's fields to an existing item found through its uniqueIdForUrl; only fields
	 * that are set are sent, plus a few that are always written.
	 */
	public void updateTask(ExchangeTaskDTO exTask) throws ExchangeGeneralException
	{
		final String ksMethodName = "updateTask";
		String sTaskUrl = null;
		
		int iStatusCode = 0;
		
		try
		{
			WebdavResource wrFolder = ExchangeUtil.getWRFolder(_url, _prefix, _mailbox, _tasksFolderName, _username, _password, _useSSL);
			HttpClient httpClient = wrFolder.retrieveSessionInstance();

			String sPrefix="";
			if(_prefix!=null && _prefix.length()>0)
				sPrefix = _prefix + "/";
			
			// Example: with no prefix, mailbox "user1" and folder "My Tasks", this yields _url +
			// "user1/My Tasks", and the next step turns the space into "%20".
			String sFolderUrl =_url + sPrefix + _mailbox + "/" + _tasksFolderName;
			sFolderUrl = sFolderUrl.replaceAll("\\s", "%20");
			// Appending ".EML" to the id rebuilds the item name that getTaskUniqueIDFromURL
			// stripped.
			sTaskUrl =  sFolderUrl + "/" + exTask.getUniqueIdForUrl() + ".EML";		
			BPropPatchMethod patchMethod = new BPropPatchMethod(sTaskUrl);
			
			// Null fields are left out of the PROPPATCH, so the stored values for them stay as
			// they are.
			if(exTask.getSubject()!=null )
				patchMethod.addPropertyToSet("subject", StringUtil.getEmptyStringIfNull(exTask.getSubject()), "m", "urn:schemas:httpmail:");
			
			if(exTask.getTextDescription()!=null )
				patchMethod.addPropertyToSet("textdescription", StringUtil.getEmptyStringIfNull(exTask.getTextDescription()), "m", "urn:schemas:httpmail:");
			
			if(exTask.getPriority()!=null )
				patchMethod.addPropertyToSet("priority", StringUtil.getEmptyStringIfNull(exTask.getPriority()), "g", "http://schemas.microsoft.com/mapi/");
			
			// Completion is always written, as "1" or "0" from the DTO's boolean.
			patchMethod.addPropertyToSet("is_complete", StringUtil.boolean2NumericString(exTask.isCompleted()), "e", "http://schemas.microsoft.com/exchange/tasks/");
			
			if(exTask.getPercentComplete()!=null )
				patchMethod.addPropertyToSet("percentcomplete", StringUtil.getEmptyStringIfNull(exTask.getPercentComplete()), "e", "http://schemas.microsoft.com/exchange/tasks/");
			
			if(exTask.getStatus()!=null )
			{
				
				try
				{
					// Only statuses 0 to 3 are sent; another number such as 5 is dropped without a
					// log line, and non-numeric text is only logged.
					int status = Integer.parseInt(exTask.getStatus());
					if(status >= 0 && status<=3)
						patchMethod.addPropertyToSet("status", StringUtil.getEmptyStringIfNull(exTask.getStatus()), "e", "http://schemas.microsoft.com/exchange/tasks/");
				}
				catch(NumberFormatException ex)
				{
					AppLogger.getLogger().warn("cant parse status field, this should be a String value of \"0\" -> \"3\" ");
				}
				
			}
			if(exTask.getDueDate()!=null)
			{
				// The write-side time zone correction, the counterpart of the Get correction
				// applied in getTasks.
				Date dueDate = DateUtils.getTZCorrectionDateForExchangeSet(exTask.getDueDate(), _timeZone);
				patchMethod.addPropertyToSet("dtdue", ExchangeUtil.getFormattedDate(dueDate, false), "e", "http://schemas.microsoft.com/exchange/tasks/");
			}
			if(exTask.getStartDate()!=null)
			{	
				Date startDate = DateUtils.getTZCorrectionDateForExchangeSet(exTask.getStartDate(), _timeZone);
				patchMethod.addPropertyToSet("dtstart", ExchangeUtil.getFormattedDate(startDate, false), "e", "http://schemas.microsoft.com/exchange/tasks/");
			}
			// The message class is written on every update, whatever the DTO holds.
			patchMethod.addPropertyToSet("outlookmessageclass", "IPM.Task", "e", "http://schemas.microsoft.com/exchange/");
			
				iStatusCode = httpClient.executeMethod(patchMethod);
			
        	// The HTTP status of the PROPPATCH is checked by ExchangeUtil, which decides whether
        	// it counts as a failure.
        	ExchangeUtil.handleReturnCode(iStatusCode, null);
        	wrFolder.close();
        	
		}
		catch ( URIException urie)
        {
            ExchangeUtil.handleURIException(urie, null);
        }
        catch (IOException ioe)
        {
        	throw new ExchangeGeneralException(c_ksClassName +"." + ksMethodName + ioe.getMessage());

        }
	}
	
	/**
	 * Returns the item name that follows the tasks folder in the URL, without its ".eml" suffix.
	 */
	private String getTaskUniqueIDFromURL(String url)
	{
		// Example: "/exchange/user1/Tasks/Call%20back.EML" split on "Tasks" gives
		// "/Call%20back.EML", lowercased to "/call%20back.eml", cut at ".eml" to "/call%20back",
		// then the leading slash is dropped to give "call%20back".
		String[] strs = url.split(_tasksFolderName);
		String uniqueID = null;
		
		// If the folder name is not found in the URL, the result is null and an error is logged.
		if(strs.length > 1 )
		{	
			uniqueID = strs[1].toLowerCase().split(".eml")[0];
			uniqueID = uniqueID.substring(1);
			AppLogger.getLogger().debug("uniqueID: " + uniqueID);
		}
		else
		{
			AppLogger.getLogger().error("UniqueIDForUrl is null");
		}				

		return uniqueID;
	}
	
	/**
	 * Moves the item into the deleted folder rather than removing it. HTTP and I/O failures reach
	 * the caller as ExchangeGeneralException.
	 */
	public void deleteTask(String taskFileName) throws ExchangeGeneralException
	{
		String sMailboxName = _mailbox;
		
		WebdavResource wdr = null;
		try
		{			
			// This folder resource uses the same prefix and mailbox as the move URLs below, and
			// as getTasks and updateTask.
			wdr = ExchangeUtil.getWRFolder(_url, _prefix, sMailboxName, _tasksFolderName, _username, _password, _useSSL);
		}
		catch (ExchangeGeneralException ex)
		{
			// The folder lookup's exception goes to the caller unchanged.
			throw ex;
		}
		
		String sPrefix="";
		if(_prefix!=null && _prefix.length()>0)
			sPrefix = _prefix + "/";
		
		String itemLocationURL = _url + sPrefix + sMailboxName +
			  "/"+_tasksFolderName +"/"+taskFileName+".EML";

		// The destination is the deleted folder itself, ending in "/", not a full item URL.
		String itemDestinationURL  = _url + sPrefix + sMailboxName +
			   "/" +_deletedFolderName +"/";
   
		// A server-relative path with no host, built from the same prefix, mailbox and folder as
		// the item URL.
		String baseLocation = "/" + sPrefix + sMailboxName + "/" +_tasksFolderName;

		try
		{
			BMoveMethod move = new BMoveMethod(baseLocation, itemLocationURL,  itemDestinationURL);
			wdr.retrieveSessionInstance().executeMethod(move);
			// The MOVE's status code is passed to ExchangeUtil to decide whether the move failed.
			int status = move.getStatusCode();
			ExchangeUtil.handleReturnCode(status, null);
		}
		catch(HttpRecoverableException ex0)
		{
			// Each HTTP or I/O failure becomes an ExchangeGeneralException whose message starts
			// with "TaskHandler.deleteTask".
			throw new ExchangeGeneralException(c_ksClassName +".deleteTask" + ex0.getMessage());
		}
		catch(HttpException ex1)
		{
			throw new ExchangeGeneralException(c_ksClassName +".deleteTask" + ex1.getMessage());
		}
		catch(IOException ex1)
		{
			throw new ExchangeGeneralException(c_ksClassName +".deleteTask" + ex1.getMessage());
		}
		
	   	
	}	
}
