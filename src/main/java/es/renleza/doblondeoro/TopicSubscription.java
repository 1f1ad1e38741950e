/*
 * Fetches the portal's list of active language codes with Volley and sets the static
 * codigoSuscripcion to the device language if it is listed, otherwise to an empty string. It then
 * calls the listener's onSuccess, after which the caller reads codigoSuscripcion. A failed request
 * is only logged, so onSuccess is never called.
 */
package es.renleza.doblondeoro;

import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;

import java.util.Locale;

public class TopicSubscription {

    public static String codigoSuscripcion;

    public static void suscribirse(final TopicSubscriptionInterface listener){
        RequestQueue queue = Volley.newRequestQueue(GadminAPP.getContext());

        JsonArrayRequest codigosRequest = new JsonArrayRequest(Config.getUrlCodigosIdioma(),
            new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray codigosActivos) {
                    String idioma = Locale.getDefault().getLanguage();
                    // Reset first so a language from an earlier answer can't survive; a device
                    // language "de" with codes ["es","en"] ends as "".
                    codigoSuscripcion = "";
                    for (int i = 0; i < codigosActivos.length(); i++) {
                        if (idioma.equals(codigosActivos.optString(i))) {
                            codigoSuscripcion = idioma;
                        }
                    }
                    listener.onSuccess();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("Error topic request", "Error al llamar al servicio que sirve los idiomas activos");
                }
            });

        queue.add(codigosRequest);
    }
}
