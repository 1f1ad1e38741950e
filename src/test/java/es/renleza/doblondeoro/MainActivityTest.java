/*
 * Robolectric tests of MainActivity when the vendor's service can't be reached, so the app falls
 * back to its default portal. Each test launches the activity through AppRun, then drives the
 * WebView's shadow or the clients and listeners the app registered on it. It then checks the
 * loaded URL, the intents started, the dialogs shown or the permissions asked. The token comes
 * from the FirebaseInstanceId singleton, the same one the app reads, so expected URLs can contain
 * it.
 */
package es.renleza.doblondeoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** What MainActivity does with no answer from the vendor: its service is down here. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The query the app appends to URLs it loads inside the WebView; VendorServedTest reuses it.
     */
    static final String PARAMS = "gMobile=1&app=1&fullVersion=1&appVersionCode=5&nogoogleplay=1";
    private static final String PORTAL = "https://client-portal.example?" + PARAMS;
    private final String token = FirebaseInstanceId.getInstance().getToken();

    @Test
    public void startWithoutVendorLoadsDefaultPortal() {
        AppRun.launch();
        assertTrue(GadminAPP.webView.getSettings().getJavaScriptEnabled());
        assertEquals(100, GadminAPP.webView.getSettings().getTextZoom());
        // The first load carries the parameters but no OneSignal token.
        assertEquals(PORTAL, AppRun.webView().getLastLoadedUrl());

        // Loading something else first makes the next check meaningful: the portal only comes back
        // if onPostExecute loads it again for a reply with no message.
        GadminAPP.webView.loadUrl("about:blank");
        new GetDomainClientAsyncTask(GadminAPP.getContext()).onPostExecute(new JSONObject()); // a reply without "message"
        assertEquals(PORTAL, AppRun.webView().getLastLoadedUrl());
    }

    @Test
    public void tokenRefreshReloadsTheUrlWithTheToken() {
        AppRun.launch();
        // A token-refresh start of the service reloads the page with the token and AppVersion
        // appended; startsWith leaves room for anything after.
        Robolectric.buildService(MyFirebaseInstanceIdService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        assertTrue(AppRun.webView().getLastLoadedUrl().startsWith(PORTAL + "&OneSignal=" + token + "&AppVersion=5"));
    }

    @Test
    public void openedWithExtrasLoadsTheirUrlAgainWhenRecreated() {
        // Extras skip AppRun's wait. A QRCode extra loads play-hub.php with bet and a ts value,
        // which changes per run and so is only checked as present.
        AppRun.start(new Intent().putExtra("QRCode", "BET7"));
        String playHub = AppRun.webView().getLastLoadedUrl();
        assertTrue(playHub, playHub.startsWith("https://client-portal.example/play-hub.php?" + PARAMS + "&OneSignal=" + token));
        assertTrue(playHub, playHub.contains("&bet=BET7&ts="));

        // A QRPartyUrl is loaded exactly as given, with no parameters.
        AppRun.start(new Intent().putExtra("QRPartyUrl", "https://fiesta.example/qr"));
        assertEquals("https://fiesta.example/qr", AppRun.webView().getLastLoadedUrl());

        // recreate rebuilds the activity from the same intent, so the urlRedirect extra is loaded
        // a second time.
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("urlRedirect", "https://client-portal.example/cuenta"))
                .setup().recreate();
        assertEquals("https://client-portal.example/cuenta", AppRun.webView().getLastLoadedUrl());
    }

    @Test
    public void pageBridgeOpensQRCodeWhichAsksForTheCamera() throws Exception {
        MainActivity activity = AppRun.launch();
        // The page bridge registered as resultadosAPP is called by reflection, as page JavaScript
        // would call it; its performClick starts QRCode.
        Object bridge = AppRun.webView().getJavascriptInterface("resultadosAPP");
        bridge.getClass().getMethod("performClick").invoke(bridge);
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(QRCode.class.getName(), scan.getComponent().getClassName());

        QRCode qr = Robolectric.buildActivity(QRCode.class, scan).setup().get();
        // QRCode asks for the camera as soon as it is set up; a denial under request code 101
        // shows a toast naming the cámara.
        assertEquals(Manifest.permission.CAMERA, shadowOf(qr).getLastRequestedPermission().requestedPermissions[0]);
        qr.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().contains("c\u00e1mara"));
    }

    @Test
    public void linksOnTheAppHostStayInsideAndOthersLeaveWithThePermission() {
        MainActivity activity = AppRun.launch();
        WebViewClient client = AppRun.webView().getWebViewClient();
        client.shouldOverrideUrlLoading(GadminAPP.webView, "https://client-portal.example/cuenta.php");
        assertEquals("https://client-portal.example/cuenta.php?" + PARAMS + "&OneSignal=" + token, AppRun.webView().getLastLoadedUrl());
        // Same host but left without parameters, so Config's URL helper leaves this page as it is.
        client.shouldOverrideUrlLoading(GadminAPP.webView, "https://client-portal.example/indexfb.php");
        assertEquals("https://client-portal.example/indexfb.php", AppRun.webView().getLastLoadedUrl());

        // Another host without write permission: the request goes out with code 1, which
        // Robolectric records as a started ACTION_REQUEST_PERMISSIONS intent. The stored link
        // opens with ACTION_VIEW only after the grant reaches the activity.
        client.shouldOverrideUrlLoading(GadminAPP.webView, "https://otro.example/folleto.pdf");
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("https://otro.example/folleto.pdf", shadowOf(activity).getNextStartedActivity().getDataString());

        // With the permission already held, the link opens at once.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        client.shouldOverrideUrlLoading(GadminAPP.webView, "https://otro.example/bases");
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://otro.example/bases", outside.getDataString());
    }

    @Test
    public void javaScriptAlertAndConfirmShowDialogs() {
        AppRun.launch();
        WebChromeClient chrome = AppRun.webView().getWebChromeClient();
        List<Boolean> confirmed = new ArrayList<>();
        // JsResult's receiver collects each delivered answer; OK on the alert adds true.
        chrome.onJsAlert(GadminAPP.webView, PORTAL, "Apuesta guardada", new JsResult(r -> confirmed.add(r.getResult())));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Apuesta guardada", shadowOf(alert).getMessage());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        JsResult confirm = new JsResult(r -> confirmed.add(r.getResult()));
        chrome.onJsConfirm(GadminAPP.webView, PORTAL, "\u00bfSeguro?", confirm);
        // Cancel is seen only through the shadow, so the list holds just the alert's true.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(true), confirmed);
        assertTrue(Shadow.<ShadowJsResult>extract(confirm).wasCancelled());
    }

    @Test
    public void pageDownloadOpensOutside() {
        MainActivity activity = AppRun.launch();
        // A download the page starts is opened outside the app with ACTION_VIEW.
        AppRun.webView().getDownloadListener().onDownloadStart("https://client-portal.example/boleto.pdf", "Android",
                "attachment", "application/pdf", 100);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://client-portal.example/boleto.pdf", download.getDataString());
    }

    @Test
    public void backGoesBackElseAsksToLeave() {
        MainActivity activity = AppRun.launch();
        // With history, back calls goBack once and the activity stays.
        AppRun.webView().setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, AppRun.webView().getGoBackInvocations());
        assertFalse(activity.isFinishing());

        AppRun.webView().setCanGoBack(false);
        activity.onBackPressed();
        AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.AlertDialogSalirMensaje), shadowOf(leave).getMessage());
        // Idling lets any work the click posted run before isFinishing is read.
        leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationPermissionIsAskedAtMostOnceInFiveDays() {
        // The first launch asks for POST_NOTIFICATIONS and records it in the preferencias store
        // under ultima_peticion_notificacion_permiso, so an immediate second launch asks nothing.
        MainActivity first = AppRun.launch();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(AppRun.launch()).getLastRequestedPermission());

        // A stored date six days back, 6 × 24 × 3600 × 1000 ms, is past the five-day gap, so the
        // next launch asks again with request code 2.
        first.getSharedPreferences("preferencias", 0).edit().putString("ultima_peticion_notificacion_permiso",
                new Date(System.currentTimeMillis() - 6L * 24 * 3600 * 1000).toString()).commit();
        assertEquals(2, shadowOf(AppRun.launch()).getLastRequestedPermission().requestCode);

        TimeZone utc = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid")); // Date.toString() writes CET, which Date(String) can't read
        try {
            // With the store cleared under a zone whose Date.toString text Date(String) can't read
            // back, a launch still asks; the previous default zone is restored in finally for the
            // tests that follow.
            first.getSharedPreferences("preferencias", 0).edit().clear().commit();
            assertEquals(2, shadowOf(AppRun.launch()).getLastRequestedPermission().requestCode);
        } finally {
            TimeZone.setDefault(utc);
        }
    }

    @Test
    public void installHandsTheApkToTheInstaller() {
        MainActivity activity = AppRun.launch();
        // The APK at app.apk under the given directory goes to the installer as a content URI of
        // the app's fileprovider authority, not as a file path.
        activity.install(Environment.getExternalStorageDirectory().getPath());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content://es.renleza.doblondeoro.fileprovider/external/app.apk", install.getDataString());
    }
}
