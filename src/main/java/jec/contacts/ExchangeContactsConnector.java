/*
 * Reads Exchange contact items over WebDAV into ExchangeContactDTO objects, writes a DTO back with
 * one PROPPATCH, and deletes an item by moving it to the deleted-items folder, falling back to a
 * DELETE on a 401 reply. Each reading, writing or deleting operation first opens a folder through
 * DavUtils.openFolder with the stored connection and authentication settings, then sends its own
 * requests in that folder's HttpClient session. addRequestedProperties and populateContact work as
 * a pair: the first lists the properties to fetch and the second maps the returned property map
 * onto a DTO. Both also handle the configured user-defined field names. The setters take effect
 * for later calls, because each operation reads the fields afresh.
 */
package jec.contacts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import jec.ExchangeGeneralException;
import jec.dto.ExchangeAddressDTO;
import jec.dto.ExchangeContactDTO;
import jec.framework.exchange.methods.DeleteItemMethod;
import jec.framework.exchange.methods.MoveItemMethod;
import jec.framework.exchange.methods.PropPatchMethod;
import jec.framework.util.DavUtils;
import jec.framework.util.StringUtil;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpRecoverableException;
import org.apache.commons.httpclient.URIException;
import jec.utils.AppLogger;
import jec.utils.EncodingUtils;

import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.SearchMethod;

/**
 * Reads, writes and deletes Exchange contacts over WebDAV.
 */
public class ExchangeContactsConnector {
    /**
     * Joined directly with the prefix, mailbox and folder names when URLs are built, so it must
     * end with a slash for those names to become separate path segments.
     */
    private String baseUrl;
    /**
     * Optional path segment between baseUrl and the mailbox; null or empty leaves it out,
     * otherwise it is followed by a slash.
     */
    private String prefix;
    private String mailbox;
    private String contactsFolderName;
    /**
     * Folder that deleteContact moves items into; no other method reads it.
     */
    private String deletedFolderName;
    private String userName;
    private String password;
    private boolean useSsl;
    /**
     * Starts the message of each wrapped IOException. The method name follows after a dot, then
     * the cause message with no separator, e.g. "ExchangeContactsHandler.updateContact" directly
     * followed by the cause text.
     */
    private String handlerName = "ExchangeContactsHandler";
    // authentication settings
    private String domain = null;
    /**
     * Passed with domain, skipAuth and useFormAuth to every DavUtils.openFolder call; changed only
     * through the setters further down.
     */
    private String authPath = "/exchweb/bin/auth/owaauth.dll";
    private boolean skipAuth = false;
    private boolean useFormAuth = false;
    
    // names of user-defined fields
    private ArrayList userDefinedFieldNames = null;

    /**
     * Keeps the reference it is given. addRequestedProperties and populateContact read the list on
     * each call and use each entry's toString() as a field name, so a later change to the list
     * shows up in the next request.
     */
    public void setUserDefinedFieldNames(ArrayList userDefinedFieldNames)
	{
		this.userDefinedFieldNames = userDefinedFieldNames;
	}
    
    
    /**
     * Stores the settings as given, without checking them, and logs them at debug level with the
     * password replaced by a fixed mask.
     */
    public ExchangeContactsConnector(String url, String pre, String mailbox, String contactsFolderName, String deletedFolderName, String username, String password, boolean useSSL)
{
	this.baseUrl = url;
	this.prefix = pre;
	this.mailbox = mailbox;
	this.contactsFolderName = contactsFolderName;
	this.deletedFolderName = deletedFolderName;
	this.userName = username;
	this.password = password;
	this.useSsl = useSSL;

	AppLogger.getLogger().debug("============== Connector information ======================");
	AppLogger.getLogger().debug("base URL: " + baseUrl);
	AppLogger.getLogger().debug("userName: " + userName);
	AppLogger.getLogger().debug("password: " + "XXXXXXXX");
	AppLogger.getLogger().debug("prefix: " + prefix);
	AppLogger.getLogger().debug("mailbox: " + mailbox);
	AppLogger.getLogger().debug("contactsFolderName: " + contactsFolderName);
	AppLogger.getLogger().debug("deletedFolderName: " + deletedFolderName);
	AppLogger.getLogger().debug("useSSL: " + useSSL);
	AppLogger.getLogger().debug("===========================================================");

}

    /**
     * Same as getPublicContacts(null, null): lists the user's own contacts folder.
     */
    public ArrayList getContacts() throws ExchangeGeneralException
	{
	return getPublicContacts(null, null);
    }


    /**
     * Lists the contacts of the user's contacts folder, or of the given public folder when publicMailbox is set.
     * @param publicMailbox - name of the public mail box, or null for the user's contacts folder
     * @param publicFolderName - name of the public folder
     * @return the ArrayList of contact DTOs
     * @throws ExchangeGeneralException
     */
	public ArrayList getPublicContacts(String publicMailbox, String publicFolderName) throws ExchangeGeneralException
	{
    // Used only in the wrapped IOException message, which therefore reads getContacts for every
    // caller of this method.
    final String methodName = "getContacts";
    WebdavResource wdrFolder = null;
    ArrayList contacts = new ArrayList();

		try
		{
			HttpClient client = null;
			// publicMailbox alone selects the folder; publicFolderName is ignored when
			// publicMailbox is null.
			if (publicMailbox == null)
			{
				wdrFolder = DavUtils.openFolder(baseUrl, prefix, mailbox, contactsFolderName, userName, password, useSsl, skipAuth, useFormAuth, authPath, domain);
			}
			else 
			{
				AppLogger.getLogger().debug("get public contacts");
				wdrFolder = DavUtils.openFolder(baseUrl, prefix, publicMailbox, publicFolderName, userName, password, useSsl, skipAuth, useFormAuth, authPath, domain);
			}
			AppLogger.getLogger().debug("get contacts, wdr created.");
			WebdavResource[] list = null;
			list = wdrFolder.listWebdavResources();
			AppLogger.getLogger().debug("get contacts, wdr list ok."+list.length);
			HashMap propMap = null;
			String contactUrl = null;
			// properties to request, including the user-defined fields
			Vector exchangeProperties = new Vector();
			addRequestedProperties(exchangeProperties);
			// The folder's session is reused for every per-item PROPFIND below, so they all run
			// under the connection that openFolder set up.
			client = wdrFolder.retrieveSessionInstance();
			AppLogger.getLogger().debug("get contacts; wdr.retrieveSessionInstance() passed.");
			for (int i = 0; i < list.length; i++)
			{
				WebdavResource wr = list[i];
				// The escaped path serves three purposes: it is the PROPFIND target, the URL
				// stored on the DTO, and the source of the unique id.
				contactUrl = DavUtils.escapeUrlPath(wr.getPath());
				if (!wr.getIsHidden())
				{
					AppLogger.getLogger().debug("Contact URL: " + contactUrl);
					propMap = null;
					// A failed PROPFIND for one item is only logged. propMap stays null, so that
					// item is skipped and the loop goes on with the next one.
					try
					{
						propMap = DavUtils.propFind(client,  contactUrl, exchangeProperties);
					}
					catch (HttpException e)
					{
						AppLogger.getLogger().error(e.getMessage(),e);
					}
					catch (IOException e)
					{
						AppLogger.getLogger().error(e.getMessage(),e);
					}
					catch (ExchangeGeneralException e)
					{
						AppLogger.getLogger().error(e.getMessage(),e);
					}
					if (propMap != null)
					{
						AppLogger.getLogger().debug("get contacts; propfind ok. " + propMap.size());
						// An empty map means no properties came back; such items are skipped like
						// failed ones.
						if (propMap.size() > 0)
						{
							ExchangeContactDTO contact = new ExchangeContactDTO();
							// Items whose URL yields no unique id are left out with a warning,
							// since getContactByUniqueIdForUrl rebuilds item URLs from that id.
							String uniqueId = DavUtils.parseUniqueIdForUrl(contactUrl);
							if (uniqueId != null)
							{
								contact.setUniqueIdForUrl(uniqueId);
								contact.setUrl(contactUrl);
								populateContact(contact, propMap);
								contacts.add(contact);
								AppLogger.getLogger().debug("contact " + contact.getEmail() + " added to list");
							}
							else
							{
								AppLogger.getLogger().warn("can't parse uniquId from contactURL: " + contactUrl + " not adding to list.");
							}
						}

					}

				}

			}

			wdrFolder.close();
		}
		catch (URIException e)
		{
			DavUtils.handleUriException(e,null);
		}
		catch (IOException e)
		{
			throw new ExchangeGeneralException(handlerName + "." + methodName + e.getMessage());
		}

		return contacts;
	}

    /**
     * Creates or overwrites one contact with a single PROPPATCH. An item counts as existing only
     * if its Exchange id is non-empty and a SEARCH of the folder finds an item whose DAV:uid
     * equals it; that item's URL is then the target. Otherwise a new URL is built from
     * uniqueIdForUrl and the two class properties for a new person item are added.
     */
    public void updateContact(ExchangeContactDTO contact, boolean isPublicContacts, String publicMailbox, String publicFolderName) throws ExchangeGeneralException
    {
    final String methodName = "updateContact";
    int status = 0;
    WebdavResource wrFolder = null;
    String contactUrl = null;
    boolean bExists = (contact.getExchangeId() != null && contact.getExchangeId().length() != 0);
	
    String contactsFolderUrl = null;

	try
	{
		// isPublicContacts selects the folder; the public mailbox and folder arguments are ignored
		// when it is false.
		if (isPublicContacts == false)
		{
			wrFolder = DavUtils.openFolder(baseUrl, prefix, mailbox, contactsFolderName, userName, password, useSsl, skipAuth, useFormAuth, authPath, domain);
		}
		else
		{
			wrFolder = DavUtils.openFolder(baseUrl, prefix, publicMailbox, publicFolderName, userName, password, useSsl, skipAuth, useFormAuth, authPath, domain);				
		}
		HttpClient client = wrFolder.retrieveSessionInstance();
		// Empty unless a prefix is set; prefix p gives "p/", so it can be joined straight after
		// baseUrl.
		String tempPrefix = "";
		if ((prefix !=null) && (prefix.length() > 0))
		{
			tempPrefix = prefix + "/" ;
		}

		if (isPublicContacts == false)
		{
			// The mailbox is joined unencoded while the folder name is encoded, e.g. base B/,
			// prefix p, mailbox ann and folder Contacts give B/p/ann/Contacts.
			contactsFolderUrl = baseUrl + tempPrefix + mailbox + "/" + EncodingUtils.encodePathSegment(contactsFolderName);
		}
		else
		{
			// Public folder URLs skip both the prefix and the user's mailbox, and both public
			// names are encoded.
			contactsFolderUrl = baseUrl +EncodingUtils.encodePathSegment(publicMailbox) + "/" + EncodingUtils.encodePathSegment(publicFolderName);
		}
		// ampersands are escaped only for the search request
		String searchFolderUrl = contactsFolderUrl.replaceAll("&","%26");
		if (bExists)
		{
			// stays false unless the search below finds the id, so an unknown id creates the item
			bExists = false;
			// The id goes through escapeQueryLiteral because it ends up inside a quoted SQL
			// literal that is itself inside the XML body.
			String sQuery = "<?xml version=\"1.0\"?>"
				+ "<D:searchrequest xmlns:D = \"DAV:\">"
				+ "<D:sql>"
				+ "SELECT \"DAV:uid\" FROM \""
				+ searchFolderUrl
				+ "\" "
				+ "WHERE \"DAV:uid\" = '"
				+ escapeQueryLiteral(contact.getExchangeId())
				+ "'"
				+ "</D:sql>"
				+ "</D:searchrequest>";

			SearchMethod searchMethod = new SearchMethod(searchFolderUrl, sQuery);
			status = client.executeMethod(searchMethod);
			// The status is passed to DavUtils.checkStatus before any response URL is read.
			DavUtils.checkStatus(status,null);

			// Only the first property of each response is compared, which is the DAV:uid the query
			// selects. The first equal id ends the loop, and its response URL becomes the patch
			// target. With no match, contactUrl holds the last response URL until the branch below
			// replaces it.
			Enumeration e = searchMethod.getAllResponseURLs();
			while (e.hasMoreElements())
			{
				contactUrl = (String) e.nextElement();
				AppLogger.getLogger().debug("sContactUrl: " + contactUrl);
				Property p = (Property) searchMethod.getResponseProperties(contactUrl).nextElement();
				String contactId = p.getPropertyAsString();

				if (contactId.equals(contact.getExchangeId()))
				{
					bExists = true;
					AppLogger.getLogger().debug("contact exists.");
					break;
				}
			}
		}

		if (!bExists)
		{
			// E.g. uniqueIdForUrl abc in folder B/p/ann/Contacts gives B/p/ann/Contacts/abc.EML
			// before encoding.
			contactUrl = contactsFolderUrl + "/" + DavUtils.escapeUrlPath(contact.getUniqueIdForUrl()) + ".EML";
			AppLogger.getLogger().debug("adding new contact: " + contactUrl);
		}
		// Both found and built URLs are encoded here, after the existence decision, so the SEARCH
		// result goes through the same encoding as a new URL.
		contactUrl = DavUtils.encodeUrl(contactUrl);

		PropPatchMethod method = new PropPatchMethod(contactUrl);
		// Prefixes passed to each addProperty call next to the namespace URI they stand for; ee
		// and D further down are used the same way.
		String contactNamespace = "e";
		String contentNamespace = "f";
		String outlookNamespace = "g"; // mapi
		if (contact.getFileAs() == null)
		{
			// With no file-as name, first and last name are joined with no separator, e.g. "Ann"
			// and "Lee" give "AnnLee"; a missing part counts as an empty string.
			method.addProperty("fileas", EncodingUtils.escapeXml(StringUtil.getEmptyStringIfNull(contact.getFirstName()) + StringUtil.getEmptyStringIfNull(contact.getLastName())), contactNamespace, "urn:schemas:contacts:");
		}
		else
		{
			method.addProperty("fileas", EncodingUtils.escapeXml(contact.getFileAs()), contactNamespace, "urn:schemas:contacts:");
		}
		method.addProperty("givenName", EncodingUtils.escapeXml(contact.getFirstName()), contactNamespace, "urn:schemas:contacts:");
		method.addProperty("middlename", EncodingUtils.escapeXml(contact.getMiddleName()), contactNamespace, "urn:schemas:contacts:");
		// Birthday is sent only when non-empty. An empty or null one is left out of the PROPPATCH,
		// which leaves the stored value as it was.
		if (contact.getBirthDay() != null && !contact.getBirthDay().equals(""))
		{
			method.addProperty("bday", EncodingUtils.escapeXml(contact.getBirthDay()), contactNamespace, "urn:schemas:contacts:");
		}
		method.addProperty("sn", EncodingUtils.escapeXml(contact.getLastName()), contactNamespace, "urn:schemas:contacts:");
		method.addProperty("o", EncodingUtils.escapeXml(contact.getCompany()), contactNamespace, "urn:schemas:contacts:");
		method.addProperty("businesshomepage", EncodingUtils.escapeXml(contact.getWebAddress()), contactNamespace, "urn:schemas:contacts:");
		method.addProperty("title", EncodingUtils.escapeXml(contact.getJobTitle()), contactNamespace, "urn:schemas:contacts:");

		// A null address DTO leaves its five properties out of the request, so under PROPPATCH the
		// stored values for them stay unchanged.
		if (contact.getBusinessAddress() != null)
		{
		method.addProperty("street", EncodingUtils.escapeXml(contact.getBusinessAddress().getStreet()), contactNamespace, "urn:schemas:contacts:");
		method.addProperty("l", EncodingUtils.escapeXml(contact.getBusinessAddress().getCity()), contactNamespace, "urn:schemas:contacts:");
		method.addProperty("st", EncodingUtils.escapeXml(contact.getBusinessAddress().getProvinceOrState()), contactNamespace, "urn:schemas:contacts:");
		method.addProperty("postalcode", EncodingUtils.escapeXml(contact.getBusinessAddress().getPostcode()), contactNamespace, "urn:schemas:contacts:");
		method.addProperty("co", EncodingUtils.escapeXml(contact.getBusinessAddress().getCountryOrRegion()), contactNamespace, "urn:schemas:contacts:");
		}
		if (contact.getHomeAddress() != null)
		{
		method.addProperty("homeStreet", EncodingUtils.escapeXml(contact.getHomeAddress().getStreet()), contactNamespace, "urn:schemas:contacts:");
		method.addProperty("homeCity", EncodingUtils.escapeXml(contact.getHomeAddress().getCity()), contactNamespace, "urn:schemas:contacts:");
		method.addProperty("homeState", EncodingUtils.escapeXml(contact.getHomeAddress().getProvinceOrState()), contactNamespace, "urn:schemas:contacts:");
		method.addProperty("homePostalCode", EncodingUtils.escapeXml(contact.getHomeAddress().getPostcode()), contactNamespace, "urn:schemas:contacts:");
		method.addProperty("homeCountry", EncodingUtils.escapeXml(contact.getHomeAddress().getCountryOrRegion()), contactNamespace, "urn:schemas:contacts:");
		}
		if (contact.getOtherAddress() != null)
		{
		method.addProperty("otherstreet", EncodingUtils.escapeXml(contact.getOtherAddress().getStreet()), contactNamespace, "urn:schemas:contacts:");
		method.addProperty("othercity", EncodingUtils.escapeXml(contact.getOtherAddress().getCity()), contactNamespace, "urn:schemas:contacts:");
		method.addProperty("otherstate", EncodingUtils.escapeXml(contact.getOtherAddress().getProvinceOrState()), contactNamespace, "urn:schemas:contacts:");
		method.addProperty("otherpostalcode", EncodingUtils.escapeXml(contact.getOtherAddress().getPostcode()), contactNamespace, "urn:schemas:contacts:");
		method.addProperty("othercountry", EncodingUtils.escapeXml(contact.getOtherAddress().getCountryOrRegion()), contactNamespace, "urn:schemas:contacts:");
		}
		method.addProperty("telephoneNumber", EncodingUtils.escapeXml(contact.getTelBusiness()), contactNamespace, "urn:schemas:contacts:");
		method.addProperty("telephonenumber2", EncodingUtils.escapeXml(contact.getTelBusiness2()), contactNamespace, "urn:schemas:contacts:");
		method.addProperty("mobile", EncodingUtils.escapeXml(contact.getTelMobile()), contactNamespace, "urn:schemas:contacts:");
		method.addProperty("homePhone", EncodingUtils.escapeXml(contact.getTelHome()), contactNamespace, "urn:schemas:contacts:");
		method.addProperty("otherTelephone", EncodingUtils.escapeXml(contact.getTelOther()), contactNamespace, "urn:schemas:contacts:");
		method.addProperty("facsimiletelephonenumber", EncodingUtils.escapeXml(contact.getFax()), contactNamespace, "urn:schemas:contacts:");
		method.addProperty("homephone2", EncodingUtils.escapeXml(contact.getTelHome2()), contactNamespace, "urn:schemas:contacts:");
		method.addProperty("homefax", EncodingUtils.escapeXml(contact.getHomeFax()), contactNamespace, "urn:schemas:contacts:");
		method.addProperty("otherfax", EncodingUtils.escapeXml(contact.getOtherFax()), contactNamespace, "urn:schemas:contacts:");
		// -1 marks an unset index and leaves mailingaddressid out; any other value, e.g. 2, is
		// sent as the text "2".
		if (contact.getMailingAddressIndex() != -1)
		{
			method.addProperty("mailingaddressid", EncodingUtils.escapeXml(Integer.toString(contact.getMailingAddressIndex())), contactNamespace, "urn:schemas:contacts:");
		}

		// These list and address-type values are constants written on every update, whichever
		// addresses are set.
		method.addProperty("emaillisttype", "1", outlookNamespace, "http://schemas.microsoft.com/mapi/");
		method.addProperty("email3addrtype", "SMTP", outlookNamespace, "http://schemas.microsoft.com/mapi/");
		method.addProperty("email2addrtype", "SMTP", outlookNamespace, "http://schemas.microsoft.com/mapi/");
		method.addProperty("email1addrtype", "SMTP", outlookNamespace, "http://schemas.microsoft.com/mapi/");
		method.addProperty("email1emailaddress", EncodingUtils.escapeXml(contact.getEmail()), outlookNamespace, "http://schemas.microsoft.com/mapi/");

		// A non-null display name is sent as it is, even when empty. When it is null, the inner
		// test reduces to whether the address is set: address x with no display name sends x as
		// the display name. With both null, escapeXml receives the null display name.
		if (contact.getEmailDisplay() != null)
		{
			method.addProperty("email1originaldisplayname", EncodingUtils.escapeXml(contact.getEmailDisplay()), outlookNamespace, "http://schemas.microsoft.com/mapi/");
		}
		else
		{
			if ((contact.getEmailDisplay() == null || contact.getEmailDisplay().equals("")) && contact.getEmail() != null)
			{
				method.addProperty("email1originaldisplayname", EncodingUtils.escapeXml(contact.getEmail()), outlookNamespace, "http://schemas.microsoft.com/mapi/");
			}
			else
			{
					method.addProperty("email1originaldisplayname",
					EncodingUtils.escapeXml(contact.getEmailDisplay()), outlookNamespace, "http://schemas.microsoft.com/mapi/");
			}
		}

		// The second and third addresses use the same display-name selection as the first, each
		// with its own address and display fields.
		method.addProperty("email2emailaddress", EncodingUtils.escapeXml(contact.getEmail2()), outlookNamespace, "http://schemas.microsoft.com/mapi/");

		if (contact.getEmail2Display() != null)
		{
			method.addProperty("email2originaldisplayname", EncodingUtils.escapeXml(contact.getEmail2Display()), outlookNamespace, "http://schemas.microsoft.com/mapi/");
		}
		else
		{
			if ((contact.getEmail2Display() == null || contact.getEmail2Display().equals("")) && contact.getEmail2() != null)
			{
				method.addProperty("email2originaldisplayname", EncodingUtils.escapeXml(contact.getEmail2()), outlookNamespace, "http://schemas.microsoft.com/mapi/");
			}
			else
			{
				method.addProperty("email2originaldisplayname", EncodingUtils.escapeXml(contact.getEmail2Display()), outlookNamespace, "http://schemas.microsoft.com/mapi/");
			}
		}

		method.addProperty("email3emailaddress", EncodingUtils.escapeXml(contact.getEmail3()), outlookNamespace, "http://schemas.microsoft.com/mapi/");

		if (contact.getEmail3Display() != null)
		{
			method.addProperty("email3originaldisplayname", EncodingUtils.escapeXml(contact.getEmail3Display()), outlookNamespace, "http://schemas.microsoft.com/mapi/");
		}
		else
		{
			if ((contact.getEmail3Display() == null || contact.getEmail3Display().equals("")) && contact.getEmail3() != null)
			{
				method.addProperty("email3originaldisplayname", EncodingUtils.escapeXml(contact.getEmail3()), outlookNamespace, "http://schemas.microsoft.com/mapi/");
			}
			else
			{
				method.addProperty("email3originaldisplayname", EncodingUtils.escapeXml(contact.getEmail3Display()), outlookNamespace, "http://schemas.microsoft.com/mapi/");
			}
		}

		// The notes go into the httpmail namespace under the prefix ee, apart from the contact
		// fields.
		method.addProperty("textdescription", EncodingUtils.escapeXml(contact.getTextDescription()), "ee", "urn:schemas:httpmail:");

		// Categories are joined into one raw fragment instead of going through addProperty, e.g.
		// Work and VIP give <ex:keywords-utf8><x:v>Work</x:v><x:v>VIP</x:v></ex:keywords-utf8>.
		// Each value is escaped after String.valueOf, so any element type is accepted.
		if (contact.getCategories() != null && !contact.getCategories().isEmpty())
		{
			Vector cat = contact.getCategories();
			String categories = "<ex:keywords-utf8>";
			for (int i = 0; i < cat.size(); i++)
			{
				categories += "<x:v>" + EncodingUtils.escapeXml(String.valueOf(cat.get(i))) + "</x:v>";
			}
			categories += "</ex:keywords-utf8>";

			method.addRawProperty(categories);
		}
		

		// Each entry becomes a raw <ud:name>value</ud:name> fragment with both parts XML-escaped.
		// The HashMap gives no fixed order, so the fragment order can differ between calls. Values
		// are cast to String, so any other value type fails with a ClassCastException.
		if (contact.getUserDefinedFields() != null && contact.getUserDefinedFields().size() > 0)
        {
            HashMap userdefinedprops = contact.getUserDefinedFields();
            for (String ky : (Set<String>)userdefinedprops.keySet()) 
            {
            	String fieldValue = EncodingUtils.escapeXml((String)userdefinedprops.get(ky));
            	String fieldName = EncodingUtils.escapeXml(ky);
            	
            	String userDefinedProps = "<ud:"+ fieldName + ">"+ fieldValue+"</ud:"+fieldName+">";
            	method.addRawProperty(userDefinedProps); 
            }
            
        }   
    
        // Only new items get the content-class and message-class properties; an existing item is
        // patched without them.
        if (!bExists)
        {
            method.addProperty("contentclass", "urn:content-classes:person", "D", "DAV:");
            method.addProperty("outlookmessageclass", "IPM.Contact", contentNamespace, "http://schemas.microsoft.com/exchange/");
        }

        // Sent on every update; the string concatenation turns the value into text.
        method.addProperty("fileasid", "" + contact.getFileAsId(), contactNamespace, "urn:schemas:contacts:");

        // This single PROPPATCH carries every property gathered above, and its status is checked
        // before the folder is closed.
        status = client.executeMethod(method);
        DavUtils.checkStatus(status,null);
        wrFolder.close();
		}
		catch (URIException e)
		{
			// As in getPublicContacts, URIException must come before its IOException superclass.
			DavUtils.handleUriException(e,null);
		}
		catch (IOException e)
		{
			throw new ExchangeGeneralException(handlerName + "." + methodName + e.getMessage());
		}
    }

    // makes a value safe for a quoted literal of the XML-wrapped WebDAV SQL query
    private static String escapeQueryLiteral(String value)
    {
    	// Ampersands are replaced first so the entities added after them are not escaped a second
    	// time, and a single quote is doubled to stay inside the SQL literal, e.g. "a'b&c" becomes
    	// "a''b&amp;c". The value must not be null; the only caller passes it just after checking
    	// that the Exchange id is non-empty.
    	return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "''");
    }

    /**
     * Moves the item uniqueId + ".EML" from the user's contacts folder into the deleted-items
     * folder. Only a 401 reply to the move triggers a plain DELETE of the same URL, and whichever
     * status came last is passed to DavUtils.checkStatus.
     */
    public void deleteContact(String uniqueId) throws ExchangeGeneralException {
	WebdavResource wdr = null;
    HttpClient client = null;	
    MoveItemMethod move = null;
    DeleteItemMethod delete = null;

    String contactUrl = null;
    String trashFolderUrl      = null;
    
    // Deleting always targets the user's own contacts folder.
    try
    {
		// Any exception from openFolder is rethrown unchanged, so it reaches the caller as if
		// there were no try.
		wdr = DavUtils.openFolder(baseUrl, prefix, mailbox, contactsFolderName, userName, password, useSsl, skipAuth, useFormAuth, authPath, domain);
	}
    catch (ExchangeGeneralException e1)
    {
		throw e1;
    }
    
    try
    {
    	String tempPrefix = "";
    	if ((prefix !=null) && (prefix.length() > 0))
    	{
    		tempPrefix = prefix + "/" ;
    	}
    	// contact item url
    	contactUrl = baseUrl + tempPrefix + mailbox + "/" + EncodingUtils.encodePathSegment(this.contactsFolderName) + "/" + DavUtils.escapeUrlPath(uniqueId) + ".EML";
    	// Ends with a slash, e.g. base B/, prefix p, mailbox ann and deleted folder Trash give
    	// B/p/ann/Trash/.
    	trashFolderUrl       = baseUrl + tempPrefix + mailbox + "/" + EncodingUtils.encodePathSegment(this.deletedFolderName) + "/";
    	
    	// A server-relative path without baseUrl, e.g. /p/ann/Contacts, unlike the two full URLs
    	// above.
    	String contactsFolderPath = "/" + tempPrefix + mailbox + "/" +  EncodingUtils.encodePathSegment(this.contactsFolderName);

		move = new MoveItemMethod(contactsFolderPath, contactUrl, trashFolderUrl);
		
		client = wdr.retrieveSessionInstance();
		client.executeMethod(move);
		// Every status except 401, success included, goes straight to checkStatus.
		int status = move.getStatusCode();
		if (status == 401)
		{
			AppLogger.getLogger().warn("failed move trying delete");
			AppLogger.getLogger().warn("trying delete");
			delete = new DeleteItemMethod(contactUrl);
			client.executeMethod(delete);			
			status = delete.getStatusCode();				
		}
		DavUtils.checkStatus(status, null);								
	}
    catch (HttpRecoverableException e) {
  	  throw new ExchangeGeneralException(handlerName + ".deleteContact" + e.getMessage());
    }
    catch (HttpException e1) 
    {
  		throw new ExchangeGeneralException(handlerName + ".deleteContact" + e1.getMessage());
  	}
  	catch (IOException e1) 
  	{
  		throw new ExchangeGeneralException(handlerName + ".deleteContact" + e1.getMessage());
  	}
    
    
    }

    /**
     * Delegates unchanged; with a null publicMailbox it lists the user's own contacts folder like
     * getContacts.
     */
    public ArrayList getContactsFromFolder(String publicMailbox, String publicFolderName) throws ExchangeGeneralException
    {
    		return getPublicContacts(publicMailbox, publicFolderName);
    }

    /**
     * Takes the lowercased text after the contacts folder name up to .eml, without its leading
     * slash. B/ann/Contacts/Abc.EML splits on Contacts into B/ann/ and /Abc.EML, giving abc. Both
     * split calls take regular expressions, so the folder name is read as a pattern and the dot in
     * .eml matches any character.
     */
    private String extractUniqueId(String contactUrl)
{
	String uniqueId = null;

	String[] aTemp = contactUrl.split(contactsFolderName);
	String sTemp = null;
	if (aTemp.length > 1)
	{
		uniqueId = aTemp[1].toLowerCase().split(".eml")[0].substring(1);
	}
	else
	{
		// When the folder name does not occur, the id is the lowercased text between the last
		// slash and the last dot, e.g. B/x/Abc.EML gives abc.
		sTemp = contactUrl.toLowerCase();
		AppLogger.getLogger().debug("getting UniqueIDForUrl try2");
		uniqueId = sTemp.substring(sTemp.lastIndexOf("/") + 1, sTemp.lastIndexOf("."));
		AppLogger.getLogger().debug("UniqueIDForUrl is: " + uniqueId);
	}
	return uniqueId;
}
    
    // authentication settings
    /**
     * @param domain the Exchange domain, null by default
     */
    public void setDomain(String domain) {
    	this.domain=domain;
    } 
    
    
    /**
     * @param authPath path of the authentication DLL, by default "/exchweb/bin/auth/owaauth.dll"
     */
    public void setAuthPath(String authPath) {
    	this.authPath=authPath;
    }
    
    /**
     * Passed on to DavUtils.openFolder by every later call; false by default.
     */
    public void setSkipAuth(boolean skip) {
    	this.skipAuth=skip;
    }
    /**
     * False by default.
     * @param useForm whether form-based authentication is used
     */
    public void setUseFormAuth(boolean useForm) {
    	this.useFormAuth=useForm;
    }    
    // ===============================  Implementation =========================
    

    private void populateContact(ExchangeContactDTO contact, HashMap propMap)
{
	// Copies PROPFIND results onto the DTO. Each key is a short prefix plus a property requested
	// in addRequestedProperties, so the two methods must be changed together. Fields are set to
	// whatever DavUtils.getProperty returns, so a property absent from the map still overwrites
	// the DTO field with that result.
	contact.setExchangeId(DavUtils.getProperty(propMap, "a:uid"));
	contact.setFileAs(DavUtils.getProperty(propMap, "d:fileas"));
	contact.setFirstName(DavUtils.getProperty(propMap, "d:givenName"));
	contact.setMiddleName(DavUtils.getProperty(propMap, "d:middlename"));
	contact.setLastName(DavUtils.getProperty(propMap, "d:sn"));

	contact.setCompany(DavUtils.getProperty(propMap, "d:o"));
	contact.setJobTitle(DavUtils.getProperty(propMap, "d:title"));
	contact.setWebAddress(DavUtils.getProperty(propMap, "d:businesshomepage"));

	// Address DTOs are created only when missing, so existing objects are reused and all five of
	// their fields are overwritten; afterwards all three addresses are non-null.
	if (contact.getBusinessAddress() == null) contact.setBusinessAddress(new ExchangeAddressDTO());
	contact.getBusinessAddress().setStreet(DavUtils.getProperty(propMap, "d:street"));
	contact.getBusinessAddress().setCity(DavUtils.getProperty(propMap, "d:l"));
	contact.getBusinessAddress().setProvinceOrState(DavUtils.getProperty(propMap, "d:st"));
	contact.getBusinessAddress().setPostcode(DavUtils.getProperty(propMap, "d:postalcode"));
	contact.getBusinessAddress().setCountryOrRegion(DavUtils.getProperty(propMap, "d:co"));

	if (contact.getHomeAddress() == null) contact.setHomeAddress(new ExchangeAddressDTO());
	contact.getHomeAddress().setStreet(DavUtils.getProperty(propMap, "d:homeStreet"));
	contact.getHomeAddress().setCity(DavUtils.getProperty(propMap, "d:homeCity"));
	contact.getHomeAddress().setProvinceOrState(DavUtils.getProperty(propMap, "d:homeState"));
	contact.getHomeAddress().setPostcode(DavUtils.getProperty(propMap, "d:homePostalCode"));
	contact.getHomeAddress().setCountryOrRegion(DavUtils.getProperty(propMap, "d:homeCountry"));

	if (contact.getOtherAddress() == null) contact.setOtherAddress(new ExchangeAddressDTO());
	contact.getOtherAddress().setStreet(DavUtils.getProperty(propMap, "d:otherstreet"));
	contact.getOtherAddress().setCity(DavUtils.getProperty(propMap, "d:othercity"));
	contact.getOtherAddress().setProvinceOrState(DavUtils.getProperty(propMap, "d:otherstate"));
	contact.getOtherAddress().setPostcode(DavUtils.getProperty(propMap, "d:otherpostalcode"));
	contact.getOtherAddress().setCountryOrRegion(DavUtils.getProperty(propMap, "d:othercountry"));

	// E.g. "2" sets index 2, while "7" or "x" leave the DTO's index as it was.
	if (DavUtils.getProperty(propMap, "d:mailingaddressid") != null)
	{
		String sTemp = DavUtils.getProperty(propMap, "d:mailingaddressid");
		int mailingAddressIndex = -1;
		try
		{
			mailingAddressIndex = Integer.parseInt(sTemp);
		}
		catch (NumberFormatException e)
		{
			AppLogger.getLogger().warn("Faild to parse mailingaddressid: " + sTemp);
		}
		// Only 0 to 3 are stored; an unparseable value leaves the index at -1, so the DTO keeps its
		// current index.
		if (mailingAddressIndex == 0 || mailingAddressIndex == 1 || mailingAddressIndex == 2 || mailingAddressIndex == 3)
		{
			contact.setMailingAddressIndex(mailingAddressIndex);
		}
	}

	contact.setTelBusiness(DavUtils.getProperty(propMap, "d:telephoneNumber"));
	contact.setTelBusiness2(DavUtils.getProperty(propMap, "d:telephonenumber2"));
	contact.setTelMobile(DavUtils.getProperty(propMap, "d:mobile"));
	contact.setTelHome(DavUtils.getProperty(propMap, "d:homePhone"));
	contact.setTelOther(DavUtils.getProperty(propMap, "d:otherTelephone"));
	contact.setFax(DavUtils.getProperty(propMap, "d:facsimiletelephonenumber"));

	contact.setEmail(DavUtils.getProperty(propMap, "e:email1emailaddress"));
	contact.setEmail2(DavUtils.getProperty(propMap, "e:email2emailaddress"));
	contact.setEmail3(DavUtils.getProperty(propMap, "e:email3emailaddress"));
	contact.setEmailDisplay(DavUtils.getProperty(propMap, "e:email1originaldisplayname"));
	contact.setEmail2Display(DavUtils.getProperty(propMap, "e:email2originaldisplayname"));
	contact.setEmail3Display(DavUtils.getProperty(propMap, "e:email3originaldisplayname"));
	contact.setBirthDay(DavUtils.getProperty(propMap, "d:bday"));

	contact.setTelHome2(DavUtils.getProperty(propMap, "d:homephone2"));
	contact.setHomeFax(DavUtils.getProperty(propMap, "d:homefax"));
	contact.setOtherFax(DavUtils.getProperty(propMap, "d:otherfax"));
	contact.setTextDescription(DavUtils.getProperty(propMap, "f:textdescription"));
	contact.setLastModified(DavUtils.getProperty(propMap, "a:getlastmodified"));
	// The keywords property is turned back into the category list by DavUtils.parseCategories,
	// mirroring the raw keywords fragment that updateContact writes.
	contact.setCategories(DavUtils.parseCategories(DavUtils.getProperty(propMap, "g:keywords-utf8")));
	
	
	// Only names in userDefinedFieldNames are read, each under the h: prefix. Null or empty values
	// are not put, so an entry already in the DTO's map for that name is kept. The DTO's map must
	// be non-null whenever names are configured.
	HashMap userdefinedprops = contact.getUserDefinedFields();
	if(userDefinedFieldNames!=null)
	{
		for(int n=0;n<userDefinedFieldNames.size();n++)
		{
			String fieldName = userDefinedFieldNames.get(n).toString();

			String fieldValue = DavUtils.getProperty(propMap, (new StringBuffer("h:").append(fieldName)).toString());
			if(fieldValue!=null && !fieldValue.equals(""))
				userdefinedprops.put(fieldName, fieldValue);
		}
	}
}

    /**
     * Appends, without clearing, every property a read asks for: the uid, then the contact, MAPI
     * e-mail, notes, last-modified and keywords properties, then one MAPI string property per
     * user-defined name in list order. Each caller passes a fresh Vector, so entries do not pile
     * up.
     */
    private void addRequestedProperties(Vector exchangeProperties)
{
	// The only name sent without a namespace; populateContact reads it back under the same a:
	// prefix it uses for DAV:getlastmodified.
	exchangeProperties.add("uid");

	exchangeProperties.add("urn:schemas:contacts:fileas");
	exchangeProperties.add("urn:schemas:contacts:givenName");
	exchangeProperties.add("urn:schemas:contacts:middlename");
	exchangeProperties.add("urn:schemas:contacts:sn");

	exchangeProperties.add("urn:schemas:contacts:o");
	exchangeProperties.add("urn:schemas:contacts:title");
	exchangeProperties.add("urn:schemas:contacts:businesshomepage");

	exchangeProperties.add("urn:schemas:contacts:street");
	exchangeProperties.add("urn:schemas:contacts:l");
	exchangeProperties.add("urn:schemas:contacts:st");
	exchangeProperties.add("urn:schemas:contacts:postalcode");
	exchangeProperties.add("urn:schemas:contacts:co");

	exchangeProperties.add("urn:schemas:contacts:homeStreet");
	exchangeProperties.add("urn:schemas:contacts:homeCity");
	exchangeProperties.add("urn:schemas:contacts:homeState");
	exchangeProperties.add("urn:schemas:contacts:homePostalCode");
	exchangeProperties.add("urn:schemas:contacts:homeCountry");

	exchangeProperties.add("urn:schemas:contacts:otherstreet");
	exchangeProperties.add("urn:schemas:contacts:othercity");
	exchangeProperties.add("urn:schemas:contacts:otherstate");
	exchangeProperties.add("urn:schemas:contacts:otherpostalcode");
	exchangeProperties.add("urn:schemas:contacts:othercountry");

	exchangeProperties.add("urn:schemas:contacts:telephoneNumber");
	exchangeProperties.add("urn:schemas:contacts:telephonenumber2");
	exchangeProperties.add("urn:schemas:contacts:mobile");
	exchangeProperties.add("urn:schemas:contacts:homePhone");
	exchangeProperties.add("urn:schemas:contacts:homephone2");
	exchangeProperties.add("urn:schemas:contacts:homefax");
	exchangeProperties.add("urn:schemas:contacts:otherfax");
	exchangeProperties.add("urn:schemas:contacts:otherTelephone");
	exchangeProperties.add("urn:schemas:contacts:bday");
	exchangeProperties.add("urn:schemas:contacts:facsimiletelephonenumber");

	exchangeProperties.add("http://schemas.microsoft.com/mapi/email1emailaddress");
	exchangeProperties.add("http://schemas.microsoft.com/mapi/email2emailaddress");
	exchangeProperties.add("http://schemas.microsoft.com/mapi/email3emailaddress");
	exchangeProperties.add("http://schemas.microsoft.com/mapi/email1originaldisplayname");
	exchangeProperties.add("http://schemas.microsoft.com/mapi/email2originaldisplayname");
	exchangeProperties.add("http://schemas.microsoft.com/mapi/email3originaldisplayname");

	exchangeProperties.add("urn:schemas:contacts:mailingaddressid");
	exchangeProperties.add("urn:schemas:httpmail:textdescription");
	exchangeProperties.add("DAV:getlastmodified");

	String keywordsNamespace = "http://schemas.microsoft.com/exchange/";
	exchangeProperties.add(keywordsNamespace + "keywords-utf8");
    // Each name is appended to a fixed MAPI string property-set path, and populateContact reads
    // the value back as h: plus the same name.
    if (userDefinedFieldNames!=null) 
    {
	 	for(int n = 0;n<userDefinedFieldNames.size();n++)
	 	{
		 	exchangeProperties.add("http://schemas.microsoft.com/mapi/string/{00020329-0000-0000-C000-000000000046}/"+userDefinedFieldNames.get(n).toString());
	 	}
     }
   

}

    /**
     * Fetches one contact with a single PROPFIND and returns null when that request fails or
     * returns no properties. The folder opened is always the user's contacts folder, which serves
     * only to obtain a session, even when publicMailbox points the item URL at a public folder.
     */
    public ExchangeContactDTO getContactByUniqueIdForUrl(String uniqueId, String publicMailbox, String publicFolderName) throws ExchangeGeneralException
    {
	final String methodName = "getContactByUniqueIdForURL";
	String contactUrl = null;     

	ExchangeContactDTO contact = null;
	try
	{
		WebdavResource wdrFolder = null;			
		wdrFolder = DavUtils.openFolder(baseUrl, prefix, mailbox, contactsFolderName, userName, password, useSsl, skipAuth, useFormAuth, authPath, domain);
			
		HttpClient client = null;						
		AppLogger.getLogger().debug("get contacts, wdr created.");					
		HashMap propMap = null;     
		// The normalized id is used by both URL branches and in the log messages.
		String contactId = EncodingUtils.normalizeUniqueId(uniqueId);
		if (publicMailbox == null)
		{
			AppLogger.getLogger().debug("getting contact:" + contactId + " from regular contacts folder");
			String tempPrefix = "";
			if ((prefix !=null) && (prefix.length() > 0))
			{
				tempPrefix = prefix + "/" ;
			}

			String contactsFolderUrl = baseUrl + tempPrefix + mailbox + "/" + EncodingUtils.encodePathSegment(contactsFolderName); 	
		    // E.g. base B/, mailbox ann, folder Contacts and id abc give B/ann/Contacts/abc.EML.
		    contactUrl = contactsFolderUrl + "/" + DavUtils.escapeUrlPath(contactId) + ".EML";
		} 
		else 
		{
			AppLogger.getLogger().debug("getting contact:" + contactId + " from public folder");		
			// Like updateContact's public branch: no prefix or user mailbox, with both public
			// names encoded.
			String contactsFolderUrl = EncodingUtils.encodePathSegment(publicMailbox) + "/" + EncodingUtils.encodePathSegment(publicFolderName);
			contactsFolderUrl = baseUrl + contactsFolderUrl;
			contactUrl = contactsFolderUrl + "/" + DavUtils.escapeUrlPath(contactId) + ".EML";				
		}
		AppLogger.getLogger().debug("contactUrl before encoding: " + contactUrl);
		
		Vector exchangeProperties = new Vector();
		addRequestedProperties(exchangeProperties);
		client = wdrFolder.retrieveSessionInstance();
		AppLogger.getLogger().debug("get contacts; wdr.retrieveSessionInstance() passed.");		
		AppLogger.getLogger().debug("Contact URL: " + contactUrl);
		propMap = null;
		// A failed PROPFIND is only logged, leaving propMap null, so the method returns null
		// instead of throwing.
		try
		{
			propMap = DavUtils.propFind(client,  contactUrl, exchangeProperties);
		}
		catch (HttpException e)
		{
			AppLogger.getLogger().error(e.getMessage(),e);
		}
		catch (IOException e)
		{
			AppLogger.getLogger().error(e.getMessage(),e);
		}
		catch (ExchangeGeneralException e)
		{
			AppLogger.getLogger().error(e.getMessage(),e);
		}
		if (propMap != null)
		{
			AppLogger.getLogger().debug("get contacts; propfind ok. " + propMap.size());
			if (propMap.size() > 0)
			{
				contact = new ExchangeContactDTO();
				// Unlike getPublicContacts, the parsed unique id is stored even when it is null.
				contact.setUniqueIdForUrl(DavUtils.parseUniqueIdForUrl(contactUrl));
				contact.setUrl(contactUrl);
				populateContact(contact, propMap);
			}
		}
		wdrFolder.close();
	}
	catch (URIException e)
	{
		DavUtils.handleUriException(e,null);
	}
	catch (IOException e)
	{
		throw new ExchangeGeneralException(handlerName + "." + methodName + e.getMessage());
	}	
	return contact;

    }


    /**
     * Lists contacts changed at or after modificationDateStart, or all contacts when it is null,
     * through one SEARCH of the user's contacts folder, then fetches each hit with its own
     * PROPFIND. A rowRangeStart of -1 asks for every row; any other value sends a Range header,
     * e.g. 0 and 49 give rows=0-49.
     */
    public ArrayList getUpdatedContacts(Date modificationDateStart, int rowRangeStart, int rowRangeEnd) throws ExchangeGeneralException
    {
    // The wrapped error message names getContacts here as well.
    final String methodName = "getContacts";
    WebdavResource wdrFolder = null;
    int numberOfContacts = 0;
    ArrayList contacts = new ArrayList();

		try
		{
			AppLogger.getLogger().info("======== get events info start =========");
			AppLogger.getLogger().info("_url: " + baseUrl);
			AppLogger.getLogger().info("_prefix: " + prefix);
			AppLogger.getLogger().info("_mailbox: " + mailbox);
			AppLogger.getLogger().info("_contactsFolderName: " + contactsFolderName);
			AppLogger.getLogger().info("_username: " + userName);			
			AppLogger.getLogger().info("_useSSL: " + useSsl);
			AppLogger.getLogger().info("======== get events info end   =========");

			wdrFolder = DavUtils.openFolder(baseUrl, prefix, mailbox, contactsFolderName, userName, password, useSsl, skipAuth, useFormAuth, authPath, domain);
			
			AppLogger.getLogger().info("got wrFolder");

			int status = 0;
			HttpClient client = wdrFolder.retrieveSessionInstance();

			String contactsFolderUrl = null;
			String tempPrefix = "";
			if ((prefix !=null) && (prefix.length() > 0))
			{
				tempPrefix = prefix + "/" ;
			}

			contactsFolderUrl = baseUrl + tempPrefix + mailbox + "/" + contactsFolderName;
			// Here the folder name is not path-encoded; only whitespace is replaced, each space,
			// tab or line break becoming %20, e.g. My Contacts gives My%20Contacts.
			contactsFolderUrl = contactsFolderUrl.replaceAll("\\s","%20");
			// Without a start date the query has no WHERE clause and selects every item in the
			// folder.
			String sQuery =
				"<?xml version=\"1.0\"?>"
					+ "<D:searchrequest xmlns:D = \"DAV:\" xmlns:e = \"http://schemas.microsoft.com/exchange/\">"
					+ "<D:sql>"
					+ "SELECT \"DAV:uid\" FROM \""
					+ contactsFolderUrl
					+ "\"";
			
			if (modificationDateStart != null)
			{
				sQuery += " WHERE";
				// The SQL sits inside the XML request body, so the comparison is written with the
				// &gt; entity and the server reads it as >=.
				sQuery += " \"DAV:getlastmodified\"&gt;='" + DavUtils.formatDate(modificationDateStart) + "'";
			}

			sQuery += "</D:sql>";

			sQuery += "</D:searchrequest>";
			AppLogger.getLogger().debug("sQuery: " + sQuery);
			AppLogger.getLogger().info("sFolderUrl: " + contactsFolderUrl);
			SearchMethod searchMethod = new SearchMethod(contactsFolderUrl, sQuery);
			if (rowRangeStart != -1)
			{
				// search by row ranges
				searchMethod.addRequestHeader("Range", "rows=" + rowRangeStart + "-" + rowRangeEnd);
			}

			status = client.executeMethod(searchMethod);
			DavUtils.checkStatus(status,null);
			Enumeration e = searchMethod.getAllResponseURLs();

			String contactUrl = null;          
			// The enumeration is checked for null before use, so a missing result list yields an
			// empty list.
			while (e != null && e.hasMoreElements())
			{
				contactUrl = (String) e.nextElement();
				// Counts every response URL, including ones whose PROPFIND fails, so the logged
				// total can exceed the number of contacts returned.
				numberOfContacts++;
				// A fresh list is built for each item because addRequestedProperties only appends.
				Vector exchangeProperties = new Vector();
				addRequestedProperties(exchangeProperties);
				AppLogger.getLogger().debug("sContactUrl before encoding: " + contactUrl);
				// The encoded URL is both the PROPFIND target and the URL stored on the DTO.
				contactUrl = DavUtils.encodeUrl(contactUrl);
				AppLogger.getLogger().debug("encodedUrl: " + contactUrl);	
				HashMap propMap = null;
				// A failed PROPFIND is logged as a warning and the item is skipped.
				try
				{
					propMap = DavUtils.propFind(client,  contactUrl, exchangeProperties);
				}
				catch (HttpException ex)
				{
					AppLogger.getLogger().warn(ex.getMessage(),ex);
				}
				catch (IOException ex)
				{
					AppLogger.getLogger().warn(ex.getMessage(),ex);
				}
				catch (ExchangeGeneralException ex)
				{
					AppLogger.getLogger().warn(ex.getMessage(),ex);
				}
				
				// Any non-null map is accepted, even an empty one, and the parsed unique id is not
				// checked for null, unlike getPublicContacts.
				if (propMap != null)
				{
					ExchangeContactDTO contact = new ExchangeContactDTO();
					contact.setUniqueIdForUrl(DavUtils.parseUniqueIdForUrl(contactUrl));
					contact.setUrl(contactUrl);
					populateContact(contact, propMap);
					contacts.add(contact);			
				}
			}

			AppLogger.getLogger().debug("found " + numberOfContacts + " contacts " );
			wdrFolder.close();
		}
		catch (URIException e)
		{
			// Same handling as the other readers: URIException before its IOException superclass,
			// and the list gathered so far is returned if handleUriException does not throw.
			DavUtils.handleUriException(e,null);
		}
		catch (IOException e)
		{
			throw new ExchangeGeneralException(handlerName + "." + methodName + e.getMessage());
		}     

		return contacts;
    }
}
