package com.obratix.android.activity;

import android.view.View;

/**
 * The agreement page's back button: closes the page.
 */
final class ObraTixAgreementActivity$1 implements View.OnClickListener {
   private final ObraTixAgreementActivity activity;

   ObraTixAgreementActivity$1(ObraTixAgreementActivity activity) {
      this.activity = activity;
   }

   public final void onClick(View v) {
      this.activity.finish();
   }
}
