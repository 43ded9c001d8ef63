/*
 * Stand-in for the Play Store's install-referrer service, which cannot be had here. install()
 * registers it with the Robolectric host as the com.android.vending service that the real
 * installreferrer library binds to; it answers the referrer it is given, installed now.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.robolectric.shadows.ShadowPackageManager;

public class PlayStoreReferrer extends IGetInstallReferrerService.Stub {
    private final String referrer;
    private final long installed = System.currentTimeMillis() / 1000;

    private PlayStoreReferrer(String referrer) {
        this.referrer = referrer;
    }

    // the library's only call: the referrer details for the asking package
    @Override
    public Bundle c(Bundle request) {
        Bundle details = new Bundle();
        details.putString("install_referrer", referrer);
        details.putLong("referrer_click_timestamp_seconds", installed);
        details.putLong("install_begin_timestamp_seconds", installed);
        details.putBoolean("google_play_instant", false);
        return details;
    }

    public static void install(Application app, String referrer) {
        ComponentName name = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo store = new PackageInfo();
        store.packageName = name.getPackageName();
        store.versionCode = 80837300;
        packages.installPackage(store);
        packages.addServiceIfNotPresent(name);
        packages.addIntentFilterForService(name, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // as on Android, unbinding reports no disconnect
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindService(name, new PlayStoreReferrer(referrer));
    }
}
