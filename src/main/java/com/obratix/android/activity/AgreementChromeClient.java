/*
 * Drives the agreement screen's loading state from WebView progress. Below 100, the loading layout
 * is shown and the loading animation is started on the WebView. At 100, the layout is hidden and
 * the title view takes the loaded page's title.
 */
package com.obratix.android.activity;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class AgreementChromeClient extends WebChromeClient {
   private ObraTixAgreementActivity activity;

   AgreementChromeClient(ObraTixAgreementActivity activity) {
      this.activity = activity;
   }

   public void onProgressChanged(WebView view, int progress) {
      this.activity.setProgress(progress * 1000);
      if(progress == 100) {
         this.activity.loadingLayout.setVisibility(View.GONE);
         this.activity.titleView.setText(this.activity.webView.getTitle());
      } else {
         this.activity.loadingLayout.setVisibility(View.VISIBLE);
         this.activity.webView.startAnimation(this.activity.loadingAnimation);
      }
   }
}
