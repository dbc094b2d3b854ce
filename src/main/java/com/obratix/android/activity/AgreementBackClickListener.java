package com.obratix.android.activity;

import android.view.View;

/**
 * The agreement page's back button: closes the page.
 */
final class AgreementBackClickListener implements View.OnClickListener {
   private final ObraTixAgreementActivity activity;

   AgreementBackClickListener(ObraTixAgreementActivity activity) {
      this.activity = activity;
   }

   public final void onClick(View v) {
      this.activity.finish();
   }
}
