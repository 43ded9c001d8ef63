/*
 * Hosts a JavaScript-enabled sign-in page and gives it a bridge object named BriviRenGameAuth.
 * Through the bridge the page can hand back credentials, ask for Google sign-in, or close the
 * view. The bridge keeps the Context passed to the constructor and casts it to LauncherActivity on
 * every call, so the view must be created with that activity as its context. login decodes the
 * password, stores the username and token in settings, and then tells the activity that
 * credentials are saved and that the view should close, in that order.
 */
package br.com.briviren.game;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.briviren.game.helper.BlowfishHelper;

import com.selrerex.game.LauncherActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AuthWebView extends WebView {
    public AuthWebView(Context appContext) {
        super(appContext);
        // The bridge methods can only be called from page scripts, so JavaScript has to be
        // enabled.
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new AuthWebViewClient());
        AuthWebInterface authWebInterface = new AuthWebInterface();
        authWebInterface.context = appContext;
        addJavascriptInterface(authWebInterface, "BriviRenGameAuth");
    }

    public class AuthWebViewClient extends WebViewClient {
        @Override
        public final void onPageFinished(WebView view, String url) {
            // The view is made visible after each page finishes loading.
            view.setVisibility(View.VISIBLE);
            super.onPageFinished(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false keeps every navigation inside this WebView instead of handing the
            // URL to another app.
            return false;
        }
    }

    public class AuthWebInterface {
        public Context context;

        @JavascriptInterface
        public void login(String username, String password) {
            // The password arrives Base64-encoded and Blowfish-encrypted; on failure it is kept as given.
            try {
                // The key is copied into a fixed 56-byte array. If the helper's key is shorter,
                // indexing throws, the catch runs, and the password is stored exactly as received.
                byte[] dKey = new byte[56];
                for (int i = 0; i < 56; i++) {
                    dKey[i] = (byte) (BlowfishHelper.LOGIN_PASSWORD_KEY[i] & 0xFF);
                }

                SecretKeySpec key = new SecretKeySpec(dKey, "Blowfish");
                // With NoPadding the Base64-decoded bytes must be a multiple of the 8-byte
                // Blowfish block. Any other length makes doFinal throw, which also leaves the
                // password as received.
                Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, key);

                byte[] encodedBytes = Base64.decode(password, Base64.DEFAULT);
                byte[] decodedBytes = cipher.doFinal(encodedBytes);
                String decodedPassword = new String(decodedBytes);

                // trim strips trailing NUL and whitespace characters that fill out the last block.
                password = decodedPassword.trim();
            } catch (Exception e) {
                e.printStackTrace();
            }

            LauncherActivity launcherContext = (LauncherActivity) context;
            BriviRenApplication.SettingWrapperSetValue("authentication_username", username);
            BriviRenApplication.SettingWrapperSetValue("authentication_token", password);
            launcherContext.onCredentialsSaved();
            launcherContext.onAuthenticationWebViewCloseButton();
        }

        @JavascriptInterface
        public void googleSignInRequest() {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                    .requestEmail()
                    .requestProfile()
                    .build();

            GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this.context, gso);
            // Signing out first clears any cached account, so the account picker is shown again
            // instead of silently reusing the last account.
            googleSignInClient.signOut();

            Intent signInIntent = googleSignInClient.getSignInIntent();
            LauncherActivity launcherContext = (LauncherActivity) this.context;
            // Request code 1 identifies this sign-in result in the activity's result handling.
            launcherContext.startActivityForResult(signInIntent, 1);
        }

        @JavascriptInterface
        public void close() {
            LauncherActivity launcherContext = (LauncherActivity) context;
            // Unlike login, close stores nothing; it only asks the activity to dismiss the view.
            launcherContext.onAuthenticationWebViewCloseButton();
        }
    }
}
