/*
 * A plain holder filled by its constructor. The dialog uses inputMode, inputFlag and returnType as
 * indexes into its tables and treats a maxLength below one as no limit.
 */
package org.cs.lib;

/**
 * What the engine asks of an edit box dialog.
 */
public class EditBoxMessage {
	public String title;
	public String content;
	public int inputMode;
	public int inputFlag;
	public int returnType;
	public int maxLength;

	public EditBoxMessage(String title, String content, int inputMode, int inputFlag, int returnType, int maxLength) {
		this.title = title;
		this.content = content;
		this.inputMode = inputMode;
		this.inputFlag = inputFlag;
		this.returnType = returnType;
		this.maxLength = maxLength;
	}
}
