/*
 * Pairs a sort direction with a field URI and renders them once, in the constructor, as a
 * SortOrder XML fragment for a find request. The constants supply the direction and field values,
 * and getXml hands back the fragment.
 */
package jec.dto;

public class SortOrder {

	public static final String DESCENDING = "Descending";
	public static final String ASCENDING = "Ascending";

	public static final String SUBJECT = "item:Subject";
	public static final String DATE_TIME_RECEIVED = "item:DateTimeReceived";
	public static final String DATE_TIME_SENT = "item:DateTimeSent";
	public static final String DISPLAY_TO = "item:DisplayTo";
	public static final String DISPLAY_CC = "item:DisplayCc";
	public static final String HAS_ATTACHMENTS = "item:HasAttachments";
	public static final String IMPORTANCE = "item:Importance";
	public static final String SENSITIVITY = "item:Sensitivity";
	public static final String FROM = "message:From";
	public static final String IS_READ = "message:IsRead";
	public static final String LOCATION = "calendar:Location";
	public static final String START = "calendar:Start";
	public static final String END = "calendar:End";
	public static final String JOB_TITLE = "contacts:JobTitle";
	public static final String FILE_AS = "contacts:FileAs";
	public static final String GIVEN_NAME = "contacts:GivenName";
	public static final String MIDDLE_NAME = "contacts:MiddleName";
	public static final String COMPANY_NAME = "contacts:CompanyName";
	public static final String SURNAME = "contacts:Surname";

	private String order = DESCENDING;
	private String fieldUri = SUBJECT;

	private String xml = null;

	/**
	 * Sets the xml.
	 */
	public void setXml(String xml) {
		// Replaces the whole fragment; the stored order and field are neither rebuilt from it nor
		// written into it.
		this.xml = xml;
	}

	public SortOrder(String order, String fieldUri) {
		super();
		this.order = order;
		this.fieldUri = fieldUri;

		// Both values go into the attributes as given; for example ASCENDING with START gives an
		// Order attribute of Ascending and a FieldURI of calendar:Start inside t:FieldOrder.
		StringBuffer buf = new StringBuffer();
		buf.append("<SortOrder>");
		buf.append("<t:FieldOrder Order=\"" + order + "\">");
		buf.append("<t:FieldURI FieldURI=\"" + fieldUri + "\" />");
		buf.append("</t:FieldOrder></SortOrder>");

		this.xml = buf.toString();

	}

	public String getXml() {
		return xml;
	}

}
