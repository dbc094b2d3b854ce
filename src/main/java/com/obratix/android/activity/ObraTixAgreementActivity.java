/*
 * Shows the bundled service agreement page in a WebView, with a title bar, back button and loading
 * overlay. onCreate finds the views and sets the WebView's options according to screen density. It
 * then attaches AgreementChromeClient and AgreementWebViewClient, which use the package-visible
 * fields to update the overlay and title and to show error dialogs. Only after that does it load
 * the page.
 */
package com.obratix.android.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obratix.android.utils.AnimRes;
import com.obratix.android.utils.IdRes;
import com.obratix.android.utils.LayoutRes;

public class ObraTixAgreementActivity extends Activity {
   /**
    * These fields are package-visible so the two clients in this package can reach them. They must
    * be set before loadUrl, because the progress callbacks read them.
    */
   Animation loadingAnimation;
   Context context;
   LinearLayout loadingLayout;
   WebView webView;
   TextView titleView;
   private ImageButton backButton;

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(LayoutRes.agreement);
      this.context = this;
      this.webView = (WebView)this.findViewById(IdRes.webView);
      this.titleView = (TextView)this.findViewById(IdRes.title);
      this.backButton = (ImageButton)this.findViewById(IdRes.backButton);
      this.loadingLayout = (LinearLayout)this.findViewById(IdRes.loadingLayout);
      this.loadingAnimation = AnimationUtils.loadAnimation(this.context, AnimRes.loading);
      this.backButton.setOnClickListener(new AgreementBackClickListener(this));
      this.webView.getSettings().setJavaScriptEnabled(true);
      WebSettings settings = this.webView.getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setLoadsImagesAutomatically(true);
      int densityDpi = this.getResources().getDisplayMetrics().densityDpi;
      // Zoom: 120 dpi uses CLOSE, and 240 dpi uses FAR and then falls through to the empty
      // 160/default case. Every other density keeps MEDIUM.
      WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;
      switch(densityDpi) {
      case 120:
         zoomDensity = WebSettings.ZoomDensity.CLOSE;
         break;
      case 240:
         zoomDensity = WebSettings.ZoomDensity.FAR;
      case 160:
      default:
         break;
      }

      settings.setDefaultZoom(zoomDensity);
      // Font size: 120 and 160 dpi give 20; every other density, including 240 and 320, stays at
      // 16.
      int fontSize = 16;
      switch(densityDpi) {
      case 120:
         fontSize = 20;
         break;
      case 160:
         fontSize = 20;
         break;
      case 240:
         fontSize = 16;
         break;
      case 320:
         fontSize = 16;
      }

      settings.setDefaultFontSize(fontSize);
      settings.setDomStorageEnabled(true);
      settings.setPluginState(WebSettings.PluginState.OFF);
      settings.setDefaultTextEncodingName("utf-8");
      this.webView.setLongClickable(true);
      this.webView.setScrollbarFadingEnabled(true);
      this.webView.setDrawingCacheEnabled(true);
      this.webView.requestFocus();
      this.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
      this.webView.setHorizontalScrollBarEnabled(false);
      this.webView.setWebChromeClient(new AgreementChromeClient(this));
      this.webView.setWebViewClient(new AgreementWebViewClient(this));
      // The page is read from the APK's assets, so it loads without a network; links on it then
      // open through AgreementWebViewClient.
      this.webView.loadUrl("file:///android_asset/service.html");
   }
}
