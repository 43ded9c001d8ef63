/*
 * Runs the launcher's startup pipeline. It detects a test-server build, compares the recorded
 * content commit with the server head, merges the commits in between into one action per file, and
 * checks local files by MD5. It then downloads what is missing or changed, records the new commit,
 * validates any saved login and checks maintenance. Finally it computes network routes and enables
 * the buttons. Each network step starts the next from its success callback, and most steps retry
 * themselves after a delay on error. Download counters, the action list and cached credentials are
 * fields shared by several steps.
 */
package com.selrerex.game;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import br.com.briviren.game.AuthWebView;
import br.com.briviren.game.BriviRenApplication;
import br.com.briviren.game.MainActivity;
import br.com.briviren.game.PlatformFileUtils;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.androidnetworking.interfaces.ParsedRequestListener;
import com.selrerex.game.helper.AndroidOS;
import com.selrerex.game.helper.BlowfishHelper;
import com.selrerex.game.helper.MD5;
import com.selrerex.game.launcher.Commit;
import com.selrerex.game.launcher.CommitFileData;
import com.selrerex.game.launcher.CommitHead;
import com.selrerex.game.launcher.GameSettings;
import com.selrerex.game.launcher.Maintenance;
import com.selrerex.game.waynetworktunneling.WayNetworkTunneling;
import com.selrerex.game.waynetworktunneling.WebSocketRouteEntry;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONObject;

public class LauncherActivity extends AppCompatActivity {
    /**
     * Service base URLs. Each can be overridden through a system property of the given name,
     * otherwise the literal default is used. CheckBuildTestServer may replace the two update hosts
     * at runtime, so requests read these fields rather than constants.
     */
    private String statusApiHost = System.getProperty("launcher.statusApiHost", "https://status.launcher-api.example/");
    private String mobileApiHost = System.getProperty("launcher.mobileApiHost", "https://webapi.launcher-api.example");
    private String updateHost = System.getProperty("launcher.updateHost", "https://update-primary.launcher-cdn.example");
    private String updateHostFileList = System.getProperty("launcher.updateHostFileList", "https://update-mobile-list.launcher-api.example");

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor sharedPreferencesEditor;
    /**
     * Set only when the user accepts the mobile-data dialog in ProcessUpdateActionList. While it
     * is false, MakeFileDownload holds each download until the active network is Wi-Fi.
     */
    private boolean canDownloadWithoutWifi;

    /**
     * Commit hash of the installed content as read from preferences. An empty string means no
     * content is recorded, and it makes GetRecursivelyCommitData fetch the full file tree instead
     * of a chain of commits.
     */
    private String currentCommit;
    private String currentVersion;
    private CommitHead commitHead;
    /**
     * Commits fetched while walking back from the head, so index 0 is the newest;
     * ConsolidateCommits reads it from the end to apply the oldest first.
     */
    private List<Commit> commitList;
    /**
     * One entry per client file after consolidation. Its indexes are the keys of
     * totalDownloadHelper and the arguments of MakeFileDownload, so the list must not change while
     * downloads run.
     */
    private List<CommitFileData> update_actions;
    /**
     * Root folder for game files; every local path is built under it and checked against it before
     * any delete or download.
     */
    private String externalPath;

    private ConnectivityManager connectivityManager;

    private TextView currentStage, currentPercent;
    private ProgressBar totalProgressBar;
    private String currentApkVersionName;
    private int currentApkVersionCode;
    private String displayLanguageCode;
    private String authenticationUsername;
    private String authenticationToken;
    /**
     * True when the server's game settings mark this APK build as a test-server build; passed to
     * native code together with the version.
     */
    private boolean isBuildTestServer;

    // Google Referrer
    private boolean googleInstall_instantExperienceLaunched;
    /**
     * Install referrer data. googlePlayReferrerInstall sets the defaults, then fills these from
     * cache or from the referrer service; they are sent with install statistics and in the login
     * URL.
     */
    private long googleInstall_appInstallTime;
    private long googleInstall_referrerClickTime;
    private String googleInstall_referrerUrl;

    private WebView authWebView;
    /**
     * Maps an action-list index to the bytes of that file already added to
     * totalFilesSizeDownloaded. Progress callbacks use it to add only the increase, and a failed
     * download uses it to subtract what it had counted.
     */
    private Map<Integer, Long> totalDownloadHelper;
    private int totalFilesToBeUpdated;
    /**
     * Sum of the compressed sizes of the files to fetch; it is the divisor of the progress
     * percentage.
     */
    private long totalFilesSizeToBeDownload;
    private int totalFilesUpdated;
    /**
     * Running byte total over all downloads, written by progress callbacks and read by the 50 ms
     * UI task.
     */
    private long totalFilesSizeDownloaded;
    private DecimalFormat decimalFormat;
    /**
     * Route list from the tunneling component. It stays null until CalculateRoute finishes, and
     * until then onRouteButton only offers the automatic choice.
     */
    private WebSocketRouteEntry[] webSocketRouteEntries;

    // Native
    private native void SetHardwareId(String hwId, boolean isProbablyEmulator);
    /**
     * Implemented in native code. StartGameActivity calls both methods before launching the game,
     * and CheckBuildTestServer calls SetGameVersion early when it detects a test build.
     */
    private native void SetGameVersion(String version, int versionCode, boolean isTestServer);

    /**
     * Last server check before route calculation: it either continues to CalculateRoute or blocks
     * the launcher with the maintenance message.
     */
    private boolean CheckMaintenance() {
        Log.d("Launcher", "Get Maintenance Status");
        currentStage.setText(getString(R.string.stage_maintenance));
        // The cache-bypass segment is the current time in milliseconds cast to int, so the URL
        // changes between requests and is not answered from a cache.
        AndroidNetworking.get(statusApiHost + "/maintenance_android/{cacheByPass}")
                .addPathParameter("cacheByPass", String.valueOf((int) System.currentTimeMillis()))
                .setPriority(Priority.LOW)
                .build()
                .getAsObject(Maintenance.class, new ParsedRequestListener<Maintenance>() {
                    @Override
                    public void onResponse(Maintenance maintenance) {
                        // Not in maintenance: continue to route calculation, which ends in
                        // SetLauncherReady.
                        if (!maintenance.isIs_maintenance()) {
                            CalculateRoute();
                        } else {
                            String msg = "";
                            // Chooses the message by language code. "vi" or "vn" give the
                            // Vietnamese text and "en" or "zh" the English text. Any other code,
                            // including "br", takes the Portuguese text because default shares its
                            // branch.
                            switch (displayLanguageCode) {
                                case "vi":
                                case "vn":
                                    msg = maintenance.getMsg_vi();
                                    break;
                                case "en":
                                case "zh":
                                    msg = maintenance.getMsg_en();
                                    break;
                                default:
                                case "br":
                                    msg = maintenance.getMsg_pt();
                                    break;
                            }
                            // The activity closes on OK and also on any other dismissal, so the
                            // user cannot go on while maintenance is active.
                            new AlertDialog.Builder(LauncherActivity.this)
                                    .setTitle(R.string.warning_maintenance_title)
                                    .setMessage(msg)
                                    .setIcon(R.drawable.briviren_flat)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            finish();
                                        }
                                    })
                                    .show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("Launcher", "Get Maintenance error: " + anError.getErrorBody());
                        // Retries every second with no limit.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CheckMaintenance();
                            }
                        }, 1000);
                    }
                });
        // Returns before the request completes, so the value says nothing about maintenance; no
        // caller here reads it.
        return true;
    }

    /**
     * First step of the pipeline, called from StartProcess. It asks the update host for the
     * version table, switches to test mode if this APK build is marked, and then moves on to
     * GetCommitHead.
     */
    private void CheckBuildTestServer() {
        Log.d("Launcher", "Check Build TestServer");
        AndroidNetworking.get(updateHost + "/game_settings/{cacheByPass}")
                .addPathParameter("cacheByPass", String.valueOf((int) System.currentTimeMillis()))
                .setPriority(Priority.LOW)
                .build()
                .getAsObject(GameSettings.class, new ParsedRequestListener<GameSettings>() {
                    @Override
                    public void onResponse(GameSettings gameSettings) {
                        // Scans the version entries. Only an entry with the same build number,
                        // platform "android" and ts equal to 1 switches to test mode, and the
                        // break stops at the first such entry.
                        for (int i = 0; i < gameSettings.getVersion().size(); i++) {
                            if (gameSettings.getVersion().get(i).getBuild() == currentApkVersionCode) {
                                if (gameSettings.getVersion().get(i).getPlatform().equals("android") &&
                                    gameSettings.getVersion().get(i).getTs() == 1) {
                                    isBuildTestServer = true;
                                    // Both update hosts are switched before GetCommitHead runs, so
                                    // the rest of the update pipeline reads from the test-server
                                    // host.
                                    updateHost = System.getProperty("launcher.testServerHost", "https://update-test.launcher-cdn.example");
                                    updateHostFileList = System.getProperty("launcher.testServerHost", "https://update-test.launcher-cdn.example");
                                    SetGameVersion(currentApkVersionName, currentApkVersionCode, isBuildTestServer);
                                    break;
                                }
                            }
                        }
                        // Runs after the scan whether or not a test entry matched.
                        GetCommitHead();
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("Launcher", "Check Build TestServer: " + anError.getErrorBody());
                        // A failed request is repeated every second with no limit; the pipeline
                        // does not advance until it succeeds.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CheckBuildTestServer();
                            }
                        }, 1000);
                    }
                });
    }

    /**
     * Reads the head commit descriptor. This decides whether the APK is too old, whether the
     * content is already current, or whether commits must be fetched.
     */
    private void GetCommitHead() {
        Log.d("Launcher", "Get Commit Head");
        currentStage.setText(getString(R.string.stage_get_commit_head));
        // The placeholder sits in the query string; addPathParameter still replaces it by name.
        AndroidNetworking.get(updateHostFileList + "/commit_head.json?time={cacheByPass}")
                .addPathParameter("cacheByPass", String.valueOf((int) System.currentTimeMillis()))
                .setPriority(Priority.LOW)
                .build()
                .getAsObject(CommitHead.class, new ParsedRequestListener<CommitHead>() {
                    @Override
                    public void onResponse(CommitHead ch) {
                        commitHead = ch;
                        // A head that needs a newer APK version code blocks the launcher. OK opens
                        // an update page in a browser, and both OK and dismiss close the activity.
                        if (commitHead.minimum_apk_version_required > currentApkVersionCode) {
                            new AlertDialog.Builder(LauncherActivity.this)
                                    .setTitle(getString(R.string.warning_olddated_apk_version_title))
                                    .setMessage(getString(R.string.warning_olddated_apk_version_message))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                            browserIntent.setData(Uri.parse("https://get.launcher-app.example/android-update-ph"));
                                            Log.d("Launcher", "Update Redirect: https://get.launcher-app.example/android-update-ph");
                                            startActivity(browserIntent);
                                            finish();
                                        }
                                    })
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            finish();
                                        }
                                    })
                                    .show();
                        } else if (commitHead.getHead().equals(currentCommit)) {
                            UpdateFinish();
                        } else {
                            // A fresh list, so commits from an earlier walk do not mix into this
                            // one.
                            commitList = new ArrayList<>();
                            GetRecursivelyCommitData(commitHead.getHead());
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("Launcher", "GetCommitHead error: " + anError.getErrorBody());
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GetCommitHead();
                            }
                        }, 1000);
                    }
                });
    }

    /**
     * Collects the commits between the installed commit and the head into commitList, one request
     * per commit. Example: installed C1, head C3 whose parent is C2, and C2 whose parent is C1.
     * The walk fetches C3, then C2, and stops because C2's parent equals C1, leaving commitList as
     * [C3, C2].
     */
    private void GetRecursivelyCommitData(String hash) {
        currentStage.setText(getString(R.string.stage_get_recursively_commit_data));
        // An empty hash means the walk passed a commit without a parent, so whatever was gathered
        // is consolidated.
        if (hash.isEmpty()) {
            ConsolidateCommits();
            return;
        }
        // No installed commit (fresh install or repair): the full file tree is fetched as a single
        // commit and consolidated alone, so every file gets checked.
        if (currentCommit.equals("")) {
            AndroidNetworking.get(updateHostFileList + "/full_file_tree.json?time={cacheByPass}")
                    .addPathParameter("cacheByPass", String.valueOf((int) System.currentTimeMillis()))
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .getAsObject(Commit.class, new ParsedRequestListener<Commit>() {
                        @Override
                        public void onResponse(Commit commit) {
                            commitList.add(commit);
                            ConsolidateCommits();
                        }

                        @Override
                        public void onError(ANError anError) {
                            Log.e("Launcher", "GetRecursivelyCommitData error: " + anError.getErrorBody());
                            // Any failure discards the partial results and restarts from the head
                            // after a second, so commitList never holds a broken chain.
                            commitList.clear();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    GetRecursivelyCommitData(commitHead.getHead());
                                }
                            }, 1000);
                        }
                    });
        } else {
            // Each commit is a JSON file named after its hash on the file-list host.
            AndroidNetworking.get(updateHostFileList + "/commit_{lastCommit}.json")
                    .addPathParameter("lastCommit", hash)
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .getAsObject(Commit.class, new ParsedRequestListener<Commit>() {
                        @Override
                        public void onResponse(Commit commit) {
                            commitList.add(commit);

                            // Follows parent links until the parent is the installed commit; the
                            // installed commit itself is never fetched.
                            if (!commit.parent_commit_hash.equals(currentCommit)) {
                                GetRecursivelyCommitData(commit.parent_commit_hash);
                            } else {
                                ConsolidateCommits();
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            Log.e("Launcher", "GetRecursivelyCommitData error: " + anError.getErrorBody());
                            commitList.clear();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    GetRecursivelyCommitData(commitHead.getHead());
                                }
                            }, 1000);
                        }
                    });
        }
    }

    /**
     * Merges all fetched commits into one action per file, so each file is handled once with its
     * newest action.
     */
    private void ConsolidateCommits() {
        Log.d("Launcher", "Consolidate Commits");
        update_actions = new ArrayList<>();

        // Iterates from the end of commitList, i.e. oldest commit first, so a later commit's entry
        // for a file replaces an earlier one. Example: the oldest commit adds x with action 1 and
        // a newer one deletes x with action 2; only the action 2 entry remains.
        for (int i = commitList.size() - 1; i >= 0; i--) {
            for (int j = 0; j < commitList.get(i).getCommit_file_data().size(); j++) {
                CommitFileData commitFileDataLast = commitList.get(i).getCommit_file_data().get(j);

                // A file is identified by client path plus file name. Removing the old entry
                // before appending keeps at most one entry per file, placed where it was last
                // touched.
                for (int k = 0; k < update_actions.size(); k++) {
                    CommitFileData commitFileDataNext = update_actions.get(k);
                    if (commitFileDataNext.getClient_path().equals(commitFileDataLast.getClient_path()) &&
                            commitFileDataNext.getClient_file_name().equals(commitFileDataLast.getClient_file_name())) {
                        update_actions.remove(k);
                        break;
                    }
                }

                update_actions.add(commitFileDataLast);
            }
        }

        VerifyUpdateActionList();
    }

    /**
     * Turns the merged actions into work. It resolves local paths, deletes files marked for
     * removal, drops files that already match, and sums the count and size of what must be
     * downloaded.
     */
    private void VerifyUpdateActionList() {
        Log.d("Launcher", "Verify Update Action List");
        currentStage.setText(getString(R.string.stage_verify_update_action_list));

        Iterator<CommitFileData> iter = update_actions.iterator();
        while (iter.hasNext()) {
            CommitFileData data = iter.next();
            // Drops the first character of the client path and turns backslashes into slashes
            // before prefixing the game folder. Example: with externalPath "/sdcard/game/" and
            // client path "\data\maps\", the result is "/sdcard/game/data/maps/".
            String localFilePath = externalPath + data.getClient_path().substring(1).replace('\\', '/');
            data.setAndroid_local_file_path(localFilePath);

            File file = new File(localFilePath + data.getClient_file_name());
            // Entries whose resolved path leaves the game folder are removed before any action, so
            // neither the delete nor the download touches them.
            if (!isInsideExternalPath(file)) {
                Log.e("Launcher", "Skipping file outside of game folder: " + data.getClient_file_name());
                iter.remove();
                continue;
            }

            // Action 1 means the file must exist with the given MD5. A matching local copy is
            // dropped from the list; a missing or different file is counted, and its compressed
            // size is added to the download total.
            if (data.action == 1) {
                if (file.exists()) {
                    boolean compareResult = MD5.checkMD5(data.getFile_hash_md5(), file);
                    if (compareResult) {
                        iter.remove();
                    } else {
                        totalFilesToBeUpdated++;
                        totalFilesSizeToBeDownload += data.getFile_size_compressed();
                    }
                } else {
                    totalFilesToBeUpdated++;
                    totalFilesSizeToBeDownload += data.getFile_size_compressed();
                }
            } else if (data.action == 2) {
                if (file.exists()) {
                    file.delete();
                }
                iter.remove();
            }
        }

        ProcessUpdateActionList();
    }

    /**
     * Compares canonical paths, which resolve ".." segments and symbolic links. The separator
     * appended to the base stops a sibling folder with the same prefix from matching: with base
     * "/data/game", "/data/game2/x" fails while "/data/game/x" passes. The base itself also fails.
     * Any IOException counts as outside.
     */
    private boolean isInsideExternalPath(File file) {
        try {
            String base = new File(externalPath).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Downloads one action-list entry and retries it until it succeeds; completion is reported
     * only through totalFilesUpdated.
     */
    private void MakeFileDownload(final int index) {
        // Indexes past the end of the list are logged and no retry is scheduled.
        if (index >= update_actions.size()) {
            Log.e("Launcher", "Out of bounds");
            return;
        }

        final CommitFileData update_action_entry = update_actions.get(index);

        // Unless mobile data was accepted, the download waits and rechecks the network every
        // second, with the stage text showing the waiting state.
        if (!canDownloadWithoutWifi) {
            if (connectivityManager.getActiveNetworkInfo() == null || connectivityManager.getActiveNetworkInfo().getType() != ConnectivityManager.TYPE_WIFI) {
                currentStage.setText(getString(R.string.stage_download_waiting_wifi));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MakeFileDownload(index);
                    }
                }, 1000);
                return;
            }
        }
        // Blobs are addressed by MD5: blobs/, then the first two hash characters as a folder, then
        // the full hash plus ".jpg". Example: hash "ab12..." gives blobs/ab/ab12....jpg. The file
        // is saved under its client name in the entry's local folder.
        String mobileBlobsUrl = updateHost + "/blobs/";
        String mobileMd5Url = mobileBlobsUrl + update_action_entry.getFile_hash_md5().substring(0, 2) + "/";
        String mobileFileUrl = mobileMd5Url + update_action_entry.getFile_hash_md5();
        AndroidNetworking.download(mobileFileUrl+".jpg", update_action_entry.getAndroid_local_file_path(), update_action_entry.getClient_file_name())
                .setTag(update_action_entry.getFile_hash_md5())
                .setPriority(Priority.HIGH)
                .build()
                .setDownloadProgressListener(new DownloadProgressListener() {
                    @Override
                    public void onProgress(long bytesDownloaded, long totalBytes) {
                        // On the first callback for an index nothing has been counted, so the
                        // previous value is taken as 0 and the whole byte count is added. Example:
                        // callbacks reporting 100 and then 250 bytes add 100 and then 150, a total
                        // of 250.
                        Long helperBytesDownloaded = totalDownloadHelper.get(index);
                        if (helperBytesDownloaded == null) {
                            totalDownloadHelper.put(index, bytesDownloaded);
                            helperBytesDownloaded = 0L;
                        }

                        totalFilesSizeDownloaded += bytesDownloaded - helperBytesDownloaded;
                        totalDownloadHelper.put(index, bytesDownloaded);
                    }
                })
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        Log.i("Launcher", "Download Complete: " + update_action_entry.getClient_file_name());
                        // This counter is what ends the UI loop in ProcessUpdateActionListStart.
                        totalFilesUpdated++;
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e("Launcher", "Download Error: " + error.getErrorBody() + " - " + update_action_entry.getClient_file_name());
                        // Takes back the bytes this file had contributed and resets its entry, so
                        // the retry counts from zero and the total is not counted twice.
                        Long helperBytesDownloaded = totalDownloadHelper.get(index);
                        if (helperBytesDownloaded != null) {
                            totalFilesSizeDownloaded -= helperBytesDownloaded;
                            totalDownloadHelper.put(index, 0L);
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MakeFileDownload(index);
                            }
                        }, 1000);
                    }
                });
    }

    /**
     * Main-thread handler and the self-reposting task that refreshes download progress.
     */
    private final Handler processUpdateActionListStartHandler = new Handler();
    private Runnable processUpdateActionListStartUpdateUITask;
    private void ProcessUpdateActionListStart() {
        // Starts a request for every entry at once; each one waits or retries on its own.
        for (int i = 0; i < update_actions.size(); i++) {
            MakeFileDownload(i);
        }

        processUpdateActionListStartUpdateUITask = new Runnable() {
            @Override
            public void run() {
                // Integer percentage of downloaded bytes over expected compressed bytes. Example:
                // 30 MB of 120 MB gives 25.
                long calculatedProgressValue = (totalFilesSizeDownloaded * 100) / totalFilesSizeToBeDownload;
                Log.d("Download", "Total progress: " + calculatedProgressValue);
                totalProgressBar.setProgress((int) calculatedProgressValue);
                currentPercent.setText(calculatedProgressValue + "%");
                // Sizes are shown in MB with exactly two decimals from decimalFormat, so 1,572,864
                // bytes shows as 1.50 (the separators follow the locale).
                currentStage.setText(String.format("%s (%s/%s MB)",
                        getString(R.string.stage_download),
                        decimalFormat.format((float) totalFilesSizeDownloaded / 1024 / 1024),
                        decimalFormat.format((float) totalFilesSizeToBeDownload / 1024 / 1024))
                );

                // Reposts itself every 50 ms until the completed count reaches the list size. It
                // then forces 100% and continues with UpdateFinish, which this loop reaches once
                // per update.
                if (totalFilesUpdated < update_actions.size()) {
                    processUpdateActionListStartHandler.postDelayed(processUpdateActionListStartUpdateUITask, 50);
                } else {
                    totalProgressBar.setProgress(100);
                    currentPercent.setText("100%");
                    UpdateFinish();
                }
            }
        };

        processUpdateActionListStartHandler.postDelayed(processUpdateActionListStartUpdateUITask, 50);
    }

    /**
     * Decides whether downloads can start: finish at once when nothing is needed, ask before using
     * mobile data, or start directly on Wi-Fi.
     */
    private void ProcessUpdateActionList() {
        Log.d("Launcher", "Process Update Action List");

        // Nothing to fetch, because every file matched or only deletions remained, so the stored
        // commit is advanced directly.
        if (totalFilesToBeUpdated == 0) {
            UpdateFinish();
        } else {
            // Not on Wi-Fi: asks with the download size in MB. Yes allows mobile data for the rest
            // of this activity. No shows a message and closes every activity of the task.
            if (connectivityManager.getActiveNetworkInfo() == null || connectivityManager.getActiveNetworkInfo().getType() != ConnectivityManager.TYPE_WIFI) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.warning_download_without_wifi_title))
                        .setMessage(MessageFormat.format(getString(R.string.warning_download_without_wifi_message), totalFilesSizeToBeDownload / 1024.0f / 1024.0f))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                canDownloadWithoutWifi = true;
                                ProcessUpdateActionListStart();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(LauncherActivity.this, getString(R.string.error_cannot_start_without_update), Toast.LENGTH_LONG).show();
                                finishAffinity();
                            }
                        })
                        .show();
            } else {
                // On Wi-Fi the flag stays false, so a download that retries later waits if Wi-Fi
                // is lost.
                ProcessUpdateActionListStart();
            }
        }
    }

    /**
     * Counts check requests for the activity's whole life and is never reset. The first run can
     * send up to four requests; after that each later call gets a single attempt.
     */
    public int CheckGameSessionCount = 0;
    /**
     * Validates the saved login with the server before the maintenance check; the device id is
     * sent along with username and token.
     */
    public void CheckGameSession() {
        Log.d("Launcher", "Check Game Session");
        currentStage.setText(getString(R.string.stage_maintenance));
        String hardwareId = "";

        try {
            AndroidOS androidOS = new AndroidOS();
            // If the hardware id cannot be read, the error is logged and the request goes out with
            // an empty device id.
            hardwareId = androidOS.getHardwareId(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        CheckGameSessionCount++;


        AndroidNetworking.post(mobileApiHost+"/auth/check-game-session")
                .addBodyParameter("accessToken", authenticationToken)
                .addBodyParameter("username", authenticationUsername)
                .addBodyParameter("deviceId", hardwareId)
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsOkHttpResponse(new OkHttpResponseListener() {
                    @Override
                    public void onResponse(Response response) {
                        Log.d("Launcher", "Check Game Session Success");
                        // Any HTTP response counts as success. Only 401 clears the saved
                        // credentials, which also refreshes the login button, and the chain always
                        // continues to the maintenance check.
                        if (response.code() == 401) {
                            SaveAuthenticationToken("", "");
                        }
                        CheckMaintenance();
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.d("Launcher", "Check Game Session Error");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Retries after 500 ms while fewer than four requests were made,
                                // then skips the check and goes on to maintenance. Example: the
                                // first call sets the count to 1, and errors repeat until it
                                // reaches 4.
                                if (CheckGameSessionCount < 4) {
                                    CheckGameSession();
                                } else {
                                    CheckMaintenance();
                                }
                            }
                        }, 500);
                    }
                });
    }

    /**
     * Records the head as installed and moves on to the session or maintenance check.
     */
    private void UpdateFinish() {
        Log.d("Launcher", "Update Finish");
        sharedPreferences = getSharedPreferences("BriviRenLauncher", MODE_PRIVATE);
        sharedPreferencesEditor = sharedPreferences.edit();
        // commitHead is set here because every path into this method passes through GetCommitHead
        // first. Storing it makes the next launch fetch only the commits after this one.
        sharedPreferencesEditor.putString("CurrentCommit", commitHead.getHead());
        sharedPreferencesEditor.putString("CurrentVersion", commitHead.getVersion());
        sharedPreferencesEditor.apply();

        // A saved token is validated first; either way the chain reaches CheckMaintenance.
        if (!authenticationToken.equals("")) {
            CheckGameSession();
        } else {
            CheckMaintenance();
        }
    }

    /**
     * Replaces the application-wide tunneling object and waits for its routes on a worker thread,
     * then enables the launcher.
     */
    private void CalculateRoute() {
        Log.d("Launcher", "Calculate Route");
        currentStage.setText(getString(R.string.stage_wnt_find_route));

        BriviRenApplication.setWayNetworkTunneling(new WayNetworkTunneling(this));

        new Thread(new Runnable() {
            @Override
            public void run() {
                BriviRenApplication.getWayNetworkTunneling().StartCalculateRoute();

                // Polls every 500 ms with no timeout; an interrupt is only logged and the loop
                // keeps waiting.
                while (!BriviRenApplication.getWayNetworkTunneling().CheckIsRouteReady()) {
                    Log.d("Launcher", "Waiting for route calculation");
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                webSocketRouteEntries = BriviRenApplication.getWayNetworkTunneling().GetRouteList();
                Log.d("Launcher", "Route calculation done");

                // Button changes have to run on the UI thread, so the final step is posted back.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SetLauncherReady();
                    }
                });
            }
        }).start();
    }

    /**
     * End of the pipeline: enables the four buttons that repair mode disables.
     */
    public void SetLauncherReady() {
        Log.d("Launcher", "Set Launcher Ready");
        currentStage.setText(getString(R.string.stage_update_finish));
        Button btnAuth = findViewById(R.id.authenticationButton);
        btnAuth.setEnabled(true);
        Button btnStart = findViewById(R.id.startGameButton);
        btnStart.setEnabled(true);
        Button btnFixClient = findViewById(R.id.repairButton);
        btnFixClient.setEnabled(true);
        Button btnRouteButton = findViewById(R.id.routeButton);
        btnRouteButton.setEnabled(true);
    }

    /**
     * Without a token, the tap opens the login page instead. Disabling the button keeps a second
     * tap from starting the game twice.
     */
    public void onStartGameButton(View view) {
        if (authenticationToken.equals("")) {
            onAuthenticationButton(view);
        } else {
            Button btnStart = findViewById(R.id.startGameButton);
            btnStart.setEnabled(false);

            // launch the target activity
            StartGameActivity();
        }
    }

    /**
     * Clearing the stored and in-memory commit makes GetRecursivelyCommitData fetch the full file
     * tree, so every file is checked again by MD5. The counters and the byte map are reset so
     * totals from an earlier run are not added on.
     */
    private void SetAsRepairMode() {
        sharedPreferences = getSharedPreferences("BriviRenLauncher", MODE_PRIVATE);
        sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString("CurrentCommit", "");
        sharedPreferencesEditor.putString("CurrentVersion", "");
        sharedPreferencesEditor.apply();

        currentCommit = "";
        currentVersion = "";

        totalFilesToBeUpdated = 0;
        totalFilesSizeToBeDownload = 0;
        totalFilesUpdated = 0;
        totalFilesSizeDownloaded = 0;
        totalDownloadHelper = new HashMap<>();
    }

    /**
     * On yes, resets state, disables the four buttons until SetLauncherReady and runs the whole
     * pipeline again. No and dismiss do nothing.
     */
    public void onRepairButton(View view) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.repair_alert_title))
                .setMessage(getString(R.string.repair_alert_message))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SetAsRepairMode();

                        Button btnAuth = findViewById(R.id.authenticationButton);
                        btnAuth.setEnabled(false);
                        Button btnStart = findViewById(R.id.startGameButton);
                        btnStart.setEnabled(false);
                        Button btnFixClient = findViewById(R.id.repairButton);
                        btnFixClient.setEnabled(false);
                        Button btnRouteButton = findViewById(R.id.routeButton);
                        btnRouteButton.setEnabled(false);

                        StartProcess();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                })
                .show();
    }

    /**
     * Stores the screen size for the game in application-wide fields.
     */
    public void FindResolutions() {

        // Fixed the resolutions
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        BriviRenApplication.WindowWidthFixed = displayMetrics.widthPixels;
        BriviRenApplication.WindowHeightFixed = displayMetrics.heightPixels;
        BriviRenApplication.WindowDensity = getResources().getDisplayMetrics().density;
        // On API 28 and later, when insets are available, the left and right stable insets are
        // added to the width. Example: widthPixels 2220 with insets of 80 and 0 gives 2300.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets windowInsets = getWindow().getDecorView().getRootWindowInsets();
            if (windowInsets != null) {
                int stableCutoutWidth = windowInsets.getStableInsetLeft() + windowInsets.getStableInsetRight();
                BriviRenApplication.WindowWidthFixed += stableCutoutWidth;
            }
        }

        BriviRenApplication.WindowMaximumWidth = BriviRenApplication.WindowWidthFixed;
        BriviRenApplication.WindowMaximumHeight = BriviRenApplication.WindowHeightFixed;
        // With a scale of 1 the minimum size equals the maximum.
        float minimum_resolution_scale = 1f;
        BriviRenApplication.WindowMinimumWidth = BriviRenApplication.WindowMaximumWidth * minimum_resolution_scale;
        BriviRenApplication.WindowMinimumHeight = BriviRenApplication.WindowMaximumHeight * minimum_resolution_scale;
    }

    /**
     * Hands the version, hardware id and emulator flag to native code, tags crash reports,
     * measures the screen and switches to the game activity.
     */
    public void StartGameActivity() {
        Log.d("Launcher", "Start Game Activity");

        // Set Game Version
        this.SetGameVersion(currentApkVersionName, currentApkVersionCode, isBuildTestServer);

        // Get Hardware Serial for Analytics
        String hardwareSerial;
        boolean probablyEmulator;

        AndroidOS androidOS = new AndroidOS();
        hardwareSerial = androidOS.getHardwareId(this);
        probablyEmulator = androidOS.isProbablyEmulator(this);
        SetHardwareId(hardwareSerial, probablyEmulator);

        // Start Analytics
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("hardware-serial", hardwareSerial);
        crashlytics.setCustomKey("display-language-code", displayLanguageCode);

        // launch the target activity
        currentStage.setText(getString(R.string.stage_starting_game));

        FindResolutions();

        Intent i = new Intent(this, MainActivity.class);
        // The launcher finishes as the game activity starts, so it does not stay in the back
        // stack.
        finish();
        startActivity(i);
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode. The visibility listener in
     * onCreate and onResume apply it again because the bars can return.
     */
    void setImmersiveSticky() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme_LauncherActivity);
        setContentView(R.layout.activity_launcher);

        // Open the url passed in the intent extras, if any.
        Bundle extras = getIntent().getExtras();
        String url = "";
        // The loop only notes whether a key equals "url" ignoring case. The value is then read
        // with the lower-case key and opened in a browser.
        if (extras != null) {
            boolean hasUrl = false;
            for (String key: extras.keySet()) {
                getIntent().getExtras().get(key);

                if (key.equalsIgnoreCase("url")) {
                    hasUrl = true;
                }
            }

            if (hasUrl) {
                url = (String) getIntent().getExtras().get("url");
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        }

        // OnCreate Actions
        BriviRenApplication.setContext(this);
        // Keeps the screen on while the launcher runs, including during long downloads.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Fullscreen Support
        setImmersiveSticky();
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                setImmersiveSticky();
            }});

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // The networking library must be ready before googlePlayReferrerInstall, which may post
        // statistics, and before the pipeline starts.
        AndroidNetworking.initialize(getApplicationContext());

        googlePlayReferrerInstall();

        // Views are looked up before StartProcess because every pipeline step writes to the stage
        // text.
        totalProgressBar = findViewById(R.id.totalProgressBar);
        currentStage = findViewById(R.id.currentStage);
        currentPercent = findViewById(R.id.currentPercent);

        externalPath = BriviRenApplication.GetExternalPath();

        // The native file layer gets the asset manager and the same game folder that the updater
        // writes to.
        PlatformFileUtils.init_asset_manager(this.getAssets());
        PlatformFileUtils.set_external_storage_path(this.externalPath);

        // Set helpers
        totalFilesToBeUpdated = 0;
        totalFilesSizeToBeDownload = 0;
        totalDownloadHelper = new HashMap<>();

        // Get SharedPref for Commit Information
        sharedPreferences = getSharedPreferences("BriviRenLauncher", MODE_PRIVATE);
        currentCommit = sharedPreferences.getString("CurrentCommit", "");
        currentVersion = sharedPreferences.getString("CurrentVersion", "");

        // Set display language code
        displayLanguageCode = BriviRenApplication.SettingWrapperGetValue("display_language");
        // Mapping: "en" and "zh" are kept, "pt" becomes "br", "vi" becomes "vn", and anything else
        // becomes "en". It overrides any saved setting while no commit is stored. Example: a
        // device set to "pt" stores "br".
        if (currentCommit.equals("")) { // On a fresh install, pick the display language from the device language.
            String deviceLanguageCode = Locale.getDefault().getLanguage().toLowerCase();

            if (deviceLanguageCode.equals("en") || deviceLanguageCode.equals("zh")) {
                displayLanguageCode = deviceLanguageCode;
            } else if (deviceLanguageCode.equals("pt")) {
                displayLanguageCode = "br";
            } else if (deviceLanguageCode.equals("vi")) {
                displayLanguageCode = "vn";
            } else {
                displayLanguageCode = "en";
            }
            BriviRenApplication.SettingWrapperSetValue("display_language", displayLanguageCode);
        }

        // Get the current apk version
        currentApkVersionCode = 0;
        currentApkVersionName = "0.0.0";
        isBuildTestServer = false;
        decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        decimalFormat.setMinimumFractionDigits(2);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The defaults 0 and "0.0.0" stay if the lookup fails. This version code is also what
            // CheckBuildTestServer and GetCommitHead compare against.
            currentApkVersionCode = pInfo.versionCode;
            currentApkVersionName = pInfo.versionName;
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView textGameVersion = findViewById(R.id.textGameVersion);
        textGameVersion.setText(String.format("%s %s (%d)",
                getString(R.string.launcherGameVersion),
                currentApkVersionName,
                currentApkVersionCode));

        // Loads the saved credentials into fields before any pipeline step reads
        // authenticationToken.
        UpdateAuthenticationButton();

        // On API 26 to 28 the phone-state permission comes first. If it is missing, the pipeline
        // starts from onRequestPermissionsResult once it is granted. On other levels, API 33 and
        // later ask for notification permission without waiting for the answer, and the pipeline
        // starts at once.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
            } else {
                if (Build.VERSION.SDK_INT >= 33) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2);
                    }
                }
                StartProcess();
            }
        } else {
            if (Build.VERSION.SDK_INT >= 33) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2);
                }
            }
            StartProcess();
        }
    }

    /**
     * Single entry point for the pipeline, used at launch, after the permission is granted and for
     * repair.
     */
    private void StartProcess() {
        CheckBuildTestServer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setImmersiveSticky();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 1, the phone-state permission, gates the pipeline; results for the
        // notification request (code 2) are ignored. A denial closes the launcher.
        if (requestCode == 1) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                StartProcess();
            } else {
                // Warn customer that the game cannot started without this permission.
                Toast.makeText(this, getString(R.string.error_permission_denied), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Back presses are ignored while the launcher is shown.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * The list order fixes the mapping: 0 is "en", 1 "br", 2 "vn", 3 "zh". The choice is saved and
     * used by later maintenance messages and login URLs; text already on screen is not changed
     * here.
     */
    public void onLanguageButton(View view) {
        String[] listItems = {getString(R.string.language_en), getString(R.string.language_pt),
                getString(R.string.language_vi), getString(R.string.language_zh)};

        new AlertDialog.Builder(this)
                .setTitle(R.string.language_selector_title)
                .setItems(listItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String selectedLanguage = "en";
                        switch (which) {
                            case 0:
                                selectedLanguage = "en";
                                break;
                            case 1:
                                selectedLanguage = "br";
                                break;
                            case 2:
                                selectedLanguage = "vn";
                                break;
                            case 3:
                                selectedLanguage = "zh";
                                break;
                        }
                        displayLanguageCode = selectedLanguage;
                        BriviRenApplication.SettingWrapperSetValue("display_language", displayLanguageCode);
                    }
                })
                .show();

    }

    /**
     * Item 0 is always automatic routing, and item n maps to webSocketRouteEntries[n-1]. The
     * stored identifier marks the current choice, with an empty value meaning automatic. Example:
     * with three routes, tapping item 2 stores the name of entries[1].
     */
    public void onRouteButton(View view) {
        String[] listItems;

        if(this.webSocketRouteEntries != null) {
            String ConfigRouteValue = BriviRenApplication.SettingWrapperGetValue("preferred_route_identifier");

            listItems = new String[this.webSocketRouteEntries.length+1];
            int id = 1;
            listItems[0] = getString(R.string.route_automatic);

            if(ConfigRouteValue.length() == 0)
                listItems[0] += " " + getString(R.string.route_selected_current);

            for (WebSocketRouteEntry entry : this.webSocketRouteEntries){
                listItems[id] = String.format(getString(R.string.route_entry),
                        entry.Name.toUpperCase(),
                        entry.Time);

                if(ConfigRouteValue.equals(entry.Name)) {
                    listItems[id] += " " + getString(R.string.route_selected_current);
                }

                id++;
            }
        } else {
            listItems = new String[1];
            listItems[0] = getString(R.string.route_automatic);
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.route_selector_title)
                .setItems(listItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String selectedRoute;
                        String message;
                        // Automatic is stored as an empty identifier, matching the empty check
                        // used when the list is built.
                        if(which == 0) {
                            BriviRenApplication.SettingWrapperSetValue("preferred_route_identifier", "");
                            message = String.format(getString(R.string.route_selected_success),
                                    getString(R.string.route_automatic));
                        } else {
                            // which - 1 skips the automatic item at index 0.
                            selectedRoute = webSocketRouteEntries[which-1].Name;
                            BriviRenApplication.SettingWrapperSetValue("preferred_route_identifier", selectedRoute);
                            message = String.format(getString(R.string.route_selected_success),
                                    selectedRoute.toUpperCase());
                        }
                        Toast toast = Toast.makeText(LauncherActivity.this, message, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                })
                .show();
    }

    /**
     * Tapping while logged in logs out first, so this button serves as both login and logout. It
     * hides the launcher buttons and opens the login page in a web view over them.
     */
    public void onAuthenticationButton(View view) {
        // Logout if needed
        if (!authenticationToken.equals("")) {
            SaveAuthenticationToken("", "");
        }

        // Hide all buttons
        Button btnLang = findViewById(R.id.languageButton);
        btnLang.setVisibility(View.INVISIBLE);
        Button btnGame = findViewById(R.id.startGameButton);
        btnGame.setVisibility(View.INVISIBLE);
        Button btnAuth = findViewById(R.id.authenticationButton);
        btnAuth.setVisibility(View.INVISIBLE);
        Button btnFixClient = findViewById(R.id.repairButton);
        btnFixClient.setVisibility(View.INVISIBLE);
        Button btnRouteButton = findViewById(R.id.routeButton);
        btnRouteButton.setVisibility(View.INVISIBLE);

        // Find the authenticationFrameLayout
        ViewGroup viewGroup = findViewById(R.id.authenticationFrameLayout);
        // Remote debugging of web content is turned on only for debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        authWebView = new AuthWebView(this);
        authWebView.getSettings().setDomStorageEnabled(true);
        authWebView.getSettings().setDatabaseEnabled(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // API 21 and later allow third-party cookies for this web view; older levels only
            // enable cookies in general.
            CookieManager.getInstance().setAcceptThirdPartyCookies(authWebView, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }
        String url = System.getProperty("launcher.authUrl", "https://auth.launcher-api.example/") + "?app-platform=android&";

        try {
            // Get Hardware Serial
            AndroidOS androidOS = new AndroidOS();
            String hardwareId = androidOS.getHardwareId(this);

            // The hardware id is encrypted with BlowfishHelper's launcher key and URL-encoded. If
            // anything fails, this parameter is left out and the rest of the URL is still built.
            url = url + "device-id=" + URLEncoder.encode(BlowfishHelper.encodeAsString(BlowfishHelper.BlowfishKey_LauncherAPI, hardwareId), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Build
        url = url + "&build=" + currentApkVersionCode;

        // Language
        url = url + "&lang=" + displayLanguageCode;

        // Cache By Pass
        url = url + "&cache=" + System.currentTimeMillis();

        // Google Play Referral
        try {
            // Holds "unknown" until the cache or the referrer service supplies a value, since that
            // lookup runs asynchronously.
            url = url + "&install-referrer=" + URLEncoder.encode(googleInstall_referrerUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Set text zoom to 100%
        authWebView.getSettings().setTextZoom(100);
        authWebView.loadUrl(url);
        // The web view is added to the frame and brought in front of the hidden buttons;
        // onAuthenticationWebViewCloseButton undoes this.
        viewGroup.addView(authWebView);
        viewGroup.setVisibility(View.VISIBLE);
        viewGroup.bringToFront();
    }

    /**
     * Posted to the UI thread, so it can be called from any thread. It restores the buttons and
     * removes the web view from the frame.
     */
    public void onAuthenticationWebViewCloseButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Show hidden buttons
                Button btnLang = findViewById(R.id.languageButton);
                btnLang.setVisibility(View.VISIBLE);
                Button btnGame = findViewById(R.id.startGameButton);
                btnGame.setVisibility(View.VISIBLE);
                Button btnAuth = findViewById(R.id.authenticationButton);
                btnAuth.setVisibility(View.VISIBLE);
                Button btnFixClient = findViewById(R.id.repairButton);
                btnFixClient.setVisibility(View.VISIBLE);
                Button btnRouteButton = findViewById(R.id.routeButton);
                btnRouteButton.setVisibility(View.VISIBLE);

                // Hide and remove all views from view group
                ViewGroup viewGroup = findViewById(R.id.authenticationFrameLayout);
                viewGroup.setVisibility(View.INVISIBLE);
                viewGroup.removeAllViews();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Here request code 1 is the sign-in result; this is separate from permission request code
        // 1.
        if (requestCode == 1) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * Forwards the signed-in account to the login page as a CustomEvent. JSONObject.quote escapes
     * the values into JS string literals, and String.valueOf turns a null token or name into the
     * text "null". On failure only a warning is logged and the page gets no event. authWebView
     * must already exist from onAuthenticationButton.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            String userIdToken = account.getIdToken();
            String userGivenName = account.getGivenName();
            // Values are emitted as escaped JS string literals.
            authWebView.evaluateJavascript("window.dispatchEvent(new CustomEvent('BriviRenGameAuth.googleLoginRequestCallback', {\n" +
                    "            detail: {\n" +
                    "                idToken: "+ JSONObject.quote(String.valueOf(userIdToken)) +",\n" +
                    "                givenName: "+ JSONObject.quote(String.valueOf(userGivenName)) +",\n" +
                    "                applicationId: \"com.selrerex.game.ph\"\n" +
                    "            }\n" +
                    "        }));", null);

        } catch (ApiException e) {
            Log.w("Launcher", "signInResult:failed code=" + e.getStatusCode());
        }
    }

    /**
     * Empty strings mean logged out; the button and the cached credential fields are refreshed
     * right after saving.
     */
    public void SaveAuthenticationToken(String username, String accessToken) {
        // Persist the credentials and refresh the button
        BriviRenApplication.SettingWrapperSetValue("authentication_username", username);
        BriviRenApplication.SettingWrapperSetValue("authentication_token", accessToken);
        UpdateAuthenticationButton();
    }

    /**
     * Reloads credentials on the UI thread after they were saved elsewhere.
     */
    public void onCredentialsSaved() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UpdateAuthenticationButton();
            }
        });
    }

    /**
     * Reloads the username and token from settings into the fields read by onStartGameButton,
     * UpdateFinish and CheckGameSession. For a logged-in user, the name also becomes the
     * crash-report user id.
     */
    public void UpdateAuthenticationButton() {
        authenticationUsername = BriviRenApplication.SettingWrapperGetValue("authentication_username");
        authenticationToken = BriviRenApplication.SettingWrapperGetValue("authentication_token");
        Button btnAuth = findViewById(R.id.authenticationButton);
        if (authenticationToken.equals("")) {
            btnAuth.setText(R.string.scene_loading_login_button);
        } else {
            btnAuth.setText(R.string.scene_loading_logout_button);
            FirebaseCrashlytics.getInstance().setUserId(authenticationUsername);
        }
    }

    /**
     * Only a successful post marks the referrer as handled and caches its values. After an error
     * nothing is stored, so the next launch queries the referrer service and posts again.
     */
    public void sendStatisticsFromInstall() {
        AndroidNetworking.post(mobileApiHost + "/statistics/mobile-game/installation/{cacheByPass}")
                .addPathParameter("cacheByPass", String.valueOf((int) System.currentTimeMillis()))
                .addBodyParameter("devicePlatform", "0")
                .addBodyParameter("deviceBrand", android.os.Build.BRAND)
                .addBodyParameter("deviceModel", android.os.Build.MODEL)
                .addBodyParameter("osVersion", android.os.Build.VERSION.RELEASE)
                .addBodyParameter("installType", String.valueOf(0))
                .addBodyParameter("installReferrer", googleInstall_referrerUrl)
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Launcher", "Send Install Statistics success: " + googleInstall_referrerUrl);
                        // Uses the preferences object assigned by googlePlayReferrerInstall before
                        // the request was sent.
                        sharedPreferencesEditor = sharedPreferences.edit();
                        sharedPreferencesEditor.putBoolean("GoogleReferrerInstallExecuted", true);
                        sharedPreferencesEditor.putString("referrerUrl", googleInstall_referrerUrl);
                        sharedPreferencesEditor.putLong("referrerClickTime", googleInstall_referrerClickTime);
                        sharedPreferencesEditor.putLong("appInstallTime", googleInstall_appInstallTime);
                        sharedPreferencesEditor.putBoolean("instantExperienceLaunched", googleInstall_instantExperienceLaunched);
                        sharedPreferencesEditor.apply();
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.e("Launcher", "Send Install Statistics error: " + error.getErrorBody());
                    }
                });
    }

    /**
     * Loads install referrer data, from the cache when a previous post succeeded, otherwise from
     * the referrer service, which then triggers the statistics post.
     */
    public void googlePlayReferrerInstall() {
        // Get SharedPref for Commit Information
        sharedPreferences = getSharedPreferences("BriviRenLauncher", MODE_PRIVATE);
        // Set Defaults
        googleInstall_referrerUrl = "unknown";
        googleInstall_referrerClickTime = 0;
        googleInstall_appInstallTime = 0;
        googleInstall_instantExperienceLaunched = false;

        // The cached values are used and neither the service call nor the post is made.
        if (sharedPreferences.getBoolean("GoogleReferrerInstallExecuted", false)) {
            googleInstall_referrerUrl = sharedPreferences.getString("referrerUrl", "");
            googleInstall_referrerClickTime = sharedPreferences.getLong("referrerClickTime", 0);
            googleInstall_appInstallTime = sharedPreferences.getLong("appInstallTime", 0);
            googleInstall_instantExperienceLaunched = sharedPreferences.getBoolean("instantExperienceLaunched", false);
        } else {
            InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // Connection established.
                            Log.d("InstallReferrerClient", "Connection established.");

                            try {
                                // A RemoteException keeps the defaults and skips the statistics
                                // post. Each handled response code closes the connection.
                                ReferrerDetails response = referrerClient.getInstallReferrer();
                                googleInstall_referrerUrl = response.getInstallReferrer();
                                googleInstall_referrerClickTime = response.getReferrerClickTimestampSeconds();
                                googleInstall_appInstallTime = response.getInstallBeginTimestampSeconds();
                                googleInstall_instantExperienceLaunched = response.getGooglePlayInstantParam();
                                sendStatisticsFromInstall();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }

                            referrerClient.endConnection();
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            // API not available on the current Play Store app.
                            Log.d("InstallReferrerClient", "API not available on the current Play Store app.");
                            referrerClient.endConnection();
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            // Connection couldn't be established.
                            Log.d("InstallReferrerClient", "Connection couldn't be established.");
                            referrerClient.endConnection();
                            break;
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    // Try to restart the connection on the next request to
                    // Google Play by calling the startConnection() method.
                    Log.d("InstallReferrerClient", "Service Disconnected.");
                    // The client is closed and the whole method runs again. That resets the fields
                    // to their defaults and opens a new connection.
                    referrerClient.endConnection();
                    googlePlayReferrerInstall();
                }
            });
        }

    }
}
