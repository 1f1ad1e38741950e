/*
 * Runs GetDomainClient off the UI thread, then on the UI thread points the shared WebView at the
 * client's domain or, when none arrives, at the default start URL.
 */
package es.renleza.doblondeoro;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

class GetDomainClientAsyncTask extends AsyncTask<String, String, JSONObject> {

    private Context ctx;

    public GetDomainClientAsyncTask(Context context) {
        this.ctx = context;
    }

    @Override
    protected JSONObject doInBackground(String... args) {
        return new GetDomainClient().getDomain(ctx);
    }

    @Override
    protected void onPostExecute(JSONObject data) {

        if (!(data == null)){
            Log.d("RESULTADO", data.toString());
        }

        String dominio = "";
        try {
            // Without a response the default URL is loaded
            if (data != null) {
                // getString throws when "message" is missing, which falls into the catch and loads
                // the default URL.
                dominio = data.getString("message");
            }

            if (!TextUtils.isEmpty(dominio)){
                // Stored for QRCode, which builds its check URL on this base.
                Config.dominioFinal = "https://" + dominio;
                String httpDominio = "https://"+dominio + Config.getURLParamsDomain();
                Config.setUrlWebView(httpDominio);
                // The parameters are already in place, so this call only adds the messaging token
                // when one exists.
                String urlConParametros = Config.insertarParametrosNecesariosEnURL(httpDominio);
                GadminAPP.webView.loadUrl(urlConParametros);
            } else {
                GadminAPP.webView.loadUrl(Config.getUrlWebView());
            }

        } catch (Exception e){
            GadminAPP.webView.loadUrl(Config.getUrlWebView());
        }


    }
}
