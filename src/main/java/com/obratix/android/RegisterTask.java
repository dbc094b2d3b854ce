package com.obratix.android;

import com.obratix.android.callbacklistener.CallbackListener;
import com.obratix.android.helper.ActivityResultWaiter;

/**
 * Registers through the register page and answers as a login does.
 */
final class RegisterTask extends LoginTask {
   RegisterTask(ObraTix sdk, CallbackListener listener) {
      super(sdk, listener);
   }

   protected String waitForResult() {
      return (new ActivityResultWaiter(this.sdk.activity)).register();
   }
}
