package jec.dto;

import java.io.Serializable;

/**
 * A folder found on the server, known by its URL.
 */
public class FolderDTO implements Serializable {

	private String url = null;

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
