/*
 * Short names for the SDK's animation resource IDs, for loading and page transitions, each taken
 * from the app's generated R class.
 */
package com.obratix.android.utils;

import com.fenvitra.qwmx.bili.R;

public final class AnimRes {
   public static final int loading = R.anim.obratix_loading;
   public static final int pageIn = R.anim.obratix_page_in;
   public static final int pageOut = R.anim.obratix_page_out;
   public static final int pageNextIn = R.anim.obratix_page_next_in;
   public static final int pageNextOut = R.anim.obratix_page_next_out;
}
