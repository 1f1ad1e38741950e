/*
 * Fetches, for the configured client id, the JSON that names the client's domain, blocking the
 * calling thread until Volley answers or three seconds pass. It must run off the UI thread, as
 * GetDomainClientAsyncTask runs it.
 */
package es.renleza.doblondeoro;

import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

class GetDomainClient {
    public JSONObject getDomain (Context context) {

        // A new queue for each call, stopped before returning, so nothing from the request
        // outlives the call.
        RequestQueue volleyQueue = Volley.newRequestQueue(context);
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        String urlDominio = "https://vendor-api.example/webservice/dominiosclientes.php?id_cliente="+ Config.getIdCliente() ;
        JSONObject jsonObjectDataFromDB = null;

        // The future serves as both success and error listener, so a failed request surfaces as an
        // ExecutionException from get.
        JsonObjectRequest volleyRequest = new JsonObjectRequest(urlDominio, null, future, future);

        volleyQueue.add(volleyRequest);

        try {
            // On interruption, failure or timeout the variable stays null, which the caller treats
            // as "load the default URL".
            jsonObjectDataFromDB = future.get(3, TimeUnit.SECONDS);

            if (!(jsonObjectDataFromDB == null)){
                Log.d("FUTURE_DOMAIN", jsonObjectDataFromDB.toString());
            }

        } catch (InterruptedException e) {
            Log.d("FUTURE_DOMAIN", "interrupted");
        } catch (ExecutionException e) {
            Log.d("FUTURE_DOMAIN", "execution");
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        volleyQueue.stop();

        return jsonObjectDataFromDB;

    }
}
