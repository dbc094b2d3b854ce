/*
 * Handles WebView events for the agreement screen. A load error shows an alert with the WebView's
 * description and an OK button that only dismisses it. Every link is opened inside the same
 * WebView.
 */
package com.obratix.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obratix.android.utils.DrawableRes;

class AgreementWebViewClient extends WebViewClient {
   private ObraTixAgreementActivity activity;

   AgreementWebViewClient(ObraTixAgreementActivity activity) {
      this.activity = activity;
   }

   public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // The activity's context field holds the activity itself from onCreate on, so this cast
      // holds.
      Activity hostActivity = (Activity)this.activity.context;
      AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
      builder.setIcon(DrawableRes.dialogIcon);
      builder.setTitle("网络错误");
      builder.setMessage(description);
      builder.setPositiveButton(android.R.string.ok, null);
      builder.show();
   }

   public boolean shouldOverrideUrlLoading(WebView view, String url) {
      view.loadUrl(url);
      // Returning true tells the WebView the URL was already handled here by loadUrl.
      return true;
   }
}
