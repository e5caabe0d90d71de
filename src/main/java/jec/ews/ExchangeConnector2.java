/*
 * Wraps Exchange Web Services calls for one account: most request methods build a SOAP body
 * through the shared EwsRequestBuilder singleton, post it to baseUrl plus ews/Exchange.asmx on a
 * fresh HttpClient from ExchangeUtils, check for HTTP 200 and parse the XML reply with XmlNodes.
 * Impersonation settings live in that singleton rather than in this object, so the constructor and
 * setTargetMailbox change what every later request carries. The sharing type and shared mailbox
 * are read only inside setTargetMailbox, so they must be set before it is called. IO failures
 * surface as ExchangeConnectionException; other failures are either rethrown as
 * ExchangeGeneralException or logged and turned into a null result, depending on the method.
 */
package jec.ews;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import jec.ExchangeConnectionException;
import jec.ExchangeGeneralException;
import jec.dto.AttachmentDTO;
import jec.dto.AttachmentInfoDTO;
import jec.dto.EWSFolderDTO;
import jec.framework.util.ExchangeUtils;
import jec.framework.util.XmlNodes;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import jec.utils.AppLogger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A class that connects to Exchange using SOAP EWS.
 */
public class ExchangeConnector2 {
  /**
   * Host passed to createHttpClient on every EWS call and quoted in the message of each connection
   * failure.
   */
  protected String exchangeHost;
  protected String userName;
  protected String password;
  protected String domain;
  /**
   * Prefix for the EWS endpoint; "ews/Exchange.asmx" is appended by plain concatenation, so the
   * value needs its own trailing slash.
   */
  protected String baseUrl;
  protected boolean useSsl;
  /**
   * Must be non-null, because the constructor calls equals on it. Equal to userName means
   * own-mailbox mode; otherwise delegate mode, and it becomes the part before the @ in composed
   * addresses.
   */
  protected String mailboxName;
  /**
   * The proxy fields are passed unchanged to createHttpClient; of the three, only useProxy has a
   * setter here.
   */
  protected boolean useProxy = false;
  protected boolean proxyAuthRequired = false;
  protected String proxyHost = null;

  /**
   * Null until setTargetMailbox runs; passed to createHttpClient and used as the part after the @
   * in composed mailbox addresses.
   */
  protected String targetMailbox = null;

  public ExchangeConnector2(String baseUrl, String exchangeHost, String userName, String password, String domain,
      boolean useSsl, String mailboxName) {
    this.baseUrl = baseUrl;
    this.exchangeHost = exchangeHost;
    this.userName = userName;
    this.password = password;
    this.domain = domain;
    this.useSsl = useSsl;
    this.mailboxName = mailboxName;

    AppLogger.getLogger().debug("======== Connector Information ==========");
    AppLogger.getLogger().debug("exchangeHost: " + this.exchangeHost);
    AppLogger.getLogger().debug("userName: " + this.userName);
    AppLogger.getLogger().debug("password: " + "XXXXXXXX");
    AppLogger.getLogger().debug("useSSL: " + this.useSsl);
    AppLogger.getLogger().debug("mailboxName: " + this.mailboxName);
    AppLogger.getLogger().debug("=========================================");

    // In own-mailbox mode any impersonation address left on the shared builder is cleared, so
    // requests from this connector go out without one.
    if (this.mailboxName.equals(this.userName)) {
      // this is not a delegate mode, so make sure impersonation set to null
      EwsRequestBuilder.getInstance().setImpersonationAddress(null);
    }

  }

  /**
   * Sets the target mailbox and, when the mailbox is not the user's own, the
   * impersonation address.
   * 
   * @param mailbox
   */
  public void setTargetMailbox(String mailbox) {
    this.targetMailbox = mailbox;

    // Delegate mode: the builder receives mailboxSharingType and an impersonation address, and
    // both stay on the singleton for all later requests, including those sent by other connector
    // instances.
    if (!this.mailboxName.equals(this.userName)) {
      // not the default mode so use delegate mode.
      EwsRequestBuilder.getInstance().setImpersonationMode(this.mailboxSharingType);
      AppLogger.getLogger().debug("mailboxSharingType: " + this.mailboxSharingType);
      String impersonationAddress = null;
      // Without an explicit shared mailbox the address is mailboxName, an @ sign and
      // targetMailbox; a configured sharedMailbox is used verbatim instead.
      if (this.sharedMailbox == null) {
        impersonationAddress = this.mailboxName + "@" + this.targetMailbox;
        AppLogger.getLogger().debug("Setting SharedMailbox: " + impersonationAddress);
        EwsRequestBuilder.getInstance().setImpersonationAddress(impersonationAddress);
      } else {
        AppLogger.getLogger().debug("Setting SharedMailbox: " + this.sharedMailbox);
        EwsRequestBuilder.getInstance().setImpersonationAddress(this.sharedMailbox);
      }
    }
  }

  public void setUseProxy(boolean useProxy) {
    this.useProxy = useProxy;
  }

  /**
   * Delete item.
   * 
   * @param id
   * @param changeKey
   * @param deleteType
   * @param sendMeetingCancellations
   * @param affectedTaskOccurrences
   * @throws ExchangeGeneralException
   */
  public void deleteItem(String id, String changeKey, String deleteType, String sendMeetingCancellations, String affectedTaskOccurrences)
      throws ExchangeGeneralException {
    HttpClient client = null;
    try {
      // A new HttpClient is built for every call from the current field values, so nothing carries
      // over between methods except the builder's singleton state.
      String url = this.baseUrl + "ews/Exchange.asmx";
      client = ExchangeUtils.createHttpClient(url, this.exchangeHost, this.domain, this.mailboxName, "", this.userName,
          this.password, this.useSsl, this.proxyAuthRequired, this.useProxy, this.proxyHost, this.targetMailbox);

      PostMethod method = new PostMethod(url);
      method.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
      // deleteType, sendMeetingCancellations and affectedTaskOccurrences are handed to the builder
      // as strings without any checks here.
      method.setRequestBody(EwsRequestBuilder.getInstance().buildDeleteItem(id, changeKey, deleteType, sendMeetingCancellations, affectedTaskOccurrences));

      client.executeMethod(method);
      int status = method.getStatusCode();
      // A non-200 status, like any other non-IO failure, reaches the caller as an
      // ExchangeGeneralException.
      if (status != 200) {
        AppLogger.getLogger().error("status: " + status);
        throw new ExchangeGeneralException("status: " + status);
      } else {
        // success, log the response
        String response = method.getResponseBodyAsString();
        AppLogger.getLogger().debug(response);
      }
    } catch (IOException ioe) {
      // IOException is caught first so connection failures keep their own exception type instead
      // of being wrapped by the generic catch below.
      throw new ExchangeConnectionException("can't connect to: " + this.exchangeHost);
    } catch (Exception e) {
      AppLogger.getLogger().error(e.getMessage(), e);
      throw new ExchangeGeneralException(e.getMessage());
    }
  }

  /**
   * Convert an EntryID to an alternate ID.
   * 
   * @param entryId
   * @return the format Id
   * @throws ExchangeGeneralException
   */
  public String findFolderId(String entryId) throws ExchangeGeneralException {
    HttpClient client = null;
    String rtn = null;
    try {
      String url = this.baseUrl + "ews/Exchange.asmx";
      client = ExchangeUtils.createHttpClient(url, this.exchangeHost, this.domain, this.mailboxName, "", this.userName,
          this.password, this.useSsl, this.proxyAuthRequired, this.useProxy, this.proxyHost, this.targetMailbox);

      PostMethod method = new PostMethod(url);
      method.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
      // The conversion source is always mailboxName, @ and targetMailbox, even when a
      // sharedMailbox is set; before setTargetMailbox runs, the part after the @ is the text null.
      String sourceMailbox = this.mailboxName + "@" + this.targetMailbox;
      method.setRequestBody(EwsRequestBuilder.getInstance().buildConvertId(entryId, sourceMailbox));

      client.executeMethod(method);
      int status = method.getStatusCode();
      // Unlike deleteItem, a non-200 status is only logged, so the method returns null instead of
      // throwing.
      if (status != 200) {
        AppLogger.getLogger().error("status: " + status);
      } else {
        // success, parse the response
        String response = method.getResponseBodyAsString();
        rtn = ExchangeUtils.getAlternateId(response);
      }
    } catch (IOException ioe) {
      throw new ExchangeConnectionException("can't connect to: " + this.exchangeHost);
    } catch (Exception e) {
      // Any non-IO exception is logged and swallowed here, so callers see only a null result and
      // must check for it.
      AppLogger.getLogger().error(e.getMessage(), e);
    }

    return rtn;
  }

  /**
   * Get the full attachment by its id.
   * 
   * @param attachmentId
   * @return the attachment, or null
   * @throws ExchangeGeneralException
   */
  public AttachmentDTO getAttachment(String attachmentId) throws ExchangeGeneralException {
    HttpClient client = null;
    AttachmentDTO attachment = null;
    try {
      String url = this.baseUrl + "ews/Exchange.asmx";
      client = ExchangeUtils.createHttpClient(url, this.exchangeHost, this.domain, this.mailboxName, "", this.userName,
          this.password, this.useSsl, this.proxyAuthRequired, this.useProxy, this.proxyHost, this.targetMailbox);

      PostMethod method = new PostMethod(url);
      method.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
      method.setRequestBody(EwsRequestBuilder.getInstance().buildGetAttachment(attachmentId));

      client.executeMethod(method);
      int status = method.getStatusCode();
      if (status != 200) {
        AppLogger.getLogger().error("status: " + status);
      } else {
        // success, parse the response
        String response = method.getResponseBodyAsString();
        // If parseAttachment returns null, the debug call on the next line throws
        // NullPointerException, which the catch below logs, so the method still returns null.
        attachment = parseAttachment(response);
        AppLogger.getLogger().debug("got full attachment: " + attachment.getName());
      }
    } catch (IOException ioe) {
      throw new ExchangeConnectionException("can't connect to: " + this.exchangeHost);
    } catch (Exception e) {
      // Non-IO failures, like a non-200 status, are logged only and leave the result null.
      AppLogger.getLogger().error(e.getMessage(), e);
    }

    return attachment;
  }

  /**
   * Takes the children of the m:Attachments element of a GetAttachment reply, lets ExchangeUtils
   * turn them into attachment records, and returns only the first one cast to AttachmentDTO;
   * further entries are ignored and an empty result gives null.
   */
  AttachmentDTO parseAttachment(String xml) {
    AttachmentDTO rtn = null;
    Element doc = XmlNodes.parseXml(xml);
    Node attachmentsElement = XmlNodes.findElement(doc, "m:Attachments"); // namespace
                                                                          // is
                                                                          // 'm'?!?
    NodeList list = attachmentsElement.getChildNodes();
    AttachmentInfoDTO[] attachments = ExchangeUtils.parseAttachments(list);
    if (attachments != null && attachments.length > 0) {
      rtn = (AttachmentDTO) attachments[0];
    }
    return rtn;
  }

  /**
   * Find only the folders at the root level.
   * 
   * @return a list of folders.
   * @throws ExchangeGeneralException
   */
  public ArrayList listRootFolders() throws ExchangeGeneralException {
    // Asks findFolders for the folder named "root" with subFolders false and deep true.
    return findFolders("root", false, true);
  }

  /**
   * 
   * @param folderId
   * @param deep
   * @return the list of folders
   * @throws ExchangeGeneralException
   */
  public ArrayList listFolders(String folderId, boolean deep) throws ExchangeGeneralException {
    // subFolders false asks for the named folder itself, per findFolders' contract, rather than
    // for its children.
    return findFolders(folderId, false, deep);
  }

  /**
   * List the sub folders of this folder Id.
   * 
   * @param folderId
   * @param deep
   *          get all levels of subfolders
   * @return the list of folders
   * @throws ExchangeGeneralException
   */
  public ArrayList listSubfolders(String folderId, boolean deep) throws ExchangeGeneralException {
    // subFolders true asks for the children of folderId; deep selects Deep or Shallow traversal.
    return findFolders(folderId, true, deep);
  }

  /**
   * Query the root folder properties.
   * 
   * @return the xml
   * @throws ExchangeGeneralException
   */
  public String queryRootFolder() throws ExchangeGeneralException {
    HttpClient client = null;
    String rtn = null;
    try {
      String url = this.baseUrl + "ews/Exchange.asmx";
      client = ExchangeUtils.createHttpClient(url, this.exchangeHost, this.domain, this.mailboxName, "", this.userName,
          this.password, this.useSsl, this.proxyAuthRequired, this.useProxy, this.proxyHost, this.targetMailbox);

      PostMethod method = new PostMethod(url);
      method.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
      // Sends the builder's public-folders request and returns the raw reply XML without parsing
      // it.
      method.setRequestBody(EwsRequestBuilder.getInstance().buildFindPublicFolders());

      client.executeMethod(method);
      int status = method.getStatusCode();
      // On a non-200 status the reply body is logged before throwing; the generic catch then
      // rewraps the exception with the same message.
      if (status != 200) {
        rtn = method.getResponseBodyAsString();
        AppLogger.getLogger().error(rtn);
        throw new ExchangeGeneralException("status: " + status);
      } else {
        // success
        rtn = method.getResponseBodyAsString();
        AppLogger.getLogger().debug(rtn);
      }
    } catch (IOException ioe) {
      throw new ExchangeConnectionException("can't connect to: " + this.exchangeHost);
    } catch (Exception e) {
      AppLogger.getLogger().error(e.getMessage(), e);
      throw new ExchangeGeneralException(e.getMessage());
    }
    return rtn;
  }

  /**
   * 
   * @param folderId
   * @param subFolders
   *          true = use FindFolder, or GetFolder which will return the folder
   *          itself
   * @param deep
   *          get all levels of subfolders
   * @return the list of folders
   * @throws ExchangeGeneralException
   */
  public ArrayList findFolders(String folderId, boolean subFolders, boolean deep) throws ExchangeGeneralException {
    HttpClient client = null;
    String rtn = null;
    ArrayList list = null;
    try {
      String url = this.baseUrl + "ews/Exchange.asmx";
      client = ExchangeUtils.createHttpClient(url, this.exchangeHost, this.domain, this.mailboxName, "", this.userName,
          this.password, this.useSsl, this.proxyAuthRequired, this.useProxy, this.proxyHost, this.targetMailbox);

      PostMethod method = new PostMethod(url);
      method.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
      // deep maps to the traversal mode string handed to the builder: true gives "Deep", false
      // gives "Shallow".
      String traversalMode = "Deep";
      if (deep == false) {
        traversalMode = "Shallow";
      }
      method.setRequestBody(EwsRequestBuilder.getInstance().buildFindFolder(folderId, subFolders, traversalMode));

      client.executeMethod(method);
      int status = method.getStatusCode();
      if (status != 200) {
        rtn = method.getResponseBodyAsString();
        AppLogger.getLogger().error(rtn);
        throw new ExchangeGeneralException("status: " + status);
      } else {
        // success, parse the response
        rtn = method.getResponseBodyAsString();
        AppLogger.getLogger().debug(rtn);
        // Only a 200 reply reaches parsing; every parse failure inside parseFolders becomes
        // ExchangeGeneralException through the catch below.
        list = parseFolders(rtn);
      }
    } catch (IOException ioe) {
      throw new ExchangeConnectionException("can't connect to: " + this.exchangeHost);
    } catch (Exception e) {
      AppLogger.getLogger().error(e.getMessage(), e);
      throw new ExchangeGeneralException(e.getMessage());
    }
    return list;
  }

  /**
   * Create attachments on the item.
   * 
   * @param itemId
   * @param changeKey
   * @param attachments
   * @return the id and new change key of the item
   * @throws ExchangeGeneralException
   */
  public String[] createItemAttachments(String itemId, String changeKey, AttachmentDTO[] attachments)
      throws ExchangeGeneralException {
    HttpClient client = null;
    String rtn = null;
    try {
      String url = this.baseUrl + "ews/Exchange.asmx";
      client = ExchangeUtils.createHttpClient(url, this.exchangeHost, this.domain, this.mailboxName, "", this.userName,
          this.password, this.useSsl, this.proxyAuthRequired, this.useProxy, this.proxyHost, this.targetMailbox);

      PostMethod method = new PostMethod(url);
      method.addRequestHeader("Content-Type", "text/xml; charset=utf-8");

      // The item id and change key tell the server which version of the item the attachments are
      // added to.
      method.setRequestBody(EwsRequestBuilder.getInstance().buildCreateAttachment(itemId, changeKey, attachments));

      client.executeMethod(method);
      int status = method.getStatusCode();
      if (status != 200) {
        rtn = method.getResponseBodyAsString();
        AppLogger.getLogger().error(rtn);
        throw new ExchangeGeneralException("status: " + status);
      } else {
        // success, parse the response
        rtn = method.getResponseBodyAsString();
        AppLogger.getLogger().debug(rtn);

        // Returns the pair parseAttachmentIds extracts from the first t:AttachmentId in the reply.
        return parseAttachmentIds(rtn);
      }
    } catch (IOException ioe) {
      throw new ExchangeConnectionException("can't connect to: " + this.exchangeHost);
    } catch (Exception e) {
      AppLogger.getLogger().error(e.getMessage(), e);
      throw new ExchangeGeneralException(e.getMessage());
    }
  }

  /**
   * Send the items.
   * 
   * @param itemIds
   * @param folderId
   * @param idType
   * @return always null
   * @throws ExchangeGeneralException
   */
  public String[] sendItems(String[] itemIds, String folderId, boolean idType)
      throws ExchangeGeneralException {
    HttpClient client = null;
    String rtn = null;
    try {
      String url = this.baseUrl + "ews/Exchange.asmx";
      client = ExchangeUtils.createHttpClient(url, this.exchangeHost, this.domain, this.mailboxName, "", this.userName,
          this.password, this.useSsl, this.proxyAuthRequired, this.useProxy, this.proxyHost, this.targetMailbox);

      PostMethod method = new PostMethod(url);
      method.addRequestHeader("Content-Type", "text/xml; charset=utf-8");

      // idType is passed straight through to the builder along with the item ids and folder id.
      method
          .setRequestBody(EwsRequestBuilder.getInstance().buildSendItem(itemIds, folderId, idType));

      client.executeMethod(method);
      int status = method.getStatusCode();
      if (status != 200) {
        rtn = method.getResponseBodyAsString();
        AppLogger.getLogger().error(rtn);
        throw new ExchangeGeneralException("status: " + status);
      } else {
        // success
        rtn = method.getResponseBodyAsString();
        AppLogger.getLogger().debug(rtn);

        // Success returns null; the reply is only logged, so callers learn nothing beyond the
        // absence of an exception.
        return null;
      }
    } catch (IOException ioe) {
      throw new ExchangeConnectionException("can't connect to: " + this.exchangeHost);
    } catch (Exception e) {
      AppLogger.getLogger().error(e.getMessage(), e);
      throw new ExchangeGeneralException(e.getMessage());
    }
  }

  /**
   * Extract id, and changeKey
   * 
   * @param xml
   * @return
   */
  protected String[] parseItemIds(String xml) {
    Element doc = XmlNodes.parseXml(xml);
    Node itemIdElement = XmlNodes.findElement(doc, "t:ItemId");
    String idStr = null;
    String changeKeyStr = null;
    String[] rtn = null;
    // The guard tests only item(1); when it passes, item(0) exists too, because node map positions
    // run without gaps from 0.
    if (itemIdElement != null && itemIdElement.getAttributes() != null && itemIdElement.getAttributes().item(1) != null) {
      // Attributes are taken by position, item(1) as the id and item(0) as the change key, so this
      // depends on the order the parser keeps in the attribute map.
      idStr = itemIdElement.getAttributes().item(1).toString();
      changeKeyStr = itemIdElement.getAttributes().item(0).toString();
    }

    if (idStr != null) {
      AppLogger.getLogger().debug(idStr);
      AppLogger.getLogger().debug(changeKeyStr);
      // clean up
      String id = idStr.substring(4, idStr.length() - 1);
      String changeKey = changeKeyStr.substring(11, changeKeyStr.length() - 1);
      AppLogger.getLogger().debug(id);
      AppLogger.getLogger().debug(changeKey);
      rtn = new String[2];
      rtn[0] = id;
      rtn[1] = changeKey;
    }

    return rtn;
  }

  /**
   * Builds one EWSFolderDTO per child of the first t:Folders element, reading each folder's
   * children purely by position: 0 id element, 1 display name, 2 total count, 3 child folder
   * count, 4 unread count. Positions count every child node, so whitespace text nodes in the reply
   * would shift them.
   */
  private ArrayList parseFolders(String xml) {
    Element doc = XmlNodes.parseXml(xml);
    Node foldersElement = XmlNodes.findElement(doc, "t:Folders");
    NodeList folders = foldersElement.getChildNodes();
    AppLogger.getLogger().debug("number of folders: " + folders.getLength());
    ArrayList rtn = new ArrayList();
    EWSFolderDTO dto = null;
    for (int i = 0; i < folders.getLength(); i++) {
      NodeList folderNodes = folders.item(i).getChildNodes();
      dto = new EWSFolderDTO();

      // --folderId
      Node folderNode = folderNodes.item(0);
      // Same positional attribute reading and prefix trimming as parseItemIds, with item(1) as the
      // id and item(0) as the change key.
      String idStr = folderNode.getAttributes().item(1).toString();
      String changeKeyStr = folderNode.getAttributes().item(0).toString();
      String id = idStr.substring(4, idStr.length() - 1);
      String changeKey = changeKeyStr.substring(11, changeKeyStr.length() - 1);
      AppLogger.getLogger().debug("id: " + id + "changeKey: " + changeKey);
      dto.setId(id);
      dto.setChangeKey(changeKey);

      // --displayName
      folderNode = folderNodes.item(1);
      // A missing child node is skipped, leaving that DTO field at its default.
      if (folderNode != null) {
        dto.setDisplayName(folderNode.getTextContent());
      }

      // --totalCount
      folderNode = folderNodes.item(2);
      if (folderNode != null) {
        String s = folderNode.getTextContent();
        // A non-numeric count is logged as a warning and left unset rather than failing the whole
        // folder list.
        try {
          dto.setTotalCount(Integer.parseInt(s));
        } catch (NumberFormatException nfe) {
          AppLogger.getLogger().warn("failed to parse totalCount: " + s);
        }
      }

      // --childFolderCount
      folderNode = folderNodes.item(3);
      if (folderNode != null) {
        String s = folderNode.getTextContent();
        try {
          dto.setChildFolderCount(Integer.parseInt(s));
        } catch (NumberFormatException nfe) {
          AppLogger.getLogger().warn("failed to parse childFolderCount: " + s);
        }
      }

      // --unreadCount
      folderNode = folderNodes.item(4);
      if (folderNode != null) {
        String s = folderNode.getTextContent();
        try {
          dto.setUnreadCount(Integer.parseInt(s));
        } catch (NumberFormatException nfe) {
          AppLogger.getLogger().warn("failed to parse unreadCount: " + s);
        }
      }

      // Folders keep the order of the reply's child nodes.
      rtn.add(dto);
    }
    return rtn;
  }

  /**
   * When set, setTargetMailbox uses this as the impersonation address instead of composing one; it
   * has no effect unless set before that call.
   */
  private String sharedMailbox = null;

  public String getSharedMailbox() {
    return sharedMailbox;
  }

  public void setSharedMailbox(String sharedMailbox) {
    this.sharedMailbox = sharedMailbox;
  }

  /**
   * Passed to the builder's setImpersonationMode in delegate mode, with 1 as the default; like
   * sharedMailbox, it is read only inside setTargetMailbox.
   */
  private int mailboxSharingType = 1;

  public void setMailboxSharingType(int mailboxSharingType) {
    this.mailboxSharingType = mailboxSharingType;
  }

  /**
   * Reads the first t:AttachmentId element and returns attributes 2 and 1 by position as id and
   * change key, trimmed like parseItemIds but with leading offsets of 12 and 19: substring(12,
   * length - 1) on a 20-character string keeps the 7 characters at 12 to 18.
   */
  protected String[] parseAttachmentIds(String xml) {
    Element doc = XmlNodes.parseXml(xml);
    Node idElement = XmlNodes.findElement(doc, "t:AttachmentId");
    String idStr = idElement.getAttributes().item(2).toString();
    String changeKeyStr = idElement.getAttributes().item(1).toString();
    AppLogger.getLogger().debug(idStr);
    AppLogger.getLogger().debug(changeKeyStr);
    // clean up
    String id = idStr.substring(12, idStr.length() - 1);
    String changeKey = changeKeyStr.substring(19, changeKeyStr.length() - 1);
    AppLogger.getLogger().debug(id);
    AppLogger.getLogger().debug(changeKey);

    String[] rtn = new String[2];
    rtn[0] = id;
    rtn[1] = changeKey;

    return rtn;
  }

  /**
   * Posts the contents of a local file as the request body to the run_script path on psbHost and
   * psbPort over http, and returns the reply body. It builds a bare HttpClient, so none of the
   * connector's credentials, proxy or impersonation settings apply.
   */
  public String runPsbScript(String filePath, String psbHost, int psbPort, boolean useSsl)
      throws ExchangeGeneralException {
    HttpClient client = null;
    String rtn = null;
    try {

      String url = "http://" + psbHost + ":" + psbPort + "/psb/run_script";

      client = new HttpClient();

      PostMethod method = new PostMethod(url);
      method.addRequestHeader("Content-Type", "text/xml; charset=utf-8");

      // The file is read into memory and closed before the request is sent, so the stream is not
      // held open across the network call.
      FileInputStream fis = new FileInputStream(filePath);
      byte[] b = new byte[fis.available()]; // create buffer big enough for
                                            // contents
      fis.read(b); // read it
      fis.close();
      method.setRequestBody(new String(b));

      client.executeMethod(method);
      int status = method.getStatusCode();
      if (status != 200) {
        rtn = method.getResponseBodyAsString();
        AppLogger.getLogger().error(rtn);
        throw new ExchangeGeneralException("status: " + status);
      } else {
        // success, return the response
        rtn = method.getResponseBodyAsString();
        AppLogger.getLogger().debug(rtn);
        // The reply is returned as-is; non-200 statuses throw after logging the body, like the EWS
        // methods.
        return rtn;
      }
    } catch (IOException ioe) {
      throw new ExchangeConnectionException("can't connect to: " + this.exchangeHost);
    } catch (Exception e) {
      AppLogger.getLogger().error(e.getMessage(), e);
      throw new ExchangeGeneralException(e.getMessage());
    }
  }

  /**
   * Get the value of an extended property of the item.
   * 
   * @param itemId
   * @param propertySetId
   * @param propertyName
   *          the extended property name
   * @return the value
   * @throws ExchangeGeneralException
   */
  public String getItemProperty(String itemId, String propertySetId, String propertyName) throws ExchangeGeneralException {
    HttpClient client = null;
    String rtn = null;
    try {
      String url = this.baseUrl + "ews/Exchange.asmx";
      client = ExchangeUtils.createHttpClient(url, this.exchangeHost, this.domain, this.mailboxName, "", this.userName,
          this.password, this.useSsl, this.proxyAuthRequired, this.useProxy, this.proxyHost, this.targetMailbox);

      PostMethod method = new PostMethod(url);
      method.addRequestHeader("Content-Type", "text/xml; charset=utf-8");

      // The property type is fixed to "String", so only string-valued extended properties are
      // requested.
      method.setRequestBody(EwsRequestBuilder.getInstance().buildGetExtendedPropertyItem(itemId, propertyName, "String"));

      client.executeMethod(method);
      int status = method.getStatusCode();
      if (status != 200) {
        rtn = method.getResponseBodyAsString();
        AppLogger.getLogger().error(rtn);
        throw new ExchangeGeneralException("status: " + status);
      } else {
        // success, parse the response
        rtn = method.getResponseBodyAsString();
        AppLogger.getLogger().debug(rtn);

        // get t:Value
        return parseValue(rtn);
      }
    } catch (IOException ioe) {
      throw new ExchangeConnectionException("can't connect to: " + this.exchangeHost);
    } catch (Exception e) {
      AppLogger.getLogger().error(e.getMessage(), e);
      throw new ExchangeGeneralException(e.getMessage());
    }
  }

  /**
   * Reads only the first t:Value found; null comes back when findElement locates no such element.
   */
  private String parseValue(String xml) {
    Element doc = XmlNodes.parseXml(xml);
    String rtn = null;
    Node node = XmlNodes.findElement(doc, "t:Value");
    if (node != null) {
      rtn = node.getTextContent();
    }

    return rtn;
  }

}
