/*
 * Launches the app as a device launcher would. With VendorServer running, it resolves the
 * manifest's launcher activity through the package manager and builds it. It then waits until the
 * WebView has loaded a URL, reloaded at least once and something was logged under the Locale tag,
 * and prints the URL.
 */
package es.renleza.doblondeoro;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The host's part: launches the manifest's launcher activity, with the vendor stand-in up (README). */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Sends Robolectric's log output to the console alongside the server's.
        ShadowLog.stream = System.out;
        Process standIn = AppRun.startStandIn();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.getPackageName());
            ResolveInfo launcherActivity = context.getPackageManager().resolveActivity(launcher, 0);
            launcher.setClassName(context, launcherActivity.activityInfo.name);
            Robolectric.buildActivity(Class.forName(launcherActivity.activityInfo.name).asSubclass(android.app.Activity.class), launcher).setup();
            AppRun.await(() -> AppRun.webView().getLastLoadedUrl() != null && AppRun.webView().getReloadInvocations() > 0
                    && !ShadowLog.getLogsForTag("Locale").isEmpty());
            System.out.println("WebView loaded: " + AppRun.webView().getLastLoadedUrl());
        } finally {
            // Stopped in finally so the server never outlives a failed wait and keeps holding port
            // 443.
            standIn.destroy();
        }
    }
}
