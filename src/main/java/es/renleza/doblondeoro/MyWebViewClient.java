/*
 * Sends each link the WebView follows back into it or out of the app: links on the given host or a
 * Config exception domain, unless marked for a pop-up, are reloaded with Config's parameters;
 * others are stored in GadminAPP and passed to MainActivity.downloadFile once write-storage
 * permission is held.
 */
package es.renleza.doblondeoro;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MyWebViewClient extends WebViewClient {

    private String host;
    private MainActivity activity;

    public MyWebViewClient(String host, MainActivity activity) {
        this.host = host;
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String urlHost = Uri.parse(url).getHost();

        // The pop-up check wins: such a host leaves even if it is the app's own.
        if (!Config.abrirUrlEnPopUp(urlHost) && (urlHost.equals(host) || Config.comprobarDominioPerteneceALasExcepciones(urlHost))) {
            view.loadUrl(Config.insertarParametrosNecesariosEnURL(url));
            return true;
        }

        // Outside the app: the link is kept so that it can be opened once the permission is granted
        GadminAPP.setLastLinkVisited(url);
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            activity.downloadFile(url);
        }
        return true;
    }
}
