/*
 * Robolectric tests of the launcher's maintenance notice, status retries, session check and the
 * route and language dialogs, each run against a fresh LauncherHarness whose server is stopped
 * afterwards. Tests change server answers through server.overrides, preset settings through
 * BriviRenApplication, and read results from the request log, saved settings, dialog text and
 * toasts.
 */
package com.selrerex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.briviren.game.BriviRenApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 to 7: maintenance, the session check, the route and language selectors. */
@RunWith(RobolectricTestRunner.class)
public class LauncherFlowTest {
    private LauncherHarness harness;

    @Before
    public void setUp() throws Exception {
        harness = new LauncherHarness();
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    private static String buttonText(LauncherActivity launcher) {
        return ((TextView) launcher.findViewById(R.id.authenticationButton)).getText().toString();
    }

    private static AlertDialog pick(AlertDialog dialog, int position) {
        // Clicks the row at position, passing no view and the position as row id.
        dialog.getListView().performItemClick(null, position, position);
        return dialog;
    }

    @Test
    public void maintenanceShowsTheMessageInTheDisplayLanguageAndCloses() throws Exception {
        LauncherHarness.launcherPrefs().edit().putString("CurrentCommit", "c2").commit();
        // Display language vn is expected to pick the msg_vi text from the maintenance answer.
        BriviRenApplication.SettingWrapperSetValue("display_language", "vn");
        harness.server.overrides.put("maintenance_android.json", "{\"is_maintenance\":true,\"msg_en\":\"Down\",\"msg_pt\":\"Fora\",\"msg_vi\":\"B\u1ea3o tr\u00ec\"}");
        LauncherActivity launcher = harness.start();
        AlertDialog dialog = LauncherHarness.dialog();
        assertEquals(launcher.getString(R.string.warning_maintenance_title), LauncherHarness.title(dialog));
        assertEquals("B\u1ea3o tr\u00ec", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The file tree must not be fetched while the game is in maintenance.
        assertEquals(0, harness.count("GET /full_file_tree.json"));
        LauncherHarness.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void statusServerDownIsAskedAgainWithoutFreezingTheScreen() throws Exception {
        LauncherHarness.launcherPrefs().edit().putString("CurrentCommit", "c2").commit();
        // A null override makes the status file fail, the server-down case of the test name.
        harness.server.overrides.put("maintenance_android.json", null);
        LauncherActivity launcher = harness.start();
        // Runs the looper until the status file has been asked at least three times; every turn
        // must end within a second, so retries must not block the main thread.
        long longest = LauncherHarness.longestTurnUntil(() -> harness.count("GET /maintenance_android") >= 3);
        assertTrue("the screen stood still for " + longest + " ms", longest < 1000);
        // Once the status file answers again the launcher must reach the ready state.
        harness.server.overrides.remove("maintenance_android.json");
        LauncherHarness.waitFor(() -> launcher.findViewById(R.id.startGameButton).isEnabled());
    }

    @Test
    public void rejectedSessionClearsTheSavedLogin() throws Exception {
        LauncherHarness.login("player", "stale-token");
        LauncherActivity launcher = harness.startReady();
        // One rejected check is enough: the token is cleared to empty and the button offers login
        // again.
        assertEquals(1, harness.count("POST /auth/check-game-session"));
        assertEquals("", BriviRenApplication.SettingWrapperGetValue("authentication_token"));
        assertEquals(launcher.getString(R.string.scene_loading_login_button), buttonText(launcher));
    }

    @Test
    public void unreachableSessionCheckIsTriedFourTimesThenKeepsTheLogin() throws Exception {
        // Points the session check at port 1 on the loopback address, which the test expects to be
        // unreachable.
        System.setProperty("launcher.mobileApiHost", "http://127.0.0.1:1");
        LauncherHarness.login("player", "token-player");
        LauncherActivity launcher = harness.startReady();
        // Failed attempts are counted in CheckGameSessionCount; after four the launcher gives up
        // and, unlike a rejection, keeps the saved token and shows logout.
        assertEquals(4, launcher.CheckGameSessionCount);
        assertEquals("token-player", BriviRenApplication.SettingWrapperGetValue("authentication_token"));
        assertEquals(launcher.getString(R.string.scene_loading_logout_button), buttonText(launcher));
    }

    @Test
    public void routeSelectorListsTheMeasuredRoutesAndSavesTheChoice() throws Exception {
        LauncherActivity launcher = harness.startReady();
        launcher.findViewById(R.id.routeButton).performClick();
        ListAdapter items = LauncherHarness.dialog().getListView().getAdapter();
        // Automatic plus three measured routes; with no saved choice, Automatic carries the
        // current mark.
        assertEquals(4, items.getCount());
        assertEquals("Automatic (current)", items.getItem(0));
        // Measured routes show a name and a whole number of milliseconds, like BR (42 ms).
        assertTrue(String.valueOf(items.getItem(1)), String.valueOf(items.getItem(1)).matches("BR \\(\\d+ ms\\)"));
        // Position 2 is the US row; the setting stores its lowercase id while the toast shows the
        // display name.
        pick(LauncherHarness.dialog(), 2);
        assertEquals("us", BriviRenApplication.SettingWrapperGetValue("preferred_route_identifier"));
        assertEquals("Route selected: US", ShadowToast.getTextOfLatestToast());

        launcher.findViewById(R.id.routeButton).performClick();
        items = LauncherHarness.dialog().getListView().getAdapter();
        assertEquals("Automatic", items.getItem(0));
        assertTrue(String.valueOf(items.getItem(2)).endsWith(" (current)"));
        // Choosing Automatic stores an empty id.
        pick(LauncherHarness.dialog(), 0);
        assertEquals("", BriviRenApplication.SettingWrapperGetValue("preferred_route_identifier"));
    }

    @Test
    public void languageSelectorSavesTheChosenLanguage() throws Exception {
        LauncherActivity launcher = harness.startReady();
        // With nothing saved, the launcher is expected to write en as the display language.
        assertEquals("en", BriviRenApplication.SettingWrapperGetValue("display_language"));
        launcher.findViewById(R.id.languageButton).performClick();
        pick(LauncherHarness.dialog(), 1);
        assertEquals("br", BriviRenApplication.SettingWrapperGetValue("display_language"));
    }
}
