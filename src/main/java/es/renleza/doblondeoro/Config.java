/*
 * Holds the app's shared, mutable URL settings: the query parameters every page URL must carry,
 * the start URL, the resolved client domain and the host exception list. MainActivity and
 * GetDomainClientAsyncTask rewrite the start URL, the domain and the exception list at runtime,
 * and the URL helpers read them on every call, so all callers see the same static state.
 */
package es.renleza.doblondeoro;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Config {

    /**
     * Must stay declared above urlWebView: static fields initialise in text order, and
     * urlWebView's initialiser iterates this list.
     */
    private static List<String> urlParams = new ArrayList<String>(Arrays.asList(
            "gMobile=1",
            "app=1",
            "fullVersion=1",
            "appVersionCode=5",
            "nogoogleplay=1"
    ));

    /** ID DEL CLIENTE */
    private static   int       idCliente      =  1  ;

    private static String urlWebView = "https://client-portal.example" + getURLParamsDomain();
    private static String urlCodigosIdioma = "https://client-portal.example/panel/ajax.php?idAcc=getActiveLanguageCodes";
    public static String dominioFinal = "";

    /**
     * MainActivity appends the remotely fetched hosts here on each creation, so the list only
     * grows and may hold duplicates.
     */
    private static List<String> excepcionesDominio = new ArrayList<String>(Arrays.asList(
        "facebook.com",
        "www.facebook.com",
        "m.facebook.com",
        "www.m.facebook.com",
        "client-portal.example",
        "www.client-portal.example"
    ));

    private static List<String> rutasExcluidasALaHoraDeAnyadirParametros = new ArrayList<String>(Arrays.asList(
        "indexfb.php"
    ));

    public static String getURLParamsDomain(){
        Iterator<String> itr = urlParams.iterator();

        // Joins the parameters with '&' after a leading '?', then drops the last character; the
        // five defaults give "?gMobile=1&app=1&fullVersion=1&appVersionCode=5&nogoogleplay=1".
        // With an empty list the '?' itself is dropped and "" is returned.
        String cadenaFinal = "?";
        String cadenaActual;
        while (itr.hasNext()){
            cadenaActual =itr.next();
            cadenaFinal += cadenaActual+"&";
        }
        cadenaFinal = cadenaFinal.substring(0, cadenaFinal.length()-1);

        return cadenaFinal;
    }

    /** GET ID CLIENTE */
    public static int getIdCliente() {
        return idCliente;
    }

    public static List<String> getExcepcionesDominio() {
        return excepcionesDominio;
    }

    public static void addExceptionToList(String dominio){
        excepcionesDominio.add(dominio);
    }

    public static String getUrlWebView() {
        return urlWebView;
    }

    public static void setUrlWebView(String urlWebView) {
        Config.urlWebView = urlWebView;
    }

    public static String getUrlCodigosIdioma() {
        return urlCodigosIdioma;
    }

    public static Boolean comprobarDominioPerteneceALasExcepciones(String host){
        for (String item : excepcionesDominio ){
            if (item.contains(host)){
                return true;
            }
        }
        return false;
    }

    public static String insertarParametrosNecesariosEnURL(String url){
        Iterator<String> itr = urlParams.iterator();

        String cadenaActual;
        Boolean foundInList = false;

        // An excluded path anywhere in the URL, such as ".../indexfb.php?x=1", returns the URL
        // untouched, without the token either.
        for (String rutaExcluida : rutasExcluidasALaHoraDeAnyadirParametros){
            if (url.contains(rutaExcluida)){
                foundInList = true;
            }
        }

        if (!foundInList){
            while (itr.hasNext()){
                cadenaActual =itr.next();

                // A parameter is added only when its text is absent, with '?' for the first and
                // '&' after that; a URL already built with getURLParamsDomain gains nothing here.
                if (!url.contains(cadenaActual)){
                    if (url.contains("?")){
                        url += "&"+cadenaActual;
                    } else {
                        url += "?"+cadenaActual;
                    }
                }
            }

            // The token joins with '&' after the parameters; a null or empty token adds nothing.
            String firebaseToken = FirebaseInstanceId.getInstance().getToken();
            if (!(firebaseToken == null || firebaseToken.isEmpty())){
                url += "&OneSignal="+firebaseToken;
            }
        }

        return  url;
    }


    /**
     * True only when an entry containing host also carries the "##EXTERNA##" marker, as lines from
     * the remote exception file may; plain entries give false.
     */
    public static Boolean abrirUrlEnPopUp(String host){

        Boolean openExternal = false;
        for (String item : excepcionesDominio ){
            if (item.contains(host)){
                if (item.contains("##EXTERNA##")){
                    openExternal = true;
                }
            }
        }

        return openExternal;
    }


}
