package jec.dto;

import java.io.InputStream;

/**
 * An attachment with its content.
 */
public class AttachmentDTO extends AttachmentInfoDTO {

	private byte[] byteData = null;
	/**
	 * Content to upload, read in place of the file at the path; null to use the path.
	 */
	private InputStream inputStreamContent = null;

	public byte[] getByteData() {
		return byteData;
	}
	public void setByteData(byte[] byteData) {
		this.byteData = byteData;
	}
	public InputStream getInputStreamContent() {
		return inputStreamContent;
	}
	public void setInputStreamContent(InputStream inputStreamContent) {
		this.inputStreamContent = inputStreamContent;
	}
}
