package org.cs.lib;

import android.content.Context;
import android.widget.EditText;

/**
 * The text field of the game frame, kept by the game view.
 */
public class CrazySpriteEditText extends EditText {
	public CrazySpriteEditText(Context context) {
		super(context);
	}
}
