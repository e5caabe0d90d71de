/*
 * Carries a contact for the WebDAV connector as flat fields: names, company, job title, web
 * address, birthday, three postal addresses with a mailing-address index, phone and fax numbers,
 * three email addresses with display names, a text description, categories and user-defined
 * fields. Unlike ExchangeContactDTO2 it does not extend BaseDTO; it is named by uniqueIdForUrl and
 * url and, once read back, by exchangeId. Getters and setters store and return values as given; no
 * field is checked or derived from another.
 */
package jec.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Vector;

/**
 * A contact of the WebDAV connector. uniqueIdForUrl names the item (<id>.EML in the contacts
 * folder); exchangeId is the server's DAV:uid, set on contacts read back.
 */
public class ExchangeContactDTO implements Serializable {

	/**
	 * Nothing here creates an id; it stays null until the caller or a read sets it.
	 */
	private String uniqueIdForUrl = null;
	/**
	 * Setter only, so this class never gives the URL back.
	 */
	private String url = null;
	private String exchangeId = null;
	private String fileAs = null;
	/**
	 * An int code kept beside the fileAs text, 0 unless set; the class does not keep the two
	 * consistent.
	 */
	private int fileAsId = 0;
	private String firstName = null;
	private String middleName = null;
	private String lastName = null;
	private String company = null;
	private String jobTitle = null;
	private String webAddress = null;
	/**
	 * Held as text, not as a Date, so its format is whatever the setter received.
	 */
	private String birthDay = null;
	private ExchangeAddressDTO businessAddress = null;
	private ExchangeAddressDTO homeAddress = null;
	private ExchangeAddressDTO otherAddress = null;
	/**
	 * Starts at -1, like postalAddressIndex of ContactDTO, so an index that was never set can be
	 * told apart from 0.
	 */
	private int mailingAddressIndex = -1;
	/**
	 * Phone and fax numbers are separate strings; telHome and telHome2, for example, are two
	 * independent slots, and fax, homeFax and otherFax are likewise.
	 */
	private String telBusiness = null;
	private String telBusiness2 = null;
	private String telMobile = null;
	private String telHome = null;
	private String telHome2 = null;
	private String telOther = null;
	private String fax = null;
	private String homeFax = null;
	private String otherFax = null;
	/**
	 * Each address pairs by number with a display field: email with emailDisplay, email2 with
	 * email2Display, email3 with email3Display.
	 */
	private String email = null;
	private String email2 = null;
	private String email3 = null;
	private String emailDisplay = null;
	private String email2Display = null;
	private String email3Display = null;
	private String textDescription = null;
	/**
	 * Kept as text, with a setter only.
	 */
	private String lastModified = null;
	/**
	 * Null by default, unlike userDefinedFields, which starts as an empty map, so callers of
	 * getCategories must check for null.
	 */
	private Vector categories = null;
	/**
	 * Has no setter: entries go in through getUserDefinedFields(), which returns this same map;
	 * keys and values are untyped and unchecked.
	 */
	private HashMap userDefinedFields = new HashMap();

	public String getUniqueIdForUrl() {
		return uniqueIdForUrl;
	}
	public void setUniqueIdForUrl(String uniqueIdForUrl) {
		this.uniqueIdForUrl = uniqueIdForUrl;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getExchangeId() {
		return exchangeId;
	}
	public void setExchangeId(String exchangeId) {
		this.exchangeId = exchangeId;
	}
	public String getFileAs() {
		return fileAs;
	}
	public void setFileAs(String fileAs) {
		this.fileAs = fileAs;
	}
	public int getFileAsId() {
		return fileAsId;
	}
	public void setFileAsId(int fileAsId) {
		this.fileAsId = fileAsId;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getMiddleName() {
		return middleName;
	}
	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getCompany() {
		return company;
	}
	public void setCompany(String company) {
		this.company = company;
	}
	public String getJobTitle() {
		return jobTitle;
	}
	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}
	public String getWebAddress() {
		return webAddress;
	}
	public void setWebAddress(String webAddress) {
		this.webAddress = webAddress;
	}
	public String getBirthDay() {
		return birthDay;
	}
	public void setBirthDay(String birthDay) {
		this.birthDay = birthDay;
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
	public int getMailingAddressIndex() {
		return mailingAddressIndex;
	}
	public void setMailingAddressIndex(int mailingAddressIndex) {
		this.mailingAddressIndex = mailingAddressIndex;
	}
	public String getTelBusiness() {
		return telBusiness;
	}
	public void setTelBusiness(String telBusiness) {
		this.telBusiness = telBusiness;
	}
	public String getTelBusiness2() {
		return telBusiness2;
	}
	public void setTelBusiness2(String telBusiness2) {
		this.telBusiness2 = telBusiness2;
	}
	public String getTelMobile() {
		return telMobile;
	}
	public void setTelMobile(String telMobile) {
		this.telMobile = telMobile;
	}
	public String getTelHome() {
		return telHome;
	}
	public void setTelHome(String telHome) {
		this.telHome = telHome;
	}
	public String getTelHome2() {
		return telHome2;
	}
	public void setTelHome2(String telHome2) {
		this.telHome2 = telHome2;
	}
	public String getTelOther() {
		return telOther;
	}
	public void setTelOther(String telOther) {
		this.telOther = telOther;
	}
	public String getFax() {
		return fax;
	}
	public void setFax(String fax) {
		this.fax = fax;
	}
	public String getHomeFax() {
		return homeFax;
	}
	public void setHomeFax(String homeFax) {
		this.homeFax = homeFax;
	}
	public String getOtherFax() {
		return otherFax;
	}
	public void setOtherFax(String otherFax) {
		this.otherFax = otherFax;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getEmail2() {
		return email2;
	}
	public void setEmail2(String email2) {
		this.email2 = email2;
	}
	public String getEmail3() {
		return email3;
	}
	public void setEmail3(String email3) {
		this.email3 = email3;
	}
	public String getEmailDisplay() {
		return emailDisplay;
	}
	public void setEmailDisplay(String emailDisplay) {
		this.emailDisplay = emailDisplay;
	}
	public String getEmail2Display() {
		return email2Display;
	}
	public void setEmail2Display(String email2Display) {
		this.email2Display = email2Display;
	}
	public String getEmail3Display() {
		return email3Display;
	}
	public void setEmail3Display(String email3Display) {
		this.email3Display = email3Display;
	}
	public String getTextDescription() {
		return textDescription;
	}
	public void setTextDescription(String textDescription) {
		this.textDescription = textDescription;
	}
	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}
	/**
	 * Returns the stored Vector itself, not a copy, so changes to it change the contact.
	 */
	public Vector getCategories() {
		return categories;
	}
	public void setCategories(Vector categories) {
		this.categories = categories;
	}
	public HashMap getUserDefinedFields() {
		return userDefinedFields;
	}
}
