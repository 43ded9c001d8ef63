/*
 * Tests the launcher's login flow under Robolectric by playing the login page's part in Java,
 * since Robolectric's web view runs no script. Each test starts a launcher through the harness and
 * clicks a launcher button to open the authentication frame. It then calls the object the page
 * registered as its script interface. loginPage and assertClosed check the two screen states the
 * flow moves between: the frame shown with the web view as its first child and Start Game hidden,
 * or the frame hidden and emptied with Start Game shown. Saved login values are read back through
 * BriviRenApplication's setting wrapper. The Google test feeds a sign-in result back into the
 * activity and inspects the JavaScript it evaluates on the page.
 */
package com.selrerex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import br.com.briviren.game.AuthWebView;
import br.com.briviren.game.BriviRenApplication;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 9 and 10: the login web view, its script interface, logout and Google sign-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * A new harness and launcher are made for each test in setUp, and tearDown stops the harness.
     */
    private LauncherHarness harness;
    private LauncherActivity launcher;

    @Before
    public void setUp() throws Exception {
        harness = new LauncherHarness();
        launcher = harness.startReady();
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    /**
     * Asserts that the login frame is open before returning its web view. Child 0 is cast, so the
     * page must be the frame's first child, or the cast throws.
     */
    private AuthWebView loginPage() {
        ViewGroup frame = launcher.findViewById(R.id.authenticationFrameLayout);
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals(View.INVISIBLE, launcher.findViewById(R.id.startGameButton).getVisibility());
        return (AuthWebView) frame.getChildAt(0);
    }

    /**
     * The shadow records addJavascriptInterface calls, so this returns whatever the launcher
     * registered under the name BriviRenGameAuth. Calling its methods stands in for the page's own
     * script.
     */
    private static AuthWebView.AuthWebInterface script(AuthWebView page) {
        return (AuthWebView.AuthWebInterface) shadowOf(page).getJavascriptInterface("BriviRenGameAuth");
    }

    /**
     * buttonText is a string resource id: the test passes the logout label after a login and the
     * login label after a logout.
     */
    private void assertClosed(int buttonText) {
        assertEquals(View.INVISIBLE, launcher.findViewById(R.id.authenticationFrameLayout).getVisibility());
        assertEquals(0, ((ViewGroup) launcher.findViewById(R.id.authenticationFrameLayout)).getChildCount());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.startGameButton).getVisibility());
        assertEquals(launcher.getString(buttonText), ((TextView) launcher.findViewById(R.id.authenticationButton)).getText().toString());
    }

    @Test
    public void pageLoginSavesTheTokenAndLogoutClearsIt() throws Exception {
        // Start Game leads to the login page here, which loginPage then asserts is open.
        launcher.findViewById(R.id.startGameButton).performClick();
        AuthWebView page = loginPage();
        String url = shadowOf(page).getLastLoadedUrl();
        // The URL must begin with the harness server's address followed by
        // /?app-platform=android&. The trailing & means more query parameters follow.
        assertTrue(url, url.startsWith(harness.server.url() + "/?app-platform=android&"));
        assertTrue(url, url.contains("&build=1&lang=en&"));
        script(page).login("player", "token-player");
        assertEquals("player", BriviRenApplication.SettingWrapperGetValue("authentication_username"));
        assertEquals("token-player", BriviRenApplication.SettingWrapperGetValue("authentication_token"));
        assertClosed(R.string.scene_loading_logout_button);

        // With a token saved, the authentication button logs out. The token is set to an empty
        // string, and the login page opens again, so close is called to dismiss it.
        launcher.findViewById(R.id.authenticationButton).performClick();
        assertEquals("", BriviRenApplication.SettingWrapperGetValue("authentication_token"));
        script(loginPage()).close();
        assertClosed(R.string.scene_loading_login_button);
    }

    /** Records what is asked of web content debugging, which Robolectric's web view keeps nowhere. */
    @Implements(WebView.class)
    public static class WebViewDebugging extends ShadowWebView {
        /**
         * This is a Boolean rather than a boolean, so null can mean setWebContentsDebuggingEnabled
         * was never called.
         */
        static Boolean enabled;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean on) {
            enabled = on;
        }
    }

    @Test
    @Config(shadows = WebViewDebugging.class)
    public void loginPageOfAReleaseBuildIsClosedToRemoteDebugging() throws Exception {
        // The static field outlives each test, so it is reset here; a value left by an earlier
        // test could otherwise satisfy the check.
        WebViewDebugging.enabled = null;
        launcher.findViewById(R.id.authenticationButton).performClick();
        loginPage();
        // The result must be FALSE, not null: opening the page has to call the method and ask for
        // debugging off.
        assertEquals(Boolean.FALSE, WebViewDebugging.enabled);
    }

    @Test
    public void googleSignInResultIsHandedBackToThePage() throws Exception {
        launcher.findViewById(R.id.authenticationButton).performClick();
        AuthWebView page = loginPage();
        // Asks the launcher, through the page's interface, to start Google sign-in; the shadow
        // records the resulting startActivityForResult instead of running it.
        script(page).googleSignInRequest();
        ShadowActivity.IntentForResult request = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);

        // The tokenId and givenName here are the two values looked for in the evaluated script
        // below.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"tokenId\":\"id-token-1\",\"givenName\":\"Ana\","
                + "\"expirationTime\":4102444800,\"obfuscatedIdentifier\":\"ana\",\"grantedScopes\":[]}");
        // Returns RESULT_OK with the account for the recorded request intent, as if the sign-in
        // activity had finished.
        shadowOf(launcher).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        // The page receives the result only as evaluated JavaScript, so the last evaluated script
        // is checked for the callback name and for both account values as the launcher writes
        // them.
        String script = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("BriviRenGameAuth.googleLoginRequestCallback"));
        assertTrue(script, script.contains("idToken: \"id-token-1\""));
        assertTrue(script, script.contains("givenName: \"Ana\""));
    }
}
