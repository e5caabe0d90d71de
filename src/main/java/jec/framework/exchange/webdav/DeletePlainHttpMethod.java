package jec.framework.exchange.webdav;

import java.io.ByteArrayInputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.methods.PostMethod;

public class DeletePlainHttpMethod extends PostMethod {

	public DeletePlainHttpMethod(String uri) {
		super(uri);
		setParams();
	}

	/**
	 * Sets a fixed referer header and form body for cancelling a calendar
	 * appointment.
	 */
	private void setParams() {
		// Both the Referer and the form body are fixed and ignore the uri.
		Header header = new Header("Referer",
				"http://10.13.1.2/exchange/mailuser1/Calendar/?cmd=contents");
		setRequestHeader(header);

		String str = "Cmd=delete \nAction=cancel  \nSENDUPDATE=0  \nCmdReferring= \nFormType=appointment  \nRequired=  \nOptional=  \nResource= \nMsgID=/Calendar/1176283848679.EML  \nCALENDAR:UID=/Calendar/1176283848679.EML  \r\n\n\n";

		// getBytes encodes with the platform default charset.
		ByteArrayInputStream fis = new ByteArrayInputStream(str.getBytes());
		setRequestBody(fis);
	}
}
