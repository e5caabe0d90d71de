/*
 * Assembles Exchange Web Services SOAP requests as plain strings by concatenating XML fragments.
 * There is one builder method per operation: finding, getting, creating, updating, deleting and
 * sending items, folders, attachments, contacts and tasks, plus availability lookups and meeting
 * responses. One shared instance comes from getInstance, and every builder reads its impersonation
 * address and mode, so changing them affects all requests built afterwards. Each builder starts
 * from buildEnvelopeHeader, which adds the impersonation header in mode 1; in mode 2 the four
 * find-item builders instead nest the mailbox inside the parent folder id. The synchronized
 * builders keep their last result in a per-operation buffer field, the others use local buffers,
 * and buildCreateCalendarItem and the two update-start methods return only the opening part of a
 * request.
 */
package jec.ews;

import jec.EWSSearchExpression;
import jec.dto.AttachmentDTO;
import jec.dto.ContactDTO;
import jec.dto.EWSEmailDTO;
import jec.dto.ExchangeAddressDTO;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.dto.SortOrder;
import jec.dto.TaskDTO;
import jec.framework.util.ExchangeUtils;
import jec.utils.Base64Encoder;
import jec.utils.DateConverter;
import jec.utils.EncodingUtils;

/**
 * Builds raw XML SOAP requests (as Strings) for Exchange Web Services.
 */
public class EwsRequestBuilder {

	/**
	 * Read by buildEnvelopeHeader and by the four find-item builders; setting it to null turns off
	 * both forms of impersonation whatever the mode is.
	 */
	private String impersonationAddress = null; // smtp address of user we are impersonating, null if not doing so
	/**
	 * Only the values 1 and 2 are tested anywhere, so any other value leaves the address out of
	 * every request even when impersonationAddress is set.
	 */
	private int impersonationMode = 1; // 1 = impersonation header, 2 = mailbox added to the parent folder id
	/**
	 * Each synchronized builder replaces its field with a fresh buffer on every call, so a field
	 * only holds the text of the most recent request of that kind; publicFoldersBuffer is the only
	 * one read back to skip a rebuild. getItemBuffer serves buildGetItemAllProperties,
	 * getItemByIdBuffer serves buildGetItem, and both update-start methods share updateItemBuffer.
	 */
	private StringBuffer calendarViewBuffer = null;
	private StringBuffer getItemBuffer = null;
	private StringBuffer findItemsBuffer = null;
	private StringBuffer findItemsIdOnlyBuffer = null;
	private StringBuffer createItemBuffer = null;
	private StringBuffer deleteItemBuffer = null;
	private StringBuffer updateItemBuffer = null;
	private StringBuffer publicFoldersBuffer = null;
	private StringBuffer findItemsInFolderBuffer = null;
	private StringBuffer findFolderBuffer = null;
	private StringBuffer getItemByIdBuffer = null;
	private StringBuffer getAttachmentBuffer = null;
	private StringBuffer convertIdBuffer = null;
	private StringBuffer markAsReadBuffer = null;
	private StringBuffer availabilityBuffer = null;

	/**
	 * Created lazily by getInstance and never replaced, so impersonation settings made by one
	 * caller apply to every other caller of the shared instance.
	 */
	private static EwsRequestBuilder instance = null;

	/**
	 * Get the only instance of this class.
	 *
	 * @return The singleton variable for this class.
	 */
	public static synchronized EwsRequestBuilder getInstance() {
		// The method is synchronized on the class, so two first calls racing here cannot create
		// two instances.
		if (instance == null) {
			instance = new EwsRequestBuilder();
		}
		return instance;
	}

	/**
	 * Private so that getInstance is the only way to obtain a builder.
	 */
	private EwsRequestBuilder() {
	}

	/*
	 * Creates the XML request including standard header and impersonation info.
	 */
	private String buildEnvelopeHeader() {
		// Returns only the opening of the envelope, up to and including the closed Header element;
		// every caller appends its own soap:Body and the closing Envelope tag.
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		buffer.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" ");
		// The t prefix is bound here on the Envelope. This lets DeleteItem, GetItem, FindFolder,
		// SendItem and other bodies use t: elements without declaring the types namespace on their
		// own operation element.
		buffer.append("xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
		// Every request asks for the Exchange2007_SP1 schema version, whatever the impersonation
		// settings are.
		buffer.append("<soap:Header><t:RequestServerVersion Version=\"Exchange2007_SP1\"/>");
		// if impersonating, add the user address
		if(impersonationAddress!=null && impersonationMode == 1) {
			// Mode 1 adds an ExchangeImpersonation element naming the address as
			// PrimarySmtpAddress. With mode 2 or any other value the header stays bare, and only
			// the find-item builders use the address.
			buffer.append("<t:ExchangeImpersonation>" +
			"<t:ConnectingSID><t:PrimarySmtpAddress>" +
			impersonationAddress + "</t:PrimarySmtpAddress></t:ConnectingSID></t:ExchangeImpersonation>");
		}
		buffer.append("</soap:Header>");
		// The header text depends only on impersonationAddress and impersonationMode, so two calls
		// with unchanged settings return equal strings; buildFindPublicFolders relies on this for
		// its cache check.
		return buffer.toString();
	}

	/**
	 * Builds a calendar view request.
	 *
	 * @param maxReturned Specifies the maximum number of calendar items that you want to return.
	 * @param startDate The start date.
	 * @param endDate The end date.
	 * @param id The ID of the calendar folder.
	 * @param idType true = folderId, false = distinguishedFolderId
	 * @param restriction A filter to apply to the results.
	 * @param sortOrder The sorting order.
	 * @return The SOAP request.
	 */
	public synchronized String buildFindCalendarItems(int maxReturned, String startDate, String endDate,
	String id, boolean idType, EWSSearchExpression restriction, SortOrder sortOrder) {

	   // Stays null when startDate is null; then no CalendarView element is written and the
	   // request is an ordinary FindItem over the folder.
	   String requestString = null;

	   // Only startDate decides whether a view is added; endDate is copied into the EndDate
	   // attribute as given.
	   if(startDate!=null) {
		   // A maxReturned of -1 is sent as 10000 entries; any other value, including 0, is
		   // written unchanged, so maxReturned 25 gives MaxEntriesReturned="25".
		   if( maxReturned == -1) {
				requestString = "<CalendarView MaxEntriesReturned=\"10000\"" +
					" StartDate=\"" + startDate + "\" EndDate=\"" + endDate + "\"/>";
			}
			else {
				requestString = "<CalendarView MaxEntriesReturned=\"" + maxReturned +
					"\" StartDate=\"" + startDate + "\" EndDate=\"" + endDate + "\"/>";
			}
	   }

		// The field is replaced on every call, so it only keeps the last calendar request built.
		calendarViewBuffer = new StringBuffer();
		calendarViewBuffer.append(buildEnvelopeHeader());
		calendarViewBuffer.append("<soap:Body>");
		// Shallow traversal searches only the folder's direct contents; this builder offers no
		// other traversal.
		calendarViewBuffer.append("<FindItem xmlns=\"http://schemas.microsoft.com/" +
		"exchange/services/2006/messages\" "
		+ "xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" "
		+ "Traversal=\"Shallow\">");
		calendarViewBuffer.append("<ItemShape>");
		// AllProperties asks for the full default property set of each calendar item rather than
		// only its id.
		calendarViewBuffer.append("<t:BaseShape>AllProperties</t:BaseShape>");
		calendarViewBuffer.append("</ItemShape>");
		// The children are appended as ItemShape, view, restriction, sort order, ParentFolderIds,
		// the sequence the FindItem schema defines; appending them in another order would make the
		// body fail schema validation.
		if(requestString!=null) {
			calendarViewBuffer.append(requestString);
		}
		if (restriction != null) {
			// The expression's XML text is appended verbatim; no wrapper element is added here.
			calendarViewBuffer.append(restriction.getSearchXmlStr());
		}
		if (sortOrder != null) {
			// The sort order's getXml text likewise goes in unchanged, after any restriction.
			calendarViewBuffer.append(sortOrder.getXml());
		}
		calendarViewBuffer.append("<ParentFolderIds>");
		// The element is left open rather than self-closed so a Mailbox child can be nested inside
		// it. The closing tag below uses the same idType test and must stay in step with this one.
		if(!idType)
			calendarViewBuffer.append("<t:DistinguishedFolderId Id=\"" + id + "\">");
		else
			calendarViewBuffer.append("<t:FolderId Id=\"" + id + "\">");
		// if accessing another mailbox, add the user address
		if(impersonationAddress!=null && impersonationMode == 2) {
			// In mode 2 another mailbox is named inside the parent folder id instead of in the
			// SOAP header; buildEnvelopeHeader adds nothing in this mode. For an address A the
			// folder element gains <t:Mailbox><t:EmailAddress>A</t:EmailAddress></t:Mailbox>.
			calendarViewBuffer.append("<t:Mailbox>");
		calendarViewBuffer.append("<t:EmailAddress>" + impersonationAddress +
		"</t:EmailAddress>");
			calendarViewBuffer.append("</t:Mailbox>");
		}
		// Closes whichever element was opened above: idType false means DistinguishedFolderId,
		// true means FolderId.
		if(!idType)
			calendarViewBuffer.append("</t:DistinguishedFolderId>");
		else
			calendarViewBuffer.append("</t:FolderId>");
		calendarViewBuffer.append("</ParentFolderIds>");
		// The spaces around the tag are whitespace between elements and do not change the
		// request's meaning.
		calendarViewBuffer.append(" </FindItem> ");
		calendarViewBuffer.append("</soap:Body>");
		calendarViewBuffer.append("</soap:Envelope>");
		return calendarViewBuffer.toString();
	}

	/**
	 * Builds a Find items request.
	 *
	 * @param id The ID of the mail folder.
	 * @param idType true = folderId, false = distinguishedFolderId
	 * @param restriction A filter to apply to the results.
	 * @param sortOrder The sorting order.
	 * @return The SOAP request.
	 */
	public synchronized String buildFindItems(String id, boolean idType, EWSSearchExpression restriction,
	SortOrder sortOrder) {
		// Same layout as the calendar builder but with no CalendarView, so the request itself sets
		// no limit on how many items come back.
		findItemsBuffer = new StringBuffer();
		findItemsBuffer.append(buildEnvelopeHeader());
		findItemsBuffer.append("<soap:Body>");
		findItemsBuffer.append("<FindItem xmlns=\"http://schemas.microsoft.com/" +
		"exchange/services/2006/messages\" "
		+ "xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" "
		+ "Traversal=\"Shallow\">");
		findItemsBuffer.append("<ItemShape>");
		findItemsBuffer.append("<t:BaseShape>AllProperties</t:BaseShape>");
		findItemsBuffer.append("</ItemShape>");
		// The restriction is written before the sort order, and both before ParentFolderIds, which
		// keeps the FindItem child order.
		if (restriction != null) {
			findItemsBuffer.append(restriction.getSearchXmlStr());
		}
		if (sortOrder != null) {
			findItemsBuffer.append(sortOrder.getXml());
		}
		findItemsBuffer.append("<ParentFolderIds>");
		// Left open for a possible Mailbox child. For example, idType false and id "inbox" opens
		// <t:DistinguishedFolderId Id="inbox">, which the branch further down closes with the
		// matching tag.
		if(!idType)
			findItemsBuffer.append("<t:DistinguishedFolderId Id=\"" + id + "\">");
		else
			findItemsBuffer.append("<t:FolderId Id=\"" + id + "\">");
		// if accessing another mailbox, add the user address
		if(impersonationAddress!=null && impersonationMode == 2) {
			// Same mode-2 rule as the calendar finder: the impersonated address is nested inside
			// the still-open folder element.
			findItemsBuffer.append("<t:Mailbox>");
		findItemsBuffer.append("<t:EmailAddress>" + impersonationAddress +
		"</t:EmailAddress>");
			findItemsBuffer.append("</t:Mailbox>");
		}
		// This closing test must mirror the opening one; if they disagree, the XML is malformed.
		if(!idType)
			findItemsBuffer.append("</t:DistinguishedFolderId>");
		else
			findItemsBuffer.append("</t:FolderId>");
		findItemsBuffer.append("</ParentFolderIds>");
		findItemsBuffer.append(" </FindItem> ");
		findItemsBuffer.append("</soap:Body>");
		findItemsBuffer.append("</soap:Envelope>");
		return findItemsBuffer.toString();
	}

   /**
    * Builds a Find items request, only Ids returned with some properties.
    *
    * @param id The ID of the mail folder.
    * @param idType true = folderId, false = distinguishedFolderId
    * @param restriction A filter to apply to the results.
    * @param sortOrder The sorting order.
    * @return The SOAP request.
    */
   public synchronized String buildFindItemsIdOnly(String id, boolean idType, EWSSearchExpression restriction,
      SortOrder sortOrder) {
      // IdOnly plus a fixed list of exactly ten extra fields, so bodies and other properties are
      // not returned.
      findItemsIdOnlyBuffer = new StringBuffer();
      findItemsIdOnlyBuffer.append(buildEnvelopeHeader());
      findItemsIdOnlyBuffer.append("<soap:Body>");
      findItemsIdOnlyBuffer.append("<FindItem Traversal=\"Shallow\" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
      findItemsIdOnlyBuffer.append("<ItemShape>");
      // With IdOnly only item ids come back, which is why the AdditionalProperties list below is
      // needed.
      findItemsIdOnlyBuffer.append("<t:BaseShape>IdOnly</t:BaseShape>");
      // The list covers subject, received time, sender, read flag, attachment flag, importance,
      // sensitivity, display To and Cc, and item class; to return another field, add one more
      // FieldURI inside this block.
      findItemsIdOnlyBuffer.append("<t:AdditionalProperties>");
      findItemsIdOnlyBuffer.append("<t:FieldURI FieldURI=\"item:Subject\"/>");
      findItemsIdOnlyBuffer.append("<t:FieldURI FieldURI=\"item:DateTimeReceived\"/>");
      findItemsIdOnlyBuffer.append("<t:FieldURI FieldURI=\"message:From\"/>");
      findItemsIdOnlyBuffer.append("<t:FieldURI FieldURI=\"message:IsRead\"/>");
      findItemsIdOnlyBuffer.append("<t:FieldURI FieldURI=\"item:HasAttachments\"/>");
      findItemsIdOnlyBuffer.append("<t:FieldURI FieldURI=\"item:Importance\"/>");
      findItemsIdOnlyBuffer.append("<t:FieldURI FieldURI=\"item:Sensitivity\"/>");
      findItemsIdOnlyBuffer.append("<t:FieldURI FieldURI=\"item:DisplayTo\"/>");
      findItemsIdOnlyBuffer.append("<t:FieldURI FieldURI=\"item:DisplayCc\"/>");
      findItemsIdOnlyBuffer.append("<t:FieldURI FieldURI=\"item:ItemClass\"/>");
      findItemsIdOnlyBuffer.append("</t:AdditionalProperties>");
      findItemsIdOnlyBuffer.append("</ItemShape>");
      // The optional restriction and sort order are inserted verbatim, in the same positions as in
      // buildFindItems.
      if (restriction != null) {
         findItemsIdOnlyBuffer.append(restriction.getSearchXmlStr());
      }
      if (sortOrder != null) {
         findItemsIdOnlyBuffer.append(sortOrder.getXml());
      }
      findItemsIdOnlyBuffer.append("<ParentFolderIds>");
      // As in the other find builders, the folder element stays open so mode 2 can nest a Mailbox
      // in it.
      if(!idType)
         findItemsIdOnlyBuffer.append("<t:DistinguishedFolderId Id=\"" + id + "\">");
      else
         findItemsIdOnlyBuffer.append("<t:FolderId Id=\"" + id + "\">");
      // if accessing another mailbox, add the user address
      if(impersonationAddress!=null && impersonationMode == 2) {
         // Mode 2 only: the impersonated address is named inside the parent folder id.
         findItemsIdOnlyBuffer.append("<t:Mailbox>");
         findItemsIdOnlyBuffer.append("<t:EmailAddress>" + impersonationAddress + "</t:EmailAddress>");
         findItemsIdOnlyBuffer.append("</t:Mailbox>");
      }
      if(!idType)
         findItemsIdOnlyBuffer.append("</t:DistinguishedFolderId>");
      else
         findItemsIdOnlyBuffer.append("</t:FolderId>");
      findItemsIdOnlyBuffer.append("</ParentFolderIds>");
      findItemsIdOnlyBuffer.append(" </FindItem> ");
      findItemsIdOnlyBuffer.append("</soap:Body>");
      findItemsIdOnlyBuffer.append("</soap:Envelope>");
      return findItemsIdOnlyBuffer.toString();
   }

	/**
	 * Builds a get item request.
	 *
	 * @param itemId The ID of the item to retrieve.
	 * @return The SOAP request.
	 */
	public synchronized String buildGetItem(String itemId) {
		// Writes into getItemByIdBuffer, not getItemBuffer, which belongs to
		// buildGetItemAllProperties.
		getItemByIdBuffer = new StringBuffer();
		getItemByIdBuffer.append(buildEnvelopeHeader());
		getItemByIdBuffer.append("<soap:Body>");
		getItemByIdBuffer.append("<GetItem xmlns=\"http://schemas.microsoft.com/" +
		"exchange/services/2006/messages\" "
		+ "xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
		getItemByIdBuffer.append("<ItemShape>");
		// Uses the Default shape rather than AllProperties and excludes MIME content, so this
		// returns a smaller property set than buildGetItemAllProperties or buildGetItemRequest.
		getItemByIdBuffer.append("<t:BaseShape>Default</t:BaseShape>");
		getItemByIdBuffer.append("<t:IncludeMimeContent>false</t:IncludeMimeContent>");
		getItemByIdBuffer.append("</ItemShape>");
		getItemByIdBuffer.append("<ItemIds>");
		// Exactly one item id, with no change key, is requested per call.
		getItemByIdBuffer.append("<t:ItemId Id=\"" + itemId + "\"/>");
		getItemByIdBuffer.append("</ItemIds></GetItem>");
		getItemByIdBuffer.append("</soap:Body>");
		getItemByIdBuffer.append("</soap:Envelope>");
		return getItemByIdBuffer.toString();
	}

	/**
	 * Returns only the opening part of a calendar CreateItem request. The text stops after
	 * SavedItemFolderId, so the Items element and the closing CreateItem, Body and Envelope tags
	 * must be appended before it is a complete document.
	 */
	public synchronized String buildCreateCalendarItem(boolean sendInvitations) {
		createItemBuffer = new StringBuffer();
		createItemBuffer.append(buildEnvelopeHeader());
		createItemBuffer.append("<soap:Body>");
		// With invitations, only SendMeetingInvitations=SendToAllAndSaveCopy is set and no
		// MessageDisposition attribute is written. Without them, SaveOnly and SendToNone store the
		// item and notify nobody.
		if(sendInvitations) {
			createItemBuffer.append("<CreateItem xmlns=\"http://schemas.microsoft.com/" +
			"exchange/services/2006/messages\" "
			+ "xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\""
			+ " SendMeetingInvitations=\"SendToAllAndSaveCopy\" >");
		}
		else {
			createItemBuffer.append("<CreateItem xmlns=\"http://schemas.microsoft.com/" +
			"exchange/services/2006/messages\" "
			+ "xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\""
			+ " MessageDisposition=\"SaveOnly\" SendMeetingInvitations=\"SendToNone\" >");
		}
		createItemBuffer.append("<SavedItemFolderId>");
		// The target is always the calendar distinguished folder; this builder takes no folder
		// argument and adds no Mailbox element in any impersonation mode.
		createItemBuffer.append("<t:DistinguishedFolderId Id=\"calendar\"/>");
		createItemBuffer.append("</SavedItemFolderId>");
		return createItemBuffer.toString();
	}

	/**
	 * The three string arguments are copied into DeleteItem attributes as given, so they must
	 * already be valid schema values; for example, deleteType "HardDelete" yields
	 * DeleteType="HardDelete".
	 */
	public synchronized String buildDeleteItem(String itemId, String changeKey, String deleteType,
	String sendMeetingCancellations, String affectedTaskOccurrences) {

		deleteItemBuffer = new StringBuffer();
		deleteItemBuffer.append(buildEnvelopeHeader());
		deleteItemBuffer.append("<soap:Body>");
		// DeleteItem declares only the messages namespace; the t:ItemId below resolves through the
		// t prefix bound on the Envelope.
		deleteItemBuffer.append("<DeleteItem DeleteType=\"" + deleteType + "\" " +
		"SendMeetingCancellations=\"" + sendMeetingCancellations + "\" "+
		"AffectedTaskOccurrences=\"" + affectedTaskOccurrences + "\" " +
		"xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
		deleteItemBuffer.append("<ItemIds>");
		// The change key is sent with the id, so the delete names a specific version of the item.
		deleteItemBuffer.append("<t:ItemId Id=\"" + itemId + "\" ChangeKey=\"" +
		changeKey + "\"/>");
		deleteItemBuffer.append("</ItemIds></DeleteItem>");
		deleteItemBuffer.append("</soap:Body>");
		deleteItemBuffer.append("</soap:Envelope>");
		return deleteItemBuffer.toString();
	}

	/**
	 * Returns only the start of an UpdateItem request, ending inside an open t:ItemChange; the
	 * item id, the updates and every closing tag must be appended afterwards.
	 */
	public synchronized String buildUpdateItemStart() {
		updateItemBuffer = new StringBuffer();
		updateItemBuffer.append(buildEnvelopeHeader());
		updateItemBuffer.append("<soap:Body>");
		// Invitations or cancellations are always SendToAllAndSaveCopy here;
		// buildUpdateItemStartWithInvitations lets the caller choose another value.
		updateItemBuffer.append("<UpdateItem MessageDisposition=\"SaveOnly\"" +
		" ConflictResolution=\"AutoResolve\" SendMeetingInvitationsOrCancellations=\"SendToAllAndSaveCopy\"" +
		" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
		updateItemBuffer.append("<ItemChanges><t:ItemChange>");
		return updateItemBuffer.toString();
	}

	/**
	 * Same prefix as buildUpdateItemStart, but the SendMeetingInvitationsOrCancellations value is
	 * written verbatim from the argument; passing "SendToAllAndSaveCopy" gives exactly the
	 * buildUpdateItemStart text.
	 */
	public synchronized String buildUpdateItemStartWithInvitations(String sendInvitationsOrCancellations) {
		updateItemBuffer = new StringBuffer();
		updateItemBuffer.append(buildEnvelopeHeader());
		updateItemBuffer.append("<soap:Body>");
		updateItemBuffer.append("<UpdateItem MessageDisposition=\"SaveOnly\"" +
		" ConflictResolution=\"AutoResolve\" SendMeetingInvitationsOrCancellations=\"" + sendInvitationsOrCancellations + "\"" +
		" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
		// Both start methods share updateItemBuffer, so each call replaces whatever the other left
		// there.
		updateItemBuffer.append("<ItemChanges><t:ItemChange>");
		return updateItemBuffer.toString();
	}

   /**
	 * Builds a get item request.
	 *
	 * @param itemId The ID of the item to retrieve.
    * @return The SOAP request.
	 */
	public synchronized String buildGetItemAllProperties(String itemId) {
		// Produces the same text as buildGetItemRequest for the same id and settings; the
		// difference is the lock and the stored getItemBuffer field.
		getItemBuffer = new StringBuffer();
		getItemBuffer.append(buildEnvelopeHeader());
		getItemBuffer.append("<soap:Body>");
		// Only the messages namespace is declared here; t:BaseShape and t:ItemId rely on the t
		// binding on the Envelope.
		getItemBuffer.append("<GetItem xmlns=\"http://schemas.microsoft.com/" +
		"exchange/services/2006/messages\">");
		getItemBuffer.append("<ItemShape><t:BaseShape>AllProperties</t:BaseShape></ItemShape>");
		getItemBuffer.append("<ItemIds>");
		getItemBuffer.append("<t:ItemId Id=\"" + itemId + "\"/>");
		getItemBuffer.append("</ItemIds></GetItem>");
		getItemBuffer.append("</soap:Body>");
		getItemBuffer.append("</soap:Envelope>");
		return getItemBuffer.toString();
	}

	/**
	 * Builds a find public folders request.
	 *
	 * @return The SOAP request.
	 */
	public synchronized String buildFindPublicFolders() {
		// build this buffer again only when the header (impersonation) changed; the rest is always the same
		if(publicFoldersBuffer==null || !publicFoldersBuffer.toString().startsWith(buildEnvelopeHeader())) {
			// The cache check compares against a freshly built header. Changing
			// impersonationAddress in mode 1 changes the header and forces this rebuild; a change
			// that only matters in mode 2 leaves both the header and the cached text as they were.
			publicFoldersBuffer = new StringBuffer();
			publicFoldersBuffer.append(buildEnvelopeHeader());
			publicFoldersBuffer.append("<soap:Body>");
			// Traversal is fixed at Shallow, so only the immediate children of the public folders
			// root are listed.
			publicFoldersBuffer.append("<FindFolder Traversal=\"Shallow\" xmlns=\""
			+"http://schemas.microsoft.com/exchange/services/2006/messages\"");
			publicFoldersBuffer.append(">");
			publicFoldersBuffer.append("<FolderShape><t:BaseShape>Default</t:BaseShape></FolderShape>");
			// publicfoldersroot is sent as a distinguished folder id, with no Mailbox element in
			// any impersonation mode.
			publicFoldersBuffer.append("<ParentFolderIds><t:DistinguishedFolderId Id=\"" +
			"publicfoldersroot" + "\"/></ParentFolderIds>");
			publicFoldersBuffer.append("</FindFolder>");
			publicFoldersBuffer.append("</soap:Body>");
			publicFoldersBuffer.append("</soap:Envelope>");
		}
		// On a cache hit this is the only work done, and the text equals what a rebuild with the
		// current header would produce.
		return publicFoldersBuffer.toString();
	}

	/**
	 * Builds a Find items in folder request.
	 *
	 * @param folderId The ID of the folder to find items in.
	 * @return The SOAP request.
	 */
	public synchronized String buildFindItemsInFolder(String folderId) {
		// Unlike buildFindItems, this variant always treats folderId as a real FolderId and takes
		// no restriction, sort order or impersonation mailbox.
		findItemsInFolderBuffer = new StringBuffer();
		findItemsInFolderBuffer.append(buildEnvelopeHeader());
		findItemsInFolderBuffer.append("<soap:Body>");
		findItemsInFolderBuffer.append("<FindItem Traversal=\"Shallow\" xmlns:t=\""
		+"http://schemas.microsoft.com/exchange/services/2006/types"
		+"\" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages"
		+ "\">");
		findItemsInFolderBuffer.append("<ItemShape>");
		findItemsInFolderBuffer.append("<t:BaseShape>AllProperties</t:BaseShape>");
		findItemsInFolderBuffer.append("</ItemShape>");
		// The folder element is self-closed, so there is no place for a Mailbox child, even in
		// mode 2.
		findItemsInFolderBuffer.append("<ParentFolderIds><t:FolderId Id=\"" +
		folderId + "\"/></ParentFolderIds>");
		findItemsInFolderBuffer.append("</FindItem>");
		findItemsInFolderBuffer.append("</soap:Body>");
		findItemsInFolderBuffer.append("</soap:Envelope>");
		return findItemsInFolderBuffer.toString();
	}

	/**
	 * Builds a Find folder request.
	 *
	 * @param id The ID of the folder to find.
	 * @param idType true = folderId, false = distinguishedFolderId.
	 * @param traversal Either Shallow or Deep. Shallow means we only get the immediate
	 * subfolders of the requested parent folder. Deep means we also start getting
	 * subfolders of those subfolders.
	 * @return The SOAP request.
	 */
	public synchronized String buildFindFolder(String id, boolean idType, String traversal) {
		// The parent id follows the same idType convention as the item finders, but the folder
		// element is self-closed and no Mailbox is added.
		findFolderBuffer = new StringBuffer();
		findFolderBuffer.append(buildEnvelopeHeader());
		findFolderBuffer.append("<soap:Body>");
		// traversal is inserted verbatim; the parameter description expects Shallow or Deep, and
		// nothing here checks it.
		findFolderBuffer.append("<FindFolder Traversal=\"" + traversal +
		"\" xmlns=\""
		+"http://schemas.microsoft.com/exchange/services/2006/messages\"");
		findFolderBuffer.append(">");
		// The Default folder shape returns the standard folder properties rather than all of them.
		findFolderBuffer.append("<FolderShape><t:BaseShape>Default</t:BaseShape></FolderShape>");
		findFolderBuffer.append("<ParentFolderIds>");
		if(!idType)
			findFolderBuffer.append("<t:DistinguishedFolderId Id=\"" + id + "\"/>");
		else
			findFolderBuffer.append("<t:FolderId Id=\"" + id + "\"/>");
		findFolderBuffer.append("</ParentFolderIds>");
		findFolderBuffer.append("</FindFolder>");
		findFolderBuffer.append("</soap:Body>");
		findFolderBuffer.append("</soap:Envelope>");
		return findFolderBuffer.toString();
	}

	/**
	 * Builds a get attachment request.
	 *
	 * @param id The ID of the attachment for which we want some info.
	 * @return The SOAP request.
	 */
	public synchronized String buildGetAttachment(String id) {
		// Requests exactly one attachment by its own id; no parent item id or change key is part
		// of this request.
		getAttachmentBuffer = new StringBuffer();
		getAttachmentBuffer.append(buildEnvelopeHeader());
		getAttachmentBuffer.append("<soap:Body>");
		getAttachmentBuffer.append("<GetAttachment xmlns=" +
		"\"http://schemas.microsoft.com/exchange/services/2006/messages\"" +
		" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
		getAttachmentBuffer.append("<AttachmentIds>");
		getAttachmentBuffer.append("<t:AttachmentId Id=\"" + id + "\"/>");
		getAttachmentBuffer.append("</AttachmentIds></GetAttachment>");
		getAttachmentBuffer.append("</soap:Body>");
		getAttachmentBuffer.append("</soap:Envelope>");
		return getAttachmentBuffer.toString();
	}

	/**
	 * Builds a convert ID request to convert a legacy ID to EWS format.
	 *
	 * @param id The ID to convert.
	 * @param mailbox The smtp address of the mailbox.
	 * @return The SOAP request.
	 */
	public synchronized String buildConvertId(String id, String mailbox) {
		// Converts one id per call from the EwsLegacyId format to the EwsId format.
		convertIdBuffer = new StringBuffer();
		convertIdBuffer.append(buildEnvelopeHeader());
		convertIdBuffer.append("<soap:Body>");
		convertIdBuffer.append("<ConvertId xmlns=" +
		"\"http://schemas.microsoft.com/exchange/services/2006/messages\"" +
		" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" " +
		"DestinationFormat=\"EwsId\">");
		convertIdBuffer.append("<SourceIds>");
		// The Mailbox attribute comes from the parameter, not from impersonationAddress, so the
		// owning mailbox's address must be passed even when impersonating.
		convertIdBuffer.append("<t:AlternateId Format=\"EwsLegacyId\" Id=\"" + id +
		"\" Mailbox=\"" + mailbox + "\"/>");
		convertIdBuffer.append("</SourceIds></ConvertId>");
		convertIdBuffer.append("</soap:Body>");
		convertIdBuffer.append("</soap:Envelope>");
		return convertIdBuffer.toString();
	}

	/**
	 * Builds raw XML request text to mark a message as read or unread.
	 *
	 * @param id The ID of the message to mark as read.
	 * @param changeKey The change key for the message.
	 * @param read Mark as read if true, else mark as unread.
	 * @return The raw XML request text.
	 */
	public synchronized String buildMarkAsRead(String id, String changeKey, boolean read) {
		// A complete UpdateItem that changes a single field, unlike the two update-start methods,
		// which return only a prefix.
		markAsReadBuffer = new StringBuffer();
		markAsReadBuffer.append(buildEnvelopeHeader());
		markAsReadBuffer.append("<soap:Body>");
		// SaveOnly with AutoResolve; no invitation or cancellation attribute is written for this
		// change.
		markAsReadBuffer.append("<UpdateItem MessageDisposition=\"SaveOnly\" " +
		"ConflictResolution=\"AutoResolve\" " +
		"xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
		markAsReadBuffer.append("<ItemChanges><t:ItemChange>");
		// The id and change key identify the message whose IsRead flag is being set.
		markAsReadBuffer.append("<t:ItemId Id=\"" + id + "\"" +
		" ChangeKey=\"" + changeKey + "\"/>");
		markAsReadBuffer.append("<t:Updates><t:SetItemField>");
		// The FieldURI names the property being set, and the Message element that follows must
		// carry that same property with its new value.
		markAsReadBuffer.append("<t:FieldURI FieldURI=\"message:IsRead\"/>");
		markAsReadBuffer.append("<t:Message>");
		markAsReadBuffer.append("<t:IsRead>");
		// read true writes true and read false writes false; this request cannot leave the flag
		// unchanged.
		if(read) {
			markAsReadBuffer.append("true");
		}
		else {
			markAsReadBuffer.append("false");
		}
		markAsReadBuffer.append("</t:IsRead>");
		markAsReadBuffer.append("</t:Message></t:SetItemField></t:Updates></t:ItemChange></ItemChanges>" +
		"</UpdateItem>");
		markAsReadBuffer.append("</soap:Body>");
		markAsReadBuffer.append("</soap:Envelope>");
		return markAsReadBuffer.toString();
	}

	/**
	 * Builds a request for the free, busy schedule of an attendee.
	 *
	 * @param startDate The start date.
	 * @param endDate The end date.
	 * @param timeInterval The merged free/busy interval in minutes.
	 * @param attendee The attendee.
	 */
	public synchronized String buildGetUserAvailability(String startDate, String endDate,
	int timeInterval, ExchangeEventAttendeeDTO attendee) {
		// Asks for the free/busy data of exactly one attendee over one time window. Only the
		// attendee's email address is read from the DTO, and a null attendee throws
		// NullPointerException when getEmailAddr is called.
		availabilityBuffer = new StringBuffer();
		availabilityBuffer.append(this.buildEnvelopeHeader());
		availabilityBuffer.append("<soap:Body>");
		availabilityBuffer.append("<GetUserAvailabilityRequest xmlns=\"http://schemas.microsoft.com/" +
		"exchange/services/2006/messages\" " +
		"xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
		availabilityBuffer.append("<t:TimeZone xmlns=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
		// Every Bias is 0 and the standard and daylight periods are identical, so the time zone
		// has a zero offset from UTC and no seasonal shift; startDate and endDate are read with
		// that zero offset.
		String timeZoneXml = "<Bias>0</Bias><StandardTime><Bias>0</Bias><Time>00:00:00</Time>" +
		"<DayOrder>1</DayOrder><Month>1</Month><DayOfWeek>Sunday</DayOfWeek></StandardTime>" +
		"<DaylightTime><Bias>0</Bias><Time>00:00:00</Time><DayOrder>1</DayOrder><Month>1</Month>" +
		"<DayOfWeek>Sunday</DayOfWeek></DaylightTime>";
		availabilityBuffer.append(timeZoneXml);
		availabilityBuffer.append("</t:TimeZone>");

		availabilityBuffer.append("<MailboxDataArray>");
		availabilityBuffer.append("<t:MailboxData><t:Email><t:Address>"
		+ attendee.getEmailAddr() + "</t:Address></t:Email>");
		// The attendee is always marked Required, and conflicts are not excluded.
		availabilityBuffer.append("<t:AttendeeType>Required</t:AttendeeType>");
		availabilityBuffer.append("<t:ExcludeConflicts>false</t:ExcludeConflicts></t:MailboxData>");
		availabilityBuffer.append("</MailboxDataArray>");

		availabilityBuffer.append("<t:FreeBusyViewOptions><t:TimeWindow>");
		// The dates are inserted as given, so they must already be in the form the server accepts
		// for StartTime and EndTime.
		availabilityBuffer.append("<t:StartTime>" + startDate + "</t:StartTime>");
		availabilityBuffer.append("<t:EndTime>" + endDate + "</t:EndTime>");
		availabilityBuffer.append("</t:TimeWindow>");
		// timeInterval is the length in minutes of each merged free/busy slot; for example, 30
		// over an eight-hour window gives 480 / 30 = 16 slots.
		availabilityBuffer.append("<t:MergedFreeBusyIntervalInMinutes>"+timeInterval
		+ "</t:MergedFreeBusyIntervalInMinutes>");
		// DetailedMerged asks for both the individual calendar events and the merged interval
		// data.
		availabilityBuffer.append("<t:RequestedView>DetailedMerged</t:RequestedView>");
		availabilityBuffer.append("</t:FreeBusyViewOptions>");

		availabilityBuffer.append("</GetUserAvailabilityRequest>");
		availabilityBuffer.append("</soap:Body>");
		availabilityBuffer.append("</soap:Envelope>");
		return availabilityBuffer.toString();
	}

	/**
	 * null means no impersonation is applied to requests built from this instance.
	 */
	public String getImpersonationAddress() {
		return this.impersonationAddress;
	}

	/**
	 * Takes effect for every request built after this call by any holder of the shared instance.
	 * In mode 1 it also causes the cached public folders request to be rebuilt on its next use.
	 */
	public void setImpersonationAddress(String impersonationAddress) {
		this.impersonationAddress = impersonationAddress;
	}

	/**
	 * Only 1 (SOAP header) and 2 (Mailbox in the parent folder ids) have any effect; the value is
	 * not checked here.
	 */
	public void setImpersonationMode(int mode) {
		this.impersonationMode = mode;
	}

	/**
	 * Builds a SOAP request that tells Exchange to create and send an email
	 * based on the email transfer object supplied.
	 *
	 * @param email The email object.
	 * @param id The ID of the folder to save the item in.
	 * @param dispositionType A setting for the disposition option, can be "SendAndSaveCopy",
	 * "SendOnly" or "SaveOnly".
	 * @param idType True if the Id is a folder ID, false if it is a distinguished folder ID.
	 * @return The XML text of the SOAP request.
	 */
	public String buildSendMessage(EWSEmailDTO email,
	String id,
	String dispositionType,
	boolean idType) {
		// Not synchronized and builds into a local buffer, so no shared buffer field is touched;
		// the shared impersonation settings are still read through buildEnvelopeHeader.
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.buildEnvelopeHeader());
		buffer.append("<soap:Body>");
		// A null dispositionType falls back to SendAndSaveCopy; any other value is written
		// unchanged, for example "SaveOnly" to store the message without sending it.
		if(dispositionType==null) {
			buffer.append("<CreateItem MessageDisposition=\"SendAndSaveCopy\" " +
			"xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
		}
		else {
			buffer.append("<CreateItem MessageDisposition=\"" + dispositionType + "\" " +
			"xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
		}

		// idType false treats id as a distinguished folder name such as sentitems, true as a
		// folder id; the element is self-closed, so no Mailbox is nested here.
		if(!idType) {
			buffer.append("<SavedItemFolderId>" +
			"<t:DistinguishedFolderId Id=\"" + id + "\" /></SavedItemFolderId>");
		}
		else {
			buffer.append("<SavedItemFolderId>" +
			"<t:FolderId Id=\"" + id + "\" /></SavedItemFolderId>");
		}
		buffer.append("<Items>");
		buffer.append("<t:Message>");
		// ItemClass IPM.Note marks the item as an ordinary mail message.
		buffer.append("<t:ItemClass>IPM.Note</t:ItemClass>");

		// The subject and body go through EncodingUtils.escapeXml before insertion; an HTML body
		// is escaped the same way and sent as element text with BodyType HTML.
		buffer.append("<t:Subject>" + EncodingUtils.escapeXml(email.getSubject()) + "</t:Subject>");

		// isHtmlBody decides only the BodyType attribute; the body text is handled the same way in
		// both branches.
		if(!email.isHtmlBody()) {
			buffer.append("<t:Body BodyType=\"Text\">" + EncodingUtils.escapeXml(email.getBody()) + "</t:Body>");
		}
		else {
			buffer.append("<t:Body BodyType=\"HTML\">" + EncodingUtils.escapeXml(email.getBody()) + "</t:Body>");
		}
		// A null recipient array leaves out the whole element, while an empty array writes an
		// empty one: getTo() of length 0 gives <t:ToRecipients></t:ToRecipients>. Only each
		// recipient's email address is sent.
		if(email.getTo()!=null) {
			buffer.append("<t:ToRecipients>");
			for(int i=0; i < email.getTo().length; i++) {
				buffer.append("<t:Mailbox><t:EmailAddress>");
				buffer.append(email.getTo()[i].getEmailAddress());
				buffer.append("</t:EmailAddress></t:Mailbox>");
			}
			buffer.append("</t:ToRecipients>");
		}
		// Cc and Bcc follow the same rules as To: skipped when null, otherwise one Mailbox per
		// array entry in array order.
		if(email.getCc()!=null) {
			buffer.append("<t:CcRecipients>");
			for(int i=0; i < email.getCc().length; i++) {
				buffer.append("<t:Mailbox><t:EmailAddress>");
				buffer.append(email.getCc()[i].getEmailAddress());
				buffer.append("</t:EmailAddress></t:Mailbox>");
			}
			buffer.append("</t:CcRecipients>");
		}
		if(email.getBcc()!=null) {
			buffer.append("<t:BccRecipients>");
			for(int i=0; i < email.getBcc().length; i++) {
				buffer.append("<t:Mailbox><t:EmailAddress>");
				buffer.append(email.getBcc()[i].getEmailAddress());
				buffer.append("</t:EmailAddress></t:Mailbox>");
			}
			buffer.append("</t:BccRecipients>");
		}
		// New messages are created with IsRead false.
		buffer.append("<t:IsRead>false</t:IsRead>");
		buffer.append("</t:Message></Items></CreateItem>");
		buffer.append("</soap:Body>");
		buffer.append("</soap:Envelope>");
		return buffer.toString();
	}

	/**
	 * Builds a create attachment SOAP XML request.
	 *
	 * @param itemId The ID of the item to add the attachment to.
	 * @param changeKey The change key associated with the item.
	 * @param attachments The list of attachments.
	 * @return The SOAP XML request.
	 */
	public String buildCreateAttachment(String itemId, String changeKey,
	AttachmentDTO[] attachments
	) {

		// Adds file attachments to the existing item named by itemId and changeKey. A null
		// attachments array throws at the length check, and an empty array writes an empty
		// Attachments element.
		StringBuffer buffer = new StringBuffer();
		buffer.append(buildEnvelopeHeader());
		buffer.append("<soap:Body>");

		buffer.append("<CreateAttachment " +
		"xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" " +
		"xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
		// ParentItemId names the one item that receives every attachment in this request.
		buffer.append("<ParentItemId Id=\"" + itemId + "\" " +
		"ChangeKey=\"" + changeKey + "\"/>");
		buffer.append("<Attachments>");
		for(int i=0; i < attachments.length; i++) {
			buffer.append("<t:FileAttachment>");
			// The attachment name is escaped before insertion.
			buffer.append("<t:Name>" + EncodingUtils.escapeXml(attachments[i].getName()) + "</t:Name>");
			// The content is the Base64 text of the attachment bytes; for example, three bytes
			// become four characters and six bytes become eight.
			char[] ch = Base64Encoder.encode(attachments[i].getByteData());
			// char[].toString() does not return the characters, so build a String
			String value = new String(ch);
			buffer.append("<t:Content>" + value + "</t:Content>");
			buffer.append("</t:FileAttachment>");
		}
		buffer.append("</Attachments>");
		buffer.append("</CreateAttachment>");
		buffer.append("</soap:Body>");
		buffer.append("</soap:Envelope>");
		return buffer.toString();
	}

	/**
	 * Builds a SendItems XML SOAP request to send/save a draft to the sent items
	 * folder.
	 *
	 * @param ids An array of IDs. The first element is for the ID of the item to
	 * be sent. The second element is its change key.
	 * @param savedItemsId Saved items folder ID string.
	 * @param idType true for folder ID, false for distinguished folder ID.
	 * @return The SOAP XML request.
	 */
	public String buildSendItem(String[] ids, String savedItemsId,
	boolean idType) {
		// ids must hold at least two elements, the item id at index 0 and its change key at index
		// 1; a shorter array throws ArrayIndexOutOfBoundsException when the ItemId is built.
		StringBuffer buffer = new StringBuffer();
		buffer.append(buildEnvelopeHeader());
		buffer.append("<soap:Body>");
		// savedItemsId alone decides both the SaveItemToFolder flag and whether a
		// SavedItemFolderId element follows; when it is null, idType is ignored and the sent item
		// is not saved.
		if(savedItemsId==null) {
			buffer.append("<SendItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" " +
			"SaveItemToFolder=\"false\">");
		}
		else {
			buffer.append("<SendItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" " +
			"SaveItemToFolder=\"true\">");
		}
		buffer.append("<ItemIds>");
		buffer.append("<t:ItemId Id=\"" + ids[0] + "\" " +
		"ChangeKey=\"" + ids[1] + "\" />");
		buffer.append("</ItemIds>");
		// Written after ItemIds, matching the SendItem child order.
		if(savedItemsId!=null) {
			buffer.append("<SavedItemFolderId>");
			if(!idType)
				buffer.append("<t:DistinguishedFolderId Id=\"" + savedItemsId + "\"/>");
			else
				buffer.append("<t:FolderId Id=\"" + savedItemsId + "\"/>");
			buffer.append("</SavedItemFolderId>");
		}
		buffer.append("</SendItem>");
		buffer.append("</soap:Body>");
		buffer.append("</soap:Envelope>");
		return buffer.toString();
	}

	/**
	 * Build the request to create a contact.
	 *
	 * @param dto The ContactDTO.
	 * @param folderId The ID of the folder to save the contact in.
	 * @param idType true for folder ID, false for distinguished folder ID.
	 * @return The XML request.
	 */
	public String buildCreateContact(ContactDTO dto,
	String folderId,
	boolean idType) {
		// Builds a complete CreateItem for one contact. Fields that are null on the DTO are left
		// out, except that a missing FileAs is replaced by a FileAsMapping.
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.buildEnvelopeHeader());
		buffer.append("<soap:Body>");
		buffer.append("<CreateItem " +
		"xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" " +
		"xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
		buffer.append("<SavedItemFolderId>");
		if(!idType)
			buffer.append("<t:DistinguishedFolderId Id=\"" + folderId + "\"/>");
		else
			buffer.append("<t:FolderId Id=\"" + folderId + "\"/>");
		buffer.append("</SavedItemFolderId>");
		buffer.append("<Items>");
		buffer.append("<t:Contact>");


		// With no body, the Body element is left out entirely and bodyType is never read.
		if(dto.getBody()!=null) {
			// body type 0 is plain text
			if(dto.getBodyType()==0) {
				buffer.append("<t:Body BodyType=\"Text\">" +
				dto.getBody() +
				"</t:Body>");
			}
			else {
		   	// Every non-zero bodyType, whatever its value, is sent as HTML.
		   	buffer.append("<t:Body BodyType=\"HTML\">" +
			   dto.getBody() +
				"</t:Body>");
			}
		}

		// Without an explicit FileAs, the server is asked to derive it with the LastSpaceFirst
		// mapping; the two elements are never both written.
		if(dto.getFileAs()!=null)
			buffer.append("<t:FileAs>" + dto.getFileAs() + "</t:FileAs>");
		else
			buffer.append("<t:FileAsMapping>LastSpaceFirst</t:FileAsMapping>");
		if(dto.getGivenName()!=null) {
			buffer.append("<t:GivenName>" + dto.getGivenName() + "</t:GivenName>");
		}
		if(dto.getCompanyName()!=null)
			buffer.append("<t:CompanyName>" + dto.getCompanyName() + "</t:CompanyName>");

		// The EmailAddresses wrapper is written only when at least one of the three addresses is
		// set; it then holds one Entry per non-null address, keyed EmailAddress1 to EmailAddress3.
		if(dto.getEmailAddress1()!=null ||
		   dto.getEmailAddress2()!=null ||
			dto.getEmailAddress3()!=null) {
			buffer.append("<t:EmailAddresses>");
			if(dto.getEmailAddress1()!=null)
			   buffer.append("<t:Entry Key=\"EmailAddress1\">" + dto.getEmailAddress1() + "</t:Entry>");
			if(dto.getEmailAddress2()!=null)
			   buffer.append("<t:Entry Key=\"EmailAddress2\">" + dto.getEmailAddress2() + "</t:Entry>");
			if(dto.getEmailAddress3()!=null)
			   buffer.append("<t:Entry Key=\"EmailAddress3\">" + dto.getEmailAddress3() + "</t:Entry>");
			buffer.append("</t:EmailAddresses>");
		}

		// The wrapper appears when any of the three addresses exists. Each existing address writes
		// all five parts (Street, City, State, CountryOrRegion and PostalCode) without testing the
		// parts one by one.
		if(dto.getBusinessAddress()!=null || dto.getHomeAddress()!=null || dto.getOtherAddress()!=null ) {
			buffer.append("<t:PhysicalAddresses>");

			if(dto.getBusinessAddress()!=null) {
				// The Business, Home and Other blocks differ only in the DTO getter used and the
				// Entry Key.
				ExchangeAddressDTO address = dto.getBusinessAddress();
				buffer.append("<t:Entry Key=\"Business\">");
				buffer.append("<t:Street>" + address.getStreet() + "</t:Street>");
				buffer.append("<t:City>" + address.getCity() + "</t:City>");
				buffer.append("<t:State>" + address.getProvinceOrState() + "</t:State>");
				buffer.append("<t:CountryOrRegion>" +
				 address.getCountryOrRegion() + "</t:CountryOrRegion>");
				buffer.append("<t:PostalCode>" +
				 address.getPostcode() + "</t:PostalCode>");
				buffer.append("</t:Entry>");
			}

			if(dto.getHomeAddress()!=null) {
				ExchangeAddressDTO address = dto.getHomeAddress();
				buffer.append("<t:Entry Key=\"Home\">");
				buffer.append("<t:Street>" + address.getStreet() + "</t:Street>");
				buffer.append("<t:City>" + address.getCity() + "</t:City>");
				buffer.append("<t:State>" + address.getProvinceOrState() + "</t:State>");
				buffer.append("<t:CountryOrRegion>" +
				 address.getCountryOrRegion() + "</t:CountryOrRegion>");
				buffer.append("<t:PostalCode>" +
				 address.getPostcode() + "</t:PostalCode>");
				buffer.append("</t:Entry>");
			}

			if(dto.getOtherAddress()!=null) {
				ExchangeAddressDTO address = dto.getOtherAddress();
				buffer.append("<t:Entry Key=\"Other\">");
				buffer.append("<t:Street>" + address.getStreet() + "</t:Street>");
				buffer.append("<t:City>" + address.getCity() + "</t:City>");
				buffer.append("<t:State>" + address.getProvinceOrState() + "</t:State>");
				buffer.append("<t:CountryOrRegion>" +
				 address.getCountryOrRegion() + "</t:CountryOrRegion>");
				buffer.append("<t:PostalCode>" +
				 address.getPostcode() + "</t:PostalCode>");
				buffer.append("</t:Entry>");
			}
			buffer.append("</t:PhysicalAddresses>");
		 }

		// Seven phone fields feed one PhoneNumbers element. The entries come out in a fixed order
		// that differs from the order of this test, starting with BusinessPhone2 and ending with
		// MobilePhone.
		if(dto.getBusinessPhone()!=null ||
		  dto.getHomePhone()!=null ||
		  dto.getBusinessFax()!=null ||
		  dto.getHomeFax()!=null ||
		  dto.getHomePhone2()!=null ||
		  dto.getBusinessPhone2()!=null ||
		  dto.getMobilePhone()!=null
		  ) {
			buffer.append("<t:PhoneNumbers>");
			if(dto.getBusinessPhone2()!=null)
				buffer.append("<t:Entry Key=\"BusinessPhone2\">" + dto.getBusinessPhone2() + "</t:Entry>");
			if(dto.getHomePhone2()!=null)
				buffer.append("<t:Entry Key=\"HomePhone2\">" + dto.getHomePhone2() + "</t:Entry>");
			if(dto.getHomeFax()!=null)
				buffer.append("<t:Entry Key=\"HomeFax\">" + dto.getHomeFax() + "</t:Entry>");
			if(dto.getBusinessFax()!=null)
				buffer.append("<t:Entry Key=\"BusinessFax\">" + dto.getBusinessFax() + "</t:Entry>");
			if(dto.getBusinessPhone()!=null)
				buffer.append("<t:Entry Key=\"BusinessPhone\">" + dto.getBusinessPhone() + "</t:Entry>");
			if(dto.getHomePhone()!=null)
				buffer.append("<t:Entry Key=\"HomePhone\">" + dto.getHomePhone() + "</t:Entry>");
			if(dto.getMobilePhone()!=null)
				buffer.append("<t:Entry Key=\"MobilePhone\">" + dto.getMobilePhone() + "</t:Entry>");
			buffer.append("</t:PhoneNumbers>");
		}

		// IM addresses follow the same pattern: the wrapper only if any is set, then one keyed
		// Entry per non-null value.
		if(dto.getImAddress1()!=null || dto.getImAddress2()!=null || dto.getImAddress3()!=null ) {
			buffer.append("<t:ImAddresses>");
			if(dto.getImAddress1()!=null)
			  buffer.append("<t:Entry Key=\"ImAddress1\">" + dto.getImAddress1() + "</t:Entry>");
			if(dto.getImAddress2()!=null)
			  buffer.append("<t:Entry Key=\"ImAddress2\">" + dto.getImAddress2() + "</t:Entry>");
			if(dto.getImAddress3()!=null)
			  buffer.append("<t:Entry Key=\"ImAddress3\">" + dto.getImAddress3() + "</t:Entry>");
			buffer.append("</t:ImAddresses>");
		}

		if(dto.getJobTitle()!=null)
			buffer.append("<t:JobTitle>" + dto.getJobTitle() + "</t:JobTitle>");

		// -1 means no postal address index. 0 to 3 map to None, Home, Business and Other, and any
		// other value, such as 4, writes nothing at all.
		if(dto.getPostalAddressIndex()!=-1) {
				if(dto.getPostalAddressIndex()==0) {
					buffer.append("<t:PostalAddressIndex>None</t:PostalAddressIndex>");
			}
			if(dto.getPostalAddressIndex()==1) {
				buffer.append("<t:PostalAddressIndex>Home</t:PostalAddressIndex>");
			}
			if(dto.getPostalAddressIndex()==2) {
				buffer.append("<t:PostalAddressIndex>Business</t:PostalAddressIndex>");
			}
			if(dto.getPostalAddressIndex()==3) {
				buffer.append("<t:PostalAddressIndex>Other</t:PostalAddressIndex>");
			}
		}

		// Surname is written last, after PostalAddressIndex.
		if(dto.getSurname()!=null)
			buffer.append("<t:Surname>" + dto.getSurname() + "</t:Surname>");

		// Closes Contact, Items and CreateItem in one append; the opening tags were written before
		// the field checks.
		buffer.append("</t:Contact></Items></CreateItem>");
		buffer.append("</soap:Body>");
		buffer.append("</soap:Envelope>");
		return buffer.toString();
	}

	/**
	 * Builds an XML text request to get an item with all its properties.
	 *
	 * @param id The item ID.
	 * @return An XML text request.
	 */
	public String buildGetItemById(String id) {
		// Same AllProperties GetItem as buildGetItemRequest, except that GetItem also declares the
		// types namespace and a space precedes the closing ItemIds; neither changes the request's
		// meaning.
		StringBuffer buffer = new StringBuffer();
		buffer.append(buildEnvelopeHeader());
		buffer.append("<soap:Body>");
		buffer.append("<GetItem xmlns=\"http://schemas.microsoft.com/" +
		"exchange/services/2006/messages\" " +
		"xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
		buffer.append("<ItemShape><t:BaseShape>AllProperties</t:BaseShape></ItemShape>");
		buffer.append("<ItemIds>");
		buffer.append("<t:ItemId Id=\"" + id + "\" />");
		buffer.append(" </ItemIds></GetItem>");
		buffer.append("</soap:Body>");
		buffer.append("</soap:Envelope>");
		return buffer.toString();
	}

	/**
	 * Builds an XML text request to create a task item.
	 *
	 * @param taskDto The TaskDTO object.
	 * @param folderId The ID of the folder to save the task in.
	 * @param idType true for folder ID, false for distinguished folder ID.
	 * @return An XML text request.
	 */
	public String buildCreateTask(TaskDTO taskDto, String folderId, boolean idType) {

		// Fixed to SaveOnly, so tasks created here are only stored.
		String messageDispositionType = "SaveOnly"; // or "SendOnly" or "SendAndSaveCopy"

		// dates
		String dueDate = null;
		String startDate = null;
		String reminderDate = null;
		// Each date that is set is converted with DateConverter.toCalendar and then formatted by
		// ExchangeUtils.formatUtcDate, and that text is what the request carries. A null date
		// leaves its string null and its element out.
		if(taskDto.getDueDate()!=null) {
			dueDate = ExchangeUtils.formatUtcDate(DateConverter.toCalendar(taskDto.getDueDate(), null));
		}
		if(taskDto.getStartDate()!=null) {
			startDate = ExchangeUtils.formatUtcDate(DateConverter.toCalendar(taskDto.getStartDate(), null));
		}
		if(taskDto.getReminderDate()!=null) {
			reminderDate = ExchangeUtils.formatUtcDate(DateConverter.toCalendar(taskDto.getReminderDate(), null));
		}

		StringBuffer buffer = new StringBuffer();
		buffer.append(buildEnvelopeHeader());
		buffer.append("<soap:Body>");
		buffer.append("<CreateItem xmlns=\"http://schemas.microsoft.com/" +
		"exchange/services/2006/messages\" " +
		"xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" " +
		"MessageDisposition=\"" + messageDispositionType + "\">");
		// folderId "Tasks" (exact case) omits SavedItemFolderId, so no target folder is named in
		// the request. Any other value, including "tasks", writes the element using the idType
		// convention, and a null folderId throws NullPointerException here.
		if(!folderId.equals("Tasks")) {
			buffer.append("<SavedItemFolderId>");
			if(!idType)
				buffer.append("<t:DistinguishedFolderId Id=\"" + folderId + "\"/>");
			else
				buffer.append("<t:FolderId Id=\"" + folderId + "\"/>");
			buffer.append("</SavedItemFolderId>");
		}
		buffer.append("<Items>");
		buffer.append("<t:Task>");
		// Subject and body are escaped with EncodingUtils.escapeXml; a body, when present, is
		// always sent as Text.
		buffer.append("<t:Subject>" + EncodingUtils.escapeXml(taskDto.getSubject()) + "</t:Subject>");
		if(taskDto.getBody()!=null) {
			buffer.append("<t:Body BodyType=\"Text\">" +
			EncodingUtils.escapeXml(taskDto.getBody()) + "</t:Body>");
		}
		// Importance, percent complete and status are written as the string form of whatever the
		// DTO returns, so that text must match the schema values.
		if(taskDto.getImportance() != null) {
			buffer.append("<t:Importance>" + taskDto.getImportance() + "</t:Importance>");
		}

		// A reminder date writes both ReminderDueBy and ReminderIsSet true; without one, neither
		// element appears.
		if(reminderDate!=null) {
			buffer.append("<t:ReminderDueBy>" + reminderDate + "</t:ReminderDueBy>");
			buffer.append("<t:ReminderIsSet>true</t:ReminderIsSet>");
		}
		if(dueDate != null) {
			buffer.append("<t:DueDate>" + dueDate + "</t:DueDate>");
		}
		if(taskDto.getPercentComplete() != null) {
			buffer.append("<t:PercentComplete>" + taskDto.getPercentComplete() + "</t:PercentComplete>");
		}
		if(startDate != null) {
			buffer.append("<t:StartDate>" + startDate + "</t:StartDate>");
		}

		// default status when none is set
		if(taskDto.getStatus() == null) {
			buffer.append("<t:Status>NotStarted</t:Status>");
		}
		else {
			// Any non-null status is written unchanged through its string form.
			buffer.append("<t:Status>" + taskDto.getStatus() + "</t:Status>");
		}

		buffer.append("</t:Task></Items></CreateItem>");
		buffer.append("</soap:Body>");
		buffer.append("</soap:Envelope>");
		return buffer.toString();
	}

	/**
	 * Gets calendar items using a restriction item.
	 *
	 * @param startDate EWS formatted date string.
	 * @param endDate EWS formatted date string.
	 * @param id The ID of the calendar to retrieve.
	 * @param idType true = folderId, false = distinguishedFolderId.
	 * @param subject The subject.
	 */
	public String buildFindCalendarRestricted(String startDate,
	 String endDate,
	 String id,
	 boolean idType,
	 String subject
	 ) {

		// Unlike buildFindCalendarItems, the date window here is expressed as a Restriction
		// instead of a CalendarView.
		StringBuffer buffer = new StringBuffer();
		buffer.append(buildEnvelopeHeader());
		buffer.append("<soap:Body>");
		buffer.append("<FindItem xmlns=\"http://schemas.microsoft.com/" +
		"exchange/services/2006/messages\" " +
		"xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" "+
		"Traversal=\"Shallow\">");
		buffer.append("<ItemShape>");
		// Returns item ids with just two extra fields: the subject and the calendar item type.
		buffer.append("<t:BaseShape>IdOnly</t:BaseShape>");
		buffer.append("<t:AdditionalProperties>");
		buffer.append("<t:FieldURI FieldURI=\"item:Subject\"/>");
		buffer.append("<t:FieldURI FieldURI=\"calendar:CalendarItemType\"/>");


		buffer.append("</t:AdditionalProperties>");
		buffer.append("</ItemShape>");

		// The And holds two or three conditions: start after startDate, end before endDate, and a
		// subject test only when subject is non-null.
		buffer.append("<Restriction>");
			buffer.append("<t:And>");
				// Both comparisons are strict: an item whose Start equals startDate fails
				// IsGreaterThan and is excluded, as is one whose End equals endDate.
				buffer.append("<t:IsGreaterThan>");
				buffer.append("<t:FieldURI FieldURI=\"calendar:Start\"/>");
				buffer.append("<t:FieldURIOrConstant>");
				// startDate and endDate are inserted without escaping, so they must already be EWS
				// date strings, as the parameter description says.
				buffer.append("<t:Constant Value=\"" + startDate + "\"/>");
				buffer.append("</t:FieldURIOrConstant>");
				buffer.append("</t:IsGreaterThan>");
					buffer.append("<t:IsLessThan>");
					buffer.append("<t:FieldURI FieldURI=\"calendar:End\"/>");
					buffer.append("<t:FieldURIOrConstant>");
					buffer.append("<t:Constant Value=\"" + endDate + "\"/>");
					buffer.append("</t:FieldURIOrConstant>");
					buffer.append("</t:IsLessThan>");
					if(subject!=null) {
						// Substring matching with IgnoreCaseAndNonSpacingCharacters finds the text
						// anywhere in the subject regardless of case, so "plan" matches a subject
						// "Weekly Planning".
						buffer.append("<t:Contains ContainmentMode=\"" +
						"Substring" + "\" " +
						"ContainmentComparison=\"" +
						"IgnoreCaseAndNonSpacingCharacters" +
						"\">");
						buffer.append("<t:FieldURI FieldURI=\"item:Subject\"/>");
						// Only the subject constant is escaped; unlike the date constants, it is
						// free text from the caller.
						buffer.append("<t:Constant Value=\"" + EncodingUtils.escapeXml(subject) + "\"/>");
						buffer.append("</t:Contains>");
				   }
     	buffer.append("</t:And>");
  	buffer.append("</Restriction>");
		// ParentFolderIds here is self-closed and carries no Mailbox, so impersonation mode 2 has
		// no effect on this request.
		buffer.append("<ParentFolderIds>");
		if(!idType)
			buffer.append("<t:DistinguishedFolderId Id=\"" + id + "\"/>");
		else
			buffer.append("<t:FolderId Id=\"" + id + "\"/>");
		buffer.append("</ParentFolderIds>");

		buffer.append("</FindItem>");
		buffer.append("</soap:Body>");
		buffer.append("</soap:Envelope>");
		return buffer.toString();
	}

	/**
	 * Builds an XML text request to update an existing contact item.
	 *
	 * @param dto The ContactDTO object to update.
	 * @return An XML text request.
	 */
	public String buildUpdateContact(ContactDTO dto) {

		// Each non-null DTO field becomes its own SetItemField; a DTO with every field null and an
		// index of -1 produces an UpdateItem with an empty Updates element.
		StringBuffer buffer = new StringBuffer();
		buffer.append(buildEnvelopeHeader());
		buffer.append("<soap:Body>");
		// AlwaysOverwrite means the change key is sent, but conflicting server changes are
		// overwritten rather than rejected.
		buffer.append("<UpdateItem xmlns=\"http://schemas.microsoft.com/exchange/" +
		"services/2006/messages\" " +
		"xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" " +
		"ConflictResolution=\"AlwaysOverwrite\">");
		buffer.append("<ItemChanges><t:ItemChange>");
		// The DTO's id and change key identify the contact and come straight from the getters.
		buffer.append("<t:ItemId Id=\"" + dto.getId() + "\" " +
		"ChangeKey=\"" + dto.getChangeKey() + "\" />");
		buffer.append("<t:Updates>");

		// The body is set through item:Body inside an Item element, with the same rule as contact
		// creation: 0 is Text, anything else is HTML.
		if(dto.getBody()!=null) {
			// body type 0 is plain text
			if(dto.getBodyType()==0) {
				buffer.append("<t:SetItemField>" +
				"<t:FieldURI FieldURI=\"item:Body\" />" +
				"<t:Item><t:Body BodyType=\"Text\">" +
				dto.getBody() +
				"</t:Body></t:Item></t:SetItemField>");
    	 }
    	 else {
    	  	 buffer.append("<t:SetItemField>" +
    			 "<t:FieldURI FieldURI=\"item:Body\" />" +
	 				"<t:Item><t:Body BodyType=\"HTML\">" +
	 				dto.getBody() +
				"</t:Body></t:Item></t:SetItemField>");
			 }
		}

		// Simple fields use a plain FieldURI, and the new value sits inside a Contact element with
		// a child of the same name.
		if(dto.getFileAs()!=null)
			buffer.append("<t:SetItemField>" +
			"<t:FieldURI FieldURI=\"contacts:FileAs\"/>" +
			"<t:Contact><t:FileAs>" + dto.getFileAs() + "</t:FileAs></t:Contact>" +
			"</t:SetItemField>");
		if(dto.getGivenName()!=null)
			buffer.append("<t:SetItemField>" +
			"<t:FieldURI FieldURI=\"contacts:GivenName\"/>" +
			"<t:Contact><t:GivenName>" + dto.getGivenName() +
			"</t:GivenName></t:Contact></t:SetItemField>");
		if(dto.getMiddleName()!=null) {
			buffer.append("<t:SetItemField>" +
			"<t:FieldURI FieldURI=\"contacts:MiddleName\"/>" +
			"<t:Contact><t:MiddleName>" + dto.getMiddleName() +
			"</t:MiddleName></t:Contact></t:SetItemField>");
		}
		if(dto.getCompanyName()!=null)
			buffer.append("<t:SetItemField>" +
			"<t:FieldURI FieldURI=\"contacts:CompanyName\"/>" +
			"<t:Contact><t:CompanyName>" + dto.getCompanyName() +
			"</t:CompanyName></t:Contact></t:SetItemField>");

		// Indexed fields need an IndexedFieldURI naming both the property and the index, and the
		// Contact payload must repeat that index as the Entry Key, for example FieldIndex
		// EmailAddress1 with Key EmailAddress1.
		if(dto.getEmailAddress1()!=null) {
			buffer.append("<t:SetItemField>" +
			"<t:IndexedFieldURI FieldURI=\"contacts:EmailAddress\" " +
			"FieldIndex=\"EmailAddress1\"/>" +
			"<t:Contact>" +
		   "<t:EmailAddresses>");
		   buffer.append("<t:Entry Key=\"EmailAddress1\">" +
    		  dto.getEmailAddress1() + "</t:Entry>");
			buffer.append("</t:EmailAddresses></t:Contact></t:SetItemField>");

			// also set the matching extended address property
			buffer.append("<t:SetItemField>" +
			"<t:ExtendedFieldURI " +
			"DistinguishedPropertySetId=\"Address\" " +
			"PropertyId=\"32899\" " +
			"PropertyType=\"String\"/>" +
			"<t:Contact>" +
			"<t:ExtendedProperty>" +
      "<t:ExtendedFieldURI " +
			"DistinguishedPropertySetId=\"Address\" " +
			"PropertyId=\"32899\" " +
			"PropertyType=\"String\"/>" +
      "<t:Value>" + dto.getEmailAddress1() + "</t:Value>" +
    	 "</t:ExtendedProperty>" +
    	"</t:Contact></t:SetItemField>");
		}
		// Each address slot pairs its indexed EmailAddresses entry with an extended property in
		// the Address set. The PropertyId differs per slot and is a fixed constant written twice,
		// once in the field URI and once inside the ExtendedProperty.
		if(dto.getEmailAddress2()!=null) {
			buffer.append("<t:SetItemField>" +
			"<t:IndexedFieldURI FieldURI=\"contacts:EmailAddress\" " +
			"FieldIndex=\"EmailAddress2\"/>" +
			"<t:Contact>" +
		   "<t:EmailAddresses>");
		   buffer.append("<t:Entry Key=\"EmailAddress2\">" +
    		  dto.getEmailAddress2() + "</t:Entry>");
			buffer.append("</t:EmailAddresses></t:Contact></t:SetItemField>");

			buffer.append("<t:SetItemField>" +
			"<t:ExtendedFieldURI " +
			"DistinguishedPropertySetId=\"Address\" " +
			"PropertyId=\"32915\" " +
			"PropertyType=\"String\"/>" +
			"<t:Contact>" +
			"<t:ExtendedProperty>" +
      "<t:ExtendedFieldURI " +
			"DistinguishedPropertySetId=\"Address\" " +
			"PropertyId=\"32915\" " +
			"PropertyType=\"String\"/>" +
      "<t:Value>" + dto.getEmailAddress2() + "</t:Value>" +
    	 "</t:ExtendedProperty>" +
    	"</t:Contact></t:SetItemField>");
		}

		// The third slot repeats the pattern with its own index and PropertyId constant.
		if(dto.getEmailAddress3()!=null) {
			buffer.append("<t:SetItemField>" +
			"<t:IndexedFieldURI FieldURI=\"contacts:EmailAddress\" " +
			"FieldIndex=\"EmailAddress3\"/>" +
			"<t:Contact>" +
		   "<t:EmailAddresses>");
		   buffer.append("<t:Entry Key=\"EmailAddress3\">" +
    		  dto.getEmailAddress3() + "</t:Entry>");
			buffer.append("</t:EmailAddresses></t:Contact></t:SetItemField>");

			buffer.append("<t:SetItemField>" +
			"<t:ExtendedFieldURI " +
			"DistinguishedPropertySetId=\"Address\" " +
			"PropertyId=\"32931\" " +
			"PropertyType=\"String\"/>" +
			"<t:Contact>" +
			"<t:ExtendedProperty>" +
      "<t:ExtendedFieldURI " +
			"DistinguishedPropertySetId=\"Address\" " +
			"PropertyId=\"32931\" " +
			"PropertyType=\"String\"/>" +
      "<t:Value>" + dto.getEmailAddress3() + "</t:Value>" +
    	 "</t:ExtendedProperty>" +
    	"</t:Contact></t:SetItemField>");
		}

		// A display name writes two extended properties in the Address set with the same value and
		// no indexed field; both PropertyId constants are fixed for this slot.
		if(dto.getEmailDisplayName1()!=null) {
			buffer.append("<t:SetItemField>" +
			"<t:ExtendedFieldURI " +
			"DistinguishedPropertySetId=\"Address\" " +
			"PropertyId=\"32900\" " +
			"PropertyType=\"String\"/>" +
			"<t:Contact>" +
			"<t:ExtendedProperty>" +
      "<t:ExtendedFieldURI " +
			"DistinguishedPropertySetId=\"Address\" " +
			"PropertyId=\"32900\" " +
			"PropertyType=\"String\"/>" +
      "<t:Value>" + dto.getEmailDisplayName1() + "</t:Value>" +
    	 "</t:ExtendedProperty>" +
    	"</t:Contact></t:SetItemField>");


			buffer.append("<t:SetItemField>" +
			"<t:ExtendedFieldURI " +
			"DistinguishedPropertySetId=\"Address\" " +
			"PropertyId=\"32896\" " +
			"PropertyType=\"String\"/>" +
			"<t:Contact>" +
			"<t:ExtendedProperty>" +
      "<t:ExtendedFieldURI " +
			"DistinguishedPropertySetId=\"Address\" " +
			"PropertyId=\"32896\" " +
			"PropertyType=\"String\"/>" +
      "<t:Value>" + dto.getEmailDisplayName1() + "</t:Value>" +
    	 "</t:ExtendedProperty>" +
    	"</t:Contact></t:SetItemField>");
		}

		// The second display name follows the same two-property pattern with its own pair of
		// constants.
		if(dto.getEmailDisplayName2()!=null) {
			buffer.append("<t:SetItemField>" +
			"<t:ExtendedFieldURI " +
			"DistinguishedPropertySetId=\"Address\" " +
			"PropertyId=\"32912\" " +
			"PropertyType=\"String\"/>" +
			"<t:Contact>" +
			"<t:ExtendedProperty>" +
      "<t:ExtendedFieldURI " +
			"DistinguishedPropertySetId=\"Address\" " +
			"PropertyId=\"32912\" " +
			"PropertyType=\"String\"/>" +
      "<t:Value>" + dto.getEmailDisplayName2() + "</t:Value>" +
    	 "</t:ExtendedProperty>" +
    	"</t:Contact></t:SetItemField>");

			buffer.append("<t:SetItemField>" +
			"<t:ExtendedFieldURI " +
			"DistinguishedPropertySetId=\"Address\" " +
			"PropertyId=\"32916\" " +
			"PropertyType=\"String\"/>" +
			"<t:Contact>" +
			"<t:ExtendedProperty>" +
      "<t:ExtendedFieldURI " +
			"DistinguishedPropertySetId=\"Address\" " +
			"PropertyId=\"32916\" " +
			"PropertyType=\"String\"/>" +
      "<t:Value>" + dto.getEmailDisplayName2() + "</t:Value>" +
    	 "</t:ExtendedProperty>" +
    	"</t:Contact></t:SetItemField>");
		}

		// The third display name likewise writes two extended properties with its own pair of
		// constants.
		if(dto.getEmailDisplayName3()!=null) {
			buffer.append("<t:SetItemField>" +
			"<t:ExtendedFieldURI " +
			"DistinguishedPropertySetId=\"Address\" " +
			"PropertyId=\"32932\" " +
			"PropertyType=\"String\"/>" +
			"<t:Contact>" +
			"<t:ExtendedProperty>" +
      "<t:ExtendedFieldURI " +
			"DistinguishedPropertySetId=\"Address\" " +
			"PropertyId=\"32932\" " +
			"PropertyType=\"String\"/>" +
      "<t:Value>" + dto.getEmailDisplayName3() + "</t:Value>" +
    	 "</t:ExtendedProperty>" +
    	"</t:Contact></t:SetItemField>");

			buffer.append("<t:SetItemField>" +
			"<t:ExtendedFieldURI " +
			"DistinguishedPropertySetId=\"Address\" " +
			"PropertyId=\"32928\" " +
			"PropertyType=\"String\"/>" +
			"<t:Contact>" +
			"<t:ExtendedProperty>" +
      "<t:ExtendedFieldURI " +
			"DistinguishedPropertySetId=\"Address\" " +
			"PropertyId=\"32928\" " +
			"PropertyType=\"String\"/>" +
      "<t:Value>" + dto.getEmailDisplayName3() + "</t:Value>" +
    	 "</t:ExtendedProperty>" +
    	"</t:Contact></t:SetItemField>");
		}

		// Phone numbers are indexed under contacts:PhoneNumber; each of the seven kinds gets its
		// own SetItemField with a matching FieldIndex and Entry Key.
		if(dto.getBusinessPhone()!=null) {
			buffer.append("<t:SetItemField>" +
			"<t:IndexedFieldURI FieldURI=\"contacts:PhoneNumber\" " +
			"FieldIndex=\"BusinessPhone\"/>" +
			"<t:Contact>" +
		   "<t:PhoneNumbers>");
		   buffer.append("<t:Entry Key=\"BusinessPhone\">" +
    		  dto.getBusinessPhone() + "</t:Entry>");
			buffer.append("</t:PhoneNumbers></t:Contact></t:SetItemField>");
		}
		if(dto.getBusinessPhone2()!=null) {
			buffer.append("<t:SetItemField>" +
			"<t:IndexedFieldURI FieldURI=\"contacts:PhoneNumber\" " +
			"FieldIndex=\"BusinessPhone2\"/>" +
			"<t:Contact>" +
		   "<t:PhoneNumbers>");
		   buffer.append("<t:Entry Key=\"BusinessPhone2\">" +
    		  dto.getBusinessPhone2() + "</t:Entry>");
			buffer.append("</t:PhoneNumbers></t:Contact></t:SetItemField>");
		}
		if(dto.getBusinessFax()!=null) {
			buffer.append("<t:SetItemField>" +
			"<t:IndexedFieldURI FieldURI=\"contacts:PhoneNumber\" " +
			"FieldIndex=\"BusinessFax\"/>" +
			"<t:Contact>" +
		   "<t:PhoneNumbers>");
		   buffer.append("<t:Entry Key=\"BusinessFax\">" +
    		  dto.getBusinessFax() + "</t:Entry>");
			buffer.append("</t:PhoneNumbers></t:Contact></t:SetItemField>");
		}
		if(dto.getHomePhone()!=null) {
			buffer.append("<t:SetItemField>" +
			"<t:IndexedFieldURI FieldURI=\"contacts:PhoneNumber\" " +
			"FieldIndex=\"HomePhone\"/>" +
			"<t:Contact>" +
		   "<t:PhoneNumbers>");
		   buffer.append("<t:Entry Key=\"HomePhone\">" +
    		  dto.getHomePhone() + "</t:Entry>");
			buffer.append("</t:PhoneNumbers></t:Contact></t:SetItemField>");
		}
		if(dto.getHomePhone2()!=null) {
			buffer.append("<t:SetItemField>" +
			"<t:IndexedFieldURI FieldURI=\"contacts:PhoneNumber\" " +
			"FieldIndex=\"HomePhone2\"/>" +
			"<t:Contact>" +
		   "<t:PhoneNumbers>");
		   buffer.append("<t:Entry Key=\"HomePhone2\">" +
    		  dto.getHomePhone2() + "</t:Entry>");
			buffer.append("</t:PhoneNumbers></t:Contact></t:SetItemField>");
		}
		if(dto.getHomeFax()!=null) {
			buffer.append("<t:SetItemField>" +
			"<t:IndexedFieldURI FieldURI=\"contacts:PhoneNumber\" " +
			"FieldIndex=\"HomeFax\"/>" +
			"<t:Contact>" +
		   "<t:PhoneNumbers>");
		   buffer.append("<t:Entry Key=\"HomeFax\">" +
    		  dto.getHomeFax() + "</t:Entry>");
			buffer.append("</t:PhoneNumbers></t:Contact></t:SetItemField>");
		}
		if(dto.getMobilePhone()!=null) {
			buffer.append("<t:SetItemField>" +
			"<t:IndexedFieldURI FieldURI=\"contacts:PhoneNumber\" " +
			"FieldIndex=\"MobilePhone\"/>" +
			"<t:Contact>" +
		   "<t:PhoneNumbers>");
		   buffer.append("<t:Entry Key=\"MobilePhone\">" +
    		  dto.getMobilePhone() + "</t:Entry>");
			buffer.append("</t:PhoneNumbers></t:Contact></t:SetItemField>");
		}


		// Physical addresses are updated part by part. Each non-null part becomes a separate
		// SetItemField on contacts:PhysicalAddress:<part> with FieldIndex Business, so a business
		// address with only a city set yields exactly one update.
		if(dto.getBusinessAddress()!=null) {
			ExchangeAddressDTO address = dto.getBusinessAddress();
			// Null parts are skipped, so a null street produces no update for the stored street.
			if(address.getStreet()!=null) {
				buffer.append("<t:SetItemField><t:IndexedFieldURI " +
				"FieldURI=\"contacts:PhysicalAddress:Street\" " +
				"FieldIndex=\"Business\"/>" +
				"<t:Contact><t:PhysicalAddresses>");
				buffer.append("<t:Entry Key=\"Business\"><t:Street>" +
				address.getStreet() + "</t:Street></t:Entry>");
				buffer.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
			}
			if(address.getCity()!=null) {
				buffer.append("<t:SetItemField><t:IndexedFieldURI " +
				"FieldURI=\"contacts:PhysicalAddress:City\" " +
				"FieldIndex=\"Business\"/>" +
				"<t:Contact><t:PhysicalAddresses>");
				buffer.append("<t:Entry Key=\"Business\"><t:City>" +
				address.getCity() + "</t:City></t:Entry>");
				buffer.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
			}

			if(address.getProvinceOrState()!=null) {
				buffer.append("<t:SetItemField><t:IndexedFieldURI " +
				"FieldURI=\"contacts:PhysicalAddress:State\" " +
				"FieldIndex=\"Business\"/>" +
				"<t:Contact><t:PhysicalAddresses>");
				buffer.append("<t:Entry Key=\"Business\"><t:State>" +
				address.getProvinceOrState()+"</t:State></t:Entry>");
				buffer.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
			}

			if(address.getCountryOrRegion()!=null) {
				buffer.append("<t:SetItemField><t:IndexedFieldURI " +
				"FieldURI=\"contacts:PhysicalAddress:CountryOrRegion\" " +
				"FieldIndex=\"Business\"/>" +
				"<t:Contact><t:PhysicalAddresses>");
				buffer.append("<t:Entry Key=\"Business\"><t:CountryOrRegion>" +
				address.getCountryOrRegion() + "</t:CountryOrRegion>" +
				"</t:Entry>");
				buffer.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
			}

			if(address.getPostcode()!=null) {
				buffer.append("<t:SetItemField><t:IndexedFieldURI " +
				"FieldURI=\"contacts:PhysicalAddress:PostalCode\" " +
				"FieldIndex=\"Business\"/>" +
				"<t:Contact><t:PhysicalAddresses>");
				buffer.append("<t:Entry Key=\"Business\"><t:PostalCode>" +
				address.getPostcode() + "</t:PostalCode></t:Entry>");
				buffer.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
			}
		}

		// Home uses the same five parts, with FieldIndex and Entry Key Home.
		if(dto.getHomeAddress()!=null) {
			ExchangeAddressDTO address = dto.getHomeAddress();
			if(address.getStreet()!=null) {
				buffer.append("<t:SetItemField><t:IndexedFieldURI " +
				"FieldURI=\"contacts:PhysicalAddress:Street\" " +
				"FieldIndex=\"Home\"/>" +
				"<t:Contact><t:PhysicalAddresses>");
				buffer.append("<t:Entry Key=\"Home\"><t:Street>" +
				address.getStreet() + "</t:Street></t:Entry>");
				buffer.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
			}
			if(address.getCity()!=null) {
				buffer.append("<t:SetItemField><t:IndexedFieldURI " +
				"FieldURI=\"contacts:PhysicalAddress:City\" " +
				"FieldIndex=\"Home\"/>" +
				"<t:Contact><t:PhysicalAddresses>");
				buffer.append("<t:Entry Key=\"Home\"><t:City>" +
				address.getCity() + "</t:City></t:Entry>");
				buffer.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
			}

			if(address.getProvinceOrState()!=null) {
				buffer.append("<t:SetItemField><t:IndexedFieldURI " +
				"FieldURI=\"contacts:PhysicalAddress:State\" " +
				"FieldIndex=\"Home\"/>" +
				"<t:Contact><t:PhysicalAddresses>");
				buffer.append("<t:Entry Key=\"Home\"><t:State>" +
				address.getProvinceOrState()+"</t:State></t:Entry>");
				buffer.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
			}

			if(address.getCountryOrRegion()!=null) {
				buffer.append("<t:SetItemField><t:IndexedFieldURI " +
				"FieldURI=\"contacts:PhysicalAddress:CountryOrRegion\" " +
				"FieldIndex=\"Home\"/>" +
				"<t:Contact><t:PhysicalAddresses>");
				buffer.append("<t:Entry Key=\"Home\"><t:CountryOrRegion>" +
				address.getCountryOrRegion() + "</t:CountryOrRegion>" +
				"</t:Entry>");
				buffer.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
			}

			if(address.getPostcode()!=null) {
				buffer.append("<t:SetItemField><t:IndexedFieldURI " +
				"FieldURI=\"contacts:PhysicalAddress:PostalCode\" " +
				"FieldIndex=\"Home\"/>" +
				"<t:Contact><t:PhysicalAddresses>");
				buffer.append("<t:Entry Key=\"Home\"><t:PostalCode>" +
				address.getPostcode() + "</t:PostalCode></t:Entry>");
				buffer.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
			}
		}

		// Other follows the same layout, with the index Other.
		if(dto.getOtherAddress()!=null) {
			ExchangeAddressDTO address = dto.getOtherAddress();
			if(address.getStreet()!=null) {
				buffer.append("<t:SetItemField><t:IndexedFieldURI " +
				"FieldURI=\"contacts:PhysicalAddress:Street\" " +
				"FieldIndex=\"Other\"/>" +
				"<t:Contact><t:PhysicalAddresses>");
				buffer.append("<t:Entry Key=\"Other\"><t:Street>" +
				address.getStreet() + "</t:Street></t:Entry>");
				buffer.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
			}
			if(address.getCity()!=null) {
				buffer.append("<t:SetItemField><t:IndexedFieldURI " +
				"FieldURI=\"contacts:PhysicalAddress:City\" " +
				"FieldIndex=\"Other\"/>" +
				"<t:Contact><t:PhysicalAddresses>");
				buffer.append("<t:Entry Key=\"Other\"><t:City>" +
				address.getCity() + "</t:City></t:Entry>");
				buffer.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
			}

			if(address.getProvinceOrState()!=null) {
				buffer.append("<t:SetItemField><t:IndexedFieldURI " +
				"FieldURI=\"contacts:PhysicalAddress:State\" " +
				"FieldIndex=\"Other\"/>" +
				"<t:Contact><t:PhysicalAddresses>");
				buffer.append("<t:Entry Key=\"Other\"><t:State>" +
				address.getProvinceOrState()+"</t:State></t:Entry>");
				buffer.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
			}

			if(address.getCountryOrRegion()!=null) {
				buffer.append("<t:SetItemField><t:IndexedFieldURI " +
				"FieldURI=\"contacts:PhysicalAddress:CountryOrRegion\" " +
				"FieldIndex=\"Other\"/>" +
				"<t:Contact><t:PhysicalAddresses>");
				buffer.append("<t:Entry Key=\"Other\"><t:CountryOrRegion>" +
				address.getCountryOrRegion() + "</t:CountryOrRegion>" +
				"</t:Entry>");
				buffer.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
			}

			if(address.getPostcode()!=null) {
				buffer.append("<t:SetItemField><t:IndexedFieldURI " +
				"FieldURI=\"contacts:PhysicalAddress:PostalCode\" " +
				"FieldIndex=\"Other\"/>" +
				"<t:Contact><t:PhysicalAddresses>");
				buffer.append("<t:Entry Key=\"Other\"><t:PostalCode>" +
				address.getPostcode() + "</t:PostalCode></t:Entry>");
				buffer.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
			}
		}

		// IM addresses are indexed under contacts:ImAddress with the indexes ImAddress1 to
		// ImAddress3.
		if(dto.getImAddress1()!=null) {
			buffer.append("<t:SetItemField><t:IndexedFieldURI " +
			"FieldURI=\"contacts:ImAddress\" " +
			"FieldIndex=\"ImAddress1\"/>" +
			"<t:Contact><t:ImAddresses>");
			buffer.append("<t:Entry Key=\"ImAddress1\">" +
			dto.getImAddress1() + "</t:Entry>");
			buffer.append("</t:ImAddresses></t:Contact></t:SetItemField>");
		}
		if(dto.getImAddress2()!=null) {
			buffer.append("<t:SetItemField><t:IndexedFieldURI " +
			"FieldURI=\"contacts:ImAddress\" " +
			"FieldIndex=\"ImAddress2\"/>" +
			"<t:Contact><t:ImAddresses>");
			buffer.append("<t:Entry Key=\"ImAddress2\">" +
			dto.getImAddress2() + "</t:Entry>");
			buffer.append("</t:ImAddresses></t:Contact></t:SetItemField>");
		}
		if(dto.getImAddress3()!=null) {
			buffer.append("<t:SetItemField><t:IndexedFieldURI " +
			"FieldURI=\"contacts:ImAddress\" " +
			"FieldIndex=\"ImAddress3\"/>" +
			"<t:Contact><t:ImAddresses>");
			buffer.append("<t:Entry Key=\"ImAddress3\">" +
			dto.getImAddress3() + "</t:Entry>");
			buffer.append("</t:ImAddresses></t:Contact></t:SetItemField>");
		}

		if(dto.getJobTitle()!=null) {
			buffer.append("<t:SetItemField>" +
			"<t:FieldURI FieldURI=\"contacts:JobTitle\"/>" +
			"<t:Contact><t:JobTitle>" + dto.getJobTitle() +
			"</t:JobTitle></t:Contact></t:SetItemField>");
		}

		// Same mapping as contact creation: -1 skips, 0 to 3 set None, Home, Business or Other,
		// and any other value adds no update.
		if(dto.getPostalAddressIndex()!=-1) {
			if(dto.getPostalAddressIndex()==0) {
				buffer.append("<t:SetItemField><t:FieldURI FieldURI=" +
				"\"contacts:PostalAddressIndex\"/>" +
				"<t:Contact><t:PostalAddressIndex>" +
				"None</t:PostalAddressIndex></t:Contact></t:SetItemField>");
			}
			if(dto.getPostalAddressIndex()==1) {
				buffer.append("<t:SetItemField><t:FieldURI FieldURI=" +
				"\"contacts:PostalAddressIndex\"/>" +
				"<t:Contact><t:PostalAddressIndex>" +
				"Home</t:PostalAddressIndex></t:Contact></t:SetItemField>");
			}
			if(dto.getPostalAddressIndex()==2) {
				buffer.append("<t:SetItemField><t:FieldURI FieldURI=" +
				"\"contacts:PostalAddressIndex\"/>" +
				"<t:Contact><t:PostalAddressIndex>" +
				"Business</t:PostalAddressIndex></t:Contact></t:SetItemField>");
			}
			if(dto.getPostalAddressIndex()==3) {
				buffer.append("<t:SetItemField><t:FieldURI FieldURI=" +
				"\"contacts:PostalAddressIndex\"/>" +
				"<t:Contact><t:PostalAddressIndex>" +
				"Other</t:PostalAddressIndex></t:Contact></t:SetItemField>");
			}
		}

		if(dto.getSurname()!=null) {
			buffer.append("<t:SetItemField>" +
			"<t:FieldURI FieldURI=\"contacts:Surname\"/>" +
			"<t:Contact><t:Surname>" + dto.getSurname() +
			"</t:Surname></t:Contact></t:SetItemField>");
		}
		// Closes the single ItemChange; this request updates exactly one contact.
		buffer.append("</t:Updates></t:ItemChange></ItemChanges></UpdateItem>");
		buffer.append("</soap:Body>");
		buffer.append("</soap:Envelope>");
		return buffer.toString();
	}

	/**
	 * Builds an XML text request to update an existing task item.
	 *
	 * @param dto The TaskDTO object to update.
	 * @return An XML text request.
	 */
	public String buildUpdateTask(TaskDTO dto) {

		// Mirrors buildUpdateContact for tasks: AlwaysOverwrite and one SetItemField per non-null
		// field.
		StringBuffer buffer = new StringBuffer();
		buffer.append(buildEnvelopeHeader());
		buffer.append("<soap:Body>");
		buffer.append("<UpdateItem xmlns=\"http://schemas.microsoft.com/" +
		"exchange/services/2006/messages\" " +
		"xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" " +
		"ConflictResolution=\"AlwaysOverwrite\">");
		buffer.append("<ItemChanges><t:ItemChange>");
		buffer.append("<t:ItemId Id=\"" + dto.getId() + "\" " +
		"ChangeKey=\"" + dto.getChangeKey() + "\" />");
		buffer.append("<t:Updates>");

		// Subject and body are escaped before insertion, and a body is always set as Text.
		if(dto.getSubject()!=null) {
			buffer.append("<t:SetItemField>" +
			"<t:FieldURI FieldURI=\"item:Subject\" />" +
			"<t:Item><t:Subject>" + EncodingUtils.escapeXml(dto.getSubject()) +
			"</t:Subject></t:Item></t:SetItemField>");
		}
		if(dto.getBody()!=null) {
			buffer.append("<t:SetItemField>" +
			"<t:FieldURI FieldURI=\"item:Body\" />" +
			"<t:Item><t:Body BodyType=\"Text\">" +
			EncodingUtils.escapeXml(dto.getBody()) + "</t:Body></t:Item></t:SetItemField>");
		}

		if(dto.getImportance()!=null) {
			buffer.append("<t:SetItemField>" +
			"<t:FieldURI FieldURI=\"item:Importance\" />" +
			"<t:Item><t:Importance>" + dto.getImportance() +
			"</t:Importance></t:Item></t:SetItemField>");
		}

		// Dates use the same DateConverter and formatUtcDate conversion as buildCreateTask, each
		// placed inside a Task element under a task: field URI.
		if(dto.getStartDate() != null) {
			String startDate = ExchangeUtils.formatUtcDate(DateConverter.toCalendar(dto.getStartDate(), null));
			buffer.append("<t:SetItemField>" +
			"<t:FieldURI FieldURI=\"task:StartDate\" />" +
			"<t:Task><t:StartDate>" + startDate +
			"</t:StartDate></t:Task></t:SetItemField>");
		}

		if(dto.getDueDate() != null) {
			String dueDate = ExchangeUtils.formatUtcDate(DateConverter.toCalendar(dto.getDueDate(), null));
			buffer.append("<t:SetItemField>" +
			"<t:FieldURI FieldURI=\"task:DueDate\" />" +
			"<t:Task><t:DueDate>" + dueDate +
			"</t:DueDate></t:Task></t:SetItemField>");
		}

		// The reminder time is an item: field set inside Item, and only ReminderDueBy is updated;
		// unlike task creation, ReminderIsSet is not written here.
		if(dto.getReminderDate() != null) {
			String reminderDate = ExchangeUtils.formatUtcDate(DateConverter.toCalendar(dto.getReminderDate(), null));
			buffer.append("<t:SetItemField>" +
			"<t:FieldURI FieldURI=\"item:ReminderDueBy\" />" +
			"<t:Item><t:ReminderDueBy>" + reminderDate +
			"</t:ReminderDueBy></t:Item></t:SetItemField>");
		}
		if(dto.getPercentComplete() != null) {
			buffer.append("<t:SetItemField>" +
			"<t:FieldURI FieldURI=\"task:PercentComplete\" />" +
			"<t:Task><t:PercentComplete>" + dto.getPercentComplete() +
			"</t:PercentComplete></t:Task></t:SetItemField>");
		}
		// A null status produces no status update; there is no NotStarted default as in
		// buildCreateTask.
		if(dto.getStatus() != null) {
			buffer.append("<t:SetItemField>" +
			"<t:FieldURI FieldURI=\"task:Status\" />" +
			"<t:Task><t:Status>" + dto.getStatus() +
			"</t:Status></t:Task></t:SetItemField>");
		}

		buffer.append("</t:Updates></t:ItemChange></ItemChanges></UpdateItem>");
		buffer.append("</soap:Body>");
		buffer.append("</soap:Envelope>");
		return buffer.toString();
	}

	/**
	 * Builds up the XML string for a find items request to retrieve
	 * all the items in a mail folder, with the possibility of restricting them
	 * with the SearchExpression parameter.
	 *
	 * @param folderId Exchange Web-Service protocol ID of the folder.
	 * @param idType true if it is a real folder ID, false for a distinguished folder
	 * ID, e.g. "inbox".
	 * @param expression A search expression if we would like to get only items
	 * that match the expression.
	 * @param sortOrder The sorting order.
	 * @return The XML string.
	 */
	public String buildFindItemsRequest(String folderId, boolean idType,
	EWSSearchExpression expression, SortOrder sortOrder) {

		// Produces the same text as buildFindItems for the same arguments and impersonation
		// settings, but without the lock and into a local buffer.
		StringBuffer buffer = new StringBuffer();
		buffer.append(buildEnvelopeHeader());
		buffer.append("<soap:Body>");
		buffer.append("<FindItem xmlns=\"http://schemas.microsoft.com/" +
		"exchange/services/2006/messages\" "
		+ "xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" "
		+ "Traversal=\"Shallow\">");
		buffer.append("<ItemShape>");
		buffer.append("<t:BaseShape>AllProperties</t:BaseShape>");
		buffer.append("</ItemShape>");
		// The optional expression and sort order are appended verbatim, in FindItem's child order.
		if(expression!=null) {
			buffer.append(expression.getSearchXmlStr());
		}
		if(sortOrder!=null) {
			buffer.append(sortOrder.getXml());
		}
		buffer.append("<ParentFolderIds>");
		if(!idType)
			buffer.append("<t:DistinguishedFolderId Id=\"" + folderId + "\">");
		else
			buffer.append("<t:FolderId Id=\"" + folderId + "\">");
		// if accessing another mailbox, add the user address
		if(impersonationAddress!=null
		   && impersonationMode == 2) {
			// In mode 2 the impersonated address is nested into the still-open folder element, as
			// in the other find builders.
			buffer.append("<t:Mailbox>");
			buffer.append("<t:EmailAddress>" + impersonationAddress +
			"</t:EmailAddress>");
			buffer.append("</t:Mailbox>");
		}
		if(!idType)
			buffer.append("</t:DistinguishedFolderId>");
		else
			buffer.append("</t:FolderId>");
		buffer.append("</ParentFolderIds>");
		buffer.append(" </FindItem> ");
		buffer.append("</soap:Body>");
		buffer.append("</soap:Envelope>");
		return buffer.toString();
	}

	/**
	 * Builds up the XML string for a get item request to retrieve the
	 * item from the Exchange store with all the item properties.
	 *
	 * @param itemId ID of the item.
	 * @return The XML string
	 */
	public String buildGetItemRequest(String itemId) {
		// Same output as buildGetItemAllProperties, built into a local buffer without locking.
		StringBuffer buffer = new StringBuffer();
		buffer.append(buildEnvelopeHeader());
		buffer.append("<soap:Body>");
		buffer.append("<GetItem xmlns=\"http://schemas.microsoft.com/" +
		"exchange/services/2006/messages\">");
		buffer.append("<ItemShape><t:BaseShape>AllProperties</t:BaseShape></ItemShape>");
		buffer.append("<ItemIds>");
		buffer.append("<t:ItemId Id=\"" + itemId + "\"" +
		"/></ItemIds>");
		buffer.append("</GetItem>");
		buffer.append("</soap:Body>");
		buffer.append("</soap:Envelope>");
		return buffer.toString();
	}

	/**
	 * Builds up a request to get an extended property for a known item.
	 *
	 * @param itemId The ID of the item.
	 * @param propertyName The name of the extended property to get.
	 * @param propertyType The Exchange property type string, for example
	 * "String". See the PropertyType enum class in Exchange.
	 * @return The XML string
	 */
	public String buildGetExtendedPropertyItem(String itemId,
	String propertyName, String propertyType) {
		// Fetches one named property: the IdOnly shape plus a single ExtendedFieldURI in the
		// PublicStrings property set, identified by name and type.
		StringBuffer buffer = new StringBuffer();
		buffer.append(buildEnvelopeHeader());
		buffer.append("<soap:Body>");
		buffer.append("<GetItem xmlns=\"http://schemas.microsoft.com/" +
		"exchange/services/2006/messages\">");
		buffer.append("<ItemShape><t:BaseShape>IdOnly</t:BaseShape>");
		buffer.append("<t:AdditionalProperties>");
		// propertyName and propertyType are inserted verbatim; for example, name "X" and type
		// "String" asks for a string property called X.
		buffer.append("<t:ExtendedFieldURI " +
		"DistinguishedPropertySetId=\"PublicStrings\" " +
		"PropertyName=\"" + propertyName + "\" " +
		"PropertyType=\"" + propertyType + "\"" +
		"/>");
		buffer.append("</t:AdditionalProperties>");
		buffer.append("</ItemShape>");
		buffer.append("<ItemIds>");
		buffer.append("<t:ItemId Id=\"" + itemId + "\"" +
		"/></ItemIds>");
		buffer.append("</GetItem>");
		buffer.append("</soap:Body>");
		buffer.append("</soap:Envelope>");
		return buffer.toString();
	}

	/**
	 * Builds up the XML string to respond to a meeting invitation
	 * with either Accept, Tentative Accept or Decline.
	 *
	 * @param id ID of the item to respond to.
	 * @param changeKey The change key of the item to accept.
	 * @param type Either "accept", "tentative" or "decline".
	 * @return The XML string
	 */
	public String buildRespondToInvitation(String id,
	String changeKey, String type) {
		// Replies to a meeting request by creating a response item that refers to it.
		// SendAndSaveCopy sends the response and keeps a copy, and SendMeetingInvitations is
		// SendToNone.
		StringBuffer buffer = new StringBuffer();
		buffer.append(buildEnvelopeHeader());
		buffer.append("<soap:Body>");
		buffer.append("<CreateItem MessageDisposition=\"SendAndSaveCopy\" " +
		"SendMeetingInvitations=\"SendToNone\" " +
		"xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" " +
		"xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
		buffer.append("<Items>");
		// Only the exact lowercase strings accept and tentative select those responses; anything
		// else, including "Accept", declines. A null type throws NullPointerException.
		if(type.equals("accept")) {
			buffer.append("<t:AcceptItem>");
		}
		else if(type.equals("tentative")) {
			buffer.append("<t:TentativelyAcceptItem>");
		}
		else {
			buffer.append("<t:DeclineItem>");
		}
		// The invitation's id and change key go into ReferenceItemId.
		buffer.append("<t:ReferenceItemId Id=\"" + id + "\"" +
		" ChangeKey=\"" + changeKey + "\"/>");
		// The closing tag repeats the same test so it matches the opening element; changing one
		// branch means changing the other as well.
		if(type.equals("accept")) {
			buffer.append("</t:AcceptItem>");
		}
		else if(type.equals("tentative")) {
			buffer.append("</t:TentativelyAcceptItem>");
		}
		else {
			buffer.append("</t:DeclineItem>");
		}
		buffer.append("</Items>");
		buffer.append("</CreateItem>");
		buffer.append("</soap:Body>");
		buffer.append("</soap:Envelope>");
		return buffer.toString();
	}

}
