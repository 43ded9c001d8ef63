/*
 * Robolectric tests of the game screen that the launcher's start button opens. setUp logs in,
 * waits for a ready launcher, clicks start and builds MainActivity from the intent the launcher
 * fired, with the device reporting OpenGL ES 3.0. frame() drives the engine: it writes one action
 * code to the file named by engine.actions, draws a frame and drains the main looper, after which
 * tests check the loaded page, dialogs, toasts and the engine log.
 */
package com.selrerex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import br.com.briviren.game.BriviRenApplication;
import br.com.briviren.game.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11 to 13: starting the game, the engine's frame actions and touch input. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    private LauncherHarness harness;
    private LauncherActivity launcher;
    private ActivityController<MainActivity> gameController;
    private MainActivity game;
    private File actions;

    @Before
    public void setUp() throws Exception {
        harness = new LauncherHarness();
        actions = File.createTempFile("actions", ".txt");
        actions.deleteOnExit();
        System.setProperty("engine.actions", actions.getPath());
        ConfigurationInfo gles = new ConfigurationInfo();
        // 0x30000 is OpenGL ES 3.0 in ConfigurationInfo's encoding, which the first test sees as
        // glVersion 3.
        gles.reqGlEsVersion = 0x30000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);
        LauncherHarness.login("player", "token-player");
        launcher = harness.startReady();
        launcher.findViewById(R.id.startGameButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The launcher starts the game by intent, so the test takes that intent and builds
        // MainActivity from it with full lifecycle setup.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        gameController = Robolectric.buildActivity(MainActivity.class, next).setup();
        game = gameController.get();
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    private void frame(long code) throws Exception {
        Files.write(actions.toPath(), ("0x" + Long.toHexString(code) + "\n").getBytes());
        game.renderer.onDrawFrame(null);
        // Draining the main looper lets the UI work of the frame finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View content() {
        return game.findViewById(R.id.main_content);
    }

    private String page() {
        return shadowOf((WebView) game.findViewById(R.id.main_content_webview)).getLastLoadedUrl();
    }

    @Test
    public void startGameHandsTheVersionAndDeviceToTheEngineAndOpensTheGameScreen() throws Exception {
        // The last SetGameVersion value is 0 here; the update test with a test-server build
        // expects 1.
        assertTrue(harness.engineLog().contains("SetGameVersion(1.0.0, 1, 0)"));
        assertTrue(harness.engineLog().contains("SetHardwareId("));
        assertTrue(launcher.isFinishing());
        assertEquals(launcher.getResources().getDisplayMetrics().widthPixels, BriviRenApplication.WindowWidthFixed);
        // With no resolution action yet, the render width starts at the minimum window width.
        assertEquals(BriviRenApplication.WindowMinimumWidth, BriviRenApplication.renderWidth, 0f);
        assertEquals(3, MainActivity.glVersion);
        assertTrue(game.glReady);
    }

    @Test
    public void gameScreenKeepsTheDeviceAwakeOnlyWhileItIsShown() throws Exception {
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        gameController.pause();
        assertFalse(wakeLock.isHeld());
        gameController.resume();
        assertTrue(wakeLock.isHeld());
        gameController.pause().stop().destroy();
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void pageActionsOpenTheirPagesAndTheCloseButtonHidesThem() throws Exception {
        frame(0x4);
        assertEquals(harness.server.url() + "/game-news/en", page());
        assertEquals(View.VISIBLE, content().getVisibility());
        ((ViewGroup) content()).getChildAt(1).performClick();
        assertEquals(View.INVISIBLE, content().getVisibility());
        assertEquals("about:blank", page());

        // The two wiki codes differ only by 0x100000000, and each must load a different wiki page.
        frame(0x100000005L);
        assertEquals("https://wiki-ex.sampleworld.example/", page());
        frame(0x5);
        assertEquals("https://wiki-blue.sampleworld.example/", page());

        frame(0x8);
        // The engine log holds the 64-hex-digit HMAC computed for the username; the coupon page
        // must carry that same value as its sign parameter.
        Matcher hmac = Pattern.compile("GetHMac\\(player\\) = ([0-9a-f]{64})").matcher(harness.engineLog());
        assertTrue(hmac.find());
        assertEquals(harness.server.url() + "/coupon-redeem/en?username=player&sign=" + hmac.group(1), page());
    }

    @Test
    public void resolutionActionPicksTheHighOrLowSize() throws Exception {
        // Halving the minimum makes the high and low sizes differ, otherwise either choice would
        // pass the asserts.
        BriviRenApplication.WindowMinimumWidth = BriviRenApplication.WindowMaximumWidth / 2;
        BriviRenApplication.WindowMinimumHeight = BriviRenApplication.WindowMaximumHeight / 2;
        frame(0x100000006L);
        assertEquals(BriviRenApplication.WindowMaximumWidth, BriviRenApplication.renderWidth, 0f);
        frame(0x6);
        assertEquals(BriviRenApplication.WindowMinimumHeight, BriviRenApplication.renderHeight, 0f);
    }

    @Test
    public void keyboardActionReturnsTheTypedTextEvenWhenEmpty() throws Exception {
        // The non-ASCII word checks that a byte length, not a char count, is passed: getBytes uses
        // the default charset, so under UTF-8 olá gives 4 bytes for 3 chars, and the empty string
        // gives 0.
        for (String typed : new String[]{"olá", ""}) {
            frame(0x1000000001L);
            EditText input = ShadowDialog.getLatestDialog().findViewById(R.id.input);
            input.setText(typed);
            input.onEditorAction(EditorInfo.IME_ACTION_DONE);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(harness.engineLog().contains("KeyboardResultUnicode(" + typed + ", " + typed.getBytes().length + ")"));
            assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void captchaActionSendsAFreshTokenOrFail() throws Exception {
        frame(0x7);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A positive answer must send a 36-character token of hex digits and dashes with 36 as its
        // length; the log doubles as the failure message.
        assertTrue(harness.engineLog(), harness.engineLog().matches("(?s).*HCaptchaResultToken\\([0-9a-f-]{36}, 36\\).*"));
        frame(0x7);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A negative answer sends FAIL with length 4.
        assertTrue(harness.engineLog().contains("HCaptchaResultToken(FAIL, 4)"));
    }

    @Test
    public void nothingActionShowsNothingAndAnUnknownCodeAToast() throws Exception {
        frame(0x3);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, content().getVisibility());
        frame(0x9);
        assertEquals("Java Callback Unknown: 9", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void touchReachesTheEngineInGameCoordinates() throws Exception {
        View surface = game.glSurfaceView;
        // the launcher measured a wider window than the view, as with a display cutout
        BriviRenApplication.WindowWidthFixed = surface.getWidth() * 2;
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 200, 0));
        // Expected engine coordinates scale the view position by window size over view size; with
        // the window twice the view width, x 100 maps to 200.0.
        float x = BriviRenApplication.WindowWidthFixed * 100f / surface.getWidth();
        float y = BriviRenApplication.WindowHeightFixed * 200f / surface.getHeight();
        String down = String.format("on_touch_press(1, %.1f, %.1f, 0.0, 0.0)", x, y);
        String up = String.format("on_touch_press(2, %.1f, %.1f, 0.0, 0.0)", x, y);
        // The log may fill after dispatch returns, so the test polls for the release line, then
        // checks the press line.
        LauncherHarness.waitFor(() -> {
            try {
                return harness.engineLog().contains(up);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(harness.engineLog().contains(down));
    }
}
