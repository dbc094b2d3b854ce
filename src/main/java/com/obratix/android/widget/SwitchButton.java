package com.obratix.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * An on/off button; its background tells the two states apart.
 */
public class SwitchButton extends CompoundButton {
   public SwitchButton(Context context, AttributeSet attrs) {
      super(context, attrs);
   }
}
