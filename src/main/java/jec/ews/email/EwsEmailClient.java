/*
 * Talks to an Exchange Web Services endpoint over HTTP to read, list, mark and save mail items in
 * one mailbox folder. Each public method builds a fresh HttpClient from the connection settings
 * held by the superclass and the folder given at construction. It then posts a SOAP body from
 * EwsRequestBuilder to baseUrl plus ews/Exchange.asmx and accepts only status 200. Responses are
 * parsed with DOM: fetchEmail goes through parseEmail and applyEmailFields into a full
 * EWSEmailDTO, while findEmails goes through parseEmailShallowList and toShallowDto into a list of
 * ExchangeEmailShallowDTO. Transport IOExceptions become ExchangeConnectionException, and other
 * status codes become ExchangeGeneralException.
 */
package jec.ews.email;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import jec.EWSSearchExpression;
import jec.ExchangeConnectionException;
import jec.ExchangeGeneralException;
import jec.InternalException;
import jec.dto.AttachmentDTO;
import jec.dto.EWSEmailDTO;
import jec.dto.ExchangeEmailShallowDTO;
import jec.dto.SortOrder;
import jec.ews.EwsRequestBuilder;
import jec.ews.ExchangeConnector2;
import jec.framework.util.ExchangeUtils;
import jec.framework.util.XmlNodes;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import jec.utils.AppLogger;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Adds mail operations to ExchangeConnector2, reusing its fields (baseUrl, exchangeHost,
 * credentials, proxy settings, targetMailbox) on every request.
 */
public class EwsEmailClient extends ExchangeConnector2 {
    /**
     * Folder name fixed at construction. It is passed to createHttpClient on every call and is the
     * search target in findEmails, while saveDraft takes its destination from its own argument.
     */
    private String folder;

    /**
     * initializes the email client which will be bound to the specified
     * mailbox.
     *
     * @param baseUrl
     *                       address of the server, such as https://host/
     * @param exchangeHost
     *                       host of the exchange server
     * @param userName
     *                       user name of the person we connect with
     * @param password
     *                       password of the user
     * @param domain
     *                       name of the domain
     * @param useSsl
     *                       true to connect with ssl, otherwise not
     * @param mailboxName
     *                       the name of the mailbox we want to do operations on
     *                       (calendar, tasks, etc...)
     * @param folderName
     *                       the name of the folder we want to do operations on
     */
    public EwsEmailClient(String baseUrl, String exchangeHost, String userName,
            String password, String domain, boolean useSsl,
            String mailboxName, String folderName) {
        super(baseUrl, exchangeHost, userName, password, domain, useSsl,
                mailboxName);
        // The superclass keeps the connection settings; only the folder is stored here.
        this.folder = folderName;
    }

    /**
     * Returns null when no t:Items element exists and an empty list when t:Items has no children.
     * Each child node of t:Items becomes one DTO: its child elements are gathered into a map keyed
     * by element name, which toShallowDto then reads. Because the map is keyed by name, a repeated
     * element keeps its last value.
     */
    private ArrayList parseEmailShallowList(String input) {
        ArrayList items = null;
        Node root = XmlNodes.parseXml(input);
        Node node = XmlNodes.findElement(root, "t:Items");

        if (node != null) {
            items = new ArrayList();

            NodeList emails = node.getChildNodes();
            AppLogger.getLogger().debug(
                    "number of emails: " + emails.getLength());

            for (int i = 0; i < emails.getLength(); i++) {
                NodeList fieldsNodes = emails.item(i).getChildNodes();
                HashMap fields = new HashMap();

                for (int j = 0; j < fieldsNodes.getLength(); j++) {
                    Node fieldNode = fieldsNodes.item(j);

                    if (fieldNode.getNodeName().equals("t:ItemId")) {
                        // Index 1 is taken as the item id and index 0 as the change key, so this
                        // relies on the parser listing ChangeKey before Id in the attribute map.
                        String itemId = fieldNode.getAttributes().item(1)
                                .toString();
                        String changeKey = fieldNode.getAttributes().item(0)
                                .toString();

                        AppLogger.getLogger().debug(itemId);
                        AppLogger.getLogger().debug(changeKey);
                        // Cuts a fixed prefix and the last character from the attribute's string
                        // form. For Id="AAM=" (8 characters), substring(4, 7) leaves AAM=; the
                        // prefix ChangeKey=" is 11 characters long, hence the 11.
                        itemId = itemId.substring(4, itemId.length() - 1);
                        changeKey = changeKey.substring(11,
                                changeKey.length() - 1);
                        fields.put("Id", itemId);
                        fields.put("ChangeKey", changeKey);
                    } else if (fieldNode.getNodeName().equals("t:From")) {
                        // the sender's text sits two levels below t:From
                        if (fieldNode.getFirstChild() != null
                                && fieldNode.getFirstChild().getFirstChild() != null) {
                            // When either level is missing, no t:From key is stored and the DTO's
                            // sender stays unset.
                            fields.put("t:From", fieldNode.getFirstChild()
                                    .getFirstChild().getTextContent());
                        }
                    } else {
                        // Other elements are stored under their prefixed names, such as t:Subject,
                        // which are the keys toShallowDto looks up; names it does not read are
                        // simply ignored.
                        fields.put(fieldNode.getNodeName(),
                                fieldNode.getTextContent());
                    }
                }

                // A DTO is added for every child, even one with no recognised fields, so list size
                // equals the child count of t:Items.
                items.add(toShallowDto(fields));
            }
        }

        return items;
    }

    /**
     * Reads a single item: only the first child of m:Items is examined. Returns null when m:Items
     * is absent or empty, and fetchEmail turns that into an exception.
     */
    private EWSEmailDTO parseEmail(String input) {
        EWSEmailDTO email = null;
        Node root = XmlNodes.parseXml(input);
        // Looks for m:Items, the GetItem response container, whereas the list parser looks for
        // t:Items.
        Node node = XmlNodes.findElement(root, "m:Items");

        if (node != null && node.getFirstChild() != null) {
            email = new EWSEmailDTO();

            // Recipients, sender and attachments are set on the DTO directly inside this loop,
            // while scalar values are collected in fields and copied over only after the loop.
            NodeList fieldsNodes = node.getFirstChild().getChildNodes();
            HashMap fields = new HashMap();

            for (int i = 0; i < fieldsNodes.getLength(); i++) {
                Node fieldNode = fieldsNodes.item(i);

                if (fieldNode.getNodeName().equals("t:ItemId")) {
                    String itemId = fieldNode.getAttributes().item(1)
                            .toString();
                    String changeKey = fieldNode.getAttributes().item(0)
                            .toString();

                    AppLogger.getLogger().debug(itemId);
                    AppLogger.getLogger().debug(changeKey);
                    itemId = itemId.substring(4, itemId.length() - 1);
                    changeKey = changeKey.substring(11, changeKey.length() - 1);
                    fields.put("Id", itemId);
                    fields.put("ChangeKey", changeKey);
                } else if (fieldNode.getNodeName().equals(
                        "t:AssociatedCalendarItemId")) {
                    // Same attribute order and prefix trimming as t:ItemId, but kept under cal_Id
                    // and cal_ChangeKey so it does not overwrite the item's own id.
                    String cal_Id = fieldNode.getAttributes().item(1)
                            .toString();
                    String cal_changeKey = fieldNode.getAttributes().item(0)
                            .toString();

                    AppLogger.getLogger().debug("cal_id: " + cal_Id);
                    AppLogger.getLogger().debug(
                            "cal changeKey: " + cal_changeKey);
                    cal_Id = cal_Id.substring(4, cal_Id.length() - 1);
                    cal_changeKey = cal_changeKey.substring(11, cal_changeKey
                            .length() - 1);
                    fields.put("cal_Id", cal_Id);
                    fields.put("cal_ChangeKey", cal_changeKey);
                } else if (fieldNode.getNodeName().equals("t:Body")) {
                    // t:Body is expected to carry a BodyType attribute; its value later decides
                    // whether the body is flagged as HTML.
                    String bodyType = fieldNode.getAttributes().getNamedItem(
                            "BodyType").getTextContent();

                    // getTextContent joins all descendant text, so the body is stored as one
                    // string.
                    fields.put("body", fieldNode.getTextContent());
                    fields.put("bodyType", bodyType);
                } else if (fieldNode.getNodeName().equals("t:ToRecipients")) {
                    email.setTo(ExchangeUtils
                            .parseEmailAddresses(fieldNode.getChildNodes()));
                } else if (fieldNode.getNodeName().equals("t:CcRecipients")) {
                    email.setCc(ExchangeUtils
                            .parseEmailAddresses(fieldNode.getChildNodes()));
                } else if (fieldNode.getNodeName().equals("t:BccRecipients")) {
                    email.setBcc(ExchangeUtils
                            .parseEmailAddresses(fieldNode.getChildNodes()));
                } else if (fieldNode.getNodeName().equals("t:From")) {
                    // Only the first parsed address is kept as the sender.
                    email.setFrom(ExchangeUtils.parseEmailAddresses(fieldNode
                            .getChildNodes())[0]);
                } else if (fieldNode.getNodeName().equals("t:Attachments")) {
                    email.setAttachments(ExchangeUtils.parseAttachments(fieldNode.getChildNodes()));
                } else {
                    fields.put(fieldNode.getNodeName(), fieldNode
                            .getTextContent());
                }
            }

            // Applied once all child elements have been read, so the order of elements in the
            // response does not matter.
            applyEmailFields(fields, email);
        }

        return email;
    }

    /**
     * Copies the collected map into the DTO. An absent key leaves that DTO field untouched, and
     * the read, attachment and HTML flags are only ever set to true, so false or missing values
     * keep the DTO's default.
     */
    private void applyEmailFields(HashMap fields, EWSEmailDTO email) {
        if (fields.get("Id") != null) {
            email.setId((fields.get("Id")).toString());
        }

        if (fields.get("ChangeKey") != null) {
            email.setChangeKey((fields.get("ChangeKey")).toString());
        }

        // body
        if (fields.get("body") != null) {
            email.setBody((fields.get("body")).toString());
        }

        // Only the exact string HTML matches; for example Text or html leaves the flag unset.
        if (fields.get("bodyType") != null
                && (fields.get("bodyType")).toString().equals("HTML")) {
            email.setIsHtmlBody(true);
        }

        // t:Subject
        if (fields.get("t:Subject") != null) {
            email.setSubject((fields.get("t:Subject")).toString());
        }

        // t:IsRead
        if (fields.get("t:IsRead") != null
                && (fields.get("t:IsRead")).toString().equals("true")) {
            email.setRead(true);
        }

        // t:HasAttachments
        if (fields.get("t:HasAttachments") != null
                && (fields.get("t:HasAttachments")).toString().equals("true")) {
            email.setHasAttachment(true);
        }

        // t:Sensitivity
        if (fields.get("t:Sensitivity") != null) {
            email.setSensitivity((fields.get("t:Sensitivity")).toString());
        }

        // t:Size
        if (fields.get("t:Size") != null) {
            // Integer.parseInt throws NumberFormatException for a non-numeric value or one above
            // 2147483647.
            email.setSizeInBytes(Integer
                    .parseInt((fields.get("t:Size")).toString()));
        }

        // t:DateTimeSent
        if (fields.get("t:DateTimeSent") != null) {
            // Both date fields go through ExchangeUtils.parseExchangeDate; t:DateTimeReceived is
            // not read here.
            email.setDateSent(ExchangeUtils
                    .parseExchangeDate((fields.get("t:DateTimeSent"))
                            .toString()));
        }

        // t:DateTimeCreated
        if (fields.get("t:DateTimeCreated") != null) {
            email.setDateCreated(ExchangeUtils
                    .parseExchangeDate((fields.get("t:DateTimeCreated"))
                            .toString()));
        }

        // Present only when the response contained t:AssociatedCalendarItemId.
        if (fields.get("cal_Id") != null) {
            email
                    .setAssociatedCalendarItemId((fields.get("cal_Id"))
                            .toString());
        }

        if (fields.get("cal_ChangeKey") != null) {
            email.setAssociatedCalendarItemChangeKey((fields
                    .get("cal_ChangeKey")).toString());
        }

    }

    /**
     * Package-private. Unlike applyEmailFields, it sets the read and attachment flags to false
     * explicitly whenever the value is anything but "true", so "false" or "1" both give false. To
     * and Cc come from the display strings, not from parsed addresses.
     */
    ExchangeEmailShallowDTO toShallowDto(HashMap fields) {
        ExchangeEmailShallowDTO email = new ExchangeEmailShallowDTO();

        // itemId, changeKey
        if (fields.get("Id") != null) {
            email.setId((fields.get("Id")).toString());
        }

        if (fields.get("ChangeKey") != null) {
            email.setChangeKey((fields.get("ChangeKey")).toString());
        }

        // t:Subject
        if (fields.get("t:Subject") != null) {
            email.setSubject((fields.get("t:Subject")).toString());
        }

        // t:DateTimeReceived
        if (fields.get("t:DateTimeReceived") != null) {
            email.setDateReceived(ExchangeUtils
                    .parseExchangeDate((fields.get("t:DateTimeReceived"))
                            .toString()));
        }

        // t:DisplayCc
        if (fields.get("t:DisplayCc") != null) {
            email.setCc((fields.get("t:DisplayCc")).toString());
        }

        // t:DisplayTo
        if (fields.get("t:DisplayTo") != null) {
            email.setTo((fields.get("t:DisplayTo")).toString());
        }

        // t:IsRead
        if (fields.get("t:IsRead") != null) {
            // Comparing the map value with equals works because parseEmailShallowList stores
            // Strings.
            if (fields.get("t:IsRead").equals("true")) {
                email.setRead(true);
            } else {
                email.setRead(false);
            }
        }

        // t:HasAttachments
        if (fields.get("t:HasAttachments") != null) {
            if (fields.get("t:HasAttachments").equals("true")) {
                email.setHasAttachments(true);
            } else {
                email.setHasAttachments(false);
            }
        }

        // t:Sensitivity
        if (fields.get("t:Sensitivity") != null) {
            email.setSensitivity((fields.get("t:Sensitivity")).toString());
        }

        // t:Importance
        if (fields.get("t:Importance") != null) {
            email.setImportance((fields.get("t:Importance")).toString());
        }

        // t:From
        if (fields.get("t:From") != null) {
            // This is the text already pulled from two levels below t:From.
            email.setFrom((fields.get("t:From")).toString());
        }

        return email;
    }

    public EWSEmailDTO fetchEmail(String id) throws ExchangeGeneralException {
        HttpClient client = null;

        try {
            String urlString = baseUrl + "ews/Exchange.asmx";
            // A new client is built per call, so no connection state is shared between requests.
            client = ExchangeUtils.createHttpClient(urlString, exchangeHost,
                    domain, mailboxName, folder, userName, password, useSsl,
                    proxyAuthRequired, useProxy, proxyHost, targetMailbox);

            PostMethod request = new PostMethod(urlString);
            request.addRequestHeader("Content-Type",
                    "text/xml; charset=utf-8");
            request.setRequestBody(EwsRequestBuilder.getInstance().buildGetItem(
                    id));
            client.executeMethod(request);

            // Only 200 counts as success; any other code, including other 2xx codes, goes to the
            // error branch.
            int result = request.getStatusCode();

            if (result == 200) {
                // The whole response is held as a string and logged in full at debug level.
                String output = request.getResponseBodyAsString();

                AppLogger.getLogger().debug(output);

                EWSEmailDTO email = parseEmail(output);

                // A null result means m:Items was missing or empty in a 200 response.
                if (email == null) {
                    throw new ExchangeGeneralException(
                            "can't parse response, probably wrong folder: "
                                    + folder);
                }

                return email;
            } else {
                AppLogger.getLogger().error("status: " + result);
                throw new ExchangeGeneralException("status: " + result);
            }
        } catch (IOException ex) {
            // The original IOException is not attached; the message names only the host.
            throw new ExchangeConnectionException("can't connect to: "
                    + exchangeHost);
        }
    }

    /**
     * Sends a request built by buildMarkAsRead to set the read flag. The change key passed in must
     * be current for the item, and success is judged by status 200 alone because the response body
     * is only logged.
     */
    public void updateItem(String itemId, String changeKey, boolean isRead)
            throws ExchangeGeneralException {
        HttpClient client = null;

        try {
            String urlString = baseUrl + "ews/Exchange.asmx";
            client = ExchangeUtils.createHttpClient(urlString, exchangeHost,
                    domain, mailboxName, folder, userName, password, useSsl,
                    proxyAuthRequired, useProxy, proxyHost, targetMailbox);

            PostMethod request = new PostMethod(urlString);
            request.addRequestHeader("Content-Type",
                    "text/xml; charset=utf-8");
            request.setRequestBody(EwsRequestBuilder.getInstance()
                    .buildMarkAsRead(itemId, changeKey, isRead));
            // The call blocks until the server responds or an IOException is thrown.
            client.executeMethod(request);

            int result = request.getStatusCode();

            if (result == 200) {
                String output = request.getResponseBodyAsString();

                AppLogger.getLogger().debug(output);
            } else {
                AppLogger.getLogger().error("status: " + result);
                throw new ExchangeGeneralException("status: " + result);
            }
        } catch (IOException ex) {
            throw new ExchangeConnectionException("can't connect to: "
                    + exchangeHost);
        }
    }

    public ArrayList findEmails(EWSSearchExpression expr, SortOrder order)
            throws ExchangeGeneralException {
        HttpClient client = null;

        try {
            String urlString = baseUrl + "ews/Exchange.asmx";
            client = ExchangeUtils.createHttpClient(urlString, exchangeHost,
                    domain, mailboxName, folder, userName, password, useSsl,
                    proxyAuthRequired, useProxy, proxyHost, targetMailbox);

            PostMethod request = new PostMethod(urlString);
            request.addRequestHeader("Content-Type",
                    "text/xml; charset=utf-8");

            String requestBody = null;

            // The flag passed to the builder always equals ExchangeUtils.isLongText(folder).
            if (!ExchangeUtils.isLongText(folder)) {
                requestBody = EwsRequestBuilder.getInstance()
                        .buildFindItemsIdOnly(folder, false, expr, order);
            } else {
                requestBody = EwsRequestBuilder.getInstance()
                        .buildFindItemsIdOnly(folder, true, expr, order);
            }

            request.setRequestBody(requestBody);
            client.executeMethod(request);

            int result = request.getStatusCode();

            if (result == 200) {
                String output = request.getResponseBodyAsString();

                AppLogger.getLogger().debug(output);

                // Null only when t:Items is missing; a search with no matches gives an empty list.
                ArrayList emails = parseEmailShallowList(output);

                if (emails == null) {
                    throw new ExchangeGeneralException(
                            "can't parse response, probably wrong folder: "
                                    + folder);
                }

                return emails;
            } else {
                AppLogger.getLogger().error("status: " + result);
                // Here the message is the bare status code, without the status: prefix used by
                // fetchEmail and updateItem.
                throw new ExchangeGeneralException("" + result);
            }
        } catch (IOException ex) {
            throw new ExchangeConnectionException("can't connect to: "
                    + exchangeHost);
        }
    }

    /**
     * Sends a message built from email to the given destination, or to drafts when folderName is
     * null. Without attachments this is a single request. With attachments it takes three steps in
     * order: save the message, attach the files to the saved item, then send it using the
     * refreshed change key.
     */
    public void saveDraft(EWSEmailDTO email, String folderName)
            throws ExchangeGeneralException {
        HttpClient client = null;

        try {
            String urlString = baseUrl + "ews/Exchange.asmx";
            client = ExchangeUtils.createHttpClient(urlString, exchangeHost,
                    domain, mailboxName, folder, userName, password, useSsl,
                    proxyAuthRequired, useProxy, proxyHost, targetMailbox);

            PostMethod request = new PostMethod(urlString);
            request.addRequestHeader("Content-Type",
                    "text/xml; charset=utf-8");

            String requestBody = null;
            // Holds the destination used both in the message request and in the later sendItems
            // call.
            String requestDestination = null;

            if (folderName == null)
                requestDestination = "drafts";
            else
                requestDestination = folderName;

            // Computed once so the message request and sendItems treat the destination the same
            // way.
            boolean isLongText = ExchangeUtils.isLongText(requestDestination);
            String messageDisposition = null;

            // if there are attachments, we use SaveOnly
            if (email.getAttachments() != null) {
                // Without attachments messageDisposition stays null and the builder decides the
                // disposition.
                messageDisposition = "SaveOnly";
            }

            requestBody = EwsRequestBuilder.getInstance().buildSendMessage(
                    email, requestDestination, messageDisposition, isLongText);
            request.setRequestBody(requestBody);
            client.executeMethod(request);

            int result = request.getStatusCode();

            if (result == 200) {
                String output = request.getResponseBodyAsString();

                AppLogger.getLogger().debug(output);

                // if there are attachments, we create and push them
                if (email.getAttachments() != null) {
                    AppLogger.getLogger().debug("creating attachments");
                    // parseItemIds is expected to return the item id at index 0 and the change key
                    // at index 1; null stops the sequence before any attachment is created.
                    String[] ids = parseItemIds(output);

                    if (ids == null) {
                        throw new InternalException("contact creation failed");
                    }

                    // Attachments are created against the saved item's id and change key, which
                    // must come from this response.
                    String[] updatedIds = createItemAttachments(ids[0], ids[1],
                            (AttachmentDTO[]) email.getAttachments());
                    // This runs only after the attachments were created. It sends the item with the
                    // id and new change key returned by createItemAttachments.
                    sendItems(updatedIds, requestDestination, isLongText);
                }
            } else {
                AppLogger.getLogger().error("status: " + result);
                // A non-200 reply throws before any attachment step, so nothing further is sent.
                throw new ExchangeGeneralException("" + result);
            }
        } catch (IOException ex) {
            // Connection failures in any of the three steps surface as
            // ExchangeConnectionException.
            throw new ExchangeConnectionException("can't connect to: "
                    + exchangeHost);
        }
    }
}
