/*
 * Holds one postal address of a contact in separate fields; ContactDTO and ExchangeContactDTO each
 * keep three of these, for business, home and other.
 */
package jec.dto;

import java.io.Serializable;

/**
 * A postal address of a contact.
 */
public class ExchangeAddressDTO implements Serializable {

	private String street = null;
	private String city = null;
	private String provinceOrState = null;
	private String countryOrRegion = null;
	private String postcode = null;
	/**
	 * address1 and address2 have setters but no getters, so this class stores them without giving
	 * them back; the other five fields can be read.
	 */
	private String address1 = null;
	private String address2 = null;

	public String getStreet() {
		return street;
	}
	public void setStreet(String street) {
		this.street = street;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getProvinceOrState() {
		return provinceOrState;
	}
	public void setProvinceOrState(String provinceOrState) {
		this.provinceOrState = provinceOrState;
	}
	public String getCountryOrRegion() {
		return countryOrRegion;
	}
	public void setCountryOrRegion(String countryOrRegion) {
		this.countryOrRegion = countryOrRegion;
	}
	public String getPostcode() {
		return postcode;
	}
	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}
	public void setAddress1(String address1) {
		this.address1 = address1;
	}
	public void setAddress2(String address2) {
		this.address2 = address2;
	}
}
