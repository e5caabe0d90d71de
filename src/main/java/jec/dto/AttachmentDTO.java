package jec.dto;

/**
 * An attachment with its content.
 */
public class AttachmentDTO extends AttachmentInfoDTO {

	private byte[] byteData = null;

	public byte[] getByteData() {
		return byteData;
	}
	public void setByteData(byte[] byteData) {
		this.byteData = byteData;
	}
}
