/*
 * Reads and writes contacts on an Exchange server through its EWS SOAP endpoint, reusing the
 * connection settings held by the ExchangeConnector2 base. Each public operation builds a request
 * body with EwsRequestBuilder, posts it with a fresh HttpClient to baseUrl plus ews/Exchange.asmx,
 * rejects any status other than 200, and parses the reply. Contact replies flow from an XML node
 * through contactNodeToMap, which flattens the elements into string keys, and then into
 * fillContact, which copies the known keys onto a ContactDTO. The folderName given at construction
 * is the only state this class adds; it picks the target folder for findContacts and createContact
 * and is passed to every HttpClient setup.
 */
package jec.contacts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import jec.EWSSearchExpression;
import jec.ExchangeConnectionException;
import jec.ExchangeGeneralException;
import jec.InternalException;
import jec.dto.ExchangeAddressDTO;
import jec.dto.ContactDTO;
import jec.dto.ExchangeContactDTO2;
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

public class ExchangeContactService extends ExchangeConnector2{


	/**
	 * Holds either a folder name or a folder id; each request that uses it decides which by
	 * calling ExchangeUtils.isLongText on it.
	 */
	private String folderName;

	public ExchangeContactService(String baseUrl,String exchangeHost, String userName, String password,
			String domain, boolean useSsl, String mailboxName, String folderName) {
		// The connection settings go to ExchangeConnector2, whose fields supply the URL,
		// credentials and proxy options for every request here.
		super(baseUrl,exchangeHost, userName, password, domain, useSsl, mailboxName);
		this.folderName = folderName;
	}

	/**
	 * Flattens one contact element into a map keyed by strings that fillContact knows. Nested
	 * lists get prefixed keys such as phone:MobilePhone, im:ImAddress1 or
	 * PhysicalAddresses:Home:t:City, and the item id becomes Id and ChangeKey. Every direct child
	 * is also stored under its own tag name with its text, and a repeated key overwrites the
	 * earlier value.
	 */
	private HashMap contactNodeToMap(Node contactNode) {
		NodeList attributes = contactNode.getChildNodes();
		HashMap propertiesMap = new HashMap();

		for (int i = 0; i < attributes.getLength(); ++i) {
			Node attr = attributes.item(i);

			if (attr.getNodeName().equals("t:EmailAddresses")) {
				NodeList emails = attr.getChildNodes();
				for (int j = 0; j < emails.getLength(); ++j) {
					Node mail = emails.item(j);
					// Each address is stored under its entry's Key, EmailAddress1 to EmailAddress3,
					// which fillContact reads.
					propertiesMap.put (mail.getAttributes().getNamedItem("Key").getNodeValue(), mail.getTextContent());
				}
			}
			else if (attr.getNodeName().equals("t:ItemId")) {
				// The id is taken from attribute index 1 and the change key from index 0, so this
				// depends on the order in which the parser returns the attributes; each value is
				// the attribute's string form, that is name, equals sign and quoted value.
				String id = attr.getAttributes().item(1).toString();
				String changeKey = attr.getAttributes().item(0).toString();
				AppLogger.getLogger().debug(id);
				AppLogger.getLogger().debug(changeKey);

				// Strips a fixed prefix and the closing quote: the first 4 characters and the last
				// one for the id, and the first 11 and the last one for the change key. For
				// example, Id="abc" leaves abc.
				id = id.substring(4, id.length()-1);
				changeKey = changeKey.substring(11, changeKey.length()-1);

				propertiesMap.put ("Id", id);
				propertiesMap.put ("ChangeKey", changeKey);
			}
			else if(attr.getNodeName().equals("t:Categories")) {
				// Categories get a second entry, built by XmlNodes.toText, under t:CategoriesStr,
				// because the generic store at the end of the loop also writes t:Categories with
				// the raw text content.
				propertiesMap.put ("t:CategoriesStr", XmlNodes.toText(attr));
			}
			else if(attr.getNodeName().equals("t:PhoneNumbers")) {
				NodeList numbers = attr.getChildNodes();
				for (int j = 0; j < numbers.getLength(); ++j) {
					Node num = numbers.item(j);
					// The string form of the first attribute has Key= and the quotes removed, so
					// Key="MobilePhone" becomes the map key phone:MobilePhone; the Key attribute
					// is assumed to come first.
					String type = num.getAttributes().item(0).toString().replaceAll("Key=", "").replaceAll("\\Q\"\\E", "");
					propertiesMap.put ("phone:" + type, num.getTextContent());
				}
			}
			else if(attr.getNodeName().equals("t:ImAddresses")) {
				NodeList ims = attr.getChildNodes();
				for (int j = 0; j < ims.getLength(); ++j) {
					Node im = ims.item(j);
					String type = im.getAttributes().item(0).toString().replaceAll("Key=", "").replaceAll("\\Q\"\\E", "");
					propertiesMap.put ("im:" + type, im.getTextContent());
				}
			}
			else if(attr.getNodeName().equals("t:PhysicalAddresses")) {
				// PhysicalAddresses and PhysicalAddresses:<type> are stored only as marker values,
				// so fillContact can tell which address blocks exist before it reads their parts.
				propertiesMap.put ("PhysicalAddresses", "true");
				NodeList addresses = attr.getChildNodes();
				for (int j = 0; j < addresses.getLength(); ++j) {
					Node address = addresses.item(j);
					String type = address.getAttributes().item(0).toString().replaceAll("Key=", "").replaceAll("\\Q\"\\E", "");
					propertiesMap.put ("PhysicalAddresses:" + type, "true");

					NodeList properties = address.getChildNodes();
					for (int k = 0; k < properties.getLength(); ++k) {
						Node prop = properties.item(k);
						// Each part is keyed by its full tag name, prefix included, which gives
						// keys such as PhysicalAddresses:Business:t:Street.
						propertiesMap.put ("PhysicalAddresses:" + type + ":" + prop.getNodeName(), prop.getTextContent());
					}
				}
			}
			// Runs for every child, including those handled above, so simple fields such as
			// t:GivenName land here, and compound elements are also kept as their concatenated
			// text.
			propertiesMap.put ( attr.getNodeName(), attr.getTextContent());
		}

		return propertiesMap;
	}

	/**
	 * Handles a single-item reply. The t:Contact element that XmlNodes.findChild returns becomes a
	 * full ContactDTO in a one-element list; when no such element is found the result is null, so
	 * the caller can report the failure.
	 */
	private ArrayList parseContactFromXml(String xmlString) {
		ArrayList list = new ArrayList();

		Node rootEl = XmlNodes.parseDocument(xmlString);
		Node itemsEl = XmlNodes.findChild(rootEl, "t:Contact");

		if (itemsEl != null) {
			list.add(toContactDetail(contactNodeToMap(itemsEl)));
		}
		else {
			list = null;
		}

		return list;
	}

	/**
	 * Handles search replies: each child node of t:Items becomes one ContactDTO, in document
	 * order. An empty t:Items gives an empty list, while a missing one gives null.
	 */
	private ArrayList parseContactsFromXml(String xmlString) {
		ArrayList list = new ArrayList();

		Node rootEl = XmlNodes.parseDocument(xmlString);
		Node itemsEl = XmlNodes.findChild(rootEl, "t:Items");

		if (itemsEl != null) {
			NodeList childNotes = itemsEl.getChildNodes();
			AppLogger.getLogger().debug("number of contacts: " +
					childNotes.getLength());
			for (int i = 0; i < childNotes.getLength(); ++i) {
				list.add(toContactDetail(contactNodeToMap(childNotes.item(i))));
			}
		}
		else {
			list = null;
		}

		return list;
	}

	/**
	 * Copies the recognised map entries onto the DTO and skips any absent key, so the DTO keeps
	 * its default for that field. With isList true only the summary fields up to the mobile phone
	 * are set, and the object may be a plain ExchangeContactDTO2. With isList false the object
	 * must be a ContactDTO or the cast fails, and the detail fields below are filled as well.
	 */
	private void fillContact(HashMap propertiesMap, ExchangeContactDTO2 contact, boolean isList) {
		ContactDTO contactDetail = null;
		if (!isList) {
			contactDetail = (ContactDTO)contact;
		}

		if (propertiesMap.get("Id") != null) {
			contact.setId (propertiesMap.get("Id").toString());
		}

		if (propertiesMap.get("ChangeKey") != null) {
			contact.setChangeKey (propertiesMap.get("ChangeKey").toString());
		}

		if (propertiesMap.get("t:GivenName") != null) {
			contact.setGivenName (propertiesMap.get("t:GivenName").toString());
		}

		if (propertiesMap.get("t:MiddleName") != null) {
			contact.setMiddleName (propertiesMap.get("t:MiddleName").toString());
		}

		if (propertiesMap.get("t:Surname") != null) {
			contact.setSurname (propertiesMap.get("t:Surname").toString());
		}

		if (propertiesMap.get("t:CompanyName") != null) {
			contact.setCompanyName (propertiesMap.get("t:CompanyName").toString());
		}

		if (propertiesMap.get("t:BusinessHomePage") != null) {
			contact.setBusinessHomePage (propertiesMap.get("t:BusinessHomePage").toString());
		}

		if (propertiesMap.get("t:JobTitle") != null) {
			contact.setJobTitle (propertiesMap.get("t:JobTitle").toString());
		}

		if (propertiesMap.get("EmailAddress1") != null) {
			contact.setEmailAddress1 (propertiesMap.get("EmailAddress1").toString());
		}

		if (propertiesMap.get("EmailAddress2") != null) {
			contact.setEmailAddress2 (propertiesMap.get("EmailAddress2").toString());
		}

		if (propertiesMap.get("EmailAddress3") != null) {
			contact.setEmailAddress3 (propertiesMap.get("EmailAddress3").toString());
		}

		if (propertiesMap.get("phone:BusinessPhone") != null) {
			contact.setBusinessPhone (propertiesMap.get("phone:BusinessPhone").toString());
		}

		if (propertiesMap.get("phone:BusinessPhone2") != null) {
			contact.setBusinessPhone2 (propertiesMap.get("phone:BusinessPhone2").toString());
		}

		if (propertiesMap.get("phone:HomePhone") != null) {
			contact.setHomePhone (propertiesMap.get("phone:HomePhone").toString());
		}

		if (propertiesMap.get("phone:MobilePhone") != null) {
			contact.setMobilePhone (propertiesMap.get("phone:MobilePhone").toString());
		}

		// Returning here keeps the detail section from touching contactDetail, which is still null
		// for list entries.
		if (isList) { return; }

		if (propertiesMap.get("t:Body") != null) {
			contactDetail.setBody (propertiesMap.get("t:Body").toString());
		}

		if (propertiesMap.get("t:CategoriesStr") != null) {
			contactDetail.setCategories (propertiesMap.get("t:CategoriesStr").toString());
		}

		if (propertiesMap.get("im:ImAddress1") != null) {
			contactDetail.setImAddress1 (propertiesMap.get("im:ImAddress1").toString());
		}

		if (propertiesMap.get("im:ImAddress2") != null) {
			contactDetail.setImAddress2 (propertiesMap.get("im:ImAddress2").toString());
		}

		if (propertiesMap.get("im:ImAddress3") != null) {
			contactDetail.setImAddress3 (propertiesMap.get("im:ImAddress3").toString());
		}

		// Only the address types that contactNodeToMap marked get an ExchangeAddressDTO, and any
		// part missing from the reply stays unset in it. The same five parts are read for
		// Business, Home and Other, and the reply's t:State goes into the province-or-state field.
		if (propertiesMap.get("PhysicalAddresses") != null) {
			if (propertiesMap.get("PhysicalAddresses:Business") != null) {
				ExchangeAddressDTO business = new ExchangeAddressDTO();
				if (propertiesMap.get("PhysicalAddresses:Business:t:Street") != null) {
					business.setStreet(propertiesMap.get("PhysicalAddresses:Business:t:Street").toString());
				}

				if (propertiesMap.get("PhysicalAddresses:Business:t:City") != null) {
					business.setCity(propertiesMap.get("PhysicalAddresses:Business:t:City").toString());
				}

				if (propertiesMap.get("PhysicalAddresses:Business:t:State") != null) {
					business.setProvinceOrState(propertiesMap.get("PhysicalAddresses:Business:t:State").toString());
				}

				if (propertiesMap.get("PhysicalAddresses:Business:t:CountryOrRegion") != null) {
					business.setCountryOrRegion(propertiesMap.get("PhysicalAddresses:Business:t:CountryOrRegion").toString());
				}

				if (propertiesMap.get("PhysicalAddresses:Business:t:PostalCode") != null) {
					business.setPostcode(propertiesMap.get("PhysicalAddresses:Business:t:PostalCode").toString());
				}
				contactDetail.setBusinessAddress (business);
			}

			if (propertiesMap.get("PhysicalAddresses:Home") != null) {
				ExchangeAddressDTO home = new ExchangeAddressDTO();
				if (propertiesMap.get("PhysicalAddresses:Home:t:Street") != null) {
					home.setStreet(propertiesMap.get("PhysicalAddresses:Home:t:Street").toString());
				}

				if (propertiesMap.get("PhysicalAddresses:Home:t:City") != null) {
					home.setCity(propertiesMap.get("PhysicalAddresses:Home:t:City").toString());
				}

				if (propertiesMap.get("PhysicalAddresses:Home:t:State") != null) {
					home.setProvinceOrState(propertiesMap.get("PhysicalAddresses:Home:t:State").toString());
				}

				if (propertiesMap.get("PhysicalAddresses:Home:t:CountryOrRegion") != null) {
					home.setCountryOrRegion(propertiesMap.get("PhysicalAddresses:Home:t:CountryOrRegion").toString());
				}

				if (propertiesMap.get("PhysicalAddresses:Home:t:PostalCode") != null) {
					home.setPostcode(propertiesMap.get("PhysicalAddresses:Home:t:PostalCode").toString());
				}
				contactDetail.setHomeAddress (home);
			}

			if (propertiesMap.get("PhysicalAddresses:Other") != null) {
				ExchangeAddressDTO other = new ExchangeAddressDTO();
				if (propertiesMap.get("PhysicalAddresses:Other:t:Street") != null) {
					other.setStreet(propertiesMap.get("PhysicalAddresses:Other:t:Street").toString());
				}

				if (propertiesMap.get("PhysicalAddresses:Other:t:City") != null) {
					other.setCity(propertiesMap.get("PhysicalAddresses:Other:t:City").toString());
				}

				if (propertiesMap.get("PhysicalAddresses:Other:t:State") != null) {
					other.setProvinceOrState(propertiesMap.get("PhysicalAddresses:Other:t:State").toString());
				}

				if (propertiesMap.get("PhysicalAddresses:Other:t:CountryOrRegion") != null) {
					other.setCountryOrRegion(propertiesMap.get("PhysicalAddresses:Other:t:CountryOrRegion").toString());
				}

				if (propertiesMap.get("PhysicalAddresses:Other:t:PostalCode") != null) {
					other.setPostcode(propertiesMap.get("PhysicalAddresses:Other:t:PostalCode").toString());
				}
				contactDetail.setOtherAddress (other);
			}
		}

		if (propertiesMap.get("t:FileAs") != null) {
			contactDetail.setFileAs(propertiesMap.get("t:FileAs").toString());
		}

		// postal address index: 0 = none, 1 = home, 2 = business, 3 = other
		if (propertiesMap.get("t:PostalAddressIndex") != null) {
			// The reply names the address kind as text, so for example Home maps to 1, and any
			// text other than the three names maps to 0.
			if (propertiesMap.get("t:PostalAddressIndex").equals("Business")) {
				contactDetail.setPostalAddressIndex(2);
			}
			else if (propertiesMap.get("t:PostalAddressIndex").equals("Home")) {
				contactDetail.setPostalAddressIndex(1);
			}
			else if (propertiesMap.get("t:PostalAddressIndex").equals("Other")) {
				contactDetail.setPostalAddressIndex(3);
			}
			else {
				contactDetail.setPostalAddressIndex(0);
			}
		}

		if (propertiesMap.get("phone:HomePhone2") != null) {
			contactDetail.setHomePhone2 (propertiesMap.get("phone:HomePhone2").toString());
		}

		if (propertiesMap.get("phone:HomeFax") != null) {
			contactDetail.setHomeFax (propertiesMap.get("phone:HomeFax").toString());
		}

		if (propertiesMap.get("phone:BusinessFax") != null) {
			contactDetail.setBusinessFax (propertiesMap.get("phone:BusinessFax").toString());
		}

	}

	/**
	 * Builds the full detail object, which both parse methods use for each contact node.
	 */
	ContactDTO toContactDetail(HashMap propertiesMap) {
		ContactDTO contactDetail = new ContactDTO();

		fillContact(propertiesMap, contactDetail, false);

		return contactDetail;
	}

	/**
	 * Builds only the summary form, so fillContact never reads the detail fields.
	 */
	ExchangeContactDTO2 toContact(HashMap propertiesMap) {
		ExchangeContactDTO2 contact = new ExchangeContactDTO2();

		fillContact(propertiesMap, contact, true);

		return contact;
	}

	/**
	 * Searches the configured folder with the given expression and sort order and returns a list
	 * of ContactDTO objects. A non-200 status or a reply without t:Items is logged and rethrown as
	 * a new ExchangeGeneralException carrying the original message, because the exceptions thrown
	 * inside the try also reach the general catch. Only an IOException is reported as a connection
	 * failure that names the host.
	 */
	public ArrayList findContacts (EWSSearchExpression ewsSearchExpression, SortOrder sortOrder) throws ExchangeGeneralException {
		PostMethod httpMethod = null;
		HttpClient client = null;

		try {
			String url = baseUrl + "ews/Exchange.asmx";

			client = ExchangeUtils.createHttpClient(url , this.exchangeHost,
					this.domain, this.mailboxName, this.folderName,
					this.userName, this.password, this.useSsl, this.proxyAuthRequired, this.useProxy,
					this.proxyHost, this.targetMailbox);

			httpMethod = new PostMethod(url);
			httpMethod.addRequestHeader("Content-Type",
			"text/xml; charset=utf-8");

			String postData = null;

			// A folderName that ExchangeUtils.isLongText accepts is passed to the builder with the
			// flag true, as a folder id; any other value is passed with false, as a name.
			if(ExchangeUtils.isLongText(folderName)){
				AppLogger.getLogger().debug("The folder name: " + folderName + " is Id");
				postData = EwsRequestBuilder.getInstance()
				.buildFindItems(this.folderName, true, ewsSearchExpression,
						sortOrder);
			}
			else
			{
				postData = EwsRequestBuilder.getInstance()
				.buildFindItems(this.folderName, false, ewsSearchExpression,
						sortOrder);
			}

			httpMethod.setRequestBody(postData);
			client.executeMethod(httpMethod);
			int status = httpMethod.getStatusCode();

			// Any status other than 200 counts as a failure, and the body is logged before
			// throwing because the exception carries only the status number.
			if (status != 200) {
				AppLogger.getLogger().error("status: " + status);
				// get the response as a string
				String result = httpMethod.getResponseBodyAsString();
				AppLogger.getLogger().error(result);
				// error occurred
				throw new ExchangeGeneralException("status: " + status);
			}

			String result = httpMethod.getResponseBodyAsString();
			AppLogger.getLogger().debug(result);

			// A reply that lacks t:Items makes the parser return null, and that null is turned
			// into an error here.
			ArrayList list = this.parseContactsFromXml (result);
			if (list == null) {
				throw new InternalException ("parseContactsFromXMLString failed");
			}

			return list;

		}
		catch (IOException exc) {
			// This catch must stay above the general one, because Java rejects a subclass catch
			// that an earlier superclass catch makes unreachable. The message of the caught
			// exception is not passed on.
			throw new ExchangeConnectionException("can't connect to: " + exchangeHost);
		}
		catch (Exception ex) {
			AppLogger.getLogger().error(ex.getMessage(),ex);
			throw new ExchangeGeneralException(ex.getMessage());

		}
	}

	/**
	 * Looks up the contacts folder from the reply of queryRootFolder and lists its items. That
	 * lookup runs before the try, so its exceptions and the not-found case propagate directly
	 * instead of through the wrapping below. folderName is not used to build the request, though
	 * it is still passed to createHttpClient.
	 */
	public ArrayList findPublicFolderContacts () throws ExchangeGeneralException {
		// first get the public contact folder
		String id = parseContactsFolderId(queryRootFolder());
		if (id == null) {
			throw new ExchangeGeneralException ("public contacts folder not found");
		}

		PostMethod httpMethod = null;
		HttpClient client = null;

		try {
			String url = baseUrl + "ews/Exchange.asmx";

			client = ExchangeUtils.createHttpClient(url , this.exchangeHost,
					this.domain, this.mailboxName, this.folderName,
					this.userName, this.password, this.useSsl, this.proxyAuthRequired, this.useProxy,
					this.proxyHost, this.targetMailbox);

			httpMethod = new PostMethod(url);
			httpMethod.addRequestHeader("Content-Type",
			"text/xml; charset=utf-8");

			// The request targets the looked-up id directly, so this method makes no name-or-id
			// decision.
			String postData = EwsRequestBuilder.getInstance()
				.buildFindItemsInFolder(id);

			httpMethod.setRequestBody(postData);
			client.executeMethod(httpMethod);
			int status = httpMethod.getStatusCode();

			if (status != 200) {
				AppLogger.getLogger().error("status: " + status);
				// get the response as a string
				String result = httpMethod.getResponseBodyAsString();
				AppLogger.getLogger().error(result);
				// error occurred
				throw new ExchangeGeneralException("status: " + status);
			}

			String result = httpMethod.getResponseBodyAsString();
			AppLogger.getLogger().debug(result);

			ArrayList list = this.parseContactsFromXml (result);
			if (list == null) {
				throw new InternalException ("parseContactsFromXMLString failed");
			}

			return list;

		}
		catch (IOException exc) {
			throw new ExchangeConnectionException("can't connect to: " + exchangeHost);
		}
		catch (Exception ex) {
			AppLogger.getLogger().error(ex.getMessage(),ex);
			throw new ExchangeGeneralException(ex.getMessage());

		}
	}

	/**
	 * Reads the first child of the t:ContactsFolder element that findChild returns and returns its
	 * id, using the same attribute index and prefix stripping as the t:ItemId branch of
	 * contactNodeToMap. The change key is derived only for the debug log, and the result is null
	 * when no such folder element exists.
	 */
	private String parseContactsFolderId(String xmlString) {
		Node rootEl = XmlNodes.parseDocument(xmlString);
		Node itemsEl = XmlNodes.findChild(rootEl, "t:ContactsFolder");

		if (itemsEl != null) {
			NodeList childNotes = itemsEl.getChildNodes();
			Node node = childNotes.item(0);

			String id = node.getAttributes().item(1).toString();
			String changeKey = node.getAttributes().item(0).toString();
			AppLogger.getLogger().debug(id);
			AppLogger.getLogger().debug(changeKey);

			id = id.substring(4, id.length()-1);
			changeKey = changeKey.substring(11, changeKey.length()-1);
			AppLogger.getLogger().debug("id: " + id);
			AppLogger.getLogger().debug("changeKey: " + changeKey);

			return id;
		}
		else {
			return null;
		}
	}

	/**
	 * Creates the contact in the configured folder and returns the ids that parseItemIds extracts
	 * from the reply. A null result becomes an error and, like every other failure in this method,
	 * reaches the caller as ExchangeGeneralException.
	 */
	public String[] createContact(ContactDTO contact)
	throws ExchangeGeneralException {
		PostMethod httpMethod = null;
		HttpClient client = null;

		try {
			String url = baseUrl + "ews/Exchange.asmx";

			client = ExchangeUtils.createHttpClient(url , this.exchangeHost,
					this.domain, this.mailboxName, this.folderName,
					this.userName, this.password, this.useSsl, this.proxyAuthRequired, this.useProxy,
					this.proxyHost, this.targetMailbox);

			httpMethod = new PostMethod(url);
			httpMethod.addRequestHeader("Content-Type",
			"text/xml; charset=utf-8");

			String postData = null;

			// Follows the same name-or-id rule as findContacts.
			if(ExchangeUtils.isLongText(folderName)){
				AppLogger.getLogger().debug("The folder name: " + folderName + " is Id");
				postData = EwsRequestBuilder.getInstance()
				.buildCreateContact (contact, this.folderName, true);
			}
			else
			{
				postData = EwsRequestBuilder.getInstance()
				.buildCreateContact (contact, this.folderName, false);
			}
			httpMethod.setRequestBody(postData);
			client.executeMethod(httpMethod);
			int status = httpMethod.getStatusCode();

			if (status != 200) {
				AppLogger.getLogger().error("status: " + status);
				// get the response as a string
				String result = httpMethod.getResponseBodyAsString();
				AppLogger.getLogger().error(result);
				// error occurred
				throw new ExchangeGeneralException("status: " + status);
			}

			String result = httpMethod.getResponseBodyAsString();
			AppLogger.getLogger().debug(result);

			String ids[] = this.parseItemIds (result);
			if (ids == null) {
				throw new InternalException ("contact creation failed");
			}

			return ids;

		}
		catch (IOException exc) {
			throw new ExchangeConnectionException("can't connect to: " + exchangeHost);
		}
		catch (Exception ex) {
			AppLogger.getLogger().error(ex.getMessage(),ex);
			throw new ExchangeGeneralException(ex.getMessage());

		}
	}

	/**
	 * Fetches one contact by id and returns it fully filled, including addresses, body and
	 * categories. The reply must contain a t:Contact element, otherwise the call fails.
	 */
	public ContactDTO getContact(String contactId)
	throws ExchangeGeneralException {
		PostMethod httpMethod = null;
		HttpClient client = null;

		try {
			String url = baseUrl + "ews/Exchange.asmx";

			client = ExchangeUtils.createHttpClient(url , this.exchangeHost,
					this.domain, this.mailboxName, this.folderName,
					this.userName, this.password, this.useSsl, this.proxyAuthRequired, this.useProxy,
					this.proxyHost, this.targetMailbox);

			httpMethod = new PostMethod(url);
			httpMethod.addRequestHeader("Content-Type",
			"text/xml; charset=utf-8");

			String postData = EwsRequestBuilder.getInstance()
			.buildGetItemById (contactId);


			httpMethod.setRequestBody(postData);
			client.executeMethod(httpMethod);
			int status = httpMethod.getStatusCode();

			if (status != 200) {
				AppLogger.getLogger().error("status: " + status);
				// get the response as a string
				String result = httpMethod.getResponseBodyAsString();
				AppLogger.getLogger().error(result);
				// error occurred
				throw new ExchangeGeneralException("status: " + status);
			}

			String result = httpMethod.getResponseBodyAsString();
			AppLogger.getLogger().debug(result);

			ArrayList list = parseContactFromXml (result);
			// parseContactFromXml returns either null or exactly one element, so with the shown
			// parser this test fails only in the null case.
			if (list == null || list.size() != 1) {
				throw new InternalException ("parseContactsFromXMLString failed, size is not 1");
			}

			return (ContactDTO)list.get(0);

		}
		catch (IOException exc) {
			throw new ExchangeConnectionException("can't connect to: " + exchangeHost);
		}
		catch (Exception ex) {
			AppLogger.getLogger().error(ex.getMessage(),ex);
			throw new ExchangeGeneralException(ex.getMessage());

		}
	}

	/**
	 * Sends the changes held in the DTO. The request body is built from the DTO alone, so
	 * folderName affects only the client setup. Returns the ids from the reply and fails when none
	 * can be parsed.
	 */
	public String[] updateContact(ContactDTO contact)
	throws ExchangeGeneralException {
		PostMethod httpMethod = null;
		HttpClient client = null;

		try {
			String url = baseUrl + "ews/Exchange.asmx";

			client = ExchangeUtils.createHttpClient(url , this.exchangeHost,
					this.domain, this.mailboxName, this.folderName,
					this.userName, this.password, this.useSsl, this.proxyAuthRequired, this.useProxy,
					this.proxyHost, this.targetMailbox);

			httpMethod = new PostMethod(url);
			httpMethod.addRequestHeader("Content-Type",
			"text/xml; charset=utf-8");

			String postData = EwsRequestBuilder.getInstance()
				.buildUpdateContact (contact);


			httpMethod.setRequestBody(postData);
			client.executeMethod(httpMethod);
			int status = httpMethod.getStatusCode();

			if (status != 200) {
				AppLogger.getLogger().error("status: " + status);
				// get the response as a string
				String result = httpMethod.getResponseBodyAsString();
				AppLogger.getLogger().error(result);
				// error occurred
				throw new ExchangeGeneralException("status: " + status);
			}

			String result = httpMethod.getResponseBodyAsString();
			AppLogger.getLogger().debug(result);

			String ids[] = this.parseItemIds (result);
			if (ids == null) {
				throw new InternalException ("contact update failed");
			}

			return ids;

		}
		catch (IOException exc) {
			throw new ExchangeConnectionException("can't connect to: " + exchangeHost);
		}
		catch (Exception ex) {
			AppLogger.getLogger().error(ex.getMessage(),ex);
			throw new ExchangeGeneralException(ex.getMessage());

		}
	}

}
