/*
 * Holds the contact fields that an EWS contact list carries, with identity from BaseDTO. Each
 * alias accessor reads and writes the same field as its partner, so whichever setter runs last
 * wins: setGivenName("Ann") followed by setFirstName("Bo") leaves getGivenName() returning "Bo".
 * ContactDTO extends this class with the full set of contact fields.
 */
package jec.dto;

/**
 * The fields of an EWS contact that a contact list carries. Some fields have a second accessor
 * name: item id = id, first name = given name, last name = surname, company = company name,
 * email address = email address 1, business telephone = business phone.
 */
public class ExchangeContactDTO2 extends BaseDTO {

	private String givenName = null;
	private String middleName = null;
	private String surname = null;
	private String companyName = null;
	private String businessHomePage = null;
	private String jobTitle = null;
	private String emailAddress1 = null;
	private String emailAddress2 = null;
	private String emailAddress3 = null;
	private String businessPhone = null;
	private String businessPhone2 = null;
	private String homePhone = null;
	private String mobilePhone = null;

	/**
	 * Has no field of its own; it reads and writes BaseDTO's id, so setItemId and setId overwrite
	 * each other.
	 */
	public String getItemId() {
		return getId();
	}
	public void setItemId(String itemId) {
		setId(itemId);
	}
	public String getGivenName() {
		return givenName;
	}
	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}
	public String getFirstName() {
		return givenName;
	}
	public void setFirstName(String firstName) {
		this.givenName = firstName;
	}
	public String getMiddleName() {
		return middleName;
	}
	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}
	public String getSurname() {
		return surname;
	}
	public void setSurname(String surname) {
		this.surname = surname;
	}
	public String getLastName() {
		return surname;
	}
	public void setLastName(String lastName) {
		this.surname = lastName;
	}
	/**
	 * A third setter for surname, with the same effect as setSurname and setLastName.
	 */
	public void setLastNameValue(String lastName) {
		this.surname = lastName;
	}
	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	/**
	 * Writes companyName; there is no getCompany here, so read the value with getCompanyName.
	 */
	public void setCompany(String company) {
		this.companyName = company;
	}
	/**
	 * Setter only, so the home page is stored but never returned by this class.
	 */
	public void setBusinessHomePage(String businessHomePage) {
		this.businessHomePage = businessHomePage;
	}
	public String getJobTitle() {
		return jobTitle;
	}
	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}
	public String getEmailAddress1() {
		return emailAddress1;
	}
	public void setEmailAddress1(String emailAddress1) {
		this.emailAddress1 = emailAddress1;
	}
	/**
	 * Writes emailAddress1 only; emailAddress2 and emailAddress3 are left as they are.
	 */
	public void setEmailAddress(String emailAddress) {
		this.emailAddress1 = emailAddress;
	}
	public String getEmailAddress2() {
		return emailAddress2;
	}
	public void setEmailAddress2(String emailAddress2) {
		this.emailAddress2 = emailAddress2;
	}
	public String getEmailAddress3() {
		return emailAddress3;
	}
	public void setEmailAddress3(String emailAddress3) {
		this.emailAddress3 = emailAddress3;
	}
	public String getBusinessPhone() {
		return businessPhone;
	}
	public void setBusinessPhone(String businessPhone) {
		this.businessPhone = businessPhone;
	}
	/**
	 * Writes businessPhone, not businessPhone2, so it replaces whatever setBusinessPhone stored.
	 */
	public void setTelBusiness(String telBusiness) {
		this.businessPhone = telBusiness;
	}
	public String getBusinessPhone2() {
		return businessPhone2;
	}
	public void setBusinessPhone2(String businessPhone2) {
		this.businessPhone2 = businessPhone2;
	}
	public String getHomePhone() {
		return homePhone;
	}
	public void setHomePhone(String homePhone) {
		this.homePhone = homePhone;
	}
	public String getMobilePhone() {
		return mobilePhone;
	}
	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}
}
