/*
 * Builds its layout in code when it is first created: a vertical LinearLayout holding a title
 * label and an EditText. The message's integer codes index three tables to choose the input class,
 * an optional text flag and the IME action. Any code out of range falls back to a default. The
 * editor-action listener is the only path that returns text to the activity.
 */
package org.cs.lib;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Edit box for the engine: shows the title and an input holding the content; on done the text goes
 * to setEditBoxResult and the dialog closes.
 */
public class CrazySpriteEditBoxDialog extends Dialog {
	// inputMode: any, email, numeric, phone, url, decimal, single line
	private static final int[] INPUT_MODES = {
		InputType.TYPE_CLASS_TEXT,
		InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
		InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED,
		InputType.TYPE_CLASS_PHONE,
		InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
		InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED,
		InputType.TYPE_CLASS_TEXT };
	// inputFlag: password, sensitive, caps words, caps sentences, caps all
	private static final int[] INPUT_FLAGS = {
		InputType.TYPE_TEXT_VARIATION_PASSWORD,
		InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
		InputType.TYPE_TEXT_FLAG_CAP_WORDS,
		InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
		InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS };
	// returnType: default, done, send, search, go
	private static final int[] RETURN_TYPES = {
		EditorInfo.IME_ACTION_UNSPECIFIED, EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_SEND,
		EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_GO };

	private final CrazySpriteActivity mActivity;
	private final EditBoxMessage mMessage;
	/**
	 * Set in onCreate and read by the editor listener, so it is null until the dialog is first
	 * shown.
	 */
	private EditText mInput;

	public CrazySpriteEditBoxDialog(CrazySpriteActivity activity, EditBoxMessage message) {
		super(activity);
		mActivity = activity;
		mMessage = message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(mMessage.title);
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(getContext());
		title.setText(mMessage.title);
		layout.addView(title);
		mInput = new EditText(getContext());
		mInput.setText(mMessage.content);
		// For example, inputMode 1 picks the email text type, while 9 or -1 falls back to plain
		// text.
		int inputType = pick(INPUT_MODES, mMessage.inputMode, InputType.TYPE_CLASS_TEXT);
		// TYPE_MASK_CLASS isolates the class bits, so flags are added only to text classes. Mode 2
		// (signed number) keeps its type and ignores inputFlag, while mode 0 with inputFlag 0
		// becomes a password field.
		if ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
			inputType |= pick(INPUT_FLAGS, mMessage.inputFlag, 0);
		}
		mInput.setInputType(inputType);
		// Index 0 explicitly gives IME_ACTION_UNSPECIFIED; only an out-of-range returnType falls
		// back to Done.
		mInput.setImeOptions(pick(RETURN_TYPES, mMessage.returnType, EditorInfo.IME_ACTION_DONE));
		// A maxLength of zero or below leaves the length unlimited.
		if (mMessage.maxLength > 0) {
			mInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(mMessage.maxLength) });
		}
		mInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				mActivity.setEditBoxResult(mInput.getText().toString());
				dismiss();
				return true;
			}
		});
		layout.addView(mInput);
		setContentView(layout);
	}

	/**
	 * Returns values[index] when 0 <= index < values.length, otherwise fallback.
	 */
	private static int pick(int[] values, int index, int fallback) {
		return index >= 0 && index < values.length ? values[index] : fallback;
	}
}
