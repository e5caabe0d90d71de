package jec.dto;

import java.io.Serializable;

/**
 * A recurrence pattern held as its EWS XML, one t:Recurrence element, e.g.
 * &lt;t:Recurrence&gt;&lt;t:DailyRecurrence&gt;&lt;t:Interval&gt;1&lt;/t:Interval&gt;&lt;/t:DailyRecurrence&gt;
 * &lt;t:NumberedRecurrence&gt;...&lt;/t:NumberedRecurrence&gt;&lt;/t:Recurrence&gt;.
 */
public class Recurrence implements Serializable {

	private String xml;

	public Recurrence(String xml) {
		this.xml = xml;
	}

	/**
	 * The element as given, sent unchanged inside the calendar item.
	 */
	public String toXml() {
		return xml;
	}
}
