/*
 * The program's start. Robolectric is the Android host here: this starts the stand-in server
 * (the native engine stand-in loads with the application), builds the launcher through its real
 * lifecycle and prints each screen state it reaches. When no login is saved it answers the login
 * page as that page's script would, through the web view's JavaScript interface, since the host's
 * web view runs no script. Then it presses Start Game, opens the game screen and draws frames by
 * calling the renderer as the GL thread would (the host draws none).
 * Arguments: [data folder] [engine action file] [username] [token] [install referrer]
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import br.com.briviren.game.AuthWebView;
import br.com.briviren.game.BriviRenApplication;
import br.com.briviren.game.MainActivity;
import br.com.briviren.game.R;
import com.google.firebase.provider.FirebaseInitProvider;
import com.selrerex.game.LauncherActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private String last = "";

    public static void main(String[] args) throws Exception {
        String[] keys = {"start.data", "start.actions", "start.username", "start.token", "start.referrer"};
        for (int i = 0; i < args.length && i < keys.length; i++) {
            System.setProperty(keys[i], args[i]);
        }
        // the engine takes each action off its file, so it gets a copy
        File actions = File.createTempFile("actions", ".txt");
        actions.deleteOnExit();
        Files.copy(new File(System.getProperty("start.actions", "stubs/data/actions.txt")).toPath(), actions.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("engine.actions", actions.getPath());
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private void show(String state) {
        if (!state.equals(last)) {
            System.out.println(state);
            last = state;
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            return " | dialog: " + shadowOf(dialog).getTitle() + " - " + ((TextView) dialog.findViewById(android.R.id.message)).getText();
        }
        return " | dialog: " + (dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getTitle() + " - " + shadowOf((AlertDialog) dialog).getMessage() : dialog.getClass().getSimpleName());
    }

    private void launcherState(LauncherActivity launcher) {
        View root = launcher.getWindow().getDecorView();
        StringBuilder buttons = new StringBuilder();
        for (int id : new int[]{R.id.startGameButton, R.id.authenticationButton, R.id.repairButton, R.id.languageButton, R.id.routeButton}) {
            View button = root.findViewById(id);
            if (button.getVisibility() == View.VISIBLE) {
                buttons.append(' ').append(((TextView) button).getText()).append(button.isEnabled() ? "" : " (off)").append(',');
            }
        }
        show("launcher: " + text(root, R.id.currentStage) + " " + text(root, R.id.currentPercent) + " | " + text(root, R.id.textGameVersion) + " | buttons:" + buttons + dialog());
    }

    private static void idleUntil(BooleanSupplier done, Runnable print) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            print.run();
            Thread.sleep(10);
        }
        print.run();
    }

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer(new File(System.getProperty("start.data", "stubs/data")));
        server.configure();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PlayStoreReferrer.install(RuntimeEnvironment.getApplication(), System.getProperty("start.referrer", "utm_source=start"));
        ConfigurationInfo gles = new ConfigurationInfo();
        gles.reqGlEsVersion = 0x30000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);

        // Android installs the manifest's content providers at process start; Robolectric leaves that to the host
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "br.com.briviren.game.firebaseinitprovider");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View start = launcher.findViewById(R.id.startGameButton);
        idleUntil(start::isEnabled, () -> launcherState(launcher));
        start.performClick();
        ViewGroup frame = launcher.findViewById(R.id.authenticationFrameLayout);
        if (frame.getChildCount() > 0 && frame.getChildAt(frame.getChildCount() - 1) instanceof AuthWebView) {
            WebView login = (WebView) frame.getChildAt(frame.getChildCount() - 1);
            show("login page: " + shadowOf(login).getLastLoadedUrl());
            ((AuthWebView.AuthWebInterface) shadowOf(login).getJavascriptInterface("BriviRenGameAuth"))
                    .login(System.getProperty("start.username", "player"), System.getProperty("start.token", "token-player"));
            idleUntil(() -> start.getVisibility() == View.VISIBLE && start.isEnabled(), () -> launcherState(launcher));
            start.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        launcherState(launcher);

        MainActivity game = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        show("game screen: window " + BriviRenApplication.WindowWidthFixed + "x" + BriviRenApplication.WindowHeightFixed
                + ", render " + (int) BriviRenApplication.renderWidth + "x" + (int) BriviRenApplication.renderHeight + ", GL ES " + MainActivity.glVersion);
        game.renderer.onSurfaceCreated(null, null);
        game.renderer.onSurfaceChanged(null, (int) BriviRenApplication.renderWidth, (int) BriviRenApplication.renderHeight);
        for (int i = 0; i < 30 && !game.isFinishing(); i++) {
            game.renderer.onDrawFrame(null);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            WebView content = game.findViewById(R.id.main_content_webview);
            String page = game.findViewById(R.id.main_content).getVisibility() == View.VISIBLE ? " | page: " + shadowOf(content).getLastLoadedUrl() : "";
            String toast = ShadowToast.getTextOfLatestToast() == null ? "" : " | toast: " + ShadowToast.getTextOfLatestToast();
            show("game screen: render " + (int) BriviRenApplication.renderWidth + "x" + (int) BriviRenApplication.renderHeight + page + toast + dialog());
        }
        server.stop();
    }
}
