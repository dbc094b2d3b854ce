package com.obratix.android.utils;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

/**
 * Shows the text as it was typed (the switch's counterpart of PasswordTransformationMethod).
 */
public final class PasswordMaskTransformation implements TransformationMethod {
   public CharSequence getTransformation(CharSequence source, View view) {
      return source;
   }

   public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
   }
}
