/*
 * Robolectric tests of what MainActivity does with the answers of VendorServer, which is started
 * once for the class on port 443. They cover the client domain loaded with the token, exception
 * domains kept inside, the push topic chosen by language, and a scanned code sent for checking.
 * Config's WebView URL and dominioFinal are static and a launch changes them, so each test saves
 * the URL first and restores both after.
 */
package es.renleza.doblondeoro;

import static es.renleza.doblondeoro.MainActivityTest.PARAMS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.webkit.WebViewClient;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Locale;

/** What rests on the vendor's answers, with its stand-in of stubs/ up. */
@RunWith(RobolectricTestRunner.class)
public class VendorServedTest {

    /**
     * The domain VendorServer answers for the app's client id; a launch records it in
     * Config.dominioFinal.
     */
    private static final String CLIENT = "https://portal.cliente-uno.example";
    private static Process standIn;
    private final String token = FirebaseInstanceId.getInstance().getToken();
    private String portalUrl;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = AppRun.startStandIn();
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.destroy();
    }

    @Before
    public void keepPortal() {
        portalUrl = Config.getUrlWebView();
    }

    @After
    public void restorePortal() {
        Config.setUrlWebView(portalUrl);
        Config.dominioFinal = "";
    }

    @Test
    public void startLoadsTheClientDomainWithTheToken() {
        AppRun.launch();
        // Unlike the default portal, the client domain is loaded with the OneSignal token.
        assertEquals(CLIENT + "?" + PARAMS + "&OneSignal=" + token, AppRun.webView().getLastLoadedUrl());
        assertEquals(CLIENT, Config.dominioFinal);
    }

    @Test
    public void servedExceptionDomainsStayInsideUnlessExternal() {
        MainActivity activity = AppRun.launch();
        // The exception domains are read only after the WebView has reloaded once.
        AppRun.await(() -> AppRun.webView().getReloadInvocations() > 0);
        assertTrue(Config.getExcepcionesDominio().contains("socios.example"));

        WebViewClient client = AppRun.webView().getWebViewClient();
        // A listed domain is loaded inside with parameters and token; an unlisted one, with write
        // permission held, leaves with ACTION_VIEW.
        client.shouldOverrideUrlLoading(GadminAPP.webView, "https://socios.example/club");
        assertEquals("https://socios.example/club?" + PARAMS + "&OneSignal=" + token, AppRun.webView().getLastLoadedUrl());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        client.shouldOverrideUrlLoading(GadminAPP.webView, "https://tienda.example/oferta");
        assertEquals("https://tienda.example/oferta", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void pushTopicFollowsTheDeviceLanguageWhenActive() {
        Locale.setDefault(new Locale("es"));
        AppRun.launch();
        AppRun.await(() -> !ShadowLog.getLogsForTag("Locale").isEmpty());
        // For an active language, the topic code logged under Locale is the language itself.
        assertEquals("es", ShadowLog.getLogsForTag("Locale").get(0).msg);

        // Cleared so the next get(0) comes from the second launch; German isn't active, so OTRO is
        // logged.
        ShadowLog.clear();
        Locale.setDefault(Locale.GERMAN);
        AppRun.launch();
        AppRun.await(() -> !ShadowLog.getLogsForTag("Locale").isEmpty());
        assertEquals("OTRO", ShadowLog.getLogsForTag("Locale").get(0).msg);
    }

    @Test
    public void scannedCodeIsCheckedOnTheClientDomain() throws Exception {
        MainActivity activity = AppRun.launch();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A back-facing camera must exist, or the scanner's startPreview finds none and never
        // opens one.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        QRCode qr = Robolectric.buildActivity(QRCode.class).setup().get();

        int size = 200;
        BitMatrix code = new QRCodeWriter().encode("TICKET-42", BarcodeFormat.QR_CODE, size, size);
        // A 200 × 200 frame in YUV 4:2:0 needs 40000 luma bytes plus 20000 for colour. Only the
        // luma plane is filled, dark modules 0 and light 255, which is all the decoder reads.
        byte[] frame = new byte[size * size * 3 / 2];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                frame[y * size + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        // The scanner's camera is reached by reflection so its preview size can match the frame,
        // since decoding takes width and height from it.
        Camera camera = (Camera) field(field(qr, "mCodeScanner"), "camera");
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(size, size);
        camera.setParameters(parameters);
        shadowOf(camera).invokePreviewCallback(frame);

        // Expected hash: hex MD5 of the hex MD5 of the code, then the fixed text, then the current
        // year.
        String hash = md5(md5("TICKET-42") + "HASH_SALT_PLACEHOLDER" + Calendar.getInstance().get(Calendar.YEAR));
        assertEquals(CLIENT + "/comprobador.php?qrcode=TICKET-42&hash=" + hash + "&" + PARAMS + "&OneSignal=" + token,
                AppRun.webView().getLastLoadedUrl());
        // QRCode finishes once the code is handed on.
        assertTrue(qr.isFinishing());
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static String md5(String text) throws Exception {
        // Signum 1 reads the digest as positive, and %032x keeps leading zeros so the hex is
        // always 32 digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
    }
}
