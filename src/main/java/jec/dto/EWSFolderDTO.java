/*
 * Holds a mailbox folder's id, change key and display name together with its total, unread and
 * child-folder counts, each as a plain field with a getter and setter and no checks.
 */
package jec.dto;

import java.io.Serializable;

/**
 * A mailbox folder with its item counts.
 */
public class EWSFolderDTO implements Serializable {

	private String id = null;
	private String changeKey = null;
	private String displayName = null;
	/**
	 * The counts start at 0, so a folder whose counts were never filled in reads as empty rather
	 * than as unknown.
	 */
	private int totalCount = 0;
	private int childFolderCount = 0;
	private int unreadCount = 0;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getChangeKey() {
		return changeKey;
	}
	public void setChangeKey(String changeKey) {
		this.changeKey = changeKey;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public int getTotalCount() {
		return totalCount;
	}
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
	public int getChildFolderCount() {
		return childFolderCount;
	}
	public void setChildFolderCount(int childFolderCount) {
		this.childFolderCount = childFolderCount;
	}
	public int getUnreadCount() {
		return unreadCount;
	}
	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}
}
