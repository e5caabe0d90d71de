package jec.dto;

import java.io.Serializable;

/**
 * An attachment without its content: id, file name and content type.
 */
public class AttachmentInfoDTO implements Serializable {

	private String id = null;
	private String name = null;
	private String contentType = null;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getContentType() {
		return contentType;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
