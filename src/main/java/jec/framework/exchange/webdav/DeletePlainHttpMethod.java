package jec.framework.exchange.webdav;

import java.io.ByteArrayInputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.methods.PostMethod;

public class DeletePlainHttpMethod extends PostMethod {

	public DeletePlainHttpMethod(String uri) {
		super(uri);
		setParams(uri);
	}

	/**
	 * Sets the referer header and form body for cancelling the calendar
	 * appointment at uri.
	 */
	private void setParams(String uri) {
		// The Referer is the appointment's folder; the form names the appointment by its folder
		// and file name, such as /Calendar/1176283848679.EML.
		String folderUrl = uri.substring(0, uri.lastIndexOf('/'));
		String item = uri.substring(folderUrl.lastIndexOf('/'));
		Header header = new Header("Referer", folderUrl + "/?cmd=contents");
		setRequestHeader(header);

		String formBody = "Cmd=delete \nAction=cancel  \nSENDUPDATE=0  \nCmdReferring= \nFormType=appointment  \nRequired=  \nOptional=  \nResource= \nMsgID=" + item + "  \nCALENDAR:UID=" + item + "  \r\n\n\n";

		// getBytes encodes with the platform default charset.
		ByteArrayInputStream formStream = new ByteArrayInputStream(formBody.getBytes());
		setRequestBody(formStream);
	}
}
