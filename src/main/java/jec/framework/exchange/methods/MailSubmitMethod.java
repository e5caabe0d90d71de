package jec.framework.exchange.methods;

import jec.framework.exchange.webdav.MoveMethod;

/**
 * Sends a saved mail: a MOVE of the item to the mailbox's submission URI
 * (".../%23%23DavMailSubmissionURI%23%23/"); getStatusCode gives the status of the response.
 */
public class MailSubmitMethod extends MoveMethod {

	public MailSubmitMethod(String mailboxUrl, String itemUrl, String submissionUri) {
		super(mailboxUrl, itemUrl, submissionUri);
	}

}
