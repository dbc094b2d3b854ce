/*
 * Names the SDK dialog icon's drawable ID from the app's R class.
 */
package com.obratix.android.utils;

import com.fenvitra.qwmx.bili.R;

public final class DrawableRes {
   public static final int dialogIcon = R.drawable.obratix_dialog_icon;
}
