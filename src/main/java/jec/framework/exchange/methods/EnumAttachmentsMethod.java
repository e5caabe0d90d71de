/*
 * Runs an X-MS-ENUMATTS WebDAV request on an item path and turns a multistatus answer into one
 * AttachmentInfoDTO per child of the response root. Each entry holds the href as its path and the
 * e:attachmentfilename text as its name. After execution, callers read getStatusCode and then
 * getAttachments, which stays null unless the status was 207.
 */
package jec.framework.exchange.methods;

import java.io.IOException;
import java.io.InputStream;

import jec.dto.AttachmentInfoDTO;
import jec.framework.util.XmlNodes;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import jec.utils.AppLogger;
import jec.utils.StreamUtils;

import org.apache.webdav.lib.methods.XMLResponseMethodBase;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EnumAttachmentsMethod extends XMLResponseMethodBase {

	/**
	 * -1 until a response is parsed, then the HTTP status code.
	 */
	int statusCode = -1;
	AttachmentInfoDTO[] attachments = null;

	public EnumAttachmentsMethod(String path) {
		super(path);
		
	}
	
	/* (non-Javadoc)
	 * @see org.apache.webdav.lib.methods.XMLResponseMethodBase#getName()
	 */
	public String getName() {
		return "X-MS-ENUMATTS";
	}


	public void parseResponse(final InputStream responseStream, HttpState state, HttpConnection conn)
			throws IOException, HttpException {
		
		this.statusCode = getStatusLine().getStatusCode();
		// Only a multistatus answer lists attachments; an error page is left to the caller's
		// status check.
		if (this.statusCode != 207)
			return;
					
		String responseXML = StreamUtils.readAsString(responseStream).trim();
		AppLogger.getLogger().debug(new StringBuffer().append("responseXML: ").append(responseXML).toString());
				
		
		Element root = XmlNodes.parseXml(responseXML);
		NodeList children = root.getChildNodes();
				
		// One slot per child node of the root, filled in order; every child is read as a response
		// element.
		attachments = new AttachmentInfoDTO[children.getLength()];

		for(int i=0; i<children.getLength(); i++) {
			Node attachment = children.item(i);
			// The first child of each response is taken to hold the href text directly.
			String href = attachment.getFirstChild().getFirstChild().getNodeValue();
			
			
			AppLogger.getLogger().debug(href);
			
			AttachmentInfoDTO ai = new AttachmentInfoDTO();
			ai.setPath(href);
			
			// The last child of a response is the element searched for the file name; a missing
			// name node fails at getFirstChild.
			Element e = (Element)attachment.getLastChild();
			Node name = XmlNodes.findNode(e, "e:attachmentfilename");
			AppLogger.getLogger().debug(name.getFirstChild().getNodeValue());
			
			ai.setName(name.getFirstChild().getNodeValue());
			
			attachments[i] = ai;
		}
		
	}

	public int getStatusCode() {
		return statusCode;
	}
	
	public AttachmentInfoDTO[] getAttachments() {
		return attachments;
	}

	
}
