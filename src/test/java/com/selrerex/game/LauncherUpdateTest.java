/*
 * Robolectric tests of how the launcher brings game files up to the served head commit c2, and of
 * what halts it. Each test starts a fresh harness, shapes server answers through server.overrides
 * and the network type, then checks file contents, the saved CurrentCommit, request counts and
 * dialogs. A null override makes the server fail that file, which the retry tests rely on.
 */
package com.selrerex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2, 3, 8 and 16: updating the game's files, and what stops an update. */
@RunWith(RobolectricTestRunner.class)
public class LauncherUpdateTest {
    /**
     * A whole request line ready for count; README_BLOB omits the GET prefix because it also
     * serves as an override key.
     */
    private static final String MAP_BLOB = "GET /blobs/10/109ac809b68be2431c517599bf0b9de2.jpg";
    private static final String README_BLOB = "blobs/3a/3a748bb04bc25869800f96712a4862e4.jpg";
    /**
     * The readme text of the head commit, which a finished update must leave on disk.
     */
    private static final String README_V2 = "Welcome to the game, version 2.\n";
    private LauncherHarness harness;

    @Before
    public void setUp() throws Exception {
        harness = new LauncherHarness();
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    @Test
    public void freshInstallDownloadsTheFullTreeAndSavesTheCommit() throws Exception {
        harness.startReady();
        // With no saved commit the launcher installs from the full tree; both files must match
        // exactly and the stage text must read as ready.
        assertEquals(README_V2, LauncherHarness.read(LauncherHarness.gameFile("readme.txt")));
        assertEquals("MAPDATA 0101 1010 0110\n", LauncherHarness.read(LauncherHarness.gameFile("map.dat")));
        assertEquals("c2", LauncherHarness.launcherPrefs().getString("CurrentCommit", ""));
        assertEquals("Ready to play", harness.stage());
    }

    @Test
    public void incrementalUpdateConsolidatesTheCommitChainAndSkipsUnchangedFiles() throws Exception {
        // From c0 the launcher must fetch commit_c2 and commit_c1 once each instead of the full
        // tree.
        LauncherHarness.launcherPrefs().edit().putString("CurrentCommit", "c0").commit();
        // map.dat is seeded with its head content, so its blob must not be fetched; old.txt is not
        // in the head and must be removed.
        LauncherHarness.write("map.dat", "MAPDATA 0101 1010 0110\n");
        LauncherHarness.write("old.txt", "left over");
        harness.startReady();
        assertEquals(1, harness.count("GET /commit_c2.json"));
        assertEquals(1, harness.count("GET /commit_c1.json"));
        assertEquals(0, harness.count("GET /full_file_tree.json"));
        assertEquals(0, harness.count(MAP_BLOB));
        assertEquals(README_V2, LauncherHarness.read(LauncherHarness.gameFile("readme.txt")));
        assertFalse(LauncherHarness.gameFile("old.txt").exists());
        assertEquals("c2", LauncherHarness.launcherPrefs().getString("CurrentCommit", ""));
    }

    @Test
    public void repairDownloadsAgainOnlyTheFilesWhoseMd5Differs() throws Exception {
        LauncherActivity launcher = harness.startReady();
        LauncherHarness.write("readme.txt", "damaged");
        launcher.findViewById(R.id.repairButton).performClick();
        // Confirming the repair dialog disables start until the repair ends.
        LauncherHarness.press(LauncherHarness.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(launcher.findViewById(R.id.startGameButton).isEnabled());
        LauncherHarness.waitFor(() -> launcher.findViewById(R.id.startGameButton).isEnabled());
        assertEquals(README_V2, LauncherHarness.read(LauncherHarness.gameFile("readme.txt")));
        // The full tree is fetched once by the install and once by the repair, while the map blob,
        // whose MD5 still matches, is fetched only during the install.
        assertEquals(2, harness.count("GET /full_file_tree.json"));
        assertEquals(1, harness.count(MAP_BLOB));
    }

    @Test
    public void testServerBuildReadsTheTestServerAndAsksForANewerApk() throws Exception {
        // A settings entry with ts 1 is expected to move commit reads under /test/, pass 1 as the
        // last SetGameVersion value and bring up the outdated-APK dialog.
        harness.server.overrides.put("game_settings.json", "{\"version\":[{\"build\":1,\"platform\":\"android\",\"ts\":1}]}");
        LauncherActivity launcher = harness.start();
        AlertDialog dialog = LauncherHarness.dialog();
        assertEquals(launcher.getString(R.string.warning_olddated_apk_version_title), LauncherHarness.title(dialog));
        assertEquals(1, harness.count("GET /test/commit_head.json"));
        assertTrue(harness.engineLog().contains("SetGameVersion(1.0.0, 1, 1)"));
        LauncherHarness.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Accepting opens a view intent and closes the launcher.
        assertEquals(Intent.ACTION_VIEW, shadowOf(launcher).getNextStartedActivity().getAction());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void badAnswersAndServerErrorsAreAskedAgainUntilTheServerAnswers() throws Exception {
        harness.server.overrides.put("game_settings.json", null);
        // A truncated JSON body is the bad-answer case; game_settings gets a server error instead.
        harness.server.overrides.put("commit_head.json", "{\"head\":");
        // the launcher asks again from its main thread, so the server mends itself after the second ask
        new Thread(() -> {
            try {
                for (String name : new String[]{"game_settings", "commit_head.json"}) {
                    while (harness.count("GET /" + name) < 2) {
                        Thread.sleep(5);
                    }
                    // Requests are counted by name prefix, while override keys carry .json.
                    harness.server.overrides.remove(name.endsWith(".json") ? name : name + ".json");
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }).start();
        LauncherActivity launcher = harness.start();
        LauncherHarness.waitFor(() -> launcher.findViewById(R.id.startGameButton).isEnabled());
        // At least two asks each show that both failures were retried rather than fatal.
        assertTrue(harness.count("GET /game_settings") >= 2);
        assertTrue(harness.count("GET /commit_head.json") >= 2);
        assertEquals("c2", LauncherHarness.launcherPrefs().getString("CurrentCommit", ""));
    }

    @Test
    public void wifiLostBeforeARetriedDownloadIsWaitedForWithoutFreezingTheScreen() throws Exception {
        // The readme blob fails, so its download is retried.
        harness.server.overrides.put(README_BLOB, null);
        LauncherActivity launcher = harness.start();
        LauncherHarness.waitFor(() -> harness.count("GET /" + README_BLOB) >= 1);
        // Switching to mobile data before the override is lifted means the retry must wait for
        // Wi-Fi.
        LauncherHarness.network(ConnectivityManager.TYPE_MOBILE);
        harness.server.overrides.remove(README_BLOB);
        // The ask count at the switch; no new ask may happen while only mobile data is up.
        long asked = harness.count("GET /" + README_BLOB);
        // should the screen stand still waiting for Wi-Fi, this brings it back after 5 s
        AtomicBoolean waiting = new AtomicBoolean(true);
        Thread guard = new Thread(() -> {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                return;
            }
            if (waiting.get()) {
                LauncherHarness.network(ConnectivityManager.TYPE_WIFI);
            }
        });
        guard.setDaemon(true);
        guard.start();
        long until = SystemClock.uptimeMillis() + 3000;
        // Steps the looper until 3000 ms of its clock have passed, about 60 turns of 50 ms,
        // recording the longest real turn.
        long longest = LauncherHarness.longestTurnUntil(() -> SystemClock.uptimeMillis() >= until);
        waiting.set(false);
        assertTrue("the screen stood still for " + longest + " ms", longest < 1000);
        // No retry went out over mobile data.
        assertEquals(asked, harness.count("GET /" + README_BLOB));
        LauncherHarness.network(ConnectivityManager.TYPE_WIFI);
        // Back on Wi-Fi the retried download completes.
        LauncherHarness.waitFor(() -> launcher.findViewById(R.id.startGameButton).isEnabled());
        assertEquals(README_V2, LauncherHarness.read(LauncherHarness.gameFile("readme.txt")));
    }

    @Test
    public void mobileDataAsksBeforeDownloadingAndGoesOnWhenAllowed() throws Exception {
        LauncherHarness.network(ConnectivityManager.TYPE_MOBILE);
        LauncherActivity launcher = harness.start();
        AlertDialog dialog = LauncherHarness.dialog();
        // On mobile data the launcher must ask before fetching any blob.
        assertEquals(launcher.getString(R.string.warning_download_without_wifi_title), LauncherHarness.title(dialog));
        assertEquals(0, harness.count(MAP_BLOB));
        LauncherHarness.press(dialog, DialogInterface.BUTTON_POSITIVE);
        LauncherHarness.waitFor(() -> launcher.findViewById(R.id.startGameButton).isEnabled());
        assertEquals(README_V2, LauncherHarness.read(LauncherHarness.gameFile("readme.txt")));
    }

    @Test
    public void refusingMobileDataOrAPermissionStopsTheLauncher() throws Exception {
        LauncherHarness.network(ConnectivityManager.TYPE_MOBILE);
        LauncherActivity launcher = harness.start();
        LauncherHarness.press(LauncherHarness.dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(launcher.getString(R.string.error_cannot_start_without_update), ShadowToast.getTextOfLatestToast());
        assertTrue(launcher.isFinishing());
        // Refusing must leave no game file behind.
        assertFalse(LauncherHarness.gameFile("readme.txt").exists());

        LauncherActivity second = harness.start();
        // Request code 1 with READ_PHONE_STATE denied must show the permission error and close the
        // launcher.
        second.onRequestPermissionsResult(1, new String[]{"android.permission.READ_PHONE_STATE"}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(second.getString(R.string.error_permission_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(second.isFinishing());
    }
}
