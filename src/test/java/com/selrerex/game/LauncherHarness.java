/*
 * Joins the server built from stubs/data with a Robolectric LauncherActivity, plus static
 * shortcuts for settings, game files, dialogs and the main looper. The constructor must run before
 * any launcher is built: it sets up the server, points engine.log at a temp file and reports an
 * active Wi-Fi network. Waits go through longestTurnUntil, which steps the main looper in short
 * slices so background work can finish between them.
 */
package com.selrerex.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.briviren.game.BriviRenApplication;
import com.google.firebase.provider.FirebaseInitProvider;

import host.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Starts the stand-in server and the launcher the way the program joins them. */
class LauncherHarness {
    final StandInServer server;
    /**
     * Temp file whose path goes into engine.log; engineLog() rereads it whole on each call.
     */
    final File engineLog;
    ActivityController<LauncherActivity> controller;

    LauncherHarness() throws Exception {
        server = new StandInServer(new File("stubs/data"));
        server.configure();
        engineLog = File.createTempFile("engine", ".log");
        engineLog.deleteOnExit();
        System.setProperty("engine.log", engineLog.getPath());
        // Each harness starts on Wi-Fi, so downloads run without the mobile-data prompt.
        network(ConnectivityManager.TYPE_WIFI);
        // Android installs the manifest's content providers at process start
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "br.com.briviren.game.firebaseinitprovider");
    }

    static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with a connected one of the given type; tests switch between
        // Wi-Fi and mobile with it.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    static SharedPreferences launcherPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("BriviRenLauncher", Context.MODE_PRIVATE);
    }

    static void login(String username, String token) {
        BriviRenApplication.SettingWrapperSetValue("authentication_username", username);
        BriviRenApplication.SettingWrapperSetValue("authentication_token", token);
    }

    static File gameFile(String name) {
        // Game files live under data/ in the app's external files directory.
        return new File(BriviRenApplication.GetExternalPath() + "data/" + name);
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void write(String name, String text) throws Exception {
        File file = gameFile(name);
        // Creates missing parent folders so files can be seeded before the launcher has made them.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    LauncherActivity start() {
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        return controller.get();
    }

    LauncherActivity startReady() throws InterruptedException {
        LauncherActivity launcher = start();
        // The ready signal is the start button turning enabled.
        waitFor(() -> launcher.findViewById(R.id.startGameButton).isEnabled());
        return launcher;
    }

    String stage() {
        return ((TextView) controller.get().findViewById(R.id.currentStage)).getText().toString();
    }

    static AlertDialog dialog() throws InterruptedException {
        // Waits for the newest dialog to be a showing AlertDialog, skipping other dialog kinds.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Drains the main looper so the button's handler has finished on return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    long count(String request) {
        // Prefix match, so GET /game_settings also counts requests for game_settings.json.
        return server.requests.stream().filter(r -> r.startsWith(request)).count();
    }

    String engineLog() throws Exception {
        return read(engineLog);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        longestTurnUntil(condition);
    }

    /** Runs the main looper until the condition holds; returns the longest of its turns in ms. */
    static long longestTurnUntil(BooleanSupplier condition) throws InterruptedException {
        // The 60 s deadline is wall-clock time, while each turn advances the looper's own clock by
        // 50 ms.
        long end = System.currentTimeMillis() + 60000;
        long longest = 0;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            long start = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            // Only wall time inside a turn counts, so turns of 3, 40 and 12 ms return 40, and a
            // condition already true returns 0.
            longest = Math.max(longest, System.currentTimeMillis() - start);
            // The short sleep gives background threads time between turns.
            Thread.sleep(10);
        }
        return longest;
    }

    void stop() {
        server.stop();
    }
}
