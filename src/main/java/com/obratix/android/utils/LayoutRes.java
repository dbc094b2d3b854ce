/*
 * Copies five layout resource IDs from the generated R class of the app package into public static
 * constants that other classes read.
 */
package com.obratix.android.utils;

import com.fenvitra.qwmx.bili.R;

public final class LayoutRes {
   public static final int agreement = R.layout.obratix_agreement;
   public static final int loading = R.layout.obratix_loading;
   public static final int loginRegister = R.layout.obratix_login_register;
   public static final int payment = R.layout.obratix_payment;
   public static final int toastLayout = R.layout.obratix_toast;
}
