/*
 * Gives the SDK's view IDs fixed names taken from the app's generated R class, so code such as
 * PaymentActivity finds its views through these names. Each constant equals the R.id field of the
 * same name, so renaming a view ID in a layout means changing the matching line here as well.
 */
package com.obratix.android.utils;

import com.fenvitra.qwmx.bili.R;

public final class IdRes {
   /**
    * Entries are kept in alphabetical order, so a new ID goes in by its name rather than next to
    * the other IDs of its page.
    */
   public static final int accountInfo = R.id.accountInfo;
   public static final int activateButton = R.id.activateButton;
   public static final int activationCodeInput = R.id.activationCodeInput;
   public static final int activationLayout = R.id.activationLayout;
   public static final int agreementBox = R.id.agreementBox;
   public static final int agreementLink = R.id.agreementLink;
   public static final int backButton = R.id.backButton;
   public static final int clearEmailButton = R.id.clearEmailButton;
   public static final int clearRegUsernameButton = R.id.clearRegUsernameButton;
   public static final int clearUsernameButton = R.id.clearUsernameButton;
   public static final int closeButton = R.id.closeButton;
   public static final int emailInput = R.id.emailInput;
   public static final int loadingLayout = R.id.loadingLayout;
   public static final int loginButton = R.id.loginButton;
   public static final int loginLayout = R.id.loginLayout;
   public static final int loginPasswordInput = R.id.loginPasswordInput;
   public static final int loginScrollView = R.id.loginScrollView;
   public static final int loginUsernameInput = R.id.loginUsernameInput;
   public static final int logoImage = R.id.logoImage;
   public static final int passwordVisibleSwitch = R.id.passwordVisibleSwitch;
   public static final int passwordVisibleSwitchLogin = R.id.passwordVisibleSwitchLogin;
   /**
    * PaymentActivity reads these four: the amount, item name and description texts, and the pay
    * button that starts the order.
    */
   public static final int payAmount = R.id.payAmount;
   public static final int payButton = R.id.payButton;
   public static final int payItemDesc = R.id.payItemDesc;
   public static final int payItemName = R.id.payItemName;
   public static final int quickLoginLayout = R.id.quickLoginLayout;
   public static final int registerButton = R.id.registerButton;
   public static final int registerLayout = R.id.registerLayout;
   public static final int registerLinkButton = R.id.registerLinkButton;
   public static final int registerPasswordInput = R.id.registerPasswordInput;
   public static final int registerScrollView = R.id.registerScrollView;
   public static final int registerSubmitButton = R.id.registerSubmitButton;
   public static final int registerUsernameInput = R.id.registerUsernameInput;
   public static final int rememberPasswordBox = R.id.rememberPasswordBox;
   public static final int startGameButton = R.id.startGameButton;
   public static final int title = R.id.title;
   public static final int titleText = R.id.titleText;
   public static final int toastMessage = R.id.toastMessage;
   public static final int webView = R.id.webView;
}
