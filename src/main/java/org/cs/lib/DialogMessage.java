package org.cs.lib;

/**
 * Title and message of a dialog shown through HANDLER_SHOW_DIALOG.
 */
public class DialogMessage {
	public String title;
	public String message;

	public DialogMessage(String title, String message) {
		this.title = title;
		this.message = message;
	}
}
