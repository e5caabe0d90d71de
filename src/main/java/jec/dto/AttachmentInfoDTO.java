package jec.dto;

import java.io.Serializable;

/**
 * An attachment without its content: id, file name and content type.
 */
public class AttachmentInfoDTO implements Serializable {

	private String id = null;
	private String name = null;
	private String contentType = null;
	/**
	 * Where the content is: a local file to upload, or the URL of an attachment on the server.
	 */
	private String path = null;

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
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
}
