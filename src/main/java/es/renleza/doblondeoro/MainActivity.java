/*
 * Hosts the app's single full-screen WebView and decides which page it opens. onCreate sets up
 * JavaScript dialogs, downloads and messaging, builds a start URL from Config plus the messaging
 * token and app version, then loads a page chosen by the launch extras or, without extras, lets
 * GetDomainClientAsyncTask resolve the client domain. Alongside, it fetches the remote host
 * exception list into Config and reloads the page, and it rebuilds the URL whenever the messaging
 * token changes. Back walks WebView history before offering to exit.
 */
package es.renleza.doblondeoro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class  MainActivity extends Activity{

    //Variables para firebase:
    String URLWebView = Config.getUrlWebView();
    /**
     * Holds the exact token fragment last appended to URLWebView, so a later token change can
     * replace it in place; URLWebView itself is copied from Config when the activity is
     * constructed.
     */
    String FireBaseToken;
    DownloadAppParams downloadApp = new DownloadAppParams();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras;
        String QRCode;
        String QRPartyUrl;
        String urlRedirect;

        // First creation reads the launch extras; after recreation they come back from the bundle
        // onSaveInstanceState filled. Any missing key gives null.
        if (savedInstanceState == null) {
            extras = getIntent().getExtras();
            if(extras == null) {
                QRCode = null;
                QRPartyUrl = null;
                urlRedirect = null;
            } else {
                QRCode= extras.getString("QRCode");
                QRPartyUrl = extras.getString("QRPartyUrl");
                urlRedirect = extras.getString("urlRedirect");
            }
        } else {
            QRCode = (String) savedInstanceState.getSerializable("QRCode");
            QRPartyUrl = (String) savedInstanceState.getSerializable("QRPartyUrl");
            urlRedirect = (String) savedInstanceState.getSerializable("urlRedirect");
        }

        // Final so the anonymous dialog listeners below can use it.
        final Context context = this;

        try{
            RequestQueue queue = Volley.newRequestQueue(this);

            String appExceptionRequestURL = "https://vendor-api.example/webservice/dominios_app.dat";

            // Built here but queued only after the WebView exists, because the success handler
            // reloads GadminAPP.webView.
            StringRequest appExceptionRequest = new StringRequest(Request.Method.GET, appExceptionRequestURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // One host per CRLF-separated line: "a.com\r\nb.com" adds two entries,
                        // while lines split by a bare LF stay together as one entry.
                        for (String dominioExcepcion : Arrays.asList(response.split("\r\n"))) {
                            Config.addExceptionToList(dominioExcepcion);
                        }
                        Log.d("Peticion excepciones", "FInaliado proceso de cotejamiento. Resultado de array: "+Config.getExcepcionesDominio().toString());
                        // Fetches the current page again once the list has been extended.
                        GadminAPP.webView.reload();
                    }
                }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("Error exception request", "Error al llamar al servicio que sirve las excepciones");
                }
            });

            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);

            GadminAPP.webView = findViewById(R.id.mainWebView);

            WebSettings webSettings = GadminAPP.webView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            // Fixed at 100% so the system font size does not rescale page text.
            webSettings.setTextZoom(100);

            GadminAPP.webView.setWebChromeClient(new WebChromeClient() {
                /** SOPORTE PARA ALERTS DE JavaScript */
                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    // Not cancelable, so a JavaScript alert always ends with confirm(); returning
                    // true tells the WebView the app shows the dialog itself.
                    new AlertDialog.Builder(context, R.style.DialogAppTheme).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { result.confirm(); } }).setCancelable(false).create().show();

                    return true;
                }

                /** SOPORTE PARA CONFIRM MESSAGES DE JAVASCRIPT, EJ: confirm('¿ESTÁS SEGURO?') */
                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                    // OK confirms and Cancel cancels, giving the page's confirm() true or false;
                    // the dialog cannot be dismissed any other way.
                    new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            result.confirm();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                result.cancel();
                            }
                        }).setCancelable(false).create().show();

                        return true;
                    }
                });


            GadminAPP.webView.setDownloadListener(new DownloadListener() {
                public void onDownloadStart(String url, String userAgent,
                                            String contentDisposition, String mimetype,
                                            long contentLength) {

                    // The app saves nothing itself; the URL goes to whichever app handles
                    // ACTION_VIEW for it.
                    Uri source = Uri.parse(url);
                    Intent download = new Intent(Intent.ACTION_VIEW, source);
                    startActivity(download);
                }
            });


            // Must come before the version lookup below and any launch of QRCode, both of which
            // read this context.
            GadminAPP.setContext(this);

            TopicSubscription.suscribirse(new TopicSubscriptionInterface() {
                @Override
                public void onSuccess() {

                    // Falls back to the topic "otro" when the subscription code is null or empty.
                    if (TopicSubscription.codigoSuscripcion == null || TopicSubscription.codigoSuscripcion.isEmpty()){
                        FirebaseMessaging.getInstance().subscribeToTopic("otro");
                        Log.d("Locale", "OTRO");
                    } else {
                        FirebaseMessaging.getInstance().subscribeToTopic(TopicSubscription.codigoSuscripcion);
                        Log.d("Locale", TopicSubscription.codigoSuscripcion);
                    }
                }
            });

            // The start URL already carries a query from Config, so the token fragment joins with
            // '&'; FireBaseToken keeps that same fragment for later replacement.
            String fbToken = FirebaseInstanceId.getInstance().getToken();
            if (!(fbToken == null || fbToken.isEmpty())) {
                URLWebView += "&OneSignal=" + fbToken;
                FireBaseToken = "&OneSignal=" + fbToken;
            }

            // Appends the installed versionCode; the checked exception getPackageInfo can throw
            // would end onCreate in the catch below.
            URLWebView += "&AppVersion="+GadminAPP.getContext().getPackageManager().getPackageInfo(GadminAPP.getContext().getPackageName(), 0).versionCode;

            // Host given to MyWebViewClient, taken before any launch extra replaces URLWebView.
            String urlHost =  Uri.parse(URLWebView).getHost();

            GadminAPP.webView.setWebViewClient(new MyWebViewClient(urlHost, this){
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Makes the WebView visible whenever any page finishes loading.
                    GadminAPP.webView.setVisibility(View.VISIBLE);
                }
            });

            MyFirebaseInstanceIdService.setFirebaseChangeToken(new FirebaseChangeTokenListener() {
                @Override
                public void onFirebaseTokenChange(String token) {

                    try {
                        if (!(token == null || token.isEmpty())) {

                            // If the previous fragment is in the URL it is swapped for one with
                            // the new token, otherwise the new fragment is appended, so the URL
                            // carries a single token.
                            URLWebView = FireBaseToken != null && URLWebView.contains(FireBaseToken)
                                    ? URLWebView.replace(FireBaseToken, "&OneSignal=" + token) : URLWebView + "&OneSignal=" + token;
                            FireBaseToken = "&OneSignal=" + token;
                        }

                        // The WebView may be touched only on the UI thread; this loads URLWebView
                        // as rebuilt above, replacing whatever page is showing.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                WebView actual = findViewById(R.id.mainWebView);
                                actual.loadUrl(URLWebView);
                            }
                        });

                    } catch (Exception e){
                        // Any failure here is swallowed with only a log entry.
                        Log.d("onFirebaseTokenChange", "Token refrescado y webview recargado");
                    }

                }
            });

            queue.add(appExceptionRequest);
            // Cached resources are used even when expired; the network serves only what the cache
            // lacks.
            GadminAPP.webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            // The extras are tried in the order QRCode, QRPartyUrl, urlRedirect, and the first
            // non-null one wins.
            if (QRCode != null) {
                Timestamp stamp = new Timestamp(new Date().getTime());

                URLWebView = URLWebView.replace("?","/play-hub.php?");
                URLWebView += "&bet="+QRCode;
                URLWebView += "&ts="+stamp.toString();

                // Registered before loadUrl so the page can call resultadosAPP.performClick() to
                // open the QRCode scanner activity; every branch registers the same bridge.
                GadminAPP.webView.addJavascriptInterface(new Object() {
                    @JavascriptInterface
                    public void performClick() {
                        Intent i = new Intent(GadminAPP.getContext(), QRCode.class);
                        startActivity(i);
                    }
                }, "resultadosAPP");

                GadminAPP.webView.loadUrl(URLWebView);
            } else if (QRPartyUrl != null){
                // Loaded exactly as given, without the Config parameters, the token or the
                // version.
                URLWebView = QRPartyUrl;

                GadminAPP.webView.addJavascriptInterface(new Object() {
                    @JavascriptInterface
                    public void performClick() {
                        Intent i = new Intent(GadminAPP.getContext(), QRCode.class);
                        startActivity(i);
                    }
                }, "resultadosAPP");

                GadminAPP.webView.loadUrl(URLWebView);

            } else if (urlRedirect != null){

                // Also loaded exactly as given.
                URLWebView = urlRedirect;

                GadminAPP.webView.addJavascriptInterface(new Object() {
                    @JavascriptInterface
                    public void performClick() {
                        Intent i = new Intent(GadminAPP.getContext(), QRCode.class);
                        startActivity(i);
                    }
                }, "resultadosAPP");

                GadminAPP.webView.loadUrl(URLWebView);
            } else{

                GadminAPP.webView.addJavascriptInterface(new Object() {
                    @JavascriptInterface
                    public void performClick() {
                        Intent i = new Intent(GadminAPP.getContext(), QRCode.class);
                        startActivity(i);
                    }
                }, "resultadosAPP");

                // The task loads the page when the domain lookup ends, with the domain URL or the
                // default one; URLWebView in this activity is left unchanged.
                new GetDomainClientAsyncTask(this).execute();

            }

            SharedPreferences preferencias = getSharedPreferences("preferencias", Context.MODE_PRIVATE);
            Date date = new Date();

            // A preference never saved yields a date far in the past, so the first launch on a new
            // enough system asks at once. The stored text is Date.toString output, which the
            // US-locale pattern below parses back.
            String defaultDate = new Date("01/01/2000").toString();
            String dateString = preferencias.getString("ultima_peticion_notificacion_permiso", defaultDate);
            Date savedDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(dateString);

            long differenceDates = Math.abs(date.getTime() - savedDate.getTime());

            // Whole days, truncated: 5 days and 23 hours gives 5, which is not above 5, so the
            // next request waits for the sixth full day.
            long diferenciaEnDias = TimeUnit.DAYS.convert(differenceDates, TimeUnit.MILLISECONDS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (diferenciaEnDias > 5 && ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    // Saved before asking, so a dismissed request is not repeated for more than
                    // five days.
                    preferencias.edit().putString("ultima_peticion_notificacion_permiso", date.toString()).commit();
                    // Request code 2, whose result onRequestPermissionsResult ignores.
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2);
                }
            }


        }
        catch (Exception e){
            // Any exception in setup ends onCreate here with only a log entry, keeping whatever
            // was configured up to that point.
            Log.d("Catch - MainActivity", "Error al cargar MainActivity");
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads the extras it was opened with from here when it is created again
        if (getIntent().getExtras() != null) {
            outState.putAll(getIntent().getExtras());
        }
    }

    @Override
    public void onBackPressed() {

        // Back walks the WebView history first; only at its start does it ask before finishing.
        if (GadminAPP.webView.canGoBack()){
            GadminAPP.webView.goBack();
        } else {
            AlertDialog.Builder adb = new AlertDialog.Builder(this, R.style.DialogAppTheme);

            adb.setTitle(R.string.AlertDialogSalirTitle);
            adb.setMessage(R.string.AlertDialogSalirMensaje);
            adb.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //Si el usuario pulsa que quiere salir de la aplicación, se cierra lo actual.
                    finish();
                }
            });
            // No listener, so this button only closes the dialog.
            adb.setNegativeButton(android.R.string.no, null);
            adb.show();
        }

    }

    protected void install(String filePath){
        // Expects the package as app.apk inside the filePath directory.
        File actualFile = new File(filePath, "app.apk");

        // Below Android N nothing happens; from N on, the file is shared through the
        // "<package>.fileprovider" authority with read permission granted to the installer.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setDataAndType(FileProvider.getUriForFile(this,getApplicationContext().getPackageName() + ".fileprovider",actualFile),"application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
    }

    public void downloadFile(String url){
        // Hands the URL to whichever app handles ACTION_VIEW for it.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /** Interface around permisssions */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 1: on grant, the link GadminAPP last stored is opened through downloadFile.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadFile(GadminAPP.getLastLinkVisited());
                }
                return;
            }
            // Code 2 is the notification request from onCreate; its outcome needs no action.
            case 2: {
                return;
            }
        }
    }

}
