/*
 * A checked exception that carries only a message, with no cause.
 */
package com.galrodor.android.filemgr;

/** An update failed; the message is shown to the user. */
public class UpdateException extends Exception {
	public UpdateException(String userMessage) {
		super(userMessage);
	}
}
