/*
 * A plain ScrollView subclass with only the constructor that layout inflation calls with XML
 * attributes.
 */
package com.obratix.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class APScrollView extends ScrollView {
   public APScrollView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }
}
