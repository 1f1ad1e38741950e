/*
 * Test helpers: start builds MainActivity through its whole Robolectric lifecycle and, for a plain
 * launch, waits until the WebView has loaded something. await polls a condition while draining the
 * main looper. startStandIn runs stubs/VendorServer.java in a separate JVM and returns once port
 * 443 accepts.
 */
package es.renleza.doblondeoro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/** Starts the app as Android does, and the vendor stand-in of stubs/ as its own process. */
final class AppRun {

    static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        if (intent.getExtras() == null) {
            // The client's domain is asked in the background before anything is loaded
            await(() -> webView().getLastLoadedUrl() != null);
        }
        return activity;
    }

    static MainActivity launch() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    static ShadowWebView webView() {
        return shadowOf(GadminAPP.webView);
    }

    static void await(BooleanSupplier done) {
        // Up to 400 rounds of 25 ms, about ten seconds, running posted main-thread work between
        // checks.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Fails the test if the condition is still false when time runs out.
        assertTrue(done.getAsBoolean());
    }

    static Process startStandIn() throws Exception {
        // The script path is relative, so the tests must run from the project root; inheritIO
        // shows the server's output.
        Process standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/VendorServer.java")
                .inheritIO().start();
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 443)) {
                return standIn;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        standIn.destroy();
        throw new IllegalStateException("the vendor stand-in did not start");
    }
}
