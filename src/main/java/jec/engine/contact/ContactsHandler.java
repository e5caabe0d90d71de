/*
 * Reads, writes and deletes contact items in Exchange folders over WebDAV, using connection
 * settings fixed at construction. getContacts and getPublicContacts open a folder session through
 * ExchangeUtil.getWRFolder, list the folder's child resources and send one PROPFIND per visible
 * child with a fixed list of property names. They then copy the returned values onto
 * ExchangeContactDTO objects. updateContact searches the target folder for the contact's uid, then
 * sends one PROPPATCH either to the matching item or to a new .EML URL built from the DTO's URL
 * id. deleteContact moves an item from the contacts folder into the folder named by the
 * deleted-folder setting instead of removing it.
 */
package jec.engine.contact;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import jec.ExchangeGeneralException;
import jec.dto.ExchangeContactDTO;
import jec.framework.exchange.webdav.BMoveMethod;
import jec.framework.exchange.webdav.BPropPatchMethod;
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

/**
 * Holds one account's connection settings; each public method opens its own folder session from
 * them, so no WebDAV state is kept between calls.
 */
public class ContactsHandler {
	/**
	 * Base server URL; it is joined directly to the prefix, mailbox or public folder name with no
	 * separator added, so it has to end with "/" for the built URLs to be well formed.
	 */
	private String _url;
	/**
	 * Optional path segment placed between the base URL and the mailbox; when null or empty it is
	 * left out, otherwise it is followed by "/".
	 */
	private String _prefix;
	private String _mailbox;
	/**
	 * Also used as the split marker in getContactsUniqueIDFromURL, for both private and public
	 * item URLs.
	 */
	private String _contactsFolderName;
	/**
	 * Destination folder for deleteContact, resolved inside the same mailbox and prefix as the
	 * contacts folder.
	 */
	private String _deletedFolderName;
	private String _username;
	private String _password;
	private boolean _useSSL;
	
	/**
	 * Prefix for the messages of the ExchangeGeneralException instances this class throws; the
	 * method name and the cause's message follow it directly.
	 */
	private String c_ksClassName="ExchangeContactsHandler";
	
	/**
	 * Only stores the settings and logs them; no connection is made until a method is called.
	 */
	public ContactsHandler(String url, String prefix, String mailbox, String contactsFolderName,String deletedFolderName, String username, String password, boolean useSSL) {
		_url=url;
		_prefix=prefix;
		_mailbox=mailbox;
		_contactsFolderName=contactsFolderName;
		_deletedFolderName=deletedFolderName;
		_username=username;
		_password=password;
		_useSSL=useSSL;
		
		AppLogger.getLogger().debug("============== Connector information ======================");
		AppLogger.getLogger().debug("base URL: " + _url);
		AppLogger.getLogger().debug("userName: " + _username);
		// The password is masked so the debug log never carries the credential.
		AppLogger.getLogger().debug("password: XXXXXXXX");
		AppLogger.getLogger().debug("prefix: " + _prefix);
		AppLogger.getLogger().debug("mailbox: " + _mailbox);
		AppLogger.getLogger().debug("contactsFolderName: " + _contactsFolderName);
		AppLogger.getLogger().debug("deletedFolderName: " + _deletedFolderName);
		AppLogger.getLogger().debug("useSSL: " + useSSL);
		AppLogger.getLogger().debug("===========================================================");
	}

	/**
	 * Get all Exchange contacts in an ArrayList
	 *
	 * @return list of ExchangeContactDTO
	 * @throws jec.ExchangeGeneralException
	 */
	public ArrayList getContacts() throws ExchangeGeneralException{
		String ksMethodName="getContacts";
		ArrayList contactsArrayList=new ArrayList();
		
		try{
			/* Start session */
			WebdavResource wdr = null;
			// Opens a session on the configured mailbox contacts folder; a failure here reaches
			// the catch blocks at the end of the method.
			wdr = ExchangeUtil.getWRFolder(_url,_prefix,_mailbox,_contactsFolderName, _username,_password,_useSSL);
		
		//	Get children resources
		
		AppLogger.getLogger().debug("get contacts, wdr created.");
		WebdavResource[] aResources = null;
		// Lists the folder's direct children, one resource per contact item; the length logged
		// below counts hidden entries too.
		aResources = wdr.listWebdavResources();
		AppLogger.getLogger().debug("get contacts, wdr list ok." + aResources.length);
		
		WebdavResource currentResource = null;
		ExchangeContactDTO contact = null;
		
		// Property names requested in every PROPFIND; an entry added here is only read back if a
		// matching getHashmapValueAsStr call is added in the loop below.
		Vector<String> vec = new Vector<String>();
		 
		 vec.add("uid");
		 vec.add("urn:schemas:contacts:givenName");
		 vec.add("urn:schemas:contacts:middlename");
		 vec.add("urn:schemas:contacts:sn");
		 vec.add("urn:schemas:contacts:o");
		 vec.add("urn:schemas:contacts:title");
		 vec.add("urn:schemas:contacts:businesshomepage");
		 vec.add("urn:schemas:contacts:street");
		 vec.add("urn:schemas:contacts:l");
		 vec.add("urn:schemas:contacts:st");
		 vec.add("urn:schemas:contacts:postalcode");
		 vec.add("urn:schemas:contacts:co");
		 vec.add("urn:schemas:contacts:homeStreet");
		 vec.add("urn:schemas:contacts:homeCity");
		 vec.add("urn:schemas:contacts:homeState");
		 vec.add("urn:schemas:contacts:homePostalCode");
		 vec.add("urn:schemas:contacts:homeCountry");
		 vec.add("urn:schemas:contacts:otherstreet");
		 vec.add("urn:schemas:contacts:othercity");
		 vec.add("urn:schemas:contacts:otherstate");
		 vec.add("urn:schemas:contacts:otherpostalcode");
		 vec.add("urn:schemas:contacts:othercountry");
		 vec.add("urn:schemas:contacts:telephoneNumber");
		 vec.add("urn:schemas:contacts:telephonenumber2");
		 vec.add("urn:schemas:contacts:mobile");
		 vec.add("urn:schemas:contacts:homePhone");
		 vec.add("urn:schemas:contacts:otherTelephone");
		 vec.add("urn:schemas:contacts:facsimiletelephonenumber");
		 // The three e-mail slots come from the MAPI namespace rather than the contacts schema, so
		 // they come back under a different key prefix.
		 vec.add("http://schemas.microsoft.com/mapi/email1emailaddress");
		 vec.add("http://schemas.microsoft.com/mapi/email2emailaddress");
		 vec.add("http://schemas.microsoft.com/mapi/email3emailaddress");
		 // Categories are requested as the UTF-8 keyword property and split into a list by
		 // ExchangeUtil.getKeywords.
		 vec.add("http://schemas.microsoft.com/exchange/keywords-utf8");

		HttpClient httpClient=null;
		
		// Reuses the folder session's HTTP client, so each PROPFIND runs with the same credentials
		// and connection settings as the listing.
		httpClient=wdr.retrieveSessionInstance();

	
		
		AppLogger.getLogger().debug("get contacts; wdr.retrieveSessionInstance() passed.");
		
		// Items are handled one at a time; a failure on one item is logged and the loop moves on,
		// so the result can hold fewer contacts than aResources.length.
		for(int i = 0; i < aResources.length; i++) {
			currentResource=aResources[i];
			
			// gets and encode the contact URL
			String contactURL=ExchangeUtil.encodeUrl(currentResource.getPath());
			// Hidden children are skipped before any request is made for them.
			if (currentResource.getIsHidden()){
				// hidden resource, ignore
				continue;
			}
			
				AppLogger.getLogger().debug("Contact URL: " + contactURL);
			
			// Retrieve profile informations via PROPFIND METHOD
			HashMap hmResultProperties=null;
			try{
				// On an HTTP, IO or Exchange error the map stays null, so this item adds nothing
				// to the list.
				hmResultProperties=ExchangeUtil.propfindMethod(httpClient,contactURL,vec);
			} catch (HttpException ex){
				AppLogger.getLogger().error(ex.getMessage(),ex);
			} catch (IOException ex){
				AppLogger.getLogger().error(ex.getMessage(),ex);
			} catch (ExchangeGeneralException ex){
				AppLogger.getLogger().error(ex.getMessage(),ex);
			}
			// A null map means the request failed; an empty map means it succeeded with no values,
			// and that item is skipped too.
			if (hmResultProperties!=null){
				AppLogger.getLogger().debug("get contacts; propfind ok. " + hmResultProperties.size());
				if (hmResultProperties.size()>0){
					contact = new ExchangeContactDTO();
				 
					// The URL id is the file name between the contacts folder name and ".eml", in
					// lower case; updateContact later uses it to name a new item.
					contact.setUniqueIdForUrl(getContactsUniqueIDFromURL(contactURL));
					// The keys carry the namespace prefixes a:, d:, e: and f:, which must match
					// the ones propfindMethod puts in the map, or the getter finds nothing for
					// that field.
					contact.setExchangeId(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"a:uid"));
					contact.setFirstName(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:givenName"));
					contact.setMiddleName(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:middlename"));
					contact.setLastName(ExchangeUtil.getHashmapValueAsStr(hmResultProperties, "d:sn"));
					contact.setCompany(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:o"));
					contact.setJobTitle(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:title"));
					contact.setWebAddress(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:businesshomepage"));
					contact.getBusinessAddress().setStreet(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:street"));
					contact.getBusinessAddress().setCity(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:l"));
					contact.getBusinessAddress().setProvince(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:st"));
					contact.getBusinessAddress().setPostcode(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:postalcode"));
					contact.getBusinessAddress().setCountry(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:co"));
					contact.getHomeAddress().setStreet(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:homeStreet"));
					contact.getHomeAddress().setCity(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:homeCity"));
					contact.getHomeAddress().setProvince(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:homeState"));
					contact.getHomeAddress().setPostcode(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:homePostalCode"));
					contact.getHomeAddress().setCountry(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:homeCountry"));
					contact.getOtherAddress().setStreet(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:otherstreet"));
					contact.getOtherAddress().setCity(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:othercity"));
					contact.getOtherAddress().setProvince(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:otherstate"));
					contact.getOtherAddress().setPostcode(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:otherpostalcode"));
					contact.getOtherAddress().setCountry(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:othercountry"));
					contact.setTelBusiness(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:telephoneNumber"));
					contact.setTelBusiness2(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:telephonenumber2"));
					contact.setTelMobile(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:mobile"));
					contact.setTelHome(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:homePhone"));
					contact.setTelOther(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:otherTelephone"));
					contact.setFax(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:facsimiletelephonenumber"));
					contact.setEmail(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"e:email1emailaddress"));
					contact.setEmail2(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"e:email2emailaddress"));
					contact.setEmail3(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"e:email3emailaddress"));
					// The raw keyword string is turned into the DTO's category list before the
					// contact is added.
					contact.setCategories(ExchangeUtil.getKeywords(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"f:keywords-utf8")));
					contactsArrayList.add(contact);
					AppLogger.getLogger().debug("contact " + contact.getEmail() + " added to list");
				}
			}
			}
		
		wdr.close();
		
		/* Error handling */
		} catch (URIException urie) {
			// URI errors go to ExchangeUtil.handleURIException with no extra context, and the list
			// built so far is returned afterwards unless that handler throws.
			ExchangeUtil.handleURIException(urie,null);
		} catch (IOException ioe) {
			// Any other IO failure, including one from listing the folder, ends the whole call; no
			// partial list is returned.
			throw new ExchangeGeneralException(c_ksClassName+"."+"getContacts"+ ioe.getMessage());
		}
		return contactsArrayList;
	}
	
	/**
	 * Update or create an Exchange contact
	 *
	 * @param exContact
	 * @param isPublicFolder
	 * @param publicFolderName
	 * @param publicContactsFolderName
	 * @throws jec.ExchangeGeneralException
	 */
	public void updateContact(ExchangeContactDTO exContact, boolean isPublicFolder, String publicFolderName, String publicContactsFolderName) throws ExchangeGeneralException{
		String ksMethodName="updateContact";
		
		boolean bExists=false;
		String sContactUrl=null;
		int iStatusCode=0;
		
		// check if the contact exists or not
		if ( exContact.getExchangeId()!=null && exContact.getExchangeId().length()!=0){
			bExists=true;
		} else {
			bExists=false;
		}
		// begin Exchange session
		WebdavResource wrFolder=null;
		try{
			// The session folder depends on the target: the private mailbox folder, or the public
			// folder and public contacts folder passed in.
			if (!isPublicFolder){
				wrFolder=ExchangeUtil.getWRFolder(_url,_prefix,_mailbox,_contactsFolderName,_username,_password,_useSSL);
			} else {
				// In the public case the configured contacts folder name is still passed as the
				// fourth argument to getWRFolder.
				wrFolder=ExchangeUtil.getWRFolder(_url,publicFolderName,publicContactsFolderName,_contactsFolderName,_username,_password,_useSSL);
			}
		HttpClient httpClient=wrFolder.retrieveSessionInstance();
		
		String sPrefix="";
		// Same prefix rule as the constructor settings: a null or empty prefix adds nothing,
		// otherwise the prefix plus "/".
		if (_prefix!=null && _prefix.length()>0){
			sPrefix=_prefix + "/";
		}
		String sFolderUrl=null;
		String sEncodedFolderUrl=null;
		if (!isPublicFolder){
			// Private folder URL is base, prefix, mailbox and folder name, e.g. base + "exch/" +
			// "mbx" + "/" + "Contacts"; the public form below has no prefix.
			sFolderUrl=_url + sPrefix + _mailbox + "/" + _contactsFolderName;
		} else {
			sFolderUrl=_url + publicFolderName + "/" + publicContactsFolderName;
		}
		// Only "&" is percent-encoded, and only the SEARCH target and query use this form; the URL
		// for a new item is built from the raw sFolderUrl.
		sEncodedFolderUrl=sFolderUrl.replaceAll("&","%26");
		// check if the contact exists, make a search request
		if (bExists){
			// stays false unless the search below finds the id, so an unknown id creates the item
			bExists=false;
			// escape the id for the XML body and the SQL string literal
			String sEscapedId=exContact.getExchangeId().replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("'","''");
			// SQL search for items whose DAV:uid equals the contact's Exchange id; the id was
			// escaped above so it can sit inside both the XML body and the quoted SQL string.
			String sQuery="<?xml version=\"1.0\"?>"+
			"<D:searchrequest xmlns:D = \"DAV:\">"+
			"<D:sql>"+
			"SELECT \"DAV:uid\" FROM \""+sEncodedFolderUrl+"\" "+
			"WHERE \"DAV:uid\" = '"+sEscapedId+"'"+
			"</D:sql>"+
			"</D:searchrequest>";
		// The SEARCH is sent to the folder itself; ExchangeUtil.handleReturnCode decides which
		// status codes count as failure.
		SearchMethod searchMethod=new SearchMethod(sEncodedFolderUrl,sQuery);
		iStatusCode=httpClient.executeMethod(searchMethod);
		ExchangeUtil.handleReturnCode(iStatusCode,null);

		// response
		Enumeration enumMatchingUrls=searchMethod.getAllResponseURLs();
		while (enumMatchingUrls.hasMoreElements()){
			
			// get the contact URL from the query
			sContactUrl=(String)enumMatchingUrls.nextElement();
			
				AppLogger.getLogger().debug("sContactUrl: "+sContactUrl);
			
			Enumeration enumProp=searchMethod.getResponseProperties(sContactUrl);
			// Get the value of the first prop, that should match the given exchange ID
			String sUId=((Property)enumProp.nextElement()).getPropertyAsString();
			// Only the first property of each response is compared, which is DAV:uid since it is
			// the only column selected; the first exact match ends the scan and keeps its URL in
			// sContactUrl.
			if (sUId.equals(exContact.getExchangeId())){
				// Match found, get out
				bExists=true;
					AppLogger.getLogger().debug("contact exists.");
				break;
			}
		}
		}
		// Get or create a contactUrl
		String sNewContactUrlUnformatted=null;
		// With no id, or with an id the search did not match, a fresh URL is built, replacing any
		// URL left from non-matching responses.
		if (!bExists){
			// New item URL is the raw folder URL plus the DTO's URL id and ".EML", e.g. a URL id
			// "item1" gives ".../Contacts/item1.EML"; a null URL id would give "null.EML".
			sNewContactUrlUnformatted=sFolderUrl + "/" + exContact.getUniqueIdForUrl() + ".EML";
			sContactUrl=sNewContactUrlUnformatted;
	
				AppLogger.getLogger().debug("adding new contact: "+sContactUrl);
		}
		// Now we have the contact URL
		
		BPropPatchMethod patchMethod=new BPropPatchMethod(sContactUrl);
		
		// Define abbreviations & NS for namespaces
		String sContNsAbbrev="e";
		String sExNsAbbrev="f";
		String sExMapiAbb="g";
		// Display name is first and last name joined with no space, e.g. "Ann" and "Lee" give
		// "AnnLee"; a null part becomes an empty string.
		patchMethod.addPropertyToSet("fileas",StringUtil.getEmptyStringIfNull(exContact.getFirstName())+StringUtil.getEmptyStringIfNull(exContact.getLastName()),sContNsAbbrev,"urn:schemas:contacts:");
		// Every field is sent, with nulls turned into empty strings, so an update writes all
		// listed properties and does not leave any unchanged.
		patchMethod.addPropertyToSet("givenName",StringUtil.getEmptyStringIfNull(exContact.getFirstName()),sContNsAbbrev,"urn:schemas:contacts:");
		patchMethod.addPropertyToSet("middlename",StringUtil.getEmptyStringIfNull(exContact.getMiddleName()),sContNsAbbrev,"urn:schemas:contacts:");
		patchMethod.addPropertyToSet("sn",StringUtil.getEmptyStringIfNull(exContact.getLastName()),sContNsAbbrev,"urn:schemas:contacts:");
		patchMethod.addPropertyToSet("o",StringUtil.getEmptyStringIfNull(exContact.getCompany()),sContNsAbbrev,"urn:schemas:contacts:");
		patchMethod.addPropertyToSet("businesshomepage",StringUtil.getEmptyStringIfNull(exContact.getWebAddress()),sContNsAbbrev,"urn:schemas:contacts:");
		patchMethod.addPropertyToSet("title",StringUtil.getEmptyStringIfNull(exContact.getJobTitle()),sContNsAbbrev,"urn:schemas:contacts:");
		patchMethod.addPropertyToSet("street",StringUtil.getEmptyStringIfNull(exContact.getBusinessAddress().getStreet()),sContNsAbbrev,"urn:schemas:contacts:");
		patchMethod.addPropertyToSet("l",StringUtil.getEmptyStringIfNull(exContact.getBusinessAddress().getCity()),sContNsAbbrev,"urn:schemas:contacts:");
		patchMethod.addPropertyToSet("st",StringUtil.getEmptyStringIfNull(exContact.getBusinessAddress().getProvince()),sContNsAbbrev,"urn:schemas:contacts:");
		patchMethod.addPropertyToSet("postalcode",StringUtil.getEmptyStringIfNull(exContact.getBusinessAddress().getPostcode()),sContNsAbbrev,"urn:schemas:contacts:");
		patchMethod.addPropertyToSet("co",StringUtil.getEmptyStringIfNull(exContact.getBusinessAddress().getCountry()),sContNsAbbrev,"urn:schemas:contacts:");
		patchMethod.addPropertyToSet("homeStreet",StringUtil.getEmptyStringIfNull(exContact.getHomeAddress().getStreet()),sContNsAbbrev,"urn:schemas:contacts:");
		patchMethod.addPropertyToSet("homeCity",StringUtil.getEmptyStringIfNull(exContact.getHomeAddress().getCity()),sContNsAbbrev,"urn:schemas:contacts:");
		patchMethod.addPropertyToSet("homeState",StringUtil.getEmptyStringIfNull(exContact.getHomeAddress().getProvince()),sContNsAbbrev,"urn:schemas:contacts:");
		patchMethod.addPropertyToSet("homePostalCode",StringUtil.getEmptyStringIfNull(exContact.getHomeAddress().getPostcode()),sContNsAbbrev,"urn:schemas:contacts:");
		patchMethod.addPropertyToSet("homeCountry",StringUtil.getEmptyStringIfNull(exContact.getHomeAddress().getCountry()),sContNsAbbrev,"urn:schemas:contacts:");
		patchMethod.addPropertyToSet("otherstreet",StringUtil.getEmptyStringIfNull(exContact.getOtherAddress().getStreet()),sContNsAbbrev,"urn:schemas:contacts:");
		patchMethod.addPropertyToSet("othercity",StringUtil.getEmptyStringIfNull(exContact.getOtherAddress().getCity()),sContNsAbbrev,"urn:schemas:contacts:");
		patchMethod.addPropertyToSet("otherstate",StringUtil.getEmptyStringIfNull(exContact.getOtherAddress().getProvince()),sContNsAbbrev,"urn:schemas:contacts:");
		patchMethod.addPropertyToSet("otherpostalcode",StringUtil.getEmptyStringIfNull(exContact.getOtherAddress().getPostcode()),sContNsAbbrev,"urn:schemas:contacts:");
		patchMethod.addPropertyToSet("othercountry",StringUtil.getEmptyStringIfNull(exContact.getOtherAddress().getCountry()),sContNsAbbrev,"urn:schemas:contacts:");
		patchMethod.addPropertyToSet("telephoneNumber",StringUtil.getEmptyStringIfNull(exContact.getTelBusiness()),sContNsAbbrev,"urn:schemas:contacts:");
		patchMethod.addPropertyToSet("telephonenumber2",StringUtil.getEmptyStringIfNull(exContact.getTelBusiness2()),sContNsAbbrev,"urn:schemas:contacts:");
		patchMethod.addPropertyToSet("mobile",StringUtil.getEmptyStringIfNull(exContact.getTelMobile()),sContNsAbbrev,"urn:schemas:contacts:");
		patchMethod.addPropertyToSet("homePhone",StringUtil.getEmptyStringIfNull(exContact.getTelHome()),sContNsAbbrev,"urn:schemas:contacts:");
		patchMethod.addPropertyToSet("otherTelephone",StringUtil.getEmptyStringIfNull(exContact.getTelOther()),sContNsAbbrev,"urn:schemas:contacts:");
		patchMethod.addPropertyToSet("facsimiletelephonenumber",StringUtil.getEmptyStringIfNull(exContact.getFax()),sContNsAbbrev,"urn:schemas:contacts:");
		// E-mail slots use the MAPI namespace with abbreviation g; these abbreviations only name
		// prefixes inside this request and differ from the keys used when reading.
		patchMethod.addPropertyToSet("email1emailaddress",StringUtil.getEmptyStringIfNull(exContact.getEmail()),sExMapiAbb,"http://schemas.microsoft.com/mapi/");
		// Each slot's original display name is set to the same address as the slot itself.
		patchMethod.addPropertyToSet("email1originaldisplayname",StringUtil.getEmptyStringIfNull(exContact.getEmail()),sExMapiAbb,"http://schemas.microsoft.com/mapi/");
		patchMethod.addPropertyToSet("email2emailaddress",StringUtil.getEmptyStringIfNull(exContact.getEmail2()),sExMapiAbb,"http://schemas.microsoft.com/mapi/");
		patchMethod.addPropertyToSet("email2originaldisplayname",StringUtil.getEmptyStringIfNull(exContact.getEmail2()),sExMapiAbb,"http://schemas.microsoft.com/mapi/");
		patchMethod.addPropertyToSet("email3emailaddress",StringUtil.getEmptyStringIfNull(exContact.getEmail3()),sExMapiAbb,"http://schemas.microsoft.com/mapi/");
		patchMethod.addPropertyToSet("email3originaldisplayname",StringUtil.getEmptyStringIfNull(exContact.getEmail3()),sExMapiAbb,"http://schemas.microsoft.com/mapi/");
		// If contact is new, we need to add some properties
		if (!bExists){
			// Content class and message class are set only when creating, so the new item is
			// stored as a contact; existing items keep theirs.
			patchMethod.addPropertyToSet("contentclass","urn:content-classes:person",sExNsAbbrev,"http://schemas.microsoft.com/exchange/");
			patchMethod.addPropertyToSet("outlookmessageclass","IPM.Contact",sExNsAbbrev,"http://schemas.microsoft.com/exchange/");
		}
		
		// The file-as id is appended to an empty buffer so it is sent in its string form whatever
		// its type.
		patchMethod.addPropertyToSet("fileasid",new StringBuffer().append("").append(exContact.getFileAsId()).toString(),sContNsAbbrev,"urn:schemas:contacts:");
		
		// One PROPPATCH both creates a new item and updates an existing one; the status code is
		// checked just as for the search.
		iStatusCode=httpClient.executeMethod(patchMethod);
		ExchangeUtil.handleReturnCode(iStatusCode,null);
		
		// The folder session is closed only after the patch has been sent and its status checked.
		wrFolder.close();
		} catch (URIException urie) {
			ExchangeUtil.handleURIException(urie,null);
		} catch (IOException ioe) {
			throw new ExchangeGeneralException(c_ksClassName+"."+"updateContact"+ ioe.getMessage());
		}
	}

	/**
	* please make sure that contactFileName is properly escaped
	 * @throws jec.ExchangeGeneralException
	*/
	public void deleteContact(String contactFileName) throws ExchangeGeneralException{
		// The mailbox is the configured one, as in the other calls.
		String sMailboxName=_mailbox;
		// The session is needed only for its HTTP client, which carries the credentials for the
		// MOVE.
		WebdavResource wdr=null;
		
		try {
			// The folder session is opened with the same prefix and mailbox as the move URLs
			// below.
			wdr = ExchangeUtil.getWRFolder(_url,_prefix,sMailboxName,_contactsFolderName, _username,_password,_useSSL);
	} catch (ExchangeGeneralException ex) {
		// Exchange errors from opening the folder are passed on unchanged.
		throw ex;
	}
		// Same prefix rule as in updateContact.
		String sPrefix="";
		if (_prefix!=null && _prefix.length()>0){
			sPrefix=_prefix + "/";
		}
		
		// Source item is the contacts folder plus the caller's name plus ".EML"; the name goes
		// into the URL as given, so it must already be escaped and must not include the extension.
		String itemLocationURL=_url+sPrefix+sMailboxName+"/"+_contactsFolderName+"/"+contactFileName+".EML";
		// Destination is the deleted folder URL with a trailing "/", so the item keeps its own
		// name inside that folder.
		String itemDestinationURL=_url+sPrefix+sMailboxName+"/"+_deletedFolderName+"/";
		// Server-relative path of the contacts folder, built without the base URL and starting
		// with "/", for BMoveMethod's first argument.
		String baseLocation="/"+sPrefix+sMailboxName+"/"+_contactsFolderName;
		try {
			BMoveMethod move=new BMoveMethod(baseLocation, itemLocationURL, itemDestinationURL);
			
			// The return value of executeMethod is not kept; the status code is read from the
			// method object on the next line instead.
			wdr.retrieveSessionInstance().executeMethod(move);
			int status = move.getStatusCode();
			ExchangeUtil.handleReturnCode(status,null);
		} catch (HttpRecoverableException ex0) {
			// A recoverable HTTP failure reaches the caller like any other.
			throw new ExchangeGeneralException(c_ksClassName+"."+"deleteContact"+ ex0.getMessage());
		}catch (HttpException ex) {
			// HttpRecoverableException is caught before HttpException and IOException because it
			// extends them; any of the three ends as an ExchangeGeneralException.
			throw new ExchangeGeneralException(c_ksClassName+"."+"deleteContact"+ ex.getMessage());
		} catch (IOException ex) {
			throw new ExchangeGeneralException(c_ksClassName+"."+"deleteContact"+ ex.getMessage());
		}
	}
		
	/**
	 * Read an entire Exchange public folder and return the Contacts items in an arraylist
	 *
	 * @param publicFolderName
	 * @param publicContactsFolderName
	 * @return list of ExchangeContactDTO
	 * @throws jec.ExchangeGeneralException
	 */
	public ArrayList getPublicContacts(String publicFolderName, String publicContactsFolderName) throws ExchangeGeneralException{
		String ksMethodName="getPublicContacts";
		ArrayList contactsArrayList=new ArrayList();
		
		/* Start session */
		try{
		// Public folder session: the public folder name sits where the mailbox goes and the public
		// contacts folder where the contacts folder goes, still under the configured prefix.
		WebdavResource wdr=ExchangeUtil.getWRFolder(_url,_prefix,publicFolderName,publicContactsFolderName, _username,_password,_useSSL);		
	
	//	Get children resources
		WebdavResource[] aResources=wdr.listWebdavResources();
		WebdavResource currentResource=null;
		ExchangeContactDTO contact=null;
		
		// Same property list as getContacts without the middle name, so public contacts never get
		// a middle name set.
		Vector<String> vec=new Vector<String>();
		 vec.add("uid");
		 vec.add("urn:schemas:contacts:givenName");
		 vec.add("urn:schemas:contacts:sn");
		 vec.add("urn:schemas:contacts:o");
		 vec.add("urn:schemas:contacts:title");
		 vec.add("urn:schemas:contacts:businesshomepage");
		 vec.add("urn:schemas:contacts:street");
		 vec.add("urn:schemas:contacts:l");
		 vec.add("urn:schemas:contacts:st");
		 vec.add("urn:schemas:contacts:postalcode");
		 vec.add("urn:schemas:contacts:co");
		 vec.add("urn:schemas:contacts:homeStreet");
		 vec.add("urn:schemas:contacts:homeCity");
		 vec.add("urn:schemas:contacts:homeState");
		 vec.add("urn:schemas:contacts:homePostalCode");
		 vec.add("urn:schemas:contacts:homeCountry");
		 vec.add("urn:schemas:contacts:otherstreet");
		 vec.add("urn:schemas:contacts:othercity");
		 vec.add("urn:schemas:contacts:otherstate");
		 vec.add("urn:schemas:contacts:otherpostalcode");
		 vec.add("urn:schemas:contacts:othercountry");
		 vec.add("urn:schemas:contacts:telephoneNumber");
		 vec.add("urn:schemas:contacts:telephonenumber2");
		 vec.add("urn:schemas:contacts:mobile");
		 vec.add("urn:schemas:contacts:homePhone");
		 vec.add("urn:schemas:contacts:otherTelephone");
		 vec.add("urn:schemas:contacts:facsimiletelephonenumber");
		 vec.add("http://schemas.microsoft.com/mapi/email1emailaddress");
		 vec.add("http://schemas.microsoft.com/mapi/email2emailaddress");
		 vec.add("http://schemas.microsoft.com/mapi/email3emailaddress");
		 vec.add("http://schemas.microsoft.com/exchange/keywords-utf8");
		 
		 // important: Retrieving the Session instance
		HttpClient httpClient=wdr.retrieveSessionInstance();
		// Same per-item loop as getContacts, except that request failures are logged as warnings
		// instead of errors.
		for(int i=0;i<aResources.length;i++){
			currentResource=aResources[i];
			
			// gets and encode the contact URL
			String contactURL=ExchangeUtil.encodeUrl(currentResource.getPath());
			
			if (currentResource.getIsHidden()){
				// hidden resource, ignore
				continue;
			}
				AppLogger.getLogger().debug("Contact URL: " + contactURL);
			
			// Retrieve profile informations via PROPFIND METHOD
			HashMap hmResultProperties=null;
			try{
				// On failure the map stays null and the item is skipped, so one bad item does not
				// stop the listing.
				hmResultProperties=ExchangeUtil.propfindMethod(httpClient,contactURL,vec);
			} catch (HttpException ex){
				AppLogger.getLogger().warn(ex.getMessage(),ex);
			} catch (IOException ex){
				AppLogger.getLogger().warn(ex.getMessage(),ex);
			} catch (ExchangeGeneralException ex){
				AppLogger.getLogger().warn(ex.getMessage(),ex);
		}
			if (hmResultProperties!=null){
				if (hmResultProperties.size()>0){
					contact=new ExchangeContactDTO();
					
					// The URL id is split on the configured private contacts folder name, not on
					// publicContactsFolderName; if the item URL does not contain that name, the
					// URL id is null and an error is logged.
					contact.setUniqueIdForUrl(getContactsUniqueIDFromURL(contactURL));
					contact.setExchangeId(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"a:uid"));
					contact.setFirstName(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:givenName"));
					contact.setLastName(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:sn"));
					contact.setCompany(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:o"));
					contact.setJobTitle(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:title"));
					contact.setWebAddress(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:businesshomepage"));
					contact.getBusinessAddress().setStreet(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:street"));
					contact.getBusinessAddress().setCity(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:l"));
					contact.getBusinessAddress().setProvince(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:st"));
					contact.getBusinessAddress().setPostcode(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:postalcode"));
					contact.getBusinessAddress().setCountry(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:co"));
					contact.getHomeAddress().setStreet(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:homeStreet"));
					contact.getHomeAddress().setCity(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:homeCity"));
					contact.getHomeAddress().setProvince(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:homeState"));
					contact.getHomeAddress().setPostcode(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:homePostalCode"));
					contact.getHomeAddress().setCountry(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:homeCountry"));
					contact.getOtherAddress().setStreet(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:otherstreet"));
					contact.getOtherAddress().setCity(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:othercity"));
					contact.getOtherAddress().setProvince(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:otherstate"));
					contact.getOtherAddress().setPostcode(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:otherpostalcode"));
					contact.getOtherAddress().setCountry(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:othercountry"));
					contact.setTelBusiness(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:telephoneNumber"));
					contact.setTelBusiness2(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:telephonenumber2"));
					contact.setTelMobile(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:mobile"));
					contact.setTelHome(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:homePhone"));
					contact.setTelOther(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:otherTelephone"));
					contact.setFax(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"d:facsimiletelephonenumber"));
					contact.setEmail(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"e:email1emailaddress"));
					contact.setEmail2(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"e:email2emailaddress"));
					contact.setEmail3(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"e:email3emailaddress"));
					// Categories are read the same way as in getContacts.
					contact.setCategories(ExchangeUtil.getKeywords(ExchangeUtil.getHashmapValueAsStr(hmResultProperties,"f:keywords-utf8")));
					contactsArrayList.add(contact);	
				}
			}
		}
		wdr.close();
	/* Error handling */
		} catch (URIException urie) {
			// As in getContacts, URI errors are handed to handleURIException and the list built so
			// far is returned if it does not throw.
			ExchangeUtil.handleURIException(urie,null);
		} catch (IOException ioe) {
			throw new ExchangeGeneralException(c_ksClassName+"."+"getPublicContacts"+ ioe.getMessage());
		}
		return contactsArrayList;
	}

	/**
	 * Extracts the lower-cased file name, without its extension, that follows the contacts folder
	 * name in an item URL.
	 */
	private String getContactsUniqueIDFromURL(String url) {
		// split takes a regular expression, so characters in the folder name that are special in
		// regexes are not matched literally.
		String[] strs = url.split(_contactsFolderName);
		String uniqueID = null;
		// When the folder name does not occur in the URL, or only at its very end, split yields
		// one element and the result stays null.
		if (strs.length > 1) {
			// Takes the text after the first occurrence of the folder name, lower-cases it, cuts
			// at ".eml" (a regex, so the dot matches any character) and drops the leading "/";
			// e.g. ".../Contacts/Item1.EML" gives "/item1.eml", then "/item1", then "item1".
			uniqueID = strs[1].toLowerCase().split(".eml")[0].substring(1);
		} else {
			AppLogger.getLogger().error("UniqueIDForUrl is null");
		}
		// May return null; callers store that null in the DTO, and updateContact would then build
		// a URL ending in "null.EML".
		return uniqueID;
	}
	
}
