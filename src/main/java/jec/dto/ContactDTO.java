/*
 * Holds the contact fields that ExchangeContactDTO2 lacks: the body and its format, categories,
 * file-as, three IM addresses, three postal addresses with a choice of mailing address, extra
 * phone and fax numbers, and email display names. Identity and list fields come from
 * ExchangeContactDTO2 and BaseDTO, so one object serves for both reading and sending a contact.
 * Setters store what they are given, and addresses are stored by reference, so a later change to a
 * passed ExchangeAddressDTO shows through the contact.
 */
package jec.dto;

/**
 * A full EWS contact, as read by id and as sent on create and update.
 */
public class ContactDTO extends ExchangeContactDTO2 {

	/**
	 * Body text in the format that bodyType gives; null when the contact has no body.
	 */
	private String body = null;
	/**
	 * 0 plain text, any other value HTML.
	 */
	private int bodyType = 0;
	private String categories = null;
	private String fileAs = null;
	private String imAddress1 = null;
	private String imAddress2 = null;
	private String imAddress3 = null;
	/**
	 * These are the slots that postalAddressIndex values 1 to 3 point at, but nothing ties the two
	 * together, so the index can name a slot that is null.
	 */
	private ExchangeAddressDTO businessAddress = null;
	private ExchangeAddressDTO homeAddress = null;
	private ExchangeAddressDTO otherAddress = null;
	/**
	 * The mailing address: 0 none, 1 home, 2 business, 3 other; -1 (the default) leaves it unsent.
	 */
	private int postalAddressIndex = -1;
	/**
	 * A second home number, kept beside homePhone from ExchangeContactDTO2.
	 */
	private String homePhone2 = null;
	private String homeFax = null;
	private String businessFax = null;
	/**
	 * Display names that match, by number, emailAddress1 to emailAddress3 of ExchangeContactDTO2.
	 */
	private String emailDisplayName1 = null;
	private String emailDisplayName2 = null;
	private String emailDisplayName3 = null;
	private int priority;

	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
	/**
	 * Any nonzero value means HTML, so test against 0 rather than against 1.
	 */
	public int getBodyType() {
		return bodyType;
	}
	public void setBodyType(int bodyType) {
		this.bodyType = bodyType;
	}
	/**
	 * The t:Categories element as XML.
	 */
	public void setCategories(String categories) {
		this.categories = categories;
	}
	public String getFileAs() {
		return fileAs;
	}
	public void setFileAs(String fileAs) {
		this.fileAs = fileAs;
	}
	public String getImAddress1() {
		return imAddress1;
	}
	public void setImAddress1(String imAddress1) {
		this.imAddress1 = imAddress1;
	}
	public String getImAddress2() {
		return imAddress2;
	}
	public void setImAddress2(String imAddress2) {
		this.imAddress2 = imAddress2;
	}
	public String getImAddress3() {
		return imAddress3;
	}
	public void setImAddress3(String imAddress3) {
		this.imAddress3 = imAddress3;
	}
	public ExchangeAddressDTO getBusinessAddress() {
		return businessAddress;
	}
	public void setBusinessAddress(ExchangeAddressDTO businessAddress) {
		this.businessAddress = businessAddress;
	}
	public ExchangeAddressDTO getHomeAddress() {
		return homeAddress;
	}
	public void setHomeAddress(ExchangeAddressDTO homeAddress) {
		this.homeAddress = homeAddress;
	}
	public ExchangeAddressDTO getOtherAddress() {
		return otherAddress;
	}
	public void setOtherAddress(ExchangeAddressDTO otherAddress) {
		this.otherAddress = otherAddress;
	}
	/**
	 * Keep -1 apart from 0: 0 sends "no mailing address", while -1 sends nothing at all.
	 */
	public int getPostalAddressIndex() {
		return postalAddressIndex;
	}
	/**
	 * Any int is stored; values outside -1 to 3 are not rejected here.
	 */
	public void setPostalAddressIndex(int postalAddressIndex) {
		this.postalAddressIndex = postalAddressIndex;
	}
	public String getHomePhone2() {
		return homePhone2;
	}
	public void setHomePhone2(String homePhone2) {
		this.homePhone2 = homePhone2;
	}
	public String getHomeFax() {
		return homeFax;
	}
	public void setHomeFax(String homeFax) {
		this.homeFax = homeFax;
	}
	public String getBusinessFax() {
		return businessFax;
	}
	public void setBusinessFax(String businessFax) {
		this.businessFax = businessFax;
	}
	public String getEmailDisplayName1() {
		return emailDisplayName1;
	}
	public String getEmailDisplayName2() {
		return emailDisplayName2;
	}
	public String getEmailDisplayName3() {
		return emailDisplayName3;
	}
	/**
	 * Kept on the DTO only; no request carries it.
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}
}
