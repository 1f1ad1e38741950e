/*
 * Scans one code with the back camera and passes it to the web page for checking. Once camera
 * permission is granted, the scanner decodes a single result, a check URL is built from the active
 * client domain, the URL-encoded text and a double MD5 key, and the shared WebView loads it before
 * this activity finishes. It relies on the context and WebView in GadminAPP, so MainActivity must
 * have been created first.
 */
package es.renleza.doblondeoro;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.toolbox.Volley;
import com.budiyev.android.codescanner.AutoFocusMode;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.budiyev.android.codescanner.ScanMode;
import com.google.zxing.Result;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

public class QRCode extends AppCompatActivity {

    private CodeScanner mCodeScanner;
    private static final int CAMERA_REQUEST_CODE = 101;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_q_r_code);
        getSupportActionBar().hide();
        configurarPermisosDeCamara();
    }


    private void configurarPermisosDeCamara() {
        // Checks against the stored application-wide context rather than this activity.
        int permisoCamara = ContextCompat.checkSelfPermission(GadminAPP.getContext(), Manifest.permission.CAMERA);

        if (permisoCamara != PackageManager.PERMISSION_GRANTED) {

            pedirPermisosCamara();

        } else {
            mostrarLectordeQR();

        }

    }

    private void pedirPermisosCamara() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
    }

    private void mostrarLectordeQR( ) {
        CodeScannerView scannerView = findViewById(R.id.scanner_view);
        mCodeScanner = new CodeScanner(GadminAPP.getContext(), scannerView);
        mCodeScanner.setCamera(CodeScanner.CAMERA_BACK);
        mCodeScanner.setFormats(CodeScanner.ALL_FORMATS);
        mCodeScanner.setAutoFocusMode(AutoFocusMode.SAFE);
        // SINGLE mode stops after the first decode, so each opening handles one scan.
        mCodeScanner.setScanMode(ScanMode.SINGLE);
        mCodeScanner.setAutoFocusEnabled(true);
        mCodeScanner.setFlashEnabled( false );

        mCodeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(@NonNull final Result result) {
                // loadUrl on the WebView must run on the UI thread, so the result is handled
                // there.
                QRCode.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        comprobarResultadosRequest( result.getText( ) );
                        mCodeScanner.stopPreview( );
                        finish( );
                    }
                });
                finish( );
            }
        });

        mCodeScanner.startPreview( );
    }

    @Override
    public void onRequestPermissionsResult(int requestCodes, String[] permissions, int[] grantResults) {
        // The request code is not checked because this activity makes only the camera request; a
        // denial never starts the scanner and shows a toast instead.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mostrarLectordeQR();
        } else {
            Toast.makeText(this, "Para comprobar los resultados, esta app necesita permisos para acceder a la c\u00e1mara del dispositivo", Toast.LENGTH_SHORT).show();
        }
    }

    /** Methods to get MD5 of string */
    public static String md5(String s) {
        // Hashes the platform-default bytes of s and writes each digest byte as two lowercase hex
        // digits: the 0xFF mask turns byte -1 into "ff" and the padding loop turns 0x0A into "0a".
        // Returns "" if MD5 is unavailable.
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    private void comprobarResultadosRequest(String result){
        Volley.newRequestQueue(GadminAPP.getContext());
        // dominioFinal is set by GetDomainClientAsyncTask after a successful domain lookup.
        String url = Config.dominioFinal+"/comprobador.php?";
        String qrCode = "qrcode="+Uri.encode(result);

        // The key is md5(md5(text) + a fixed string + the current four-digit year), so the same
        // code gives a different key in each calendar year.
        String validationKey = md5(md5(result)+"HASH_SALT_PLACEHOLDER"+ Calendar.getInstance().get(Calendar.YEAR));

        // The URL already holds '?', so the app parameters and the token join with '&'.
        url = Config.insertarParametrosNecesariosEnURL(url + qrCode + "&hash=" + validationKey);

        GadminAPP.webView.loadUrl(url);
    }
}
