/*
 * Sends Exchange Web Services SOAP requests over HTTP to create, update, find and fetch tasks, and
 * turns the XML replies into task objects. Each public method builds its own HTTP client and POST
 * to ews/Exchange.asmx under baseUrl, takes the request XML from EwsRequestBuilder, and turns any
 * status other than 200 into an ExchangeGeneralException. Replies are read by parseTasks, which
 * flattens each item's child elements into a map, and by mapToTask, which makes a Task from that
 * map, or a TaskDTO when a body or categories are present. The folder name given at construction
 * is the only state the class adds to its parent.
 */
package jec.ews.tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import jec.EWSSearchExpression;
import jec.ExchangeConnectionException;
import jec.ExchangeGeneralException;
import jec.InternalException;
import jec.dto.Task;
import jec.dto.TaskDTO;
import jec.dto.SortOrder;
import jec.ews.EwsRequestBuilder;
import jec.ews.ExchangeConnector2;
import jec.framework.util.ExchangeUtils;
import jec.framework.util.XmlNodes;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import jec.utils.AppLogger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Connection settings such as baseUrl, exchangeHost, credentials, proxy settings and targetMailbox
 * are inherited from ExchangeConnector2. Every request creates a new client, so no connection is
 * kept between calls.
 */
public class TaskService extends ExchangeConnector2
{
  /**
   * The folder that tasks are created in and searched in. It is used as a folder id when
   * ExchangeUtils.isLongText reports true for it, and as a name otherwise.
   */
  private String folderName;
  
  public TaskService(String baseUrl, String exchangeHost, String userName, String password, String domain, boolean useSsl, String mailboxName, String folderName)
  {
    super(baseUrl, exchangeHost, userName, password, domain, useSsl, mailboxName);
    this.folderName = folderName;
  }
  
  public String[] createTask(TaskDTO task)
    throws ExchangeGeneralException
  {
    PostMethod method = null;
    HttpClient client = null;
    try
    {
      // The path is appended as is, so baseUrl must already end in '/' for the endpoint URL to be
      // well formed.
      String exchangeUrl = baseUrl + "ews/Exchange.asmx";
      client = ExchangeUtils.createHttpClient(exchangeUrl, exchangeHost, domain, mailboxName, folderName, userName, password, useSsl, proxyAuthRequired, useProxy, proxyHost, targetMailbox);
      method = new PostMethod(exchangeUrl);
      method.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
      String requestBody = null;
      // The boolean passed to the builder is true when folderName is to be taken as an id, as the
      // debug message in the else branch records.
      if (!ExchangeUtils.isLongText(this.folderName)) {
        requestBody = EwsRequestBuilder.getInstance().buildCreateTask(task, this.folderName, false);
      } else {
        AppLogger.getLogger().debug("The folder name: " + this.folderName + " is Id");
        requestBody = EwsRequestBuilder.getInstance().buildCreateTask(task, this.folderName, true);
      }
      method.setRequestBody(requestBody);
      client.executeMethod(method);
      int status = method.getStatusCode();
      // Only the exact code 200 counts as success. Any other code logs the status and the reply
      // body before throwing.
      if (status != 200)
      {
        AppLogger.getLogger().error("status: " + status);
        String response = method.getResponseBodyAsString();
        AppLogger.getLogger().error(response);
        throw new ExchangeGeneralException("status: " + status);
      }
      String response = method.getResponseBodyAsString();
      AppLogger.getLogger().debug(response);
      // A null from the inherited parseItemIds means no item ids were read from the reply, and
      // this is reported as a failed creation even though the HTTP status was 200.
      String[] ids = parseItemIds(response);
      if (ids == null) {
        throw new InternalException("task creation failed");
      }
      return ids;
    }
    catch (IOException e)
    {
      // Any I/O failure while connecting, sending or reading the body is reported as a connection
      // failure naming the host. The IOException itself is not passed on.
      throw new ExchangeConnectionException("can't connect to: " + this.exchangeHost);
    }
  }
  
  public String[] updateTask(TaskDTO task)
    throws ExchangeGeneralException
  {
    PostMethod method = null;
    HttpClient client = null;
    try
    {
      String exchangeUrl = baseUrl + "ews/Exchange.asmx";
      client = ExchangeUtils.createHttpClient(exchangeUrl, this.exchangeHost, domain, this.mailboxName, this.folderName, this.userName, this.password, useSsl, this.proxyAuthRequired, this.useProxy, this.proxyHost, this.targetMailbox);
      method = new PostMethod(exchangeUrl);
      method.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
      String requestBody = null;
      // The request body is built from the task alone. Here folderName reaches only the HTTP
      // client.
      requestBody = EwsRequestBuilder.getInstance().buildUpdateTask(task);
      method.setRequestBody(requestBody);
      client.executeMethod(method);
      int status = method.getStatusCode();
      if (status != 200)
      {
        AppLogger.getLogger().error("status: " + status);
        String response = method.getResponseBodyAsString();
        AppLogger.getLogger().error(response);
        throw new ExchangeGeneralException("status: " + status);
      }
      String response = method.getResponseBodyAsString();
      AppLogger.getLogger().debug(response);
      String[] ids = parseItemIds(response);
      if (ids == null) {
        throw new InternalException("update task failed");
      }
      return ids;
    }
    catch (IOException e)
    {
      throw new ExchangeConnectionException("can't connect to: " + this.exchangeHost);
    }
  }
  
  public ArrayList findTasks(EWSSearchExpression expr, SortOrder sort)
    throws ExchangeGeneralException
  {
    PostMethod method = null;
    HttpClient client = null;
    try
    {
      String exchangeUrl = baseUrl + "ews/Exchange.asmx";
      client = ExchangeUtils.createHttpClient(exchangeUrl, this.exchangeHost, domain, this.mailboxName, this.folderName, this.userName, this.password, useSsl, this.proxyAuthRequired, this.useProxy, this.proxyHost, this.targetMailbox);
      method = new PostMethod(exchangeUrl);
      method.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
      String requestBody = null;
      if (!ExchangeUtils.isLongText(this.folderName)) {
        requestBody = EwsRequestBuilder.getInstance().buildFindItemsRequest(this.folderName, false, expr, sort);
      } else {
        AppLogger.getLogger().debug("_calendarFolderName: " + this.folderName + " is Id");
        requestBody = EwsRequestBuilder.getInstance().buildFindItemsRequest(this.folderName, true, expr, sort);
      }
      method.setRequestBody(requestBody);
      client.executeMethod(method);
      int status = method.getStatusCode();
      if (status != 200)
      {
        String response = method.getResponseBodyAsString();
        AppLogger.getLogger().error(response);
        throw new ExchangeGeneralException("status: " + status);
      }
      String response = method.getResponseBodyAsString();
      AppLogger.getLogger().debug(response);
      // A null list means the reply had neither a t:Items nor an m:Items element. An empty list is
      // a normal result with no matches.
      ArrayList tasks = parseTasks(response);
      if (tasks == null) {
        throw new ExchangeGeneralException("response parse failed");
      }
      return tasks;
    }
    catch (IOException e)
    {
      throw new ExchangeConnectionException("can't connect to: " + this.exchangeHost);
    }
  }
  
  public TaskDTO getTask(String id)
    throws ExchangeGeneralException
  {
    PostMethod method = null;
    HttpClient client = null;
    try
    {
      String exchangeUrl = baseUrl + "ews/Exchange.asmx";
      client = ExchangeUtils.createHttpClient(exchangeUrl, this.exchangeHost, domain, this.mailboxName, this.folderName, this.userName, this.password, useSsl, this.proxyAuthRequired, this.useProxy, this.proxyHost, this.targetMailbox);
      method = new PostMethod(exchangeUrl);
      method.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
      String requestBody = null;
      // The request body depends only on the id. The configured folder is not given to the
      // builder.
      requestBody = EwsRequestBuilder.getInstance().buildGetItemRequest(id);
      method.setRequestBody(requestBody);
      client.executeMethod(method);
      int status = method.getStatusCode();
      if (status != 200)
      {
        String response = method.getResponseBodyAsString();
        AppLogger.getLogger().error(response);
        throw new ExchangeGeneralException("status: " + status);
      }
      String response = method.getResponseBodyAsString();
      AppLogger.getLogger().debug(response);
      ArrayList tasks = parseTasks(response);
      if (tasks == null) {
        throw new ExchangeGeneralException("response parse failed");
      }
      // An empty Items list means the id was not found.
      if (tasks.isEmpty()) {
        throw new ExchangeGeneralException("task not found: " + id);
      }
      // Only the first parsed item is returned. An item without body or categories was parsed
      // as a plain Task and is carried over into a TaskDTO.
      Task task = (Task)tasks.get(0);
      return task instanceof TaskDTO ? (TaskDTO)task : new TaskDTO(task);
    }
    catch (IOException e)
    {
      throw new ExchangeConnectionException("can't connect to: " + this.exchangeHost);
    }
  }
  
  /**
   * Returns null when no Items element is found, and both callers turn that into an
   * ExchangeGeneralException. Otherwise it returns one mapped task for each child node of the
   * Items element, in document order.
   */
  private ArrayList parseTasks(String xmlResponse)
  {
    ArrayList tasksList = null;
    Element root = XmlNodes.parse(xmlResponse);
    // The t: prefix is tried first and then m:, so either form of the Items container is accepted.
    Node tasks = XmlNodes.findNode(root, "t:Items");
    if (tasks == null) {
      tasks = XmlNodes.findNode(root, "m:Items");
    }
    if (tasks != null)
    {
      tasksList = new ArrayList();
      NodeList tasksNodes = tasks.getChildNodes();
      AppLogger.getLogger().debug("number of tasks: " + tasksNodes.getLength());
      for (int i = 0; i < tasksNodes.getLength(); i++)
      {
        NodeList childs = tasksNodes.item(i).getChildNodes();
        HashMap h = new HashMap();
        for (int j = 0; j < childs.getLength(); j++)
        {
          Node child = childs.item(j);
          if (child.getNodeName().equals("t:ItemId"))
          {
            // Relies on attribute order: index 1 is read as Id and index 0 as ChangeKey. This
            // holds when attributes are kept sorted by name, since ChangeKey sorts before Id.
            String strId = child.getAttributes().item(1).toString();
            String strChangeKey = child.getAttributes().item(0).toString();
            
            AppLogger.getLogger().debug(strId);
            AppLogger.getLogger().debug(strChangeKey);
            
            // attributes print as name="value"; cut off the name, '=' and the quotes
            String id = strId.substring(4, strId.length() - 1);
            // Worked example: for Id="abc", starting at 4 skips the four characters Id=" and
            // dropping the last character removes the closing quote, giving abc. For
            // ChangeKey="xyz", the start of 9 + 2 = 11 skips ChangeKey=" in the same way, giving
            // xyz.
            String changeKey = strChangeKey.substring("ChangeKey".length() + 2, strChangeKey.length() - 1);
            h.put("Id", id);
            h.put("ChangeKey", changeKey);
          }
          if (child.getNodeName().equals("t:Body")) {
            h.put("t:Body", child.getTextContent());
          }
          if (child.getNodeName().equals("t:Categories")) {
            // Categories get their own key, built by XmlNodes.listChildText from the child
            // elements, because the generic put below stores only the element's combined text
            // content under t:Categories.
            h.put("t:CategoriesStr", XmlNodes.listChildText(child));
          }
          // Every child is also stored under its node name, including those handled above. A later
          // element with the same name overwrites the earlier value.
          h.put(child.getNodeName(), child.getTextContent());
        }
        tasksList.add(mapToTask(h));
      }
    }
    return tasksList;
  }
  
  /**
   * Each known key is copied only when present, so missing elements leave the Task's defaults in
   * place. Date fields go through ExchangeUtils.parseExchangeDate; every other field is kept as a
   * string.
   */
  Task mapToTask(HashMap h)
  {
    Task task = new Task();
    TaskDTO taskDTO = null;
    boolean isTaskDTO = false;
    if (h.get("Id") != null) {
      task.setId(h.get("Id").toString());
    }
    if (h.get("ChangeKey") != null) {
      task.setChangeKey(h.get("ChangeKey").toString());
    }
    if (h.get("t:Sensitivity") != null) {
      task.setSensitivity(h.get("t:Sensitivity").toString());
    }
    if (h.get("t:DueDate") != null) {
      task.setDueDate(ExchangeUtils.parseExchangeDate(h.get("t:DueDate").toString()));
    }
    if (h.get("t:StartDate") != null) {
      task.setStartDate(ExchangeUtils.parseExchangeDate(h.get("t:StartDate").toString()));
    }
    if (h.get("t:DateTimeCreated") != null) {
      task.setDateTimeCreated(ExchangeUtils.parseExchangeDate(h.get("t:DateTimeCreated").toString()));
    }
    if (h.get("t:ReminderDueBy") != null) {
      task.setReminderDueBy(ExchangeUtils.parseExchangeDate(h.get("t:ReminderDueBy").toString()));
    }
    if (h.get("t:Subject") != null) {
      task.setSubject(h.get("t:Subject").toString());
    }
    if (h.get("t:Importance") != null) {
      task.setImportance(h.get("t:Importance").toString());
    }
    if (h.get("t:Status") != null) {
      task.setStatus(h.get("t:Status").toString());
    }
    if (h.get("t:PercentComplete") != null) {
      task.setPercentComplete(h.get("t:PercentComplete").toString());
    }
    // The TaskDTO is built from the Task only after all plain fields are set, so those values are
    // carried into it. The two blocks below can use taskDTO safely because this condition covers
    // both of their keys.
    if ((h.get("t:Body") != null) || (h.get("t:CategoriesStr") != null))
    {
      taskDTO = new TaskDTO(task);
      isTaskDTO = true;
    }
    if (h.get("t:Body") != null)
    {
      isTaskDTO = true;
      taskDTO.setBody(h.get("t:Body").toString());
    }
    if (h.get("t:CategoriesStr") != null)
    {
      isTaskDTO = true;
      taskDTO.setCategories(h.get("t:CategoriesStr").toString());
    }
    // The result is a TaskDTO only when a body or categories were present, which is why getTask
    // checks the type before it casts.
    return isTaskDTO ? taskDTO : task;
  }
}
